/*
 * Lets the user pick an address by dragging a map under a fixed centre marker, then hands the
 * chosen Address back for the tag the screen was opened with. onCreateView reads the "tag" and
 * "address" arguments to pick the title, the marker tint and the starting point. onMapReady
 * centres the camera there and sets camera listeners that wait for each drag to settle and then
 * ask SidusHelper for the street under the centre. Results come back through getStreet, which
 * fills the shared address, recentres the map and marks the view loaded. confirmAddress then
 * stores the address in Manager or in a UserAddresses JSON and navigates on. The MapView is
 * created for each view, so every lifecycle forward checks it for null.
 */
package net.telsato.Taxi4You.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.tools.Rotate3dAnimation;
import net.telsato.Taxi4You.tools.SidusHelper;

/**
 * Acts as its own map-ready callback and as the receiver for the street lookups started in
 * lookUpStreet.
 */
public class DireccionMapaFragment extends Fragment implements SidusHelper.SyncAppGetStreetFromGPS, OnMapReadyCallback {
    private TextInputLayout DireccionTextView;
    private LinearLayout roundedLayout;
    private ImageView pos_cursor;
    private ImageView markerImg;
    private GoogleMap map;
    private MapView mapView;
    /**
     * Working address: set from the arguments or a fallback position in onCreateView, overwritten
     * field by field by getStreet, and the value confirmAddress stores.
     */
    private Address address = null;
    /**
     * Tint for the marker and the cursor. It stays the secondary colour for home, work and fav,
     * and becomes an auxiliary colour for Origen or Destino.
     */
    private ColorStateList color = Manager.getManager().colors.getSecondaryColorList();
    /**
     * Camera target of the latest lookup, reused when a lookup fails and is retried.
     */
    private LatLng lastCheckedPosition = null;
    /**
     * Set when a lookup starts after the camera settles. A user drag resets it, while programmatic
     * moves leave it set, so the idle listener starts no new lookup for them.
     */
    private boolean searching;
    /**
     * Count of lookups in flight: incremented when one starts and decremented at the top of
     * getStreet. Recentring and retries act only when it is back to 0, so only the reply that
     * brings it to 0 moves the map.
     */
    private int searchs;
    private Context contexto;
    private ImageView loadingBackground;
    private ImageView loading;
    private Button acceptButton;
    /**
     * Wait before a lookup; cancelled whenever the camera starts moving again and when the view is
     * destroyed.
     */
    private CountDownTimer timer = null;

    /**
     * Runs both the dots loop and the delayed lookup retry, so clearing its callbacks in
     * onDestroyView stops both.
     */
    private Handler dotsHandler = new Handler();
    Runnable dotsUpdater = null;
    /**
     * Trailing dots shown after the loading text; cycles between zero and three characters.
     */
    String dots = "";
    /**
     * Swing animation for the loading icon; onCreateView sets it to run 500 ms, repeat forever and
     * reverse.
     */
    Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(-25, 25, 30, .5f, .5f, false);
    private FrameLayout full_marker;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Context kept for string lookups, the MapView and SidusHelper calls, which all run after
        // onAttach.
        contexto = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_mapa_direccion_v2, container, false);
        DireccionTextView = fragmentView.findViewById(R.id.DireccionOrigen);
        loadingBackground = fragmentView.findViewById(R.id.spinner_background);
        loading = fragmentView.findViewById(R.id.image_loading);
        acceptButton = fragmentView.findViewById(R.id.acceptButton);
        full_marker = fragmentView.findViewById(R.id.full_marker);

        pos_cursor = fragmentView.findViewById(R.id.pos_cursor);
        markerImg = fragmentView.findViewById(R.id.marker);
        roundedLayout = fragmentView.findViewById(R.id.rounded_bg);
        // The layout's rounded background drawable is restyled in place with a main-colour stroke
        // and a translucent white fill.
        GradientDrawable background = (GradientDrawable)roundedLayout.getBackground();
        background.setStroke(2,Manager.getManager().colors.getMainColorList());
        background.setColor(Color.parseColor("#EBFFFFFF"));
        roundedLayout.setBackground(background);

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back,null));
        // The toolbar back arrow and the system back press both go through goBack.
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> {
            goBack();
        });

        // The centre cursor shows only while the camera is moving; see SetCursorLoading.
        pos_cursor.setVisibility(View.GONE);

        // Reposts itself every 500 ms until setLoaded(true) or onDestroyView removes it. The field
        // text shows the loading string plus the current dots.
        dotsUpdater = new Runnable() {
            @Override
            public void run() {
                DireccionTextView.getEditText().setText(contexto.getString(R.string.Map_Loading) +  dots);

                // Example: the texts end in "", ".", "..", "..." and then dots resets to ""
                // because its length reached 3, so the cycle repeats every 2 seconds.
                dots = dots.length()  < 3 ? dots +"." :  "";
                dotsHandler.postDelayed(this,500);
            }
        };
        acceptButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // The button, the rounded panel and the address field all confirm; confirmAddress itself
        // refuses while loading.
        acceptButton.setOnClickListener(view -> {
            confirmAddress();
        });

        roundedLayout.setOnClickListener(view -> {
            confirmAddress();
        });

        DireccionTextView.getEditText().setOnClickListener(view -> {
            confirmAddress();
        });

        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(500);
        // Repeating in reverse makes the icon swing back and forth. setLoaded(true) clears it and
        // setLoaded(false) restarts it when none is set.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        loading.startAnimation(rotateAnimation);

        DireccionTextView.getEditText().setText(contexto.getString(R.string.Map_Loading) +  dots);
        DireccionTextView.getEditText().setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        if (getArguments() != null){
            String tag = getArguments().getString("tag");
            Gson gson = new Gson();
            switch (tag) {
                case "Origen":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleOrigin));
                    color = Manager.getManager().colors.getAux1ColorList();
                    // Origen and Destino receive a single Address as JSON.
                    address = ( getArguments().containsKey("address") ? gson.fromJson((getArguments().getString("address")),  Address.class) : null);
                    break;
                case "Destino":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleDestination));
                    color = Manager.getManager().colors.getAux2ColorList();
                    address = ( getArguments().containsKey("address") ? gson.fromJson((getArguments().getString("address")), Address.class) : null);
                    break;
                case "home":{
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleHome));
                    // home, work and fav receive the whole UserAddresses set as JSON and take one
                    // slot from it. Without an "address" key, getString gives null, Gson returns
                    // null for null input, and the ternary yields null without reading addresses.
                    UserAddresses addresses = gson.fromJson((getArguments().getString("address")),  UserAddresses.class);
                    address = ( getArguments().containsKey("address") ? addresses.houseAddress : null);
                    break;
                }
                case "work": {
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleWork));
                    UserAddresses addresses = gson.fromJson((getArguments().getString("address")),  UserAddresses.class);
                    address = ( getArguments().containsKey("address") ? addresses.workAddress : null);
                    break;
                }
                case "fav": {
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleFavourite));
                    UserAddresses addresses = gson.fromJson((getArguments().getString("address")),  UserAddresses.class);
                    address = ( getArguments().containsKey("address") ? addresses.favouriteAddress : null);
                    break;
                }
            }
            // When the address is missing or checkAddress fails, the screen starts from a blank
            // Address placed at the last GPS fix or at the central's default coordinates, which
            // are parsed from strings.
            if (address == null || !address.checkAddress()) {
                address = new Address();
                // A latitude or longitude of exactly 0 counts as "no fix". The fix is used only
                // when the location permission is granted.
                if ((Manager.getManager().gpsLocation.latitude != 0.00 && Manager.getManager().gpsLocation.longitude != 0.00) && Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED) {
                    address.latitude = (Manager.getManager().gpsLocation.latitude);
                    address.longitude = (Manager.getManager().gpsLocation.longitude);
                } else {
                    address.latitude = Double.parseDouble(Manager.getManager().central.defaultLatitude);
                    address.longitude = Double.parseDouble(Manager.getManager().central.defaultLongitude);
                }
            }
        } else {
            // Without arguments there is no tag to work with, so the user is sent back to the
            // address list.
            NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_direccionesFragment);
        }
        loadingBackground.setVisibility(View.GONE);
        loading.setImageTintList(Manager.getManager().colors.getMainColorList());
        markerImg.setBackgroundTintList(color);
        pos_cursor.setImageTintList(color);
        // Starts in the loading state, with the dots running and the accept button in the disabled
        // tint, until a lookup result arrives.
        setLoaded(false);
        return fragmentView;
    }

    private void confirmAddress(){
        // Gate on the loaded state: returns unless the loading icon's tint list is the same object
        // as ColorStateList.valueOf(Color.BLACK), which is the value setLoaded(true) assigns.
        if (loading.getImageTintList() != ColorStateList.valueOf(Color.BLACK) )
            return;
        // Also refuses while the field is empty or still shows the loading text with its dots.
        if(DireccionTextView.getEditText().getText().toString().isEmpty() || DireccionTextView.getEditText().getText().toString().startsWith(contexto.getString(R.string.Map_Loading)))
            return;

        Gson gson = new Gson();
        // The fragment's own arguments are reused and passed on, so the tag and flags such as
        // returnToMap travel with the updated address.
        Bundle bundle = getArguments();
        // Starts from a UserAddresses built from the user's stored addresses.
        UserAddresses addresses = new UserAddresses(Manager.getManager().user.userAddresses);
        String tag = getArguments().getString("tag");
        // Origen and Destino are stored directly in Manager. The other tags rebuild the
        // UserAddresses set so that one slot can be replaced; without an "address" argument the
        // user's stored set is the one edited.
        if (getArguments().containsKey("address") && !tag.equalsIgnoreCase("Origen") && !tag.equalsIgnoreCase("Destino"))
            addresses = gson.fromJson((getArguments().getString("address")),  UserAddresses.class);
        // An unknown tag changes nothing here but still takes the else branch below.
        switch (tag){
            case "Origen":
                Manager.getManager().origenAddress = address;
                break;
            case "Destino":
                Manager.getManager().destinationAddress = address;
                break;
            case "home":
                addresses.houseAddress = address;
                break;
            case "work":
                addresses.workAddress = address;
                break;
            case "fav":
                addresses.favouriteAddress = address;
                break;
        }
        if(tag.equalsIgnoreCase("Origen") || tag.equalsIgnoreCase("Destino")) {
            NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_direccionesFragment);
        }else {
            // Replaces the "address" argument with the updated set. For example, with the home tag
            // the houseAddress slot now holds the picked address and the other slots are as
            // received.
            bundle.putString("address", gson.toJson(addresses));
            NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_registroDireccionesFragment, bundle);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GoogleMapOptions options = new GoogleMapOptions();
        // The MapView is built in code with tilt gestures off. It is added at index 0 of the map
        // frame, so later children of that frame draw over it.
        options.useViewLifecycleInFragment(true);
        options.tiltGesturesEnabled(false);
        mapView = new MapView(contexto, options);
        FrameLayout mapLayout = view.findViewById(R.id.map);
        mapLayout.addView(mapView,0);
        mapView.getMapAsync(this);
        // A MapView needs its host's lifecycle events forwarded; this call and the overrides below
        // do that.
        mapView.onCreate(savedInstanceState);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        };
        // Registered with the view lifecycle owner, so the callback goes away with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mapView != null){
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mapView != null){
            mapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mapView != null){
            mapView.onStop();
        }
    }

    /**
     * Each view builds its own MapView, so it is destroyed with its view. The dots loop, the
     * camera-idle timer and a pending retry stop with the view too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mapView != null){
            mapView.onDestroy();
            mapView = null;
        }
        if(timer != null)
            timer.cancel();
        dotsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Acts only when onDestroyView has not already destroyed and nulled the map view.
        super.onDestroy();
        if(mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null){
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null){
            mapView.onLowMemory();
        }
    }

    /**
     * Both routes pass the current arguments along. With returnToMap true the user goes to the
     * address list, otherwise to the address registration screen; with no arguments nothing
     * happens.
     */
    private void goBack(){
        Bundle bundle = getArguments();
        if (getArguments() != null) {
            if (getArguments().containsKey("returnToMap") && getArguments().getBoolean("returnToMap"))
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_direccionesFragment,bundle);
            else
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_registroDireccionesFragment, bundle);
        }
    }
    /**
     * Callback for lookUpStreet. A reply with every parameter null is a failed lookup, and any
     * other reply is copied into address.
     */
    @Override
    public void getStreet(String source, String fullAddress, String street, Double latitude, Double longitude, String city, String number) {
        searchs--;
        if (!(source == null && fullAddress == null  && street == null  && latitude == null  && longitude == null  && city == null  && number == null)){
            address.latitude = latitude;
            address.longitude = longitude;
            // Parenthesised parts are removed and the result is trimmed, e.g. "Main St 5 (North)"
            // becomes "Main St 5".
            address.address = fullAddress.replaceAll("\\([^()]*\\)","").trim();
            address.city = city;
            // A street that starts with a dot loses its first two characters, e.g. ". Main St"
            // becomes "Main St".
            if (street.startsWith(".")){
                street = street.substring(2);
            }
            address.shortAddress = street;
            address.number = number;
        }else if (lastCheckedPosition != null  ){
            if(searchs == 0) {
                dotsHandler.postDelayed(() -> {
                    if(searchs == 0){
                        searchs++;
                        lookUpStreet(lastCheckedPosition);
                    }
                }, 1500);
            }
            return;
        }
        // Only the reply that leaves no lookup pending, and only while no drag has reset
        // searching, recentres the camera on the resolved coordinates at the current zoom. That
        // move's start reason is not a gesture, so searching stays true and the idle listener
        // starts no new lookup; onFinish then shows the address and enables confirming.
        if (searching && searchs == 0) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.latitude, address.longitude), map.getCameraPosition().zoom), 500, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    SetCursorLoading(false);
                    DireccionTextView.getEditText().setText(address.address);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer is enabled only for Origen and Destino, and only when both fine
        // and coarse location permissions are granted.
        if (getArguments() != null && ( getArguments().getString("tag").equalsIgnoreCase("Origen") || getArguments().getString("tag").equalsIgnoreCase("Destino")) && ActivityCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Access to the location has been granted to the app.
            map.setMyLocationEnabled(true);
        }
        // Starts at zoom 16 over the address chosen in onCreateView.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.latitude, address.longitude), 16));
        googleMap.setOnCameraMoveStartedListener(reason -> {
            // Only user drags clear searching, so the programmatic recenter in getStreet does not
            // start another lookup.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
                searching = false;
            // Any new movement cancels a pending timer and switches the screen to the loading
            // look.
            if(timer != null)
                timer.cancel();

            SetCursorLoading(true);
        });
        googleMap.setOnCameraIdleListener(() -> {
            if(!searching){
                // The first idle waits 0 ms because timer is still null, and later idles wait 500
                // ms, so a lookup starts only after the camera has rested that long. onFinish
                // counts the lookup, sets searching and records the target before asking for the
                // street.
                timer = new CountDownTimer((timer == null? 0 : 500), 250) {

                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        searchs++;
                        searching = true;
                        lastCheckedPosition = googleMap.getCameraPosition().target;
                        lookUpStreet(googleMap.getCameraPosition().target);
                    }
                }.start();
            }
        });
    }
    /**
     * While the camera moves, the marker is raised 25 pixels and the centre cursor is shown; both
     * reset when loading ends.
     */
    private void SetCursorLoading(boolean isLoading){
        setLoaded(!isLoading);
        full_marker.setTranslationY(isLoading ? -25 : 0);
        pos_cursor.setVisibility( isLoading ? View.VISIBLE : View.GONE );
    }

    /**
     * Switches the whole screen between the ready and loading looks. The loading branch posts
     * dotsUpdater only when it is not already queued, so repeated calls never run two dot loops.
     */
    private void setLoaded(boolean isLoaded)
    {
        if(isLoaded){
            DireccionTextView.setVisibility(View.VISIBLE);
            loading.setImageResource(R.drawable.icon_user);
            DireccionTextView.getEditText().setTextColor(Color.BLACK);
            loading.setImageTintList(ColorStateList.valueOf(Color.BLACK) );
            loading.clearAnimation();

            acceptButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

            dotsHandler.removeCallbacks(dotsUpdater);
            dots ="";
        }else {
            if (!dotsHandler.hasCallbacks(dotsUpdater)){
                dots = "";
                dotsHandler.post(dotsUpdater);
            }
            DireccionTextView.getEditText().setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
            loading.setImageTintList(Manager.getManager().colors.getMainColorList());
            loading.setImageResource(R.drawable.bdn);
            loading.setVisibility(View.VISIBLE);
            if (loading.getAnimation() == null){
                loading.startAnimation(rotateAnimation);
            }
            acceptButton.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());


        }
    }
    private void lookUpStreet(LatLng currentLatLng)
    {
        // Passes the tag through and registers this fragment as the receiver, so the result lands
        // in getStreet.
        SidusHelper.AppGetStreetFromGPS(contexto, currentLatLng.latitude, currentLatLng.longitude, getArguments().getString("tag"), this);
    }
}
