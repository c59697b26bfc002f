/*
 * Each test puts state in place, calls launch(), and checks which fragment the splash opened. The
 * state is either stored preferences (none, a phone only, or phone, name and email), a service the
 * test server holds for the phone, or a stopped server. Preferences are written with commit(),
 * which writes at once, so they are in place before launch() reads them.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;
import com.lorlavan.tpvvinapplibrary.UIDirectPaymentConfig;

import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.ErrorFragment;
import net.telsato.Taxi4You.fragments.RecorridoFragment;
import net.telsato.Taxi4You.fragments.RegisterFragment;
import net.telsato.Taxi4You.fragments.RegistroDireccionesFragment;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;

/** The splash answers from the server and the stored user, and picks the first screen. */
public class StartTest extends AppTestBase {
    /**
     * The same number goes into the preferences and into the AskForTaxi body, so the service the
     * server holds belongs to the stored user.
     */
    private static final String PHONE = "612345678";

    @Test
    public void freshInstallShowsRegister() throws Exception {
        launch();
        assertTrue(current() instanceof RegisterFragment);
        // The card-payment button: the central's main colour behind its text colour.
        assertEquals("#1E5AA8", payment("btnBackgroundColor"));
        assertEquals("#FFFFFF", payment("btnTextColor"));
    }

    @Test
    public void knownPhoneWithoutProfileShowsProfile() {
        // A phone with no name or email is enough to pass the register screen but not the profile
        // one.
        prefs().edit().putString("phone", PHONE).commit();
        launch();
        assertTrue(current() instanceof RegistroDireccionesFragment);
    }

    @Test
    public void registeredUserShowsAddresses() {
        registered();
        launch();
        assertTrue(current() instanceof DireccionesFragment);
    }

    @Test
    public void activeServiceShowsTrip() throws IOException {
        registered();
        askForTaxi();
        launch();
        assertTrue(current() instanceof RecorridoFragment);
        // Straight from the splash, not through the service options.
        assertEquals(R.id.splashScreenFragment, NavHostFragment.findNavController(current()).getPreviousBackStackEntry().getDestination().getId());
    }

    @Test
    public void failedConnectionShowsError() {
        // Stopped before launch(), so the splash's first request to the server fails.
        server.stop();
        launch();
        assertTrue(current() instanceof ErrorFragment);
        assertEquals(activity.getString(R.string.ErrorConnectionMessage), text(R.id.texto_error));
    }

    /**
     * Reads a private static field of the payment library's config by reflection, so the test sees
     * the values the app put there; get(null) works only because the field is static.
     */
    private static String payment(String name) throws ReflectiveOperationException {
        Field f = UIDirectPaymentConfig.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    private void registered() {
        // All three of phone, name and email are stored, which registeredUserShowsAddresses
        // expects in order to reach the addresses screen.
        prefs().edit().putString("phone", PHONE).putString("nombre", "Lucía").putString("email", "lucia@example.com").commit();
    }

    /** The user asked for a taxi before this start (the server assigns one before it answers). */
    private void askForTaxi() throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("phone", PHONE);
        body.addProperty("comments", "");
        body.addProperty("orgStreet", "PZ.España");
        body.addProperty("orgStreetNumber", "1");
        body.addProperty("orgCity", "Zaragoza");
        body.addProperty("orgLatitude", 41.6506);
        body.addProperty("orgLongitude", -0.8806);
        String answer = post("AskForTaxi", body).toString();
        // Matches a raw substring of Gson's compact output, so it relies on these two keys being
        // adjacent and in this order, with no spaces.
        assertTrue(answer, answer.contains("\"errorMessage\":\"Success\",\"resourceEntity\""));
    }
}
