package c.a.a.b.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' availability check (a device service that can't run here).
 * The device's Play services status is a setting: 0 (available) until setStatus changes it.
 */
public class e_2 {
  private static final e_2 INSTANCE = new e_2();
  private static int status;

  public static e_2 a() {
    return INSTANCE;
  }

  /** 0 available, 2 update required, 16 API unavailable, or another error status. */
  public static void setStatus(int deviceStatus) {
    status = deviceStatus;
  }

  public int b(Context context) {
    return status;
  }

  /**
   * Shows the error dialog: its button opens Play services' store page for requestCode, and
   * cancelling it calls cancelListener.
   */
  public void b(Activity activity, int errorCode, int requestCode,
      DialogInterface.OnCancelListener cancelListener) {
    Intent store = new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.google.android.gms"));
    new AlertDialog.Builder(activity)
        .setMessage("Play services error " + errorCode + ": update Play services to go on.")
        .setPositiveButton("Update", (dialog, which) ->
            activity.startActivityForResult(store, requestCode))
        .setOnCancelListener(cancelListener)
        .show();
  }
}
