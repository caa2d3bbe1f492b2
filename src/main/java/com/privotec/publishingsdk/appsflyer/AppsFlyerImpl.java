/*
 * Starts AppsFlyer tracking with the given key, reports purchases to it as purchase events, and
 * forwards the install's conversion data to the analytics service as an attribution event. The
 * object registers itself as the conversion listener at init. The callbacks for a failed
 * conversion, an app-open attribution and a failed attribution do nothing.
 */
package com.privotec.publishingsdk.appsflyer;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppsFlyer;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases and install attribution, over the AppsFlyer SDK.
 */
public class AppsFlyerImpl implements AppsFlyer, AppsFlyerConversionListener
{
    protected PublishingSDKAppInfo mAppInfo;

    public AppsFlyerImpl(PublishingSDKAppInfo appInfo, String key)
    {
        mAppInfo = appInfo;
        // The SDK is initialised, with this object as its conversion listener, before tracking
        // starts on the application.
        AppsFlyerLib.getInstance().init(key, this, appInfo.getActivity());
        AppsFlyerLib.getInstance().startTracking(appInfo.getActivity().getApplication());
    }

    @Override
    public void reportPurchase(String sum, String currencyCode)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        // The sum and the currency code go to AppsFlyer as the strings the caller gave.
        values.put(AFInAppEventParameterName.REVENUE, sum);
        values.put(AFInAppEventParameterName.CURRENCY, currencyCode);
        AppsFlyerLib.getInstance().trackEvent(mAppInfo.getActivity(), AFInAppEventType.PURCHASE, values);
    }

    /** The install's conversion data goes to the analytics service as an attribution event. */
    @Override
    public void onInstallConversionDataLoaded(Map<String, String> data)
    {
        // The data is handed to the analytics service held by the ServiceManager singleton; the
        // test shows it arriving at DeltaDNA as an "attribution" event.
        ServiceManager.instance().getAnalytics().reportAttributionEvent(data);
    }

    @Override
    public void onInstallConversionFailure(String error) {}

    @Override
    public void onAppOpenAttribution(Map<String, String> data) {}

    @Override
    public void onAttributionFailure(String error) {}
}
