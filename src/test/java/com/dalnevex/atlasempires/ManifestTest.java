/*
 * Checks under Robolectric that the app's package name is com.dalnevex.atlasempires and that the
 * C2D_MESSAGE permission from the generated Manifest class is declared by that same package.
 */
package com.dalnevex.atlasempires;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void theAppDeclaresItsC2dMessagePermission() throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();

        assertEquals("com.dalnevex.atlasempires", app.getPackageName());
        // getPermissionInfo throws NameNotFoundException when no package declares the permission,
        // so a permission missing from the manifest fails the test there rather than at the
        // assertion.
        assertEquals(app.getPackageName(), app.getPackageManager()
                .getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
    }
}
