package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;

import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.RecorridoFragment;
import net.telsato.Taxi4You.fragments.ServiceCountdown;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * A booking whose search time is near. The central turns a booking into a service 10 minutes
 * before its start, by its real clock, so the booking starts a few seconds after that.
 */
public class CountdownTest extends AppTestBase {
    static final String PHONE = "600333444";

    /** Books at the central, as the app does, a taxi from C. Alfonso I to Pl. Pilar, starting 10 min and some seconds from now. */
    private LocalDateTime book(int seconds) throws Exception {
        // The first start of the app in a test run loads its classes and resources for many
        // seconds, while the central's clock runs on: that start is made beforehand.
        launch();
        controller.pause().stop().destroy();
        controller = null;
        Manager.setManager(null);
        LocalDateTime start = LocalDateTime.now().plusMinutes(10).plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS);
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        in.addProperty("comments", "");
        in.addProperty("orgStreet", "C. Alfonso I");
        in.addProperty("orgStreetNumber", "10");
        in.addProperty("orgCity", "Zaragoza");
        in.addProperty("orgLatitude", 41.6532);
        in.addProperty("orgLongitude", -0.8795);
        in.addProperty("dstStreet", "Pl. Pilar");
        in.addProperty("dstStreetNumber", "");
        in.addProperty("dstCity", "Zaragoza");
        in.addProperty("dstLatitude", 41.6560);
        in.addProperty("dstLongitude", -0.8770);
        in.addProperty("date", start.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        assertEquals("Success", post("BookForTaxi", in).getAsJsonObject("responseEntity").get("errorMessage").getAsString());
        prefs().edit().putString("phone", PHONE).putString("nombre", "Luis").commit();
        return start;
    }

    @Test
    public void countsDownThenFollowsTheTaxi() throws Exception {
        LocalDateTime start = book(8);
        launch();
        assertTrue(current() instanceof ServiceCountdown);
        assertEquals(start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), text(R.id.dateTextEdit));
        assertEquals("C. Alfonso I 10 (Zaragoza)", text(R.id.origenTextEdit));
        idleFor(1000);
        assertTrue(text(R.id.countdown).startsWith(activity.getString(R.string.CloseProgrammed_Timer) + " "));

        // Assistance: the panel, no call before the call permission is granted, the call to the
        // central, and closing the panel.
        tap(R.id.boton);
        tap(R.id.asistencia_llamar);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Manager.getManager().permissions.CALL = PackageManager.PERMISSION_GRANTED;
        tap(R.id.asistencia_llamar);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:976000000", call.getDataString());
        tap(R.id.asistencia_cancelar);
        assertTrue(!view(R.id.asistenciaWindow).isShown());

        // When its search time comes the central finds a taxi, and the app follows it.
        runUntil(() -> current() instanceof RecorridoFragment, () -> { });
        assertEquals(1, Manager.getManager().user.immediateServices.size());
        assertTrue(Manager.getManager().user.programmedServices.isEmpty());
        assertTrue(!view(R.id.alert).isShown());
    }

    @Test
    public void bookingCancelledMeanwhile() throws Exception {
        book(8);
        launch();
        assertTrue(current() instanceof ServiceCountdown);
        // Leaving the app while it counts stops the count: no tick reaches the closed screen.
        controller.pause().stop().destroy();
        controller = null;
        idleFor(2000);
        launch();
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        in.addProperty("idProgrammedExpedient", Manager.getManager().user.programmedServices.get(0).idProgrammedExpedient);
        assertEquals("Success", post("CancelBookForTaxi", in).get("errorMessage").getAsString());

        runUntil(() -> view(R.id.alert).isShown(), () -> { });
        tap(R.id.alertButton);
        waitFor(DireccionesFragment.class);
    }
}
