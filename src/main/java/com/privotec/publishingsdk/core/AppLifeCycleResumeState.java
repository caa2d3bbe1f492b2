/*
 * Tells onResume whether the app is coming back from a pause only or from a stop.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState
{
    AFTER_PAUSE,
    AFTER_STOP
}
