/*
 * Each test reaches the validation screen by typing the phone on the register screen and pressing
 * its button. The code the test server recorded for that phone is then typed, or resends are
 * counted through Manager.getManager().smsRetries. A stopped server shows the error screen pushed
 * over validation.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;

import net.telsato.Taxi4You.fragments.ErrorFragment;
import net.telsato.Taxi4You.fragments.RegisterFragment;
import net.telsato.Taxi4You.fragments.RegistroDireccionesFragment;
import net.telsato.Taxi4You.fragments.ValidacionFragment;

import org.junit.Test;

/** The phone typed on the register screen is checked with the code the central sent by SMS. */
public class ValidacionTest extends AppTestBase {
    private static final String PHONE = "612345678";

    @Test
    public void rightCodeStoresPhoneAndShowsProfile() {
        launch();
        toValidation();
        assertTrue(current() instanceof ValidacionFragment);
        assertEquals(PHONE, text(R.id.informacion_numero));
        // The code exists only once the server has received the send request, so the test waits
        // for it before reading it.
        waitUntil(() -> server.smsCode(PHONE) != null);
        String code = server.smsCode(PHONE);

        TextView wrongCode = view(R.id.wrongCode);
        assertEquals(View.GONE, wrongCode.getVisibility());
        EditText codigo = view(R.id.phoneValidation);
        // Any code other than the sent one: if the sent code is "0000", "1111" is typed, otherwise
        // "0000".
        codigo.setText(code.equals("0000") ? "1111" : "0000");
        waitUntil(() -> wrongCode.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.SMS_WrongCode), wrongCode.getText().toString());
        assertTrue(current() instanceof ValidacionFragment);
        // A wrong code stores nothing and leaves the screen where it is.
        assertFalse(prefs().contains("phone"));

        // No button is pressed: setting the right text is enough to move on to the profile screen.
        codigo.setText(code);
        waitFor(RegistroDireccionesFragment.class);
        assertEquals(PHONE, prefs().getString("phone", null));
    }

    /** Three resends, then none, also after going back and coming again; back leads to register. */
    @Test
    public void resendIsLimitedAndBackGoesToRegister() {
        launch();
        toValidation();
        assertTrue(current() instanceof ValidacionFragment);
        Button reenviar = view(R.id.buttonReenviar);
        for (int i = 1; i <= 3; i++) {
            assertTrue(reenviar.isEnabled());
            click(R.id.buttonReenviar);
            // After the i-th click the counter is i, so 1, 2 and 3.
            assertEquals(i, Manager.getManager().smsRetries);
        }
        assertFalse(reenviar.isEnabled());
        TextView wrongCode = view(R.id.wrongCode);
        assertEquals(View.VISIBLE, wrongCode.getVisibility());
        assertEquals(activity.getString(R.string.SMSLimit_retry_error), wrongCode.getText().toString());
        click(R.id.buttonReenviar);
        // A fourth click leaves the counter at 3.
        assertEquals(3, Manager.getManager().smsRetries);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(current() instanceof RegisterFragment);
        toValidation();
        // The counter lives on Manager.getManager(), not on the screen, so it survives going back
        // and the button comes back disabled.
        assertFalse(((Button) view(R.id.buttonReenviar)).isEnabled());
        waitUntil(() -> server.smsCode(PHONE) != null);
        assertTrue(current() instanceof ValidacionFragment);
    }

    @Test
    public void failedConnectionShowsError() {
        launch();
        // Stopped after launch(), so the splash and register screens load and only the validation
        // request fails.
        server.stop();
        toValidation();
        waitFor(ErrorFragment.class);
        // The error screen is pushed over validation, which stays as the previous back stack
        // entry.
        assertEquals(R.id.validacionFragment, NavHostFragment.findNavController(current()).getPreviousBackStackEntry().getDestination().getId());
        assertEquals(activity.getString(R.string.ErrorConnection_Button), text(R.id.buttonText));
    }

    private void toValidation() {
        ((TextInputLayout) view(R.id.nombre)).getEditText().setText(PHONE);
        click(R.id.buttonPromotion);
    }
}
