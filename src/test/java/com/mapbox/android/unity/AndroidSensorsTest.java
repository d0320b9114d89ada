/*
 * Tests that AndroidSensors turns the latest accelerometer and magnetometer readings into a
 * heading in degrees from 0 to 360, and that it stops receiving readings after stop. Each test
 * rebuilds the singleton and adds both shadow sensors before the listeners start. The read helper
 * pushes one reading from each sensor for a phone lying flat.
 */
package com.mapbox.android.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorsTest {

    /**
     * Created per test and added to the shadow SensorManager in setUp, before startSensorListeners
     * runs.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ShadowSensorManager device;
    private AndroidSensors sensors;

    @Before
    public void setUp() throws ReflectiveOperationException {
        AndroidGpsTest.forgetStatics(AndroidSensors.class, "_instance");
        Application app = RuntimeEnvironment.getApplication();
        device = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        device.addSensor(accelerometer);
        device.addSensor(magnetometer);
        sensors = AndroidSensors.instance(app);
        sensors.startSensorListeners();
    }

    @After
    public void tearDown() {
        sensors.stopSensorListeners();
    }

    /** The phone lies flat; the field's horizontal part is given in the phone's x and y. */
    private void read(float fieldX, float fieldY) {
        // Gravity lies wholly on z and the field has a fixed downward part, so only fieldX and
        // fieldY change the heading.
        device.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        device.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{fieldX, fieldY, -40f}).build());
    }

    @Test
    public void headingComesFromTheLatestReadingsWithinZeroTo360() {
        read(0f, 30f);
        // A field along the phone's y axis means north lies straight ahead, so the heading is 0.
        assertEquals(0f, sensors.getOrientation(), 0.01f);

        // North lies to the phone's right, so the azimuth is -90 degrees.
        read(30f, 0f);
        assertEquals(270f, sensors.getOrientation(), 0.01f);
    }

    @Test
    public void noReadingArrivesAfterStop() {
        read(0f, 30f);
        sensors.stopSensorListeners();
        sensors.stopSensorListeners();
        read(30f, 0f);

        // Both stops must pass quietly, and the second reading must not arrive, so the heading
        // stays at 0 from the first.
        assertEquals(0f, sensors.getOrientation(), 0.01f);
    }
}
