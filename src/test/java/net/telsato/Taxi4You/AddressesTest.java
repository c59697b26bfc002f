/*
 * Checks the addresses screen's map and its price step using three saved addresses. Each pick goes
 * through the picker rows and then waits for the screen's GoogleMap to exist again, since the
 * screen builds a new map each time it is shown. Markers and the route line are read from the
 * map's private lists by reflection, and the price that accept sends on is read from the service
 * options screen's "price" argument. A wrong route answer or a lost connection must leave the user
 * on this screen with a modal.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.SidusRoutePriceEntity;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.OpcionesServicioFragment;

import org.junit.Test;

import java.util.List;

/** Markers and route preview on the addresses screen, and the price that leads on to the service options. */
public class AddressesTest extends AppTestBase {
    // Paseo Independencia 10 and Calle Alfonso I 20; the favourite is 70 m from home.
    static final Address HOME = address("Paseo Independencia, 10", "Pº. Independencia", "10", 41.6494, -0.8821);
    /**
     * Both work and the favourite carry coordinates, so a route can be drawn between any two of
     * them.
     */
    static final Address WORK = address("Calle Alfonso I, 20", "C. Alfonso I", "20", 41.6540, -0.8793);
    static final Address NEAR_HOME = address("Paseo Independencia, 14", "Pº. Independencia", "14", 41.6489, -0.8826);

    @Test
    public void markersAndRoutePreviewUntilAnEndIconClearsOne() throws Exception {
        seedUser(HOME, WORK, NEAR_HOME);
        launch();
        waitFor(DireccionesFragment.class);
        // The first MapView is kept so the test can check that picking an address destroyed it.
        MapView first = field(current(), "mw");
        pick(R.id.origenIL, "UserHome");
        assertTrue((boolean) field(first, "destroyed"));
        // With only an origin there is one marker and no route.
        assertEquals(1, markers().size());
        pick(R.id.destinoIL, "UserWork");

        // The route line comes from an asynchronous request, so the test waits for it before
        // counting markers.
        waitUntil(() -> polylines().size() == 1);
        assertEquals(2, markers().size());
        List<LatLng> line = field(polylines().get(0), "points");
        // The first point of the line is the origin and the last is the destination.
        assertEquals(HOME.latitude, line.get(0).latitude, 1e-5);
        assertEquals(WORK.longitude, line.get(line.size() - 1).longitude, 1e-5);
        assertEquals("Pº. Independencia, 10", text(R.id.origenIL));

        // The destination's end icon clears that field, removes the line and its marker, and
        // leaves the origin marker alone.
        endIcon(R.id.destinoIL).performClick();
        idle();
        assertEquals(0, polylines().size());
        assertEquals(1, markers().size());
        assertEquals(HOME.longitude, markers().get(0).getPosition().longitude, 1e-5);
        assertEquals("", text(R.id.destinoIL));

        endIcon(R.id.origenIL).performClick();
        idle();
        assertEquals(0, markers().size());
        assertEquals("", text(R.id.origenIL));
    }

    @Test
    public void priceLeadsOnToServiceOptions() {
        seedUser(HOME, WORK, NEAR_HOME);
        launch();
        waitFor(DireccionesFragment.class);
        pick(R.id.origenIL, "UserHome");
        pick(R.id.destinoIL, "UserWork");
        // Letting the app clock run 600 ms lets its delayed posts finish before accept is pressed.
        idleFor(600);
        click(R.id.acceptButton);
        waitFor(OpcionesServicioFragment.class);

        // The price travels as a JSON string argument and is parsed back here with Gson.
        SidusRoutePriceEntity price = new Gson().fromJson(current().requireArguments().getString("price"), SidusRoutePriceEntity.class);
        assertEquals(1, price._state);
        assertEquals(0.56, price._distance, 0.01);
        assertEquals(7.50, price._totalPrice, 0.001);
        assertEquals(1, price._closedPriceMode);
    }

    /** State 2 shows the message its name gives, state 3 and a failed connection the connection error. */
    @Test
    public void routePriceAnswersTheScreenHandles() {
        // The work address was saved as text only, without coordinates; the favourite is the airport.
        seedUser(HOME, address("Calle Coso, 40", "C. Coso", "40", 0, 0), address("Aeropuerto de Zaragoza", "Ca. Aeropuerto", "-1", 41.6662, -1.0415));
        launch();
        waitFor(DireccionesFragment.class);
        pick(R.id.origenIL, "UserHome");
        pick(R.id.destinoIL, "UserFavorite");
        idleFor(600);

        click(R.id.acceptButton);
        waitUntil(() -> view(R.id.modal).getVisibility() == View.VISIBLE);
        // The airport destination gets its own message, and the loading indicator is hidden again.
        assertEquals(activity.getString(R.string.ERROR_AIRPORT), text(R.id.confirmationText));
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        click(R.id.confirmar);
        assertEquals(View.GONE, view(R.id.modal).getVisibility());

        // The work address, saved with zero coordinates, becomes the origin, and the answer shows
        // the connection error.
        pick(R.id.origenIL, "UserWork");
        idleFor(600);
        click(R.id.acceptButton);
        waitUntil(() -> view(R.id.modal).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ErrorConnection_Code), text(R.id.confirmationText));
        click(R.id.confirmar);

        // With the server stopped the request fails outright, yet the modal, the hidden loading
        // indicator and the screen are the same as for that answer.
        server.stop();
        click(R.id.acceptButton);
        waitUntil(() -> view(R.id.modal).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.ErrorConnection_Code), text(R.id.confirmationText));
        assertEquals(View.GONE, view(R.id.loading).getVisibility());
        assertTrue(current() instanceof DireccionesFragment);
    }

    private void seedUser(Address home, Address work, Address favourite) {
        UserAddresses saved = new UserAddresses();
        saved.houseAddress = home;
        saved.workAddress = work;
        saved.favouriteAddress = favourite;
        seedUser(saved);
    }

    /** Picks the saved address and waits for the map to be drawn again. */
    @Override
    protected void pick(int field, String row) {
        // After the base pick returns to the addresses screen, this waits until the new map is
        // ready, so markers() and polylines() have a map to read.
        super.pick(field, row);
        waitUntil(() -> map() != null);
    }

    private GoogleMap map() {
        return field(current(), "map");
    }

    private List<Marker> markers() {
        return field(map(), "markers");
    }

    /**
     * Only the count and the points field are read, so the element type is left as Object.
     */
    private List<Object> polylines() {
        return field(map(), "polylines");
    }
}
