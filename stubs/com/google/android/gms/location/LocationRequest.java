package com.google.android.gms.location;

import android.location.LocationManager;

/** Stand-in for Google Play services' location request. */
public class LocationRequest {
  long interval;
  long fastestInterval;
  int priority;
  int numUpdates = Integer.MAX_VALUE;

  public void b(long interval) {
    this.interval = interval;
  }

  public void a(long fastestInterval) {
    this.fastestInterval = fastestInterval;
  }

  /** 100: high accuracy, from GPS; other priorities take the network provider. */
  public void e(int priority) {
    this.priority = priority;
  }

  public void d(int numUpdates) {
    this.numUpdates = numUpdates;
  }

  String provider() {
    return priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
  }
}
