/*
 * Sends events to Flurry with their params turned into strings, and opens and closes Flurry
 * sessions on the app's start and stop. The constructor builds the Flurry SDK with the config's
 * key against the application context, and the session calls reuse that context. The key is kept
 * so getFlurryAPIKey can return it.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Flurry agent, over the Flurry SDK.
 */
public class FlurryTTAgent extends AnalyticsAgents
{
    // The application's context: Flurry opens and closes a session by hand only for it, and leaves an
    // Activity's session to its own life cycle tracking.
    protected Context mContext;
    protected String  mKey;

    public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config)
    {
        mContext = appInfo.getActivity().getApplicationContext();
        mKey = (String) config.get("key");
        new FlurryAgent.Builder().build(mContext, mKey);
    }

    /** Flurry takes its params as strings. */
    protected Map<String, String> toStrings(JSONObject params)
    {
        // Null params give an empty map rather than null, so Flurry always receives a map.
        Map<String, String> map = new HashMap<String, String>();
        if (params != null)
        {
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // optString turns each value into text, so a number 10 becomes "10" and a nested
                // object becomes its JSON text.
                map.put(key, params.optString(key));
            }
        }
        return map;
    }

    @Override
    public boolean logEvent(String log, JSONObject params, boolean timedEvent)
    {
        // True only when Flurry reports the event as recorded; any other status returns false.
        return FlurryAgent.logEvent(log, toStrings(params), timedEvent) == FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    @Override
    public boolean endTimedEvent(String log, JSONObject params)
    {
        FlurryAgent.endTimedEvent(log, toStrings(params));
        // Flurry returns no status here, so ending a timed event always reports success.
        return true;
    }

    @Override
    public void onStart()
    {
        FlurryAgent.onStartSession(mContext);
    }

    @Override
    public void onStop()
    {
        FlurryAgent.onEndSession(mContext);
    }

    @Override
    public String getFlurryAPIKey()
    {
        return mKey;
    }

    @Override
    public boolean isFlurrySessionActive()
    {
        return FlurryAgent.isSessionActive();
    }
}
