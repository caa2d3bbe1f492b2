/*
 * The life cycle callbacks that ServiceManager forwards from the app to the analytics service.
 */
package com.privotec.publishingsdk.core;

public abstract class AppLifeCycleDelegate
{
    public abstract void onPaused();
    public abstract void onStop();
    public abstract void onStart();
    public abstract void onResume(AppLifeCycleResumeState resumeState);
}
