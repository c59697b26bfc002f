/*
 * Shows a live taxi ride on a map and works out the ride's phase from polled taxi positions. Once
 * the map is ready, a runnable asks SidusHelper for the taxi position every 10 seconds. Each reply
 * reaches getTaxi, which stores currentPosition and calls checkStatus. checkStatus moves estado
 * between LOADING, TO_ORIGIN, PICKING, TO_DESTINATION and STOPPING by great-circle distances, then
 * getTaxi updates labels, markers, the route polyline and the camera. Some reply states stop
 * polling and show a rating window, with an optional ad, or the cancelledWindow; confirming either
 * calls GetAppServices, and refreshAppServices then navigates to the addresses screen.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.entities.SidusAppServicesEntity;
import net.telsato.Taxi4You.entities.SidusAppTaxiEntity;
import net.telsato.Taxi4You.tools.CercaliaHelper;
import net.telsato.Taxi4You.tools.SidusHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the listener for route, taxi-position and service-list callbacks and for map readiness,
 * so all replies come back into this one instance and its shared fields.
 */
public class RecorridoFragment extends Fragment implements CercaliaHelper.SyncRecorridoListener, SidusHelper.SyncAppAskForTaxiListener, OnMapReadyCallback, SidusHelper.SyncAppServicesListener {

    /**
     * Runs both the 10-second polling runnable and the 250 ms animation runnable; onDestroy clears
     * everything posted here.
     */
    final Handler handler = new Handler();
    final Handler handlerImages = new Handler();
    Marker taxiMarker = null;
    Marker originMarker = null;
    Marker destinationMarker = null;
    ArrayList<Double> distanceToOriginList = new ArrayList<>();
    /**
     * loadingNext is set by the first tap on any closing button, so later taps return early and
     * updateServices runs once.
     */
    private boolean forceUpdateAtTaxi = false;
    private boolean firstLoad = false;
    private boolean pickedUp = false;
    private boolean directionCalculated = false;
    private boolean loadingNext = false;
    /**
     * Both runnables are built in onMapReady, so they are null until the map exists.
     */
    private Runnable runnable = null, runnableImagenes = null;
    private MapView mw;
    private GoogleMap map;
    /**
     * Reference point for the LOADING movement tests in checkStatus; it is taken on the first
     * LOADING check and taken again when STOPPING falls back to LOADING.
     */
    private LatLng initialPosition = null;
    private LatLng currentPosition = null;
    /**
     * Current ride phase; onCreateView starts it at TO_ORIGIN when the firstLoad argument is true,
     * else at LOADING.
     */
    private Status estado;
    private Context contexto;
    private TextView distancia, precio, nombre, coche, puerta, resumen, kilometro, tituloDetalles;
    private LinearLayout detalles;
    private Button button, cancelledConfirm, alertConfirm;
    private CardView botonDetalles;
    private RatingBar ratingBar;
    private EditText comentarios;
    private ConstraintLayout rateWindow, alertWindow, animacion, cancelledWindow;
    private LinearLayout noadid;
    private ImageView persona, taxi, flecha, adid;
    private TextView tituloAlert, textoAlert;
    private Button rateNo, rateYes;
    /**
     * False while the ad view is showing; once true, the next rateYes tap sends the rating instead
     * of switching views.
     */
    private boolean rating;
    /**
     * Bitmask compared with each ad's "constraint" value in showRatingWindow.
     */
    private int constraints;
    private boolean hasDestination = false;
    /**
     * When true, the route in the current reply is not drawn, and TO_DESTINATION asks for a new
     * position instead of placing the goal marker; getTaxi resets it after each handled reply.
     */
    private boolean uncertainPath = false;
    /**
     * Scales every distance threshold in checkStatus; at 1.0 the pickup radius is 0.1 km, so 100
     * m.
     */
    private float MULTIPLICADOR_RECOGIDA = 1.0f;
    /**
     * Step of the 12-step animation cycle, from 0 to 11.
     */
    private int animacionIconIndex = 0;
    private int[] framesPicking = {R.drawable.animacion_persona_0, R.drawable.animacion_persona_1, R.drawable.animacion_persona_2, R.drawable.animacion_persona_3, R.drawable.animacion_persona_4, R.drawable.animacion_persona_5, R.drawable.animacion_persona_6};
    private int[] framesStopping = {R.drawable.animacion_taxi_0, R.drawable.animacion_taxi_1, R.drawable.animacion_taxi_2, R.drawable.animacion_taxi_3, R.drawable.animacion_taxi_4, R.drawable.animacion_taxi_5, R.drawable.animacion_taxi_6};
    private float direction = 0.3f;
    private Polyline path;
    private ExpedientEntity expediente;
    private LatLng resource, service;
    /**
     * Expanded and collapsed heights of botonDetalles, measured once in onCreateView and used as
     * slide targets by showDetails.
     */
    private int detailsHeight, resumeHeight;
    private LocationManager locationManager;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Taxi position closest to the origin seen so far while heading there; a large drift away from
     * it lets checkStatus infer a pickup it did not observe.
     */
    private LatLng coordenadaMasCercana;
    private CardView mapHolder;
    /**
     * Original card elevation and shadow colour, saved before any phase changes the shadow so
     * TO_ORIGIN and TO_DESTINATION can restore them.
     */
    private float cardElevation;
    private int mapHolderShadow;

    /**
     * Keeps the context for helper calls, resource lookups and the location client, which are also
     * used from async callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contexto = context;
    }


    /**
     * Binds the views, fills the price line, sets up the button handlers and reads the arguments;
     * the map is added later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View vista = inflater.inflate(R.layout.fragment_recorrido_v2, container, false);

        distancia = vista.findViewById(R.id.Distancia);
        botonDetalles = vista.findViewById(R.id.boton_detalles);
        tituloDetalles = vista.findViewById(R.id.detailsTitle);
        detalles = vista.findViewById(R.id.detalles);
        button = vista.findViewById(R.id.BotonConfirmar);
        precio = vista.findViewById(R.id.Precio);
        nombre = vista.findViewById(R.id.Nombre);
        coche = vista.findViewById(R.id.Coche);
        puerta = vista.findViewById(R.id.Puerta);
        resumen = vista.findViewById(R.id.resumen);
        kilometro = vista.findViewById(R.id.kilometro);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(contexto);
        rateWindow = vista.findViewById(R.id.valoracion);
        rateNo = vista.findViewById(R.id.rate_no);
        rateYes = vista.findViewById(R.id.rate_yes);
        ratingBar = vista.findViewById(R.id.ratingBar);
        comentarios = vista.findViewById(R.id.comentarios);
        cancelledWindow = vista.findViewById(R.id.confirmation);
        cancelledConfirm = vista.findViewById(R.id.confirmar);
        alertWindow = vista.findViewById(R.id.alert);
        alertConfirm = vista.findViewById(R.id.alertButton);
        tituloAlert = vista.findViewById(R.id.alertTitle);
        textoAlert = vista.findViewById(R.id.alertText);
        animacion = vista.findViewById(R.id.animacion);
        persona = vista.findViewById(R.id.persona);
        taxi = vista.findViewById(R.id.coche);
        flecha = vista.findViewById(R.id.flecha);
        adid = vista.findViewById(R.id.adid);
        noadid = vista.findViewById(R.id.noadid);

        ratingBar.setProgressBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        ratingBar.setProgressTintList(Manager.getManager().colors.getMainColorList());
        animacion.setVisibility(View.GONE);

        // Needs at least one immediate service; get(0) throws on an empty list.
        expediente = Manager.getManager().user.immediateServices.get(0);
        constraints = Manager.getManager().user.immediateServices.get(0).constraints;

        rateYes.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        comentarios.setVisibility(View.GONE);
        rateNo.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

        // Mode 1 shows a fixed price and mode 2 a maximum price; any other mode shows an estimate,
        // or hides the line when the amount is 0.0. For example, mode 2 with 12.5 shows the
        // PriceMax label then "12.50€" (String.format uses the default locale, so the separator
        // may be a comma).
        switch (expediente.closedPriceMode) {

            case 1:

                precio.setText(getString(R.string.Price) + ": " + String.format("%.2f", expediente.ammount) + "€");

                break;

            case 2:

                precio.setText(getString(R.string.PriceMax) + ": " + String.format("%.2f", expediente.ammount) + "€");

                break;

            default:

                if (expediente.ammount == 0.0) {

                    precio.setVisibility(View.GONE);

                } else {

                    precio.setText(getString(R.string.EstimatedPriced) + ": " + String.format("%.2f", expediente.ammount) + "€");

                }

                break;

        }

        // Starts expanded, without animation, so the first posted pass can read the full height.
        showDetails(true, false);

        // Runs after layout. The first pass records the expanded height and collapses the panel.
        // Passes repeat until the layout reports a smaller height, which becomes resumeHeight.
        botonDetalles.post(new Runnable() {
            @Override
            public void run() {

                if (detailsHeight == 0) {

                    detailsHeight = botonDetalles.getHeight();

                }

                showDetails(false, false);

                if (botonDetalles.getHeight() < detailsHeight) {

                    resumeHeight = botonDetalles.getHeight();

                } else {

                    botonDetalles.post(this);

                }

            }
        });

        // Expands when the details are hidden and collapses them otherwise, with animation.
        botonDetalles.setOnClickListener(v -> showDetails(detalles.getVisibility() == View.GONE));

        // Leaves the cancellation screen by refreshing the service lists; the navigation happens
        // in refreshAppServices.
        cancelledConfirm.setOnClickListener(v -> {

            if (loadingNext) {

                return;

            }

            loadingNext = true;

            updateServices();

        });

        rateWindow.setVisibility(View.GONE);
        cancelledWindow.setVisibility(View.GONE);
        ratingBar.setRating(5f);
        tituloDetalles.setBackgroundColor(Color.WHITE);

        rateNo.setOnClickListener(v -> {

            if (loadingNext) {

                return;

            }

            loadingNext = true;

            // Replaces the stored origin and destination with fresh Address objects before
            // leaving, so the next screen does not reuse this ride's addresses.
            Manager.getManager().origenAddress = new Address();
            Manager.getManager().destinationAddress = new Address();

            updateServices();

        });

        // While the ad is shown, the first tap switches to the rating view. After that, a tap
        // sends the stars and comment text and then refreshes the services.
        rateYes.setOnClickListener(v -> {

            if (!rating) {

                rating = true;
                noadid.setVisibility(View.VISIBLE);
                adid.setVisibility(View.GONE);
                rateNo.setVisibility(View.VISIBLE);
                rateYes.setText(R.string.FollowModalRate_ButtonYes);

            } else {

                if (loadingNext) {

                    return;

                }

                loadingNext = true;

                Manager.getManager().origenAddress = new Address();
                Manager.getManager().destinationAddress = new Address();
                SidusHelper.AppServiceRating(contexto, ratingBar.getRating(), comentarios.getText().toString());
                updateServices();

            }

        });

        Manager.getManager().toolbar.show(getString(R.string.Follow_NavbarTitle));

        alertWindow.setVisibility(View.GONE);
        alertConfirm.setVisibility(View.GONE);

        // The optional firstLoad argument picks the starting phase, and differentService opens an
        // alert that needs a tap to close.
        if (getArguments() != null) {

            if (getArguments().containsKey("firstLoad")) {

                firstLoad = getArguments().getBoolean("firstLoad");

            }

            if (getArguments().containsKey("differentService") && getArguments().getBoolean("differentService")) {

                tituloAlert.setText(R.string.FollowModalAlert_Title);
                textoAlert.setText(R.string.FollowModalAlert_Text);
                alertWindow.setVisibility(View.VISIBLE);
                // The visible confirm button marks this as a dismissable alert; getTaxi only
                // auto-hides the alert while the confirm button is hidden.
                alertConfirm.setVisibility(View.VISIBLE);

            }

        }

        alertConfirm.setOnClickListener(v -> {

            alertWindow.setVisibility(View.GONE);

        });

        estado = firstLoad ? Status.TO_ORIGIN : Status.LOADING;

        // A destination counts as present when either coordinate is non-zero; (0,0) means no
        // destination.
        if (expediente.dstLongitude != 0.0 || expediente.dstLatitude != 0.0) {

            hasDestination = true;

        }

        return vista;

    }

    /**
     * The reply arrives in refreshAppServices, which always navigates away from this screen.
     */
    private void updateServices() {

        SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, false, this);

    }

    /**
     * Shows the one-line summary exactly when the full details panel is hidden.
     */
    private void updateDetailsText() {

        resumen.setVisibility(detalles.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

    }

    private void showDetails(boolean show) {

        showDetails(show, true);

    }

    /**
     * Sets the panel visibility and slides the card to the stored height; animate is false during
     * the initial measuring, when the heights are not known yet.
     */
    private void showDetails(boolean show, boolean animate) {

        detalles.setVisibility(show ? View.VISIBLE : View.GONE);
        botonDetalles.setBackgroundColor(Manager.getManager().colors.getMainColorList().getDefaultColor());

        updateDetailsText();

        resumen.setVisibility(show ? View.GONE : View.VISIBLE);

        if (animate) {

            if (show) {

                Manager.getManager().slideView(botonDetalles, botonDetalles.getHeight(), detailsHeight);

            } else {

                Manager.getManager().slideView(botonDetalles, botonDetalles.getHeight(), resumeHeight);

            }

        }

    }

    /**
     * The MapView is created in code, so each lifecycle callback forwards to it once onViewCreated
     * has set mw.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (mw != null) {

            mw.onStart();

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        if (mw != null) {

            mw.onResume();

        }

    }

    @Override
    public void onPause() {

        super.onPause();

        if (mw != null) {

            mw.onPause();

        }

    }

    @Override
    public void onStop() {

        super.onStop();

        if (mw != null) {

            mw.onStop();

        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (mw != null) {

            mw.onDestroy();

        }

        // Drops both pending runnables so no poll or animation frame touches destroyed views.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mw != null) {

            mw.onSaveInstanceState(outState);

        }

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        if (mw != null) {

            mw.onLowMemory();

        }

    }

    /**
     * Locks all map gestures and swallows marker clicks (returning true skips the default marker
     * behaviour), then starts polling.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setOnMarkerClickListener(marker -> true);
        // Shows the pickup point at zoom 12 until the first position reply arrives.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(expediente.orgLatitude, expediente.orgLongitude), 12));

        // Polls every 10,000 ms and reschedules itself even while the app is in the background,
        // only skipping the request. The coordinates sent are the origin before pickup and the
        // destination afterwards, falling back to the origin when there is none.
        runnable = new Runnable() {

            @Override
            public void run() {

                if (!Manager.getManager().isBackgrounded) {

                    switch (estado) {
                        case LOADING:

                            // The route in a LOADING reply is never drawn, because the target of
                            // the ride is not known yet.
                            uncertainPath = true;

                            SidusHelper.AppAskForTaxiPosition(contexto, expediente.orgLatitude, expediente.orgLongitude, RecorridoFragment.this);

                            break;
                        case TO_ORIGIN:

                            SidusHelper.AppAskForTaxiPosition(contexto, expediente.orgLatitude, expediente.orgLongitude, RecorridoFragment.this);

                            break;
                        case PICKING:
                        case TO_DESTINATION:
                        case STOPPING:
                            if (!hasDestination) {

                                // Without a destination, the reply's route is taken against the
                                // origin, so it is marked as not to be drawn.
                                uncertainPath = true;

                            }

                            SidusHelper.AppAskForTaxiPosition(contexto, hasDestination ? expediente.dstLatitude : expediente.orgLatitude, hasDestination ? expediente.dstLongitude : expediente.orgLongitude, RecorridoFragment.this);

                            break;
                    }

                }

                handler.postDelayed(this, 10000);

            }

        };

        // Each 250 ms frame shows the arrow on steps 3 to 5 and 9 to 11. In PICKING the person
        // slides from -27.5 px (step 0) to 0 (step 11) while the arrow shrinks 1.5% per step, down
        // to 0.835. STOPPING mirrors both through negative scale and slides the person from 0 to
        // -27.5 px.
        runnableImagenes = new Runnable() {

            @Override
            public void run() {

                flecha.setVisibility((animacionIconIndex >= 3 && animacionIconIndex < 6) || (animacionIconIndex >= 9 && animacionIconIndex < 12) ? View.VISIBLE : View.INVISIBLE);

                if (estado == Status.PICKING) {

                    persona.setTranslationX((animacionIconIndex - 11) * 2.5f);
                    persona.setScaleX(1f);
                    flecha.setScaleX(1f - (animacionIconIndex * 0.015f));
                    flecha.setScaleY(1f - (animacionIconIndex * 0.015f));

                    if (animacionIconIndex < 11) {

                        animacionIconIndex++;

                    } else {

                        animacionIconIndex = 0;

                    }

                }

                if (estado == Status.STOPPING) {

                    persona.setTranslationX(-animacionIconIndex * 2.5f);
                    persona.setScaleX(-1f);
                    flecha.setScaleX(-1f + (animacionIconIndex * 0.015f));
                    flecha.setScaleY(-1f + (animacionIconIndex * 0.015f));

                    if (animacionIconIndex < 11) {

                        animacionIconIndex++;

                    } else {

                        animacionIconIndex = 0;

                    }

                }

                handler.postDelayed(this, 250);

            }

        };

        // Polling starts only here, because checkStatus adds markers to map.
        handler.post(runnable);

    }

    /**
     * Needs currentPosition and map set. Distances are great-circle kilometres from
     * distanciaEntreCoordenadas. The thresholds are uneven on purpose: leaving a phase needs more
     * distance than entering it, so GPS jitter near a boundary does not make the phase flap.
     */
    private Status checkStatus() {

        double distanceBetween = distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, expediente.orgLatitude, expediente.orgLongitude);
        double destinationDistanceBetween = 0.0;

        if (estado == Status.TO_ORIGIN || estado == Status.LOADING) {

            // Buscamos el punto más cercano a origen.

            if (coordenadaMasCercana == null || (coordenadaMasCercana != null && distanciaEntreCoordenadas(coordenadaMasCercana.latitude, coordenadaMasCercana.longitude, expediente.orgLatitude, expediente.orgLongitude) > distanceBetween)) {

                // A null value or a closer fix replaces the stored point, so it only ever moves
                // nearer the origin.
                coordenadaMasCercana = currentPosition;

            }

            // Within 0.1 km of the origin the taxi is taken to be picking up the passenger.
            if (distanceBetween < 0.1f * MULTIPLICADOR_RECOGIDA) {

                estado = Status.PICKING;

            }

        }

        // LOADING is also checked here, so a ride first seen near its destination goes straight to
        // STOPPING.
        if ((estado == Status.LOADING || estado == Status.TO_DESTINATION) && hasDestination) {

            destinationDistanceBetween = distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, expediente.dstLatitude, expediente.dstLongitude);

            if (destinationDistanceBetween < 0.1f * MULTIPLICADOR_RECOGIDA) {

                estado = Status.STOPPING;

            }

        }

        if (estado == Status.STOPPING) {

            // Leaving STOPPING needs 0.2 km, twice the entry radius; it falls back to LOADING with
            // a new reference point.
            if (distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, expediente.dstLatitude, expediente.dstLongitude) > 0.2f * MULTIPLICADOR_RECOGIDA) {

                estado = Status.LOADING;
                initialPosition = currentPosition;

            }

        }

        if (estado == Status.LOADING) {

            if (initialPosition == null) {

                initialPosition = currentPosition;

            }

            // A positive value means the taxi has come closer to the origin since initialPosition.
            // Example: it began 1.0 km away and is now 0.75 km away, so 0.25 > 0.2 gives
            // TO_ORIGIN.
            double originMovement = distanciaEntreCoordenadas(initialPosition.latitude, initialPosition.longitude, expediente.orgLatitude, expediente.orgLongitude) - distanceBetween;
            double destinationMovement = hasDestination ? distanciaEntreCoordenadas(initialPosition.latitude, initialPosition.longitude, expediente.dstLatitude, expediente.dstLongitude) - destinationDistanceBetween : 0.0;

            if (originMovement > 0.2f * MULTIPLICADOR_RECOGIDA) {

                estado = Status.TO_ORIGIN;

            } else if ((originMovement < -0.1f * MULTIPLICADOR_RECOGIDA && destinationMovement > 0.1f * MULTIPLICADOR_RECOGIDA) || originMovement < -0.2f * MULTIPLICADOR_RECOGIDA) {

                // The taxi is taken as heading to the destination if it moved more than 0.2 km
                // away from the origin, or more than 0.1 km away while also closing on the
                // destination by more than 0.1 km.
                estado = Status.TO_DESTINATION;

            }

        } else if (estado == Status.PICKING && distanceBetween > 0.125f * MULTIPLICADOR_RECOGIDA) {

            // Leaving PICKING needs 0.125 km from the origin, against 0.1 km to enter it.
            estado = Status.TO_DESTINATION;

        } else if (estado == Status.TO_ORIGIN && coordenadaMasCercana != null && distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, coordenadaMasCercana.latitude, coordenadaMasCercana.longitude) > 0.35f * MULTIPLICADOR_RECOGIDA) {

            // Drift past the closest point counts as a missed pickup when there is no destination,
            // or when that point's distance to the destination minus the drift exceeds 0.35 km.
            // Example: the point is 3 km from the destination and the drift is 0.5 km, so 2.5 >
            // 0.35. The route is then marked uncertain.
            if (!hasDestination || (hasDestination && distanciaEntreCoordenadas(coordenadaMasCercana.latitude, coordenadaMasCercana.longitude, expediente.dstLatitude, expediente.dstLongitude) - distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, coordenadaMasCercana.latitude, coordenadaMasCercana.longitude) > 0.35f * MULTIPLICADOR_RECOGIDA)) {

                uncertainPath = true;
                estado = Status.TO_DESTINATION;

            }

        }

        Bitmap taxi = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.taxi_marker);

        // Outside PICKING and STOPPING the taxi marker must exist, so the TO_ORIGIN and
        // TO_DESTINATION cases below can recolour it without a null check; the overlay animation
        // is stopped and its step reset.
        if (estado != Status.STOPPING && estado != Status.PICKING) {

            if (handler.hasCallbacks(runnableImagenes)) {

                handler.removeCallbacks(runnableImagenes);
                animacion.setVisibility(View.GONE);

            }

            animacionIconIndex = 0;

            if (taxiMarker == null) {

                taxiMarker = map.addMarker(new MarkerOptions()
                        .position(currentPosition)
                        .title("Taxi")
                        .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(taxi, Color.parseColor(Manager.getManager().colors.secondaryColor))))
                );

            } else {

                taxiMarker.setPosition(currentPosition);

            }

        }

        switch (estado) {

            case TO_DESTINATION:

                if (destinationMarker == null && hasDestination) {

                    // With an uncertain route, a new position is requested against the
                    // destination; the marker is added on a later reply whose route is trusted.
                    if (uncertainPath) {

                        SidusHelper.AppAskForTaxiPosition(contexto, expediente.dstLatitude, expediente.dstLongitude, this);

                    } else {

                        Bitmap goal = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.goal_marker);
                        destinationMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(expediente.dstLatitude, expediente.dstLongitude))
                                .title("Taxi")
                                .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(goal, Color.parseColor(Manager.getManager().colors.aux2Color))))
                        );

                    }

                }

                if (originMarker != null) {

                    originMarker.remove();
                    originMarker = null;

                }

                if (!handler.hasCallbacks(runnableImagenes)) {

                    animacion.setVisibility(View.GONE);
                    handler.post(runnableImagenes);

                }

                taxiMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tintBitmap(taxi, Color.parseColor(Manager.getManager().colors.aux1Color))));

                // Follows the taxi at zoom 17.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(taxiMarker.getPosition().latitude, taxiMarker.getPosition().longitude), 17));

                if (handler.hasCallbacks(runnableImagenes)) {

                    handler.removeCallbacks(runnableImagenes);

                }

                break;

            // Shows the pickup animation at the origin instead of the taxi marker. The
            // hasCallbacks check keeps a second post from doubling the frame rate.
            // Handler.hasCallbacks needs API level 29.
            case PICKING:

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(expediente.orgLatitude, expediente.orgLongitude), 17));

                if (taxiMarker != null) {

                    taxiMarker.remove();
                    taxiMarker = null;

                }

                if (!handler.hasCallbacks(runnableImagenes)) {

                    animacion.setVisibility(View.VISIBLE);
                    animacionIconIndex = 0;
                    handler.post(runnableImagenes);

                }

                break;

            // The person marker is created once; the taxi keeps the secondary colour until a later
            // phase recolours it.
            case TO_ORIGIN:

                if (originMarker == null) {

                    Bitmap person = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.person_marker);
                    originMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(expediente.orgLatitude, expediente.orgLongitude))
                            .title("Taxi")
                            .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(person, Color.parseColor(Manager.getManager().colors.aux1Color))))
                    );

                }

                taxiMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tintBitmap(taxi, Color.parseColor(Manager.getManager().colors.secondaryColor))));

                if (handler.hasCallbacks(runnableImagenes)) {

                    animacion.setVisibility(View.GONE);
                    handler.removeCallbacks(runnableImagenes);

                }

                break;

            // The phase is unknown again, so the origin and destination markers are cleared until
            // the taxi's movement decides the phase.
            case LOADING:

                if (originMarker != null) {

                    originMarker.remove();
                    originMarker = null;

                }

                if (destinationMarker != null) {

                    destinationMarker.remove();
                    destinationMarker = null;

                }

                if (handler.hasCallbacks(runnableImagenes)) {

                    handler.removeCallbacks(runnableImagenes);

                }

                break;

            // Same overlay treatment as PICKING, centred on the destination.
            case STOPPING:

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(expediente.dstLatitude, expediente.dstLongitude), 17));

                if (taxiMarker != null) {

                    taxiMarker.remove();
                    taxiMarker = null;

                }

                if (!handler.hasCallbacks(runnableImagenes)) {

                    animacion.setVisibility(View.VISIBLE);
                    animacionIconIndex = 0;
                    handler.post(runnableImagenes);

                }

                break;

            default:

                break;

        }

        return estado;

    }

    /**
     * SRC_IN keeps the source alpha and replaces every colour with the given one, so an icon's
     * shape comes out as a solid tinted silhouette in a new ARGB_8888 bitmap.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {

        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);

        return bitmapResult;

    }

    /**
     * Stacks three layers with bitmap3 at the bottom, then bitmap, then bitmap2 on top. Each layer
     * has its white pixels recoloured, and the output takes its size from bitmap.
     */
    public static Bitmap tintLayeredBitmap(Bitmap bitmap, int color, Bitmap bitmap2, int color2, Bitmap bitmap3, int color3) {

        Bitmap resultado = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultado);
        canvas.drawBitmap(replaceColor(bitmap3, Color.WHITE, color3), 0, 0, null);
        canvas.drawBitmap(replaceColor(bitmap, Color.WHITE, color), 0, 0, null);
        canvas.drawBitmap(replaceColor(bitmap2, Color.WHITE, color2), 0, 0, null);

        return resultado;

    }

    /**
     * Exact RGB match against fromColor, keeping each pixel's alpha. For example, a white pixel
     * with alpha 128 becomes the target colour with alpha 128. A null source gives null, and the
     * result keeps the source config.
     */
    public static Bitmap replaceColor(Bitmap src, int fromColor, int targetColor) {

        if (src == null) {

            return null;

        }

        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int x = 0; x < pixels.length; ++x) {

            pixels[x] = Color.red(pixels[x]) == Color.red(fromColor) && Color.green(pixels[x]) == Color.green(fromColor) && Color.blue(pixels[x]) == Color.blue(fromColor) ? Color.argb(Color.alpha(pixels[x]), Color.red(targetColor), Color.green(targetColor), Color.blue(targetColor)) : pixels[x];

        }

        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is created here in code with gestures off; useViewLifecycleInFragment ties it to
        // the fragment view's lifecycle.
        GoogleMapOptions options = new GoogleMapOptions();
        options.useViewLifecycleInFragment(true);
        options.tiltGesturesEnabled(false);
        options.zoomGesturesEnabled(false);
        options.scrollGesturesEnabled(false);
        options.rotateGesturesEnabled(false);
        mw = new MapView(contexto, options);
        mapHolder = view.findViewById(R.id.map);
        // Index 0 puts the map beneath the card's other children.
        mapHolder.addView(mw, 0);
        // Saved before any phase changes the shadow, so getTaxi can restore the originals.
        mapHolderShadow = mapHolder.getOutlineSpotShadowColor();
        cardElevation = mapHolder.getCardElevation();
        mw.getMapAsync(this);
        // Receives the bundle that onSaveInstanceState filled through mw.
        mw.onCreate(savedInstanceState);

        final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Back navigation is disabled on this screen

            }
        };

        // Registered against the view lifecycle, so the callback is removed when this view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

    }

    /**
     * Always removes the previous line. A non-empty list is drawn 9 px wide, in aux1 while heading
     * to the origin, aux2 while heading to the destination and secondary otherwise, and the camera
     * fits its bounds with 135 px padding. An empty list leaves the camera where it was.
     */
    @Override
    public void refreshRecorrido(String tag, List<LatLng> recorrido) {

        if (path != null) {

            path.remove();

        }

        if (recorrido.size() > 0) {

            PolylineOptions polylineOptions = new PolylineOptions().addAll(recorrido).color(Color.parseColor(estado == Status.TO_ORIGIN ? Manager.getManager().colors.aux1Color : estado == Status.TO_DESTINATION ? Manager.getManager().colors.aux2Color : Manager.getManager().colors.secondaryColor)).width(9);
            path = map.addPolyline(polylineOptions);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            recorrido.forEach(latLng -> {

                builder.include(latLng);

            });

            LatLngBounds limites = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(limites, 135));

        }

    }

    /**
     * Stops polling, picks an ad from the additional configuration and clears the map overlays;
     * the window itself is shown by showPubliWindow, either now or after the image download.
     */
    private void showRatingWindow() {

        handler.removeCallbacks(runnable);

        String publiUrl = "";
        String link = "";

        if (Manager.getManager().additionalConfiguration != null && Manager.getManager().additionalConfiguration.has("publicity")) {

            try {

                JSONArray ads = Manager.getManager().additionalConfiguration.getJSONArray("publicity");

                for (int i = 0; i < ads.length(); i++) {

                    // Entries missing either key are skipped.
                    if (ads.getJSONObject(i).has("constraint") && ads.getJSONObject(i).has("urlImg")) {

                        //Cargamos la del 0 por defecto

                        if ((constraints & ads.getJSONObject(i).getInt("constraint")) != 0 || (publiUrl.isEmpty() && ads.getJSONObject(i).getInt("constraint") == 0)) {

                            // Later matches overwrite earlier ones. Example: constraints 6 with
                            // entries whose constraints are 0, 2 and 8: the 0 entry is taken as
                            // the fallback, then the 2 entry replaces it because 2 & 6 != 0, and
                            // the 8 entry is skipped.
                            publiUrl = ads.getJSONObject(i).getString("urlImg");
                            link = "";

                            if (ads.getJSONObject(i).has("linkPromo")) {

                                link = ads.getJSONObject(i).getString("linkPromo");

                            }

                            if (ads.getJSONObject(i).has("label")) {

                                ads.getJSONObject(i).getString("label");

                            }

                        }

                    }

                }

            } catch (JSONException e) {

                // A parsing error keeps whatever ad was chosen before it.
                System.out.println("No se ha podido descargar la publicidad");

            }

        }

        if (!publiUrl.isEmpty()) {

            // The download result decides between the ad view and the rating view. Tapping the
            // image opens its link with ACTION_VIEW only when a link was given.
            new DownloadImageTask(adid).execute(publiUrl);
            final String finalLink = link;
            adid.setOnClickListener((v) -> {

                if (!finalLink.isEmpty()) {

                    Uri uri = Uri.parse(finalLink.trim());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));

                }

            });

        } else showPubliWindow(false);

        if (path != null) {

            path.remove();

        }

        if (destinationMarker != null) {

            destinationMarker.remove();

        }

        if (originMarker != null) {

            originMarker.remove();

        }

        if (taxiMarker != null) {

            taxiMarker.remove();

        }

        originMarker = null;
        destinationMarker = null;

        if (handler.hasCallbacks(runnableImagenes)) {

            handler.removeCallbacks(runnableImagenes);

        }

    }

    /**
     * With the ad shown, rating stays false, so the next rateYes tap switches to the rating view.
     * Otherwise the rating view opens directly, and rating becomes true so rateYes submits.
     */
    private void showPubliWindow(boolean visible) {

        if (visible) {

            if (adid != null) {

                adid.setVisibility(View.VISIBLE);

            }

            if (noadid != null) {

                noadid.setVisibility(View.GONE);

            }

            rateYes.setText(R.string.Promotions_Button);

        } else {

            if (noadid != null) {

                noadid.setVisibility(View.VISIBLE);

            }

            if (adid != null) {

                adid.setVisibility(View.GONE);

            }

            rateNo.setVisibility(View.VISIBLE);
            rateYes.setText(R.string.FollowModalRate_ButtonYes);
            rating = true;

        }

        rateWindow.setVisibility(View.VISIBLE);

    }

    /**
     * Handles each position reply. A null reply shows the connection-error alert, unless some
     * alert is already showing, and polling carries on. A later good reply hides that alert but
     * not the differentService alert, which has its confirm button visible.
     */
    @Override
    public void getTaxi(String kind, SidusAppTaxiEntity info) {

        if (info == null) {

            if (alertWindow.getVisibility() == View.GONE) {

                alertConfirm.setVisibility(View.GONE);
                alertWindow.setVisibility(View.VISIBLE);

                tituloAlert.setText(R.string.FollowModalConnectionError_Title);
                textoAlert.setText(R.string.FollowModalConnectionError_Text);

            }

            return;

        } else if (alertWindow.getVisibility() == View.VISIBLE && alertConfirm.getVisibility() == View.GONE) {

            alertWindow.setVisibility(View.GONE);

        }

        currentPosition = new LatLng(info.resourceEntity.resourceLatitude, info.resourceEntity.resourceLongitude);

        // State 1 with car state 1 or 2 keeps tracking. State 1 with any other car state, or any
        // state other than 1 and 5, shows the rating window. State 5 falls through to the
        // cancellation window below.
        if (info.resourceEntity.state == 1) {

            if (info.resourceEntity.carState == 1 || info.resourceEntity.carState == 2) {

                checkStatus();

                // Driver labels are filled only once; the name shows only the first
                // space-separated word of nameDriver.
                if (nombre.getText().length() == 0) {

                    nombre.setText(contexto.getString(R.string.Follow_Name) + " " + info.resourceEntity.nameDriver.split(" ")[0]);

                }

                if (coche.getText().length() == 0) {

                    coche.setText(contexto.getString(R.string.Follow_Car) + " " + info.resourceEntity.carMark + " " + info.resourceEntity.carModel);

                }

                if (puerta.getText().length() == 0) {

                    puerta.setText(contexto.getString(R.string.Follow_Licence) + " " + info.resourceEntity.idCar);

                }

                nombre.setTextColor(Manager.getManager().colors.getText2ColorList());
                coche.setTextColor(Manager.getManager().colors.getText2ColorList());
                puerta.setTextColor(Manager.getManager().colors.getText2ColorList());
                precio.setTextColor(Manager.getManager().colors.getText2ColorList());

                switch (estado) {

                    case LOADING:

                        tituloDetalles.setText(contexto.getString(R.string.Follow_Loading));

                        break;

                    case PICKING:

                        tituloDetalles.setText(contexto.getString(R.string.Follow_Picking));
                        // Tints the map card's shadow in the phase colour while the pickup
                        // animation runs.
                        mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux1Color));

                        break;

                    case TO_ORIGIN:

                        // The routing time is divided by 60000 to show minutes, and the distance
                        // is shown with two decimals.
                        tituloDetalles.setText(contexto.getString(R.string.Follow_Waiting) + " " + info.resourceEntity.routingTimeToService / 60000 + contexto.getString(R.string.min) + " (" + String.format("%.2f", info.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km) + ")");

                        mapHolder.setOutlineSpotShadowColor(mapHolderShadow);
                        mapHolder.setCardElevation(cardElevation);

                        break;

                    case TO_DESTINATION:

                        if (hasDestination) {

                            tituloDetalles.setText(contexto.getString(R.string.Follow_DurationAprox) + " " + info.resourceEntity.routingTimeToService / 60000 + contexto.getString(R.string.min) + " (" + String.format("%.2f", info.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km) + ")");

                        } else {

                            tituloDetalles.setText(contexto.getString(R.string.Follow_Recorrido) + " " + String.format("%.2f", info.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km));

                        }

                        mapHolder.setOutlineSpotShadowColor(mapHolderShadow);
                        mapHolder.setCardElevation(cardElevation);

                        break;

                    case STOPPING:

                        tituloDetalles.setText(contexto.getString(R.string.Follow_Dropping));
                        mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux2Color));

                        break;

                    default:

                }

                if (estado == Status.TO_DESTINATION && !hasDestination) {

                    kilometro.setText(contexto.getString(R.string.Follow_DistanceFrom) + " " + String.format("%.2f", info.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km));

                } else {

                    kilometro.setText(contexto.getString(R.string.Follow_DistanceTo) + " " + String.format("%.2f", info.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km));

                }

                // Parses a WKT LINESTRING of "lon lat" pairs. Example: "LINESTRING (1.5 40.0, 1.6
                // 40.1)" gives points (40.0, 1.5) and (40.1, 1.6), because LatLng takes the
                // latitude first. Empty parts and "EMPTY" values are skipped.
                String route = info.resourceEntity.route.replace("LINESTRING (", "").replace(")", "");
                String[] coordenadas = route.split(",");

                // A route is drawn only while heading to the origin or destination and only when
                // it is not uncertain; otherwise the old line is removed, and LOADING centres on
                // the taxi at zoom 15.
                if ((estado != Status.TO_ORIGIN && estado != Status.TO_DESTINATION) || uncertainPath) {

                    if (estado == Status.LOADING) {

                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));

                    }

                    if (path != null) {

                        path.remove();

                    }

                } else {

                    ArrayList<LatLng> ruta = new ArrayList<>();

                    for (String coordenada : coordenadas) {

                        if (!coordenada.isEmpty()) {

                            String[] coord = coordenada.trim().split(" ");

                            if (!coord[0].isEmpty() && !coord[0].equalsIgnoreCase("EMPTY") && !coord[1].isEmpty() && !coord[1].equalsIgnoreCase("EMPTY")) {

                                ruta.add(new LatLng(Double.parseDouble(coord[1]), Double.parseDouble(coord[0])));

                            }

                        }

                    }

                    refreshRecorrido("Taxi", ruta);

                }

                // Cleared after use, so a flag set by the runnable or by checkStatus affects
                // exactly this reply.
                uncertainPath = false;

                return;

            } else {

                showRatingWindow();

                return;

            }

        } else if (info.resourceEntity.state != 5) {

            showRatingWindow();

            return;

        }

        // Ride ended through state 5: polling stops and the overlays are cleared; cancelledConfirm
        // then refreshes the services and leaves the screen.
        cancelledWindow.setVisibility(View.VISIBLE);

        handler.removeCallbacks(runnable);

        if (path != null) {

            path.remove();

        }

        if (destinationMarker != null) {

            destinationMarker.remove();

        }

        if (originMarker != null) {

            originMarker.remove();

        }

        if (taxiMarker != null) {

            taxiMarker.remove();

        }

        originMarker = null;
        destinationMarker = null;

        if (handler.hasCallbacks(runnableImagenes)) {

            handler.removeCallbacks(runnableImagenes);

        }

    }

    private double distanciaEntreCoordenadas(double lat1, double lon1, double lat2, double lon2) {

        //Radio de la tierra

        int RADIO = 6371; //radio en km

        // Haversine distance in kilometres using a mean Earth radius of 6371 km. Example: two
        // points 0.001° of latitude apart give about 0.111 km, just past the 0.1 km pickup radius.
        double lat1rad = degreesToRadians(lat1);
        double lon1rad = degreesToRadians(lon1);
        double lat2rad = degreesToRadians(lat2);
        double lon2rad = degreesToRadians(lon2);

        double diflat = lat2rad - lat1rad;
        double diflon = lon2rad - lon1rad;

        double val = Math.pow(Math.sin(diflat / 2), 2) + Math.pow(Math.sin(diflon / 2), 2) * Math.cos(lat1rad) * Math.cos(lat2rad);

        return RADIO * (2 * Math.atan2(Math.sqrt(val), Math.sqrt(1 - val)));

    }

    /**
     * Replaces each list with the non-empty list received, or clears it. Programmed services are
     * sorted by their natural ordering. A null reply leaves every list as it was, and navigation
     * happens in every case.
     */
    @Override
    public void refreshAppServices(SidusAppServicesEntity info) {

        if (info != null) {

            if (info.expedientList != null && info.expedientList.size() > 0) {

                Manager.getManager().user.immediateServices = info.expedientList;

            } else Manager.getManager().user.immediateServices.clear();

            if (info.servedExpedientList != null && info.servedExpedientList.size() > 0) {

                Manager.getManager().user.servedServices = info.servedExpedientList;

            } else Manager.getManager().user.servedServices.clear();

            if (info.programmedExpedientList != null && info.programmedExpedientList.size() > 0) {

                Manager.getManager().user.programmedServices = info.programmedExpedientList;

                Collections.sort(Manager.getManager().user.programmedServices);

            } else Manager.getManager().user.programmedServices.clear();

        }

        NavHostFragment.findNavController(this).navigate(R.id.action_recorridoFragment_to_direccionesFragment);

    }

    private double degreesToRadians(double degrees) {

        return degrees * Math.PI / 180;

    }

    /**
     * Ride phases used by checkStatus; the declaration order is not used by the code.
     */
    private enum Status {

        LOADING, TO_ORIGIN, PICKING, TO_DESTINATION, STOPPING

    }

    /**
     * Downloads the ad image off the main thread. Any failure is logged and gives null, and
     * onPostExecute then shows the rating view without an ad.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {

            this.imageView = imageView;

        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            String urldisplay = urls[0];
            Bitmap ad = null;

            try {

                InputStream in = new URL(urldisplay).openStream();
                ad = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {

                Log.e("Error", e.getMessage());
                e.printStackTrace();

            }

            return ad;

        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // Runs on the main thread, so it can set the image and pick which window to show.
            imageView.setImageBitmap(result);
            showPubliWindow(result != null);

        }

    }

}
