/*
 * Tests of the drawer on the addresses screen and of the user menu reached through the promotions
 * list, for a user seeded before each test. They cover the screens each entry opens and the phone
 * assistance with and without the call permission. They also cover the voucher list, whose detail
 * shows a QR code that is decoded with ZXing. The helpers keep a fixed order: wait for the
 * addresses screen and its additional configuration, then open the drawer, then use back to return
 * to it.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.telsato.Taxi4You.fragments.DireccionesFragment;
import net.telsato.Taxi4You.fragments.HistoryServicesFragment;
import net.telsato.Taxi4You.fragments.MenuUsuarioFragment;
import net.telsato.Taxi4You.fragments.ProgrammedServicesFragment;
import net.telsato.Taxi4You.fragments.PromotionsListFragment;
import net.telsato.Taxi4You.fragments.RegistroDireccionesFragment;
import net.telsato.Taxi4You.tools.SidusHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The drawer of the addresses screen and the user menu, the vouchers and their QR code. */
public class MenuTest extends AppTestBase {
    /**
     * This phone is the last part of the text encoded in the voucher's QR code.
     */
    static final String PHONE = "600111222";

    @Before
    public void registeredUser() {
        seedUser(null);
    }

    /** Without the call permission the assistance window shows the central's number instead of calling. */
    @Test
    public void drawerOpensEachScreen() {
        launch();
        waitFor(DireccionesFragment.class);
        // The configuration is replaced only after the real one has arrived, or the late answer
        // would overwrite the empty object.
        waitUntil(() -> Manager.getManager().additionalConfiguration != null);
        // A central whose additional configuration leaves the promotions out.
        Manager.getManager().additionalConfiguration = new JSONObject();
        click(R.id.drawer_button);
        assertEquals(View.VISIBLE, view(R.id.drawer).getVisibility());

        click(R.id.perfil);
        waitFor(RegistroDireccionesFragment.class);
        back();
        // The promotions row is hidden once the addresses screen has been made again from the
        // empty configuration, which is why the check follows a trip to the profile and back.
        assertEquals(View.GONE, view(R.id.promociones).getVisibility());
        click(R.id.servicios_programados);
        waitFor(ProgrammedServicesFragment.class);
        back();
        click(R.id.historial_reservas);
        waitFor(HistoryServicesFragment.class);
        back();

        click(R.id.asistencia_telefonica);
        assertEquals(View.VISIBLE, view(R.id.asistenciaDrawer).getVisibility());
        // The assistance window shows the central's number.
        assertEquals("976000000", text(R.id.tlfDrawer));
        // Without the call permission, the call button in the assistance window stays hidden.
        assertEquals(View.GONE, view(R.id.asistencia_llamar_drawer).getVisibility());
    }

    @Test
    public void promotionsListVouchersShowOneAsQrAndGoBackToTheUserMenu() throws Exception {
        launch();
        openDrawerOnceConfigured();
        assertEquals(View.VISIBLE, view(R.id.promociones).getVisibility());
        click(R.id.promociones);
        waitFor(PromotionsListFragment.class);
        ViewGroup list = view(R.id.promociones);
        // The central returns two vouchers, and they are listed in the order it gave them.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("Bienvenida", text(list.getChildAt(0), R.id.text));
        assertEquals("Viaje al aeropuerto", text(list.getChildAt(1), R.id.text));

        list.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.detail).getVisibility());
        assertEquals("Bienvenida", text(R.id.promotionTitle));
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.qrimage)).getDrawable()).getBitmap();
        // The QR text is the promotion URL, then "W", then the user's phone.
        assertEquals(SidusHelper.getPromotionUrl() + "W" + PHONE, decode(qr));

        // The first toolbar back only closes the voucher detail. The second leaves the list for
        // the user menu, not for the addresses screen.
        toolbarBack();
        assertEquals(View.GONE, view(R.id.detail).getVisibility());
        toolbarBack();
        waitFor(MenuUsuarioFragment.class);
    }

    @Test
    public void promotionsWithoutConnectionShowNone() {
        launch();
        openDrawerOnceConfigured();
        // The server is stopped after the drawer is configured, so only the voucher request fails.
        // The list then holds a single row with the no-promotions message.
        server.stop();
        click(R.id.promociones);
        waitFor(PromotionsListFragment.class);
        ViewGroup list = view(R.id.promociones);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(activity.getString(R.string.Promotions_NoPromotions), text(list.getChildAt(0), R.id.text));
    }

    /** With the call permission the assistance window calls the central. */
    @Test
    public void userMenuOpensEachScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        launch();
        openDrawerOnceConfigured();
        openUserMenu();
        click(R.id.asistencia_telefonica);
        assertEquals(View.VISIBLE, view(R.id.asistencia).getVisibility());
        // With the permission granted, the button places the call directly, and the assistance
        // window closes afterwards.
        click(R.id.asistencia_llamar);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:976000000", call.getDataString());
        assertEquals(View.GONE, view(R.id.asistencia).getVisibility());

        click(R.id.perfil);
        waitFor(RegistroDireccionesFragment.class);
        back();
        openUserMenu();
        click(R.id.servicios_programados);
        waitFor(ProgrammedServicesFragment.class);
        back();
        openUserMenu();
        click(R.id.historial_reservas);
        waitFor(HistoryServicesFragment.class);
        back();
        openUserMenu();
        click(R.id.promociones);
        waitFor(PromotionsListFragment.class);
    }

    /**
     * The drawer's promotions row follows the additional configuration as it was when the addresses
     * screen was made, and the splash may leave before that configuration has come: once it has,
     * the screen is made again (profile and back).
     */
    private void openDrawerOnceConfigured() {
        waitFor(DireccionesFragment.class);
        waitUntil(() -> Manager.getManager().additionalConfiguration != null);
        click(R.id.drawer_button);
        click(R.id.perfil);
        waitFor(RegistroDireccionesFragment.class);
        back();
    }

    /** The user menu is reached from the open drawer through the promotions list. */
    private void openUserMenu() {
        assertEquals(View.VISIBLE, view(R.id.promociones).getVisibility());
        click(R.id.promociones);
        waitFor(PromotionsListFragment.class);
        toolbarBack();
        waitFor(MenuUsuarioFragment.class);
    }

    /** System back, from a screen the drawer opened: back to the addresses screen with the drawer open. */
    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(DireccionesFragment.class);
        assertEquals(View.VISIBLE, view(R.id.drawer).getVisibility());
    }

    /**
     * Toolbar does not expose its navigation button, so the child is found by comparing its
     * drawable with the navigation icon and then clicked.
     */
    private void toolbarBack() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon())
                child.performClick();
        }
        idle();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // The bitmap's pixels are read as packed ARGB ints, which RGBLuminanceSource turns into
        // grey levels for the binarizer. QRCodeReader throws if no code is found, which fails the
        // test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
