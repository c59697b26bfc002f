/*
 * The tests drive the trip screen against the test server, opened from the splash after askTaxi()
 * has created a service and stored the user. One test follows the whole service, sampling the
 * fragment's private state until the rating panel shows. One recreates the activity and checks
 * that the old fragment stopped polling. One has the central cancel the service and checks the
 * confirmation path. Each ends back on the addresses screen or on a handler check.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.RecorridoFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Following the taxi of a service the central holds, from the start of the app to its end. */
public class TripTest extends AppTestBase {
    static final String PHONE = "600111222";

    /** Asks the central for an adapted taxi (only one in the fleet, 2.6 km away) along Av. Cataluña. */
    private void askTaxi() throws Exception {
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        in.addProperty("comments", "");
        in.addProperty("constraints", 4);
        in.addProperty("orgStreet", "Av. Cataluña");
        in.addProperty("orgStreetNumber", "1");
        in.addProperty("orgCity", "Zaragoza");
        in.addProperty("orgLatitude", 41.6600);
        in.addProperty("orgLongitude", -0.8740);
        in.addProperty("dstStreet", "Av. Cataluña");
        in.addProperty("dstStreetNumber", "300");
        in.addProperty("dstCity", "Zaragoza");
        in.addProperty("dstLatitude", 41.6665);
        in.addProperty("dstLongitude", -0.8560);
        in.addProperty("price", 9.60);
        JsonObject answer = post("AskForTaxi", in);
        assertEquals("Success", answer.getAsJsonObject("responseEntity").get("errorMessage").getAsString());
        // The user is stored only after the server has accepted the service, so launch() finds
        // both the phone and a service under way.
        prefs().edit().putString("phone", PHONE).putString("nombre", "Ana").commit();
    }

    private boolean shown(int id) {
        // isShown() is true only when the view and every ancestor are visible and it is attached
        // to a window, so a view inside a hidden card counts as not shown.
        return view(id).isShown();
    }

    @Test
    public void followsTheTaxiToTheEnd() throws Exception {
        askTaxi();
        launch();
        waitFor(RecorridoFragment.class);
        RecorridoFragment trip = (RecorridoFragment) current();

        // The app was restarted with a service under way: it says so.
        assertTrue(shown(R.id.alert));
        assertEquals(activity.getString(R.string.FollowModalAlert_Title), text(R.id.alertTitle));
        tap(R.id.alertButton);
        assertEquals(View.GONE, view(R.id.alert).getVisibility());

        // The details card is measured open, then closed to its summary.
        waitUntil(() -> (int) field(trip, "resumeHeight") > 0);
        assertTrue((int) field(trip, "resumeHeight") < (int) field(trip, "detailsHeight"));
        assertEquals(View.GONE, view(R.id.detalles).getVisibility());
        assertTrue(shown(R.id.resumen));

        // A tap on the card opens the details, another closes them to the summary again.
        tap(R.id.boton_detalles);
        assertTrue(shown(R.id.Nombre) && shown(R.id.Coche));
        assertEquals(View.GONE, view(R.id.resumen).getVisibility());
        tap(R.id.boton_detalles);
        assertTrue(shown(R.id.resumen));
        assertEquals(View.GONE, view(R.id.detalles).getVisibility());

        // A LinkedHashSet drops repeated titles and keeps first-seen order, so phases.toString()
        // in a failure message shows the sequence the trip went through.
        Set<String> phases = new LinkedHashSet<>();
        List<LatLng> taxiPositions = new ArrayList<>();
        // One-element arrays, because the lambda can only capture effectively final locals; the
        // array stays the same while its element changes.
        boolean[] routeDrawn = {false}, destinationMarked = {false};
        runUntil(() -> shown(R.id.valoracion), () -> {
            // The regex cuts from the first space followed by a digit, so a title such as "Title 3
            // min" is stored as "Title" and each phase counts once, whatever its time.
            phases.add(text(R.id.detailsTitle).replaceAll(" [0-9].*", ""));
            Marker taxi = field(trip, "taxiMarker");
            // A position is added only when it differs from the last one recorded, so the later
            // check for 4 or more entries means the marker moved at least 3 times.
            if (taxi != null && (taxiPositions.isEmpty() || !taxiPositions.get(taxiPositions.size() - 1).equals(taxi.getPosition())))
                taxiPositions.add(taxi.getPosition());
            GoogleMap map = field(trip, "map");
            // |= keeps true once seen; this matters because the map is cleared at the end, so the
            // route can no longer be checked after the loop.
            routeDrawn[0] |= !((List<?>) field(map, "polylines")).isEmpty();
            destinationMarked[0] |= field(trip, "destinationMarker") != null;
        });

        assertTrue(phases.toString(), phases.contains(activity.getString(R.string.Follow_Waiting)));
        assertTrue(phases.toString(), phases.contains(activity.getString(R.string.Follow_Picking)));
        assertTrue(phases.toString(), phases.contains(activity.getString(R.string.Follow_DurationAprox)));
        assertTrue(phases.toString(), phases.contains(activity.getString(R.string.Follow_Dropping)));
        assertTrue("the taxi marker moved " + taxiPositions, taxiPositions.size() >= 4);
        assertTrue(routeDrawn[0]);
        assertTrue(destinationMarked[0]);
        assertEquals(activity.getString(R.string.Follow_Name) + " Pilar", text(R.id.Nombre));

        // The trip is over: the map is cleared and the central's advert is shown, with the way on.
        GoogleMap map = field(trip, "map");
        // Checked after the loop: once the rating panel shows, the map holds no markers and no
        // polylines.
        assertTrue(((List<?>) field(map, "markers")).isEmpty());
        assertTrue(((List<?>) field(map, "polylines")).isEmpty());
        waitUntil(() -> shown(R.id.adid));
        tap(R.id.rate_no);
        waitFor(DireccionesFragment.class);
        // After the rating is skipped, the user holds exactly one served service and no immediate
        // one.
        assertEquals(1, Manager.getManager().user.servedServices.size());
        assertTrue(Manager.getManager().user.immediateServices.isEmpty());
    }

    @Test
    public void rotationStopsTheOldScreensPolling() throws Exception {
        askTaxi();
        launch();
        waitFor(RecorridoFragment.class);
        RecorridoFragment trip = (RecorridoFragment) current();
        // Waits until the fragment has created its polling runnable, so the final check has a real
        // runnable to look for.
        waitUntil(() -> field(trip, "runnable") != null);
        // Recreation destroys the old activity and its fragment; activity is read again, while
        // trip still points to the old fragment.
        controller.recreate();
        activity = controller.get();
        waitFor(RecorridoFragment.class);
        // The old fragment's handler must no longer hold the runnable once its screen is gone.
        assertFalse(((Handler) field(trip, "handler")).hasCallbacks(field(trip, "runnable")));
    }

    @Test
    public void serviceCancelledByTheCentral() throws Exception {
        askTaxi();
        launch();
        waitFor(RecorridoFragment.class);
        tap(R.id.alertButton);
        JsonObject in = new JsonObject();
        in.addProperty("phone", PHONE);
        // The cancel comes from the central's side; for this call responseEntity is a plain
        // boolean.
        assertTrue(post("AppServiceCancel", in).get("responseEntity").getAsBoolean());

        // The empty step makes runUntil only wait, here for the confirmation view.
        runUntil(() -> shown(R.id.confirmation), () -> { });
        RecorridoFragment trip = (RecorridoFragment) current();
        GoogleMap map = field(trip, "map");
        assertTrue(((List<?>) field(map, "markers")).isEmpty());
        // A cancelled service leaves the map empty and does not show the rating panel.
        assertEquals(View.GONE, view(R.id.valoracion).getVisibility());
        tap(R.id.confirmar);
        waitFor(DireccionesFragment.class);
        assertTrue(Manager.getManager().user.immediateServices.isEmpty());
    }
}
