/*
 * Lets ServiceManager pass the app's chosen language code to the analytics service.
 */
package com.privotec.publishingsdk.core;

public interface Language
{
    void setLanguage(String language);
}
