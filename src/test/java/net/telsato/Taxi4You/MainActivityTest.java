/*
 * Tests of the in-app update wiring in MainActivity, using the real Play Core update manager held
 * in its private appUpdateManager field. The first test checks that a failed update query leaves
 * the app running on the register screen. The second swaps the field for a recording proxy and
 * sends the library's install-state broadcast by hand. This shows which manager call each install
 * status triggers.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.InstallStatus;

import net.telsato.Taxi4You.fragments.RegisterFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The in-app update with the real library and no Play Store on this machine. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void noUpdateFlowWithoutPlayStore() throws Exception {
        launch();
        Task<AppUpdateInfo> info = updateManager().getAppUpdateInfo();
        // With no Play Store present, the update-info task completes unsuccessfully. The asserts
        // then check that no activity was started and that the activity is not finishing.
        waitUntil(info::isComplete);
        assertFalse(info.isSuccessful());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertTrue(current() instanceof RegisterFragment);
    }

    /** The library's install-state broadcast reaches the registered listener; DOWNLOADED completes. */
    @Test
    public void downloadedStateCompletesUpdate() throws Exception {
        launch();
        AppUpdateManager real = updateManager();
        List<String> calls = new ArrayList<>();
        // The proxy records each method name and then forwards the call to the real manager, so
        // behaviour is unchanged while the calls stay visible.
        AppUpdateManager watched = (AppUpdateManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppUpdateManager.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            return method.invoke(real, args);
        });
        // The proxy is put in after launch, so only calls made from here on are recorded.
        managerField().set(activity, watched);

        installState(InstallStatus.DOWNLOADING);
        // A DOWNLOADING status calls nothing on the manager; only DOWNLOADED leads to
        // completeUpdate.
        assertEquals(List.of(), calls);
        installState(InstallStatus.DOWNLOADED);
        assertEquals(List.of("completeUpdate"), calls);
    }

    private void installState(int status) {
        // The action and extras are the ones the library's listener reads. The package name must
        // be this app's, or the status would not be passed to the registered listener.
        activity.sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", activity.getPackageName())
                .putExtra("install.status", status));
        // Idling the main looper delivers the broadcast before the test checks the calls.
        idle();
    }

    private AppUpdateManager updateManager() throws Exception {
        return (AppUpdateManager) managerField().get(activity);
    }

    private static Field managerField() throws NoSuchFieldException {
        Field f = MainActivity.class.getDeclaredField("appUpdateManager");
        // The field is private, so access has to be opened before it can be read or replaced.
        f.setAccessible(true);
        return f;
    }
}
