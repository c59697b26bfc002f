/*
 * Lets the user pick one address, either a trip origin or destination or one of the saved home,
 * work and favourite addresses, chosen by the "tag" argument. onCreateView takes colours, title
 * and the starting Address from that tag, and onViewCreated wires a debounced text watcher that
 * sends street searches to SidusHelper. Replies arrive in getCandidates and become tappable rows.
 * A tap copies the row's data into the address field through putStreet or putAddress, which then
 * calls confirmAddress to store the result and navigate away. The loading, waiting, selected and
 * searchId fields are shared by the watcher, the timer and the callback, and together they decide
 * which replies are shown.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.SidusAppStreet;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.tools.Rotate3dAnimation;
import net.telsato.Taxi4You.tools.SidusHelper;
import net.telsato.Taxi4You.widget.AddressLayout;

/**
 * Receives search replies through getCandidates, which SidusHelper calls with the id string that
 * was passed to GetStreetFromChars.
 */
public class DireccionFragment extends Fragment implements SidusHelper.SyncGetStreetFromChars{

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, and used to build
     * the row views and to start searches.
     */
    private Context contexto;
    private TextInputLayout direccionIL;
    private FrameLayout modal;
    private LinearLayout layoutDirecciones;
    /**
     * The address being edited; confirmAddress hands this same object on, and putAddress
     * overwrites its fields in place rather than replacing it.
     */
    private Address address = new Address();
    private ImageView icon;
    private LinearLayout ll;
    private Button accept;
    /**
     * loading is true while the list shows the spinning loading row, so that row is not inflated
     * twice. waiting turns true on every edit and after each accepted reply, and getCandidates
     * ignores replies while it holds. selected marks text just filled in from a tapped row, so the
     * next timer run neither resets the address nor searches again.
     */
    private boolean loading=false, waiting=false,selected=false;
    /**
     * Incremented before each search and sent as its id, so only the reply to the newest search
     * can match.
     */
    private int searchId=0;
    /**
     * Row views created once per onCreateView and re-added to the list whenever basicCandidates
     * rebuilds it.
     */
    View ubicacion,trabajo,casa,favorita,mapa;
    Button boton;

    /**
     * Pending debounce timer; each edit cancels it and starts a fresh one.
     */
    CountDownTimer timer=null;

    /**
     * Tint for the icon, the field outline and the rows; starts as the secondary colour, and
     * onCreateView switches it to aux1 for Origen or aux2 for Destino.
     */
    ColorStateList color = Manager.getManager().colors.getSecondaryColorList();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_direccion_v2, container, false);

        direccionIL = view.findViewById(R.id.direccionIL);
        layoutDirecciones = view.findViewById(R.id.layoutDirecciones);
        icon = view.findViewById(R.id.icon);
        ll = view.findViewById(R.id.rounded_bg);
        accept = view.findViewById(R.id.acceptButton);
        boton = view.findViewById(R.id.confirmar);


        //deshabilita el boton
        accept.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        // The grey tint only changes the look: clicks always reach confirmAddress, which shows the
        // modal when the address is not valid.
        accept.setOnClickListener(v -> {confirmAddress();});


        modal = view.findViewById(R.id.modal);
        modal.setVisibility(View.GONE);

        // A missing "tag" makes this switch throw a NullPointerException; a tag matching no case
        // keeps the empty Address, the secondary colour and the disabled tint, and shows no title.
        switch (getArguments().getString("tag")){
            case "Origen":
                icon.setImageDrawable( getResources().getDrawable(R.drawable.brujula_direccional,null) );
                color = Manager.getManager().colors.getAux1ColorList();
                Manager.getManager().toolbar.show( getString(R.string.Address_NavbarTitleOrigin) );
                // Starts from a new Address built from the stored origin, and the accept tint
                // turns to the origin colour only when that stored origin already has text.
                address = new Address(Manager.getManager().origenAddress);
                if(!Manager.getManager().origenAddress.address.isEmpty()){
                    accept.setBackgroundTintList(color);
                }
                break;
            case "Destino":
                icon.setImageDrawable( getResources().getDrawable(R.drawable.brujula_direccional, null) );
                color = Manager.getManager().colors.getAux2ColorList();
                Manager.getManager().toolbar.show( getString(R.string.Address_NavbarTitleDestination) );
                address = new Address(Manager.getManager().destinationAddress);
                if(!Manager.getManager().destinationAddress.address.isEmpty()){
                    accept.setBackgroundTintList(color);
                }
                break;
            case "home":
                icon.setImageDrawable( getResources().getDrawable(R.drawable.icon_home, null) );
                Manager.getManager().toolbar.show( getString(R.string.Address_NavbarTitleHome) );

                // The "address" argument holds the user's saved addresses as UserAddresses JSON;
                // when present, the home entry is edited and the accept tint is enabled even if
                // that entry is empty.
                if(getArguments().containsKey("address")){
                    address = new Gson().fromJson(getArguments().getString("address"), UserAddresses.class).houseAddress;
                    accept.setBackgroundTintList(color);
                }
                break;
            case "work":
                icon.setImageDrawable( getResources().getDrawable(R.drawable.icon_work, null) );
                Manager.getManager().toolbar.show( getString(R.string.Address_NavbarTitleWork) );
                if(getArguments().containsKey("address")){
                    address = new Gson().fromJson(getArguments().getString("address"), UserAddresses.class).workAddress;
                    accept.setBackgroundTintList(color);
                }
                break;
            case "fav":
                icon.setImageDrawable( getResources().getDrawable(R.drawable.icon_favorite, null) );
                Manager.getManager().toolbar.show( getString(R.string.Address_NavbarTitleFavourite) );
                if(getArguments().containsKey("address")){
                    address = new Gson().fromJson(getArguments().getString("address"), UserAddresses.class).favouriteAddress;
                    accept.setBackgroundTintList(color);
                }

                break;
        }

        // Applied after the switch so the colour chosen for Origen or Destino reaches the icon,
        // the outline and the rows built later.
        icon.setImageTintList( color );

        // The rounded background must be a GradientDrawable for this cast; its outline is drawn 2
        // pixels wide in the screen colour.
        GradientDrawable background = (GradientDrawable) ll.getBackground();
        background.setStroke(2, color);
        background.setColor(Color.parseColor("#EBFFFFFF"));
        ll.setBackground(background);

        // The toolbar arrow goes through navBack, the same path as the system back callback
        // registered in onViewCreated.
        Manager.getManager().toolbar.getToolbar().setNavigationIcon( getResources().getDrawable(R.drawable.zgz_back, null) );
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> { navBack(); });

        ubicacion = new AddressLayout(contexto,"CurrentUbication");
        trabajo = new AddressLayout(contexto,"UserWork");
        casa = new AddressLayout(contexto,"UserHome");
        favorita = new AddressLayout(contexto,"UserFavorite");

        direccionIL.setBoxStrokeColorStateList(color);
        direccionIL.setHintTextColor(color);
        direccionIL.getEditText().setTextCursorDrawable(null);
        direccionIL.setEndIconTintList(color);

        // The modal's button only hides the modal; the typed text and the address stay as they
        // were.
        boton.setOnClickListener(v->{
            modal.setVisibility(View.GONE);
        });

       // A point of interest keeps its description in ip (see putStreet), so that description is
       // shown in preference to the street text. This runs before the watcher is added in
       // onViewCreated, so filling the field here starts no search.
       direccionIL.getEditText().setText(!(address.ip==null || address.ip.isEmpty())? address.ip : address.address);

        // Clears the list and shows the starting rows; buscando is true for Origen and Destino, so
        // their saved home, work and favourite rows appear whatever the field holds.
        basicCandidates(true,getArguments().getString("tag").equalsIgnoreCase("Origen") || getArguments().getString("tag").equalsIgnoreCase("Destino"));

        return view;
    }

    /**
     * Writes the result where the caller expects it, then navigates back. Origen and Destino are
     * stored straight on Manager; other tags travel back as updated UserAddresses JSON inside the
     * arguments bundle.
     */
    private void confirmAddress(){

        if(checkValidity()) {
            // This is the fragment's own arguments Bundle, so the putString below changes it as
            // well as the bundle passed to navigate.
            Bundle bundle = getArguments();
            Gson gson = new Gson();
            if (address != null && getArguments() != null) {
                if (getArguments().getString("tag").equalsIgnoreCase("Origen")) {
                    // Manager now holds the same Address object this fragment edits, not a
                    // separate one.
                    Manager.getManager().origenAddress = this.address;
                } else {
                    if (getArguments().getString("tag").equalsIgnoreCase("Destino")) {
                        Manager.getManager().destinationAddress = this.address;
                    } else {

                        // Reads the saved set passed in by the caller so the other two entries
                        // survive; only the entry for this tag is replaced.
                        UserAddresses userAddresses = gson.fromJson(getArguments().getString("address"), UserAddresses.class);
                        // Without an "address" argument the user's stored set is the one edited.
                        if (userAddresses == null) userAddresses = new UserAddresses(Manager.getManager().user.userAddresses);

                        switch (getArguments().getString("tag")) {
                            case "fav":
                                userAddresses.favouriteAddress = this.address;
                                break;
                            case "home":
                                userAddresses.houseAddress = this.address;
                                break;
                            case "work":
                                userAddresses.workAddress = this.address;
                                break;
                        }
                        bundle.putString("address", gson.toJson(userAddresses));
                    }
                }
            }

            // Origin and destination return to direccionesFragment, and saved-address tags to
            // registroDireccionesFragment, each carrying the bundle.
            if (getArguments().getString("tag").equalsIgnoreCase("Origen") || getArguments().getString("tag").equalsIgnoreCase("Destino")) {
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionFragment_to_direccionesFragment, bundle);
            } else {
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionFragment_to_registroDireccionesFragment, bundle);
            }
        }else{
            // An invalid address leaves the screen open and shows the modal.
            modal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Valid when either coordinate is non-zero or the text is non-empty: a typed address with
     * latitude 0 and longitude 0 still passes, while 0, 0 with empty text fails and shows the
     * modal.
     */
    private boolean checkValidity(){
        return address.latitude!=0 || address.longitude!=0 || !address.address.isEmpty();
    }

    /**
     * Back first closes an open modal; only a second back leaves. It navigates to the same screen
     * confirmAddress would, but with the unchanged arguments, so nothing is stored.
     */
    private void navBack(){

        if(modal.getVisibility()==View.VISIBLE){
           modal.setVisibility(View.GONE);
        }else {

            if (getArguments().getString("tag").equalsIgnoreCase("Origen")
                    || getArguments().getString("tag").equalsIgnoreCase("Destino")) {
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionFragment_to_direccionesFragment, getArguments());
            } else {
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionFragment_to_registroDireccionesFragment, getArguments());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        // toggleSoftInput flips the keyboard, so it is called only when nothing is focused yet or
        // the keyboard is not already on screen; toggling a visible keyboard would hide it.
        if (getActivity().getCurrentFocus() == null) {
            direccionIL.requestFocus();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            if (!WindowInsetsCompat.toWindowInsetsCompat(getView().getRootWindowInsets()).isVisible(WindowInsetsCompat.Type.ime())) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }

        // Bound to the view lifecycle owner, so the callback is dropped when this view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { navBack(); }
        });

        direccionIL.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // s is still the old text here: once it holds two or more characters, any edit
                // swaps the list for the loading row and greys the accept button.
                if(!loading && s.length()>1){
                    loadingAddress();
                    accept.setBackgroundTintList( Manager.getManager().colors.getDisabledColorList() );
                }

                // Set on every edit, including the setText in putAddress, so a reply still in
                // flight for an earlier search is ignored by getCandidates.
                waiting=true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try{
                    // Cancelling the previous timer means only the last edit of a quick burst
                    // reaches onFinish: typing four letters 100 ms apart gives a single run 500 ms
                    // after the fourth.
                    if(timer!= null){ timer.cancel(); }

                    // waits 500 ms after the last edit before searching
                    timer = new CountDownTimer(500, 250) {
                        @Override
                        public void onTick(long l) { }

                        @Override
                        public void onFinish() {

                            if(!selected){
                                // Typed text no longer matches the previously picked address, so
                                // its data is cleared; a row pick sets selected and skips this.
                                address.reset();
                            }

                            // s is the live Editable, so lengths here are read from the text as it
                            // stands when the timer ends.
                            if(!loading && s.length()>1){ loadingAddress(); }

                            // Searches need at least three characters and never run for text put
                            // there by a row pick; shorter text just shows the default rows.
                            // Example: "Ma" shows the default rows, while "Mai" sends a search
                            // under searchId raised by one.
                            if(s.toString().length()>2 && !selected){
                                searchId++;
                                waiting=false;
                                SidusHelper.GetStreetFromChars(contexto, s.toString(), String.valueOf(searchId),DireccionFragment.this);
                            }else{ basicCandidates(); }

                            // Cleared here so that only the one timer run following a row pick is
                            // skipped.
                            selected=false;
                        }
                    };
                    timer.start();

                }catch (Exception e){

                }

            }
        });
    }

    /**
     * Builds the default rows: a GPS row, then, for Origen and Destino, the saved home, work and
     * favourite rows. borrar clears the list first; buscando forces the saved rows even when the
     * field holds more than two characters. It also ends the loading state.
     */
    public void basicCandidates(boolean borrar, boolean buscando){
        loading=false;
        if(borrar) {
            // Clearing matters because ubicacion, casa, trabajo and favorita are reused, and
            // addView throws IllegalStateException for a view that still has a parent.
            layoutDirecciones.removeAllViews();
        }
        // The GPS row needs a checked, non-empty GPS address and the location permission granted.
        if(Manager.getManager().gpsLocation.checkAddress() && !Manager.getManager().gpsLocation.address.isEmpty()
                && Manager.getManager().permissions.LOCATION==PackageManager.PERMISSION_GRANTED) {
            addAddressAdapter(ubicacion, contexto.getString(R.string.Address_ItemGps), Manager.getManager().gpsLocation.checkAddress()?Manager.getManager().gpsLocation.address:"", 15,  getContext().getResources().getDrawable(R.drawable.icon_gps, null));
        }

        // For Origen and Destino, whose tags match none of these three names, this reduces to
        // buscando or text of two characters or fewer. Example: basicCandidates() with "Calle"
        // typed adds only the GPS row, while with "Ca" it also adds the saved rows.
        if(buscando || !(getArguments().getString("tag").equalsIgnoreCase("Casa")
                || getArguments().getString("tag").equalsIgnoreCase("Trabajo")
                || getArguments().getString("tag").equalsIgnoreCase("Favorita") || direccionIL.getEditText().getText().length()>2 )){
            if (getArguments().getString("tag").equalsIgnoreCase("Origen") || getArguments().getString("tag").equalsIgnoreCase("Destino")) {
                // Each saved row appears only when its check on the user's UserAddresses passes.
                if(Manager.getManager().user.userAddresses.checkHouseAddress()){
                    addAddressAdapter(casa,getString(R.string.Address_ItemHouse), Manager.getManager().user.userAddresses.houseAddress.address, 15, getResources().getDrawable(R.drawable.icon_home, null));
                }
                if (Manager.getManager().user.userAddresses.checkWorkAddress()){
                    addAddressAdapter(trabajo,getString(R.string.Address_ItemWork), Manager.getManager().user.userAddresses.workAddress.address, 15, getResources().getDrawable(R.drawable.icon_work, null));
                }
                if(Manager.getManager().user.userAddresses.checkFavouriteAddress()){
                    addAddressAdapter(favorita,getString(R.string.Address_ItemFavourite), Manager.getManager().user.userAddresses.favouriteAddress.address, 15, getResources().getDrawable(R.drawable.icon_favorite, null));
                }
            }
        }
    }

    /**
     * Default list: cleared first, with saved rows only for short text.
     */
    public void basicCandidates(){ this.basicCandidates(true,false); }

    /**
     * Fills the row and appends it to the list; the caller must make sure the view is not already
     * in a parent.
     */
    private void addAddressAdapter(View view, String title, String subtitle, float textSize, Drawable icon){
        configureAddressAdapter(view, title, subtitle, textSize, icon);
        layoutDirecciones.addView(view);
    }

    /**
     * Sets the row's title, optional subtitle and tinted icon, then a click listener that picks
     * the address by the AddressLayout tag.
     */
    private void configureAddressAdapter(View view, String title, String subtitle, float textSize, Drawable icon){
        ( (TextView) view.findViewById(R.id.text)).setText(title);
        ( (TextView) view.findViewById(R.id.text)).setTextSize(textSize);

        // An empty subtitle hides the second line; otherwise it is drawn at 0.8 of the title size,
        // which is 12 for the usual 15.
        if(subtitle.isEmpty()){
            view.findViewById(R.id.text2).setVisibility(View.GONE);
        }else{
            ( (TextView) view.findViewById(R.id.text2)).setText(subtitle);
            ( (TextView) view.findViewById(R.id.text2)).setTextSize( textSize*0.8f );
        }

        // The screen colour overrides any tint getIcon gave the drawable.
        icon.setTintList(color);
        ( (ImageView) view.findViewById(R.id.image)).setImageDrawable(icon);

        view.setOnClickListener(v -> {
            Bundle extraData = getArguments();

            // This local name shadows the address field inside the listener; the field is written
            // only through putAddress.
            AddressLayout address = (AddressLayout) v;
            Gson gson = new Gson();

            // The four fixed tags given in onCreateView load stored addresses; any other tag goes
            // to putStreet with the row's candidato.
            switch (address.tag){
                case "CurrentUbication":
                    putAddress(Manager.getManager().gpsLocation);
                break;
                case "UserHome":
                    putAddress(Manager.getManager().user.userAddresses.houseAddress);
                break;
                case "UserWork":
                    putAddress(Manager.getManager().user.userAddresses.workAddress);
                break;
                case "UserFavorite":
                    putAddress(Manager.getManager().user.userAddresses.favouriteAddress);
                break;
                default:
                    putStreet(address.tag, address.candidato);
                break;
            }
        });
    }

    /**
     * Fills a message row such as loading or not found. A null color keeps the drawable's own
     * tint, and animated starts an endless swing of the icon.
     */
    private void configureNoAddressAdapter(View view, String texto, float textSize, Drawable icon, ColorStateList color, boolean animated){

        ( (TextView) view.findViewById(R.id.text)).setText(texto);
        ( (TextView) view.findViewById(R.id.text)).setTextSize(textSize);

        ( (ImageView) view.findViewById(R.id.image)).setImageDrawable(icon);
        if(color != null){ ( (ImageView) view.findViewById(R.id.image)).setImageTintList(color); }



        if(animated){

            Rotate3dAnimation rotation = new Rotate3dAnimation(-25, 25, 50, 0.5f, 0.5f, false);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.setDuration(500);
            // Repeats forever, reversing after each 500 ms pass, so the icon rocks back and forth.
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setRepeatMode(Animation.REVERSE);

            view.findViewById(R.id.image).startAnimation(rotation);
        }
    }

    /**
     * Plain message row: the caller tints the drawable itself, and no animation runs.
     */
    private void configureNoAddressAdapter(View view, String texto, float textSize, Drawable icon){
        this.configureNoAddressAdapter(view, texto, textSize, icon,null,false);
    }

    /**
     * Replaces the whole list with one animated loading row and sets loading, which stays true
     * until basicCandidates runs.
     */
    public void loadingAddress(){
        loading=true;

        layoutDirecciones.removeAllViews();
        View view = getLayoutInflater().inflate( R.layout.no_address_custom_adapter,null,false);

        this.configureNoAddressAdapter(view,getString(R.string.Address_Loading), 15, getResources().getDrawable(R.drawable.bdn, null),color,true);

        layoutDirecciones.addView(view);
    }

    @Override
    public void getCandidates(String id, SidusAppStreet[] candidates) {

        // A reply is shown only if its id is the newest searchId and no edit came after that
        // search started. Example: search 3 for "Gran" is out when the user types "V";
        // beforeTextChanged sets waiting, so reply 3 is dropped and search 4 for "Gran V" replaces
        // it.
        if(String.valueOf(searchId).equals(id) && !waiting) {
            layoutDirecciones.removeAllViews();

            // basicCandidates() clears the list and puts any GPS row on top; since searches run
            // only for text over two characters, the saved rows stay out, and the results are
            // appended below.
            if(candidates!=null && candidates.length>0){ this.basicCandidates(); }

            if (candidates != null && candidates.length>0) {
                for (SidusAppStreet candidate : candidates) {
                    AddressLayout customLayout = new AddressLayout(contexto,candidate,id);

                    boolean isPoi = candidate.poiCode!=null && !candidate.poiCode.isEmpty();

                      // The title is "(description) " for a point of interest, then the long via
                      // type, street and number; a number that is empty or contains "-1" is left
                      // off. Example: "Calle", "Mayor", "5" gives "Calle Mayor, 5", and with
                      // number "-1" just "Calle Mayor".
                      this.configureAddressAdapter(customLayout,
                            (isPoi?"("+candidate.description+") ":"")
                                    + candidate.viaTypeLong + " "
                                    +  candidate.street
                                    + (!candidate.number.isEmpty() && !candidate.number.contains("-1")?", " + candidate.number:"" ),
                            candidate.city, 15, getIcon(isPoi?candidate.poiCode:""));

                    layoutDirecciones.addView(customLayout);
                }
            } else {

                // No results: a greyed not-found row, then basicCandidates(false, true) appends
                // the default rows under it without clearing it.
                View view = getLayoutInflater().inflate( R.layout.no_address_custom_adapter,null,false);
                Drawable drawable = getResources().getDrawable(R.drawable.bdn,null);
                drawable.setTintList(  Manager.getManager().colors.getDisabledColorList() );
                this.configureNoAddressAdapter(view, getString(R.string.Address_AdressNotFound), 15, drawable);
                layoutDirecciones.addView(view);
               this.basicCandidates(false,true);
            }
            // Marking it as waiting means a second response carrying the same id no longer
            // matches. Ids keep counting up, so a late reply to an older search never matches.
            waiting=true;
        }
    }

    /**
     * Icon for a result row: a point-of-interest code is looked up in Manager's iconList with the
     * generic POI icon as fallback, and an empty code gives the compass. The tint follows the same
     * tag rules as color in onCreateView.
     */
    private Drawable getIcon(String key){

        Drawable icon;

        if(!key.isEmpty()){
            icon = getResources().getDrawable(Manager.getManager().iconList.getOrDefault(key,R.drawable.icon_generic_poi),null);
        }else{
            icon = getResources().getDrawable(R.drawable.brujula_direccional,null);
        }
        icon.setTintList( getArguments().getString("tag").equalsIgnoreCase("Origen") ? Manager.getManager().colors.getAux1ColorList() : (getArguments().getString("tag").equalsIgnoreCase("Destino") ? Manager.getManager().colors.getAux2ColorList() : Manager.getManager().colors.getSecondaryColorList())  );
        return icon;
    }

    /**
     * Copies a chosen address into the edited one field by field, fills the text field and
     * confirms at once, so a tap both selects and submits.
     */
    private void putAddress(Address ubi){

        this.address.address = ubi.address;
        this.address.longitude = ubi.longitude;
        this.address.latitude = ubi.latitude;
        this.address.city = ubi.city;
        this.address.ip = ubi.ip;
        this.address.shortAddress = ubi.shortAddress;
        // A short form beginning with "." loses its first two characters, e.g. ". Mayor" becomes
        // "Mayor"; this expects shortAddress not to be null.
        if(address.shortAddress.startsWith(".")){
            address.shortAddress = address.shortAddress.substring(2);
        }
        this.address.number = ubi.number;
        layoutDirecciones.removeAllViews();
        // setText fires the watcher, which shows the loading row and starts a timer. selected is
        // set just after, which is in time because the timer reads it 500 ms later, so that run
        // neither resets this address nor searches.
        direccionIL.getEditText().setText(address.address);
        direccionIL.getEditText().setSelection(direccionIL.getEditText().length());
        selected=true;
        direccionIL.setBoxStrokeColorStateList(Manager.getManager().colors.getSecondaryColorList());

        // Validates and navigates; if the copied data fails checkValidity, the modal appears and
        // the user stays.
        this.confirmAddress();
    }

    /**
     * Converts a search candidate into an Address and passes it to putAddress; a null candidate or
     * street does nothing.
     */
    public void putStreet(String tag, SidusAppStreet candidate){

        if(candidate!=null && candidate.street != null) {
            Address ubi = new Address();

            ubi.latitude = candidate.latitude;
            ubi.longitude = candidate.longitude;
            // ip carries the description only for a point of interest, and onCreateView shows it
            // instead of the street the next time the screen opens.
            ubi.ip = candidate.poiCode!=null && !candidate.poiCode.isEmpty() ? candidate.description : "";
            // Unlike the row title, an empty long via type adds no leading space: "", "Mayor", ""
            // gives "Mayor".
            ubi.address = (!candidate.viaTypeLong.isEmpty()?candidate.viaTypeLong + " ":"") + candidate.street + (!candidate.number.isEmpty() && !candidate.number.contains("-1")?", " + candidate.number:"");

            ubi.city = candidate.city;

            // The short form joins the short via type and the street with ". ", e.g. "C" and
            // "Mayor" give "C. Mayor".
            ubi.shortAddress = (!candidate.viaTypeShort.isEmpty()?candidate.viaTypeShort + ". ":"") + candidate.street;
            if(ubi.shortAddress.startsWith(".")){
                ubi.shortAddress = ubi.shortAddress.substring(2);
            }
            ubi.number = candidate.number;

            putAddress(ubi);
        }
    }

}
