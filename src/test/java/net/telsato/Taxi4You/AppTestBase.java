package net.telsato.Taxi4You;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.UserAddresses;
import net.telsato.Taxi4You.fragments.DireccionFragment;
import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.widget.AddressLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CentralServer;

/** Launches the app as a person would, against the stand-in server on the port the settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected CentralServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() {
        Manager.setManager(null);
        Context context = RuntimeEnvironment.getApplication();
        server = CentralServer.start(Uri.parse(context.getString(R.string.sidus_base_url)).getPort());
    }

    @After
    public void stopServer() {
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** Lucía, registered and with the terms accepted; her saved addresses when given. */
    protected void seedUser(UserAddresses saved) {
        SharedPreferences.Editor edit = prefs().edit().putString("phone", "600111222").putString("nombre", "Lucía")
                .putString("email", "lucia@example.com").putBoolean("aceptaTerminos", true);
        if (saved != null)
            edit.putString("userAddresses", new Gson().toJson(saved));
        edit.commit();
    }

    protected static Address address(String full, String shortAddress, String number, double lat, double lon) {
        Address a = new Address();
        a.address = full;
        a.shortAddress = shortAddress;
        a.number = number;
        a.city = "Zaragoza";
        a.latitude = lat;
        a.longitude = lon;
        return a;
    }

    /** Calls the central directly, as the app would, and gives its answer. */
    protected static JsonObject post(String call, JsonObject body) throws IOException {
        String base = RuntimeEnvironment.getApplication().getString(R.string.sidus_base_url);
        HttpURLConnection con = (HttpURLConnection) new URL(base + call).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts MainActivity and lets the splash run until it has left for another screen. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> current() != null && !current().getClass().getSimpleName().equals("SplashScreenFragment"));
        return activity;
    }

    protected Fragment current() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected void waitFor(Class<? extends Fragment> screen) {
        waitUntil(() -> screen.isInstance(current()));
    }

    protected <T extends View> T view(int id) {
        return current().requireView().findViewById(id);
    }

    /** The text of the view with this id: a TextView's, or the one typed in a TextInputLayout. */
    protected String text(int id) {
        return text(current().requireView(), id);
    }

    /** The same, for the view with this id inside parent (a row of a list). */
    protected static String text(View parent, int id) {
        View v = parent.findViewById(id);
        TextView shown = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (TextView) v;
        return shown.getText().toString();
    }

    /** The clear icon at the end of a TextInputLayout. */
    protected View endIcon(int field) {
        return view(field).findViewById(com.google.android.material.R.id.text_input_end_icon);
    }

    protected void click(int id) {
        View v = view(id);
        v.performClick();
        idle();
    }

    /** A click on a view a person can see. */
    protected void tap(int id) {
        assertTrue(view(id).isShown());
        click(id);
    }

    /** Taps the field, then the saved address row of the picker with this tag, and waits for the addresses screen. */
    protected void pick(int field, String tag) {
        ((TextInputLayout) view(field)).getEditText().performClick();
        waitFor(DireccionFragment.class);
        ViewGroup rows = view(R.id.layoutDirecciones);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof AddressLayout && ((AddressLayout) rows.getChildAt(i)).tag.equals(tag)) {
                rows.getChildAt(i).performClick();
                break;
            }
        }
        waitFor(DireccionesFragment.class);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's own clock run on: animations, delayed posts and timers. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds; the helpers answer from a background thread. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idleFor(50);
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the app's clock run half a second at a time (far ahead of the real one: the trip polls every
     * 10 s) until the condition holds, within 30 s of real time, for what the central does by its real clock.
     */
    protected static void runUntil(BooleanSupplier condition, Runnable eachRound) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            idleFor(500);
            eachRound.run();
            Thread.sleep(10);
        }
    }

    /** A private field of owner, read by reflection. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
