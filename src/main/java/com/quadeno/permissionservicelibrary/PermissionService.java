/*
 * Static entry points for Unity to request a runtime permission and read its status.
 * requestPermission attaches a PermissionFragment, which asks the user and stores the answer.
 * getAuthorizationStatus returns 0 when the permission is currently granted and otherwise the
 * stored code from PermissionAuthorizationStatus. Below API 23 requests do nothing, statuses read
 * as granted and canAskForPermission returns false.
 */
package com.quadeno.permissionservicelibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionService {

    public static void requestPermission(String a_permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Activity activity = UnityPlayer.currentActivity;

        Fragment permissionFragment = new PermissionFragment(activity);

        Bundle bundle = new Bundle();

        bundle.putString(PermissionFragment.PERMISSION_NAME, a_permission);

        permissionFragment.setArguments(bundle);

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

        // Container id 0 adds the fragment without placing it in any view, so it only carries the
        // request.
        transaction.add(0, permissionFragment);

        transaction.commit();
    }

    public static int getAuthorizationStatus(String a_permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return PackageManager.PERMISSION_GRANTED;
        }

        Activity activity = UnityPlayer.currentActivity;

        Context context = activity.getApplicationContext();

        // The live grant check comes first; the stored code is consulted only when the permission
        // is not granted now.
        int permissionCheck = context.checkCallingOrSelfPermission(a_permission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        }

        int authorizationStatus = PermissionAuthorizationStatus.GetAuthorizationStatus(a_permission);

        // A stored "granted" status is stale here, so it is re-evaluated
        if (authorizationStatus == PackageManager.PERMISSION_GRANTED) {
            // For example, a permission revoked in system settings after being granted has stored
            // 0, which becomes 2 when a rationale can be shown or -1 otherwise. That value is
            // saved and returned.
            authorizationStatus = canAskForPermission(a_permission) ? 2 : -1;

            PermissionAuthorizationStatus.UpdateAuthorizationStatus(a_permission, authorizationStatus);
        }

        return authorizationStatus;
    }

    /**
     * Returns shouldShowRequestPermissionRationale for the current activity. It returns false
     * below API 23, with no current activity, or when any exception is caught and logged.
     */
    public static boolean canAskForPermission(String permission) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            Activity activity = UnityPlayer.currentActivity;

            if (activity != null) {
                return activity.shouldShowRequestPermissionRationale(permission);
            }

            return false;
        }
        catch(Exception exception) {
            Log.e("PS.canAskForPermission", exception.toString());

            return false;
        }
    }
}
