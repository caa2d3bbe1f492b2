/*
 * Reads a JSON configuration from a file path, turns it into a map and starts the ServiceManager
 * singleton, passing this Activity both as its context and as the delegate for engagement
 * responses. After starting, it logs one event and reports one purchase through the analytics the
 * manager exposes. The start, resume, pause and stop callbacks each pass the Activity's life cycle
 * on to the same singleton after the framework call. Each engagement response is written to the
 * log.
 */
package com.privotec.publishingsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's Activity: starts the SDK with its configuration, hands it its life cycle, logs an event and reports a
 * purchase.
 */
public class ExampleActivity extends Activity implements AnalyticsDelegate
{
    public static final String CONFIG_FILE = "src/test/resources/config.json";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().setDebugLog(true);
        try {
            String json = new PublishingSDKFileUtils().getStringFromFile(CONFIG_FILE);
            ServiceManager.instance().start(this, ConfigurationFetcherHelper.toMap(new JSONObject(json)), this);
        } catch (JSONException e) {
            // A malformed configuration file fails onCreate with an unchecked exception, so the
            // later analytics calls never run.
            throw new IllegalStateException(e);
        }
        ServiceManager.instance().getAnalytics().logEvent("Level Started", Collections.singletonMap("level", "1"), false);
        ServiceManager.instance().getAnalytics().reportPurchase("0.99", "USD", "coins_100");
    }

    @Override
    public void onRequestEngagementComplete(String decisionPoint, JSONObject response)
    {
        Log.i("ExampleActivity", "engagement " + decisionPoint + ": " + response);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ServiceManager.instance().onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ServiceManager.instance().onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ServiceManager.instance().onPaused();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ServiceManager.instance().onStop();
    }
}
