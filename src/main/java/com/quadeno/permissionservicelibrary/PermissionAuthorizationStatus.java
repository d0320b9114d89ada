/*
 * Stores an integer status per permission name in the app's private shared preferences, for
 * PermissionService and PermissionFragment. The values written by those classes are 0 (granted),
 * 2, 3 and -1. A name that was never stored reads as 1.
 */
package com.quadeno.permissionservicelibrary;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class PermissionAuthorizationStatus {

    public static int GetAuthorizationStatus(String a_permissionName) {
        Context app = UnityPlayer.currentActivity.getApplicationContext();

        SharedPreferences prefs = app.getSharedPreferences("AtlasEmpiresSharedPreferences", Context.MODE_PRIVATE);

        // A permission never stored returns 1, which marks it as not yet asked.
        return prefs.getInt(a_permissionName, 1);
    }

    public  static  void UpdateAuthorizationStatus(String a_permissionName, int a_status) {
        Context app = UnityPlayer.currentActivity.getApplicationContext();

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a Get right after sees the new value.
        app.getSharedPreferences("AtlasEmpiresSharedPreferences", Context.MODE_PRIVATE).edit().putInt(a_permissionName, a_status).apply();
    }
}
