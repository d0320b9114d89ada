/*
 * Keeps one shared object that listens for network and GPS location updates through the system
 * LocationManager and stores the latest fixes and satellite counts in public fields for callers to
 * poll. instance(Context) creates it once. startLocationListeners fetches the manager, registers
 * the listeners and seeds the fields from the cached last-known fixes. The listener callbacks then
 * keep those fields up to date until stopLocationListeners unregisters them. The manager,
 * listeners and GNSS callback are static, while the results live on the instance the callbacks
 * close over.
 */
package com.mapbox.android.unity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class AndroidGps {

  private final static String TAG = "Mapbox_Android_Unity_GPS";
  private boolean _isRunning;
  private Context _context;
  /**
   * Stays null until startLocationListeners fetches it, so before that call every provider check
   * below returns false.
   */
  private static LocationManager _locationManager;
  private static LocationListener _listenerNetwork;
  private static LocationListener _listenerGps;
  private static GnssStatus.Callback _gnssStatusCallback;
  private static AndroidGps _instance;
  /**
   * The two location fields hold either a cached fix from getLastKnownLocation or the latest
   * update from a listener, and may be null when no cached fix exists.
   */
  public Location lastKnownLocationNetwork;
  public Location lastKnownLocationGps;
  /**
   * The fix state and satellite counts are written only by the GPS-branch callbacks, so they keep
   * their constructor zeros when the GPS provider is off or fine permission is missing.
   */
  public boolean hasGpsFix;
  public int timeToFirstGpsFix;
  public int satellitesInView;
  public int satellitesUsedInFix;

  private AndroidGps(Context context){
    Log.v(TAG, "constructor");
    _context = context;
    hasGpsFix = false;
    timeToFirstGpsFix = 0;
    satellitesInView = 0;
    satellitesUsedInFix = 0;
  }

  /**
   * Only the context from the first call is kept; the argument of any later call is ignored.
   */
  public static AndroidGps instance(Context c) {
    Log.v(TAG, "instance()");
    if(_instance == null) {
      _instance = new AndroidGps(c);
    }

    return _instance;
  }

  public void showMessage(String message) {
    Log.v(TAG, "showMessage()");
    if(_context == null){
      return;
    }

    Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
  }

  public boolean getIsNetworkEnabled() {
    if(_locationManager == null) {
      return false;
    }

    return _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  public boolean getIsGpsEnabled() {
    if(_locationManager == null) {
      return false;
    }

    return _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * True when at least one of the two providers is enabled. False when no manager has been fetched
   * yet.
   */
  public boolean getIsLocationServiceAvailable() {
    return (getIsNetworkEnabled() || getIsGpsEnabled());
  }

  /**
   * minTime is in milliseconds and minDistance in metres; both providers receive the same values.
   * Either the fine or the coarse location permission is enough to continue; the GPS provider and
   * the GNSS status need the fine one.
   */
  public void startLocationListeners(float minDistance, long minTime) {
    Log.v(TAG, "startLocationListeners()");

    //location permissions not granted, can't do much here
    if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
        (ContextCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
        (ContextCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {
      Log.w(TAG, "no location permissions granted");
      return;
    }

    // A repeated start first removes the previous listeners, so the same provider never feeds two
    // listeners at once.
    if(_isRunning) {
      stopLocationListeners();
    }

    //try get locationManager here, or abort
    if(_locationManager == null){
      _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    }

    //we cannot get location updates. unable to continue
    if(!getIsLocationServiceAvailable()) {
      Log.w(TAG, "location services not available");
      return;
    }

    // The flag is set once any provider is available, even if the GPS branch below is skipped for
    // lack of fine permission.
    _isRunning = true;

    if(getIsNetworkEnabled()) {
      _listenerNetwork = new LocationListener(){
        @Override
        public void onLocationChanged(Location location){
          lastKnownLocationNetwork = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){

        }

        @Override
        public void onProviderEnabled(String provider){
        }

        @Override
        public void onProviderDisabled(String provider){

        }
      };

      _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, _listenerNetwork);
      // Seeds the field with the system's cached fix, so callers can have a value before the first
      // update arrives.
      lastKnownLocationNetwork = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      if(lastKnownLocationNetwork == null) {
        Log.w(TAG, "last known network location is NULL");
      } else {
        Log.i(TAG, "last known network location" + lastKnownLocationNetwork.toString());
      }
    }

    // Coarse permission alone passes the check at the top of this method, so the GPS branch tests
    // fine permission again.
    if(getIsGpsEnabled() && ContextCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      _listenerGps = new LocationListener(){
        @Override
        public void onLocationChanged(Location location){
          lastKnownLocationGps = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){
          // Either status clears the fix flag. The next satellite status update with satellites
          // used in the fix sets it again.
          if(status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            showMessage("GPS disabled");
            hasGpsFix = false;
          }
        }

        @Override
        public void onProviderEnabled(String provider){
        }

        @Override
        public void onProviderDisabled(String provider){
          hasGpsFix = false;
        }
      };

      _gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onFirstFix(int timeToFirstFix) {
          super.onFirstFix(timeToFirstFix);
          timeToFirstGpsFix = timeToFirstFix;
          // timeToFirstFix is in milliseconds, and integer division truncates it, so 12500 is
          // shown as "12 sec".
          showMessage(String.format("time to first fix %d sec", timeToFirstFix / 1000));
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
          super.onSatelliteStatusChanged(status);
          // Counts the satellites marked as used. For example, 10 in view with 4 used gives
          // satellitesUsedInFix 4 and hasGpsFix true, while 0 used clears the flag.
          satellitesInView = status.getSatelliteCount();
          int count = 0;
          for(int i=0; i<status.getSatelliteCount(); i++) {
            if(status.usedInFix(i)) {
              count++;
            }
          }
          satellitesUsedInFix = count;
          hasGpsFix = (satellitesUsedInFix != 0);
        }
      };

      // The GNSS status callback is registered before the GPS updates are requested, so no early
      // satellite status is missed.
      _locationManager.registerGnssStatusCallback(_gnssStatusCallback);

      _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, _listenerGps);
      lastKnownLocationGps = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

      if(lastKnownLocationGps == null) {
        Log.w(TAG, "last known GPS location is NULL");
      } else {
        Log.i(TAG, "last known GPS location" + lastKnownLocationGps.toString());
      }
    }
  }

  /**
   * Removes each listener that was registered and nulls all three fields, so a later start builds
   * fresh ones. Without a manager, only the running flag is reset.
   */
  public void stopLocationListeners() {
    //unable to unregister nothing
    if(_locationManager == null) {
      _isRunning = false;
      return;
    }

    if(_listenerNetwork != null) {
      _locationManager.removeUpdates(_listenerNetwork);
    }

    if(_listenerGps != null) {
      _locationManager.removeUpdates(_listenerGps);
    }

    if(_gnssStatusCallback != null) {
      _locationManager.unregisterGnssStatusCallback(_gnssStatusCallback);
    }

    _listenerNetwork = null;
    _listenerGps = null;
    _gnssStatusCallback = null;
    _isRunning = false;
  }

  /**
   * Stops the listeners when the object is finalized.
   */
  @Override
  protected void finalize(){
    stopLocationListeners();
  }
}
