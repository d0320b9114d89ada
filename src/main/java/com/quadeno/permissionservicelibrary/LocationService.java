/*
 * Uses Google Play services to check whether the device location settings meet a high-accuracy
 * location request, on behalf of a Unity caller. hasHighAccuracyEnabled reports the outcome to a
 * Unity game object as a string. requestHighAccuracyEnabled instead starts the system resolution
 * dialog when the settings can be changed by the user. Both methods rebuild the same request into
 * the shared static field and take the activity from UnityPlayer.currentActivity, so they need a
 * current Unity activity. The check runs asynchronously, and its result arrives in the completion
 * listener.
 */
package com.quadeno.permissionservicelibrary;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class LocationService {

    /**
     * Replaced by each call; neither method reads an earlier value.
     */
    private static LocationRequest mLocationRequest;

    public static void hasHighAccuracyEnabled() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The intervals are in milliseconds: 30000 between updates and at least 5000.
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient client = LocationServices.getSettingsClient(UnityPlayer.currentActivity);

        // Returns at once; the outcome arrives later in onComplete.
        client.checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                        try {
                            // getResult rethrows a failed check as ApiException. So "0" is sent
                            // when the settings already satisfy the request and "1" for any
                            // failure, to the method HasHighAccuracyEnabled on
                            // HighAccuracyCallbackGameObject.
                            task.getResult(ApiException.class);
                            UnityPlayer.UnitySendMessage("HighAccuracyCallbackGameObject", "HasHighAccuracyEnabled", "0");
                        } catch (ApiException exception) {
                            UnityPlayer.UnitySendMessage("HighAccuracyCallbackGameObject", "HasHighAccuracyEnabled", "1");
                        }
                    }
                });
    }

    /**
     * Request code passed with the resolution dialog. The user's choice is delivered to the
     * activity's onActivityResult under this code, not back into this class.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 153;

    public static void requestHighAccuracyEnabled() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        builder.setAlwaysShow(true);

        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Captured as a final local so the asynchronous callback uses the activity that was
        // current at call time.
        final Activity currentActivity = UnityPlayer.currentActivity;

        SettingsClient client = LocationServices.getSettingsClient(currentActivity);

        client.checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                        try {
                            // On success nothing further happens, and this method sends no message
                            // to Unity.
                            task.getResult(ApiException.class);
                        } catch (ApiException apiException) {
                            // Only RESOLUTION_REQUIRED leads to a dialog; any other status code
                            // ends without action or message.
                            switch (apiException.getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) apiException;

                                        resolvable.startResolutionForResult(
                                                currentActivity,
                                                REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException e) {

                                    } catch (ClassCastException e) {

                                    }
                                    break;
                            }
                        }
                    }
                });
    }
}
