package com.privotec.publishingsdk.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app: creates, starts and resumes its Activity, lets the remote configuration land, then pauses
 * and stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppLauncher
{
    /** Runs the main looper until done is true, for at most 20 seconds. */
    public static void idleUntil(Callable<Boolean> done) throws Exception
    {
        // The loop stops early once done is true. Otherwise it allows up to 1000 rounds of 20 ms,
        // about 20 seconds. It returns without failing if the limit is reached.
        for (int i = 0; i < 1000 && !done.call(); i++)
        {
            Thread.sleep(20);
            // Runs the tasks queued on the main looper, so results posted from other threads are
            // delivered.
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception
    {
        // setup() creates, starts and resumes the Activity.
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // the fetched configuration removes TT analytics
        idleUntil(() -> ((AnalyticsExt) ServiceManager.instance().getAnalytics()).getAgent(AnalyticsImpl.PSDK_CLS_NAME_TT_ANALYTICS) == null);
        // Pause comes before stop, as on a device.
        app.pause().stop();
    }
}
