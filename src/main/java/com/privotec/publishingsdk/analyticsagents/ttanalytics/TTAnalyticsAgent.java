/*
 * Queues each event as a JSON record stamped with the current session id and a few config values,
 * and sends the whole queue to TTAnalyticsServer in one call. Logging an event only adds to the
 * queue. syncSendRecords swaps in an empty list under the lock and sends the old list outside it;
 * onStop does this on a new thread. The members that touch the config, the session id or the queue
 * are synchronized on the agent.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ttanalytics.TTAnalyticsServer;

/**
 * Our own analytics: keeps each event as a pending record of its session, and sends the records to the TT
 * analytics server.
 */
public class TTAnalyticsAgent extends AnalyticsAgents
{
    /**
     * Copied from the config into each record; with org.json, putting a null value removes the
     * key, so a key missing from the config is left out of the record.
     */
    public static final String[] RECORD_KEYS = {"store", "gamePlatformVersion", "psdkLang", "geoCode"};

    protected Map<String, Object> mConfig;
    protected String              mSessionId;
    protected List<JSONObject>    mPendingRecords = new ArrayList<JSONObject>();

    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config)
    {
        mConfig = config;
        // Each agent starts with a fresh random session id, so records have one before any event
        // is logged.
        startNewSession();
    }

    @Override
    public synchronized void onConfigurationFetched(Map<String, Object> config)
    {
        mConfig = config;
    }

    @Override
    public synchronized void startNewSession()
    {
        mSessionId = UUID.randomUUID().toString();
    }

    /**
     * A JSONException from put leaves the queue unchanged and returns false; null params leave the
     * record without a "params" field.
     */
    protected synchronized boolean addRecord(String type, String log, JSONObject params)
    {
        try {
            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("event", log);
            record.put("params", params);
            record.put("session", mSessionId);
            for (String key : RECORD_KEYS)
            {
                record.put(key, mConfig.get(key));
            }
            mPendingRecords.add(record);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public boolean logEvent(String log, JSONObject params, boolean timedEvent)
    {
        // A timed event is queued with type "timedEvent", any other event with type "event".
        return addRecord(timedEvent ? "timedEvent" : "event", log, params);
    }

    @Override
    public boolean endTimedEvent(String log, JSONObject params)
    {
        return addRecord("endTimedEvent", log, params);
    }

    @Override
    public void onStop()
    {
        // The send runs on a new thread, so onStop does not wait for the server.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                syncSendRecords();
            }
        }).start();
    }

    /** Sends the pending records before it returns. */
    @Override
    public void syncSendRecords()
    {
        List<JSONObject> records;
        String key;
        // Swapping the list under the lock means events logged during the send go into the new
        // list, so none is lost or sent twice; the key is read under the same lock.
        synchronized (this)
        {
            records = mPendingRecords;
            mPendingRecords = new ArrayList<JSONObject>();
            key = (String) mConfig.get("key");
        }

        // An empty queue makes no server call.
        if (!records.isEmpty())
        {
            TTAnalyticsServer.receive(key, records);
        }
    }
}
