/*
 * Drives the service options screen from start to finish under Robolectric. openOptions saves a
 * registered user with home and work addresses, launches the app, picks both places and accepts,
 * so each test starts on the options screen with a price shown. From there a test flips extras
 * with toggle, chooses payment or a later time, and goes through the summary with confirm. It then
 * checks both the views and what the central stored, read back by serverServices through the same
 * SidusHelper call the app makes. toggle and confirm only work once openOptions has reached the
 * options screen.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TimePicker;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;

import net.telsato.Taxi4You.entities.ExpedientEntity;
import net.telsato.Taxi4You.entities.SidusAppServicesEntity;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.OpcionesServicioFragment;
import net.telsato.Taxi4You.fragments.RecorridoFragment;
import net.telsato.Taxi4You.tools.SidusHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

/** The service options screen, reached from the addresses screen with a priced trip. */
public class ServiceOptionsTest extends AppTestBase {
    /**
     * PHONE is both the phone stored in the preferences and the key serverServices asks the
     * central about, so the services read back are the ones this user asked for.
     */
    static final String PHONE = "600444555";

    /** A registered user picks home as origin and work as destination and asks the price. */
    private void openOptions() {
        UserAddresses saved = new UserAddresses();
        saved.houseAddress = address("Calle Alfonso I, 20", "C. Alfonso I", "20", 41.6542, -0.8792);
        saved.workAddress = address("Paseo Sagasta, 40", "Pº. Sagasta", "40", 41.6394, -0.8793);
        // The preferences are written with commit, which returns only once they are stored, so
        // launch finds the user and the saved addresses already there; the addresses go in as the
        // Gson JSON of a UserAddresses.
        prefs().edit().putString("phone", PHONE).putString("nombre", "Eva").putString("email", "eva@example.com")
                .putString("userAddresses", new Gson().toJson(saved)).commit();
        // CALL_PHONE is granted before launch because noTaxiFoundOffersPhonesToCall expects a
        // started ACTION_CALL intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        launch();
        waitFor(DireccionesFragment.class);
        // "UserHome" and "UserWork" are the saved-place entries pick chooses for origin and
        // destination.
        pick(R.id.origenIL, "UserHome");
        pick(R.id.destinoIL, "UserWork");
        // Time is allowed to pass after picking and again once the options screen opens, so the
        // work the choices start can finish before the price's visibility is checked.
        idleFor(600);
        click(R.id.acceptButton);
        waitFor(OpcionesServicioFragment.class);
        idleFor(600);
        assertEquals(View.VISIBLE, view(R.id.Precio).getVisibility());
    }

    /** Flips the extra's switch and waits for the price it may ask again. */
    private void toggle(int description) {
        // Each child of R.id.restrictions is a column of switches, so both levels are walked;
        // every child of a column is cast to Switch, so any other kind of view there would throw
        // ClassCastException.
        ViewGroup columns = view(R.id.restrictions);
        String text = activity.getString(description);
        for (int c = 0; c < columns.getChildCount(); c++) {
            ViewGroup column = (ViewGroup) columns.getChildAt(c);
            for (int i = 0; i < column.getChildCount(); i++) {
                // Matching is on the exact localized label, and every switch that matches is
                // clicked; if none matches, nothing flips but the wait below still runs.
                if (((Switch) column.getChildAt(i)).getText().toString().equals(text))
                    column.getChildAt(i).performClick();
            }
        }
        // If no new price was asked, the loading window is already GONE and the wait ends at once.
        waitUntil(() -> view(R.id.loadingPriceWindow).getVisibility() == View.GONE);
    }

    /** Opens the summary and confirms it. */
    private void confirm() {
        // The first accept only opens the summary (R.id.tipo), which must be visible before its
        // confirm button is pressed.
        click(R.id.acceptButton);
        assertEquals(View.VISIBLE, view(R.id.tipo).getVisibility());
        click(R.id.BotonConfirmarTipo);
    }

    /** The services of this phone as the central lists them, read as the app reads them. */
    private SidusAppServicesEntity serverServices() {
        // The answer comes through a listener, so it is caught in an AtomicReference and polled; a
        // failed call answers null, which this wait can't tell apart from no answer yet.
        AtomicReference<SidusAppServicesEntity> got = new AtomicReference<>();
        SidusHelper.GetAppServices(activity, PHONE, false, got::set);
        waitUntil(() -> got.get() != null);
        return got.get();
    }

    @Test
    public void asksTaxiNowWithExtrasNoteTaximeterAndCash() {
        openOptions();
        toggle(R.string.Restriction_Pet);
        toggle(R.string.Restriction_Case);
        // Checks the price with both the Pet and Case extras on, written with a decimal comma as
        // the screen shows it.
        assertEquals("9,10 €", text(R.id.Precio));
        ((EditText) view(R.id.InformacionConductor)).setText("Portal azul");
        click(R.id.Efectivo);
        click(R.id.acceptButton);
        assertTrue(text(R.id.ConfirmacionRestricciones).contains(activity.getString(R.string.Restriction_Pet) + ", " + activity.getString(R.string.Restriction_Case)));
        assertTrue(text(R.id.ConfirmacionComentario).contains("Portal azul"));
        // Choosing the taximeter on the summary replaces the confirmed price with the taximeter
        // description.
        click(R.id.Taximetro);
        assertEquals(activity.getString(R.string.OpcionesServicio_PagoTaximetroDescripcion), text(R.id.ConfirmacionPrecio));
        click(R.id.BotonConfirmarTipo);
        waitFor(RecorridoFragment.class);

        // The first service the central lists is the one just asked. The assertions pin down how
        // the choices reached the central: constraints 1, only the Case extra named as a
        // supplement after the note, supplement 1.6, and closedPriceMode 0.
        ExpedientEntity asked = serverServices().expedientList.get(0);
        assertNotNull(asked.resourceserveit);
        assertEquals(1, asked.constraints);
        assertEquals("APP Eva (v29) / Portal azul - SUPLEMENTOS: " + activity.getString(R.string.Restriction_Case), asked.comments);
        assertEquals(1.6, asked.supplement, 0.001);
        assertEquals(0, asked.closedPriceMode);
    }

    @Test
    public void booksForLaterOnlyWithDateFarEnough() {
        openOptions();
        click(R.id.Programado);
        click(R.id.acceptButton);
        // Accepting a booking with no date set first shows the no-time modal, which confirmar
        // dismisses before the date field is used.
        assertEquals(activity.getString(R.string.OpcionesServicioModalNotTime_Title), text(R.id.confirmationTitle));
        click(R.id.confirmar);

        ((TextInputLayout) view(R.id.date_time_open)).getEditText().performClick();
        idle();
        // The picker is the latest dialog, the one opened by clicking the date field.
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar tooSoon = Calendar.getInstance();
        tooSoon.add(Calendar.MINUTE, 5);
        setDate(picker, tooSoon);
        // Five minutes ahead is too soon: the dialog stays open, error_msg shows, and the field
        // stays empty.
        assertTrue(picker.isShowing());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.error_msg).getVisibility());
        assertEquals("", text(R.id.date_time_open));

        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 2);
        setDate(picker, later);
        // Two hours ahead is accepted, so the dialog closes and a new price loads before the
        // booking is confirmed.
        assertFalse(picker.isShowing());
        waitUntil(() -> view(R.id.loadingPriceWindow).getVisibility() == View.GONE);
        confirm();
        waitUntil(() -> Manager.getManager().user.programmedServices.size() == 1);
        idleFor(1500);
        assertEquals(activity.getString(R.string.OpcionesServicioModalProgrammed_Title), text(R.id.confirmationTitle));

        ExpedientEntity booked = serverServices().programmedExpedientList.get(0);
        // The pickers set the time only to the minute, so seconds and milliseconds are cleared
        // before comparing with the central's copy and the local copy of the booking.
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);
        assertEquals(later.getTime(), booked.getDate().getTime());
        assertEquals(later.getTime(), Manager.getManager().user.programmedServices.get(0).getDate().getTime());
        click(R.id.confirmar);
        waitFor(DireccionesFragment.class);
    }

    /**
     * Sets the date picker, then the hour and minute, then presses date_time_set; idle lets the
     * dialog handle the press before the caller checks it.
     */
    private static void setDate(Dialog picker, Calendar when) {
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.time_picker);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        picker.findViewById(R.id.date_time_set).performClick();
        idle();
    }

    @Test
    public void unpaidCardAsksNoTaxi() {
        openOptions();
        // The order is recorded before paying by card so the test can show that a new one was set
        // for this payment.
        String order = TPVVConfiguration.getOrder();
        click(R.id.Tarjeta);
        confirm();
        assertNotEquals(order, TPVVConfiguration.getOrder());
        // The trip's price, in cents, is what the card is asked for.
        assertEquals(text(R.id.Precio).replaceAll("[^0-9]", ""), TPVVConfiguration.getAmount());
        idle();
        // With no completed card payment the app stays on the options screen with the summary open
        // and the loading view hidden, and the central lists no service.
        assertTrue(current() instanceof OpcionesServicioFragment);
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tipo).getVisibility());
        assertTrue(serverServices().expedientList.isEmpty());
    }

    @Test
    public void cancelsSearchInProgress() {
        openOptions();
        confirm();
        assertEquals(View.VISIBLE, view(R.id.loading).getVisibility());
        // Cancel is pressed only once the central lists the search, so it interrupts a search that
        // is still running.
        waitUntil(() -> !serverServices().expedientList.isEmpty());
        click(R.id.boton_cancelar);
        waitUntil(() -> view(R.id.confirmation).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.OpcionesServicioModalCancelado_Title), text(R.id.confirmationTitle));
        // The search the central was making answers later; it must not lead to a trip.
        long searchOver = System.currentTimeMillis() + 2000;
        // Two seconds of wall-clock time are waited out so the late answer from the central
        // arrives before the screen is checked.
        waitUntil(() -> System.currentTimeMillis() > searchOver);
        assertTrue(current() instanceof OpcionesServicioFragment);
        assertEquals(View.VISIBLE, view(R.id.confirmation).getVisibility());
        assertTrue(serverServices().expedientList.isEmpty());
    }

    @Test
    public void noTaxiFoundOffersPhonesToCall() {
        openOptions();
        // With the Adapted and Electric extras both on, no taxi is found and the error modal lists
        // phones to call.
        toggle(R.string.Restriction_Adapted);
        toggle(R.string.Restriction_Electric);
        confirm();
        waitUntil(() -> view(R.id.phonesList).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.OpcionesServicioModalError_Title), text(R.id.confirmationTitle));
        ViewGroup phones = view(R.id.phonesList);
        assertEquals(2, phones.getChildCount());
        phones.getChildAt(1).performClick();
        // Clicking the second of the two listed phones starts an ACTION_CALL intent whose data is
        // a tel: URI for that phone.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:976000002", call.getDataString());
    }
}
