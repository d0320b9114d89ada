/*
 * Tests LocationService's high-accuracy check and request on a device with no Play services, where
 * the library reports its answer to Unity through the stub UnityPlayer. That stub writes each
 * message to the log under the tag UnityPlayer, and the tests read them from there. Each test sets
 * UnityPlayer.currentActivity to a new activity and clears it afterwards.
 */
package com.quadeno.permissionservicelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** This Robolectric device has no Google Play services app, so every settings check fails. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The library takes its activity from this field, as it would when Unity sets it.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // Clears the activity so a later test never sees an activity from an earlier one.
        UnityPlayer.currentActivity = null;
    }

    /** The library answers on its own thread, then on the main looper. */
    private static List<ShadowLog.LogItem> unityMessagesAfterAnswer() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper on each pass
        // so a posted answer can run. An empty list is returned after the time runs out, so a
        // missing answer fails an assertion instead of hanging.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("UnityPlayer").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowLog.getLogsForTag("UnityPlayer");
    }

    @Test
    public void highAccuracyCheckSends1ToUnityWhenTheSettingsCheckFails() throws InterruptedException {
        LocationService.hasHighAccuracyEnabled();

        List<ShadowLog.LogItem> messages = unityMessagesAfterAnswer();
        assertEquals(1, messages.size());
        // The stub logs gameObject.method: message, so this is HasHighAccuracyEnabled on
        // HighAccuracyCallbackGameObject with the value 1.
        assertEquals("HighAccuracyCallbackGameObject.HasHighAccuracyEnabled: 1", messages.get(0).msg);
    }

    @Test
    public void highAccuracyRequestLaunchesNoDialogWithoutAResolution() throws InterruptedException {
        LocationService.requestHighAccuracyEnabled();
        // Play services answers calls in turn: once the check's answer is in, the request's is too.
        LocationService.hasHighAccuracyEnabled();
        unityMessagesAfterAnswer();

        // Neither an IntentSender request nor an activity for result may have been started, so no
        // resolution dialog was shown.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
