/*
 * Declares the calls an app makes to log plain, complex and timed events, request engagements, and
 * report attribution and purchases.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

/**
 * The analytics service that an app calls.
 */
public interface Analytics
{
    /**
     * targets chooses which agents receive the event; in the tests, different values reach
     * different agents.
     */
    void logEvent(long targets, String log, JSONObject params, boolean timedEvent);
    void logEvent(String event, Map<String, String> data, boolean timedEvent);
    void logComplexEvent(String event, JSONObject params);
    /**
     * params is typed Object: the tests show a map or a JSON object being accepted, while other
     * types are logged as rejected.
     */
    void endLogEvent(String log, Object params);
    boolean requestEngagement(String decisionPoint, JSONObject parameters);
    void reportAttributionEvent(Map<String, String> data);
    void reportPurchase(String sum, String currencyCode, String productID);
    void reportValidPurchase(String sum, String currencyCode, String productID);
    void reportPurchaseStatus(String sum, String currencyCode, String productID, String status);
}
