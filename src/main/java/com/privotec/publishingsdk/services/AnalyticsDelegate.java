package com.privotec.publishingsdk.services;

import org.json.JSONObject;

/**
 * Given by the app at start; receives the answers of engagement requests.
 */
public interface AnalyticsDelegate
{
    /**
     * DeltaDNAAgent calls this synchronously, on the thread that made the request.
     */
    void onRequestEngagementComplete(String decisionPoint, JSONObject response);
}
