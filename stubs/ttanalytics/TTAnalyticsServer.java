/*
 * Stand-in for the TT analytics server, which can't be had here: it receives each batch of records and writes each
 * record to the log.
 */
package ttanalytics;

import android.util.Log;

import java.util.List;

import org.json.JSONObject;

public class TTAnalyticsServer
{
    public static final String TAG = "TTAnalyticsServer";

    public static void receive(String key, List<JSONObject> records)
    {
        for (JSONObject record : records)
        {
            Log.i(TAG, "received for " + key + ": " + record);
        }
    }
}
