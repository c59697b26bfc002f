/*
 * Keeps the shared Manager singleton's GPS position and permission state current while this screen
 * is in the foreground, and offers in-app updates. onCreate checks for an update, copies the
 * permission state into Manager, styles the toolbar, stores a launch extra and builds the location
 * callback. onResume starts location updates when location is granted and asks for any missing
 * permission; onPause stops the updates. Each fix is written to Manager.gpsLocation and, while its
 * address is empty, sent to SidusHelper for a street lookup whose answer arrives in getStreet. A
 * recreated instance restarts itself from its intent instead of restoring state.
 */
package net.telsato.Taxi4You;

import static com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE;
import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.IOException;
import java.util.ArrayList;

import net.telsato.Taxi4You.tools.SidusHelper;

public class MainActivity extends AppCompatActivity implements SidusHelper.SyncAppGetStreetFromGPS {

    /**
     * Passed to ActivityCompat.requestPermissions and matched in onRequestPermissionsResult; other
     * request codes there are ignored.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";
    /**
     * Request code for the system location-settings dialog opened in startLocationUpdates; its
     * result comes back through onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Request code for the update flow; onActivityResult uses it to detect a declined or cancelled
     * update.
     */
    private static final int REQUEST_CODE_UPDATE = 123;

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private AppUpdateManager appUpdateManager;
    /**
     * Built once in onCreate and reused by every start and stop, so removeLocationUpdates cancels
     * exactly the updates that requestLocationUpdates registered.
     */
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;

    private Bundle test;

    /**
     * Set only when the user taps the permission dialog's button, so the dialog appears at most
     * once per instance even though onResume runs again after the system permission prompt closes.
     */
    private boolean askedPermissions = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The listener field is initialized with the instance, before onCreate runs, so it is
        // already non-null when it is registered here.
        appUpdateManager = AppUpdateManagerFactory.create(MainActivity.this);
        appUpdateManager.registerListener(installStateUpdatedListener);
        // Lifts every thread-policy check on this thread, so disk or network work done on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Picks the flow by priority: priority 4 or more with an immediate flow allowed starts a
        // blocking update; otherwise priority 2 or more with a flexible flow allowed starts a
        // background one. For example, priority 5 where only flexible is allowed falls to the
        // second branch, and priority 1 starts nothing.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try { //app-update
                    if (appUpdateInfo.updatePriority() >= 4 && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE /*value 1*/)) {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, IMMEDIATE, MainActivity.this, REQUEST_CODE_UPDATE);
                    } else if (appUpdateInfo.updatePriority() >= 2 && appUpdateInfo.isUpdateTypeAllowed(FLEXIBLE /*value 0*/)) {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, FLEXIBLE, MainActivity.this, REQUEST_CODE_UPDATE);
                    }
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

        // The "Manager" flag is written by onSaveInstanceState, so any recreated instance closes
        // itself and relaunches with the same intent, starting over instead of restoring.
        if (savedInstanceState != null && savedInstanceState.keySet() != null && savedInstanceState.keySet().contains("Manager") && savedInstanceState.getBoolean("Manager")) {
            finish();
            startActivity(getIntent());
        }

        //Si usuario no da permisos, sigo funcionando
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED)
            Manager.getManager().permissions.LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        else
            Manager.getManager().permissions.LOCATION = PackageManager.PERMISSION_DENIED;

        // Stored raw (granted or denied), then compared in onResume and requestPermissions.
        Manager.getManager().permissions.CALL = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        // Toolbar registration must precede loadColors and refreshToolbarColors, which style the
        // toolbar held by Manager.
        Manager.getManager().toolbar.setToolbar(findViewById(R.id.toolbar));
        Manager.getManager().loadColors(this, getResources());
        Manager.getManager().refreshToolbarColors();

        Bundle data = getIntent().getExtras();
        if(data != null) {
            // The launch extra under "hola" is persisted synchronously with commit, so it is on
            // disk before onCreate goes on; a missing key stores null.
            String hola = data.getString("hola");
            getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("hola", hola).commit();
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Location was not determined yet.
                if(locationResult == null) {
                    return;
                }

                // Each location in the batch overwrites the previous one, so only the last
                // (newest) fix stays in Manager.
                for (Location location : locationResult.getLocations()) {
                    Manager.getManager().gpsLocation.latitude = location.getLatitude();
                    Manager.getManager().gpsLocation.longitude = location.getLongitude();
                }

                //Look for address.
                if (Manager.getManager().gpsLocation == null || Manager.getManager().gpsLocation.address.isEmpty())
                {
                    // The "GPS" tag is what getStreet checks before writing the result into
                    // Manager.gpsLocation; once an address is stored, later fixes skip the lookup.
                    SidusHelper.AppGetStreetFromGPS(MainActivity.this, Manager.getManager().gpsLocation.latitude, Manager.getManager().gpsLocation.longitude, "GPS", MainActivity.this);
                }
            }
        };
    }

    /**
     * Guarded against nulls and used when the update flow is declined, so a later DOWNLOADED state
     * no longer triggers completeUpdate.
     */
    private void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null && installStateUpdatedListener != null)
            appUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appUpdateManager.unregisterListener(installStateUpdatedListener);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here and set in onPause, so other code reading Manager can tell whether this
        // screen is visible.
        Manager.getManager().isBackgrounded  = false;
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();

        // Runs whenever either permission is missing; requestPermissions itself returns early once
        // the user has already gone through the dialog.
        if (Manager.getManager().permissions.LOCATION != PackageManager.PERMISSION_GRANTED || Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED)
            requestPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop whenever the screen leaves the foreground and restart in onResume,
        // so no fixes are delivered in the background.
        Manager.getManager().isBackgrounded = true;
        stopLocationUpdates();
    }


    /**
     * Copies a saved location into Manager and, if the "Manager" flag is present, restarts the
     * activity the same way onCreate does.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) throws IOException, ClassNotFoundException {
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                Location location = savedInstanceState.getParcelable(KEY_LOCATION);
                Manager.getManager().gpsLocation.latitude = location.getLatitude();
                Manager.getManager().gpsLocation.longitude = location.getLongitude();
            }
            if (savedInstanceState.keySet().contains("Manager")) {
                finish();
                startActivity(getIntent());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Packs the current coordinates into a Location so they can be stored as a parcelable; the
        // "Manager" flag saved with it makes the next onCreate restart the activity.
        Location location = new Location("");
        location.setLatitude(Manager.getManager().gpsLocation.latitude);
        location.setLongitude(Manager.getManager().gpsLocation.longitude);
        savedInstanceState.putParcelable(KEY_LOCATION, location);
        savedInstanceState.putBoolean("Manager", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined update (any result other than RESULT_OK for REQUEST_CODE_UPDATE) drops the
        // install-state listener; settings-dialog results get no handling.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
        } else if (requestCode == REQUEST_CODE_UPDATE && resultCode != RESULT_OK) {
            // Update flow was not accepted: stop listening for install state changes.
            unregisterInstallStateUpdListener();
        }
    }

    /**
     * Returns true only if fine location, coarse location and phone-call permissions are all
     * granted.
     */
    private boolean checkPermissions() {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
    }

    private void requestPermissions() {
        if(this.askedPermissions)
            return;

        // Builds the explanation from the denied permissions. With both denied the message is
        // location text, a blank line, call text, a blank line and the footer; with one denied it
        // is that text plus the footer.
        String messagePermission = "";
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_DENIED)
            messagePermission = messagePermission + getString(R.string.permission_location);

        if (Manager.getManager().permissions.CALL == PackageManager.PERMISSION_DENIED)
            messagePermission = messagePermission + (!messagePermission.isEmpty() ? "\n\n" : "") + getString(R.string.permission_call);

        if (!messagePermission.isEmpty())
            messagePermission = messagePermission + "\n\n" + getString(R.string.permission_foot);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Not cancelable, so the user must tap the button, which is the only place
        // askedPermissions becomes true.
        builder.setTitle(R.string.PERMISSION_REQUESTTITLE_MESSAGE)
                .setMessage(messagePermission)
                .setCancelable(false)
                .setPositiveButton(R.string.PERMISSION_REQUESTBUTTON_MESSAGE, (dialog, which) -> {
                    // Only fine location and phone-call permissions are requested; the result for
                    // fine location alone decides permissions.LOCATION in
                    // onRequestPermissionsResult.
                    ArrayList<String> requestPermissions = new ArrayList<>();
                    if (Manager.getManager().permissions.LOCATION != PackageManager.PERMISSION_GRANTED)
                        requestPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

                    if (Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED)
                        requestPermissions.add(Manifest.permission.CALL_PHONE);

                    ActivityCompat.requestPermissions(MainActivity.this, requestPermissions.toArray(new String[0]), REQUEST_PERMISSIONS_REQUEST_CODE);
                    this.askedPermissions = true;
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startLocationUpdates() {
        // Rebuilt on every call, so each onResume uses a fresh request and settings check.
        locationRequest = LocationRequest.create();
        // Updates are requested every 15 s. setFastestInterval caps delivery at one per 5 s even when other
        // apps request faster fixes.
        locationRequest.setInterval(15000); //Location refresh time.
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        // The settings check must pass before updates are requested; if it succeeds, updates are
        // delivered on the calling thread's looper, the main thread when called from the lifecycle
        // or permission callbacks.
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED) {
            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Assumes every failure from the settings check is an ApiException
                            // whose status code picks the reaction.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                // The user can fix the settings in a system dialog; its result is
                                // routed to onActivityResult with REQUEST_CHECK_SETTINGS, and
                                // updates start only on a later call here.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sie) {
                                    }
                                    break;
                                // Settings that the system cannot change from here only produce a
                                // toast, and no updates are requested.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be " +
                                            "fixed here. Fix in Settings.";
                                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    private void stopLocationUpdates() {
        // Uses the same callback object given to requestLocationUpdates, so it is harmless to call
        // when no updates were ever started.
        fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                //Location updates stopped.
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // Walks the parallel permissions and grantResults arrays; a granted fine-location
            // result starts updates right away instead of waiting for the next onResume.
            for (int i = 0; i < grantResults.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    Manager.getManager().permissions.LOCATION = grantResults[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        startLocationUpdates();
                }
                if (Manifest.permission.CALL_PHONE.equals(permissions[i])) {
                    Manager.getManager().permissions.CALL = grantResults[i];
                }
            }
        }
    }

    @Override
    public void getStreet(String source, String fullAddress, String street, Double latitude, Double longitude, String city, String number) {
        // Returns only when every argument is null; any other combination goes on to the source
        // check.
        if (source == null && fullAddress == null && street == null && city == null && latitude == null && longitude == null && number == null) {
            // Do nothing. Imposible to get nothing from getting address from coordinates or coordinates from address with an empty input.
            return;
        }

        // Only GPS lookups update Manager.gpsLocation; a lookup with any other source leaves it
        // untouched here. The coordinates are replaced too, so the stored position matches the
        // address the lookup returned.
        if (source.equalsIgnoreCase("GPS")) {
            Manager.getManager().gpsLocation.address = fullAddress;
            Manager.getManager().gpsLocation.shortAddress = street;
            Manager.getManager().gpsLocation.city = city;
            Manager.getManager().gpsLocation.latitude = latitude;
            Manager.getManager().gpsLocation.longitude = longitude;
            Manager.getManager().gpsLocation.number = number;
        }
    }


    /**
     * A flexible update downloads in the background; when the DOWNLOADED state arrives,
     * completeUpdate installs it and restarts the app.
     */
    private final InstallStateUpdatedListener installStateUpdatedListener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            appUpdateManager.completeUpdate();
        }
    };
}
