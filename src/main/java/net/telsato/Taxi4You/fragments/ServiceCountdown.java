/*
 * Counts down to the first programmed service held in the shared Manager state and decides which
 * screen comes next when that service, or an immediate one, is due. onCreateView fills the view
 * from programmedServices.get(0) and starts the timer, which asks SidusHelper.GetAppServices for
 * the user's services every 45 ticks and when it finishes. Each reply arrives in
 * refreshAppServices, which replaces the Manager's service lists and calls endCountDown.
 * endCountDown then navigates to an immediate service, keeps or restarts the countdown, or shows
 * the no-service alert. onPause stops the timer and onResume runs endCountDown again until a
 * redirect has happened.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.SidusAppServicesEntity;
import net.telsato.Taxi4You.tools.SidusHelper;

/**
 * Implements the SidusHelper listener so that service requests made from the timer report back
 * through refreshAppServices.
 */
public class ServiceCountdown extends Fragment implements  SidusHelper.SyncAppServicesListener {

    private Context contexto;

    private TextView countdown;
    private ImageView image;
    private CountDownTimer cTimer = null;
    private TextView dateTextEdit;
    private Button boton;
    private ConstraintLayout callPanel;
    private Button asistencia_cancelar;
    private Button asistencia_llamar;
    private ImageView destinoImage;
    private ImageView origenImage;
    private TextView destinoTextEdit;
    private TextView origenTextEdit;
    private ConstraintLayout alert;
    private Button alertButton;
    /**
     * Remaining milliseconds printed on the next tick; each tick stores millisUntilFinished here,
     * so the text shows the value of the previous tick.
     */
    private long currentTime;

    /**
     * Total length of the timer in milliseconds, never below 1000 once startCountDown clamps it.
     */
    private long timeToService;
    /**
     * Becomes true once endCountDown leaves for an immediate service, and then blocks onResume and
     * refreshAppServices from running endCountDown again.
     */
    private boolean redirected = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the SharedPreferences reads and SidusHelper calls made from the timer
        // callbacks.
        contexto = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_service_countdown, container, false);

        countdown = view.findViewById(R.id.countdown);
        dateTextEdit = view.findViewById(R.id.dateTextEdit);
        origenTextEdit = view.findViewById(R.id.origenTextEdit);
        destinoTextEdit = view.findViewById(R.id.destinoTextView);
        image = view.findViewById(R.id.logo);
        origenImage = view.findViewById(R.id.image_origin);
        destinoImage = view.findViewById(R.id.image_destination);
        boton = view.findViewById(R.id.boton);
        callPanel = view.findViewById(R.id.asistenciaWindow);
        asistencia_cancelar = view.findViewById(R.id.asistencia_cancelar);
        asistencia_llamar = view.findViewById(R.id.asistencia_llamar);
        alert = view.findViewById(R.id.alert);
        alertButton = view.findViewById(R.id.alertButton);

        origenImage.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        destinoImage.setImageTintList(Manager.getManager().colors.getAux2ColorList());

        image.setImageBitmap(Manager.getManager().central.logoBitmap);

        boton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

        // Stays hidden until endCountDown finds neither an immediate service nor a close
        // programmed one.
        alert.setVisibility(View.GONE);

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();

        Manager.getManager().toolbar.setTitle(getString(R.string.CloseProgrammed_NavbarTitle));

        if(callPanel != null)
            callPanel.setVisibility(View.GONE);

        boton.setOnClickListener(v -> {
            callPanel.setVisibility(View.VISIBLE);
        });

        asistencia_cancelar.setOnClickListener(v -> {
            callPanel.setVisibility(View.GONE);
        });

        alertButton.setOnClickListener(v -> {
            NavHostFragment.findNavController(this).navigate(R.id.action_serviceCountdown_to_direccionesFragment);
        });

        asistencia_llamar.setOnClickListener(view1 -> {
            // ACTION_CALL dials at once and needs the CALL_PHONE permission granted; without it the
            // tap does nothing.
            if(Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED) return;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Manager.getManager().central.contactPhone));
            getActivity().startActivity(intent);
        });

        // Needs a non-empty programmedServices list; the city is added in parentheses only when it
        // is not empty, e.g. "Main 12 (Town)".
        origenTextEdit.setText(Manager.getManager().user.programmedServices.get(0).orgStreet + " " + Manager.getManager().user.programmedServices.get(0).orgStreetNumber + (!Manager.getManager().user.programmedServices.get(0).orgCity.isEmpty()?(" ("+ Manager.getManager().user.programmedServices.get(0).orgCity +")"):""));

        // A destination counts as set only when both coordinates are nonzero; otherwise the whole
        // parent row is hidden.
        if(Manager.getManager().user.programmedServices.get(0).dstLatitude != 0 && Manager.getManager().user.programmedServices.get(0).dstLongitude != 0)
            destinoTextEdit.setText(Manager.getManager().user.programmedServices.get(0).dstStreet + " " + Manager.getManager().user.programmedServices.get(0).dstStreetNumber + (!Manager.getManager().user.programmedServices.get(0).dstCity.isEmpty()?(" ("+ Manager.getManager().user.programmedServices.get(0).dstCity +")"):""));
        else
            ((View)destinoTextEdit.getParent()).setVisibility(View.GONE);

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        };
        // Bound to the view's lifecycle, so the callback is removed with the view and is not added
        // twice when the view is rebuilt.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);

        startCountDown();

        return view;
    }

    /**
     * The enabled callback consumes every back press, so with the call panel hidden a press does
     * nothing and this screen cannot be left with back.
     */
    private void goBack(){
        if(callPanel.getVisibility() == View.VISIBLE){
            callPanel.setVisibility(View.GONE);
            return;
        }
    }

    private void startCountDown(){

        try {
            // The pattern has no zone, so the start time is read in the device's default time
            // zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Calendar future = Calendar.getInstance();

            Calendar current = Calendar.getInstance();          // get the current date
            future.setTime(simpleDateFormat.parse(Manager.getManager().user.programmedServices.get(0).startDateTime));

            // Calendar.MONTH is zero-based
            dateTextEdit.setText(String.format("%02d",future.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", future.get(Calendar.MONTH) + 1) + "/" + future.get(Calendar.YEAR) + " " +  String.format("%02d",future.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d",future.get(Calendar.MINUTE)));

            // The countdown aims at the start time minus the central's advance; e.g. start 10:30,
            // advance 15, now 10:00 gives 10:15, and with the extra 5000 ms below timeToService is
            // 905000.
            future.add(Calendar.MINUTE, -Manager.getManager().central.advance);

            timeToService = future.getTimeInMillis() - current.getTimeInMillis() + 5000;
            currentTime = timeToService;
        }catch (ParseException e) {
            e.printStackTrace();
        }

        // A target already in the past gives a negative length; 1000 lets the timer finish at once
        // and trigger onFinish.
        if(timeToService < 1000)
            timeToService = 1000;

        // Cancelling first keeps only one timer running, since onFinish and the polls both depend
        // on it.
        if(cTimer != null){
            cTimer.cancel();
            cTimer = null;
        }

        cTimer = new CountDownTimer(timeToService, 1000) {

            // Tick counter for polling; at a 1000 ms interval 45 ticks are about 45 seconds.
            int count = 0;

            public void onTick(long millisUntilFinished) {
                count = count + 1;
                // With currentTime 905000 this gives 15 minutes and 5 seconds, shown with the
                // plural unit strings.
                long minutes = currentTime / 60000, seconds = currentTime / 1000 % 60;

                // Whole minutes (an hour or more shows as 60 or more) and the seconds left over.
                // A value of zero or less is left out of the text.
                String timeLeft = " " + (minutes > 0?(minutes + " " + (minutes == 1?(getString(R.string.Minute)):(getString(R.string.Minutes))) + " "):"") + (seconds > 0?(seconds + " " + (seconds == 1?(getString(R.string.Second)):(getString(R.string.Seconds)))):"");
                String time = getString(R.string.CloseProgrammed_Timer) + timeLeft;

                SpannableString spanString = new SpannableString(time);
                // The bold span covers exactly the time part, found by indexOf after the fixed
                // prefix.
                spanString.setSpan(new StyleSpan(Typeface.BOLD), time.indexOf(timeLeft), time.indexOf(timeLeft) + timeLeft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                countdown.setText(spanString, TextView.BufferType.SPANNABLE);

                currentTime = millisUntilFinished;
                // The counter restarts and the services are asked again with the stored phone; the
                // reply goes to refreshAppServices.
                if(count >= 45){
                    count = 0;
                    String phoneNumber = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
                    SidusHelper.GetAppServices(contexto, phoneNumber, false, ServiceCountdown.this);
                }

            }

            // cTimer is cleared first so that endCountDown, run from the reply, can start a new
            // timer; with no stored phone the app goes back to the splash screen instead.
            public void onFinish() {
                String numero = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
                cTimer = null;
                if(!numero.isEmpty()) {
                    SidusHelper.GetAppServices(contexto, numero, false, ServiceCountdown.this);
                }else{
                    NavHostFragment.findNavController(ServiceCountdown.this).navigate(R.id.action_serviceCountdown_to_splashScreenFragment);
                }
            }
        };
        cTimer.start();
    }

    @Override
    public void onResume(){
        super.onResume();
        // After a redirect the screen must not navigate or restart the timer again.
        if (!redirected) {
            endCountDown();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // The countdown stops while the screen is away; onResume starts it again through
        // endCountDown.
        if(cTimer != null){
            cTimer.cancel();
            cTimer = null;
        }
    }

    @Override
    public void refreshAppServices(SidusAppServicesEntity appServicesEntity) {
        if(appServicesEntity != null) {
            if (appServicesEntity.expedientList != null && appServicesEntity.expedientList.size() > 0)
                Manager.getManager().user.immediateServices = appServicesEntity.expedientList;
            else
                Manager.getManager().user.immediateServices.clear();
            if (appServicesEntity.servedExpedientList != null && appServicesEntity.servedExpedientList.size() > 0)
                Manager.getManager().user.servedServices = appServicesEntity.servedExpedientList;
            else
                Manager.getManager().user.servedServices.clear();
            if (appServicesEntity.programmedExpedientList != null && appServicesEntity.programmedExpedientList.size() > 0) {
                Manager.getManager().user.programmedServices = appServicesEntity.programmedExpedientList;
                Collections.sort(Manager.getManager().user.programmedServices);
            } else
                Manager.getManager().user.programmedServices.clear();
            // A reply that comes while the screen is away is left to onResume.
            if (!redirected && isResumed()) {
                endCountDown();
            }
        }
    }

    /**
     * Picks the next step from the Manager's lists: an immediate service leads away, a programmed
     * service that passes checkCloserProgrammed keeps the countdown, and anything else stops the
     * timer and shows the alert.
     */
    public void endCountDown(){

        if(Manager.getManager().user.immediateServices.size() > 0) { // Si existe un servicio inmediato
            if(cTimer != null) {
                cTimer.cancel();
                cTimer = null;
            }

            // Set before navigating so a late reply or a later onResume cannot navigate again.
            redirected = true;

            if(Manager.getManager().user.immediateServices.get(0).resourceserveit != null){// Si tiene móvil, pasar al mapa
                Bundle bundle = new Bundle();
                bundle.putBoolean("firstLoad", true);
                NavHostFragment.findNavController(ServiceCountdown.this).navigate(R.id.action_serviceCountdown_to_recorridoFragment, bundle);
            }else{ // Si no, pasar a las opciones de servicio
                Address origen = new Address();
                origen.latitude = Manager.getManager().user.immediateServices.get(0).orgLatitude;
                origen.longitude = Manager.getManager().user.immediateServices.get(0).orgLongitude;
                origen.city = Manager.getManager().user.immediateServices.get(0).orgCity;
                origen.shortAddress = Manager.getManager().user.immediateServices.get(0).orgStreet;
                // The street is split on literal dots: with at least one dot, the part before the
                // first dot goes through getLongAddress and the text after it is appended, e.g.
                // "Av.Mayor" becomes getLongAddress("Av") + "Mayor"; text after a second dot is
                // dropped.
                String[] splitter = origen.shortAddress.split("\\.");
                origen.address = (splitter.length > 1?Manager.getManager().getLongAddress(splitter[0]) + splitter[1]:origen.shortAddress);
                // The options screen reads these addresses from the Manager; with a zero
                // destination coordinate destinationAddress keeps whatever it held before.
                Manager.getManager().origenAddress = origen;

                if (Manager.getManager().user.immediateServices.get(0).dstLatitude != 0 && Manager.getManager().user.immediateServices.get(0).dstLongitude != 0) {
                    Address destino = new Address();
                    destino.latitude = Manager.getManager().user.immediateServices.get(0).dstLatitude;
                    destino.longitude = Manager.getManager().user.immediateServices.get(0).dstLongitude;
                    destino.city = Manager.getManager().user.immediateServices.get(0).dstCity;
                    destino.shortAddress = Manager.getManager().user.immediateServices.get(0).dstStreet;
                    String[] splitter2 = destino.shortAddress.split("\\.");
                    destino.address = (splitter2.length > 1?Manager.getManager().getLongAddress(splitter2[0]) + splitter2[1]:destino.shortAddress);
                    Manager.getManager().destinationAddress = destino;
                }

                NavHostFragment.findNavController(ServiceCountdown.this).navigate(R.id.action_serviceCountdown_to_opcionesServicioFragment);
            }
        }else{ // Si no hay servicio
            if(Manager.getManager().user.programmedServices.size() > 0 && Manager.getManager().checkCloserProgrammed()){ // Si existe un servicio programdo
                // A reply during a running countdown leaves it as is; after onPause or onFinish
                // cTimer is null, so the timer restarts with a length recomputed from now.
                if(cTimer == null)
                    startCountDown();
            }else{ // Si no existe servicio programado
                if(cTimer != null) {
                    cTimer.cancel();
                    cTimer = null;
                }

                // Its button leads to the addresses screen, the only way forward from here besides
                // the call panel.
                alert.setVisibility(View.VISIBLE);
            }
        }
    }
}
