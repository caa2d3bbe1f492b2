/*
 * Checks ServiceManager's start, life cycle forwarding, language and remote configuration through
 * the log, using the example configuration. The tests cover which agents start creates, the replay
 * of an install event saved in the cache, Flurry sessions and TT sends across start and stop, and
 * how a fetched or a failed remote configuration affects the agents.
 */
package com.privotec.publishingsdk.core;

import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_DELTA_DNA;
import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_FLURRY;
import static com.privotec.publishingsdk.analytics.AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS;
import static com.privotec.publishingsdk.example.ExampleAppLauncher.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.SdkTestBase;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServiceManagerTest extends SdkTestBase
{
    /**
     * Null until the fetch delegate reports, then true or false.
     */
    protected Boolean mFetched;

    @Test
    public void startCreatesTheAgentsThatTheConfigurationEnables() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        assertNotNull(analytics.getAgent(PSDK_CLS_NAME_FLURRY));
        assertNotNull(analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS));
        // DeltaDNA is initialised with the key and URLs from the example configuration.
        assertTrue(logs("DeltaDNA").contains("initialised for exampleDeltaDnaKey, collect http://localhost/collect, engage http://localhost/engage"));
        // The newPlayer event carries the example's gamePlatformVersion, 1.0.
        assertTrue(logs("DeltaDNA").contains(": newPlayer {\"gamePlatformVersion\":\"1.0\"}"));
    }

    @Test
    public void aSavedInstallEventIsReplayedAndRemovedWhenItParses() throws Exception
    {
        // The saved install event is kept at ttpsdk/ir.json under the cache directory.
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ttpsdk/ir.json");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "{\"source\":\"store\"}".getBytes("UTF-8"));
        // A file that parses is recorded as ApplicationInstalled, with the file's JSON as params,
        // and then deleted.
        start(config()).getAgent(PSDK_CLS_NAME_TT_ANALYTICS).syncSendRecords();
        assertFalse(saved.exists());
        assertTrue(logs("TTAnalyticsServer").contains("\"event\":\"ApplicationInstalled\",\"params\":{\"source\":\"store\"}"));

        // Content that does not parse is left on disk.
        Files.write(saved.toPath(), "not json".getBytes("UTF-8"));
        start(config());
        assertTrue(saved.exists());
    }

    @Test
    public void lifeCycleOpensAndClosesFlurrysSessionAndSendsTTRecords() throws Exception
    {
        AnalyticsImpl analytics = start(config());
        // The calls follow the Activity's own order; onStart opens Flurry's session.
        ServiceManager.instance().onStart();
        ServiceManager.instance().onResume();
        assertTrue(analytics.isFlurrySessionActive());

        analytics.logEvent(2L, "Tutorial Done", null, false);
        ServiceManager.instance().onPaused();
        // TT analytics sends its queue on a new thread on stop, so the test waits for the server's
        // log.
        ServiceManager.instance().onStop();
        idleUntil(() -> logs("TTAnalyticsServer").contains("\"event\":\"Tutorial Done\""));
        assertTrue(logs("TTAnalyticsServer").contains("\"event\":\"Tutorial Done\""));
        // Flurry ends the session once its continue-session time has passed
        idleUntil(() -> !analytics.isFlurrySessionActive());
        assertFalse(analytics.isFlurrySessionActive());
    }

    @Test
    public void setLanguageLogsTheSelectedLanguage() throws Exception
    {
        start(config());
        ServiceManager.instance().setLanguage("fr");
        // The language code is logged with a Selected App Language event that reaches Flurry and
        // TT analytics.
        assertTrue(logs(AnalyticsImpl.TAG).contains("Language Code: fr\nLog: Selected App Language sent to: FlurryTTAgent, TTAnalyticsAgent\n"));
    }

    protected AnalyticsImpl startAndFetch(String url) throws Exception
    {
        Map<String, Object> config = config();
        config.put("configurationUrl", url);
        AnalyticsImpl analytics = start(config);
        // The helper registers on the main thread after start; the fetched result is posted to the
        // main looper, so the helper is still in the list when the result arrives.
        new ConfigurationFetcherHelper(config, AnalyticsImpl.CONFIG_ANALYTICS, succeed -> mFetched = succeed);
        idleUntil(() -> mFetched != null);
        return analytics;
    }

    @Test
    public void aFetchedConfigurationUpdatesTheAgents() throws Exception
    {
        // The stub file is read through a file URL, as a remote configuration would be.
        AnalyticsImpl analytics = startAndFetch("file:stubs/configuration.json");
        assertTrue(mFetched);
        // The fetched configuration removes TT analytics, so the test waits for the removal.
        idleUntil(() -> analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS) == null);
        assertNull(analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS));
        // DeltaDNA is initialised again with the fetched key and collect URL.
        assertTrue(logs("DeltaDNA").contains("initialised for fetchedDeltaDnaKey, collect http://localhost/collect2"));

        analytics.reportPurchase("1.99", "USD", "coins");
        // After the fetch the purchase shows Geo DE and reaches Flurry only.
        assertTrue(logs(AnalyticsImpl.TAG).contains("Geo: DE, Test Name: priceTest, Test Group: B\nLog: reportPurchase sent to: FlurryTTAgent\n"));
    }

    @Test
    public void aFailedFetchLeavesTheAgents() throws Exception
    {
        // A missing file makes the fetch fail, so the delegate receives false.
        AnalyticsImpl analytics = startAndFetch("file:stubs/missing.json");
        assertFalse(mFetched);
        // A failed fetch leaves all three agents in place.
        assertNotNull(analytics.getAgent(PSDK_CLS_NAME_FLURRY));
        assertNotNull(analytics.getAgent(PSDK_CLS_NAME_TT_ANALYTICS));
        assertNotNull(analytics.getAgent(PSDK_CLS_NAME_DELTA_DNA));
    }
}
