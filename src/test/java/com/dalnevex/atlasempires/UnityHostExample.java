/*
 * Runs the plug-in's whole flow in one test, in the order Unity scripts would call it, and prints
 * what each step yields instead of asserting. UnityPlayer.currentActivity is set first because the
 * permission and high-accuracy calls take their activity from it. The fine-location request is
 * answered by granting the permission on the shadow application and returning a result intent, and
 * then the status is read again. Sensors are added and listeners started before one GPS fix and
 * one reading per sensor are pushed, and the main looper is idled so the callbacks run. Finally
 * the test waits for the high-accuracy answer in the log and stops both listener sets.
 */
package com.dalnevex.atlasempires;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.mapbox.android.unity.AndroidGps;
import com.mapbox.android.unity.AndroidSensors;
import com.quadeno.permissionservicelibrary.LocationService;
import com.quadeno.permissionservicelibrary.PermissionService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: does what Unity's scripts do with the plug-in, on a Robolectric device that plays
 * the phone. Run with {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any PermissionService or LocationService call, since those take their
        // activity from this field.
        UnityPlayer.currentActivity = activity;
        String fine = android.Manifest.permission.ACCESS_FINE_LOCATION;

        System.out.println("status of " + fine + ": " + PermissionService.getAuthorizationStatus(fine));
        PermissionService.requestPermission(fine);
        // requestPermission only posts its work; idling runs it, so the permission activity is
        // started before getNextStartedActivityForResult reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The device's permission dialog: the user taps "allow".
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The grant makes later live checks report the permission as granted, and the result
        // intent carries names and results in the form Android's permission activity returns them.
        shadowOf(activity.getApplication()).grantPermissions(fine);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{fine})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        // Idling lets the fragment handle the result and remove itself before the status is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("status of " + fine + " after the request: " + PermissionService.getAuthorizationStatus(fine));

        // The sensors must be on the shadow SensorManager before startSensorListeners runs, as in
        // AndroidSensorsTest.
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);

        AndroidGps gps = AndroidGps.instance(activity);
        AndroidSensors sensors = AndroidSensors.instance(activity);
        gps.startLocationListeners(0f, 1000L);
        sensors.startSensorListeners();

        // One GPS fix and one reading of each sensor, as the device would report them.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.1155);
        fix.setLongitude(131.8855);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // This fix reaches lastKnownLocationGps only because fine location was granted above;
        // AndroidGpsTest shows that without fine location no GPS fix is kept.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{-20f, 20f, -40f}).build());
        // Listener callbacks are queued on the main looper, so the fix and readings are stored
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        // If the fix had not arrived, lastKnownLocationGps would be null and this line would
        // throw.
        System.out.println("lastKnownLocationGps: " + gps.lastKnownLocationGps.getLatitude()
                + ", " + gps.lastKnownLocationGps.getLongitude());
        System.out.println("getOrientation(): " + sensors.getOrientation());

        // The answer comes on another thread and then on the main looper, so the loop polls the
        // stub's log for up to 500 passes of 10 ms, about 5 seconds, and idles on each pass. With
        // no Play services here, it is 1.
        LocationService.hasHighAccuracyEnabled();
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("UnityPlayer").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity receives " + item.msg);
        }

        // Stopping unregisters the listeners before the test's device is torn down.
        gps.stopLocationListeners();
        sensors.stopSensorListeners();
        System.out.println("listeners stopped");
    }
}
