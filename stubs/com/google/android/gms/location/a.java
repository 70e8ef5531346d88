package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location client: it takes the fixes of the platform
 * LocationManager's provider for the request's priority.
 */
public class a {
  private final LocationManager locationManager;
  private final Map<b_2, LocationListener> listeners = new HashMap<>();

  a(Context context) {
    locationManager = context.getSystemService(LocationManager.class);
  }

  /** Hands each fix to callback on looper, until the request's number of updates is reached. */
  public void a(LocationRequest request, b_2 callback, Looper looper) {
    android.location.LocationRequest platformRequest =
        new android.location.LocationRequest.Builder(request.interval)
            .setMinUpdateIntervalMillis(request.fastestInterval)
            .setMaxUpdates(request.numUpdates)
            .build();
    LocationListener listener = location -> callback.a(new LocationResult(location));
    listeners.put(callback, listener);
    locationManager.requestLocationUpdates(
        request.provider(), platformRequest, new Handler(looper)::post, listener);
  }

  public void a(b_2 callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
  }

  /** Called before the app gives up on its fix; nothing here is batched, so nothing to flush. */
  public void e() {
  }
}
