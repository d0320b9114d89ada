/*
 * Tests PermissionService and the statuses it keeps through PermissionAuthorizationStatus, with
 * UnityPlayer.currentActivity set as Unity would set it. A request adds a PermissionFragment on
 * the main looper, and that fragment starts Android's permission activity. The test answers with a
 * result intent, and the fragment stores a status and removes itself. The codes seen are 0 for
 * granted, 1 by default or after an interrupted dialog, 2 and 3 for denials while Android still
 * shows a rationale, and -1 once it shows none. Statuses are kept under the permission's name in
 * the app's private preferences, and a live grant takes precedence over them.
 */
package com.quadeno.permissionservicelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionServiceTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PermissionService takes its activity from here, so each test sets a new one.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void tearDown() {
        // Cleared so that no other test finds this activity.
        UnityPlayer.currentActivity = null;
    }

    private void rationale(boolean shown) {
        // The rationale flag decides which code a denial is stored as and whether
        // canAskForPermission allows asking.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, shown);
    }

    /** Requests FINE as Unity does and answers Android's dialog with the given result. */
    private void requestAndAnswer(int result) {
        PermissionService.requestPermission(FINE);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is expected at index 0, so this assumes it is the only fragment on the
        // activity.
        assertTrue(activity.getFragmentManager().getFragments().get(0) instanceof PermissionFragment);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request code lets the fragment recognise its own result when Android hands it back.
        assertEquals(PermissionFragment.PERMISSIONS_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{FINE},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // Built as Android's permission activity returns it, so the activity passes it on to the
        // fragment's permission-result callback.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{FINE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment must remove itself after the answer, or the next request would find two
        // fragments.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void grantedRequestIsRecordedAndTheFragmentRemoved() {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);

        assertEquals(0, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
    }

    @Test
    public void interruptedRequestRecordsNothingAndRemovesTheFragment() {
        PermissionService.requestPermission(FINE);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // Android answers an interrupted dialog with empty names and results.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
        assertEquals(1, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
    }

    @Test
    public void denialsAlternateBetween2And3UntilAndroidWillNotAskAgain() {
        rationale(true);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(2, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(3, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(2, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));

        rationale(false);
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(-1, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
    }

    @Test
    public void statusIsLiveGrantFirstThenStoredWithDefault1() {
        assertEquals(1, PermissionService.getAuthorizationStatus(FINE));

        PermissionAuthorizationStatus.UpdateAuthorizationStatus(FINE, 3);
        assertEquals(3, PermissionService.getAuthorizationStatus(FINE));

        shadowOf(activity.getApplication()).grantPermissions(FINE);
        assertEquals(0, PermissionService.getAuthorizationStatus(FINE));
    }

    @Test
    public void staleStoredGrantIsReevaluatedByTheRationaleAndStored() {
        PermissionAuthorizationStatus.UpdateAuthorizationStatus(FINE, 0);
        rationale(true);
        assertEquals(2, PermissionService.getAuthorizationStatus(FINE));
        assertEquals(2, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));

        PermissionAuthorizationStatus.UpdateAuthorizationStatus(FINE, 0);
        rationale(false);
        assertEquals(-1, PermissionService.getAuthorizationStatus(FINE));
        assertEquals(-1, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
    }

    @Test
    public void canAskForPermissionFollowsTheRationaleAndNeedsAnActivity() {
        rationale(true);
        assertTrue(PermissionService.canAskForPermission(FINE));

        UnityPlayer.currentActivity = null;
        assertFalse(PermissionService.canAskForPermission(FINE));
    }

    @Test
    public void statusesAreKeptPerNameInTheAppsPrivatePreferences() {
        PermissionAuthorizationStatus.UpdateAuthorizationStatus(FINE, -1);
        PermissionAuthorizationStatus.UpdateAuthorizationStatus(Manifest.permission.CAMERA, 3);

        assertEquals(-1, activity.getSharedPreferences("AtlasEmpiresSharedPreferences", Context.MODE_PRIVATE)
                .getInt(FINE, 1));
        assertEquals(-1, PermissionAuthorizationStatus.GetAuthorizationStatus(FINE));
        assertEquals(3, PermissionAuthorizationStatus.GetAuthorizationStatus(Manifest.permission.CAMERA));
    }
}
