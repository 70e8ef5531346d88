package com.google.android.gms.location;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Stand-in for Google Play services' location settings client: it checks that the provider
 * each request needs is on; if one is off, the location settings screen resolves it (status 6).
 */
public class i {
  private final Activity activity;

  i(Activity activity) {
    this.activity = activity;
  }

  public c.a.a.b.i.i<f_2> a(e_2 settingsRequest) {
    LocationManager manager = activity.getSystemService(LocationManager.class);
    for (LocationRequest request : settingsRequest.requests) {
      if (!manager.isProviderEnabled(request.provider())) {
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        return new c.a.a.b.i.i<>(null, new com.google.android.gms.common.api.i(6, settings));
      }
    }
    return new c.a.a.b.i.i<>(new f_2(), null);
  }
}
