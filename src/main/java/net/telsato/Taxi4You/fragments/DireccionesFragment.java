/*
 * Runs the address-entry screen: origin and destination fields over a map that cannot be moved by
 * touch, a slide-in drawer menu and a phone-assistance dialog. All of it reads and writes the
 * shared state held by the Manager singleton. onCreateView asks SidusHelper to reverse-geocode the
 * current or default position, styles the views and wires listeners. onMapReady later places the
 * markers and, when both ends exist, asks CercaliaHelper for a route that comes back in
 * refreshRecorrido. The accept button requests a price whose answer in refreshRoutePrice either
 * moves on to service options or opens the message modal.
 */
package net.telsato.Taxi4You.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.SidusRoutePriceEntity;
import net.telsato.Taxi4You.tools.CercaliaHelper;
import net.telsato.Taxi4You.tools.Rotate3dAnimation;
import net.telsato.Taxi4You.tools.SidusHelper;

import org.json.JSONException;

/**
 * Acts as its own callback for four async sources: route points (refreshRecorrido), map readiness
 * (onMapReady), reverse geocoding (getStreet) and route pricing (refreshRoutePrice). Those
 * callbacks therefore touch the views and map fields set up here.
 */
public class DireccionesFragment extends Fragment implements CercaliaHelper.SyncRecorridoListener, OnMapReadyCallback, SidusHelper.SyncAppGetStreetFromGPS, SidusHelper.SyncRoutePriceListener {
    /**
     * Built in code in onViewCreated and set back to null in onDestroyView, so each lifecycle
     * forward below checks it for null first.
     */
    private MapView mw;
    /**
     * Assigned only in onMapReady. Until the map arrives, the clear-icon listeners have no map to
     * clear or move.
     */
    private GoogleMap map;
    /**
     * Set whenever an origin or destination marker is added. onMapReady requests a route only when
     * both are non-null.
     */
    private Marker origenMarker = null;
    private Marker destinoMarker = null;

    private Button acceptButton;
    private TextInputLayout origen, destino;
    private ImageButton origen_map, destino_map;
    private FrameLayout modal, drawer;
    private View drawer_layout;
    private Button confirmar;
    private CircularProgressIndicator loadingSpinner;
    private ConstraintLayout loadingWindow, asistenciaWindow;
    private CardView mapHolder;
    private TextView textoModal, confirmationTitle, tlf;
    private Button drawer_button, asistencia_cancel, asistencia_call;
    private Context contexto;
    private ImageView logo, logo_image;

    /**
     * Default shadow colour and elevation of the map card, captured in onViewCreated before any
     * highlight. Clearing a field restores them, while a shown marker raises the elevation to 2.5
     * times this value.
     */
    private int mapHolderShadow;
    private float cardElevation;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The drawer slide currently in progress. openDrawer ignores taps until it has ended, so a
     * second tap cannot start an opposite slide halfway through.
     */
    private Animation animation;

    /**
     * Starts true so the accept button does nothing until startCounter's 500 ms timer clears it.
     * It is set again while a price request runs and cleared in refreshRoutePrice.
     */
    private boolean loading = true;
    /**
     * Guards the navigations that check it, so only the first of them fires for this instance.
     * This class only ever sets it to true.
     */
    private boolean next = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the view setup, helper calls and drawable lookups made later in this fragment.
        contexto = context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_direcciones_v2, container, false);

        // The recorded position is used only with location permission and both coordinates
        // non-zero. Otherwise the central's default coordinates are parsed from their strings, and
        // a non-numeric value makes parseDouble throw. The answer arrives in getStreet tagged
        // "GPS". This check uses the permission value stored before the recheck further down in
        // this method.
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED &&
                Manager.getManager().gpsLocation.latitude != 0 &&
                Manager.getManager().gpsLocation.longitude != 0) {
            SidusHelper.AppGetStreetFromGPS(contexto, Manager.getManager().gpsLocation.latitude, Manager.getManager().gpsLocation.longitude, "GPS", this);
        } else {
            SidusHelper.AppGetStreetFromGPS(contexto,
                    Double.parseDouble(Manager.getManager().central.defaultLatitude),
                    Double.parseDouble(Manager.getManager().central.defaultLongitude),
                    "GPS", this
            );
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(contexto);

        acceptButton = view.findViewById(R.id.acceptButton);
        origen = view.findViewById(R.id.origenIL);
        destino = view.findViewById(R.id.destinoIL);
        origen_map = view.findViewById(R.id.origen_map);
        destino_map = view.findViewById(R.id.destino_map);
        modal = view.findViewById(R.id.modal);
        confirmar = view.findViewById(R.id.confirmar);
        loadingSpinner = view.findViewById(R.id.loadingSpinner);
        textoModal = view.findViewById(R.id.confirmationText);
        loadingWindow = view.findViewById(R.id.loading);
        confirmationTitle = view.findViewById(R.id.confirmationTitle);
        logo = view.findViewById(R.id.logo);
        drawer_button = view.findViewById(R.id.drawer_button);
        drawer = view.findViewById(R.id.drawer);
        drawer_layout = view.findViewById(R.id.drawer_layout);

        boolean promotions = false;
        // Promotions show only when the extra configuration exists, has the key and holds true. A
        // JSONException, such as a value that is not a boolean, is rethrown unchecked and aborts
        // view creation.
        try {
            promotions = Manager.getManager().additionalConfiguration != null && Manager.getManager().additionalConfiguration.has("promotions") && Manager.getManager().additionalConfiguration.getBoolean("promotions");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The menu entry and its divider are shown or hidden together.
        drawer_layout.findViewById(R.id.promociones).setVisibility(promotions ? View.VISIBLE : View.GONE);
        drawer_layout.findViewById(R.id.promociones_divider).setVisibility(promotions ? View.VISIBLE : View.GONE);

        tlf = view.findViewById(R.id.tlfDrawer);
        asistenciaWindow = view.findViewById(R.id.asistenciaDrawer);
        asistencia_cancel = view.findViewById(R.id.asistencia_cancelar_drawer);
        asistencia_call = view.findViewById(R.id.asistencia_llamar_drawer);

        // The drawer starts open only when the arguments carry "drawer" set to true. The button
        // then shows the cross icon, matching what openDrawer sets when it opens the drawer.
        if (getArguments() != null) {
            if (getArguments().containsKey("drawer") && getArguments().getBoolean("drawer", false)) {
                drawer.setVisibility(View.VISIBLE);
                ((MaterialButton) drawer_button).setIcon(contexto.getDrawable(R.drawable.cross));
            } else drawer.setVisibility(View.GONE);
        } else {
            drawer.setVisibility(View.GONE);
        }

        // Captured before any tinting so the clear-icon listeners can put the neutral hint colour
        // back.
        ColorStateList defaultHintTextColor = origen.getDefaultHintTextColor();
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));

        confirmationTitle.setTextColor(Manager.getManager().colors.getMainColorList());
        logo.setImageBitmap(Manager.getManager().central.logoBitmap);
        drawer_button.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

        // Makes the loading logo wobble continuously: each 300 ms pass runs linearly and the next
        // one runs in reverse, with no end.
        Rotate3dAnimation rotation = new Rotate3dAnimation(-5, 5, 250.f, 125, 0.5f, false);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(300);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.REVERSE);
        logo.startAnimation(rotation);

        // The menu button and the drawer area itself both toggle the drawer through openDrawer.
        drawer_button.setOnClickListener(view1 -> openDrawer());
        drawer.setOnClickListener(view1 -> openDrawer());

        asistenciaWindow.setVisibility(View.GONE);
        asistencia_cancel.setOnClickListener(view1 -> asistenciaWindow.setVisibility(View.GONE));
        asistencia_call.setBackgroundColor(Manager.getManager().colors.getMainColorList().getDefaultColor());
        // A call is placed only when the stored CALL value is granted. Without it the tap does
        // nothing, and the menu handler below hides this button and shows the number instead.
        // ACTION_CALL dials directly, which is why the permission matters.
        asistencia_call.setOnClickListener(view1 -> {
            if (Manager.getManager().permissions.CALL == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Manager.getManager().central.contactPhone));
                asistenciaWindow.setVisibility(View.GONE);
                getActivity().startActivity(intent);
            }
        });

        TextView logoTitle = drawer.findViewById(R.id.logo_description);
        logoTitle.setText(Manager.getManager().central.logoDescription);
        logoTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        logo_image = view.findViewById(R.id.logo_image);
        // Uses the cached logo bitmap or downloads it from the central's logo URL.
        setLogo();

        drawer.findViewById(R.id.perfil).setOnClickListener(
                menusView -> {
                    // Tells the profile screen it was opened from the drawer. The drawer menu
                    // navigations do not check the next flag.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromDrawer", true);
                    NavHostFragment.findNavController(DireccionesFragment.this).navigate(R.id.action_direccionesFragment_to_profile, bundle);
                }
        );

        drawer_layout.findViewById(R.id.promociones).setOnClickListener(
                menusView -> NavHostFragment.findNavController(DireccionesFragment.this).navigate(R.id.promotionsListFragment)
        );

        drawer.findViewById(R.id.servicios_programados).setOnClickListener(
                menusView -> {
                    NavHostFragment.findNavController(DireccionesFragment.this).navigate(R.id.action_direccionesFragment_to_programmedServicesFragment);
                }
        );

        drawer.findViewById(R.id.historial_reservas).setOnClickListener(
                menusView -> {
                    NavHostFragment.findNavController(DireccionesFragment.this).navigate(R.id.action_direccionesFragment_to_historyServicesFragment);
                }
        );

        drawer.findViewById(R.id.asistencia_telefonica).setOnClickListener(menusView -> {
            // Without the call permission the number is shown as text and the call button is
            // hidden.
            if (Manager.getManager().permissions.CALL == PackageManager.PERMISSION_DENIED) {
                tlf.setText(Manager.getManager().central.contactPhone);
                tlf.setVisibility(View.VISIBLE);
                asistencia_call.setVisibility(View.GONE);
            }
            asistenciaWindow.setVisibility(View.VISIBLE);
        });

        ((TextView) drawer.findViewById(R.id.versionText)).setText("v4.0.2");

        // Location counts as allowed only if neither the fine nor the coarse permission is denied,
        // in which case the fine result is stored. Any denial stores DENIED. Later checks in this
        // fragment and onMapReady read this stored value.
        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED
                && ActivityCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            Manager.getManager().permissions.LOCATION = ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION);
        } else Manager.getManager().permissions.LOCATION = PackageManager.PERMISSION_DENIED;

        // The stored CALL value drives both the assistance menu entry and the call button.
        Manager.getManager().permissions.CALL = ActivityCompat.checkSelfPermission(contexto, Manifest.permission.CALL_PHONE);

        // Sets up the shared toolbar for this screen: title, back arrow, no extra buttons, and a
        // back tap that runs goBack like the system back press.
        Manager.getManager().toolbar.show(getString(R.string.Addresses_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(view1 -> goBack());

        // When the user has programmed services and checkCloserProgrammed reports true, the screen
        // jumps straight to the countdown. Setting next also blocks the other guarded navigations
        // afterwards.
        if (Manager.getManager().user.programmedServices.size() > 0 && Manager.getManager().checkCloserProgrammed() && !next) {
            next = true;
            NavHostFragment.findNavController(DireccionesFragment.this).navigate(R.id.action_direccionesFragment_to_serviceCountdown);
        }

        loadingWindow.setVisibility(View.GONE);

        // Clears the loading flag after 500 ms, so taps arriving while the screen is still
        // appearing are ignored.
        startCounter();

        acceptButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        acceptButton.setOnClickListener(view1 -> {
            // Ignores taps during the startup delay and while a price request is pending, so only
            // one request is sent at a time.
            if (loading)
                return;

            // An empty origin field opens the modal with a message and sends no request. The
            // destination is not checked here.
            if (origen.getEditText().getText().length() == 0) {
                textoModal.setText(getString(R.string.AddressesModal_NoOrigin));
                modal.setVisibility(View.VISIBLE);
                return;
            }

            loading = true;

            // Removes the toolbar navigation icon while the request runs. refreshRoutePrice puts
            // an icon back on its error paths.
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(null);

            loadingWindow.setVisibility(View.VISIBLE);

            // Coordinates come from the shared addresses rather than the text fields. The price
            // answer is delivered to refreshRoutePrice.
            LatLng origenPrice = new LatLng(
                    Manager.getManager().origenAddress.latitude, Manager.getManager().origenAddress.longitude
            );
            LatLng destinoPrice = new LatLng(
                    Manager.getManager().destinationAddress.latitude, Manager.getManager().destinationAddress.longitude
            );
            SidusHelper.GetRoutePrice(contexto, origenPrice, destinoPrice, null, 0, this);
        });

        confirmar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // The modal's button only closes it. Modal text is set by whichever path opened it.
        confirmar.setOnClickListener(view1 -> modal.setVisibility(View.GONE));

        // The side buttons open the map picker (returnToMap true), while tapping the text fields
        // further down opens the text search.
        origen_map.setOnClickListener(view1 -> {
            searchAddress("Origen", true, Manager.getManager().origenAddress);
        });
        destino_map.setOnClickListener(view1 -> {
            searchAddress("Destino", true, Manager.getManager().destinationAddress);
        });

        // Clearing the origin resets it in Manager and wipes every marker and route line from the
        // map. A valid destination marker is then redrawn and centred at zoom 16, otherwise the
        // camera goes to the GPS or default centre at zoom 12 and the card's default shadow
        // returns. In the destination branch the card's shadow and elevation are left as they
        // were.
        origen.setEndIconOnClickListener(view1 -> {
            Manager.getManager().origenAddress.reset();
            map.clear();

            if (Manager.getManager().destinationAddress != null && Manager.getManager().destinationAddress.longitude != 0
                    && Manager.getManager().destinationAddress.longitude != 0 && !Manager.getManager().destinationAddress.address.isEmpty()) {
                destinoMarker = map.addMarker(new MarkerOptions()
                        .position(new com.google.android.gms.maps.model.LatLng(Manager.getManager().destinationAddress.latitude, Manager.getManager().destinationAddress.longitude))
                        .title("destino")
                        .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.goal_marker), Color.parseColor(Manager.getManager().colors.aux2Color))))
                );

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(destinoMarker.getPosition(), 16));
            } else {
                // Only the stored permission is checked here, not whether the recorded coordinates
                // are zero.
                if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Manager.getManager().gpsLocation.latitude, Manager.getManager().gpsLocation.longitude), 12));
                else
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Double.parseDouble(Manager.getManager().central.defaultLatitude), Double.parseDouble(Manager.getManager().central.defaultLongitude)), 12));

                mapHolder.setOutlineSpotShadowColor(mapHolderShadow);
                mapHolder.setCardElevation(cardElevation);
            }

            // Restores the neutral hint and shows the reset address text. refreshTextInput hides
            // the clear icon when that text is empty.
            origen.setDefaultHintTextColor(defaultHintTextColor);
            refreshTextInput(origen, Manager.getManager().origenAddress.address);
        });

        // Mirrors the origin clear. Here a surviving origin marker also gets the aux1 shadow and
        // 2.5 times elevation, and the fallback restores the default card look.
        destino.setEndIconOnClickListener(view1 -> {
            Manager.getManager().destinationAddress.reset();
            map.clear();

            if (Manager.getManager().origenAddress != null && Manager.getManager().origenAddress.longitude != 0
                    && Manager.getManager().origenAddress.longitude != 0 && !Manager.getManager().origenAddress.address.isEmpty()) {
                origenMarker = map.addMarker(new MarkerOptions()
                        .position(new com.google.android.gms.maps.model.LatLng(Manager.getManager().origenAddress.latitude, Manager.getManager().origenAddress.longitude))
                        .title("origen")
                        .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.person_marker), Color.parseColor(Manager.getManager().colors.aux1Color))))
                );

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(origenMarker.getPosition(), 16));

                mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux1Color));
                mapHolder.setCardElevation(cardElevation * 2.5f);
            } else {
                mapHolder.setOutlineSpotShadowColor(mapHolderShadow);
                mapHolder.setCardElevation(cardElevation);

                if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Manager.getManager().gpsLocation.latitude, Manager.getManager().gpsLocation.longitude), 12));
                else
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(Double.parseDouble(Manager.getManager().central.defaultLatitude), Double.parseDouble(Manager.getManager().central.defaultLongitude)), 12));
            }

            destino.setDefaultHintTextColor(defaultHintTextColor);
            refreshTextInput(destino, Manager.getManager().destinationAddress.address);
        });

        // Origin controls are tinted with aux1 and destination controls with aux2, matching the
        // marker colours used on the map.
        destino_map.setBackgroundTintList(Manager.getManager().colors.getAux2ColorList());
        origen_map.setBackgroundTintList(Manager.getManager().colors.getAux1ColorList());

        destino.setBoxStrokeColorStateList(Manager.getManager().colors.getAux2ColorList());
        origen.setBoxStrokeColorStateList(Manager.getManager().colors.getAux1ColorList());

        destino.setEndIconTintList(Manager.getManager().colors.getAux2ColorList());
        origen.setEndIconTintList(Manager.getManager().colors.getAux1ColorList());

        modal.setVisibility(View.GONE);

        // Field text is the short address plus ", number" when the number is non-empty and does
        // not contain "-1". For example, "Main St" with number "12" gives "Main St, 12", while
        // number "-1" gives "Main St".
        refreshTextInput(origen, Manager.getManager().origenAddress.shortAddress +
                (!Manager.getManager().origenAddress.number.isEmpty() && !Manager.getManager().origenAddress.number.contains("-1") ? ", " + Manager.getManager().origenAddress.number : "")
        );
        refreshTextInput(destino, Manager.getManager().destinationAddress.shortAddress +
                (!Manager.getManager().destinationAddress.number.isEmpty() && !Manager.getManager().destinationAddress.number.contains("-1") ? ", " + Manager.getManager().destinationAddress.number : "")
        );

        // A filled address gets its side's accent hint colour. Empty ones keep the default hint
        // colour.
        if (!Manager.getManager().destinationAddress.shortAddress.isEmpty())
            destino.setDefaultHintTextColor(Manager.getManager().colors.getAux2ColorList());

        if (!Manager.getManager().origenAddress.shortAddress.isEmpty())
            origen.setDefaultHintTextColor(Manager.getManager().colors.getAux1ColorList());

        // Tapping a field opens the text search (returnToMap false), so no address JSON is passed.
        origen.getEditText().setOnClickListener(view1 -> {
            searchAddress("Origen", false, Manager.getManager().origenAddress);
        });

        destino.getEditText().setOnClickListener(view1 -> {
            searchAddress("Destino", false, Manager.getManager().destinationAddress);
        });

        return view;
    }

    /**
     * A cached bitmap is shown immediately. Otherwise DownloadImageTask fetches the logo and
     * caches it for later calls.
     */
    void setLogo() {
        if (Manager.getManager().central.logoBitmap != null) {
            logo_image.setImageBitmap(Manager.getManager().central.logoBitmap);
        } else {
            new DownloadImageTask(logo_image).execute(Manager.getManager().central.logoUrl);
        }
    }

    /**
     * Shows the clear icon only when there is text to clear. newText must be non-null because
     * isEmpty is called on it.
     */
    private void refreshTextInput(TextInputLayout textInput, String newText) {
        textInput.getEditText().setText(newText);
        textInput.setEndIconVisible(!newText.isEmpty());
    }

    private void openDrawer() {
        // Taps during a running slide are ignored.
        if (this.animation != null && !this.animation.hasEnded()) return;

        // Opening makes the drawer visible first and slides its content in from 750 px to the
        // left. fillAfter keeps the content at its end position.
        if (drawer.getVisibility() == View.GONE) {
            ((MaterialButton) drawer_button).setIcon(contexto.getDrawable(R.drawable.cross));
            drawer.setVisibility(View.VISIBLE);

            this.animation = new TranslateAnimation(-750, 0, 0, 0);
            this.animation.setDuration(250);
            this.animation.setFillAfter(true);
            drawer_layout.startAnimation(this.animation);
        } else {
            ((MaterialButton) drawer_button).setIcon(contexto.getDrawable(R.drawable.hamburger));

            this.animation = new TranslateAnimation(0, -750, 0, 0);
            this.animation.setDuration(250);
            this.animation.setFillAfter(true);
            drawer_layout.startAnimation(this.animation);

            this.animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    drawer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the arguments for the search screens: tag, target screen, and, for the map picker
     * with a non-empty address, the address as Gson JSON. Navigation happens only if no guarded
     * navigation has fired yet.
     */
    private void searchAddress(String tag, boolean returnToMap, Address address) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putBoolean("returnToMap", returnToMap);

        if(returnToMap && !address.address.isEmpty()) {
            Gson gson = new Gson();
            bundle.putString("address", gson.toJson(address));
        }

        if (!next) {
            next = true;
            NavHostFragment.findNavController(DireccionesFragment.this).navigate(returnToMap ? R.id.action_direccionesFragment_to_direccionMapaFragment : R.id.action_direccionesFragment_to_direccionFragment, bundle);
        }
    }

    /**
     * Used by both the toolbar back arrow and the system back button: it resets all shared Manager
     * state and finishes the activity rather than popping the navigation stack.
     */
    private void goBack() {
        Manager.getManager().reset();
        getActivity().finish();
    }

    private void startCounter() {
        // A single 500 ms interval, so onFinish runs once and onTick does no work.
        new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                loading = false;
            }
        }.start();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every gesture is disabled, so the map is display-only and moves only through the camera
        // calls in this class.
        GoogleMapOptions options = new GoogleMapOptions();
        options.useViewLifecycleInFragment(true);
        options.tiltGesturesEnabled(false);
        options.zoomGesturesEnabled(false);
        options.scrollGesturesEnabled(false);
        options.rotateGesturesEnabled(false);

        // The MapView is created in code and inserted at index 0, placing it beneath the card's
        // other children.
        mw = new MapView(contexto, options);
        mapHolder = view.findViewById(R.id.map);
        mapHolder.addView(mw, 0);

        // Read before onMapReady can change the card, so these are the layout's original values.
        mapHolderShadow = mapHolder.getOutlineSpotShadowColor();
        cardElevation = mapHolder.getCardElevation();

        // onMapReady fires later with the map. The MapView also needs onCreate and the lifecycle
        // forwards below before it shows anything.
        mw.getMapAsync(this);
        mw.onCreate(savedInstanceState);

        // Tied to the view lifecycle so the callback is removed together with this view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    /**
     * SRC_IN keeps each pixel's alpha from the source and replaces its colour, so a marker shape
     * on a transparent background becomes a solid shape of the given colour with the same outline.
     * The result is a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    // FORM MAPS
    @Override
    public void onStart() {
        super.onStart();
        // MapView needs the host's lifecycle events forwarded. The null checks cover the time
        // before onViewCreated and after onDestroyView.
        if (mw != null) mw.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mw != null) mw.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mw != null) mw.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mw != null) mw.onStop();
    }

    /** Each view builds its own MapView, so it is destroyed with its view. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mw != null) mw.onDestroy();
        mw = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mw != null) mw.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mw != null) mw.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mw != null) mw.onLowMemory();
    }

    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {
        map = googleMap;
        // Returning true consumes marker taps, so the map shows no info window and does not
        // recentre on the marker.
        googleMap.setOnMarkerClickListener(marker -> true);
        // 250 px of bottom padding shifts the map's effective centre upward, clear of the controls
        // drawn over the bottom of the card.
        map.setPadding(0, 0, 0, 250);

        com.google.android.gms.maps.model.LatLng latLng = null;
        // Unlike onCreateView, this accepts the recorded position when either coordinate is
        // non-zero.
        if (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED && (Manager.getManager().gpsLocation.latitude != 0 || Manager.getManager().gpsLocation.longitude != 0))
            latLng = new com.google.android.gms.maps.model.LatLng(Manager.getManager().gpsLocation.latitude, Manager.getManager().gpsLocation.longitude);
        else {
            System.out.println(Manager.getManager().central.defaultLatitude);
            latLng = new com.google.android.gms.maps.model.LatLng(Double.parseDouble(Manager.getManager().central.defaultLatitude), Double.parseDouble(Manager.getManager().central.defaultLongitude));
        }

        com.google.android.gms.maps.model.LatLng singleCameraCenter = null;

        // The origin marker is tinted aux1. Its position becomes the single-marker camera centre,
        // and the card takes the aux1 shadow.
        if (Manager.getManager().origenAddress != null && Manager.getManager().origenAddress.longitude != 0
                && Manager.getManager().origenAddress.longitude != 0 && !Manager.getManager().origenAddress.address.isEmpty()) {
            origenMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new com.google.android.gms.maps.model.LatLng(Manager.getManager().origenAddress.latitude, Manager.getManager().origenAddress.longitude))
                    .title("origen")
                    .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.person_marker), Color.parseColor(Manager.getManager().colors.aux1Color))))
            );

            singleCameraCenter = origenMarker.getPosition();
            mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux1Color));
            mapHolder.setCardElevation(cardElevation * 2.5f);
        }

        // Processed after the origin, so when both exist the destination's position and aux2
        // shadow win, until the two-marker branch below replaces the camera.
        if (Manager.getManager().destinationAddress != null && Manager.getManager().destinationAddress.longitude != 0
                && Manager.getManager().destinationAddress.longitude != 0 && !Manager.getManager().destinationAddress.address.isEmpty()) {
            destinoMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new com.google.android.gms.maps.model.LatLng(Manager.getManager().destinationAddress.latitude, Manager.getManager().destinationAddress.longitude))
                    .title("destino")
                    .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.goal_marker), Color.parseColor(Manager.getManager().colors.aux2Color))))
            );

            singleCameraCenter = destinoMarker.getPosition();
            mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux2Color));
            mapHolder.setCardElevation(cardElevation * 2.5f);
        }

        // With both markers, a route is requested and the camera centres on the midpoint at zoom
        // 12. For example, (41.60, -0.90) and (41.70, -0.80) give (41.65, -0.85). refreshRecorrido
        // later refits the camera to the route.
        if (origenMarker != null && destinoMarker != null) {
            CercaliaHelper.CercaliaPedirRecorrido(contexto, origenMarker.getPosition(), destinoMarker.getPosition(), "Check", this);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new com.google.android.gms.maps.model.LatLng(
                            (origenMarker.getPosition().latitude + destinoMarker.getPosition().latitude) / 2,
                            (origenMarker.getPosition().longitude + destinoMarker.getPosition().longitude) / 2
                    )
                    , 12));

        } else if (singleCameraCenter != null) {
            // A single marker first shows the wider zoom 12 view, then 250 ms later zooms to 16 on
            // that marker.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

            com.google.android.gms.maps.model.LatLng finalSingleCameraCenter = singleCameraCenter;
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(finalSingleCameraCenter, 16));
                        }
                    }, 250);
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        }
    }
    // FORM MAPS ENDS

    @Override
    public void refreshRecorrido(String tag, List<com.google.android.gms.maps.model.LatLng> puntos) {
        // An empty point list leaves the map unchanged. Otherwise the route is drawn in the main
        // colour at width 9, and the camera fits the bounds of all points with 150 px padding.
        if (puntos.size() > 0) {
            PolylineOptions polylineOptions = new PolylineOptions().addAll(puntos).color(Color.parseColor(Manager.getManager().colors.mainColor)).width(9);
            map.addPolyline(polylineOptions);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            puntos.forEach((puntoRecorrido) -> {
                builder.include(puntoRecorrido);
            });
            LatLngBounds bounds = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }
    }

    @Override
    public void getStreet(String tag, String streetAddress, String shortAddress, Double latitude, Double longitude, String city, String number) {
        // Returns early only when every argument is null. With other nulls, the tag check and the
        // assignments below proceed.
        if (tag == null && streetAddress == null && shortAddress == null && city == null && latitude == null && longitude == null && number == null)
            return;

        // Only "GPS" answers are stored, and they overwrite the recorded position with the
        // coordinates the geocoder returned.
        if (tag.equalsIgnoreCase("GPS")) {
            Manager.getManager().gpsLocation.address = streetAddress;
            Manager.getManager().gpsLocation.shortAddress = shortAddress;
            Manager.getManager().gpsLocation.city = city;
            Manager.getManager().gpsLocation.latitude = latitude;
            Manager.getManager().gpsLocation.longitude = longitude;
            Manager.getManager().gpsLocation.number = number;
        }
    }

    @Override
    public void refreshRoutePrice(SidusRoutePriceEntity sidusRoutePriceEntity) {

        // Cleared first so the accept button works again on every outcome.
        loading = false;

        // A null result is treated as a connection error: the overlay closes and a back icon is
        // restored.
        if (sidusRoutePriceEntity == null) {
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));

            loadingWindow.setVisibility(View.GONE);
            textoModal.setText(getString(R.string.ErrorConnection_Code));
            modal.setVisibility(View.VISIBLE);

            return;
        }

        switch (sidusRoutePriceEntity._state) {
            // State 1 passes the whole price entity as JSON under "price" to the service options
            // screen. The overlay stays visible and the toolbar icon stays removed until that
            // navigation happens.
            case 1:
                Bundle bundle = new Bundle();
                Gson gson = new Gson();
                bundle.putString("price", gson.toJson(sidusRoutePriceEntity));

                if (!next) {
                    next = true;
                    NavHostFragment.findNavController(DireccionesFragment.this).navigate(R.id.action_direccionesFragment_to_opcionesServicioFragment, bundle);
                }
                break;
            case 2:
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));

                loadingWindow.setVisibility(View.GONE);
                // The message is tried as a string resource name. When getId gives 0, the raw
                // message is shown instead.
                int stringId = Manager.getId(sidusRoutePriceEntity._message, R.string.class);
                textoModal.setText(stringId != 0 ? getString(stringId) : sidusRoutePriceEntity._message);
                modal.setVisibility(View.VISIBLE);
                break;
            // State 3 and any unknown state show the generic connection error.
            case 3:
            default:
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));

                loadingWindow.setVisibility(View.GONE);
                textoModal.setText(getString(R.string.ErrorConnection_Code));
                modal.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fetches the first URL's image on a background thread and hands it to the given ImageView on
     * the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap logo = null;
            // Any failure is only logged, so the result is null.
            try {
                InputStream in = new URL(urldisplay).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            // The result is cached even when null, and a null cache makes the next setLogo call
            // download again.
            Manager.getManager().central.logoBitmap = result;
            bmImage.setImageBitmap(result);
        }
    }
}
