/*
 * The base class for the DeltaDNA, Flurry and TT analytics agents, whose members the analytics
 * service calls on each agent it holds. Agents are looked up by class name through getAgent.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

import org.json.JSONObject;

/**
 * An analytics backend. Each member does nothing by default; each agent overrides what its backend does.
 */
public abstract class AnalyticsAgents
{
    public void onConfigurationFetched(Map<String, Object> config) {}

    public boolean logEvent(String log, JSONObject params, boolean timedEvent)
    {
        // False means the agent did not take the event; Flurry's agent also returns false when its
        // SDK does not record the event.
        return false;
    }

    public boolean endTimedEvent(String log, JSONObject params)
    {
        return false;
    }

    public boolean requestEngagement(String decisionPoint, JSONObject parameters)
    {
        return false;
    }

    public void reportAttributionEvent(Map<String, String> data) {}

    public void startNewSession() {}

    /**
     * Of the agents shown, only TT analytics overrides this, to send its queued records.
     */
    public void syncSendRecords() {}

    public void onPaused() {}

    public void onStop() {}

    public void onStart() {}

    public void onResume(AppLifeCycleResumeState resumeState) {}

    public String getCustomerUserId()
    {
        // Returns null from an agent that has no user id.
        return null;
    }

    public String getFlurryAPIKey()
    {
        return null;
    }

    public boolean isFlurrySessionActive()
    {
        return false;
    }
}
