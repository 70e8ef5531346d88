/*
 * Answers calls on the Flutter channel "flutter.native/helper": location fixes, GPS and Play
 * Services checks, permission and settings screens, link and mail intents, polyline decoding and
 * device details. Each incoming call's Result is held in pendingResult. Replies go through this
 * class's own success, error and notImplemented, which forward once and clear the slot. That
 * covers direct replies, location callbacks, timeouts and MainActivity's activity hooks. Fixes
 * come from the fused provider with a 6000 ms timeout, or from the platform LocationManager with
 * an 8000 ms timeout when Play Services cannot serve them. Both timeouts sit on one main-looper
 * Handler that a fix clears.
 */
package ae.allatra.alyameen.location;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

/**
 * Acting as a Result lets MainActivity call success on this object for answers that arrive through
 * activity callbacks (request codes 10, 11, 27 and 43), without holding the Flutter call itself.
 */
public final class LocationBridge implements MethodChannel.Result {
   /**
    * Holds the one call awaiting a reply, or null when idle. It is set before a method is
    * dispatched and cleared by each reply, so a second reply for the same call is dropped.
    */
   private MethodChannel.Result pendingResult;
   private final LocationManager locationManager;
   private final LocationRequest locationRequest;
   private final LocationCallback locationCallback;
   /**
    * Chooses the LocationManager path over a plain 0 reply when Play Services cannot serve a
    * location.
    */
   private final boolean fallbackEnabled;
   /**
    * Created on first use, so the fused client is obtained only when a location call needs it.
    */
   private final Lazy<FusedLocationProviderClient> fusedClient;
   private final Lazy<Handler> mainHandler;
   private final FlutterActivity activity;

   /**
    * Asks only about the "gps" provider; network-based location being on does not count.
    */
   public final boolean isGpsEnabled() {
      return this.locationManager.isProviderEnabled("gps");
   }

   /**
    * Returns a ConnectionResult code. The callers treat SUCCESS, SERVICE_VERSION_UPDATE_REQUIRED
    * and API_UNAVAILABLE as separate cases.
    */
   private final int checkPlayServices() {
      return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.activity);
   }

   private final FusedLocationProviderClient getFusedClient() {
      return this.fusedClient.getValue();
   }

   /**
    * Opens a chooser over apps that handle a SENDTO mailto intent for the fixed support address.
    */
   private final void sendEmail() {
      Intent intent = new Intent("android.intent.action.SENDTO");
      intent.setType("text/plain");
      Uri mailUri = Uri.parse("mailto:support@company.example");
      intent.setData(mailUri);
      this.activity.startActivity(Intent.createChooser(intent, "Send Email"));
   }

   private final void openLink(String shortLink, String shortPackage, String longLink) {
      Intent intent;
      // An empty short link means the long link is opened with any app that can view it. The
      // channel handler turns a missing argument into "".
      if (shortLink.length() == 0) {
         Uri longUri = Uri.parse(longLink);
         intent = new Intent("android.intent.action.VIEW", longUri);
         this.activity.startActivity(intent);
      } else {
         Uri shortUri = Uri.parse(shortLink);
         intent = new Intent("android.intent.action.VIEW", shortUri);
         intent.setPackage(shortPackage);

         // The short link is pinned to shortPackage, so the start throws ActivityNotFoundException
         // when no activity in that package handles it.
         try {
            this.activity.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            // The target app is not installed, open the long link instead
            Uri longUri = Uri.parse(longLink);
            Intent fallback = new Intent("android.intent.action.VIEW", longUri);
            this.activity.startActivity(fallback);
         }

      }
   }

   private final Handler getMainHandler() {
      return this.mainHandler.getValue();
   }

   // Fallback through the platform LocationManager when Play Services is unavailable
   private final void requestSingleLocation() {
      // Without fine location permission no fix can be requested, so the call is answered with
      // null at once.
      if (ContextCompat.checkSelfPermission(this.activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
         this.success(null);
         return;
      }

      Criteria criteria = new Criteria();
      // The manager picks a precise provider.
      criteria.setPowerRequirement(Criteria.POWER_HIGH);
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      // On the first fix the listener unregisters itself and replies with a two-key map, e.g.
      // {latitude: 25.2, longitude: 55.3}.
      final LocationListener locationListener = new LocationListener() {
         @Override
         public void onLocationChanged(Location location) {
            LocationBridge.this.locationManager.removeUpdates(this);
            LocationBridge.this.success(MapsKt.mapOf(TuplesKt.to("latitude", location.getLatitude()), TuplesKt.to("longitude", location.getLongitude())));
            LocationBridge.this.getMainHandler().removeCallbacksAndMessages(null);
         }
      };
      // Updates come at most every 2500 ms or after 1 m of movement. A null looper makes the
      // platform deliver them on the calling thread's looper.
      this.locationManager.requestLocationUpdates(2500L, 1.0F, criteria, locationListener, null);
      this.getMainHandler().postDelayed(new Runnable() {
         @Override
         public final void run() {
            // This timeout runs on the shared handler, so the first fix cancels it; otherwise it
            // replies null after 8000 ms.
            LocationBridge.this.locationManager.removeUpdates(locationListener);
            LocationBridge.this.success(null);
         }
      }, 8000L);
   }

   /**
    * Forwards to the held call if there is one, then clears it. With no call held, the value is
    * discarded.
    */
   @Override
   public void success(Object result) {
      MethodChannel.Result pending = this.pendingResult;
      if (pending != null) {
         pending.success(result);
      }

      this.pendingResult = null;
   }

   /**
    * Follows the same forward-then-clear rule as success, for an error reply.
    */
   @Override
   public void error(String errorCode, String errorMessage, Object errorDetails) {
      MethodChannel.Result pending = this.pendingResult;
      if (pending != null) {
         pending.error(errorCode, errorMessage, errorDetails);
      }

      this.pendingResult = null;
   }

   @Override
   public void notImplemented() {
      MethodChannel.Result pending = this.pendingResult;
      if (pending != null) {
         pending.notImplemented();
      }

      this.pendingResult = null;
   }

   public final FlutterActivity getActivity() {
      return this.activity;
   }

   /**
    * Wires the channel handler and the fused LocationCallback. The handler reads locationCallback
    * only when a call arrives, after the constructor has assigned it.
    */
   public LocationBridge(FlutterActivity activity, FlutterEngine flutterEngine) {
      this.activity = activity;
      this.fusedClient = LazyKt.lazy(new Function0<FusedLocationProviderClient>() {
         @Override
         public FusedLocationProviderClient invoke() {
            return LocationServices.getFusedLocationProviderClient(LocationBridge.this.getActivity());
         }
      });
      this.locationManager = ContextCompat.getSystemService(this.activity, LocationManager.class);
      // One request shape serves both the fused updates in getUserLocation and the settings check
      // in isGPSEnabled: high accuracy, 5000 ms interval, 2500 ms fastest.
      LocationRequest request = new LocationRequest();
      request.setInterval(5000L);
      request.setFastestInterval(2500L);
      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // A single update is asked for, so the fused provider stops after the first fix.
      request.setNumUpdates(1);
      this.locationRequest = request;
      this.fallbackEnabled = true;
      // One main-looper Handler is shared by the 6000 ms fused and 8000 ms platform timeouts and by
      // the location callbacks that cancel them.
      this.mainHandler = LazyKt.lazy(MainHandlerProvider.INSTANCE);
      DartExecutor dart = flutterEngine.getDartExecutor();
      BinaryMessenger messenger = dart.getBinaryMessenger();
      // The Dart side must use this same channel name for its calls to reach this handler.
      MethodChannel channel = new MethodChannel(messenger, "flutter.native/helper");
      channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
         @Override
         public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
            // Only one call can be pending at a time. A call that arrives while another awaits its
            // reply is answered with an error, so each reply reaches its own call.
            if (LocationBridge.this.pendingResult != null) {
               result.error("ALREADY_ACTIVE", "Another call is awaiting its reply", null);
               return;
            }
            // Every branch is expected to reply, either directly or later. Until it does, new
            // calls are refused with ALREADY_ACTIVE.
            LocationBridge.this.pendingResult = result;
            String method = call.method;
            if (method != null) {
               GoogleApiAvailability availability;
               FlutterActivity dialogActivity;
               DialogInterface.OnCancelListener cancelListener;
               switch (method) {
               case "getUserLocation": {
                  // Play Services must be available; otherwise fall back or show the resolution dialog
                  int status = LocationBridge.this.checkPlayServices();
                  // There are three outcomes. An update-required status shows the Play Services
                  // dialog after the switch, API_UNAVAILABLE uses the platform fallback, and any
                  // other failure answers null.
                  if (status != ConnectionResult.SUCCESS) {
                     if (status != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        if (status != ConnectionResult.API_UNAVAILABLE) {
                           LocationBridge.this.success(null);
                           return;
                        }
                        if (LocationBridge.this.fallbackEnabled) {
                           LocationBridge.this.requestSingleLocation();
                           return;
                        }
                        LocationBridge.this.success(0);
                        return;
                     }
                     // Setting these three and breaking out of the switch leads to the shared
                     // dialog call. Cancelling that dialog tries the platform fallback.
                     availability = GoogleApiAvailability.getInstance();
                     dialogActivity = LocationBridge.this.getActivity();
                     cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                           if (LocationBridge.this.fallbackEnabled) {
                              LocationBridge.this.requestSingleLocation();
                           } else {
                              LocationBridge.this.success(0);
                           }
                        }
                     };
                     break;
                  }
                  // Updates arrive on the main looper, the same thread as the timeout below and as
                  // the callback that clears it.
                  LocationBridge.this.getFusedClient().requestLocationUpdates(LocationBridge.this.locationRequest, LocationBridge.this.locationCallback, Looper.getMainLooper());
                  // Give up on the fused provider after 6 seconds
                  LocationBridge.this.getMainHandler().postDelayed(new Runnable() {
                     @Override
                     public final void run() {
                        // Updates are stopped whether or not a fix came. Null is sent only if the
                        // call is still unanswered.
                        LocationBridge.this.getFusedClient().flushLocations();
                        LocationBridge.this.getFusedClient().removeLocationUpdates(LocationBridge.this.locationCallback);
                        if (LocationBridge.this.pendingResult != null) {
                           LocationBridge.this.success(null);
                        }

                     }
                  }, 6000L);
                  return;
               }
               case "isGPSEnabled": {
                  // GPS already on answers true without involving Play Services.
                  if (LocationBridge.this.isGpsEnabled()) {
                     LocationBridge.this.success(true);
                     return;
                  }
                  int status = LocationBridge.this.checkPlayServices();
                  if (status != ConnectionResult.SUCCESS) {
                     // Here only update-required leads to the dialog, whose cancel answers null.
                     // Every other failure answers null at once.
                     if (status != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        LocationBridge.this.success(null);
                        return;
                     }
                     availability = GoogleApiAvailability.getInstance();
                     dialogActivity = LocationBridge.this.getActivity();
                     cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                           LocationBridge.this.success(null);
                        }
                     };
                     break;
                  }
                  SettingsClient settingsClient = LocationServices.getSettingsClient(LocationBridge.this.getActivity());
                  LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                  builder.addLocationRequest(LocationBridge.this.locationRequest);
                  builder.setAlwaysShow(true);
                  // The check is made against locationRequest, so it asks whether high-accuracy
                  // location can be served.
                  Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
                  task.addOnFailureListener(LocationBridge.this.getActivity(), new OnFailureListener() {
                     @Override
                     public final void onFailure(Exception exception) {
                        int statusCode = ((ApiException)exception).getStatusCode();
                        // The settings can be fixed by showing the resolution dialog
                        if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                           // Showing the dialog returns without replying; MainActivity answers
                           // when request code 11 comes back.
                           try {
                              ((ResolvableApiException)exception).startResolutionForResult(LocationBridge.this.getActivity(), 11);
                              return;
                           } catch (IntentSender.SendIntentException e) {
                              // The dialog could not be shown, report the settings as disabled
                           }
                        }

                        // Reached for any other failure status, and when the resolution dialog
                        // cannot start.
                        LocationBridge.this.success(false);
                     }
                  });
                  // Settings that already satisfy the request answer true.
                  task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                     @Override
                     public final void onSuccess(LocationSettingsResponse response) {
                        LocationBridge.this.success(true);
                     }
                  });
                  return;
               }
               case "openPermissionSettings":
                  // Opens this app's details screen in system settings. The true reply only means
                  // the screen was launched, not that a permission changed.
                  LocationBridge.this.getActivity().startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", LocationBridge.this.getActivity().getPackageName(), null)));
                  LocationBridge.this.success(true);
                  return;
               case "openLink": {
                  String shortLink = call.argument("AndroidShortLink");
                  String shortPackage = call.argument("AndroidPackage");
                  String longLink = call.argument("longLink");
                  // Missing arguments become empty strings, so a missing short link sends openLink
                  // straight to the long link.
                  LocationBridge.this.openLink(shortLink == null ? "" : shortLink, shortPackage == null ? "" : shortPackage, longLink != null ? longLink : "");
                  LocationBridge.this.success(true);
                  return;
               }
               case "openMail":
                  LocationBridge.this.sendEmail();
                  LocationBridge.this.success(true);
                  return;
               case "decodePolyline": {
                  String points = call.argument("points");
                  // PolyUtil decodes an encoded polyline string into LatLng points. Each point
                  // becomes a latitude/longitude map in the reply list, in order.
                  Iterable<LatLng> polylines = com.google.maps.android.PolyUtil.decode(points);
                  // collectionSizeOrDefault sizes the list to the point count, or to 10 if the
                  // iterable is not a collection.
                  ArrayList<Map<String, Double>> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(polylines, 10));
                  for (LatLng latLng : polylines) {
                     list.add(MapsKt.mapOf(TuplesKt.to("latitude", latLng.latitude), TuplesKt.to("longitude", latLng.longitude)));
                  }
                  LocationBridge.this.success(list);
                  return;
               }
               case "versionCode":
                  // A fixed number, not read from the package.
                  LocationBridge.this.success(20);
                  return;
               case "requestLocationPermission": {
                  // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and
                  // granted answers true at once.
                  int permission = ContextCompat.checkSelfPermission(LocationBridge.this.getActivity(), "android.permission.ACCESS_FINE_LOCATION");
                  // Only the denied case starts a request.
                  if (permission != PackageManager.PERMISSION_DENIED) {
                     if (permission != PackageManager.PERMISSION_GRANTED) {
                        return;
                     }
                     LocationBridge.this.success(true);
                     return;
                  }
                  // The answer arrives in MainActivity.onRequestPermissionsResult
                  ActivityCompat.requestPermissions(LocationBridge.this.getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10);
                  return;
               }
               case "openLocationServicesSettings": {
                  Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                  // Request code 27 routes the return to MainActivity.onActivityResult, which
                  // replies with the GPS state after the user leaves settings.
                  LocationBridge.this.getActivity().startActivityForResult(intent, 27);
                  return;
               }
               case "deviceInfo": {
                  // Five entries, e.g. OS "Android : 14" and Lang "en", plus the maker, model and
                  // device names from Build.
                  Pair[] info = new Pair[5];
                  info[0] = TuplesKt.to("OS", "Android : " + Build.VERSION.RELEASE);
                  Locale locale = Locale.getDefault();
                  info[1] = TuplesKt.to("Lang", locale.getLanguage());
                  info[2] = TuplesKt.to("Manu", Build.MANUFACTURER);
                  info[3] = TuplesKt.to("Model", Build.MODEL);
                  info[4] = TuplesKt.to("Device", Build.DEVICE);
                  LocationBridge.this.success(MapsKt.mapOf(info));
                  return;
               }
               case "appVersion":
                  // A fixed string, separate from the versionCode reply.
                  LocationBridge.this.success("1.0.20+20");
                  return;
               case "isEmail": {
                  String emailText = call.argument("emailText");
                  // Answers whether the whole text matches the platform email pattern.
                  LocationBridge.this.success(Patterns.EMAIL_ADDRESS.matcher(emailText).matches());
                  return;
               }
               // Unknown method names answer notImplemented, which also frees pendingResult.
               default:
                  LocationBridge.this.notImplemented();
                  return;
               }

               // Shared by getUserLocation and isGPSEnabled. Request code 43 lets MainActivity
               // answer null when the dialog's activity result is cancelled, while the cancel
               // listener covers dismissal of the dialog itself.
               availability.showErrorDialogFragment(dialogActivity, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, 43, cancelListener);
            }
         }
      });
      // Receives the fused update requested in getUserLocation. A null result answers null;
      // otherwise the last location is sent as a latitude/longitude map.
      this.locationCallback = new LocationCallback() {
         @Override
         public void onLocationResult(LocationResult result) {
            if (result == null) {
               LocationBridge.this.success(null);
            } else {
               // getLastLocation is the newest fix in the result.
               final Location location = result.getLastLocation();
               FlutterActivity host = LocationBridge.this.getActivity();
               Runnable reply = new Runnable() {
                  @Override
                  public final void run() {
                     Pair[] coordinates = new Pair[]{TuplesKt.to("latitude", location.getLatitude()), TuplesKt.to("longitude", location.getLongitude())};
                     LocationBridge.this.success(MapsKt.mapOf(coordinates));
                  }
               };
               // The callback already runs on the main looper, so runOnUiThread runs the reply at
               // once rather than posting it.
               host.runOnUiThread(reply);
            }

            // Clearing every message on the shared handler cancels the 6000 ms timeout, so it
            // cannot stop updates or reply again.
            LocationBridge.this.getMainHandler().removeCallbacksAndMessages(null);
         }
      };
   }
}
