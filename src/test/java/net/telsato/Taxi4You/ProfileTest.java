/*
 * Tests of the profile form that is reached after launch when a phone but no name is stored. The
 * first test fills in name, email and both consents and picks a home address by typed search. It
 * then takes a work address from the map centre, clears the favourite, and checks what accept
 * writes to the preferences and to the Manager's user. The second test checks that accept is
 * refused, with one line per fault in an error window, and how back behaves with that window open
 * and then closed.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.fragments.DireccionFragment;
import net.telsato.Taxi4You.fragments.DireccionMapaFragment;
import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.RegistroDireccionesFragment;
import net.telsato.Taxi4You.widget.AddressLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The profile: name, email, consents, home typed, work on the map, favourite cleared; what accept keeps. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileIsStoredAndLeadsToTheAddresses() {
        // A stored favourite address makes the form start with that field filled in.
        UserAddresses saved = new UserAddresses();
        saved.favouriteAddress = address("Plaza Pilar, 5", "Pl. Pilar", "5", 41.6560, -0.8790);
        prefs().edit().putString("phone", "600111222").putString("userAddresses", new Gson().toJson(saved)).commit();
        launch();
        waitFor(RegistroDireccionesFragment.class);
        // The field shows "street, number", so the stored "Plaza Pilar, 5" address text is not
        // what is displayed.
        assertEquals("Pl. Pilar, 5", text(R.id.direccionFavorita));

        // The padded name is kept as typed while the form is open and is trimmed only when it is
        // saved.
        type(R.id.nombre, "  Lucía Pérez ");
        type(R.id.email, "lucia@example.com");
        click(R.id.acepta);
        click(R.id.acepta2);

        // Home: typed in the picker; the form comes back as it was left.
        field(R.id.direccionCasa).getEditText().performClick();
        waitFor(DireccionFragment.class);
        ((TextInputLayout) view(R.id.direccionIL)).getEditText().setText("alfonso 12");
        // The candidate row only exists once the server's street search has answered.
        waitUntil(() -> candidate() != null);
        candidate().performClick();
        waitFor(RegistroDireccionesFragment.class);
        // The form shows the abbreviated street, while the stored address keeps the full "Calle"
        // form.
        assertEquals("C. Alfonso I, 12", text(R.id.direccionCasa));
        assertEquals("  Lucía Pérez ", text(R.id.nombre));

        // Work: the address at the centre of the map.
        click(R.id.map_work);
        waitFor(DireccionMapaFragment.class);
        // The map's address label first shows a loading text. The test waits until it holds a real
        // address before accepting it.
        waitUntil(() -> !text(R.id.DireccionOrigen).isEmpty() && !text(R.id.DireccionOrigen).startsWith(activity.getString(R.string.Map_Loading)));
        String work = text(R.id.DireccionOrigen);
        click(R.id.acceptButton);
        waitFor(RegistroDireccionesFragment.class);
        assertEquals("Pº. Independencia, 1", text(R.id.direccionTrabajo));

        // The end icon of the favourite field clears it.
        endIcon(R.id.direccionFavorita).performClick();
        idle();
        assertEquals("", text(R.id.direccionFavorita));

        click(R.id.acceptButton);
        waitFor(DireccionesFragment.class);
        assertEquals("Lucía Pérez", prefs().getString("nombre", null));
        assertEquals("lucia@example.com", prefs().getString("email", null));
        assertTrue(prefs().getBoolean("aceptaEnvioEmail", false));
        assertTrue(prefs().getBoolean("aceptaTerminos", false));
        UserAddresses stored = new Gson().fromJson(prefs().getString("userAddresses", ""), UserAddresses.class);
        assertEquals("Calle Alfonso I, 12", stored.houseAddress.address);
        assertEquals("12", stored.houseAddress.number);
        // The expected latitude is computed by linear interpolation: 41.6524 + 0.0036 × 11 / 43 ≈
        // 41.65332, which is checked to within 1e-6.
        assertEquals(41.6524 + (41.6560 - 41.6524) * 11 / 43, stored.houseAddress.latitude, 1e-6);
        assertEquals(work, stored.workAddress.address);
        assertTrue(stored.workAddress.checkAddress());
        // After the clear, the favourite address object is still stored but fails its check.
        assertFalse(stored.checkFavouriteAddress());
        assertFalse(stored.favouriteAddress.checkAddress());
        assertEquals("Lucía Pérez", Manager.getManager().user.name);
        assertEquals("Calle Alfonso I, 12", Manager.getManager().user.userAddresses.houseAddress.address);
    }

    /** A name under 3 letters or the terms unticked keep the form open with one line per fault; back closes the window first. */
    @Test
    public void shortNameOrNoTermsShowTheErrorWindow() {
        prefs().edit().putString("phone", "600111222").commit();
        launch();
        waitFor(RegistroDireccionesFragment.class);
        // A central with no privacy policy: the link has nothing to open.
        Manager.getManager().central.privatePolicyUrl = "";
        // With activity checking on, Robolectric throws if a started intent resolves to no
        // activity. The click on the policy link therefore passes only if the empty URL leads to
        // no start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.textview_first);

        type(R.id.nombre, "Al");
        click(R.id.acceptButton);
        assertEquals(View.VISIBLE, view(R.id.ErrorWindow).getVisibility());
        // A two-letter name together with the unticked terms gives two lines, and the privacy line
        // comes second.
        assertEquals("\u2022  " + activity.getString(R.string.ProfileModal_Privacity), errorLine(1));
        assertEquals(2, ((ViewGroup) view(R.id.errorList)).getChildCount());
        click(R.id.botonModificar);
        assertEquals(View.GONE, view(R.id.ErrorWindow).getVisibility());

        // Surrounding spaces do not count toward the length, so " Al " still fails with the terms
        // now ticked, leaving the name line alone.
        type(R.id.nombre, " Al ");
        click(R.id.acepta2);
        click(R.id.acceptButton);
        assertEquals(1, ((ViewGroup) view(R.id.errorList)).getChildCount());
        assertEquals("\u2022  " + activity.getString(R.string.ProfileModal_Name), errorLine(0));
        // A refused accept stores nothing.
        assertFalse(prefs().contains("nombre"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.ErrorWindow).getVisibility());
        assertTrue(current() instanceof RegistroDireccionesFragment);
        // With no name stored, the registration was never finished: back closes the app.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    private TextInputLayout field(int id) {
        return view(id);
    }

    private void type(int id, String text) {
        field(id).getEditText().setText(text);
        idle();
    }

    private String errorLine(int i) {
        return ((TextView) ((ViewGroup) view(R.id.errorList)).getChildAt(i)).getText().toString();
    }

    /** The first street row the server's search gave. */
    private View candidate() {
        ViewGroup rows = view(R.id.layoutDirecciones);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof AddressLayout && ((AddressLayout) rows.getChildAt(i)).candidato != null)
                return rows.getChildAt(i);
        }
        return null;
    }
}
