/*
 * Robolectric tests of the error screen shown at launch, run against a local CentralServer through
 * the shared test base's launch, click and wait helpers. One test stops the server so the first
 * connection fails, then starts it again and retries into registration. The other marks the
 * central inactive and checks that the screen's button places a phone call to the central.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import net.telsato.Taxi4You.fragments.ErrorFragment;
import net.telsato.Taxi4You.fragments.RegisterFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.CentralServer;

/**
 * The error screen after a failed connection retries once the central answers again; an
 * inactive central is called from it.
 */
public class ErrorTest extends AppTestBase {

    @Test
    public void retryAfterFailedConnectionReachesRegister() {
        // Stopping the server before launch makes the first request fail, and that failure is what
        // puts the error screen up.
        server.stop();
        launch();
        assertTrue(current() instanceof ErrorFragment);
        assertEquals(activity.getString(R.string.ErrorConnection_Button), text(R.id.buttonText));
        // Retry needs no phone permission.
        assertNotEquals(PackageManager.PERMISSION_GRANTED, Manager.getManager().permissions.CALL);

        // The new server must listen on the port of the app's configured base URL, or the retry
        // would fail in the same way.
        server = CentralServer.start(Uri.parse(activity.getString(R.string.sidus_base_url)).getPort());
        click(R.id.boton);
        waitFor(RegisterFragment.class);
    }

    @Test
    public void inactiveCentralIsCalled() {
        server.active = false;
        // The call permission is granted before launch so that the button starts an ACTION_CALL
        // intent that the shadow application can capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        launch();
        assertTrue(current() instanceof ErrorFragment);
        click(R.id.boton);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the contact phone the central reported, so it is read back from
        // the Manager rather than written into the test.
        assertEquals("tel:" + Manager.getManager().central.contactPhone, call.getDataString());
    }
}
