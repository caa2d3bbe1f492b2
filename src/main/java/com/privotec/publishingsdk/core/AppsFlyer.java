/*
 * The purchase reporting that ServiceManager offers when an AppsFlyer key is configured.
 */
package com.privotec.publishingsdk.core;

public interface AppsFlyer
{
    void reportPurchase(String sum, String currencyCode);
}
