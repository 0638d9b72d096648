/*
 * Robolectric tests that start the app from the launcher with a logged-in session and check the
 * account verifications done on the catalog screen. Before each test, setUp resets the device ID
 * and the check cooldowns. One test drives the expiry dialog and its retry button. The other
 * removes this device through the server first and expects a return to the login screen.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account checks: the Verificaciones of the catalog screen the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {

    @Before
    public void setUp() throws Exception {
        // Same ID later passed to loggedIn, so the server treats the session as this device.
        freshDevice("a1b2c3d4e5f60718");
    }

    private static MainActivity mainFromSplash() {
        return open(MainActivity.class, fromSplash(launcherIntent(), MainActivity.class));
    }

    private static DialogFragment expiryDialog(MainActivity main) {
        // Null until MainActivity adds the dialog fragment under this tag.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("expiracion_dialog");
    }

    @Test
    public void theExpiryDialogShowsAndVerificarRunsTheCheckAgain() {
        loggedIn("ana@correo.example", "a1b2c3d4e5f60718");
        MainActivity main = mainFromSplash();
        // The check answers asynchronously, so the loop waits until the dialog is attached and
        // showing.
        waitFor(() -> expiryDialog(main) != null && expiryDialog(main).getDialog() != null
                && expiryDialog(main).getDialog().isShowing());
        // fecha.php gave the account's phone (WhatsApp contact) and plan.
        assertEquals("+5491122334455", session().getString("tel", null));
        assertEquals("1", session().getString("PLAN", null));

        // Clearing the phone gives a marker that only a fresh answer can set again.
        session().edit().remove("tel").commit();
        Dialog dialog = expiryDialog(main).getDialog();
        Button verificar = dialog.findViewById(0x2003);
        assertEquals("VERIFICAR", verificar.getText().toString());
        verificar.performClick();
        // A second fecha.php answer arrives (it stores the phone again) and the account stays expired.
        waitFor(() -> session().getString("tel", null) != null && verificar.isEnabled());
        // The dialog stays up and the block flag stays true after the repeated check.
        assertTrue(expiryDialog(main).getDialog().isShowing());
        assertTrue(main.bloqueoPorExpiracion);
    }

    @Test
    public void aDeviceRemovedElsewhereSendsTheUserBackToLogin() throws Exception {
        loggedIn("ana@correo.example", "a1b2c3d4e5f60718");
        // The account's other device removes this one (its settings call eliminar_device.php).
        assertTrue(http("POST", "http://api.streaming.example/tvapp/api/eliminar_device.php",
                "{\"id\": \"a1b2c3d4e5f60718\"}").contains("\"ok\""));

        MainActivity main = mainFromSplash();
        // Skips any other started activities until the login screen starts.
        nextStarted(LoginActivity.class);
        assertTrue(main.isFinishing());
        // The default of true makes a missing key fail, so the flag must have been explicitly set
        // to false.
        assertFalse(session().getBoolean("is_logged_in", true));
    }
}
