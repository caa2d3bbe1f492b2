/*
 * Wraps the app's Activity so the services can reach its context, application and cache directory.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;

public class PublishingSDKAppInfo
{
    protected Activity mActivity;

    public PublishingSDKAppInfo(Activity activity)
    {
        mActivity = activity;
    }

    public Activity getActivity()
    {
        return mActivity;
    }

    /**
     * Returns the path of the Activity's cache directory as a string.
     */
    public String getCacheDir()
    {
        return mActivity.getCacheDir().getPath();
    }
}
