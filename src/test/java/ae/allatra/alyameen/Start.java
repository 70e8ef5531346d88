package ae.allatra.alyameen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.ShadowGoogleApiAvailability;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: runs the app under Robolectric as Android would, from the launcher's SplashActivity
 * on, while the input plays the Flutter side and the device and its user (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Intent extra key under which a permission request carries its permission names, and under
   * which the reply echoes them back.
   */
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  /**
   * Methods sent but not yet answered. A method sent twice appears twice and each reply removes
   * one occurrence, so whatever remains at the end is printed as having no reply.
   */
  private final List<String> unanswered = new ArrayList<>();
  /**
   * The activity the splash started. It is built after the splash is destroyed, and every command
   * and report goes to it.
   */
  private ActivityController<? extends Activity> main;
  /**
   * The last activity started with a request code of 0 or more that no grant, deny, ok or cancel
   * has answered yet; null when nothing waits.
   */
  private ShadowActivity.IntentForResult openForResult;
  /**
   * The dialog report last printed, kept so the same dialog is not reported twice and so ok and
   * cancel can act on it.
   */
  private Dialog dialog;

  public static void main(String[] args) {
    // The input path travels through a system property because JUnit creates the test class
    // itself; an empty value makes run read standard input.
    System.setProperty("start.input", args.length > 0 ? args[0] : "");
    // Request.method runs only run, under its RobolectricTestRunner, so the Android environment is
    // set up as for a test.
    List<Failure> failures = new JUnitCore().run(Request.method(Start.class, "run")).getFailures();
    failures.forEach(failure -> System.out.println(failure.getTrace()));
    // Exit status is 1 on any failure, including an exception thrown out of run, such as one from
    // a malformed command.
    System.exit(failures.isEmpty() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String file = System.getProperty("start.input");
    BufferedReader input = new BufferedReader(
        file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
    installDeviceApps();
    // Display frames come only as the clock moves: one a 16 ms step, one after each input line.
    ShadowChoreographer.setPaused(true);
    // From here on, startActivity fails for an intent without a matching activity, as on a device,
    // instead of being recorded regardless.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    LocationManager locationManager =
        RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    System.out.println("device: gps " + (locationManager.isProviderEnabled("gps") ? "on" : "off"));

    ActivityController<? extends Activity> launcher =
        Robolectric.buildActivity(ae.allatra.alyameen.activity.SplashActivity.class).setup();
    LottieAnimationView gif = launcher.get().findViewById(R.id.gif);
    // The composition is parsed off the main thread, so the loop advances the main looper one
    // frame and also sleeps 10 ms of real time, until the composition is set.
    while (gif.getComposition() == null) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      Thread.sleep(10);
    }
    String line = input.readLine();
    // Only the first input line may be doubletap. A doubletap on any later line falls to the
    // default case and is sent as a method call.
    if ("doubletap".equals(line)) {
      System.out.println("> " + line);
      long now = SystemClock.uptimeMillis();
      // Four touch events at one point, all with the first down time: down at now, up at now+60,
      // down at now+120, up at now+180 ms, which makes a double tap over 180 ms.
      for (int i = 0; i < 4; i++) {
        int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        gif.dispatchTouchEvent(MotionEvent.obtain(now, now + 60 * i, action, 10, 10, 0));
      }
      line = input.readLine();
    }
    // The clock advances a frame at a time until the splash starts something.
    // Activity.startActivity goes through startActivityForResult with request code -1, so a plain
    // start shows up here too.
    while (shadowOf(launcher.get()).peekNextStartedActivityForResult() == null) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
    Intent next = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
    // A progress below 1 shows that the splash moved on before the animation ended, as after a
    // double tap.
    System.out.println("splash: animation at " + gif.getProgress() + ", opens "
        + next.getComponent().getClassName() + ", splash finishing: " + launcher.get().isFinishing());
    // The splash finishes its lifecycle first. The next activity is created from the started
    // component's class name and receives the very intent the splash sent.
    launcher.pause().stop().destroy();
    main = Robolectric.buildActivity(
        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
        .setup();

    // On entry, line holds the first command not yet handled: the line after doubletap, or else
    // the very first line.
    for (; line != null; line = input.readLine()) {
      if (line.isBlank()) {
        continue;
      }
      System.out.println("> " + line);
      // Commands are split on runs of whitespace. A missing word, such as gps with no on or off,
      // throws and ends the run.
      String[] words = line.trim().split("\\s+");
      switch (words[0]) {
        case "gps":
          // Any word other than on turns GPS off.
          shadowOf(locationManager).setProviderEnabled("gps", words[1].equals("on"));
          break;
        case "fix":
          Location fix = new Location("gps");
          fix.setLatitude(Double.parseDouble(words[1]));
          fix.setLongitude(Double.parseDouble(words[2]));
          // Both the wall-clock time and the elapsed-realtime stamp are set to the current moment.
          fix.setTime(System.currentTimeMillis());
          fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
          shadowOf(locationManager).simulateLocation(fix);
          break;
        case "playservices":
          ShadowGoogleApiAvailability.setStatus(Integer.parseInt(words[1]));
          break;
        case "wait":
          // wait N moves the clock by N whole seconds and runs everything that falls due, such as
          // location timeouts.
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
          break;
        case "grant":
        case "deny":
          answerPermission(words[0].equals("grant"));
          break;
        case "ok":
        case "cancel":
          answerScreen(words[0].equals("ok"));
          break;
        default:
          send(words);
      }
      // Each command is followed by one frame and a report, so what a line caused appears right
      // after its echo.
      report();
    }
    // Nine more seconds let pending timed replies fire before unanswered methods are listed;
    // MainActivityTest shows location waits of 6 and 8 seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    report();
    for (String method : unanswered) {
      System.out.println(method + ": no reply");
    }
  }

  private void send(String[] words) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 1; i < words.length; i++) {
      String[] pair = words[i].split("=", 2);
      arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
    }
    String method = words[0];
    // Recorded before sending, so a reply that arrives during send itself still finds the entry to
    // remove.
    unanswered.add(method);
    ((FlutterActivity) main.get()).getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send("flutter.native/helper", new MethodCall(method, arguments), new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            answered(method, String.valueOf(result));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered(method, "error " + errorCode + ": " + errorMessage);
          }

          @Override
          public void notImplemented() {
            answered(method, "not implemented");
          }
        });
  }

  private void answered(String method, String reply) {
    unanswered.remove(method);
    System.out.println(method + ": " + reply);
  }

  private void answerPermission(boolean granted) {
    // Only a pending platform permission request can be answered here; any other pending screen is
    // left for ok or cancel.
    if (openForResult == null
        || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(openForResult.intent.getAction())) {
      System.out.println("no permission request is pending");
      return;
    }
    String[] permissions = openForResult.intent.getStringArrayExtra(PERMISSION_NAMES);
    if (granted) {
      // A grant is also recorded in the application, so later permission checks agree with the
      // reported result. A denial changes nothing there.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
    // Every requested permission gets the same answer, so grant and deny cannot be mixed in one
    // request.
    int[] results = new int[permissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The result is delivered the way the system permission screen replies: RESULT_OK with the
    // names and one int result per name.
    shadowOf(main.get()).receiveResult(openForResult.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PERMISSION_NAMES, permissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    openForResult = null;
  }

  private void answerScreen(boolean ok) {
    // A showing dialog takes precedence over a pending screen. ok clicks the positive button,
    // which requires an AlertDialog; cancel runs the dialog's cancel path.
    if (dialog != null && dialog.isShowing()) {
      if (ok) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      } else {
        dialog.cancel();
      }
    } else if (openForResult != null) {
      // Otherwise the pending screen returns with no data. For a permission request this means no
      // grant results at all, as when the screen is dismissed.
      shadowOf(main.get()).receiveResult(
          openForResult.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      openForResult = null;
    } else {
      System.out.println("no screen or dialog is open");
    }
  }

  /** Prints the activities, dialogs and permission requests the app opened since the last line. */
  private void report() {
    // One display frame, so that the app's windows lay out and the messages behind them run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    ShadowActivity.IntentForResult opened;
    // Drains every start since the last report. A chooser also shows the intent it wraps, and a
    // permission request shows the permissions it asks for.
    while ((opened = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
      Intent intent = opened.intent;
      Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      String[] permissions = intent.getStringArrayExtra(PERMISSION_NAMES);
      System.out.println("opens: action=" + intent.getAction() + " data=" + intent.getData()
          + " package=" + intent.getPackage() + " requestCode=" + opened.requestCode
          + (chosen == null ? "" : " choosing for: action=" + chosen.getAction()
              + " data=" + chosen.getData())
          + (permissions == null ? "" : " asks for: " + String.join(", ", permissions)));
      // A plain startActivity carries request code -1 and expects no answer, so only real
      // for-result starts become the pending screen. A later one replaces an earlier one.
      if (opened.requestCode >= 0) {
        openForResult = opened;
      }
    }
    Dialog latest = ShadowDialog.getLatestDialog();
    // Only the latest dialog is checked. A dialog shown and replaced within one line is never
    // printed, and the same dialog is never printed twice.
    if (latest != dialog && latest != null && latest.isShowing()) {
      dialog = latest;
      // The cast requires every dialog the app shows to be an AlertDialog.
      System.out.println("dialog: " + shadowOf((AlertDialog) latest).getMessage());
    }
  }

  /** The device's own apps: a browser, a store, settings and the chooser. */
  private static void installDeviceApps() {
    ShadowPackageManager packageManager =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    String[][] apps = {
        {"com.android.browser", Intent.ACTION_VIEW, "http"},
        {"com.android.browser", Intent.ACTION_VIEW, "https"},
        {"com.android.vending", Intent.ACTION_VIEW, "market"},
        {"com.android.settings", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null},
        {"com.android.settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"},
        {"android", Intent.ACTION_CHOOSER, null},
        {RuntimeEnvironment.getApplication().getPackageManager().getPermissionControllerPackageName(),
            PackageManager.ACTION_REQUEST_PERMISSIONS, null}};
    for (String[] app : apps) {
      // The component is named package + "." + action, for example
      // com.android.settings.android.settings.LOCATION_SOURCE_SETTINGS. The two browser rows share
      // one component, so the second row only adds the https filter.
      ComponentName component = new ComponentName(app[0], app[0] + "." + app[1]);
      packageManager.addActivityIfNotPresent(component);
      IntentFilter filter = new IntentFilter(app[1]);
      // Implicit startActivity resolves only activities whose filter has CATEGORY_DEFAULT, so
      // every filter carries it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // A filter with no scheme matches only intents without data; with a scheme, it matches data
      // of that scheme alone.
      if (app[2] != null) {
        filter.addDataScheme(app[2]);
      }
      packageManager.addIntentFilterForActivity(component, filter);
    }
  }
}
