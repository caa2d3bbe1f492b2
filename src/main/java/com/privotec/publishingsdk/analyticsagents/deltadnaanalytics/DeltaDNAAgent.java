/*
 * Records events, attribution data and engagement requests with one DeltaDNA client, and passes
 * engagement answers to the app's delegate. The constructor initialises the client from the config
 * and opens a session. On the first session after install it also records a newPlayer event.
 * onConfigurationFetched initialises the client again with the key and URLs of whatever config it
 * is given.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

import deltadna.DeltaDNA;

/**
 * The DeltaDNA agent: records events, attribution and engagements with DeltaDNA.
 */
public class DeltaDNAAgent extends AnalyticsAgents
{
    /**
     * The single client that every method of the agent goes through.
     */
    protected DeltaDNA          mDeltaDNA = new DeltaDNA();
    protected AnalyticsDelegate mDelegate;

    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate)
    {
        mDelegate = delegate;
        // Initialises the client before the session opens and before the first event is recorded.
        onConfigurationFetched(config);
        mDeltaDNA.newSession();

        // Runs only when callingMethod is "init" and the flag is exactly Boolean.TRUE, so a
        // missing flag or the string "true" records no newPlayer event.
        if ("init".equals(config.get("callingMethod")) && Boolean.TRUE.equals(config.get("isFirstSessionAfterInstall")))
        {
            mDeltaDNA.recordEvent("newPlayer", new JSONObject(Collections.singletonMap("gamePlatformVersion", config.get("gamePlatformVersion"))));
        }
    }

    @Override
    public void onConfigurationFetched(Map<String, Object> config)
    {
        mDeltaDNA.init((String) config.get("key"), (String) config.get("collectUrl"), (String) config.get("engageUrl"));
    }

    @Override
    public boolean logEvent(String log, JSONObject params, boolean timedEvent)
    {
        mDeltaDNA.recordEvent(log, params);
        // Reports success whatever the client did with the event.
        return true;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject parameters)
    {
        // The answer goes to the delegate on the calling thread before this returns true; with no
        // delegate the answer is dropped.
        JSONObject response = mDeltaDNA.requestEngagement(decisionPoint, parameters);
        if (mDelegate != null)
        {
            mDelegate.onRequestEngagementComplete(decisionPoint, response);
        }
        return true;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data)
    {
        mDeltaDNA.recordEvent("attribution", new JSONObject(data));
    }

    @Override
    public void startNewSession()
    {
        mDeltaDNA.newSession();
    }

    @Override
    public String getCustomerUserId()
    {
        return mDeltaDNA.getUserId();
    }
}
