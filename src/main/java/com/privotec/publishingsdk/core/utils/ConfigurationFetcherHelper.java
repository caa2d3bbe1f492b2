package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one section of the SDK's configuration, and takes that section's keys from each fetched configuration.
 */
public class ConfigurationFetcherHelper
{
    /**
     * The section is merged into, never cleared, so keys absent from a later configuration keep
     * their earlier values.
     */
    protected Map<String, Object> mSection = new HashMap<String, Object>();
    protected String mSectionName;
    protected ConfigurationFetcherDelegate mDelegate;

    public ConfigurationFetcherHelper(Map<String, Object> config, String sectionName, ConfigurationFetcherDelegate delegate)
    {
        mSectionName = sectionName;
        mDelegate = delegate;
        putSection(config);
        // ServiceManager.start must have run first, since registering adds to its fetcher list.
        ServiceManager.instance().addConfigurationFetcher(this);
    }

    @SuppressWarnings("unchecked")
    protected void putSection(Map<String, Object> config)
    {
        // A missing section, or one that isn't a map, changes nothing.
        Object section = config.get(mSectionName);
        if (section instanceof Map)
        {
            mSection.putAll((Map<String, Object>) section);
        }
    }

    public String getString(String key)
    {
        // A value that isn't a String, such as a number, gives null.
        Object value = mSection.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        // Only a Boolean counts; the string "true" gives defaultValue.
        Object value = mSection.get(key);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    /** A copy of the map under key, which the caller may change, or null when there is none. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key)
    {
        Object value = mSection.get(key);
        // This is a shallow copy: nested maps are still shared with the section.
        return (value instanceof Map) ? new HashMap<String, Object>((Map<String, Object>) value) : null;
    }

    /** Called on the main thread with the fetched configuration, or null when the fetch failed. */
    public void onConfigurationFetched(Map<String, Object> config)
    {
        if (config != null)
        {
            putSection(config);
        }
        // The delegate always hears of the fetch, and false after a failure.
        mDelegate.onConfigurationFetched(config != null);
    }

    /** The JSON object as nested maps. */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException
    {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = json.get(key);
            // Only JSONObjects become maps. Arrays and other values are kept as they are.
            map.put(key, (value instanceof JSONObject) ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
