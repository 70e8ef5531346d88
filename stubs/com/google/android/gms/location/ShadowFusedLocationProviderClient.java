/*
 * Serves platform LocationManager fixes, from GPS for high accuracy and from the network provider
 * otherwise, unlike the library's fused provider, which runs through Google Play services.
 */
package com.google.android.gms.location;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's fused location provider (Google Play services, which can't run here),
 * as a Robolectric shadow of the library's client: it takes the fixes of the platform
 * LocationManager's provider for the request's priority.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
  @RealObject
  private FusedLocationProviderClient client;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  private LocationManager locationManager() {
    return client.getApplicationContext().getSystemService(LocationManager.class);
  }

  /** Hands each fix to callback on looper, until the request's number of updates is reached. */
  @Implementation
  protected Task<Void> requestLocationUpdates(
      LocationRequest request, LocationCallback callback, Looper looper) {
    android.location.LocationRequest platformRequest =
        new android.location.LocationRequest.Builder(request.getInterval())
            .setMinUpdateIntervalMillis(request.getFastestInterval())
            .setMaxUpdates(request.getNumUpdates())
            .build();
    String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    LocationListener listener =
        location -> callback.onLocationResult(LocationResult.create(List.of(location)));
    listeners.put(callback, listener);
    locationManager().requestLocationUpdates(
        provider, platformRequest, new Handler(looper)::post, listener);
    return Tasks.forResult(null);
  }

  @Implementation
  protected Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      locationManager().removeUpdates(listener);
    }
    return Tasks.forResult(null);
  }

  /** Nothing here is batched, so there is nothing to flush. */
  @Implementation
  protected Task<Void> flushLocations() {
    // Completes at once without flushing anything.
    return Tasks.forResult(null);
  }
}
