/*
 * Tests of the bookings list and the served-trip history, seeded by posting requests straight to
 * the local central before the app launches. The static helpers build request bodies, book trips a
 * given number of days ahead, or drive an asked trip to its end. Each test then registers a user
 * in the preferences, launches, opens a list from the drawer and checks the rows. It then opens
 * the detail window and taps cancel or send, once with the server up and once after stopping it.
 * The list helpers read the R.id.programados container of whichever fragment is current.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.gson.JsonObject;

import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.HistoryServicesFragment;
import net.telsato.Taxi4You.fragments.ProgrammedServicesFragment;
import net.telsato.Taxi4You.widget.ProgrammedLayout;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** The bookings and the history of served trips, opened from the drawer. */
public class ListsTest extends AppTestBase {
    /**
     * Every request and every stored preference in these tests uses this phone, so the central's
     * lists and the app's user refer to the same account.
     */
    static final String PHONE = "600555666";

    /**
     * The street number "5" is fixed on the origin, and the destination number is left empty,
     * which shows up later as a double space in the row text. The price of 8.90 is what the
     * history detail shows.
     */
    private static JsonObject service(String orgStreet, double orgLat, double orgLon, String dstStreet, double dstLat, double dstLon) {
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        in.addProperty("comments", "");
        in.addProperty("orgStreet", orgStreet);
        in.addProperty("orgStreetNumber", "5");
        in.addProperty("orgCity", "Zaragoza");
        in.addProperty("orgLatitude", orgLat);
        in.addProperty("orgLongitude", orgLon);
        in.addProperty("dstStreet", dstStreet);
        in.addProperty("dstStreetNumber", "");
        in.addProperty("dstCity", "Zaragoza");
        in.addProperty("dstLatitude", dstLat);
        in.addProperty("dstLongitude", dstLon);
        in.addProperty("price", 8.90);
        return in;
    }

    /**
     * Truncating to minutes lets the returned time be compared with the dd/MM/yyyy HH:mm text the
     * list shows, since seconds would never appear there.
     */
    private static LocalDateTime book(int days, String orgStreet) throws Exception {
        LocalDateTime start = LocalDateTime.now().plusDays(days).truncatedTo(ChronoUnit.MINUTES);
        JsonObject in = service(orgStreet, 41.6503, -0.8810, "Pl. Pilar", 41.6560, -0.8770);
        in.addProperty("date", start.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        post("BookForTaxi", in);
        return start;
    }

    /** A trip near taxi 101, asked and driven to its end at the central. */
    private static void finishTrip() throws Exception {
        post("AskForTaxi", service("Pº María Agustín", 41.6545, -0.8880, "Av. César Augusto", 41.6560, -0.8830));
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        // The poll starts at state 1 and repeats while the central still reports 1, at most 20
        // times. The trip only counts as finished when the state has moved to 2.
        int state = 1;
        for (int i = 0; i < 20 && state == 1; i++)
            state = post("AppAskForTaxiPosition", in).getAsJsonObject("responseEntity").getAsJsonObject("resourceEntity").get("state").getAsInt();
        assertEquals(2, state);
    }

    /**
     * Counts the bookings the central still holds for PHONE, so a cancellation can be checked at
     * the server and not only on screen.
     */
    private int bookingsAtCentral() throws Exception {
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        return post("GetAppServices", in).getAsJsonObject("responseEntity").getAsJsonArray("programmedExpedientList").size();
    }

    private ViewGroup list() {
        return view(R.id.programados);
    }

    private String rowText(int row, int id) {
        return text(list().getChildAt(row), id);
    }

    /**
     * The short idle gives the drawer time to open before its entry is tapped.
     */
    private void openFromDrawer(int entry) {
        tap(R.id.drawer_button);
        idleFor(300);
        tap(entry);
    }

    @Test
    public void bookingsListedOpenedAndCancelled() throws Exception {
        // The booking made three days ahead comes first and the two-day one second, so a
        // soonest-first ordering has to reverse the order in which they were posted.
        book(3, "C. Coso");
        LocalDateTime first = book(2, "Pº Independencia");
        // A stored phone and name count as a finished registration, so launch goes straight to the
        // addresses screen.
        prefs().edit().putString("phone", PHONE).putString("nombre", "Marta").commit();
        launch();
        waitFor(DireccionesFragment.class);
        openFromDrawer(R.id.servicios_programados);
        waitFor(ProgrammedServicesFragment.class);

        // Listed soonest first.
        assertEquals(2, list().getChildCount());
        assertTrue(list().getChildAt(0) instanceof ProgrammedLayout);
        // The row shows "street number (city)". The destination has an empty number, which leaves
        // two spaces before the city on the next line.
        assertEquals("Pº Independencia 5 (Zaragoza)", rowText(0, R.id.text_origin));
        assertEquals("Pl. Pilar  (Zaragoza)", rowText(0, R.id.text_destination));
        String date = first.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        assertEquals(date, rowText(0, R.id.date));
        assertEquals("C. Coso 5 (Zaragoza)", rowText(1, R.id.text_origin));

        list().getChildAt(0).performClick();
        idle();
        assertTrue(view(R.id.detail).isShown());
        // The detail window shows street and city without the number, unlike the list row.
        assertEquals("Pº Independencia (Zaragoza)", text(R.id.origenTextEdit));
        assertEquals("Pl. Pilar (Zaragoza)", text(R.id.destinoTextView));
        assertEquals(date, text(R.id.dateTextEdit));

        tap(R.id.eliminar);
        assertTrue(view(R.id.confirmation).isShown());
        // The confirmation title is only checked once the ticket text is shown, that is, once the
        // central's answer has arrived.
        waitUntil(() -> view(R.id.ticketText).isShown());
        assertEquals(activity.getString(R.string.ProgrammedModalSuccess_Title), text(R.id.confirmationTitle));
        // Of the two bookings, one is left at the central after the cancel, and the list is
        // rebuilt to match.
        assertEquals(1, bookingsAtCentral());
        assertEquals(1, list().getChildCount());
        assertEquals("C. Coso 5 (Zaragoza)", rowText(0, R.id.text_origin));
        tap(R.id.confirmar);

        // Without the central the booking stays, and the user is told.
        list().getChildAt(0).performClick();
        idle();
        // The server is stopped after the detail opens, so only the cancel request itself fails.
        server.stop();
        tap(R.id.eliminar);
        waitUntil(() -> view(R.id.ticketText).isShown());
        assertEquals(activity.getString(R.string.ProgrammedModalSuccess_TitleError), text(R.id.confirmationTitle));
        assertEquals(1, list().getChildCount());
    }

    @Test
    public void historyListedOpenedAndTicketSent() throws Exception {
        finishTrip();
        prefs().edit().putString("phone", PHONE).putString("nombre", "Marta").putString("email", "marta@example.com").commit();
        launch();
        waitFor(DireccionesFragment.class);
        openFromDrawer(R.id.historial_reservas);
        waitFor(HistoryServicesFragment.class);
        // The history rows come from the central, so the test waits for the first real row before
        // it counts them.
        waitUntil(() -> list().getChildAt(0) instanceof ProgrammedLayout);
        assertEquals(1, list().getChildCount());
        // History rows put a comma between street and number, while the bookings rows do not.
        assertEquals("Pº María Agustín, 5 (Zaragoza)", rowText(0, R.id.text_origin));
        assertEquals("Av. César Augusto (Zaragoza)", rowText(0, R.id.text_destination));

        // The idle before the click lets the history screen settle before the row is opened.
        idleFor(500);
        list().getChildAt(0).performClick();
        idle();
        assertTrue(view(R.id.detail).isShown());
        assertEquals("Pº María Agustín, 5 (Zaragoza)", text(R.id.origenTextEdit));
        // The price of 8.90 posted with the trip is shown with a euro sign. Replacing the point
        // makes the check hold whichever decimal separator the locale gives.
        assertEquals("8,90€", text(R.id.priceTextEdit).replace('.', ','));

        tap(R.id.enviar);
        waitUntil(() -> view(R.id.ticketText).isShown());
        assertEquals(activity.getString(R.string.HistoryModalSuccess_Title), text(R.id.confirmationTitle));
        tap(R.id.confirmar);

        // Without the central the ticket is not sent.
        list().getChildAt(0).performClick();
        idle();
        server.stop();
        tap(R.id.enviar);
        waitUntil(() -> view(R.id.ticketText).isShown());
        assertEquals(activity.getString(R.string.HistoryModalSuccess_TitleError), text(R.id.confirmationTitle));
    }

    @Test
    public void bookingWithNoteAfterPipeCancelledBeforeRotation() throws Exception {
        JsonObject in = service("C. Coso", 41.6503, -0.8810, "Pl. Pilar", 41.6560, -0.8770);
        // The note ends with a pipe, and nothing follows it.
        in.addProperty("comments", "Silla de ruedas|");
        in.addProperty("date", LocalDateTime.now().plusDays(2).truncatedTo(ChronoUnit.MINUTES).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        post("BookForTaxi", in);
        prefs().edit().putString("phone", PHONE).putString("nombre", "Marta").commit();
        launch();
        waitFor(DireccionesFragment.class);
        openFromDrawer(R.id.servicios_programados);
        waitFor(ProgrammedServicesFragment.class);
        list().getChildAt(0).performClick();
        idle();
        // The constraints line is the label and a trailing space with nothing after it. The note
        // ending in a pipe therefore shows no restriction text.
        assertEquals(activity.getString(R.string.ProgrammedModalDetail_Restricciones) + " ", text(R.id.constraintsText));

        // The screen turns while the cancelled booking's result is still held back.
        tap(R.id.eliminar);
        // Waiting until the first row is no longer a ProgrammedLayout ties the recreate to the
        // moment the list has changed after the tap.
        waitUntil(() -> !(list().getChildAt(0) instanceof ProgrammedLayout));
        controller.recreate();
        // Recreate replaces the activity instance, and the view and text helpers read the activity
        // field, so it is taken again from the controller.
        activity = controller.get();
        idleFor(2000);
        waitFor(ProgrammedServicesFragment.class);
        // No booking is left at the central, so the cancellation reached the server despite the
        // rotation.
        assertEquals(0, bookingsAtCentral());
    }

    @Test
    public void historyWithoutDestinationStreetOrStartTime() throws Exception {
        finishTrip();
        prefs().edit().putString("phone", PHONE).putString("nombre", "Marta").commit();
        launch();
        waitFor(DireccionesFragment.class);
        // These entries are changed after launch has loaded the served services and before the
        // history opens, so the list is built from the altered values.
        Manager.getManager().user.servedServices.get(0).dstStreet = null;
        Manager.getManager().user.servedServices.get(0).startDateTime = null;
        openFromDrawer(R.id.historial_reservas);
        waitFor(HistoryServicesFragment.class);
        waitUntil(() -> list().getChildAt(0) instanceof ProgrammedLayout);
        // A missing start time is shown as "No definida" in the row, and again in the detail.
        assertEquals("No definida", rowText(0, R.id.date));
        idleFor(500);
        list().getChildAt(0).performClick();
        idle();
        assertTrue(view(R.id.detail).isShown());
        assertEquals("No definida", text(R.id.fechaTextEdit));
        // With the destination street null, the whole destination block of the detail is hidden.
        assertFalse(view(R.id.destino).isShown());
    }

    @Test
    public void emptyListsAndNoEmail() throws Exception {
        // finishTrip leaves a served trip but no booking, so the bookings list is empty while the
        // history has one entry.
        finishTrip();
        prefs().edit().putString("phone", PHONE).putString("nombre", "Marta").commit();
        launch();
        waitFor(DireccionesFragment.class);
        openFromDrawer(R.id.servicios_programados);
        waitFor(ProgrammedServicesFragment.class);
        assertEquals(1, list().getChildCount());
        // An empty bookings list still has one child: a row holding the not-programmed message.
        assertEquals(activity.getString(R.string.Programmed_NotProgrammed), rowText(0, R.id.text));

        // Back to the drawer, then the history: the trip opens, but there is nowhere to send its ticket.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(DireccionesFragment.class);
        tap(R.id.historial_reservas);
        waitFor(HistoryServicesFragment.class);
        waitUntil(() -> list().getChildAt(0) instanceof ProgrammedLayout);
        idleFor(500);
        list().getChildAt(0).performClick();
        idle();
        assertTrue(view(R.id.detail).isShown());
        // No email is stored for this user, so the send button stays hidden.
        assertFalse(view(R.id.enviar).isShown());
    }
}
