/*
 * Lets callers look up one agent by class name and read the user id, Flurry's key and Flurry's
 * session state.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.AnalyticsAgents;

public interface AnalyticsExt
{
    AnalyticsAgents getAgent(String className);
    String getCustomerUserId();
    String getFlurryAPIKey();
    boolean isFlurrySessionActive();
}
