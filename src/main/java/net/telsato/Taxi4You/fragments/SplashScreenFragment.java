/*
 * Runs the app's start-up screen: it animates the logo and title, asks the server for the app
 * configuration and, for a user with a stored phone, their services, copies the results into the
 * shared Manager singleton, and then leaves for the screen that fits the loaded state. Control
 * starts in onViewCreated, which requests the configuration. The reply arrives in
 * refreshAppConfiguration, which either goes to the error screen or fills Manager, starts
 * background downloads, optionally requests services (answered in refreshAppServices) and starts a
 * poller that waits for slide images. The flags loadedData and Manager.loaded gate navigation, and
 * navigatedNext makes sure only one navigation ever happens.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.SidusAppConfigurationEntity;
import net.telsato.Taxi4You.entities.SidusAppServicesEntity;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.tools.Rotate3dAnimation;
import net.telsato.Taxi4You.tools.SidusHelper;
import net.telsato.Taxi4You.widget.SliderItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both SidusHelper listener interfaces so the configuration and services requests can
 * report back through refreshAppConfiguration and refreshAppServices.
 */
public class SplashScreenFragment extends Fragment implements SidusHelper.SyncAppConfigurationListener, SidusHelper.SyncAppServicesListener {

    /**
     * Kept from onAttach so the server callbacks can still read SharedPreferences and resources.
     */
    private Context contexto;
    private TextView title;
    private ConstraintLayout cLayout;
    /**
     * Set to true in onViewCreated as soon as the title animation is attached, not when it ends;
     * refreshAppServices checks it before navigating.
     */
    private boolean loadedAnimation;
    /**
     * True once the user's services have arrived, or straight away when no phone is stored; the
     * tap listener and the slide poller only navigate when it is set.
     */
    private boolean loadedData;
    /**
     * One-shot guard shared by navigateNext and goToError, so the fragment navigates at most once;
     * onDestroy also sets it so late callbacks do nothing.
     */
    private boolean navigatedNext;
    /**
     * Only used to cancel navigateRunnable; loadUserData posts its poller on a separate local
     * Handler.
     */
    Handler handler = new Handler();
    Runnable navigateRunnable;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored for later use by callbacks that can run after this method returns.
        this.contexto = context;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash_screen_v2, container, false);
    }

    /**
     * Sets up back handling, views, colours and animations and the tap-to-continue listener, then
     * starts the configuration request last.
     */
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Get a handle to the OnBackPressedDispatcher via the Activity
        OnBackPressedDispatcher onBackPressedDispatcher =
                requireActivity().getOnBackPressedDispatcher();
        // Add a callback to the dispatcher
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            // Back finishes the whole activity instead of popping the navigation stack. The
            // callback is tied to the view lifecycle, so it is removed when this view is
            // destroyed.
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event in the Fragment
                getActivity().finish();
            }
        };
        // Add the callback to the dispatcher
        onBackPressedDispatcher.addCallback(
                getViewLifecycleOwner(), callback);

        ImageView splashImage;
        splashImage = view.findViewById(R.id.logo_telsato);
        cLayout = view.findViewById(R.id.window);
        title = view.findViewById(R.id.title);

        //set color scheme
        cLayout.setBackgroundColor(Color.parseColor(Manager.getManager().splashBackgroundColor));

        splashImage.setImageDrawable(getResources().getDrawable(Manager.getManager().splashLogo, null));

        //set initial position to the left
        TranslateAnimation animate = new TranslateAnimation(-750, 0, 0, 0);
        animate.setDuration(1750);
        title.setAnimation(animate);
        //set semi-transparent black shadow
        title.setShadowLayer(5, 4, 4, 0x77000000);
        loadedAnimation = true;

        //ROtación
        final Rotate3dAnimation rotateAnim = new Rotate3dAnimation(-15.0f, 15.0f, 450.0f, 900.0f, .5f, false);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setDuration(650);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setRepeatMode(Animation.REVERSE);
        splashImage.startAnimation(rotateAnim);

        // A tap skips any remaining wait only when both the server data and the slide images are
        // ready; navigateNext's own guard stops a second navigation.
        cLayout.setOnClickListener(v -> {
            if (loadedData && Manager.getManager().loaded) {
                if (handler.hasCallbacks(navigateRunnable))
                    handler.removeCallbacks(navigateRunnable);
                navigateNext();
            }
        });

        // Read with a null default, so a user who never registered sends null rather than an empty
        // string.
        String number = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", null);
        // The result comes back through refreshAppConfiguration.
        SidusHelper.GetAppConfiguration(contexto, this, number);
    }

    /**
     * Setting navigatedNext here turns later configuration, services and poller callbacks into
     * no-ops once the fragment is gone.
     */
    public void onDestroy() {
        super.onDestroy();
        if (handler.hasCallbacks(navigateRunnable))
            handler.removeCallbacks(navigateRunnable);
        navigatedNext = true;
    }

    @Override
    public void refreshAppConfiguration(SidusAppConfigurationEntity appConfigurationEntity) {
        String errorText = "";
        boolean retry = false;
        if (appConfigurationEntity == null || (appConfigurationEntity.centralName == null && appConfigurationEntity.logoUrl == null && appConfigurationEntity.immediateActive == 0 && appConfigurationEntity.programmedActive == 0)) {
            retry = true;
            errorText = contexto.getResources().getString(R.string.ErrorConnectionMessage);
        } else if (appConfigurationEntity.immediateActive == 0 && appConfigurationEntity.programmedActive == 0) {
            errorText = contexto.getResources().getString(R.string.ErrorConnectionMessage);
        }
        // An empty errorText is how the success branch is chosen.
        if (!errorText.isEmpty()) {
            goToError(errorText, retry);
        } else {
            // Configures the TPVV payment library from Manager's stored license, FUC and terminal,
            // with a fixed environment and currency code.
            TPVVConfiguration.setLicense(Manager.getManager().lorlavanLicense);
            TPVVConfiguration.setEnvironment("3");
            TPVVConfiguration.setFuc(Manager.getManager().lorlavanFuc);
            TPVVConfiguration.setTerminal(Manager.getManager().lorlavanTerminal);
            TPVVConfiguration.setCurrency("978");
            TPVVConfiguration.setPaymentMethods("TPVVConstants.PAYMENT_METHOD_T");

            // Copies the server settings into Manager.central, which other screens read.
            Manager.getManager().central.privatePolicyUrl = appConfigurationEntity.privatePolicyUrl;
            Manager.getManager().central.active = appConfigurationEntity.active;
            Manager.getManager().central.errorCode = appConfigurationEntity.message;
            Manager.getManager().central.restrictionList = appConfigurationEntity.restrictionsAndExtrasList;
            Manager.getManager().central.immediate = appConfigurationEntity.immediateActive;
            Manager.getManager().central.programmed = appConfigurationEntity.programmedActive;
            Manager.getManager().central.deltaTimeProgrammed = appConfigurationEntity.deltaTimeProgrammed;
            Manager.getManager().central.maxProgrammedDays = appConfigurationEntity.maxProgrammedDays;
            Manager.getManager().central.advance = appConfigurationEntity.advanceTimeSearch;
            Manager.getManager().central.logoUrl = appConfigurationEntity.logoUrl;
            // The logo downloads in the background, so central.logoBitmap is filled only later and
            // is set to null if the download fails.
            new DownloadImageTask().execute(Manager.getManager().central.logoUrl);
            Manager.getManager().central.name = appConfigurationEntity.centralName;
            Manager.getManager().central.companyName = appConfigurationEntity.companyName;
            Manager.getManager().central.logoDescription = appConfigurationEntity.description;
            Manager.getManager().central.paymentMode = appConfigurationEntity.paymentMode;
            // Set before the services request below is issued.
            SidusHelper.setServerUrl(appConfigurationEntity.serverUrl);
            // Read with an empty-string default here, so isEmpty cannot fail on null. With no
            // phone there are no services to fetch, so the data counts as loaded at once, and
            // navigation happens now if the slides are already done.
            String number = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
            if (!number.isEmpty()) {
                SidusHelper.GetAppServices(contexto, number, false, this);
            } else {
                loadedData = true;
                if (Manager.getManager().loaded) {
                    navigateNext();
                }
            }
            Manager.getManager().central.contactPhone = appConfigurationEntity.contactPhone;
            Manager.getManager().central.phonesWhenNotFound = appConfigurationEntity.phonesWhenNotFound;
            // Only fetched when a URL is given. Its result lands in
            // Manager.additionalConfiguration whenever the download finishes, with no ordering
            // against navigation.
            if (appConfigurationEntity.additionalConfiguration != null && !appConfigurationEntity.additionalConfiguration.isEmpty())
                new DownloadAdditionalConfiguration().execute(appConfigurationEntity.additionalConfiguration);

            // Manager.colors is filled by loadColors before Manager.loadColors is called.
            // loadSlides runs before loadUserData so the poller sees the full slide list.
            loadGeoData(appConfigurationEntity);
            loadColors(appConfigurationEntity);
            Manager.getManager().loadColors(getActivity(), contexto.getResources());
            loadSlides(appConfigurationEntity);
            Manager.getManager().refreshToolbarColors();
            loadUserData();
        }
    }

    /**
     * Cancels any pending navigation and, unless the fragment has already navigated, opens the
     * error screen with the message under "texto" and the retry flag under "reintentar".
     */
    private void goToError(String errorText, boolean retry) {
        if (handler.hasCallbacks(navigateRunnable))
            handler.removeCallbacks(navigateRunnable);
        if (!navigatedNext) {
            navigatedNext = true;
            Bundle b = new Bundle();
            b.putString("texto", errorText);
            b.putBoolean("reintentar", retry);
            NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_errorFragment, b);
        }
    }

    /**
     * Fills Manager.sliderItems only while it is empty, so a second configuration load, such as
     * after a retry, does not add the slides twice.
     */
    private void loadSlides(SidusAppConfigurationEntity appConfigurationEntity) {
        if (Manager.getManager().sliderItems.size() <= 0 && appConfigurationEntity.slideList != null && appConfigurationEntity.slideList.size() != 0)
            for (int i = 0; i < appConfigurationEntity.slideList.size(); i++) {
                Manager.getManager().sliderItems.add(new SliderItem(appConfigurationEntity.slideList.get(i).url, appConfigurationEntity.slideList.get(i).description));
            }
    }

    /**
     * Loads the stored user into Manager.user, then starts a poller that waits for the slide
     * images before navigating.
     */
    private void loadUserData() {
        Gson gson = new Gson();
        String userStored = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userAddresses", "");
        // Addresses are stored as JSON and turned back into UserAddresses with Gson. If nothing is
        // stored, the existing value in Manager is kept.
        if (!userStored.isEmpty())
            Manager.getManager().user.userAddresses = gson.fromJson(userStored, UserAddresses.class);
        Manager.getManager().user.phone = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
        Manager.getManager().user.name = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("nombre", "");
        Manager.getManager().user.email = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("email", "");
        Manager.getManager().user.shareEmail = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("aceptaEnvioEmail", false);
        Manager.getManager().user.acceptTerms = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("aceptaTerminos", false);
        // This local handler hides the field, so onDestroy does not remove this poller;
        // navigateNext's guard is what stops it from navigating after the fragment is gone.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            boolean status = true;
            @Override
            public void run() {
                // Reset on every pass. A slide counts as pending only when it is not flagged
                // loaded and has no image yet. For example, with three slides of which one has
                // loaded false and a null image, status becomes false and the check runs again
                // 1000 ms later. An empty list passes at once.
                status = true;
                for (int i = 0; i < Manager.getManager().sliderItems.size(); i++) {
                    if (!Manager.getManager().sliderItems.get(i).loaded  && Manager.getManager().sliderItems.get(i).getImage() == null) {
                        status = false;
                    }
                }
                // Published so the tap listener can also see that the slides are ready.
                Manager.getManager().loaded = status;
                if (!status) {
                    // slides still loading, check again in a second
                    handler.postDelayed(this, 1000);
                } else {
                    // When the data is not ready yet, the configuration or services callback does
                    // the navigation later instead.
                    if (loadedData) {
                        navigateNext();
                    }
                }
            }
        });
    }

    /**
     * The server sends colours without the leading '#', so it is added here to make values
     * Color.parseColor accepts; a null field becomes the string "#null".
     */
    private void loadColors(SidusAppConfigurationEntity appConfigurationEntity) {
        Manager.getManager().colors.mainColor = "#" + appConfigurationEntity.mainColor;
        Manager.getManager().colors.secondaryColor = "#" + appConfigurationEntity.secondaryColor;
        Manager.getManager().colors.aux1Color = "#" + appConfigurationEntity.aux1Color;
        Manager.getManager().colors.aux2Color = "#" + appConfigurationEntity.aux2Color;
        Manager.getManager().colors.text1Color = "#" + appConfigurationEntity.text1Color;
        Manager.getManager().colors.text2Color = "#" + appConfigurationEntity.text2Color;
    }

    /**
     * Coordinates are stored as text, for example 40.5 becomes "40.5".
     */
    public void loadGeoData(SidusAppConfigurationEntity appConfigurationEntity) {
        Manager.getManager().central.suggestedProvince = appConfigurationEntity.provinceName;
        Manager.getManager().central.provinceCode = appConfigurationEntity.provinceCode;
        Manager.getManager().central.defaultLongitude = Double.toString(appConfigurationEntity.defaultLongitude);
        Manager.getManager().central.defaultLatitude = Double.toString(appConfigurationEntity.defaultLatitude);
    }

    /**
     * Chooses the next screen in this order. An inactive central goes to the error screen with the
     * server's message and no retry. An open immediate service goes to the route screen if its
     * first entry has resourceserveit, otherwise to the service options after rebuilding its
     * addresses. Programmed services go to the countdown when checkCloserProgrammed says so. All
     * other cases fall back to register, address registration or the address list, depending on
     * whether phone and name are stored.
     */
    private void navigateNext() {
        if (!navigatedNext) {
            navigatedNext = true;
            if (!Manager.getManager().central.active) {
                Bundle b = new Bundle();
                b.putString("texto", Manager.getManager().central.errorCode);
                b.putBoolean("reintentar", false);

                NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_errorFragment, b);
            } else if (Manager.getManager().user.immediateServices.size() > 0) {
                if (Manager.getManager().user.immediateServices.get(0).resourceserveit != null) {
                    Bundle b = new Bundle();
                    b.putBoolean("differentService", true);
                    NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_recorridoFragment, b);
                } else {
                    Address addr = new Address();
                    addr.latitude = Manager.getManager().user.immediateServices.get(0).orgLatitude;
                    addr.longitude = Manager.getManager().user.immediateServices.get(0).orgLongitude;
                    addr.city = Manager.getManager().user.immediateServices.get(0).orgCity;
                    addr.number = Manager.getManager().user.immediateServices.get(0).orgStreetNumber;
                    addr.shortAddress = Manager.getManager().user.immediateServices.get(0).orgStreet;
                    // Splits on a literal dot. For shortAddress "C.Mayor" with number "5", the
                    // result is getLongAddress("C") + "Mayor" + ", 5". Without a dot the short
                    // form is used as is. With more than one dot, the text after the second dot is
                    // dropped.
                    String[] st = addr.shortAddress.split("\\.");
                    addr.address = st.length > 1 ? Manager.getManager().getLongAddress(st[0]) + st[1] + (addr.number != null && !addr.number.isEmpty() ? ", " + addr.number : "") : addr.shortAddress;
                    Manager.getManager().origenAddress = addr;
                    // The destination is rebuilt only when both coordinates are non-zero;
                    // otherwise Manager.destinationAddress keeps whatever it held before.
                    if (Manager.getManager().user.immediateServices.get(0).dstLatitude != 0.0 && Manager.getManager().user.immediateServices.get(0).dstLongitude != 0.0) {
                        Address dstAddr = new Address();
                        dstAddr.latitude = Manager.getManager().user.immediateServices.get(0).dstLatitude;
                        dstAddr.longitude = Manager.getManager().user.immediateServices.get(0).dstLongitude;
                        dstAddr.city = Manager.getManager().user.immediateServices.get(0).dstCity;
                        dstAddr.shortAddress = Manager.getManager().user.immediateServices.get(0).dstStreet;
                        dstAddr.number = Manager.getManager().user.immediateServices.get(0).dstStreetNumber;
                        st = dstAddr.shortAddress.split("\\.");
                        dstAddr.address = st.length > 1 ? Manager.getManager().getLongAddress(st[0]) + st[1] + (dstAddr.number != null && !dstAddr.number.isEmpty() ? ", " + dstAddr.number : "") : dstAddr.shortAddress;
                        Manager.getManager().destinationAddress = dstAddr;
                    }
                    NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_opcionesServicioFragment);
                }
            } else if (Manager.getManager().user.programmedServices.size() > 0) {
                if (Manager.getManager().checkCloserProgrammed())
                    NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_serviceCountdown);
                else {
                    if (Manager.getManager().user.phone.isEmpty())
                        NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_registerFragment);
                    else if (Manager.getManager().user.name.isEmpty())
                        NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_registroDireccionesFragment);
                    else
                        NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_direccionesFragment);
                }
            }
            else if (Manager.getManager().user.phone.isEmpty())
                NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_registerFragment);
            else if (Manager.getManager().user.name.isEmpty())
                NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_registroDireccionesFragment);
            else
                NavHostFragment.findNavController(SplashScreenFragment.this).navigate(R.id.action_splashScreenFragment_to_direccionesFragment);
        }
    }

    @Override
    public void refreshAppServices(SidusAppServicesEntity appServicesEntity) {
        if (appServicesEntity != null) {
            if (appServicesEntity.expedientList != null && appServicesEntity.expedientList.size() > 0)
                Manager.getManager().user.immediateServices = appServicesEntity.expedientList;
            if (appServicesEntity.servedExpedientList != null && appServicesEntity.servedExpedientList.size() > 0)
                Manager.getManager().user.servedServices = appServicesEntity.servedExpedientList;
            if (appServicesEntity.programmedExpedientList != null && appServicesEntity.programmedExpedientList.size() > 0) {
                Manager.getManager().user.programmedServices = appServicesEntity.programmedExpedientList;
                Collections.sort(Manager.getManager().user.programmedServices);
            }
            // Unlike the tap listener and the poller, this call does not wait for Manager.loaded.
            if (loadedAnimation)
                navigateNext();
            // Set after the navigation attempt; it still lets the tap listener and the poller
            // navigate if that attempt was skipped.
            loadedData = true;

        } else {
            // A null reply is treated as a connection failure the user can retry.
            goToError(contexto.getString(R.string.ErrorConnectionMessage), true);
        }
    }

    /**
     * Downloads and decodes the central's logo on a background thread. onPostExecute runs on the
     * main thread and stores the result, which is null when opening or decoding fails.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        public DownloadImageTask() {
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap logo = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            Manager.getManager().central.logoBitmap = result;
        }
    }

    /**
     * Sends a GET for the extra configuration and parses the body as JSON only on HTTP 200. Any
     * other status, an IO error or bad JSON gives null, which leaves
     * Manager.additionalConfiguration unchanged.
     */
    private class DownloadAdditionalConfiguration extends AsyncTask<String, Void, JSONObject> {

        public DownloadAdditionalConfiguration() {
        }

        protected JSONObject doInBackground(String... urls) {
            String url = urls[0];
            JSONObject result = null;
            try {
                System.out.println(url);
                URL object = new URL(url);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips line breaks, and joining the lines without separators is
                    // harmless for JSON, which ignores whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    System.out.println(sb);
                    result = new JSONObject(sb.toString());
                }
                con.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(JSONObject result) {
            if (result != null)
                Manager.getManager().additionalConfiguration = result;
        }
    }

}
