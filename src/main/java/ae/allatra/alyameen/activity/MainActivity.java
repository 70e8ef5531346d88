package ae.allatra.alyameen.activity;

import ae.allatra.alyameen.location.LocationBridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Hosts the Flutter UI and forwards location, permission and settings results to LocationBridge,
 * which then replies to the pending channel call.
 */
public final class MainActivity extends FlutterActivity {
    private LocationBridge locationBridge;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // The bridge is created here, after the engine exists, because it registers its method channel
    // on this engine. The result callbacks below all forward to it.
    super.configureFlutterEngine(flutterEngine);
    this.locationBridge = new LocationBridge(this, flutterEngine);
  }

  // 11: location settings resolution, 27: location settings screen, 43: Play Services error dialog
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For codes 11 and 27, true is sent when the GPS provider is on now or the result is RESULT_OK.
    // A settings screen that returns cancelled still counts as enabled if the user switched
    // GPS on.
    if (requestCode != 11 && requestCode != 27) {
      // For code 43, only a cancelled result sends null. Other result codes send nothing here.
      if (requestCode == 43 && resultCode == RESULT_CANCELED) {
        this.locationBridge.success(null);
      }
    } else {
      boolean enabled;
      if (this.locationBridge.isGpsEnabled() || resultCode == RESULT_OK) {
        enabled = true;
      } else {
        enabled = false;
      }

      this.locationBridge.success(enabled);
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = this.getWindow();
    View decorView = window.getDecorView();
    // Lets the Flutter content draw behind the navigation bar while keeping insets stable as the
    // system bars show and hide.
    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 10 is the one requestLocationPermission uses. An empty grantResults, as after an
    // interrupted request, reports false.
    if (requestCode == 10) {
      this.locationBridge.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

  }
}
