package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/** Stand-in for Google Play services' resolvable API exception: its resolution is a screen. */
public class i extends b_2 {
  private final Intent resolution;

  public i(int statusCode, Intent resolution) {
    super(statusCode);
    this.resolution = resolution;
  }

  /** Opens the resolution for a result; the real one sends an IntentSender, which may fail. */
  public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    activity.startActivityForResult(resolution, requestCode);
  }
}
