/*
 * Ignores the request and checks only whether GPS is on, unlike the library, which checks the
 * requested settings through Google Play services.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's location settings check (Google Play services, which can't run here),
 * as a Robolectric shadow of the library's client. The request reaches only the device's service,
 * so it checks for the most precise location, which the app asks for: the GPS provider on; when
 * it is off, the location settings screen resolves it (status 6).
 */
@Implements(SettingsClient.class)
public class ShadowSettingsClient {
  @RealObject
  private SettingsClient client;

  @Implementation
  protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
    Context context = client.getApplicationContext();
    if (context.getSystemService(LocationManager.class)
        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      return Tasks.forResult(new LocationSettingsResponse());
    }
    PendingIntent settings = PendingIntent.getActivity(context, 0,
        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
    return Tasks.forException(new ResolvableApiException(
        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)));
  }
}
