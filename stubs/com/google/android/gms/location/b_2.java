package com.google.android.gms.location;

/** Stand-in for Google Play services' location callback. */
public abstract class b_2 {
  public abstract void a(LocationResult result);
}
