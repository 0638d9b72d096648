/*
 * Exercises the settings screen and the events screen of a signed-in account: account details and
 * logout, unhiding a channel, removing a device, filtering events and opening an event's channel
 * in the player and in multiview. Each test seeds the session through loggedInMain before
 * MainActivity starts. Dialogs are opened through dialogAfter, which waits for a new AlertDialog.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.events.EventsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings and events, reached from the catalog screen of a logged-in user against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndEventsTest {

    /**
     * Account values written into the session and expected back verbatim on the settings screen.
     */
    private static final String EMAIL = "ana@correo.example";
    private static final String DEVICE = "a1b2c3d4e5f60718";
    private static final String CREADA = "2024-03-15";

    /**
     * Kept so a test can later pause MainActivity and deliver a new intent to it, as the event
     * test does.
     */
    private ActivityController<MainActivity> main;

    /** The session of a login (with the account data validarusuario.php gives), then the catalog. */
    private MainActivity loggedInMain(String... hidden) {
        loggedIn(EMAIL, DEVICE);
        // The restan value of 30 is what later appears as (30 días) on the expiry line.
        session().edit().putString("idv", "1").putString("cuentaCreada", CREADA).putInt("restan", 30).commit();
        // Hiding happens before MainActivity starts, so the hidden state is already in place when
        // the catalog screen first loads.
        for (String name : hidden) new PreferencesManager(ctx()).bloquearCanal(name);
        main = startMain();
        return main.get();
    }

    /** The dialog a click opens (it may come after a network answer). */
    private static AlertDialog dialogAfter(View clicked) {
        // Remembering the latest dialog before the click lets the wait tell a newly opened dialog
        // from one shown earlier, which would otherwise pass the check at once.
        Dialog before = ShadowDialog.getLatestDialog();
        clicked.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // ---------------------------------------------------------------- settings

    private AjustesActivity openSettings(MainActivity m) {
        m.findViewById(R.id.menu_ajustes_layout).performClick();
        return open(AjustesActivity.class, nextStarted(AjustesActivity.class));
    }

    @Test
    public void settingsShowAccountDataAndLogOut() {
        AjustesActivity s = openSettings(loggedInMain());
        assertEquals(EMAIL, text(s, R.id.tv_correo));
        assertEquals(CREADA, text(s, R.id.tv_fecha_creacion));
        assertEquals(DEVICE, text(s, R.id.tv_id_dispositivo));
        // The day count comes from the restan value seeded in loggedInMain.
        assertTrue(text(s, R.id.tv_fecha_vencimiento).endsWith("(30 días)"));
        assertTrue(text(s, R.id.tv_version).contains(BuildConfig.VERSION_NAME));

        dialogAfter(s.findViewById(R.id.btn_cerrar_sesion)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent login = nextStarted(LoginActivity.class);
        // Testing the CLEAR_TASK bit checks that logout leaves no earlier screen to go back to.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        PreferencesManager pm = new PreferencesManager(s);
        assertFalse(pm.isLoggedIn());
        // An empty email, not the old one, shows the session data was cleared and not only the
        // logged-in flag.
        assertEquals("", pm.getUserEmail());
        assertTrue(s.isFinishing());
    }

    @Test
    public void hiddenChannelIsShownAgainFromSettings() {
        MainActivity m = loggedInMain("Tenis Plus");
        AjustesActivity s = openSettings(m);
        // Singular wording for exactly one hidden channel; after unhiding, the subtitle switches
        // to the none text.
        assertEquals("1 canal oculto", text(s, R.id.tv_bloqueados_subtitle));

        AlertDialog dialog = dialogAfter(s.findViewById(R.id.row_bloqueados));
        ListView list = dialog.getListView();
        // Hidden channels come first and checked, then the visible channels of the catalog.
        assertEquals("Tenis Plus", list.getAdapter().getItem(0));
        // More than five items proves the dialog also lists visible catalog channels, not only the
        // hidden one.
        assertTrue(list.getAdapter().getCount() > 5);
        // Clicking item 0 unchecks Tenis Plus before the choice is confirmed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the saved change and the subtitle update happen
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new PreferencesManager(s).estaBloqueado("Tenis Plus"));
        assertEquals("Ningún canal oculto", text(s, R.id.tv_bloqueados_subtitle));
        Intent back = nextStarted(MainActivity.class);
        // MainActivity is started again with force_catalog_refresh, asking it to reload its
        // catalog after the change.
        assertTrue(back.getBooleanExtra("force_catalog_refresh", false));
    }

    @Test
    public void settingsListTheAccountDevicesAndRemoveOne() {
        AjustesActivity s = openSettings(loggedInMain());
        AlertDialog dialog = dialogAfter(s.findViewById(R.id.row_dispositivos));
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("tv-test-01 (Android TV test)", list.getAdapter().getItem(1));
        // Selecting item 1 before confirming picks the second device as the one to remove.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal is answered over the network, so the test waits for the success toast
        // instead of checking at once.
        waitFor(() -> "Dispositivo eliminado con éxito.".equals(ShadowToast.getTextOfLatestToast()));

        // Listed again, the stand-in no longer has it.
        assertEquals(1, dialogAfter(s.findViewById(R.id.row_dispositivos)).getListView().getAdapter().getCount());
    }

    // ---------------------------------------------------------------- events

    private ActivityController<EventsActivity> openEvents(MainActivity m) {
        m.findViewById(R.id.menu_eventos_layout).performClick();
        ActivityController<EventsActivity> c =
                Robolectric.buildActivity(EventsActivity.class, nextStarted(EventsActivity.class)).setup();
        RecyclerView list = c.get().findViewById(R.id.events_recycler);
        // Events load after the screen opens, so the helper returns only once the adapter has
        // rows.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return c;
    }

    /** Number of event rows (view type 1; sections are 0). */
    private static int eventCount(RecyclerView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Section headers share the adapter with events, so only view type 1 is counted; two
            // sections of three events give 8 items and a count of 6.
            if (list.getAdapter().getItemViewType(i) == 1) n++;
        }
        return n;
    }

    private static List<String> shownTitles(RecyclerView list) {
        // Idling first lets the RecyclerView lay out its rows; only attached children are read, so
        // titles outside the laid-out area are not included.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = text(list.getChildAt(i), R.id.event_title);
            // Rows whose title reads null are skipped.
            if (title != null) out.add(title);
        }
        return out;
    }

    @Test
    public void eventsLoadAndFiltersNarrowTheList() {
        EventsActivity e = openEvents(loggedInMain()).get();
        RecyclerView list = e.findViewById(R.id.events_recycler);
        int all = eventCount(list);
        assertTrue(all > 0);

        e.findViewById(R.id.events_filter_argentina).performClick();
        int argentina = eventCount(list);
        // A filter must drop some events but keep at least one, so the count must fall strictly
        // between 0 and all.
        assertTrue(argentina > 0 && argentina < all);

        e.findViewById(R.id.events_filter_all).performClick();
        // Choosing all again must restore the full count before the search is tried.
        assertEquals(all, eventCount(list));
        ((EditText) e.findViewById(R.id.events_search)).setText("BOCA");
        int boca = eventCount(list);
        assertTrue(boca > 0 && boca < all);
        // The query is upper case yet each shown title contains Boca, so search ignores case.
        for (String title : shownTitles(list)) assertTrue(title, title.contains("Boca"));
        // Motor Racing has no streams: its "Rally Mundial" is not listed.
        ((EditText) e.findViewById(R.id.events_search)).setText("Rally");
        assertEquals(0, eventCount(list));
    }

    @Test
    public void eventOpensItsChannelInThePlayerAndSeveralInMultiview() {
        MainActivity m = loggedInMain();
        EventsActivity e = openEvents(m).get();
        RecyclerView list = e.findViewById(R.id.events_recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 is a section header, 1 the first event.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        String channels = text(row, R.id.event_channel);
        // The channel line joins names with " · "; its first part is the channel expected in the
        // player.
        String channel = channels.split(" · ")[0];
        // A first part shorter than the whole line means there are several channels to choose
        // from.
        if (channel.length() < channels.length()) {
            // Several channels: a dialog asks which one.
            dialogAfter(row).getListView().performItemClick(null, 0, 0);
        } else {
            row.performClick();
        }
        Intent toMain = nextStarted(MainActivity.class);
        // A positive play_canal_id shows the event resolved to a channel id.
        assertTrue(toMain.getLongExtra("play_canal_id", -1) > 0);
        // Main (singleTask) gets the intent while paused under the events screen, then resumes.
        main.pause().newIntent(toMain).resume();
        Intent player = nextStarted(PlayerActivity.class);
        // The player must open the channel the event row named first, whichever branch was taken.
        assertEquals(channel, player.getStringExtra("CHANNEL_NAME"));

        e.findViewById(R.id.events_multiview).performClick();
        Intent mv = nextStarted(MultiviewActivity.class);
        MultiviewActivity multiview = open(MultiviewActivity.class, mv);
        // Not finishing right after setup means the multiview screen did not close itself at once.
        assertFalse(multiview.isFinishing());
        RecyclerView guide = multiview.findViewById(R.id.multiview_guide_list);
        assertNotNull(guide.getAdapter());
        // The guide list must offer channels to choose from.
        assertTrue(guide.getAdapter().getItemCount() > 0);
    }
}
