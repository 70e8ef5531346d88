/*
 * Returns the status set by setStatus, unlike the library, which checks the device.
 */
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google Play services (which can't run here), as a Robolectric shadow
 * of the library's availability check: the status is a setting, 0 (available) until setStatus
 * changes it. The library's own error dialog is shown as is.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
  private static int status;

  /** 0 available, 2 update required, 16 API unavailable, or another error status. */
  public static void setStatus(int deviceStatus) {
    status = deviceStatus;
  }

  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    return status;
  }
}
