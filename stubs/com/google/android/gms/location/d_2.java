package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Google Play services' location services entry point. */
public class d_2 {
  public static a a(Context context) {
    return new a(context);
  }

  public static i b(Activity activity) {
    return new i(activity);
  }
}
