/*
 * Keeps a set of analytics agents, built by reflection from the "analytics" configuration section,
 * and routes events, lifecycle callbacks, engagement requests and purchase reports to them. The
 * constructor reads store, version, language and first-install settings, then calls configure,
 * which passes the Flurry, TT and DeltaDNA sub-maps through manageAgent to remove, reconfigure or
 * create each agent, and then replays a saved install event. logEvent picks agents by bits in its
 * targets argument: 1 for Flurry, 2 for TT, 4 for DeltaDNA. The agent set is shared across threads
 * and guarded by synchronizing on this instance. When the configuration fetcher calls back,
 * configure runs again and every agent starts a new session.
 */
package com.privotec.publishingsdk.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the Analytics service, dispatching events to the configured analytics agents.
 */

public class AnalyticsImpl extends AppLifeCycleDelegate implements Analytics, ConfigurationFetcherDelegate, AnalyticsExt, Language
{

    /**
     * Fully qualified names given to Class.forName and compared with each agent's
     * getClass().getName(), so they must match the agent classes exactly.
     */
    public static final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
    public static final String PSDK_CLS_NAME_DELTA_DNA    = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";
    public static final String PSDK_CLS_NAME_FLURRY       = "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
    /**
     * An empty string under this key in an agent's map marks that agent as disabled.
     */
    public static final String PSDK_SERVICE_PARAM_AGENT_KEY 	   = "key";
    /**
     * For DeltaDNA only, an empty string under either URL key also disables the agent.
     */
    public static final String PSDK_SERVICE_PARAM_DDNA_ENGAGEURL  = "engageUrl";
    public static final String PSDK_SERVICE_PARAM_DDNA_COLLECTURL = "collectUrl";

    /**
     * Sub-map names read from the analytics section; getServiceName maps the class names above
     * back to these.
     */
    public static final String PSDK_SERVICE_PARAM_DELTADNA = "deltaDna";
    public static final String PSDK_SERVICE_PARAM_TTANALYTICS = "ttAnalytics";
    public static final String PSDK_SERVICE_PARAM_FLURRY = "flurry";
    public static final String PSDK_SERVICE_PARAM_GEO_CODE = "geoCode";

    /**
     * Section name handed to ConfigurationFetcherHelper, which scopes every later getString,
     * getBool and getMap call.
     */
    public static final String CONFIG_ANALYTICS = "analytics";
    public static final String TAG = AnalyticsImpl.class.getSimpleName();


    protected PublishingSDKAppInfo	mAppInfo;
    /**
     * Guarded by synchronized(this), or AnalyticsImpl.this from the removal thread; the lifecycle
     * methods iterate it while holding that lock.
     */
    protected Set<AnalyticsAgents>	mAnalyticsAgents;
    protected ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * Forwarded to DeltaDNA as isFirstSessionAfterInstall on every configure.
     */
    protected boolean               mFirstSessionAfterInstall;
    protected String 				mGamePlatformVersion;
    /**
     * Changed by setLanguage, but the TT agent only receives it the next time configure rebuilds
     * its map.
     */
    protected String                mPsdkLanguage;
    /**
     * Refreshed on every configure; purchase reports fall back to "NA" and the TT map to "UNKNOWN"
     * when it is null.
     */
    protected String 				mGeoCode;
    protected String 				mStore;

    /**
     * Passed only to the DeltaDNA constructor.
     */
    protected AnalyticsDelegate     mDelegate;
    

	/**
	 * Leaves every field at its default and runs no configure.
	 */
	protected AnalyticsImpl(){
		super();
	}
	
	/**
	 * Fields must be read and the agent set allocated before configure, because manageAgent adds
	 * to mAnalyticsAgents; the fetcher is given this as its delegate, so onConfigurationFetched
	 * can later trigger a second configure.
	 */
	protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate){
        mAppInfo = appInfo;
	    mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_ANALYTICS, this);
        // Read from configuration
        mStore = mConfigurationFetcher.getString("store");

        mGamePlatformVersion = mConfigurationFetcher.getString("gamePlatformVersion");
        mPsdkLanguage = mConfigurationFetcher.getString("psdkLang");
        // A missing flag reads as false.
        mFirstSessionAfterInstall = mConfigurationFetcher.getBool("isFirstSessionAfterInstall", false);

        mAnalyticsAgents = new HashSet<AnalyticsAgents>();

        mDelegate = delegate;

        // "init" reaches DeltaDNA as callingMethod, telling it apart from the later
        // "onConfigurationFetched" pass.
        configure("init");
	}

    /**
     * Three outcomes for a non-null map: disabled (remove any existing agent), existing agent
     * (hand it the new map) or new agent (construct by reflection and add). A null map does
     * nothing, so an existing agent stays as it is.
     */
    public void manageAgent(Map<String, Object> dic, String className){
        if (dic != null)
        {
            boolean agentExists = agentExists(className);

            // Examples: {} and {"key": ""} disable; {"key": 5} does not, since the value is not a
            // String; a map with other entries and no key does not either.
            if (dic.isEmpty() || (dic.containsKey(PSDK_SERVICE_PARAM_AGENT_KEY) && (dic.get(PSDK_SERVICE_PARAM_AGENT_KEY) instanceof String) && (((String)dic.get(PSDK_SERVICE_PARAM_AGENT_KEY)).isEmpty()))) // agent is disabled
            {
                if (agentExists){
                    removeAgent(className);
                }
            }
            else{
                // These flags are only set in the DeltaDNA branch, so other agents skip the URL
                // check.
                boolean engageUrlKeyEmpty = false;
                boolean collectUrlKeyEmpty = false;

                // special case: DeltaDNA
                if (className.equals(PSDK_CLS_NAME_DELTA_DNA)) // Delta DNA
                {
                    Object ddnaEngageUrl = dic.get(PSDK_SERVICE_PARAM_DDNA_ENGAGEURL);
                    Object ddnaCollectUrl = dic.get(PSDK_SERVICE_PARAM_DDNA_COLLECTURL);

                    // Example: engageUrl "" disables DeltaDNA, while a missing engageUrl does not.
                    if ((ddnaEngageUrl != null) && (ddnaEngageUrl instanceof String) && ((String) ddnaEngageUrl).isEmpty())
                    {
                        engageUrlKeyEmpty = true;
                    }

                    if ((ddnaCollectUrl != null) && (ddnaCollectUrl instanceof String) && ((String) ddnaCollectUrl).isEmpty())
                    {
                        collectUrlKeyEmpty = true;
                    }

                    if (engageUrlKeyEmpty || collectUrlKeyEmpty)
                    {
                        if (agentExists){
                            removeAgent(className);
                        }
                        // Returning here stops a disabled DeltaDNA agent from being reconfigured
                        // or created below.
                        return;
                    }
                }

                if (agentExists)
                {
                    // The existing instance is kept and receives the new map, rather than being
                    // rebuilt.
                    getAgent(className).onConfigurationFetched(dic);
                }
                else
                {
                    AnalyticsAgents agent = null;

                    try {
                        // If the agent class is not in the app, ClassNotFoundException is logged
                        // below and the agent stays null, so nothing is added.
                        Class<?> analyticsAgentsClass = Class.forName(className);
                        Constructor<?>  constructor;
                        // DeltaDNA needs an (appInfo, Map, AnalyticsDelegate) constructor and the
                        // others an (appInfo, Map) one; a class without the matching public
                        // constructor fails with NoSuchMethodException.
                        if (className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0){
                            constructor = analyticsAgentsClass.getConstructor(PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class);
                            agent = createAgent(constructor, mAppInfo, dic, mDelegate);
                        }
                        else {
                            constructor = analyticsAgentsClass.getConstructor(PublishingSDKAppInfo.class, Map.class);
                            agent = createAgent(constructor, mAppInfo, dic);
                        }
                    } catch (ClassNotFoundException e) {
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    } catch (NoSuchMethodException e) {
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    } catch (InstantiationException e) {
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    } catch (InvocationTargetException e) {
                        // InvocationTargetException wraps anything the agent's own constructor
                        // throws.
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    }
                    catch (Exception e) {
                        Log.e(TAG, "failed to create class "+className+". Exception - "+e.toString());
                    }

                    if (agent != null)
                    {
                        synchronized (this)
                        {
                            mAnalyticsAgents.add(agent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches agents by fully qualified class name. The TT agent is not removed here but handed to
     * destroyTTAnalytics, which removes it later on another thread, so agentExists can still
     * report it just after this returns.
     */
    public void removeAgent(final String className){
        ArrayList<AnalyticsAgents> removeAgents = new ArrayList<AnalyticsAgents>();
        Set<AnalyticsAgents> copyAnalyticsAgents;
        synchronized (this)
        {
            // Iterating a copy keeps the lock short and lets the removal thread edit the real set
            // meanwhile.
            copyAnalyticsAgents = new HashSet<AnalyticsAgents>(mAnalyticsAgents);
        }

        for (AnalyticsAgents agent : copyAnalyticsAgents) {
            String agentClassName = getClassName(agent);
            if (agentClassName.compareTo(className) == 0){
                if (agentClassName.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0){
                    destroyTTAnalytics(agent);
                }
                else
                    removeAgents.add(agent);
            }
        }

        for (AnalyticsAgents agent : removeAgents){
            synchronized (this)
            {
                mAnalyticsAgents.remove(agent);
            }
        }

    }

    /**
     * Runs Flurry, TT, DeltaDNA in that order, then replays a saved install event; called with
     * "init" from the constructor and "onConfigurationFetched" from the fetcher callback.
     */
    public void configure(String callingMethod)
    {	
		// A null map here leaves any existing Flurry agent untouched.
		Map<String, Object> dic = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_FLURRY);
        
        manageAgent(dic, PSDK_CLS_NAME_FLURRY);


        dic = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_TTANALYTICS);
        // Read before the TT check, so mGeoCode is refreshed even when TT is disabled.
        mGeoCode = mConfigurationFetcher.getString(PSDK_SERVICE_PARAM_GEO_CODE);
        // Extras are added only to non-empty maps; adding them to an empty map would make it
        // non-empty and turn a disabled agent into an enabled one.
        if (dic != null && !dic.isEmpty()) // only if this agent should be enabled...
        {
            dic.put("store", mStore);
            dic.put("gamePlatformVersion", mGamePlatformVersion);
            dic.put("psdkLang", mPsdkLanguage);

            dic.put("geoCode", (mGeoCode != null) ? mGeoCode : "UNKNOWN");
        }
        manageAgent(dic, PSDK_CLS_NAME_TT_ANALYTICS);

        dic = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_DELTADNA);
        if (dic != null && !dic.isEmpty()) // only if this agent should be enabled...
        {
            // callingMethod tells DeltaDNA which path called configure.
            dic.put("isFirstSessionAfterInstall", mFirstSessionAfterInstall);
            dic.put("gamePlatformVersion", mGamePlatformVersion);
            dic.put("callingMethod", callingMethod);
        }
        manageAgent(dic, PSDK_CLS_NAME_DELTA_DNA);

        // report a saved install event, if there is one

        PublishingSDKFileUtils fileUtil = new PublishingSDKFileUtils();
        // Install event saved under the cache directory as JSON.
        String filename = mAppInfo.getCacheDir()+"/ttpsdk/ir.json";

        if (fileUtil.isFileExist(filename))
        {
            String jsonStr = fileUtil.getStringFromFile(filename);

            if (jsonStr != null && !jsonStr.isEmpty())
            {
                try {
                    // Targets 2L send it to the TT agent only; the file is deleted once parsing
                    // succeeds, whether or not an agent accepted the event, while a parse failure
                    // keeps the file for the next configure.
                    logEvent(2L, "ApplicationInstalled", new JSONObject(jsonStr), false);

                    fileUtil.removeFile(filename);
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse json in - "+filename+". exception - "+jsonStr);
                }
            }
        }
    }

    /**
     * Linear scan under the lock, comparing fully qualified class names.
     */
    public boolean agentExists(String agentClassName)
    {
        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                if (getClassName(agent).compareTo(agentClassName) == 0)
                {
                    return true;
                }
            }

            return false;
        }
    }

	/**
	 * Agent calls run while the lock is held.
	 */
	public void startNewSession() 
	{
        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                agent.startNewSession();
            }
        }
	}

    /**
     * targets is a bitmask: 3 sends to Flurry and TT, 4 to DeltaDNA only, 7 to all three. Agents
     * are tried in the order Flurry, DeltaDNA, TT whatever bits are set, and one not configured is
     * skipped.
     */
    @Override
    public void logEvent(long targets, final String log, JSONObject params, final boolean timedEvent)
    {
        ArrayList<String> sentTo = new ArrayList<String>();

        // Flurry
        if ((targets & 1L) == 1L)
        {
            AnalyticsAgents agent = getAgent(PSDK_CLS_NAME_FLURRY);

            // Flurry may receive null params, because the empty-object substitution happens only
            // in the later branches.
            if (agent != null && agent.logEvent(log, params, timedEvent))
            {
                sentTo.add(agent.getClass().getSimpleName());
            }
        }

        // DeltaDNA
        if ((targets & 4L) == 4L)
        {
            AnalyticsAgents agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);

            if (agent != null)
            {
                // Reassigning params means the new empty object is also used by TT and by
                // logParams below.
                if (params == null)
                {
                    params = new JSONObject();
                }

                if (agent.logEvent(log, params, timedEvent))
                {
                    sentTo.add(agent.getClass().getSimpleName());
                }
            }
        }

        // TTAnalytics
        if ((targets & 2L) == 2L)
        {
            AnalyticsAgents agent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
            if (agent != null)
            {
                if (params == null)
                {
                    params = new JSONObject();
                }

                if (agent.logEvent(log, params, timedEvent))
                {
                    sentTo.add(agent.getClass().getSimpleName());
                }
            }
        }

        // The log lines are written only when at least one agent returned true.
        if (!sentTo.isEmpty())
        {
            Log.v(TAG, "logEvent: "+log);
            logParams(params);
            Log.v(TAG, "Log: "+log+" sent to: "+TextUtils.join(", ", sentTo.toArray()));
        }
	}

	/**
	 * A Map is converted and handled by recursion; any other value, including null, logs an error
	 * and no agent is called at all.
	 */
	public void endLogEvent(final String log, final Object params)
	{

        if (!(params instanceof JSONObject) && !(params instanceof Map))
        {
            Log.e(TAG, "params recieved in endLogEvent are neither a json object or a map - will not include params for this event.");
        }

        if (params instanceof JSONObject)
        {
            ArrayList<String> sentTo = new ArrayList<String>();

            synchronized (this)
            {
                // Unlike logEvent, every configured agent is asked to end the timed event.
                for (AnalyticsAgents agent : mAnalyticsAgents)
                {
                    if (agent.endTimedEvent(log, (JSONObject) params))
                    {
                        sentTo.add(agent.getClass().getSimpleName());
                    }
                }
            }

            if (!sentTo.isEmpty())
            {
                Log.v(TAG, "endTimedEvent: "+log);
                logParams((JSONObject)params);
                Log.v(TAG, "Log: "+log+" sent to: "+TextUtils.join(", ", sentTo.toArray()));
            }
        }
        else if (params instanceof Map)
        {
            // The converted JSONObject takes the first branch on the recursive call.
            endLogEvent(log, new JSONObject((Map)params));
        }
	}

    /**
     * Builds "k1: v1, k2: v2" for verbose logging; a null object logs nothing.
     */
    public void logParams(JSONObject jsonObject)
    {
        if (jsonObject != null){

            String logParams = "";
            Iterator<String> keys = jsonObject.keys();
            int i = 0;
            while(keys.hasNext()){
                try {
                    String key = keys.next();
                    String val = jsonObject.getString(key);
                    logParams += key + ": " + val;
                    // Example with two keys: i=0 appends ", " and i=1 does not. i also advances
                    // after a failed key, so the count stays tied to the key count.
                    if (i < jsonObject.length()-1)
                        logParams += ", ";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i++;
            }
            Log.v(TAG, logParams);
        }
    }
	
	/**
	 * Reconfigures first so that newly created agents also receive the startNewSession call.
	 */
	@Override
	public void onConfigurationFetched(boolean succeed) 
	{
		configure("onConfigurationFetched");
		
		// start new session for all agents.
		startNewSession();
	}

    /**
     * Returns the config sub-map name for one of the three agent class names, or null for any
     * other name.
     */
    private String getServiceName(String className){
        String serviceName = null;
        if (className.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0){
            serviceName = PSDK_SERVICE_PARAM_TTANALYTICS;
        }
        else if (className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0){
            serviceName = PSDK_SERVICE_PARAM_DELTADNA;
        }
        else if (className.compareTo(PSDK_CLS_NAME_FLURRY) == 0){
            serviceName = PSDK_SERVICE_PARAM_FLURRY;
        }

        return serviceName;
    }

	@Override
	public boolean requestEngagement(String decisionPoint, JSONObject parameters)
	{
        // Only DeltaDNA handles engagement; false is returned when it is not configured.
        AnalyticsAgents agent = getAgent(PSDK_CLS_NAME_DELTA_DNA); //we need to get DDNA
        return (agent != null) ? agent.requestEngagement(decisionPoint, parameters) : false;
    }


    //Start Notifications handling
    @Override
    public void onPaused()
    {
        // Each lifecycle callback below is forwarded to every agent while holding the lock, so a
        // slow agent callback delays other threads that touch the set.
        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                agent.onPaused();
            }
        }
    }
    @Override
    public void onStop()
    {
        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                agent.onStop();
            }
        }
    }
    @Override
    public void onStart()
    {
        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                agent.onStart();
            }
        }
    }
    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                agent.onResume(resumeState);
            }
        }
    }

    //End Notifications handling
	@Override
    public void setLanguage(String language)
    {
        // Also logs the selection to Flurry and TT (targets 3L) through the analytics service
        // registered in ServiceManager.
        mPsdkLanguage = language;
        if (ServiceManager.instance().getAnalytics() != null)
        {
            try {
                JSONObject params = new JSONObject();
                params.put("Language Code", mPsdkLanguage);
                ServiceManager.instance().getAnalytics().logEvent(3L, "Selected App Language", params, false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flushes on a new thread so the caller does not wait for syncSendRecords; the agent stays in
     * the set and reachable until the flush returns.
     */
    public void destroyTTAnalytics(final AnalyticsAgents agent)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // flush pending records before dropping the agent
                agent.syncSendRecords();

                // Inside the Runnable, plain this would be the Runnable, so the outer instance is
                // named to share the set's lock.
                synchronized (AnalyticsImpl.this)
                {
                    mAnalyticsAgents.remove(agent);
                }
            }
        });

        t.start();
    }

    //Extension
    public AnalyticsAgents getAgent(String className)
    {
        // Returns the first agent whose class name matches exactly, or null when none does.
        AnalyticsAgents ret = null;

        synchronized (this)
        {
            for (AnalyticsAgents agent : mAnalyticsAgents)
            {
                if (agent.getClass().getName().compareTo(className) == 0)
                {
                    ret = agent;
                    break;
                }
            }
        }

        return ret;
    }

    public String getCustomerUserId(){
        // Null when no DeltaDNA agent is configured.
        String userID = null;
        AnalyticsAgents deltaDnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (deltaDnaAgent != null)
            userID = deltaDnaAgent.getCustomerUserId();

        return userID;
    }

    public String getFlurryAPIKey()
    {
        // Null when no Flurry agent is configured.
        String flurryAPIKey = null;

        AnalyticsAgents flurryAgent = getAgent(PSDK_CLS_NAME_FLURRY);

        if (flurryAgent != null)
        {
            flurryAPIKey = flurryAgent.getFlurryAPIKey();
        }

        return flurryAPIKey;
    }

    public void logComplexEvent(String event, JSONObject params)
    {
        // Targets 4L send this to DeltaDNA only.
        logEvent(4L, event, params, false);
    }

    @Override
    public void logEvent(String event, Map<String, String> data, boolean timedEvent)
    {
        // Targets 3L send this to Flurry and TT.
        logEvent(3L, event, new JSONObject(data), timedEvent);
    }

    public boolean isFlurrySessionActive(){
        // False when no Flurry agent is configured.
        boolean ret = false;

        AnalyticsAgents flurryAgent = getAgent(PSDK_CLS_NAME_FLURRY);

        if (flurryAgent != null)
        {
            ret = flurryAgent.isFlurrySessionActive();
        }

        return ret;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data){

        // A no-op when DeltaDNA is not configured.
        AnalyticsAgents ddnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (ddnaAgent != null){
            ddnaAgent.reportAttributionEvent(data);
        }
    }

    @Override
    public void reportPurchase(String sum, String currencyCode, String productID) {
        // Logged under the event name "reportPurchase".
        report("reportPurchase", sum, currencyCode, productID);
    }

    @Override
    public void reportValidPurchase(String sum, String currencyCode, String productID) {
        // Logged under the event name "reportValidPurchases".
        report("reportValidPurchases", sum, currencyCode, productID);
    }

    /**
     * Nulls become "NA" in the event sent to Flurry and TT (3L); AppsFlyer gets the raw sum and
     * currency, nulls included, and is called even when building the JSON failed.
     */
    public void report(String eventName, String sum, String currencyCode, String productID){
        try{
            JSONObject eventParams = new JSONObject();

            eventParams.put("Purchase sum", (sum != null) ? sum : "NA");
            eventParams.put("Currency code", (currencyCode != null) ? currencyCode : "NA");
            eventParams.put("Product ID", (productID != null) ? productID : "NA");
            eventParams.put("Geo", (mGeoCode != null) ? mGeoCode : "NA");

            String testGroupName = getExperimentGroup();
            String testName = getExperimentName();

            testName = (testName!=null) ? testName: "NA";
            eventParams.put("Test Name", testName);

            testGroupName = (testGroupName!=null) ? testGroupName : "NA";
            eventParams.put("Test Group", testGroupName);

            logEvent(3L, eventName, eventParams, false);
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // report purchase on AppsFlyer
        if (ServiceManager.instance().getAppsFlyer() != null)
        {
            ServiceManager.instance().getAppsFlyer().reportPurchase(sum, currencyCode);
        }
    }

    @Override
    public void reportPurchaseStatus(String sum, String currencyCode, String productID, String status)
    {
        try{
            JSONObject eventParams = new JSONObject();

            eventParams.put("Purchase sum", (sum != null) ? sum : "NA");
            eventParams.put("Currency code", (currencyCode != null) ? currencyCode : "NA");
            eventParams.put("Product ID", (productID != null) ? productID: "NA");
            eventParams.put("Geo", (mGeoCode != null) ? mGeoCode : "NA");
            // status is not defaulted; org.json's put with a null value removes the key, so the
            // event then has no Status field. No AppsFlyer call is made here.
            eventParams.put("Status", status);

            logEvent(3L, "receiptStatus", eventParams, false);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Forwards the varargs to newInstance; objs is null only when an explicit null array is
     * passed, and then no agent is built.
     */
    public AnalyticsAgents createAgent(Constructor<?> constructor, Object... objs) throws Exception {
        AnalyticsAgents agent = null;

        if (objs != null) {
            agent = (AnalyticsAgents)constructor.newInstance(objs);
        }
        return agent;
    }

    /**
     * Fully qualified name, the form the class name constants use.
     */
    protected String getClassName(Object object){
        return object.getClass().getName();
    }

    protected String getExperimentGroup() {
        // Assumes the global data is set. A null name or group is replaced with "NA" by report.
        return ServiceManager.instance().getGlobalData().getExperiment().getGroup();
    }

    protected String getExperimentName() {
        return ServiceManager.instance().getGlobalData().getExperiment().getName();
    }

}
