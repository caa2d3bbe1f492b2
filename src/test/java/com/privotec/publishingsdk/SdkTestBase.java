/*
 * Base for tests that start the SDK the way the example app does, on a Robolectric Activity, and
 * check results in the log that ShadowLog captures. config() reads the example's configuration
 * file and removes its remote URL, so no fetch starts. start passes a delegate that stores the
 * last engagement answer in mEngagement.
 */
package com.privotec.publishingsdk;

import android.app.Activity;

import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.example.ExampleActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the SDK as an app does, and reads what its backends wrote to the log. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase
{
    /**
     * Null until the delegate passed to start receives an engagement answer.
     */
    protected JSONObject mEngagement;

    /** The example app's configuration, without its remote configuration. */
    protected Map<String, Object> config() throws Exception
    {
        String json = new PublishingSDKFileUtils().getStringFromFile(ExampleActivity.CONFIG_FILE);
        Map<String, Object> config = ConfigurationFetcherHelper.toMap(new JSONObject(json));
        // Without a configurationUrl, start never launches the background fetch.
        config.remove("configurationUrl");
        return config;
    }

    protected AnalyticsImpl start(Map<String, Object> config)
    {
        // setup() drives the Activity through create, start and resume before the SDK receives it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The singleton is reused across tests, so each start replaces its app info, analytics
        // service and AppsFlyer.
        ServiceManager.instance().start(activity, config, (decisionPoint, response) -> mEngagement = response);
        return (AnalyticsImpl) ServiceManager.instance().getAnalytics();
    }

    protected static String logs(String tag)
    {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            // One message per line, so assertions can match text that spans consecutive log lines.
            logs.append(item.msg).append('\n');
        }
        return logs.toString();
    }
}
