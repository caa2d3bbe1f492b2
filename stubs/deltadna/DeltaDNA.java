/*
 * Stand-in for the DeltaDNA SDK, which no registry serves. It keeps a user id and a session, writes each recorded
 * event to the log as collected, and answers an engagement as an engage server with no campaigns does: the
 * decision point with empty parameters.
 */
package deltadna;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNA
{
    public static final String TAG = "DeltaDNA";

    protected final String mUserId = UUID.randomUUID().toString();
    protected String mSessionId;
    protected String mKey;
    protected String mCollectUrl;
    protected String mEngageUrl;

    public void init(String key, String collectUrl, String engageUrl)
    {
        mKey = key;
        mCollectUrl = collectUrl;
        mEngageUrl = engageUrl;
        Log.i(TAG, "initialised for " + key + ", collect " + collectUrl + ", engage " + engageUrl);
    }

    public void newSession()
    {
        mSessionId = UUID.randomUUID().toString();
    }

    public String getUserId()
    {
        return mUserId;
    }

    public void recordEvent(String name, JSONObject params)
    {
        Log.i(TAG, "collected at " + mCollectUrl + " for " + mKey + ", user " + mUserId + ", session " + mSessionId + ": " + name + " " + params);
    }

    public JSONObject requestEngagement(String decisionPoint, JSONObject params)
    {
        Log.i(TAG, "engagement at " + mEngageUrl + " for " + mKey + ": " + decisionPoint + " " + params);
        try {
            return new JSONObject().put("decisionPoint", decisionPoint).put("parameters", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
