/*
 * Tests each method the Flutter side can call on MainActivity's helper channel, under Robolectric
 * with the Play services stubs. call sends one method call and returns a list that collects its
 * replies, whether they come at once or later as idle moves the clock. fix feeds a GPS reading,
 * and answerPermission and opened play the screens the activity starts for a result. Each test
 * starts from a fresh activity with Play services reported available.
 */
package ae.allatra.alyameen.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.location.LocationManager.GPS_PROVIDER;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.common.ShadowGoogleApiAvailability;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

/** The Flutter side's calls on flutter.native/helper, through MainActivity's own engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String[] FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
  private MainActivity activity;
  private ShadowActivity shadow;
  private ShadowLocationManager locationManager;

  @Before
  public void launch() {
    // The stub's status is static, so it is reset to 0 (available) before each test rather than
    // keeping what an earlier test set.
    ShadowGoogleApiAvailability.setStatus(0);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadow = shadowOf(activity);
    locationManager = shadowOf(activity.getSystemService(LocationManager.class));
  }

  /** Sends a call as the Dart side does; the returned list collects its replies. */
  private List<Object> call(String method, String... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Arguments come as alternating keys and values; an odd count throws on the missing value.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    // Filled by the reply callbacks. A result is added as is; an error or notImplemented is added
    // as an AssertionError whose message is the error code or "not implemented", so a test can
    // tell them apart through getMessage.
    List<Object> replies = new ArrayList<>();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
        "flutter.native/helper", new MethodCall(method, arguments), new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            replies.add(result);
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            replies.add(new AssertionError(errorCode));
          }

          @Override
          public void notImplemented() {
            replies.add(new AssertionError("not implemented"));
          }
        });
    // Runs whatever is due now without moving the clock, so a reply posted to the main looper is
    // already in the list on return. An empty list means the reply is still pending.
    idle(0);
    return replies;
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void fix(double latitude, double longitude) {
    Location location = new Location(GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // The fix goes to GPS listeners, including the fused client stub for high-accuracy requests,
    // which posts to the main looper; idle(0) then runs those callbacks.
    locationManager.simulateLocation(location);
    idle(0);
  }

  private static List<Object> reply(Object latitude, Object longitude) {
    // The reply for one fix: a list holding one map with latitude and longitude, compared by
    // value.
    return List.of(Map.of("latitude", latitude, "longitude", longitude));
  }

  /** Answers the permission screen as Android does; no grant results is a cancelled screen. */
  private void answerPermission(int... grantResults) {
    // The activity must have opened the platform permission request with request code 10, for fine
    // location alone.
    Intent request = opened(PackageManager.ACTION_REQUEST_PERMISSIONS, 10).intent;
    String[] permissions = request.getStringArrayExtra(PERMISSION_NAMES);
    assertArrayEquals(FINE_LOCATION, permissions);
    // No grant results stands for a dismissed screen: RESULT_CANCELED with no data.
    if (grantResults.length == 0) {
      shadow.receiveResult(request, RESULT_CANCELED, null);
    } else {
      shadow.receiveResult(request, RESULT_OK, new Intent()
          .putExtra(PERMISSION_NAMES, permissions)
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults));
    }
  }

  private ShadowActivity.IntentForResult opened(String action, int requestCode) {
    // Takes the oldest started activity not yet consumed and checks its action and request code.
    ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
    assertEquals(action, opened.intent.getAction());
    assertEquals(requestCode, opened.requestCode);
    return opened;
  }

  @Test
  public void getUserLocationRepliesTheFusedFixOrNullAfterSixSeconds() {
    List<Object> replies = call("getUserLocation");
    // A call while this one waits does not take its reply.
    assertEquals("ALREADY_ACTIVE", ((Throwable) call("versionCode").get(0)).getMessage());
    // The fix answers the waiting call at once with its coordinates.
    fix(25.2, 55.3);
    assertEquals(reply(25.2, 55.3), replies);

    replies = call("getUserLocation");
    // Without a fix the call stays open for up to 6 seconds: no reply at 5.9 s, and a null reply
    // by 6.1 s.
    idle(5900);
    assertEquals(List.of(), replies);
    idle(200);
    assertEquals(singletonList(null), replies);
  }

  @Test
  public void getUserLocationFallsBackToOnePlatformReadingWhenPlayServicesIsUnavailable() {
    // Status 16 without the permission gives null at once.
    ShadowGoogleApiAvailability.setStatus(16);
    assertEquals(singletonList(null), call("getUserLocation"));

    // With the permission, the call waits up to 8 seconds for one platform reading: no reply at
    // 7.9 s, and null by 8.1 s.
    shadowOf(activity.getApplication()).grantPermissions(FINE_LOCATION);
    List<Object> replies = call("getUserLocation");
    idle(7900);
    assertEquals(List.of(), replies);
    idle(200);
    assertEquals(singletonList(null), replies);

    replies = call("getUserLocation");
    // A GPS fix during the wait answers the call with its coordinates.
    fix(1.5, 2.5);
    assertEquals(reply(1.5, 2.5), replies);

    ShadowGoogleApiAvailability.setStatus(9);
    // Status 9 gives null at once, without the wait seen for 16.
    assertEquals(singletonList(null), call("getUserLocation"));

    // The answered reading's timeout does not reply to a later call.
    replies = call("openLocationServicesSettings");
    idle(8000);
    assertEquals(List.of(), replies);
  }

  @Test
  public void getUserLocationFallsBackWhenTheErrorDialogIsCancelled() {
    shadowOf(activity.getApplication()).grantPermissions(FINE_LOCATION);
    // Status 2 shows the library's error dialog. Cancelling it leads to the platform reading,
    // which the fix then answers.
    ShadowGoogleApiAvailability.setStatus(2);
    List<Object> replies = call("getUserLocation");
    ShadowDialog.getLatestDialog().cancel();
    idle(0);
    fix(3.5, 4.5);
    assertEquals(reply(3.5, 4.5), replies);
  }

  @Test
  public void isGpsEnabledOpensTheLocationSettingsResolutionWhenGpsIsOff() {
    // With GPS on, the settings check passes and true comes back at once.
    assertEquals(List.of(true), call("isGPSEnabled"));

    locationManager.setProviderEnabled(GPS_PROVIDER, false);
    List<Object> replies = call("isGPSEnabled");
    // With GPS off, location settings open with request code 11, and the reply follows the result
    // code: OK gives true, cancelled gives false.
    shadow.receiveResult(
        opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 11).intent, RESULT_OK, null);
    assertEquals(List.of(true), replies);

    replies = call("isGPSEnabled");
    shadow.receiveResult(
        opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 11).intent, RESULT_CANCELED, null);
    assertEquals(List.of(false), replies);
  }

  @Test
  public void isGpsEnabledShowsTheErrorDialogWhenPlayServicesNeedsAnUpdate() {
    locationManager.setProviderEnabled(GPS_PROVIDER, false);
    // Update required takes precedence over the GPS check: the error dialog shows, and cancelling
    // it gives null.
    ShadowGoogleApiAvailability.setStatus(2);
    List<Object> replies = call("isGPSEnabled");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.cancel();
    idle(0);
    assertEquals(singletonList(null), replies);

    // The dialog's button opens the update for code 43; coming back cancelled replies null.
    replies = call("isGPSEnabled");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    idle(0);
    shadow.receiveResult(opened(Intent.ACTION_VIEW, 43).intent, RESULT_CANCELED, null);
    assertEquals(singletonList(null), replies);

    ShadowGoogleApiAvailability.setStatus(9);
    // Status 9 gives null at once, with no screen to answer.
    assertEquals(singletonList(null), call("isGPSEnabled"));
  }

  @Test
  public void requestLocationPermissionRepliesTheUsersAnswer() {
    List<Object> replies = call("requestLocationPermission");
    // -1 is PackageManager.PERMISSION_DENIED, so the call gives false.
    answerPermission(-1);
    assertEquals(List.of(false), replies);

    replies = call("requestLocationPermission");
    // A dismissed screen also gives false.
    answerPermission();
    assertEquals(List.of(false), replies);

    replies = call("requestLocationPermission");
    shadowOf(activity.getApplication()).grantPermissions(FINE_LOCATION);
    // Granted in the application and answered with 0 (PERMISSION_GRANTED), the call gives true.
    answerPermission(0);
    assertEquals(List.of(true), replies);

    // Once the permission is granted, the call replies true at once, with no screen to answer.
    assertEquals(List.of(true), call("requestLocationPermission"));
  }

  @Test
  public void openLocationServicesSettingsRepliesWhetherGpsIsOnWhenItCloses() {
    locationManager.setProviderEnabled(GPS_PROVIDER, false);
    // The reply is GPS's state when the settings screen returns with request code 27, whatever the
    // result code. Both returns here are cancelled, yet the second gives true because GPS was
    // turned on in between.
    List<Object> replies = call("openLocationServicesSettings");
    shadow.receiveResult(
        opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 27).intent, RESULT_CANCELED, null);
    assertEquals(List.of(false), replies);

    replies = call("openLocationServicesSettings");
    locationManager.setProviderEnabled(GPS_PROVIDER, true);
    shadow.receiveResult(
        opened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 27).intent, RESULT_CANCELED, null);
    assertEquals(List.of(true), replies);
  }

  @Test
  public void openLinkOpensTheShortLinkInItsPackageElseTheLongLink() {
    ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
    ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.View");
    packageManager.addActivityIfNotPresent(browser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    packageManager.addIntentFilterForActivity(browser, filter);
    // One browser is registered for https and activity checking is on, so an intent aimed at
    // com.example.missing, which no app provides, cannot be started.
    shadowOf(activity.getApplication()).checkActivities(true);

    String longLink = "https://example.com/long";
    // Short link with an installed package: the short link opens, aimed at that package.
    assertEquals(List.of(true), call("openLink", "AndroidShortLink", "https://s.example/1",
        "AndroidPackage", "com.example.browser", "longLink", longLink));
    Intent opened = shadow.getNextStartedActivity();
    assertEquals("https://s.example/1", opened.getDataString());
    assertEquals("com.example.browser", opened.getPackage());

    // Package not installed: the long link opens instead.
    assertEquals(List.of(true), call("openLink", "AndroidShortLink", "https://s.example/1",
        "AndroidPackage", "com.example.missing", "longLink", longLink));
    assertEquals(longLink, shadow.getNextStartedActivity().getDataString());

    // An empty short link with no package also opens the long link.
    assertEquals(List.of(true), call("openLink", "AndroidShortLink", "", "longLink", longLink));
    assertEquals(longLink, shadow.getNextStartedActivity().getDataString());
  }

  @Test
  public void openMailOpensAChooserForAMailToSupport() {
    assertEquals(List.of(true), call("openMail"));
    // The mail intent travels wrapped in a chooser as its EXTRA_INTENT, as a SENDTO to the support
    // mailto address.
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:support@company.example", mail.getDataString());
  }

  @Test
  public void openPermissionSettingsOpensThisAppsDetails() {
    List<Object> replies = call("openPermissionSettings");
    Intent opened = shadow.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
    // The details screen opens for this app's package, as a package: URI.
    assertEquals("package:ae.allatra.alyameen", opened.getDataString());
    assertEquals(List.of(true), replies);
    // An unknown method answers notImplemented, which call records with the message "not
    // implemented".
    assertEquals("not implemented", ((Throwable) call("noSuchMethod").get(0)).getMessage());
  }

  @Test
  public void decodePolylineDecodesGooglesEncodedPolyline() {
    // The reply is a list of maps with Double latitude and longitude, one per encoded point,
    // compared within 1e-9.
    List<?> points = (List<?>) call("decodePolyline", "points", "_p~iF~ps|U_ulLnnqC_mqNvxq`@").get(0);
    double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
    assertEquals(expected.length, points.size());
    for (int i = 0; i < expected.length; i++) {
      Map<?, ?> point = (Map<?, ?>) points.get(i);
      assertEquals(expected[i][0], (Double) point.get("latitude"), 1e-9);
      assertEquals(expected[i][1], (Double) point.get("longitude"), 1e-9);
    }
  }

  @Test
  public void versionAndDeviceInfo() {
    // versionCode and appVersion are fixed build values; deviceInfo maps short keys to Build
    // fields and the default locale's language.
    assertEquals(List.of(20), call("versionCode"));
    assertEquals(List.of("1.0.20+20"), call("appVersion"));
    assertEquals(List.of(Map.of("OS", "Android : " + Build.VERSION.RELEASE,
        "Lang", Locale.getDefault().getLanguage(), "Manu", Build.MANUFACTURER,
        "Model", Build.MODEL, "Device", Build.DEVICE)), call("deviceInfo"));
  }

  @Test
  public void isEmailMatchesOnlyAWholeAddress() {
    // Only a whole address matches: extra text around it, or an empty string, gives false.
    assertEquals(List.of(true), call("isEmail", "emailText", "user@example.com"));
    assertEquals(List.of(false), call("isEmail", "emailText", "mail user@example.com"));
    assertEquals(List.of(false), call("isEmail", "emailText", ""));
  }
}
