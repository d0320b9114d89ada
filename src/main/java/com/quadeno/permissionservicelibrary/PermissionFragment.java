/*
 * A view-less fragment that asks for one runtime permission and records the user's answer.
 * PermissionService attaches it with the permission name in its arguments. onCreate starts the
 * request, and onRequestPermissionsResult maps the outcome to a stored status through
 * PermissionAuthorizationStatus and then removes the fragment.
 */
package com.quadeno.permissionservicelibrary;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class PermissionFragment extends Fragment {

    public static final String PERMISSION_NAME = "PermissionName";

    /**
     * Sent with the request and compared in the result callback, so results for other codes are
     * not recorded.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 15887;

    private final Activity m_Activity;

    public PermissionFragment(Activity a_activity) {
        super();

        m_Activity = a_activity;
    }

    /**
     * The request is made on the fragment, so the answer comes back to this fragment's
     * onRequestPermissionsResult. The name comes from the arguments set by
     * PermissionService.requestPermission.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        super.onCreate(savedInstanceState);

        String permissionName = getArguments().getString(PERMISSION_NAME);

        this.requestPermissions(new String[]{permissionName}, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * The no-argument form lets the system recreate the fragment; the activity field is then null.
     */
    public PermissionFragment() {
        m_Activity = null;
    }

    public void onRequestPermissionsResult(int a_requestCode, String[] a_permissions, int[] a_results) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Only the first entry is read, matching the one-item array requested in onCreate. An
        // interrupted request delivers empty arrays and records nothing.
        String permissionName = a_permissions.length > 0 ? a_permissions[0] : null;

        if (a_requestCode == PERMISSIONS_REQUEST_CODE && a_results.length > 0) {
            if (a_results[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionAuthorizationStatus.UpdateAuthorizationStatus(permissionName, PackageManager.PERMISSION_GRANTED);
            }
            else {
                // After a denial, if a rationale can still be shown, the stored status alternates:
                // 1 (never asked) becomes 2, 2 becomes 3, and 3 becomes 2 again. When the system
                // would no longer show a rationale, -1 is stored.
                if (PermissionService.canAskForPermission(permissionName)) {
                    int authorizationStatus = PermissionAuthorizationStatus.GetAuthorizationStatus(permissionName);

                    if (authorizationStatus == 2) {
                        PermissionAuthorizationStatus.UpdateAuthorizationStatus(permissionName, 3);
                    }
                    else if (authorizationStatus == 3) {
                        PermissionAuthorizationStatus.UpdateAuthorizationStatus(permissionName, 2);
                    }
                    else {
                        PermissionAuthorizationStatus.UpdateAuthorizationStatus(permissionName, 2);
                    }
                }
                else {
                    PermissionAuthorizationStatus.UpdateAuthorizationStatus(permissionName, -1);
                }
            }
        }

        // Remove the fragment after permission granted or declined by user
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

        transaction.remove(this);

        transaction.commit();
    }
}
