package com.google.android.gms.location;

/** Stand-in for Google Play services' location settings response. */
public class f_2 {
}
