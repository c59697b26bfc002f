/*
 * Drives the address pickers through the real activity. Each test seeds saved addresses in the
 * preferences, launches, waits for the addresses or registration screen, opens the typed-search or
 * map picker, and then checks the rows shown or the Address left on the Manager singleton. The
 * private helpers find a picker row by its tag field, spot the not-found row as a first child that
 * is not an AddressLayout, and read the map picker's address text. Every wait goes through
 * waitUntil, which idles the main looper in short steps until its condition holds.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.textfield.TextInputLayout;

import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.fragments.DireccionFragment;
import net.telsato.Taxi4You.fragments.DireccionMapaFragment;
import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.RegistroDireccionesFragment;
import net.telsato.Taxi4You.widget.AddressLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** An address picked by typing, on the map, and the current location from the GPS. */
public class AddressPickTest extends AppTestBase {

    /** The saved rows are offered; "coso 86" gives the street and the hotel on it; the hotel becomes the origin. */
    @Test
    public void typedPlaceBecomesTheOrigin() {
        // Only a home address is seeded and no location permission is granted, so the picker
        // starts with the UserHome row and no CurrentUbication row.
        seedUser();
        launch();
        waitFor(DireccionesFragment.class);
        ((TextInputLayout) view(R.id.origenIL)).getEditText().performClick();
        waitFor(DireccionFragment.class);
        AddressLayout home = row("UserHome");
        assertEquals(activity.getString(R.string.Address_ItemHouse), text(home, R.id.text));
        assertEquals("Paseo Independencia, 10", text(home, R.id.text2));
        assertNull(row("CurrentUbication"));

        type("coso 86");
        // Results arrive asynchronously; the candidate tagged "1" shows they have replaced the
        // saved rows, which is why only two children remain.
        waitUntil(() -> row("1") != null);
        ViewGroup rows = view(R.id.layoutDirecciones);
        assertEquals(2, rows.getChildCount());
        assertEquals("Calle Coso, 86", text(rows.getChildAt(0), R.id.text));
        assertEquals("Zaragoza", text(rows.getChildAt(0), R.id.text2));
        // Drawables cannot be compared directly, so icon() compares the resource each one was
        // created from: the street candidate gets the compass icon and the place gets the hotel
        // icon.
        assertEquals(R.drawable.brujula_direccional, icon(rows.getChildAt(0)));
        assertEquals("(Hotel del Coso) Calle Coso, 86", text(rows.getChildAt(1), R.id.text));
        assertEquals(R.drawable.icon_hotel, icon(rows.getChildAt(1)));

        // Picking the place stores the place name in ip and splits the street into short form and
        // number; the field then shows shortAddress + ", " + number.
        rows.getChildAt(1).performClick();
        waitFor(DireccionesFragment.class);
        Address origin = Manager.getManager().origenAddress;
        assertEquals("Calle Coso, 86", origin.address);
        assertEquals("C. Coso", origin.shortAddress);
        assertEquals("86", origin.number);
        assertEquals("Hotel del Coso", origin.ip);
        assertEquals("Zaragoza", origin.city);
        // The 1e-9 tolerance requires the candidate's coordinates to be copied unchanged into the
        // origin.
        assertEquals(41.6521, origin.latitude, 1e-9);
        assertEquals(-0.8760, origin.longitude, 1e-9);
        assertEquals("C. Coso, 86", text(R.id.origenIL));
    }

    /** Accept with nothing chosen shows the modal; an unknown text, or no server, shows the no-address row above the saved ones. */
    @Test
    public void unknownTextOrNoServerShowsTheNoAddressRow() {
        seedUser();
        launch();
        waitFor(DireccionesFragment.class);
        ((TextInputLayout) view(R.id.origenIL)).getEditText().performClick();
        waitFor(DireccionFragment.class);
        click(R.id.acceptButton);
        assertEquals(View.VISIBLE, view(R.id.modal).getVisibility());
        // Back closes the modal instead of leaving the picker; the picker is still current when
        // checked later in this test.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.modal).getVisibility());

        type("zzzz");
        waitUntil(this::notFoundShown);
        // The not-found row goes above the saved rows, and they stay listed.
        assertNotNull(row("UserHome"));

        server.stop();
        ((TextInputLayout) view(R.id.direccionIL)).getEditText().setText("coso 86");
        assertEquals(activity.getString(R.string.Address_Loading), text(((ViewGroup) view(R.id.layoutDirecciones)).getChildAt(0), R.id.text));
        waitUntil(this::notFoundShown);
        assertTrue(current() instanceof DireccionFragment);
        // A failed search neither leaves the picker nor sets an origin, whose address stays an
        // empty string rather than null.
        assertTrue(Manager.getManager().origenAddress.address.isEmpty());
    }

    /** A drag pans the map; its new centre is looked up, shown and, confirmed, becomes the origin. */
    @Test
    public void dragOnTheMapPicksTheNewCentre() {
        seedUser();
        launch();
        waitFor(DireccionesFragment.class);
        click(R.id.origen_map);
        waitFor(DireccionMapaFragment.class);
        waitUntil(this::mapAddressShown);
        assertEquals("Paseo Independencia, 1", mapText());

        // The MapView is the first child of the map container.
        MapView mapView = (MapView) ((ViewGroup) view(R.id.map)).getChildAt(0);
        drag(mapView, 300);
        // Both checks are needed, because a loading text would also differ from the first address.
        waitUntil(() -> mapAddressShown() && !mapText().equals("Paseo Independencia, 1"));
        String shown = mapText();
        // The map is read before accepting, because accepting leaves this screen.
        GoogleMap map = field(current(), "map");
        click(R.id.acceptButton);
        waitFor(DireccionesFragment.class);
        Address origin = Manager.getManager().origenAddress;
        assertEquals(shown, origin.address);
        // The origin takes the camera target's latitude exactly, not a value from the looked-up
        // address.
        assertEquals(map.getCameraPosition().target.latitude, origin.latitude, 1e-9);
        // Pulling the map down moves the view north, so the new centre's latitude rises.
        assertTrue(origin.latitude > 41.6503);
        assertEquals(origin.shortAddress + ", " + origin.number, text(R.id.origenIL));
    }

    /** With the permissions granted, a GPS fix gets its street by reverse geocoding and the picker offers it. */
    @Test
    public void gpsFixBecomesTheCurrentLocation() {
        // All three permissions are granted before launch, so no explanation dialog appears. With
        // only a phone number stored, the app lands on the registration addresses screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        prefs().edit().putString("phone", "600111222").commit();
        launch();
        waitFor(RegistroDireccionesFragment.class);
        assertEquals(PackageManager.PERMISSION_GRANTED, Manager.getManager().permissions.LOCATION);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.6540);
        fix.setLongitude(-0.8793);
        // The shadow LocationManager delivers the fix to the app's registered listeners.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The address is filled only after reverse geocoding answers, so the test waits for it.
        waitUntil(() -> !Manager.getManager().gpsLocation.address.isEmpty());
        Address gps = Manager.getManager().gpsLocation;
        assertEquals("Calle Alfonso I, 20", gps.address);
        assertEquals("C. Alfonso I", gps.shortAddress);
        // The 2e-4 tolerance allows the stored latitude to differ slightly from the fix.
        assertEquals(41.6540, gps.latitude, 2e-4);

        ((TextInputLayout) view(R.id.direccionCasa)).getEditText().performClick();
        waitFor(DireccionFragment.class);
        // The GPS row shows the full street in its second line.
        assertEquals("Calle Alfonso I, 20", text(row("CurrentUbication"), R.id.text2));
        row("CurrentUbication").performClick();
        waitFor(RegistroDireccionesFragment.class);
        assertEquals("C. Alfonso I, 20", text(R.id.direccionCasa));
    }

    /** Without permissions the app asks once, keeps working, takes no fixes and offers no GPS row. */
    @Test
    public void withoutPermissionTheAppAsksOnceAndGoesOn() {
        seedUser();
        launch();
        waitFor(DireccionesFragment.class);
        assertEquals(PackageManager.PERMISSION_DENIED, Manager.getManager().permissions.LOCATION);
        // A single explanation dialog; its positive button sends the system permission request.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // Both permissions are denied, then pause and resume check that the app does not show the
        // dialog again on returning.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // gpsLocation gets an address even without permission. Waiting for it first means the next
        // check cannot pass just because nothing has run yet.
        waitUntil(() -> !Manager.getManager().gpsLocation.address.isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.6540);
        fix.setLongitude(-0.8793);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        // The fix is ignored, so the stored latitude is not the simulated one.
        assertNotEquals(41.6540, Manager.getManager().gpsLocation.latitude, 1e-4);
        ((TextInputLayout) view(R.id.origenIL)).getEditText().performClick();
        waitFor(DireccionFragment.class);
        // Without permission there is no GPS row, even though gpsLocation holds an address.
        assertNull(row("CurrentUbication"));
        assertNotNull(row("UserHome"));
    }

    /** Opened for a saved slot with no saved set, the pickers start empty and the pick joins the user's stored set. */
    @Test
    public void slotPickersWithoutTheSavedSet() {
        seedUser();
        launch();
        waitFor(DireccionesFragment.class);
        Bundle work = new Bundle();
        work.putString("tag", "work");
        // Navigating directly with the "work" tag opens the picker for that saved slot.
        NavHostFragment.findNavController(current()).navigate(R.id.direccionFragment, work);
        waitFor(DireccionFragment.class);
        type("coso 86");
        waitUntil(() -> row("1") != null);
        row("1").performClick();
        waitFor(RegistroDireccionesFragment.class);
        assertEquals("C. Coso, 86", text(R.id.direccionTrabajo));
        // Filling the work slot leaves the seeded home in place.
        assertEquals("Pº. Independencia, 10", text(R.id.direccionCasa));

        // The map picker is opened with the same tag, so its pick replaces the work slot.
        NavHostFragment.findNavController(current()).navigate(R.id.direccionMapaFragment, work);
        waitFor(DireccionMapaFragment.class);
        waitUntil(this::mapAddressShown);
        click(R.id.acceptButton);
        waitFor(RegistroDireccionesFragment.class);
        assertEquals("Pº. Independencia, 1", text(R.id.direccionTrabajo));
        assertEquals("Pº. Independencia, 10", text(R.id.direccionCasa));
    }

    /** Left while the address is still loading, the map picker stops its dots and destroys its map. */
    @Test
    public void mapLeftWhileLoadingIsReleased() {
        seedUser();
        launch();
        waitFor(DireccionesFragment.class);
        // With the server stopped, the map lookup never finishes and its loading dots keep being
        // posted.
        server.stop();
        click(R.id.origen_map);
        waitFor(DireccionMapaFragment.class);
        Fragment picker = current();
        // The MapView is taken now, because the fragment's view is gone after going back.
        MapView mapView = field(picker, "mapView");
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(DireccionesFragment.class);
        // Two seconds of app clock let any dot update that was still queued run, or show that none
        // remains.
        idleFor(2000);
        assertTrue((boolean) field(mapView, "destroyed"));
        assertFalse(((Handler) field(picker, "dotsHandler")).hasCallbacks(field(picker, "dotsUpdater")));
    }

    private void seedUser() {
        UserAddresses saved = new UserAddresses();
        saved.houseAddress = address("Paseo Independencia, 10", "Pº. Independencia", "10", 41.6494, -0.8821);
        seedUser(saved);
    }

    private void type(String text) {
        ((TextInputLayout) view(R.id.direccionIL)).getEditText().setText(text);
        idle();
    }

    /** The row with this tag: a saved or GPS row, or a candidate of the search with this id. */
    private AddressLayout row(String tag) {
        ViewGroup rows = view(R.id.layoutDirecciones);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The instanceof check skips loading and not-found rows, which have no tag.
            if (rows.getChildAt(i) instanceof AddressLayout && ((AddressLayout) rows.getChildAt(i)).tag.equals(tag))
                return (AddressLayout) rows.getChildAt(i);
        }
        return null;
    }

    private boolean notFoundShown() {
        ViewGroup rows = view(R.id.layoutDirecciones);
        // The not-found row is a plain row in first place whose text is the not-found string.
        return rows.getChildCount() > 0 && !(rows.getChildAt(0) instanceof AddressLayout)
                && activity.getString(R.string.Address_AdressNotFound).equals(text(rows.getChildAt(0), R.id.text));
    }

    private static int icon(View row) {
        // getCreatedFromResId is Robolectric's record of the resource a drawable was loaded from.
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    private String mapText() {
        return text(R.id.DireccionOrigen);
    }

    private boolean mapAddressShown() {
        // An empty text or one starting with the loading prefix means the lookup is still pending.
        return !mapText().isEmpty() && !mapText().startsWith(activity.getString(R.string.Map_Loading));
    }

    /** One finger pulls the map down by dy pixels in steps, then lifts. */
    private static void drag(View map, int dy) {
        // One gesture with fixed times: down at t, ten moves 16 ms apart, up at t+200.
        long t = SystemClock.uptimeMillis();
        float x = 300, y = 300;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }
}
