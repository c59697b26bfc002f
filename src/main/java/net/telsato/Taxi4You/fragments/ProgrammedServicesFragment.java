/*
 * Shows the user's scheduled taxi bookings, kept in Manager's user.programmedServices, as a list
 * of rows. Tapping a row fills one shared detail panel with that booking's route, date, price
 * breakdown and restrictions. Delete sends SidusHelper.CancelBookForTaxi for the selected booking,
 * sets the cancelling flag and turns the confirmation panel into a loading state. The answer comes
 * back through cancelBook, which on success removes the booking from the shared list and rebuilds
 * the rows, then after a delay shows a success or error message. goBack reads the cancelling flag
 * and the two panels' visibility to decide whether to close a panel or leave the screen.
 */
package net.telsato.Taxi4You.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.tools.Rotate3dAnimation;
import net.telsato.Taxi4You.tools.SidusHelper;
import net.telsato.Taxi4You.widget.ProgrammedLayout;

public class ProgrammedServicesFragment extends Fragment implements SidusHelper.SyncAppCancelBookListener{

    private LinearLayout lista;
    /**
     * While true, goBack ignores every back press. It is set when a cancel request is sent and
     * cleared only inside cancelBook's delayed callbacks.
     */
    private boolean cancelling;
    private ConstraintLayout detail;
    private ConstraintLayout confirmation;
    private TextView origenTextEdit;
    private TextView destinoTexView;
    private TextView dateTextView;
    private TableRow destino;
    private Button cancelar;
    private Button confirmar;
    private Button eliminar;
    private View confirmarBar;
    private View separatorBar;
    private TextView recorridoPriceText;
    private TextView supplementText;
    private CircularProgressIndicator loadingSpinner;
    private ImageView logo;
    private TextView ticketText;
    private TextView priceText;
    /**
     * Context received in onAttach. It is used to build the row layouts, to send the cancel
     * request and to resolve restriction description strings.
     */
    private Context contexto;
    /**
     * idProgrammedExpedient of the booking last opened in the detail panel. Delete sends this id,
     * and cancelBook uses it to find the booking to remove, then sets it to -1.
     */
    private int selectedExpedientId;
    private TextView constraintsText;
    private View dividerConstraints;
    private TextView confirmationTitle;

    public ProgrammedServicesFragment() {
        // Required empty public constructor
    }

    @Override public void onAttach(Context contexto) {
        super.onAttach(contexto);
        this.contexto = contexto;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programmed_services_v2, container, false);
        lista = view.findViewById(R.id.programados);
        detail = view.findViewById(R.id.detail);
        confirmation = view.findViewById(R.id.confirmation);
        origenTextEdit = view.findViewById(R.id.origenTextEdit);
        destinoTexView = view.findViewById(R.id.destinoTextView);
        dateTextView = view.findViewById(R.id.dateTextEdit);
        destino = view.findViewById(R.id.destino);
        cancelar = view.findViewById(R.id.cancelar);
        eliminar = view.findViewById(R.id.eliminar);
        confirmar = view.findViewById(R.id.confirmar);
        confirmarBar = view.findViewById(R.id.confirmarBar);
        separatorBar = view.findViewById(R.id.separatorBar);
        recorridoPriceText = view.findViewById(R.id.recorridoPriceTextEdit);
        supplementText = view.findViewById(R.id.supplementTextEdit);
        confirmationTitle = view.findViewById(R.id.confirmationTitle);
        ticketText = view.findViewById(R.id.ticketText);
        priceText = view.findViewById(R.id.priceTextEdit);
        constraintsText = view.findViewById(R.id.constraintsText);
        dividerConstraints = view.findViewById(R.id.constraintsDivider);
        loadingSpinner = view.findViewById(R.id.loadingSpinner);
        logo = view.findViewById(R.id.logo);

        ((View)loadingSpinner.getParent()).setVisibility(View.GONE);
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        logo.setImageBitmap(Manager.getManager().central.logoBitmap);
        confirmation.setVisibility(View.GONE);

        // The logo animation reverses direction every 500 ms and repeats without end, so the logo
        // rocks back and forth.
        Rotate3dAnimation rotation = new Rotate3dAnimation(-5f, 5f, 200f,65f, .5f, false);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(500);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.REVERSE);
        logo.startAnimation(rotation);

        ((ImageView)view.findViewById(R.id.image_origin)).setImageTintList(Manager.getManager().colors.getAux1ColorList());
        ((ImageView)view.findViewById(R.id.image_destination)).setImageTintList(Manager.getManager().colors.getAux2ColorList());

        cancelar.setTextColor(Manager.getManager().colors.getMainColorList());
        eliminar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        confirmar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        detail.setVisibility(View.GONE);

        // Cancel only closes the detail panel and sends no request.
        cancelar.setOnClickListener((view1) -> {
            detail.setVisibility(View.GONE);
        });
        // Delete hides the confirm button and its bar so the loading panel cannot be dismissed,
        // and removes the toolbar back icon. It then sends the cancel for the selected booking.
        // cancelBook's delayed callback restores all three.
        eliminar.setOnClickListener((view1) -> {
            confirmarBar.setVisibility(View.GONE);
            confirmar.setVisibility(View.GONE);
            cancelling = true;
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(null);
            SidusHelper.CancelBookForTaxi(this.contexto, selectedExpedientId, 0, this);
            setLoading();
        });

        // Confirm only dismisses the message panel; the list has already been rebuilt by then.
        confirmar.setOnClickListener((view1) -> {
           confirmation.setVisibility(View.GONE);
        });

        Manager.getManager().toolbar.show(getString(R.string.Programmed_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        // Toolbar navigation goes through goBack, so it behaves the same as the system back
        // callback registered in onViewCreated.
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener((view1) -> {
            goBack();
        });
        // Must run after the views above are assigned, because the row click handlers write into
        // them.
        refreshExpedients();

        return view;
    }

    /**
     * Back does nothing while a cancel request is pending. With a panel open, one press closes
     * both panels. With no panel open, it navigates to the addresses screen and passes "drawer" as
     * true.
     */
    private void goBack() {
        if (cancelling) {
            return;
        }

        if (detail.getVisibility() == View.VISIBLE ||
            confirmation.getVisibility() == View.VISIBLE) {
            detail.setVisibility(View.GONE);
            confirmation.setVisibility(View.GONE);
        } else {
            Bundle b = new Bundle();
            b.putBoolean("drawer", true);
            NavHostFragment.findNavController(this).navigate(R.id.action_programmedServicesFragment_to_direccionesFragment, b);
        }
    }

    /**
     * Fills the placeholder row's text, text size and icon. The tint is applied only when
     * iconColor is not null; otherwise the icon keeps its own colours.
     */
    private void configureNoAddressAdapter(View adapter, String text, float textSize, @Nullable Drawable icon, @Nullable ColorStateList iconColor) {
        ((TextView)adapter.findViewById(R.id.text)).setText(text);
        ((TextView)adapter.findViewById(R.id.text)).setTextSize(textSize);
        ((ImageView)adapter.findViewById(R.id.image)).setImageDrawable(icon);

        if (iconColor != null)
            ((ImageView)adapter.findViewById(R.id.image)).setImageTintList(iconColor);
    }

    /**
     * Switches the confirmation panel to a loading state: spinner shown, 22sp title in the main
     * colour, subtitle and separator hidden, and the detail panel closed. setConfirmationWindow
     * reverses each of these settings.
     */
    private void setLoading() {

        ((View)loadingSpinner.getParent()).setVisibility(View.VISIBLE);
        confirmationTitle.setTextSize(22f);
        separatorBar.setVisibility(View.GONE);
        confirmationTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        detail.setVisibility(View.GONE);
        confirmation.setVisibility(View.VISIBLE);
        ticketText.setVisibility(View.GONE);
        confirmationTitle.setText(getString(R.string.ProgrammedModalDetail_TextLoading));
    }

    /**
     * Shows the result message: spinner hidden, 18sp grey title, separator and subtitle visible.
     */
    private void setConfirmationWindow(String Title, String SubTitle)
    {
        ((View)loadingSpinner.getParent()).setVisibility(View.GONE);
        confirmationTitle.setTextSize(18f);
        separatorBar.setVisibility(View.VISIBLE);
        confirmationTitle.setTextColor(Color.parseColor("#555555"));
        detail.setVisibility(View.GONE);
        confirmation.setVisibility(View.VISIBLE);
        ticketText.setVisibility(View.VISIBLE);
        ticketText.setText(SubTitle);
        confirmationTitle.setText(Title);
    }

    /**
     * Rebuilds the list from scratch on each call: one ProgrammedLayout per booking, or a single
     * placeholder row when the list is empty. cancelBook calls it again after removing a booking.
     */
    private void refreshExpedients() {

        lista.removeAllViews();
        if (Manager.getManager().user.programmedServices.size() > 0) {

            for (ExpedientEntity e : Manager.getManager().user.programmedServices) {

                ProgrammedLayout layout = new ProgrammedLayout(contexto, e, "programado");
                configureAddressAdapter(layout, e);
                lista.addView(layout);
                // Each click handler captures its own booking e but writes into the shared detail
                // views, so the panel shows the row tapped last. Every optional section is set
                // both visible and gone here, so nothing carries over from the previous booking.
                layout.setOnClickListener((view1) -> {
                    Gson gson = new Gson();
                    String json = gson.toJson(e);
                    System.out.println(json);
                    // The price block appears only when ammount is positive. The
                    // trip-plus-supplement split appears only when supplement is positive too.
                    // Example: ammount 12.5 and supplement 2 give 12.50€, 2.00€ and a total of
                    // 14.50€. String.format uses the default locale, so the decimal separator can
                    // be a comma.
                    if (e.ammount > 0) {
                        ((View)recorridoPriceText.getParent().getParent()).setVisibility(View.VISIBLE);
                        if (e.supplement > 0) {
                            ((View)recorridoPriceText.getParent()).setVisibility(View.VISIBLE);
                            ((View)supplementText.getParent()).setVisibility(View.VISIBLE);
                            recorridoPriceText.setText(String.format("%.02f€", e.ammount));
                            supplementText.setText(String.format("%.02f€", e.supplement));
                        } else {
                            ((View)recorridoPriceText.getParent()).setVisibility(View.GONE);
                            ((View)supplementText.getParent()).setVisibility(View.GONE);
                        }
                        priceText.setText(String.format("%.02f€", e.ammount + e.supplement));
                    } else {
                        ((View)recorridoPriceText.getParent().getParent()).setVisibility(View.GONE);
                    }
                    // The restrictions line is hidden only when constraints is not positive and
                    // comments holds no "|".
                    if (e.constraints <= 0 &&
                        !e.comments.contains("|")) {
                        constraintsText.setVisibility(View.GONE);
                        dividerConstraints.setVisibility(View.GONE);
                    } else {
                        constraintsText.setVisibility(View.VISIBLE);
                        dividerConstraints.setVisibility(View.VISIBLE);
                        // constraints is decoded against restrictionList in its sorted order. Each
                        // positive restrictionValue that is not larger than the remainder is
                        // subtracted, and its description is appended. Example: if the sorted
                        // order places 4 before 1 and constraints is 5, then 4 leaves 1 and 1
                        // leaves 0, so both descriptions are listed.
                        int value = e.constraints;
                        Collections.sort(Manager.getManager().central.restrictionList);
                        String constraintsFinal = "";
                        for (int i = 0; i < Manager.getManager().central.restrictionList.size(); i++) {
                            if (value >= Manager.getManager().central.restrictionList.get(i).restrictionValue &&
                                    value > 0 &&
                                    Manager.getManager().central.restrictionList.get(i).restrictionValue > 0) {
                                value -= Manager.getManager().central.restrictionList.get(i).restrictionValue;
                                if (!constraintsFinal.isEmpty())
                                {
                                    constraintsFinal += ", ";
                                }
                                // The description field is a string resource name; Manager.getId
                                // turns it into an id in R.string.
                                constraintsFinal += contexto.getString(Manager.getId(Manager.getManager().central.restrictionList.get(i).description, R.string.class));
                            }
                        }
                        // Free-text restrictions are the part after the first "|" in comments. The
                        // -1 limit keeps empty trailing parts, so index 1 exists whenever "|" is
                        // present. Example: "abc|xyz" adds "xyz".
                        if (e.comments.contains("|")) {
                            String txt = e.comments.split("\\|", -1)[1];
                            if (!constraintsFinal.isEmpty())
                            {
                                constraintsFinal += ", ";
                            }
                            constraintsFinal += txt;
                        }

                        constraintsText.setText(getString(R.string.ProgrammedModalDetail_Restricciones) + " "+constraintsFinal);
                    }


                    origenTextEdit.setText(e.orgStreet + " (" + e.orgCity + ")");
                    // If the date fails to parse, the field is cleared so the previous booking's
                    // date is not left showing.
                    try {
                        dateTextView.setText(formatDate(e.startDateTime));
                    } catch (ParseException parseException) {
                        dateTextView.setText("");
                        System.out.println("Error al cargar fecha expediente");
                    }
                    // Stored so that Delete targets this booking.
                    selectedExpedientId = e.idProgrammedExpedient;
                    // The destination row is shown only when dstStreet is non-null and non-empty.
                    if ((e.dstStreet != null) && !e.dstStreet.isEmpty()) {
                        destino.setVisibility(View.VISIBLE);
                        destinoTexView.setText(e.dstStreet + " (" + e.dstCity + ")");
                    } else {
                        destino.setVisibility(View.GONE);
                    }

                    detail.setVisibility(View.VISIBLE);
                });
            }
        } else {
            View adapter = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);
            configureNoAddressAdapter(adapter,
                    getString(R.string.Programmed_NotProgrammed),
                    15f,
                    getResources().getDrawable(R.drawable.programmed_calendar, null),
                    null);
            lista.addView(adapter);
        }
    }

    /**
     * Converts "yyyy-MM-dd'T'HH:mm:ss" text to "dd/MM/yyyy HH:mm" in the default time zone. It
     * throws ParseException when the start of the text does not match, and both callers catch it.
     */
    private String formatDate(String date) throws ParseException {
        SimpleDateFormat sdfOrigin = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date parsedDate = sdfOrigin.parse(date);
        SimpleDateFormat sdfDestination = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String ret = sdfDestination.format(parsedDate);
        return ret.trim();
    }
    /**
     * Fills one list row. Unlike the detail panel, the row includes street numbers. The
     * destination line's parent is hidden when there is no destination street. If the date fails
     * to parse, the row's date text is left as inflated.
     */
    private void configureAddressAdapter(View adapter, ExpedientEntity expedient) {
        ((TextView)adapter.findViewById(R.id.text_origin)).setText(expedient.orgStreet + ' ' +
                        expedient.orgStreetNumber + " (" +
                        expedient.orgCity + ")");
        if (expedient.dstStreet != null && !expedient.dstStreet.isEmpty())
            ((TextView) adapter.findViewById(R.id.text_destination)).setText(expedient.dstStreet + ' ' +
                    expedient.dstStreetNumber + " (" +
                    expedient.dstCity + ")");
        else
            ((View)adapter.findViewById(R.id.text_destination).getParent()).setVisibility(View.GONE);
        try {
            ((TextView)adapter.findViewById(R.id.date)).setText(formatDate(expedient.startDateTime));
        } catch (ParseException parseException) {
            System.out.println("Error al cargar fecha expediente");
        }
    }

    /**
     * Callback for the cancel request. Only "Success", in any letter case, counts as success. On
     * success the matching booking is removed and the rows are rebuilt immediately, while the
     * message panel appears 1500 ms later on the main looper.
     */
    @Override
    public void cancelBook(String result) {
        if (result.equalsIgnoreCase("Success"))
        {
            ExpedientEntity toDelete = null;
            for (ExpedientEntity e : Manager.getManager().user.programmedServices) {
                if (e.idProgrammedExpedient == this.selectedExpedientId) {
                    selectedExpedientId = -1;
                    // Closes the detail panel; the loading panel stays up until the delayed
                    // message replaces it.
                    detail.setVisibility(View.GONE);
                    toDelete = e;
                }
            }

            // The delayed update is skipped if the fragment's view is gone by then. Otherwise it
            // restores the confirm button, bar and back icon and clears cancelling, so back
            // presses work again.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getView() == null)
                    return;
                confirmar.setVisibility(View.VISIBLE);
                confirmarBar.setVisibility(View.VISIBLE);
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
                Manager.getManager().toolbar.showToolbar();
                cancelling = false;
                setConfirmationWindow(getString(R.string.ProgrammedModalSuccess_Title), getString(R.string.ProgrammedModalSuccess_Text));
            }, 1500);
            Manager.getManager().user.programmedServices.remove(toDelete);
            refreshExpedients();
        }
        else
        {
            // Failure path: the booking list is left unchanged and only the error message is shown
            // after the same delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (getView() == null)
                    return;
                confirmar.setVisibility(View.VISIBLE);
                confirmarBar.setVisibility(View.VISIBLE);
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
                Manager.getManager().toolbar.showToolbar();
                cancelling = false;
                setConfirmationWindow(getString(R.string.ProgrammedModalSuccess_TitleError), getString(R.string.ProgrammedModalSuccess_TextError));
                }, 1500);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The callback is tied to the view lifecycle owner, so it is removed together with the
        // view. It routes system back through goBack.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
    }
}
