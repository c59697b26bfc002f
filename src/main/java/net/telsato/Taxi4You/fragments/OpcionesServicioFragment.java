/*
 * Drives a taxi booking screen for the origin and destination addresses held by the Manager
 * singleton. It fetches a route price, lets the user toggle restriction switches, choose an
 * optional programmed date and a payment type and method, then shows a summary panel and places
 * the request. Pricing runs through calculatingPrice, then SidusHelper.GetRoutePrice, then the
 * refreshRoutePrice callback. Booking goes through askTaxi, then either BookForTaxi or a
 * GetAppServices, refreshAppServices and AskForTaxi chain, ending in getTaxi. Flags such as
 * recalculatingPrice, booking, waitingService and canceled link these asynchronous steps.
 * redirigido makes each instance navigate at most once, and navigateTo holds a navigation
 * requested while paused until onResume runs it.
 */
package net.telsato.Taxi4You.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.maps.model.LatLng;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.entities.Restriction;
import net.telsato.Taxi4You.entities.SidusAppServicesEntity;
import net.telsato.Taxi4You.entities.SidusAppTaxiEntity;
import net.telsato.Taxi4You.entities.SidusRoutePriceEntity;
import net.telsato.Taxi4You.tools.Rotate3dAnimation;
import net.telsato.Taxi4You.tools.SidusHelper;

/**
 * Passed as `this` to every SidusHelper call, so the helper reports route prices, booking results,
 * cancellations and service lists back through the overridden callbacks below.
 */
public class OpcionesServicioFragment extends Fragment implements SidusHelper.SyncRoutePriceListener, SidusHelper.SyncAppAskForTaxiListener, SidusHelper.SyncAppServiceCancel, SidusHelper.SyncAppServicesListener {

    private LinearLayout precio;
    private TextView TiempoTextView;
    private TextView DistanciaTextView;
    private CheckBox programadoSwitch;
    private TextInputLayout programmedDateField;
    private TextInputEditText precioTextEdit;
    private Context contexto;
    private TextView informacionConductor;
    private EditText informacionConductorTextView;
    private ConstraintLayout ventanaResumen;
    private ConstraintLayout ventanaPago;
    private Button confirmButton;
    private Button confirmTypeButton;
    private Button confirmarProgramadoWindow;
    private Button modifyButton;
    private RadioButton aceptarPrecio;
    private TextView origenTextEdit;
    private TextView restriction_title;
    private CardView restrictionsCard ;
    private TextView destinoTextEdit;
    private Button button;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built in onCreateView from the central's restriction list; index i matches the Switch at
     * index i of checkboxes, and each Restriction's checked flag is the state read when
     * summarising and booking.
     */
    private ArrayList<Restriction> restricciones = new ArrayList<>();
    private ArrayList<Switch> checkboxes = new ArrayList<>();
    /**
     * Stays null until the date dialog's accept button passes validation; calculatingPrice,
     * askTaxi and getTaxi read it whenever the programmed switch is checked.
     */
    private Calendar programmedDate;
    /**
     * Set just before any navigation away, and every navigation path checks it first, so callbacks
     * arriving late cannot navigate a second time.
     */
    private boolean redirigido;
    private LinearLayout programmedLayout;
    /**
     * Total from the last accepted route price, zeroed by showPrice; the confirm handler blocks
     * values above 500 and card payments send it in cents.
     */
    private double precioConcertado = 0;
    private double suplementoConcertado = 0;
    private double distanciaConcertado = 0;
    private double tiempoConcertado = 0;
    /**
     * Mode reported with the last price: 1 and 2 pick the price label and summary text, and 0
     * stops restriction toggles from triggering a new price request.
     */
    private int closedPriceMode = 0;
    /**
     * True from calculatingPrice until refreshRoutePrice runs; the main button ignores taps
     * meanwhile so the summary never shows a stale price.
     */
    private boolean recalculatingPrice = false;
    private LinearLayout programmed;
    private TextView ConfirmarProgramado;
    private TextView ConfirmacionComentario;
    private TextView ConfirmacionSinParadas;
    private TextView ConfirmacionRestricciones;
    private ConstraintLayout ventanaLoading;
    private ConstraintLayout ventanaConfirmar;
    private Button boton_cancelar;
    private TextView ConfirmacionPrecio;
    private RadioGroup tipoPago;
    private RadioGroup metodoPago;
    private View metodoPagoBar;
    private View confirmacionPrecioBar;
    private CircularProgressIndicator loadingSpinner;
    private CircularProgressIndicator loadingSpinnerPrice;
    private CircularProgressIndicator loadingSpinner2;
    private View priceDivider;
    private TextView loadingText;
    private TextView confirmationText;
    private TextView confirmationText2;
    private TextView confirmationTitle;
    private ImageView logo_loading;
    private ImageView logo_loading2;
    /**
     * Descriptions of checked restrictions that have no constraint bit, prefixed with the " -
     * SUPLEMENTOS: " marker; appended to the booking comment and cleared once a booking succeeds.
     */
    String restriccionesNoExtraText = "";
    /**
     * Set after a programmed booking succeeds; from then on back and the message panel's button
     * both lead to the addresses screen.
     */
    private boolean forceDirecciones = false;
    private Handler searchingHandler;
    private Runnable searchingRunnable;
    /**
     * Cleared by startCounter 500 ms after the view is built; until then taps on the main button
     * are ignored.
     */
    private boolean loading = true;
    /**
     * Follows the payment type radio group: true when the user accepts the quoted price, false for
     * meter; bookings send mode 0 when false.
     */
    private boolean closedPrice = true;
    private LinearLayout phonesList;
    /**
     * Combined extraValue of the checked restrictions, passed to GetRoutePrice so the quote
     * includes supplements.
     */
    private int suplemento;
    private View confirmarBar;
    private View separatorBar;
    private TextView priceLabel;
    private boolean inBackground = false;
    /**
     * True while a booking request is in flight; goBack ignores back presses while set.
     */
    private boolean booking;
    private ImageView origen_icon;
    private ImageView destino_icon;
    private ImageView ip_icon;
    /**
     * Navigation requested by getTaxi while the fragment was paused: the action id under
     * "navigateTo" plus any arguments, executed in onResume.
     */
    private Bundle navigateTo = null;
    /**
     * Marks that a service request or service poll is already running, so refreshAppServices sends
     * AskForTaxi only once; showError clears it.
     */
    private boolean waitingService = false;
    /**
     * Set by cancelService; refreshAppServices drops results while it is true, and askTaxi and
     * loadImmediateService clear it.
     */
    private boolean canceled = false;
    private LinearLayout ip_layout;
    private TextView ip_text;
    private TableLayout addresses_table;
    private TableRow destino;
    private LinearLayout restrictions;
    private LinearLayout loadingPriceWindow;

    @Override
    public void onAttach(@NonNull Context context) {


        super.onAttach(context);
        // Kept because onCreateView and the asynchronous callbacks need a Context for strings,
        // toasts and system services.
        contexto = context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_opciones_servicio_v2, container, false);


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(contexto);

        // Every view reference is looked up here once; the rest of the class uses these fields and
        // assumes the layout provides each id.
        informacionConductor = view.findViewById(R.id.informacion_conductor);
        origenTextEdit = view.findViewById(R.id.origenTextEdit);
        destinoTextEdit = view.findViewById(R.id.destinoTextView);
        ip_text = view.findViewById(R.id.ip_text);
        restrictions = view.findViewById(R.id.restrictions);
        ip_layout = view.findViewById(R.id.ip_layout);

        programmed = view.findViewById(R.id.programmed);

        precioTextEdit = view.findViewById(R.id.Precio);
        DistanciaTextView = view.findViewById(R.id.Distancia);
        TiempoTextView = view.findViewById(R.id.Tiempo);
        programadoSwitch = view.findViewById(R.id.Programado);
        programmedLayout = view.findViewById(R.id.programmed_layout);
        precio = view.findViewById(R.id.precioLayout);
        destino = view.findViewById(R.id.destino);
        programmedDateField = view.findViewById(R.id.date_time_open);
        button = view.findViewById(R.id.acceptButton);
        informacionConductorTextView = view.findViewById(R.id.InformacionConductor);

        ventanaResumen = view.findViewById(R.id.tipo);
        ventanaPago = view.findViewById(R.id.resumen);
        confirmButton = view.findViewById(R.id.BotonConfirmar);
        confirmTypeButton = view.findViewById(R.id.BotonConfirmarTipo);
        confirmarProgramadoWindow = view.findViewById(R.id.confirmar);
        modifyButton = view.findViewById(R.id.BotonModificar);
        ConfirmarProgramado = view.findViewById(R.id.ConfirmacionProgramado);
        ConfirmacionComentario = view.findViewById(R.id.ConfirmacionComentario);
        ConfirmacionSinParadas = view.findViewById(R.id.ConfirmacionSinParadas);
        ConfirmacionRestricciones = view.findViewById(R.id.ConfirmacionRestricciones);
        ConfirmacionPrecio = view.findViewById(R.id.ConfirmacionPrecio);
        tipoPago = view.findViewById(R.id.TipoPago);
        priceDivider = view.findViewById(R.id.PriceDivider);
        ventanaLoading = view.findViewById(R.id.loading);
        ventanaConfirmar = view.findViewById(R.id.confirmation);
        loadingSpinner = view.findViewById(R.id.LoadingSpinner);
        loadingSpinnerPrice = view.findViewById(R.id.LoadingSpinnerPrice);
        loadingSpinner2 = view.findViewById(R.id.LoadingSpinner2);
        loadingText = view.findViewById(R.id.LoadingText);
        confirmationText = view.findViewById(R.id.confirmationText);
        confirmationText2 = view.findViewById(R.id.confirmationText2);
        confirmationTitle = view.findViewById(R.id.confirmationTitle);
        loadingPriceWindow = view.findViewById(R.id.loadingPriceWindow);
        boton_cancelar = view.findViewById(R.id.boton_cancelar);
        origen_icon = view.findViewById(R.id.origen_icon);
        ip_icon = view.findViewById(R.id.ip_icon);
        destino_icon = view.findViewById(R.id.destino_icon);
        metodoPago = view.findViewById(R.id.MetodoPago);
        metodoPagoBar = view.findViewById(R.id.MetodoPagoBar);
        confirmacionPrecioBar = view.findViewById(R.id.ConfirmacionPrecioBar);
        logo_loading = view.findViewById(R.id.logo);
        logo_loading2 = view.findViewById(R.id.logo2);
        confirmarBar = view.findViewById(R.id.confirmarBar);
        separatorBar = view.findViewById(R.id.separatorBar);
        priceLabel = view.findViewById(R.id.priceLabel);
        phonesList = view.findViewById(R.id.phonesList);
        restrictionsCard = view.findViewById(R.id.restrictionsBackground);
        addresses_table = view.findViewById(R.id.addresses_table);
        restriction_title = view.findViewById(R.id.restriction_title);
        aceptarPrecio = view.findViewById(R.id.AceptarPrecio);

        // Colours come as strings from Manager's colour settings; Color.parseColor throws
        // IllegalArgumentException if one is malformed.
        restriction_title.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
        restriction_title.setBackgroundColor(Color.parseColor(Manager.getManager().colors.mainColor));

        // The programmed option appears only when the central allows programmed services. When
        // immediate is 0, the date layout is always shown and the switch is hidden but checked, so
        // every booking is treated as programmed.
        programmed.setVisibility(Manager.getManager().central.programmed > 0 ? View.VISIBLE : View.GONE);
        programmedLayout.setVisibility(Manager.getManager().central.immediate == 0 ? View.VISIBLE : View.GONE);
        programadoSwitch.setVisibility(Manager.getManager().central.immediate == 0 ? View.GONE : View.VISIBLE);
        programadoSwitch.setChecked(Manager.getManager().central.immediate == 0);
        ventanaResumen.setVisibility(View.GONE);
        ventanaPago.setVisibility(View.GONE);
        ventanaConfirmar.setVisibility(View.GONE);
        ip_layout.setVisibility(View.GONE);
        addresses_table.setBackgroundColor(Manager.getManager().colors.getMainColorList().getDefaultColor());
        origenTextEdit.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
        destinoTextEdit.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
        origen_icon.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        ip_icon.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        destino_icon.setImageTintList(Manager.getManager().colors.getAux2ColorList());
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        loadingSpinnerPrice.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        loadingSpinner2.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        loadingText.setTextColor(Manager.getManager().colors.getMainColorList());
        loadingText.setText(getString(R.string.OpcionesServicioModalLoading_Text));
        logo_loading.setImageBitmap(Manager.getManager().central.logoBitmap);
        logo_loading2.setImageBitmap(Manager.getManager().central.logoBitmap);
        loadingText.setTextColor(Manager.getManager().colors.getMainColorList());
        confirmationTitle.setTextColor(Color.parseColor("#555555"));
        confirmationTitle.setTextSize(18);
        ConfirmacionPrecio.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        metodoPago.check(R.id.Efectivo);
        // Keeps closedPrice and the summary's price sentence in step with the chosen payment type;
        // refreshRoutePrice checks AceptarPrecio, which fires this too.
        tipoPago.setOnCheckedChangeListener((radioGroup, id) -> {
            ConfirmacionPrecio.setText(radioGroup.getCheckedRadioButtonId() == R.id.AceptarPrecio ? contexto.getString(R.string.OpcionesServicio_AceptarPrecioDescripcion) : contexto.getString(R.string.OpcionesServicio_PagoTaximetroDescripcion));
            closedPrice = radioGroup.getCheckedRadioButtonId() == R.id.AceptarPrecio;
        });
        // Assumes every child of the payment method group is a RadioButton; any other child would
        // make the cast throw.
        for (int i=0;i<metodoPago.getChildCount();i++){
            RadioButton r = (RadioButton) metodoPago.getChildAt(i);
            r.setButtonTintList(Manager.getManager().colors.getMainColorList());
        }
        informacionConductorTextView.setTextCursorDrawable(null);
        // If the user only has programmed services and checkCloserProgrammed reports one is near,
        // this screen is skipped and the countdown screen opens instead.
        if(Manager.getManager().user.programmedServices.size() > 0 && (Manager.getManager().user.immediateServices == null || Manager.getManager().user.immediateServices.size() == 0) && Manager.getManager().checkCloserProgrammed() && !redirigido) {
            redirigido = true;
            NavHostFragment.findNavController(this).navigate(R.id.action_opcionesServicioFragment_to_serviceCountdown);
        }

        // Both logos wobble continuously: each 500 ms cycle reverses direction and the animation
        // never ends.
        Rotate3dAnimation rotate = new Rotate3dAnimation(-5, 5, 350, 150, 0.5f, false);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.REVERSE);
        logo_loading.startAnimation(rotate);

        Rotate3dAnimation rotate2 = new Rotate3dAnimation(-5, 5, 200, 65, 0.5f, false);
        rotate2.setInterpolator(new LinearInterpolator());
        rotate2.setDuration(500);
        rotate2.setRepeatCount(Animation.INFINITE);
        rotate2.setRepeatMode(Animation.REVERSE);
        logo_loading2.startAnimation(rotate2);

        // The toolbar's back arrow goes through goBack, the same handler the system back button
        // uses.
        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.setTitle(getString(R.string.OpcionesServicio_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> {
            goBack();
        });

        if (Manager.getManager().central.restrictionList != null && Manager.getManager().central.restrictionList.size() > 0) {
            for (int i = 0; i < Manager.getManager().central.restrictionList.size(); i++) {
                // Manager.getId looks up a string resource named after the description; 0 means
                // none exists, so the raw description is shown instead.
                int id = Manager.getId(Manager.getManager().central.restrictionList.get(i).description, R.string.class);
                restricciones.add(new Restriction(Manager.getManager().central.restrictionList.get(i), id != 0 ? getString(id) : Manager.getManager().central.restrictionList.get(i).description));
            }
        }
        // phonesWhenNotFound is a comma-separated list; each number gets an outlined button in
        // phonesList, which showError reveals after a timeout.
        if(!"".equals(Manager.getManager().central.phonesWhenNotFound) && Manager.getManager().central.phonesWhenNotFound != null){
            String[] phones = Manager.getManager().central.phonesWhenNotFound.split(",");
            for(int i = 0;i<phones.length;i++) {
                MaterialButton phoneButton = new MaterialButton(contexto, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
                phoneButton.setStrokeColor(Manager.getManager().colors.getMainColorList());
                phoneButton.setTextColor(Manager.getManager().colors.getMainColorList());
                phoneButton.setText(phones[i]);
                phonesList.addView(phoneButton);
                // Copies the loop index into an effectively final local so the lambda can capture
                // it.
                int j = i;
                phoneButton.setOnClickListener((view2) -> {
                    // The call starts only if the CALL permission is already granted; otherwise
                    // the tap does nothing.
                    if(Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED) return;
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[j]));
                    getActivity().startActivity(callIntent);
                });
            }
        }
        String[] comments;
        for (int i = 0; i < restricciones.size(); i++) {
            // When an immediate service already exists, its comment text after the last " -
            // SUPLEMENTOS: " marker lists the restrictions that had no constraint bit.
            comments = Manager.getManager().user.immediateServices != null && Manager.getManager().user.immediateServices.size() > 0 && Manager.getManager().user.immediateServices.get(0).comments.contains(" - SUPLEMENTOS: ") ? Manager.getManager().user.immediateServices.get(0).comments.split(" - SUPLEMENTOS: ") : null;
            String extra = comments != null ? comments[comments.length-1] : null;
            // With an existing service, a switch starts checked if the service's constraints share
            // a bit with restrictionValue, or if the marker text names the description. For
            // example, constraints 6 and value 2 give 6 & 2 = 2, so it is checked. Without a
            // service, the restriction's own default applies.
            boolean checked = Manager.getManager().user.immediateServices != null && Manager.getManager().user.immediateServices.size() > 0 ? ((Manager.getManager().user.immediateServices.get(0).constraints & restricciones.get(i).restrictionValue) != 0 || extra != null && extra.contains(restricciones.get(i).description)) : restricciones.get(i).checked;
            Switch chk = new Switch(contexto);
            chk.setText(restricciones.get(i).description);
            chk.setChecked(checked);
            chk.setButtonTintList(Manager.getManager().colors.getDisabledColorList());
            chk.setMinHeight(128);
            chk.getThumbDrawable().setTintList(Manager.getManager().colors.getDisabledColorList());
            chk.getTrackDrawable().setTintList(Manager.getManager().colors.getDisabledColorList());
            checkboxes.add(chk);
            restricciones.get(i).checked = checked;
            if (checked){
                // The starting supplement adds up the extraValue of each restriction that starts
                // checked.
                suplemento += restricciones.get(i).extraValue;
                chk.getThumbDrawable().setTintList(Manager.getManager().colors.getMainColorList());
                chk.getTrackDrawable().setTintList(Manager.getManager().colors.getMainColorList());
            }

            int j = i;
            // Toggling updates the Restriction model and tint and sets or clears that extraValue's
            // bits in suplemento. For example, 3 with value 2 unchecked gives 3 & ~2 = 1.
            chk.setOnCheckedChangeListener((compoundButton, b) -> {
                restricciones.get(j).checked = compoundButton.isChecked();
                ((Switch)compoundButton).getThumbDrawable().setTintList(compoundButton.isChecked() ? Manager.getManager().colors.getMainColorList() : Manager.getManager().colors.getDisabledColorList());
                ((Switch)compoundButton).getTrackDrawable().setTintList(compoundButton.isChecked() ? Manager.getManager().colors.getMainColorList() : Manager.getManager().colors.getDisabledColorList());
                if(compoundButton.isChecked()) suplemento |= restricciones.get(j).extraValue;
                else suplemento &= ~restricciones.get(j).extraValue;
                // A new price is requested only when the toggle can change it. All switches are
                // locked until refreshRoutePrice re-enables them, so only one request is pending
                // at a time.
                if(restricciones.get(j).extraValue == 0 || closedPriceMode == 0) return;
                disableRestrictions();
                calculatingPrice();
            });
            // The restrictions layout holds two columns: even indices go to its first child and
            // odd indices to its second.
            LinearLayout ll = (LinearLayout)restrictions.getChildAt(i%2);
            ll.addView(chk);
        }

        // Builds the date and time dialog once; the listeners below share its pickers, error label
        // and accept button.
        View v = View.inflate(getActivity(), R.layout.date_time_picker, null);

        DatePicker datePicker = v.findViewById(R.id.date_picker);
        TimePicker timePicker = v.findViewById(R.id.time_picker);
        // Initialize the minimum and maximum dates of the picker
        Calendar minDate = Calendar.getInstance();
        // Minutes until the next quarter hour: at minute 37 diff is 45 - 37 = 8, and at minute 50
        // it is 10. The first price refresh runs then, and priceRefreshTask repeats every 15
        // minutes after it, aligned to quarter hours.
        int diff = minDate.get(Calendar.MINUTE) < 15 ? 15 - minDate.get(Calendar.MINUTE) : minDate.get(Calendar.MINUTE) < 30 ? 30 - minDate.get(Calendar.MINUTE) : minDate.get(Calendar.MINUTE) < 45 ? 45 - minDate.get(Calendar.MINUTE) : 60 - minDate.get(Calendar.MINUTE);
        precio.postDelayed(priceRefreshTask, diff*60*1000);

        // deltaTimeProgrammed is the minimum lead time in minutes, stored as a string;
        // Integer.parseInt throws NumberFormatException if it is not an integer.
        if(minDate.get(Calendar.MINUTE) < 15) minDate.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
        datePicker.setMinDate(minDate.getTimeInMillis());
        // minDate was already shifted, so the last selectable day is maxProgrammedDays after that
        // adjusted minimum.
        minDate.add(Calendar.DAY_OF_YEAR, Manager.getManager().central.maxProgrammedDays);
        datePicker.setMaxDate(minDate.getTimeInMillis());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.create();
        dialog.setView(v);
        Button accept = v.findViewById(R.id.date_time_set);

        // Time and date changes run the same check: a choice earlier than now plus the lead time
        // shows the error and greys the accept button. The button stays clickable, so its own
        // handler checks again.
        timePicker.setOnTimeChangedListener((picker, hourOfDay, minute) -> {
            Calendar currentTime = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth(),timePicker.getHour(), timePicker.getMinute());
            Calendar minTime = Calendar.getInstance();
            minTime.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            TextView error = v.findViewById(R.id.error_msg);
            if(currentTime.before(minTime)){
                error.setVisibility(View.VISIBLE);
                error.setText(getString(R.string.DateTimePicker_Error, Manager.getManager().central.deltaTimeProgrammed));
                accept.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
            } else {
                accept.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
                error.setVisibility(View.INVISIBLE);
            }
        });
        datePicker.setOnDateChangedListener((picker, year, month, day) -> {
            Calendar currentTime = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth(),timePicker.getHour(), timePicker.getMinute());
            Calendar minTime = Calendar.getInstance();
            minTime.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            TextView error = v.findViewById(R.id.error_msg);
            if(currentTime.before(minTime)){
                error.setVisibility(View.VISIBLE);
                error.setText(getString(R.string.DateTimePicker_Error, Manager.getManager().central.deltaTimeProgrammed));
                accept.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
            } else {
                accept.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
                error.setVisibility(View.INVISIBLE);
            }
        });

        accept.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        accept.setOnClickListener(view1 -> {
            // DatePicker months are 0-based, matching GregorianCalendar, so the month passes
            // through unchanged here.
            Calendar currentTime = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),datePicker.getDayOfMonth(),timePicker.getHour(), timePicker.getMinute());
            Calendar minTime = Calendar.getInstance();
            minTime.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            TextView error = v.findViewById(R.id.error_msg);
            // Recomputed at click time because the minimum moves forward while the dialog stays
            // open.
            if(currentTime.before(minTime)){
                error.setVisibility(View.VISIBLE);
                error.setText(getString(R.string.DateTimePicker_Error, Manager.getManager().central.deltaTimeProgrammed));
                return;
            }
            error.setVisibility(View.INVISIBLE);
            programmedDate = currentTime;
            dialog.dismiss();
            // A new date can change the fare, so the price is requested again before the field is
            // filled.
            calculatingPrice();
            // Shown month is getMonth()+1 and the hour is not zero-padded, so the fifth of March
            // at 9:05 reads "05/03/<year> a las 9:05".
            programmedDateField.getEditText().setText(String.format("%02d", datePicker.getDayOfMonth()) + "/" + String.format("%02d", datePicker.getMonth()+1) + "/" + datePicker.getYear() + " a las " + timePicker.getHour() + ":" + String.format("%02d", timePicker.getMinute()));
        });
        // When no date is chosen, or the chosen one is now too early, the time picker is preset to
        // now plus the lead time plus one minute. With a lead of 30 at 10:00 it shows 10:31. The
        // extra minute keeps the preset above the limit when it is checked later. Only the time is
        // reset, not the day.
        programmedDateField.getEditText().setOnClickListener(view1 -> {
            Calendar minTime = Calendar.getInstance();
            minTime.add(Calendar.MINUTE, 1+Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            if(programmedDate == null || programmedDate.before(minTime)) {
                timePicker.setHour(minTime.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(minTime.get(Calendar.MINUTE));
            }
            dialog.show();
        });


        button.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // Starts the 500 ms window during which the main button ignores taps.
        startCounter();

        // Main button: refuses while loading or while a price is pending, requires a date when the
        // booking is programmed, and otherwise fills the summary panel and shows it.
        button.setOnClickListener(view1 -> {
            if(loading) {
                return;
            }
            if(recalculatingPrice) return;
            if(programadoSwitch.isChecked() && (programmedDate == null || programmedDate.getTimeInMillis() == 0)){
                showError(getString(R.string.OpcionesServicioModalNotTime_Title), getString(R.string.OpcionesServicioModalNotTime_Text));
            } else {
                // Collects the descriptions of checked restrictions after a "specials" prefix,
                // separated by ", "; with none, a "no specials" sentence is shown.
                String extra = "";
                if (restricciones != null && restricciones.size() > 0) {
                    for (int i = 0; i < restricciones.size(); i++) {
                        if (restricciones.get(i).checked) {
                            extra = extra != "" ? extra + ", " : getString(R.string.OpcionesServicioModalDetail_Specials) + " ";
                            extra += restricciones.get(i).description;
                        }
                    }
                }
                if (extra.isEmpty())
                    extra = getString(R.string.OpcionesServicioModalDetail_NotSpecials);
                ConfirmacionRestricciones.setText("•  " + extra);

                // The comment line takes the main colour only when there is no driver comment, no
                // street number and no ip on the origin, which is the case where the reminder text
                // is shown.
                if (informacionConductorTextView.getText().toString().isEmpty() && (Manager.getManager().origenAddress.number.isEmpty() || Manager.getManager().origenAddress.number == null) && (Manager.getManager().origenAddress.ip.isEmpty() || Manager.getManager().origenAddress.ip == null))
                    ConfirmacionComentario.setTextColor(Manager.getManager().colors.getMainColorList());
                else ConfirmacionComentario.setTextColor(ConfirmacionRestricciones.getTextColors());
                // With a driver comment it is quoted. Without one, the "no comments" text is used
                // if the origin has a number or ip, otherwise a reminder to add details.
                ConfirmacionComentario.setText("•  " + (informacionConductorTextView.getText().toString().isEmpty() ? getString(!(Manager.getManager().origenAddress.number.isEmpty() || Manager.getManager().origenAddress.number == null) || !(Manager.getManager().origenAddress.ip.isEmpty() || Manager.getManager().origenAddress.ip == null) ? R.string.OpcionesServicioModalDetail_NotCommets : R.string.OpcionesServicioModalDetail_WarningRemember) : getString(R.string.OpcionesServicioModalDetail_Comments) + " " + informacionConductorTextView.getText().toString()));


                ConfirmacionSinParadas.setText("•  " + getString(R.string.OpcionesServicioModalDetail_NotStops));
                ConfirmacionSinParadas.setVisibility(View.VISIBLE);

                // The programmed line pads day, month and time to two digits, and the month adds 1
                // because Calendar months are 0-based.
                ConfirmarProgramado.setText("•  " + (programadoSwitch.isChecked() ? getString(R.string.OpcionesServicioModalDetail_Programmed, String.format("%02d", programmedDate.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (programmedDate.get(Calendar.MONTH) + 1)) + "/" + programmedDate.get(Calendar.YEAR), String.format("%02d", programmedDate.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", programmedDate.get(Calendar.MINUTE))) : getString(R.string.OpcionesServicioModalDetail_NotProgrammed)));

                // The summary price line depends on the mode. Mode 1 shows the accept-price
                // description and mode 2 shows the maximum amount in euros. Any other mode hides
                // the price lines when there is no price.
                switch(closedPriceMode) {
                    default:
                        if(precioConcertado == 0){
                            confirmacionPrecioBar.setVisibility(View.GONE);
                            ConfirmacionPrecio.setVisibility(View.GONE);
                            ConfirmacionSinParadas.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        ConfirmacionPrecio.setText(contexto.getString(R.string.OpcionesServicio_AceptarPrecioDescripcion));
                        break;
                    case 2:
                        ConfirmacionPrecio.setText(getString(R.string.OpcionesServicioModalDetail_Importe, getString(R.string.PriceMax)) + " " + precioConcertado + "€");
                        break;
                }

                // Focus is cleared and the keyboard hidden so the summary panel is not covered by
                // the soft keyboard.
                View focused = getActivity().getCurrentFocus();
                if (focused != null) {
                    focused.clearFocus();
                }
                InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                ventanaResumen.setVisibility(View.VISIBLE);
            }
        });


        confirmarProgramadoWindow.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // After a successful programmed booking this button leads to the addresses screen;
        // otherwise it only closes the message panel.
        confirmarProgramadoWindow.setOnClickListener(view1 -> {
            if (forceDirecciones) {
                if (!redirigido) {
                    redirigido = true;
                    NavHostFragment.findNavController(this).navigate(R.id.action_opcionesServicioFragment_to_direccionesFragment);
                }
            } else ventanaConfirmar.setVisibility(View.GONE);
        });
        boton_cancelar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        boton_cancelar.setOnClickListener(view1 -> {
            // The outcome arrives later in cancelService.
            SidusHelper.AppServiceCancel(contexto, this);
        });
        confirmButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        confirmTypeButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        confirmTypeButton.setOnClickListener(view1 -> {
            // Restrictions with restrictionValue 0 have no bit in the constraints mask, so their
            // descriptions travel in the comment text after the " - SUPLEMENTOS: " marker.
            restriccionesNoExtraText = "";

            if (restricciones != null && restricciones.size() > 0) {
                for (int i = 0; i < restricciones.size(); i++) {
                    if (restricciones.get(i).checked && restricciones.get(i).restrictionValue == 0) {
                        restriccionesNoExtraText = restriccionesNoExtraText != "" ? restriccionesNoExtraText + ", " : " - SUPLEMENTOS: ";
                        restriccionesNoExtraText += restricciones.get(i).description;
                    }
                }
            }
            // Removes any marker the user typed, so the only one in the sent comment is the one
            // appended from restriccionesNoExtraText; parseComments cuts at the first marker.
            informacionConductorTextView.setText(informacionConductorTextView.getText().toString().replaceAll(" - SUPLEMENTOS: ", ""));
            // Quotes above 500 are refused with an error instead of being booked or charged.
            if (precioConcertado > 500){
                showError(getString(R.string.ErrorPriceHigh_Title), getString(R.string.ErrorPriceHigh_Text));
            } else {
                // Cash books at once. Both card options first charge through the TPVV payment
                // library, and only a successful payment calls askTaxi. With no method checked,
                // nothing happens.
                if(metodoPago.getCheckedRadioButtonId() == R.id.Efectivo){
                    askTaxi();
                } else if (metodoPago.getCheckedRadioButtonId() == R.id.Tarjeta) {
                    // The order id is a random 32-character string. The amount is in cents and
                    // rounded, not truncated: 12.35 * 100 evaluates to 1234.9999999999998, which a
                    // cast would turn into 1234 but Math.round gives 1235.
                    TPVV.doWebViewPayment(contexto, getRandomString(32), (int) Math.round(precioConcertado * 100), "1", null, "Descripcion", null, new IPaymentResult() {
                        @Override
                        public void paymentResultOK(ResultResponse resultResponse) {
                            // The payment response is written to standard output as JSON before
                            // the request continues.
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(resultResponse));
                            askTaxi();
                        }

                        @Override
                        public void paymentResultKO(ErrorResponse errorResponse) {
                            // A failed payment shows a generic toast and leaves the summary open;
                            // no taxi is requested.
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(errorResponse));
                            Toast.makeText(contexto, R.string.OpcionesServicio_Error_Generic, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (metodoPago.getCheckedRadioButtonId() == R.id.Tarjeta2) {
                    TPVV.doDirectPayment(contexto, getRandomString(32), (int) Math.round(precioConcertado * 100), "1", null, "", null, new IPaymentResult() {
                        @Override
                        public void paymentResultOK(ResultResponse resultResponse) {
                            askTaxi();
                        }

                        @Override
                        public void paymentResultKO(ErrorResponse errorResponse) {
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(errorResponse));
                            Toast.makeText(contexto, R.string.OpcionesServicio_Error_Generic, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        modifyButton.setTextColor(Manager.getManager().colors.getMainColorList());
        modifyButton.setOnClickListener(view1 -> {
            // Closes the summary so options can be changed; no request is sent.
            ventanaResumen.setVisibility(View.GONE);
        });

        // Address line: shortAddress, then ", number" unless the number is empty or contains "-1",
        // then " (city)" if a city is set. For example, "S", "12", "C" gives "S, 12 (C)".
        origenTextEdit.setText(Manager.getManager().origenAddress.shortAddress + ((!Manager.getManager().origenAddress.number.isEmpty() && !Manager.getManager().origenAddress.number.contains("-1")) ? ", " + Manager.getManager().origenAddress.number : "") + (!Manager.getManager().origenAddress.city.isEmpty() ? " (" + Manager.getManager().origenAddress.city + ")" : ""));
        destinoTextEdit.setText(Manager.getManager().destinationAddress.shortAddress + ((!Manager.getManager().destinationAddress.number.isEmpty() && !Manager.getManager().destinationAddress.number.contains("-1")) ? ", " + Manager.getManager().destinationAddress.number : "") + (!Manager.getManager().destinationAddress.city.isEmpty() ? " (" + Manager.getManager().destinationAddress.city + ")" : ""));

        // The destination row is hidden when there is no destination address.
        if (Manager.getManager().destinationAddress == null || Manager.getManager().destinationAddress.address.isEmpty()) destino.setVisibility(View.GONE);
        // A price passed as JSON under "price" is applied as if the helper had returned it. A
        // missing value makes Gson return null, which refreshRoutePrice shows as no price.
        if (getArguments() != null){
            Gson gson = new Gson();
            String routePrice = getArguments().getString("price");
            refreshRoutePrice(gson.fromJson(routePrice, SidusRoutePriceEntity.class));
        }

        // With an immediate service already active, the price is refreshed and the loading panel
        // starts polling that service's status.
        if(Manager.getManager().user.immediateServices.size() > 0) {
            calculatingPrice();
            loadImmediateService();
        }
        else {

            // Without an active service: an origin ip is shown in its own row with ":" appended to
            // the label. A missing street number instead raises a warning panel.
            ventanaLoading.setVisibility(View.GONE);
            informacionConductorTextView.setText("");
            if(!Manager.getManager().origenAddress.ip.isEmpty() && Manager.getManager().origenAddress.ip != null) {
                ip_layout.setVisibility(View.VISIBLE);
                informacionConductor.setText(informacionConductor.getText() + ":");
                ip_text.setText(Manager.getManager().origenAddress.ip);
            } else if(Manager.getManager().origenAddress.number == null || Manager.getManager().origenAddress.number.isEmpty()) showError(contexto.getString(R.string.OpcionesServicioWarningNumberAdress_Title), contexto.getString(R.string.OpcionesServicioWarningNumberAdress_Text));
        }

        // Payment methods appear only when the central's paymentMode is nonzero and a price is
        // visible; the bar depends on paymentMode alone.
        metodoPago.setVisibility(Manager.getManager().central.paymentMode != 0 && precioTextEdit.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
        metodoPagoBar.setVisibility(Manager.getManager().central.paymentMode == 0 ? View.GONE : View.VISIBLE);
        // The toolbar stays hidden while the full-screen loading panel is visible.
        if(ventanaLoading.getVisibility() == View.GONE) Manager.getManager().toolbar.showToolbar();
        else Manager.getManager().toolbar.hideToolbar();
        return view;
    }

    private void startCounter() {
        // One 500 ms interval with no tick work; onFinish ends the initial window by clearing
        // loading.
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                loading = false;
            }
        }.start();
    }

    /**
     * Switches are made unclickable while a supplement-driven price request is pending, and
     * enableRestrictions in refreshRoutePrice unlocks them.
     */
    private void disableRestrictions(){
        for(int i = 0; i < checkboxes.size();i++){
            checkboxes.get(i).setClickable(false);
        }
    }
    private void enableRestrictions(){
        for(int i = 0; i < checkboxes.size();i++){
            checkboxes.get(i).setClickable(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so getTaxi navigates directly again instead of deferring.
        inBackground = false;
        if(navigateTo != null){
            // Runs a navigation deferred by getTaxi while paused. The id key is removed first so
            // whatever stays in the bundle is its arguments. For example, navigateTo plus
            // firstLoad leaves one entry, so the bundle is passed; with nothing left, it navigates
            // without arguments.
            int id = navigateTo.getInt("navigateTo");
            navigateTo.remove("navigateTo");
            System.out.println(navigateTo.size());
            if(navigateTo.size() < 1)NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(id);
            else NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(id, navigateTo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // getTaxi reads this to defer navigation, because navigating while paused is avoided.
        inBackground = true;
    }

    /**
     * Recovers the user's own comment from the first immediate service: it drops an "APP... / "
     * prefix and cuts at the supplements marker and at " Programado->". It also extracts an ip
     * written as "**ip** ". For example, "**x** note" becomes "x** note", the ip becomes "x", and
     * the rest becomes "note". As a side effect, the ip is stored on the origin and shown in the
     * ip row.
     */
    private String parseComments(){
        String comments = Manager.getManager().user.immediateServices.get(0).comments;
        if(comments.startsWith("APP") && comments.contains(" / ")) comments = comments.substring(comments.indexOf(" / ")+3);
        if(comments.contains(" - SUPLEMENTOS: ")) comments = comments.substring(0,comments.indexOf(" - SUPLEMENTOS: "));
        if(comments.contains(" Programado->")) comments = comments.substring(0,comments.indexOf(" Programado->"));
        if(comments.contains("**")) {
            if(comments.startsWith("**"))comments = comments.substring(2);
            String ip = comments.substring(0,comments.indexOf("** ")).replace("** ", "");
            ip_layout.setVisibility(View.VISIBLE);
            Manager.getManager().origenAddress.ip = ip;
            ip_text.setText(ip);
            comments = comments.substring(ip.length()).replace("** ", "");
        }
        return comments;
    }
    /**
     * Builds a 50 by 50 oval filled with color and a 1-pixel border in stroke; it is static and
     * uses no fragment state.
     */
    public static GradientDrawable drawCircle(int color, int stroke){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        gradientDrawable.setColor(color);
        gradientDrawable.setSize(50, 50);
        gradientDrawable.setInnerRadius(50);
        gradientDrawable.setStroke(1, stroke);
        return gradientDrawable;
    }

    /**
     * Back handling in priority order. A forced return to the addresses screen comes first. Next,
     * back is ignored while booking or while the loading panel shows. Then an open summary or
     * message panel is closed. Otherwise the addresses screen opens, once.
     */
    private void goBack(){
        if (forceDirecciones) {
            if (!redirigido) {
                redirigido = true;
                NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_direccionesFragment);
            }
            return;
        }
        if(booking) return;
        if(ventanaLoading.getVisibility() == View.VISIBLE) return;
        if(ventanaResumen.getVisibility() == View.VISIBLE) {
            ventanaResumen.setVisibility(View.GONE);
            return;
        }
        if(ventanaConfirmar.getVisibility() == View.VISIBLE) {
            ventanaConfirmar.setVisibility(View.GONE);
            return;
        }
        if (!redirigido) {
            redirigido = true;
            NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_direccionesFragment);
        }
    }

    // Recalculates the price and schedules itself again every 15 minutes
    Runnable priceRefreshTask = new Runnable() {
        // The first run is scheduled from onCreateView at the next quarter hour; precio is checked
        // because the view reference may already be gone.
        public void run() {
            calculatingPrice();
            if(precio != null) precio.postDelayed(this, 900000);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending refresh so no price request runs after the fragment is destroyed.
        if(precio != null) precio.removeCallbacks(priceRefreshTask);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checking the switch shows the date layout and re-prices only if a date was already
        // chosen; otherwise it greys the main button. Unchecking hides the layout and re-prices
        // for the current time.
        programadoSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(compoundButton.isChecked()) {
                programmedLayout.setVisibility(View.VISIBLE);
                ((CheckBox)compoundButton).setButtonTintList(Manager.getManager().colors.getMainColorList());
                if (programmedDate != null) {
                    calculatingPrice();
                } else {
                    button.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
                }
            } else {
                programmedLayout.setVisibility(View.GONE);
                calculatingPrice();
                ((CheckBox)compoundButton).setButtonTintList(Manager.getManager().colors.getDisabledColorList());
            }
        });

        // Tied to the view lifecycle owner, so the callback is dropped when the view is destroyed
        // and back presses then go to other handlers.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }

    /**
     * Requests a quote from origin to destination with the current supplement. The date is
     * programmedDate when the switch is on and a date is set, otherwise now. The main button is
     * greyed and the price spinner shown until refreshRoutePrice answers.
     */
    private void calculatingPrice(){
        LatLng origin = new LatLng(Manager.getManager().origenAddress.latitude, Manager.getManager().origenAddress.longitude);
        LatLng destination = new LatLng(Manager.getManager().destinationAddress.latitude, Manager.getManager().destinationAddress.longitude);

        SidusHelper.GetRoutePrice(contexto, origin, destination, programadoSwitch.isChecked() && programmedDate != null ? programmedDate.getTime() : new Date(System.currentTimeMillis()), suplemento,this);
        recalculatingPrice = true;
        button.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        loadingPriceWindow.setVisibility(View.VISIBLE);
        precioTextEdit.setText("");
    }

    @Override
    public void refreshRoutePrice(SidusRoutePriceEntity entity) {
        // Every answer, valid or not, unlocks the restriction switches and ends the pending state.
        enableRestrictions();
        recalculatingPrice = false;
        // A quote is accepted when the entity exists, _state is 1, and either the mode is nonzero
        // or the total is nonzero; a mode-0 quote of 0 counts as no price.
        if (entity != null && entity._state == 1 && (entity._closedPriceMode != 0 || (entity._closedPriceMode == 0 && entity._totalPrice != 0))) {
            priceLabel.setText((entity._closedPriceMode == 1 ? this.contexto.getString(R.string.Price):entity._closedPriceMode == 2 ? this.contexto.getString(R.string.PriceMax) : this.contexto.getString(R.string.EstimatedPriced)) + ":");
            loadingPriceWindow.setVisibility(View.GONE);
            closedPriceMode = entity._closedPriceMode;
            // showPrice runs before the fields are set because it zeroes precioConcertado and the
            // distance; calling it afterwards would erase the new values.
            showPrice(true, "");
            precioConcertado = entity._totalPrice;
            suplementoConcertado = entity._supplement;
            // Two decimals, with "." replaced by ",": 12.5 becomes "12,50 €". String.format uses
            // the default locale, so a locale that already writes commas is unaffected.
            precioTextEdit.setText(String.format("%.2f", precioConcertado).replace(".", ",") + " €");
            aceptarPrecio.setText(this.contexto.getString(R.string.OpcionesServicio_AceptarPrecio) + " " +String.format("%.2f", precioConcertado).replace(".", ",") + " €");
            distanciaConcertado = entity._distance;
            tiempoConcertado = entity._time;
            priceDivider.setVisibility(View.VISIBLE);
            // Preselects accepting the quoted price; the radio listener then sets closedPrice to
            // true.
            tipoPago.check(R.id.AceptarPrecio);
            // Distance and time are shown only for a positive distance; time is printed as the raw
            // double.
            if(distanciaConcertado > 0) {
                DistanciaTextView.setVisibility(View.VISIBLE);
                TiempoTextView.setVisibility(View.VISIBLE);
                DistanciaTextView.setText(this.contexto.getString(R.string.OpcionesServicio_Distancia) + " " + String.format("%.2f", distanciaConcertado).replace(".", ",") + " " + this.contexto.getString(R.string.km));
                TiempoTextView.setText(this.contexto.getString(R.string.OpcionesServicio_Tiempo) + " " + tiempoConcertado + " " + this.contexto.getString(R.string.min));
            } else {
                DistanciaTextView.setVisibility(View.GONE);
                TiempoTextView.setVisibility(View.GONE);
            }
        } else {
            priceDivider.setVisibility(View.GONE);
            // The error message depends on whether a destination exists, so a missing destination
            // is reported as such rather than as a pricing failure.
            showPrice(false, Manager.getManager().destinationAddress != null && !Manager.getManager().destinationAddress.address.isEmpty() ? this.contexto.getString(R.string.OpcionesServicio_Error_NoPrice) : this.contexto.getString(R.string.OpcionesServicio_Error_NoDestinationPrice));
        }
        // The main button stays grey while a programmed booking still lacks a date.
        button.setBackgroundTintList(programadoSwitch.isChecked() && programmedDate == null ? Manager.getManager().colors.getDisabledColorList() : Manager.getManager().colors.getMainColorList());
    }

    /**
     * Shows or hides every price-related view and always clears the price, distance and both
     * stored values; callers that show a price must set the numbers after this call.
     */
    private void showPrice(boolean shown, String message){
        precioTextEdit.setText("");
        precioTextEdit.setVisibility(shown ? View.VISIBLE : View.GONE);
        precio.setVisibility(shown ? View.VISIBLE : View.GONE);
        DistanciaTextView.setText("");
        DistanciaTextView.setVisibility(shown ? View.VISIBLE : View.GONE);
        ConfirmacionPrecio.setVisibility(shown ? View.VISIBLE : View.GONE);
        tipoPago.setVisibility(shown ? View.VISIBLE : View.GONE);
        confirmacionPrecioBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        precioConcertado = 0;
        distanciaConcertado = 0;
    }

    private void showError(String title, String text){
        confirmationText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // "ContactPhonesList" is a sentinel text, used for timeouts, that shows the phone buttons
        // instead of plain text. The wording depends on whether there is one number or several,
        // and a timeout message is used when no numbers are configured.
        if(text == "ContactPhonesList"){
            if(!"".equals(Manager.getManager().central.phonesWhenNotFound) && Manager.getManager().central.phonesWhenNotFound != null) {
                confirmationText.setText(getString(R.string.OpcionesServicio_Error_Call) + " " +
                        getString(Manager.getManager().central.phonesWhenNotFound.split(",").length > 1 ? R.string.OpcionesServicio_Error_CallNumber : R.string.OpcionesServicio_Error_CallOne));

                confirmationText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                phonesList.setVisibility(View.VISIBLE);
                confirmationText2.setVisibility(View.VISIBLE);
            }
            else {
                confirmationText.setText(getString(R.string.OpcionesServicio_Error_Timeout));
                phonesList.setVisibility(View.GONE);
                confirmationText2.setVisibility(View.GONE);
            }
        }
        else {
            phonesList.setVisibility(View.GONE);
            confirmationText2.setVisibility(View.GONE);
            confirmationText.setText(text);
        }

        confirmationText.setVisibility(View.VISIBLE);
        separatorBar.setVisibility(View.VISIBLE);
        confirmationTitle.setTextColor(Color.parseColor("#555555"));
        confirmationTitle.setTextSize(18);
        confirmationTitle.setText(title);
        ((View)loadingSpinner2.getParent()).setVisibility(View.GONE);
        ventanaConfirmar.setVisibility(View.VISIBLE);
        ventanaLoading.setVisibility(View.GONE);
        Manager.getManager().toolbar.showToolbar();
        ventanaResumen.setVisibility(View.GONE);
        // Clearing waitingService lets a later services refresh send a new taxi request.
        waitingService = false;
    }
    /**
     * Reuses the confirmation panel as a progress view: message lines and phones hidden, spinner
     * shown, larger title in the main colour.
     */
    private void showLoadingPanel(String text){
        phonesList.setVisibility(View.GONE);
        confirmationText2.setVisibility(View.GONE);
        confirmationText.setVisibility(View.GONE);
        confirmationTitle.setTextSize(22);
        separatorBar.setVisibility(View.GONE);
        confirmationTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        confirmationTitle.setText(text);
        ((View)loadingSpinner2.getParent()).setVisibility(View.VISIBLE);
        ventanaConfirmar.setVisibility(View.VISIBLE);
        ventanaLoading.setVisibility(View.GONE);
        Manager.getManager().toolbar.showToolbar();
        ventanaResumen.setVisibility(View.GONE);
    }

    private void askTaxi(){
        // The lead time is checked again here because the chosen date may have become too close
        // while the summary was open.
        if(programadoSwitch.isChecked()){
            Calendar minTime = Calendar.getInstance();
            minTime.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            if(programmedDate.before(minTime)){
                showError(getString(R.string.OpcionesServicioModalShortTime_Title), getString(R.string.OpcionesServicioModalShortTime_Text) + Manager.getManager().central.deltaTimeProgrammed);
            } else if (Manager.getManager().user.programmedServices.size() < Manager.getManager().central.programmed){
                confirmarProgramadoWindow.setVisibility(View.GONE);
                confirmarBar.setVisibility(View.GONE);
                showLoadingPanel(getString(R.string.Spinner_Text_Request_Service));
                Manager.getManager().toolbar.clearToolbarButtons();
                booking = true;
                // The comment is the user's name, a fixed tag and " / ", then "**ip** " when the
                // origin has one, the driver comment and the supplements text, which is the layout
                // parseComments reads back. The mode sent is 0 when the user chose the meter.
                SidusHelper.BookForTaxi(contexto, Manager.getManager().user.name + " (v29) / " + (!Manager.getManager().origenAddress.ip.isEmpty() && Manager.getManager().origenAddress.ip != null ? "**"+Manager.getManager().origenAddress.ip+"** " : "") + informacionConductorTextView.getText().toString() + restriccionesNoExtraText, precioConcertado, suplementoConcertado, distanciaConcertado, restricciones, programmedDate, closedPrice ? closedPriceMode : 0, this);

            } else {
                showError(getString(R.string.OpcionesServicioModalLimit_Title), getString(R.string.OpcionesServicioModalLimit_Text));
            }
        } else {
            // Immediate bookings first refresh the user's services; refreshAppServices then
            // decides whether to send a new request.
            ventanaLoading.setVisibility(View.VISIBLE);
            Manager.getManager().toolbar.hideToolbar();
            loadingText.setText(getString(R.string.OpcionesServicioModalLoading_Text));
            booking = true;
            canceled = false;
            SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, true, this);
        }
    }
    @Override
    public void refreshAppServices(SidusAppServicesEntity entity) {
        // Results that arrive after a cancellation are dropped.
        if(canceled) return;
        if (entity != null) {
            // Server lists replace the local ones before any decision, so the checks below see the
            // current state.
            updateExpedientList(entity);
            if( (Manager.getManager().user.immediateServices != null && Manager.getManager().user.immediateServices.size() > 0) ) {

                waitingService = true;
                // An assigned resource means a taxi is serving, so the route screen opens with
                // differentService set. Without one, the service is polled again after 5000 ms.
                if(Manager.getManager().user.immediateServices.get(0).resourceserveit != null){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("differentService", true);
                    if(!redirigido) {
                        redirigido = true;
                        NavHostFragment.findNavController(this).navigate(R.id.action_opcionesServicioFragment_to_recorridoFragment, bundle);
                    }
                } else loadImmediateService(5000);
            } else if (Manager.getManager().checkCloserProgrammed()) {
                if (!redirigido) {
                    redirigido = true;
                    NavHostFragment.findNavController(this).navigate(R.id.action_opcionesServicioFragment_to_serviceCountdown);
                }
            } else {
                // With no active service, the taxi is requested only once; a second arrival while
                // still waiting shows an error instead.
                if(!waitingService){
                    waitingService = true;
                    try {
                        SidusHelper.AskForTaxi(contexto,
                                Manager.getManager().user.name + " (v29) / " + (!Manager.getManager().origenAddress.ip.isEmpty() && Manager.getManager().origenAddress.ip != null ? "**" + Manager.getManager().origenAddress.ip + "** " : "") + informacionConductorTextView.getText().toString() + restriccionesNoExtraText,
                                precioConcertado,
                                suplementoConcertado,
                                distanciaConcertado,
                                restricciones,
                                closedPrice ? closedPriceMode : 0, this);
                    } catch (IOException err) {
                        System.out.println("error");
                        showError(contexto.getString(R.string.OpcionesServicioModalError_Title), contexto.getString(R.string.OpcionesServicioModalError_Text));
                        booking = false;
                    }
                } else showError(contexto.getString(R.string.OpcionesServicioModalError_Title), contexto.getString(R.string.OpcionesServicioModalError_Text));
            }
        } else SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, true, this);
    }

    @Override
    public void getTaxi(String kind, SidusAppTaxiEntity senAppTaxiEntity) {
        // A null result or an "error" kind is resolved by re-reading the user's services, where
        // refreshAppServices decides what to do next.
        if ( senAppTaxiEntity == null || kind.equalsIgnoreCase("error") ) {
            SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, true, this);
        } else {
            // A near programmed service takes priority over the response: it opens the countdown,
            // deferred to onResume while paused.
            if(Manager.getManager().user.programmedServices.size() > 0 && Manager.getManager().checkCloserProgrammed()) {
                if (!redirigido) {
                    redirigido = true;
                    if (inBackground) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("navigateTo", R.id.action_opcionesServicioFragment_to_serviceCountdown);
                        navigateTo = bundle;
                    } else NavHostFragment.findNavController(this).navigate(R.id.action_opcionesServicioFragment_to_serviceCountdown);
                }
                return;
            }
            switch (senAppTaxiEntity.errorMessage) {
                case "Success":
                    ExpedientEntity appService;
                    // An immediate success stores a local ExpedientEntity built from the current
                    // addresses and the server's expedient and resource ids, so the route screen
                    // can start before a refresh.
                    if (kind.equalsIgnoreCase("immediate")) {
                            appService = new ExpedientEntity();

                            appService.orgCity = Manager.getManager().origenAddress.city;
                            appService.dstCity = Manager.getManager().destinationAddress.city;
                            appService.orgStreet = Manager.getManager().origenAddress.address;
                            appService.dstStreet = Manager.getManager().destinationAddress.address;
                            appService.orgLatitude = Manager.getManager().origenAddress.latitude;
                            appService.orgLongitude = Manager.getManager().origenAddress.longitude;
                            appService.dstLatitude = Manager.getManager().destinationAddress.latitude;
                            appService.dstLongitude = Manager.getManager().destinationAddress.longitude;

                            appService.idExpedient = senAppTaxiEntity.resourceEntity.idExpedient;

                            // Sum of restrictionValue over checked restrictions: values 2 and 8
                            // give 10.
                            appService.constraints = restricciones.stream().mapToInt(i -> i.checked ? i.restrictionValue : 0).sum();
                            appService.comments = restriccionesNoExtraText;

                            restriccionesNoExtraText = "";
                            // The amount and mode are stored only when there was a price and the
                            // user accepted it.
                            if (precioConcertado != 0 && closedPrice) {
                                appService.closedPriceMode = closedPriceMode;
                                appService.ammount = precioConcertado;
                                appService.supplement = suplementoConcertado;
                            }
                            appService.resourceserveit = senAppTaxiEntity.resourceEntity.idResource;
                            appService.startDateTime = LocalDateTime.now().toString();

                            Manager.getManager().user.immediateServices.add(appService);
                            Manager.getManager().user.servedServices.add(appService);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("firstLoad", true);
                            // firstLoad travels to the route screen; when paused, the same bundle
                            // also carries the action id for onResume.
                            if (!redirigido) {
                                redirigido = true;
                                if (inBackground) {
                                    bundle.putInt("navigateTo", R.id.action_opcionesServicioFragment_to_recorridoFragment);
                                    navigateTo = bundle;
                                } else
                                    NavHostFragment.findNavController(this).navigate(R.id.action_opcionesServicioFragment_to_recorridoFragment, bundle);
                            }
                            booking = false;
                    } else {
                            appService = new ExpedientEntity();
                            appService.orgStreet = Manager.getManager().origenAddress.shortAddress;
                            appService.orgStreetNumber = Manager.getManager().origenAddress.number;
                            appService.dstStreet = Manager.getManager().destinationAddress.shortAddress;
                            appService.dstStreetNumber = Manager.getManager().destinationAddress.number;
                            appService.orgCity = Manager.getManager().origenAddress.city;
                            appService.dstCity = Manager.getManager().destinationAddress.city;
                            // The programmed date is split into fields with Calendar's 0-based
                            // month, and startDateTime adds 1 to it without zero-padding; for
                            // example, 9:05 at second 0 ends in "T9:5:0".
                            appService.day = programmedDate.get(Calendar.DAY_OF_MONTH);
                            appService.month = programmedDate.get(Calendar.MONTH);
                            appService.year = programmedDate.get(Calendar.YEAR);
                            appService.hour = programmedDate.get(Calendar.HOUR_OF_DAY);
                            appService.minute = programmedDate.get(Calendar.MINUTE);
                            appService.startDateTime = appService.year +"-"+ (appService.month + 1) +"-"+ appService.day + "T" + appService.hour + ":" + appService.minute +":" + programmedDate.get(Calendar.SECOND);
                            appService.comments = restriccionesNoExtraText;
                            restriccionesNoExtraText = "";
                            if (precioConcertado != 0) {
                                appService.ammount = precioConcertado;
                                appService.supplement = suplementoConcertado;
                            }
                            appService.idProgrammedExpedient = senAppTaxiEntity.resourceEntity.programmedExpedientId;
                            Manager.getManager().user.programmedServices.add(appService);
                            // Programmed services stay sorted using ExpedientEntity's natural
                            // ordering.
                            Collections.sort(Manager.getManager().user.programmedServices);
                            // Both addresses are reset, so a new booking starts empty.
                            Manager.getManager().origenAddress = new Address();
                            Manager.getManager().destinationAddress = new Address();
                            // The confirmation appears after 1500 ms on the main thread. It then
                            // sets forceDirecciones, so leaving this screen returns to address
                            // entry.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                showError(getString(R.string.OpcionesServicioModalProgrammed_Title), getString(R.string.OpcionesServicioModalProgrammed_Text));
                                forceDirecciones = true;
                                booking = false;
                                confirmarProgramadoWindow.setVisibility(View.VISIBLE);
                                confirmarBar.setVisibility(View.VISIBLE);
                            }, 1500);
                    }
                    break;
                case "Cancelled":
                    // Cancelled, Timeout and Too Fast each restore the back icon and toolbar, show
                    // a matching message and end the booking.
                    Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                    Manager.getManager().toolbar.showToolbar();
                    showError(getString(R.string.OpcionesServicioModalCancelado_Title), getString(R.string.OpcionesServicioModalCancelado_Text));
                    booking = false;
                    break;
                case "Timeout":
                    Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                    Manager.getManager().toolbar.showToolbar();
                    // Passes the sentinel so showError lists the configured phone numbers.
                    showError(getString(R.string.OpcionesServicioModalError_Title), "ContactPhonesList");
                    booking = false;
                    break;
                case "Too Fast":
                    Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                    Manager.getManager().toolbar.showToolbar();
                    showError(getString(R.string.OpcionesServicioModalFast_Title), getString(R.string.OpcionesServicioModalFast_Text));
                    booking = false;
                    break;
                case "Duplicated Service":
                    // A duplicate means a service already exists; re-reading the services lets
                    // refreshAppServices pick it up.
                    SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, true, this);
                    break;
                default:
                    showError(getString(R.string.OpcionesServicioModalError_Title), getString(R.string.OpcionesServicio_Error_Generic));
                    booking = false;
                    Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                    Manager.getManager().toolbar.showToolbar();
                    break;
            }
        }
    }
    /**
     * Each list is replaced by the server's when non-empty, otherwise the existing list is cleared
     * in place; programmed services are also sorted.
     */
    public void updateExpedientList(SidusAppServicesEntity senAppServicesEntity){
        if (senAppServicesEntity.expedientList != null && senAppServicesEntity.expedientList.size() > 0) {
            Manager.getManager().user.immediateServices = senAppServicesEntity.expedientList;
        } else Manager.getManager().user.immediateServices.clear();

        if(senAppServicesEntity.servedExpedientList != null && senAppServicesEntity.servedExpedientList.size() > 0) {
            Manager.getManager().user.servedServices = senAppServicesEntity.servedExpedientList;
        } else Manager.getManager().user.servedServices.clear();

        if(senAppServicesEntity.programmedExpedientList != null && senAppServicesEntity.programmedExpedientList.size() > 0) {
            Manager.getManager().user.programmedServices = senAppServicesEntity.programmedExpedientList;
            Collections.sort(Manager.getManager().user.programmedServices);
        } else Manager.getManager().user.programmedServices.clear();
    }

    /**
     * Restores a back arrow and the toolbar and ends the booking state.
     */
    private void showBackArrow() {
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(contexto.getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
        Manager.getManager().toolbar.showToolbar();
        booking = false;
    }
    /**
     * Builds a string from uppercase letters and digits using Math.random; the index is floor(36 *
     * r), always 0 to 35. Used as the payment order id.
     */
    private String getRandomString( int length)
    {
        StringBuilder sb = new StringBuilder(length);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for( int i = 0; i < length; i++ )
            sb.append( chars.charAt( (int)(chars.length() * Math.random()) ) );
        return sb.toString();
    }

    @Override
    public void cancelService(boolean cancelled) {
        // On success the message panel is shown and the first immediate service is dropped
        // locally. canceled then makes pending service results be ignored.
        if(cancelled){
            showError(getString(R.string.OpcionesServicioModalCancelado_Title), getString(R.string.OpcionesServicioModalCancelado_Text));
            if(Manager.getManager().user.immediateServices.size() > 0) {
                Manager.getManager().user.immediateServices.remove(0);
                canceled = true;
            }
        }
    }

    /**
     * Starts polling an existing service: it marks the wait, clears the cancel flag, and queries
     * services after the delay. The Handler uses the calling thread's looper, which is the main
     * thread here. The loading panel is shown and the comment field refilled from the service.
     */
    private void loadImmediateService(int time){
        waitingService = true;
        canceled = false;
        new Handler().postDelayed(() -> {
            SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, true, this); // runs after the given delay in milliseconds
        }, time);
        ventanaLoading.setVisibility(View.VISIBLE);
        informacionConductorTextView.setText(parseComments());
    }
    /**
     * Zero-delay form, used when the screen opens with an active service.
     */
    private void loadImmediateService(){
        loadImmediateService(0);
    }
}
