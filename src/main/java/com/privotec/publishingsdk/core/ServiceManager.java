/*
 * A process-wide singleton that the app starts with its Activity and configuration. start builds
 * the app info and the experiment data, and creates the analytics service by reflection from a
 * class name. It creates AppsFlyer only when the config holds an "appsFlyer" map with a string
 * key. Given a configurationUrl, it fetches a remote configuration in the background and hands it
 * to the registered helpers on the main thread. The life cycle calls are forwarded to the
 * analytics service, and a stop is remembered so the next resume reports AFTER_STOP.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The SDK's entry point: the app's Activity starts it, hands it its life cycle and reaches the services through it.
 */
public class ServiceManager
{
    /**
     * start looks up the analytics implementation by this name; its constructor must take the app
     * info, a config map and a delegate.
     */
    public static final String PSDK_CLS_NAME_ANALYTICS = "com.privotec.publishingsdk.analytics.AnalyticsImpl";
    public static final String TAG = ServiceManager.class.getSimpleName();

    private static ServiceManager sInstance;

    protected PublishingSDKAppInfo mAppInfo;
    protected GlobalData            mGlobalData;
    protected Analytics             mAnalytics;
    protected AppsFlyer             mAppsFlyer;
    protected List<ConfigurationFetcherHelper> mConfigurationFetchers;
    /**
     * Set by onStop and cleared by onResume, so a resume after a stop can be told apart from a
     * resume after a pause.
     */
    protected boolean               mStopped;

    /**
     * Creates the instance on the first call; the method is synchronized so two threads cannot
     * create two instances.
     */
    public static synchronized ServiceManager instance()
    {
        if (sInstance == null)
        {
            sInstance = new ServiceManager();
        }
        return sInstance;
    }

    @SuppressWarnings("unchecked")
    public void start(Activity activity, Map<String, Object> config, AnalyticsDelegate delegate)
    {
        mAppInfo = new PublishingSDKAppInfo(activity);
        mGlobalData = new GlobalData(config);
        // the helpers that the services create register here, to receive the fetched configuration
        mConfigurationFetchers = new ArrayList<ConfigurationFetcherHelper>();

        try {
            Constructor<?> constructor = Class.forName(PSDK_CLS_NAME_ANALYTICS).getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class);
            // Lets a constructor that is not public be called.
            constructor.setAccessible(true);
            mAnalytics = (Analytics) constructor.newInstance(mAppInfo, config, delegate);
        } catch (Exception e) {
            Log.e(TAG, "failed to create class "+PSDK_CLS_NAME_ANALYTICS+". Exception - "+e.toString());
        }

        Object appsFlyer = config.get("appsFlyer");
        // For example, {"appsFlyer": {"key": "abc"}} creates AppsFlyerImpl with "abc"; a missing
        // section or a key that is not a string leaves mAppsFlyer null.
        Object appsFlyerKey = (appsFlyer instanceof Map) ? ((Map<String, Object>) appsFlyer).get("key") : null;
        mAppsFlyer = (appsFlyerKey instanceof String) ? new AppsFlyerImpl(mAppInfo, (String) appsFlyerKey) : null;

        // Fetches only when the URL is a string; the tests remove it so that no fetch starts.
        if (config.get("configurationUrl") instanceof String)
        {
            fetchConfiguration((String) config.get("configurationUrl"));
        }
    }

    /**
     * Needs the list that start creates, so it can only be called after start.
     */
    public void addConfigurationFetcher(ConfigurationFetcherHelper helper)
    {
        mConfigurationFetchers.add(helper);
    }

    /**
     * Reads the configuration at url in the background, then hands it (null when the fetch failed) to each helper
     * on the main thread.
     */
    protected void fetchConfiguration(final String url)
    {
        // The list is captured before the thread starts, so a later start, which makes a new list,
        // does not receive this fetch's result.
        final List<ConfigurationFetcherHelper> helpers = mConfigurationFetchers;
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Map<String, Object> config = null;
                // try-with-resources closes the stream, and the "\\A" delimiter makes Scanner
                // return the whole stream as one token; an empty stream makes next() throw, which
                // the catch below handles.
                try (InputStream in = new URL(url).openStream()) {
                    config = ConfigurationFetcherHelper.toMap(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
                } catch (Exception e) {
                    // Any failure, such as a bad URL, an I/O error or text that is not JSON, is
                    // logged and leaves config null.
                    Log.e(TAG, "failed to fetch the configuration from "+url+". Exception - "+e.toString());
                }

                final Map<String, Object> fetched = config;
                // Posted to the main looper so every helper and its delegate runs on the main
                // thread, whether the fetch succeeded or failed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        for (ConfigurationFetcherHelper helper : helpers)
                        {
                            // Each helper receives null when the fetch failed.
                            helper.onConfigurationFetched(fetched);
                        }
                    }
                });
            }
        }).start();
    }

    public Analytics getAnalytics()
    {
        return mAnalytics;
    }

    public AppsFlyer getAppsFlyer()
    {
        return mAppsFlyer;
    }

    public GlobalData getGlobalData()
    {
        return mGlobalData;
    }

    /**
     * The analytics service must implement Language for this cast.
     */
    public void setLanguage(String language)
    {
        ((Language) mAnalytics).setLanguage(language);
    }

    /**
     * These life cycle casts require the analytics service to extend AppLifeCycleDelegate.
     */
    public void onStart()
    {
        ((AppLifeCycleDelegate) mAnalytics).onStart();
    }

    public void onResume()
    {
        ((AppLifeCycleDelegate) mAnalytics).onResume(mStopped ? AppLifeCycleResumeState.AFTER_STOP : AppLifeCycleResumeState.AFTER_PAUSE);
        // The flag is cleared after the call, so only the first resume after a stop reports
        // AFTER_STOP.
        mStopped = false;
    }

    public void onPaused()
    {
        ((AppLifeCycleDelegate) mAnalytics).onPaused();
    }

    public void onStop()
    {
        // Set before the call is forwarded, so the next onResume reports AFTER_STOP.
        mStopped = true;
        ((AppLifeCycleDelegate) mAnalytics).onStop();
    }
}
