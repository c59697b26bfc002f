/*
 * Lists the user's served trips as tappable rows, shows a detail panel for the tapped trip and
 * lets the user ask for its ticket. onCreateView binds and colours the views, hides the detail and
 * confirmation panels, then calls refreshExpedients, which starts one LoadHistory task per served
 * service. Each task builds a row, fills its addresses and date, and attaches a click listener.
 * The listener fills the shared detail views and stores selectedExpedientId, and onPostExecute
 * appends the row to the list. Tapping enviar puts the confirmation panel into a loading state,
 * sets asking and calls SidusHelper.AppAskForTicket with this fragment as listener;
 * getAskTicketResponse later shows the result. Toolbar back and system back both go through
 * goBack, which does nothing while asking is true.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.tools.SidusHelper;
import net.telsato.Taxi4You.widget.ProgrammedLayout;

public class HistoryServicesFragment extends Fragment implements SidusHelper.SyncAskForTicketListener {
    /**
     * Container that receives one row per served service, or a single placeholder row when there
     * are none.
     */
    private LinearLayout lista;
    private ConstraintLayout detail;
    private Context contexto;
    private TextView fechaTextView;
    private TextView ticketText;
    private TextView origenTextEdit;
    private TextView destinoTexView;
    private TextView priceTextView;
    private TextView recorridoPriceTextEdit;
    private TextView supplementTextEdit;
    private Button cancelar;
    private Button confirmar;
    private Button enviar;
    private TableRow destino;
    private ImageView logo;
    private TextView confirmationTitle;
    /**
     * Id of the trip whose detail was last opened; set by the row click listener and read when
     * enviar is tapped.
     */
    private int selectedExpedientId;
    private CircularProgressIndicator loadingSpinner;
    private View separatorBar;
    private View confirmarBar;
    /**
     * Starts true so row clicks are ignored until startCounter's timer finishes after each list
     * rebuild.
     */
    private boolean loading = true;
    private ConstraintLayout confirmation;
    /**
     * True from the enviar tap until the delayed response runnable runs; while true, goBack does
     * nothing.
     */
    private boolean asking = false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_services_v2, container, false);
        lista = v.findViewById(R.id.programados);
        detail = v.findViewById(R.id.detail);
        confirmation = v.findViewById(R.id.confirmation);
        origenTextEdit = v.findViewById(R.id.origenTextEdit);
        ticketText = v.findViewById(R.id.ticketText);
        destinoTexView = v.findViewById(R.id.destinoTextView);
        fechaTextView = v.findViewById(R.id.fechaTextEdit);
        priceTextView = v.findViewById(R.id.priceTextEdit);
        recorridoPriceTextEdit = v.findViewById(R.id.recorridoPriceTextEdit);
        supplementTextEdit = v.findViewById(R.id.supplementTextEdit);
        destino = v.findViewById(R.id.destino);
        cancelar = v.findViewById(R.id.cancelar);
        enviar = v.findViewById(R.id.enviar);
        confirmar = v.findViewById(R.id.confirmar);
        logo = v.findViewById(R.id.logo);
        confirmarBar = v.findViewById(R.id.confirmarBar);
        separatorBar = v.findViewById(R.id.separatorBar);
        confirmationTitle = v.findViewById(R.id.confirmationTitle);
        loadingSpinner = v.findViewById(R.id.loadingSpinner);
        ((View)loadingSpinner.getParent()).setVisibility(View.GONE);
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        logo.setImageBitmap(Manager.getManager().central.logoBitmap);
        ((ImageView)v.findViewById(R.id.image_origin)).setImageTintList(Manager.getManager().colors.getAux1ColorList());
        ((ImageView)v.findViewById(R.id.image_destination)).setImageTintList(Manager.getManager().colors.getAux2ColorList());
        cancelar.setTextColor(Manager.getManager().colors.getText2ColorList());
        cancelar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        enviar.setTextColor(Manager.getManager().colors.getText2ColorList());
        enviar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        confirmar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        detail.setVisibility(View.GONE);
        confirmation.setVisibility(View.GONE);
        // Cancelling only hides the panel; selectedExpedientId keeps the last tapped trip.
        cancelar.setOnClickListener(view1 -> detail.setVisibility(View.GONE));
        confirmar.setOnClickListener(view1 -> confirmation.setVisibility(View.GONE));
        // The ticket button is offered only when the user has a non-empty email.
        if(Manager.getManager().user.email == null || Manager.getManager().user.email.isEmpty()) {
            enviar.setVisibility(View.GONE);
        }

        enviar.setOnClickListener(view1 -> {
            ((View)loadingSpinner.getParent()).setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
            confirmation.setVisibility(View.VISIBLE);
            asking = true;
            confirmationTitle.setText(R.string.HistoryModalDetail_TextLoading);
            confirmationTitle.setTextSize(22);
            confirmationTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
            separatorBar.setVisibility(View.GONE);
            ticketText.setVisibility(View.GONE);
            confirmarBar.setVisibility(View.GONE);
            confirmar.setVisibility(View.GONE);
            // Removing the navigation icon hides the toolbar back button during the request, and
            // the asking flag also blocks system back.
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(null);
            // The fragment passes itself as listener, so the result arrives in
            // getAskTicketResponse.
            SidusHelper.AppAskForTicket(contexto, selectedExpedientId, this);
        });
        Manager.getManager().toolbar.show(getString(R.string.History_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v1 -> {
            goBack();
        });
        // A ParseException is only printed, and the view is still returned.
        try {
            refreshExpedients();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Closes the innermost open layer first: the detail panel, then the confirmation panel, and
     * only when neither is visible navigates to the addresses screen. While a ticket request is
     * pending, every back press is ignored.
     */
    private void goBack() {
        if (!asking) {
            if(detail.getVisibility() == View.VISIBLE) {
                detail.setVisibility(View.GONE);
            }
            else if(confirmation.getVisibility() == View.VISIBLE) {
                confirmation.setVisibility(View.GONE);
            }
            else {
                Bundle bundle = new Bundle();
                // The destination receives the flag drawer set to true.
                bundle.putBoolean("drawer",true);
                NavHostFragment.findNavController(this).navigate(R.id.action_historyServicesFragment_to_direccionesFragment, bundle);
            }
        }
    }

    /**
     * Fills the placeholder row's text, size and icon; a null tint leaves the icon's own colours.
     */
    private void configureNoAddressAdapter(View row, String message, float textSize, Drawable icon, ColorStateList tint) {
        ((TextView)row.findViewById(R.id.text)).setText(message);
        ((TextView)row.findViewById(R.id.text)).setTextSize(textSize);
        ((ImageView)row.findViewById(R.id.image)).setImageDrawable(icon);
        if(tint!=null) ((ImageView)row.findViewById(R.id.image)).setImageTintList(tint);
    }
    /**
     * Clears the list first so repeated calls do not stack rows. Rows then appear asynchronously
     * as each LoadHistory task completes.
     */
    private void refreshExpedients() throws ParseException {
        lista.removeAllViews();
        if (Manager.getManager().user.servedServices.size()>0) {
            for(ExpedientEntity expedient : Manager.getManager().user.servedServices) {
                new LoadHistory().execute(expedient);
            }
            Gson gson = new Gson();
            // Dumps the whole served list as JSON to standard output.
            System.out.println(gson.toJson(Manager.getManager().user.servedServices));
        }
        else{
            View row = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);
            configureNoAddressAdapter(row, getString(R.string.History_NotProgrammed), 15, getResources().getDrawable(R.drawable.history_icon, null), null);
            lista.addView(row);
        }
        // Runs in both branches, so clicks are held off after every rebuild, including when only
        // the placeholder is shown.
        this.startCounter();
    }

    // Ignores row clicks for a short moment after the list is (re)built
    private void startCounter() {
        // The total time and the tick interval are both 500 ms, so onTick has nothing to do and
        // only onFinish matters.
        new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                loading = false;
            }
        }.start();
    }

    /**
     * Turns an ISO-like text with seconds into day/month/year plus hours:minutes, dropping the
     * seconds. Both formats use the default time zone, so the clock time is not shifted. parse
     * throws ParseException when the start of the text does not match the pattern.
     */
    private String formatDate(String date) throws ParseException {
        String fechaPedido="";
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date parsed = formatoDelTexto.parse(date);
        SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        fechaPedido += formateador.format(parsed);
        fechaPedido = fechaPedido.trim();
        return fechaPedido;
    }
    /**
     * Builds the origin as "street, number (city)". The ", number" part is left out when the
     * number is null or empty, so street A, number 5, city B gives "A, 5 (B)" and no number gives
     * "A (B)". The destination is built the same way, and its line is hidden when there is no
     * destination street.
     */
    private void configureAddressAdapter(View row, ExpedientEntity expedient) throws ParseException {
        ((TextView)row.findViewById(R.id.text_origin)).setText(expedient.orgStreet +
                ((expedient.orgStreetNumber == null || expedient.orgStreetNumber.isEmpty()) ? "" : ", " + expedient.orgStreetNumber) +
                " (" + expedient.orgCity + ")");
        if(expedient.dstStreet == null || expedient.dstStreet.isEmpty()) {
            ((View)row.findViewById(R.id.text_destination).getParent()).setVisibility(View.GONE);
        }
        else {
            ((TextView)row.findViewById(R.id.text_destination)).setText(expedient.dstStreet +
                ((expedient.dstStreetNumber == null || expedient.dstStreetNumber.isEmpty()) ? "" : ", " + expedient.dstStreetNumber) +
                " (" + expedient.dstCity + ")");
        }
        // A missing or empty start date shows fixed placeholder text instead of being parsed.
        String fechaPedido = expedient.startDateTime != null && !expedient.startDateTime.isEmpty() ? formatDate(expedient.startDateTime) : "No definida";
        ((TextView)row.findViewById(R.id.date)).setText(fechaPedido);
    }

    /**
     * Builds one history row per trip. The row is created in doInBackground and handed to the list
     * in onPostExecute.
     */
    private class LoadHistory extends AsyncTask<ExpedientEntity, Void, Boolean> {
        View row;

        @Override
        protected Boolean doInBackground(ExpedientEntity... expedientEntity) {
            ExpedientEntity expedient = expedientEntity[0];
            // The label passed to ProgrammedLayout is fixed for every history row.
            row = new ProgrammedLayout(contexto, expedient,"programado");
            try {
                configureAddressAdapter(row, expedient);
            } catch (ParseException e) {
                e.printStackTrace();
                // Returning false still reaches onPostExecute, which adds the row without looking
                // at the result.
                return false;
            }
            // The listener captures this row's expedient, so each row fills the shared detail
            // views with its own trip.
            row.setOnClickListener(v -> {
                if(!loading) {
                    try {
                        fechaTextView.setText(expedient.startDateTime != null && !expedient.startDateTime.isEmpty() ? formatDate(expedient.startDateTime) : "No definida");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    origenTextEdit.setText(expedient.orgStreet +
                            ((expedient.orgStreetNumber == null || expedient.orgStreetNumber.isEmpty()) ? "" : ", " + expedient.orgStreetNumber) +
                            " (" + expedient.orgCity + ")");
                    // The price block is shown only for a positive amount. Example: an amount of
                    // 10 and a supplement of 1.5 show a 10.00€ trip line, a 1.50€ supplement line
                    // and an 11.50€ total. With no supplement both breakdown lines are hidden and
                    // the total equals the amount.
                    if(expedient.ammount > 0) {
                        ((View) supplementTextEdit.getParent().getParent()).setVisibility(View.VISIBLE);
                        if(expedient.supplement > 0) {
                            ((View) supplementTextEdit.getParent()).setVisibility(View.VISIBLE);
                            ((View) recorridoPriceTextEdit.getParent()).setVisibility(View.VISIBLE);
                            // String.format uses the default locale, so the decimal separator can
                            // be a comma.
                            supplementTextEdit.setText(String.format("%.02f€", expedient.supplement));
                            recorridoPriceTextEdit.setText(String.format("%.02f€", expedient.ammount));
                        }
                        else {
                            ((View) recorridoPriceTextEdit.getParent()).setVisibility(View.GONE);
                            ((View) supplementTextEdit.getParent()).setVisibility(View.GONE);
                        }
                        priceTextView.setText(String.format("%.02f€", expedient.ammount + expedient.supplement));

                    }
                    else {
                        ((View) supplementTextEdit.getParent().getParent()).setVisibility(View.GONE);
                    }
                    // Remembered so that a later enviar tap asks for this trip's ticket.
                    selectedExpedientId = expedient.idExpedient;
                    if (expedient.dstStreet != null && !expedient.dstStreet.isEmpty()) {
                        destino.setVisibility(View.VISIBLE);
                        destinoTexView.setText(expedient.dstStreet +
                                ((expedient.dstStreetNumber == null || expedient.dstStreetNumber.isEmpty()) ? "" : ", " + expedient.dstStreetNumber) +
                                " (" + expedient.dstCity + ")");
                    }
                    else {
                        destino.setVisibility(View.GONE);
                    }
                    detail.setVisibility(View.VISIBLE);
                }
            });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            lista.addView(row);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tying the callback to the view lifecycle removes it when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goBack();
                    }
                });
    }

    @Override
    public void getAskTicketResponse(int title, int message) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (getView() == null)
                return;
            asking = false;
            confirmarBar.setVisibility(View.VISIBLE);
            confirmar.setVisibility(View.VISIBLE);
            // The back icon restored here is a different drawable from the one set in
            // onCreateView.
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
            Manager.getManager().toolbar.showToolbar();
            ((View)loadingSpinner.getParent()).setVisibility(View.GONE);
            ticketText.setVisibility(View.VISIBLE);
            separatorBar.setVisibility(View.VISIBLE);
            confirmationTitle.setText(getString(title));
            confirmationTitle.setTextColor(Color.parseColor("#555555"));
            confirmationTitle.setTextSize(18);
            ticketText.setText(getString(message));
        }, 750);
    }
}
