/*
 * Tests AndroidGps against Robolectric's shadow LocationManager: which providers it listens to
 * under each permission, how GNSS status updates set its satellite and fix fields, what happens
 * after stop, and how its getters follow provider state. Each test clears the AndroidGps
 * singletons through reflection, so instance() binds to the current test's application. The report
 * helpers push a fix or a status and then idle the main looper, so the fields are updated before
 * the assertions read them.
 */
package com.mapbox.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AndroidGpsTest {

    private Application app;
    private ShadowLocationManager device;
    private AndroidGps gps;

    /** The singletons outlive a test; each test starts them again on its own application. */
    static void forgetStatics(Class<?> type, String... names) throws ReflectiveOperationException {
        // setAccessible lets a field be written whatever its access, and set(null, null) works
        // only on static fields. A renamed field makes getDeclaredField throw
        // NoSuchFieldException, so every test then fails in setUp.
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Without this, instance() would return the object built in an earlier test, still holding
        // that test's application and location manager.
        forgetStatics(AndroidGps.class, "_instance", "_locationManager");
        app = RuntimeEnvironment.getApplication();
        device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps = AndroidGps.instance(app);
    }

    @After
    public void tearDown() {
        // Stops tracking so no listener stays registered when the next test builds a new instance.
        gps.stopLocationListeners();
    }

    private void report(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix only to listeners registered for its provider, so a
        // provider that AndroidGps never subscribed to leaves its field unchanged.
        device.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(GnssStatus status) {
        device.simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a status with one GPS satellite per flag, numbered 1 to n, in which only the
     * used-in-fix flag differs; satellites(true, false) gives two in view, one of them used.
     */
    private static GnssStatus satellites(boolean... usedInFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < usedInFix.length; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f,
                    true, true, usedInFix[i], false, 0f, false, 0f);
        }
        return builder.build();
    }

    @Test
    public void trackingFollowsTheNetworkWithCoarseLocationAndGpsOnlyWithFine() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.startLocationListeners(0f, 0L);

        report(LocationManager.NETWORK_PROVIDER, 43.2);
        report(LocationManager.GPS_PROVIDER, 43.1);
        report(satellites(true));
        assertEquals(43.2, gps.lastKnownLocationNetwork.getLatitude(), 0);
        assertNull(gps.lastKnownLocationGps);
        assertEquals(0, gps.satellitesInView);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.startLocationListeners(0f, 0L);
        report(LocationManager.GPS_PROVIDER, 43.3);
        assertEquals(43.3, gps.lastKnownLocationGps.getLatitude(), 0);
    }

    @Test
    public void nothingStartsWithoutPermissionOrEnabledProvider() {
        gps.startLocationListeners(0f, 0L);
        report(LocationManager.GPS_PROVIDER, 43.1);
        assertNull(gps.lastKnownLocationGps);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gps.startLocationListeners(0f, 0L);

        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gnssStatusCountsSatellitesAndTracksTheFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.startLocationListeners(0f, 0L);

        report(satellites(false, false));
        assertEquals(2, gps.satellitesInView);
        assertFalse(gps.hasGpsFix);

        report(satellites(true, false, true));
        assertEquals(3, gps.satellitesInView);
        assertEquals(2, gps.satellitesUsedInFix);
        assertTrue(gps.hasGpsFix);

        device.simulateGnssStatusFirstFix(12345);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12345, gps.timeToFirstGpsFix);
        assertEquals("time to first fix 12 sec", ShadowToast.getTextOfLatestToast());

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gps.hasGpsFix);
    }

    @Test
    public void noUpdateArrivesAfterStopAndStoppingTwiceIsHarmless() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.startLocationListeners(0f, 0L);
        report(LocationManager.GPS_PROVIDER, 43.1);

        gps.stopLocationListeners();
        gps.stopLocationListeners();
        report(LocationManager.GPS_PROVIDER, 43.2);
        report(satellites(true));

        assertEquals(43.1, gps.lastKnownLocationGps.getLatitude(), 0);
        assertEquals(0, gps.satellitesInView);
    }

    @Test
    public void providerStateFollowsTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.startLocationListeners(0f, 0L);
        assertTrue(gps.getIsNetworkEnabled());

        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(gps.getIsGpsEnabled());
        assertFalse(gps.getIsNetworkEnabled());
        assertTrue(gps.getIsLocationServiceAvailable());

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(gps.getIsGpsEnabled());
        assertFalse(gps.getIsLocationServiceAvailable());
    }

    @Test
    public void showMessageToastsOnlyWithAContext() throws ReflectiveOperationException {
        gps.showMessage("GPS ready");
        assertEquals("GPS ready", ShadowToast.getTextOfLatestToast());

        forgetStatics(AndroidSensors.class, "_instance");
        AndroidSensors.instance(app).showMessage("compass ready");
        assertEquals("compass ready", ShadowToast.getTextOfLatestToast());

        forgetStatics(AndroidSensors.class, "_instance");
        AndroidSensors.instance(null).showMessage("nobody sees this");
        assertEquals(2, ShadowToast.shownToastCount());
        forgetStatics(AndroidSensors.class, "_instance");
    }
}
