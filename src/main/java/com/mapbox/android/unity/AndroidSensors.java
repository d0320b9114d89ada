/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees for a caller
 * that polls it. startSensorListeners registers one listener on both sensors. That listener copies
 * each event into a three-element array per sensor. getOrientation combines the latest pair
 * through a rotation matrix only when called. Until both sensors have reported, the arrays hold
 * zeros, so the heading is not meaningful.
 */
package com.mapbox.android.unity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.Toast;

public class AndroidSensors {

  private final static String TAG = "Mapbox_Android_Unity_Sensors";
  private boolean _isRunning;
  private Context _context;
  private SensorManager _sensorManager;
  private SensorEventListener _sensorListener;
  private static AndroidSensors _instance;

  /**
   * Latest x, y and z values per sensor, overwritten in place by the listener and read by
   * updateOrientationAngles.
   */
  private final float[] _accelerometerReading = new float[3];
  private final float[] _magnetometerReading = new float[3];

  /**
   * Scratch buffers reused on every getOrientation call: a 3x3 rotation matrix and azimuth, pitch
   * and roll in radians.
   */
  private final float[] _rotationMatrix = new float[9];
  private final float[] _orientationAngles = new float[3];

  private AndroidSensors(Context context){
    Log.v(TAG, "constructor");
    _context = context;
  }

  public static AndroidSensors instance(Context c) {
    Log.v(TAG, "instance()");
    if(_instance == null) {
      _instance = new AndroidSensors(c);
    }

    return _instance;
  }

  public void showMessage(String message) {
    Log.v(TAG, "showMessage()");
    if(_context == null) {
      return;
    }

    Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * The azimuth comes in radians between -π and π. Adding 360 degrees and taking the remainder
   * maps it to 0 up to 360, so -90° becomes 270.
   */
  public float getOrientation() {
    updateOrientationAngles();

    // "_orientationAngles" now has up-to-date information.
    return (float)(Math.toDegrees(_orientationAngles[0]) + 360) % 360;
  }

  /**
   * The inclination matrix argument is null because only the rotation matrix is needed.
   */
  private void  updateOrientationAngles() {
    // Update rotation matrix, which is needed to update orientation angles.
    SensorManager.getRotationMatrix(_rotationMatrix, null,
            _accelerometerReading, _magnetometerReading);
    // "_rotationMatrix" now has up-to-date information.

    SensorManager.getOrientation(_rotationMatrix, _orientationAngles);
  }

  public void startSensorListeners() {
    Log.v(TAG, "startSensorListeners()");
    if(_isRunning) {
      stopSensorListeners();
    }

    //try get sensorManager here
    if(_sensorManager == null) {
      _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
    }

    // Dispatches on the sensor type and copies only the first three values of each event. Other
    // sensor types are ignored.
    _sensorListener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
          case Sensor.TYPE_ACCELEROMETER:
            System.arraycopy(event.values, 0, _accelerometerReading,
                    0, _accelerometerReading.length);
            break;
          case Sensor.TYPE_MAGNETIC_FIELD:
            System.arraycopy(event.values, 0, _magnetometerReading,
                    0, _magnetometerReading.length);
            break;
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
    };

    // Get updates from the accelerometer and magnetometer at a constant rate.
    _sensorManager.registerListener(
            _sensorListener,
            _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL);

    // Both sensors report to the same listener at the normal rate.
    _sensorManager.registerListener(
            _sensorListener,
            _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_NORMAL);

    _isRunning = true;
  }

  /**
   * Unregisters the listener from every sensor it was registered on. Without a manager, only the
   * running flag is reset.
   */
  public void stopSensorListeners() {
    //unable to unregister nothing
    if(_sensorManager == null) {
      _isRunning = false;
      return;
    }

    if(_sensorListener != null) {
      _sensorManager.unregisterListener(_sensorListener);
    }

    _sensorListener = null;
    _isRunning = false;
  }

  @Override
  protected void finalize(){
    stopSensorListeners();
  }
}
