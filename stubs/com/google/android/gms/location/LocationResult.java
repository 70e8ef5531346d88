package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Google Play services' location result. */
public class LocationResult {
  private final Location location;

  LocationResult(Location location) {
    this.location = location;
  }

  /** The latest fix. */
  public Location f() {
    return location;
  }
}
