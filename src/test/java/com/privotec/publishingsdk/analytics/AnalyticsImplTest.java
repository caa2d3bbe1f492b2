/*
 * Checks the analytics service's routing and reporting by reading the log lines of the service,
 * the DeltaDNA client and the TT analytics server. Each test starts the SDK from the example
 * configuration. Tests that check TT records call syncSendRecords first, because the agent only
 * queues events until then. Other tests cover blocking while the agent set changes, engagement
 * answers, purchases with geo and experiment data, attribution from AppsFlyer, and adding and
 * removing agents through manageAgent.
 */
package com.privotec.publishingsdk.analytics;

import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_DELTA_DNA;
import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_FLURRY;
import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS;
import static com.privotec.publishingsdk.example.ExampleAppLauncher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.SdkTestBase;
import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsImplTest extends SdkTestBase
{
    @Test
    public void eventsReachTheAgentsThatTheTargetsChoose() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        // Targets 5 reach Flurry and DeltaDNA but not TT analytics, as the assertions below show.
        analytics.logEvent(5L, "Boss Fight", new JSONObject().put("boss", "dragon"), false);
        // The map form of logEvent reaches Flurry and TT analytics.
        analytics.logEvent("Level Started", Collections.singletonMap("level", "3"), false);
        // A complex event reaches DeltaDNA only.
        analytics.logComplexEvent("Inventory", new JSONObject().put("coins", 10));
        // Sends TT's queue now, so the server's log holds the records before the assertions run.
        analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS).syncSendRecords();

        String log = logs(AnalyticsImpl.TAG);
        assertTrue(log.contains("Log: Boss Fight sent to: FlurryTTAgent, DeltaDNAAgent\n"));
        assertTrue(log.contains("Log: Level Started sent to: FlurryTTAgent, TTAnalyticsAgent\n"));
        assertTrue(log.contains("Log: Inventory sent to: DeltaDNAAgent\n"));
        assertTrue(logs("DeltaDNA").contains(": Boss Fight {\"boss\":\"dragon\"}"));
        assertTrue(logs("TTAnalyticsServer").contains("\"event\":\"Level Started\",\"params\":{\"level\":\"3\"}"));
        // Shows that TT analytics never received the Boss Fight event.
        assertFalse(logs("TTAnalyticsServer").contains("Boss Fight"));
    }

    @Test
    public void endLogEventEndsATimedEventAndRejectsOtherParams() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        analytics.logEvent(3L, "Level", new JSONObject(), true);
        // A map is accepted and logged entry by entry, as "score: 7".
        analytics.endLogEvent("Level", Collections.singletonMap("score", "7"));
        // A string is neither a map nor a JSON object, so it is rejected and logged.
        analytics.endLogEvent("Level", "score 7");
        analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS).syncSendRecords();

        assertTrue(logs(AnalyticsImpl.TAG).contains("endTimedEvent: Level\nscore: 7\nLog: Level sent to: "));
        assertTrue(logs(AnalyticsImpl.TAG).contains("neither a json object or a map"));
        // TT's endTimedEvent record carries the map's entries as its params.
        assertTrue(logs("TTAnalyticsServer").contains("{\"type\":\"endTimedEvent\",\"event\":\"Level\",\"params\":{\"score\":\"7\"}"));
    }

    @Test
    public void eventsWaitWhileTheAgentSetChanges() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        Thread ending = new Thread(() -> analytics.endLogEvent("Level", new JSONObject()));
        Thread logging = new Thread(() -> analytics.logEvent(1L, "Level", new JSONObject(), false));
        // Changes to the set hold the analytics object's lock, as removeAgent and destroyTTAnalytics do.
        synchronized (analytics)
        {
            // Both threads start while the test holds the analytics object's lock.
            ending.start();
            logging.start();
            ending.join(500);
            logging.join(500);
            // Still BLOCKED after 500 ms shows that both calls wait for the analytics object's
            // monitor instead of running.
            assertEquals(Thread.State.BLOCKED, ending.getState());
            assertEquals(Thread.State.BLOCKED, logging.getState());
        }
        // Leaving the synchronized block frees the lock; the joins confirm that both calls then
        // finish.
        ending.join();
        logging.join();
    }

    @Test
    public void anEngagementAnswerReachesTheDelegate() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        assertTrue(analytics.requestEngagement("shop", new JSONObject().put("level", 3)));
        // The answer stored in mEngagement names the decision point and holds an empty parameters
        // object, although level 3 was sent.
        assertEquals("shop", mEngagement.getString("decisionPoint"));
        assertEquals(0, mEngagement.getJSONObject("parameters").length());
    }

    @Test
    public void purchasesCarryGeoAndExperimentAndReachAppsFlyer() throws Exception
    {
        // Turns on AppsFlyer's debug logging, which the assertions below read.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AnalyticsImpl analytics = start(config());
        analytics.reportValidPurchase("4.99", "EUR", "gems");
        // A null product id is logged as NA.
        analytics.reportPurchaseStatus("4.99", "EUR", null, "valid");

        String log = logs(AnalyticsImpl.TAG);
        // With the example configuration, the log shows Geo NA and the experiment priceTest in
        // group B.
        assertTrue(log.contains("Purchase sum: 4.99, Currency code: EUR, Product ID: gems, Geo: NA, Test Name: priceTest, Test Group: B\nLog: reportValidPurchases sent to: FlurryTTAgent, TTAnalyticsAgent\n"));
        assertTrue(log.contains("Product ID: NA, Geo: NA, Status: valid\nLog: receiptStatus sent to: FlurryTTAgent, TTAnalyticsAgent\n"));
        // Waits until AppsFlyer's log shows the revenue before checking the full payload.
        idleUntil(() -> logs("AppsFlyer_4.8.13").contains("af_revenue\\\":\\\"4.99"));
        assertTrue(logs("AppsFlyer_4.8.13").contains("{\\\"af_currency\\\":\\\"EUR\\\",\\\"af_revenue\\\":\\\"4.99\\\"}"));
    }

    @Test
    public void installConversionDataReachesDeltaDNA() throws Exception
    {
        start(config());
        ((AppsFlyerImpl) ServiceManager.instance().getAppsFlyer()).onInstallConversionDataLoaded(Collections.singletonMap("media_source", "ads"));
        assertTrue(logs("DeltaDNA").contains(": attribution {\"media_source\":\"ads\"}"));
    }

    @Test
    public void queriesAnswerFromTheAgents() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        // The key comes from the example configuration.
        assertEquals("exampleFlurryKey", analytics.getFlurryAPIKey());
        assertNotNull(analytics.getCustomerUserId());
        // The user id that DeltaDNA logs is the same id that the service returns.
        assertTrue(logs("DeltaDNA").contains(", user " + analytics.getCustomerUserId() + ","));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void manageAgentKeepsRemovesOrSkipsAgents() throws Exception
    {
        Map<String, Object> config = config();
        ((Map<String, Object>) ((Map<String, Object>) config.get("analytics")).get("deltaDna")).put("engageUrl", "");
        AnalyticsImpl analytics = start(config);
        assertNull(analytics.getAgent(PSDK_CLS_NAME_DELTA_DNA));
        assertFalse(analytics.requestEngagement("shop", null));

        // A null config keeps the existing Flurry agent.
        analytics.manageAgent(null, PSDK_CLS_NAME_FLURRY);
        assertNotNull(analytics.getAgent(PSDK_CLS_NAME_FLURRY));
        // An empty key removes the Flurry agent.
        analytics.manageAgent(Collections.<String, Object>singletonMap("key", ""), PSDK_CLS_NAME_FLURRY);
        assertNull(analytics.getAgent(PSDK_CLS_NAME_FLURRY));

        // TT analytics sends its pending records before it leaves
        analytics.logEvent(2L, "Last Words", null, false);
        // An empty map has no key, so TT analytics is removed; the test waits until getAgent
        // returns null before checking.
        analytics.manageAgent(new HashMap<String, Object>(), PSDK_CLS_NAME_TT_ANALYTICS);
        idleUntil(() -> analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS) == null);
        assertNull(analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS));
        // The record logged before the removal reached the server.
        assertTrue(logs("TTAnalyticsServer").contains("\"event\":\"Last Words\""));
    }
}
