package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velnorex.tv.core.SecureCredentials;
import com.velnorex.tv.ui.TvKeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login: LoginActivity as the launcher opens it, against validarusuario.php and friends. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String NEW_DEVICE = "4e3d2c1b0a998877";

    @Before
    public void setUp() throws Exception {
        freshDevice(NEW_DEVICE);
        InMemoryAndroidKeyStore.install();
    }

    private static void submit(LoginActivity a, String email, String password, boolean remember) {
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) a.findViewById(R.id.cb_remember)).setChecked(remember);
        a.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void aGoodLoginReachesMainAndStoresTheSession() {
        submit(loginFromLauncher(), "ana@correo.example", "ana12345", true);
        nextStarted(MainActivity.class);
        assertTrue(session().getBoolean("is_logged_in", false));
        assertEquals("ana@correo.example", session().getString("usuario", null));
        assertEquals(NEW_DEVICE, session().getString("device_id", null));
        assertEquals("2024-03-15", session().getString("cuentaCreada", null));
        assertFalse(session().getString("idv", "").isEmpty());
        assertEquals("ana12345", SecureCredentials.password(ctx()));
        // The file holds the password encrypted, not as it was typed.
        assertFalse(ctx().getSharedPreferences("credenciales_recordadas", 0).getAll().containsValue("ana12345"));

        // Remember-me fills the form on the next visit.
        session().edit().putBoolean("is_logged_in", false).commit();
        LoginActivity again = loginFromLauncher();
        assertEquals("ana@correo.example", ((EditText) again.findViewById(R.id.et_email)).getText().toString());
        assertEquals("ana12345", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheError() {
        submit(loginFromLauncher(), "ana@correo.example", "not-her-password", false);
        waitFor(() -> "Usuario o contraseña invalida.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session().getBoolean("is_logged_in", false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFourthDeviceGetsTheDeviceLimitDialogAndRemovingOneLogsIn() {
        submit(loginFromLauncher(), "bruno@correo.example", "bruno-pass", false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertTrue(dialog.getListView().getAdapter().getItem(1).toString().startsWith("b0000000000000a2"));

        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(MainActivity.class);
        assertEquals(NEW_DEVICE, session().getString("device_id", null));
    }

    /** TV: the 3-step wizard, typed with the on-screen keyboard. */
    @Test
    @Config(qualifiers = "television")
    public void onTvTheWizardTypesWithTheOnScreenKeyboard() {
        LoginActivity a = loginFromLauncher();
        Button next = a.findViewById(R.id.btn_step_next);
        TvKeyboardView keyboard = a.findViewById(R.id.tv_keyboard);
        next.performClick();
        type(keyboard, "dario@correo.example");
        next.performClick();
        type(keyboard, "dario0000");
        assertEquals("dario0000", ((EditText) a.findViewById(R.id.et_password)).getText().toString());
        key(keyboard, "LISTO").performClick();
        nextStarted(MainActivity.class);
        assertEquals("dario@correo.example", session().getString("usuario", null));
    }

    private static void type(TvKeyboardView keyboard, String text) {
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            boolean dotCom = text.startsWith(".com", i);
            key(keyboard, dotCom ? ".com" : c).performClick();
            if (dotCom) i += 3;
        }
    }

    private static View key(TvKeyboardView keyboard, String label) {
        return find(keyboard, Button.class, b -> label.contentEquals(b.getText()));
    }
}
