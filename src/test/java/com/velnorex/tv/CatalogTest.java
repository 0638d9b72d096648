/*
 * Drives MainActivity's catalog under Robolectric against the test backend, with each test logged
 * in by setUp before the screen starts. The AppTesting helpers start the screen, read row titles
 * and each row's channel names, long-press or click a channel and pick dialog items. State the
 * catalog reads, such as favourites, PINs and the plan, is written before startMain so the first
 * build already reflects it. The tests cover row order with a favourite, hiding and PIN-locking
 * from the long-press menu, the adult category's PIN gate, and the server's answer to a repeated
 * report.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Catalog: MainActivity against the stand-in's lista.json. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Before
    public void setUp() {
        // Every test needs a logged-in session for the shared user and device before MainActivity
        // is built, or the catalog would not load.
        loggedIn(USER, DEVICE);
    }

    @Test
    public void catalogLoadsCategoriesAndChannelsWithFavouritesFirst() throws Exception {
        // Written before the activity starts, so the very first catalog build already has a
        // favourites row.
        new PreferencesManager(ctx()).toggleFavorito("Dibujos 24");
        MainActivity main = startMain().get();

        // The favourites row comes first and the server's categories follow it; the adult row is
        // listed even while its channels are locked.
        assertEquals(Arrays.asList("MIS FAVORITOS", "NOTICIAS", "DEPORTES", "PELÍCULAS", "INFANTILES",
                "ADULTOS +18"), titles(main));
        assertEquals(Arrays.asList("Dibujos 24"), channels(main, "MIS FAVORITOS"));
        // The stand-in's inactive channel is not served.
        assertEquals(Arrays.asList("Canal 24 Noticias", "Noticias Ya", "Mundo Hoy"), channels(main, "NOTICIAS"));
    }

    @Test
    public void favouriteHideAndPinProtectFromTheLongPressMenu() throws Exception {
        MainActivity main = startMain().get();
        // With no favourite stored in this test, there is no favourites row, so the first row is
        // NOTICIAS.
        assertEquals("NOTICIAS", titles(main).get(0));

        // The long press opens the channel menu that chooseItem picks from.
        channel(main, "DEPORTES", "Tenis Plus").performLongClick();
        chooseItem("Añadir a favoritos");
        assertEquals(Arrays.asList("Tenis Plus"), channels(main, "MIS FAVORITOS"));

        // Hiding a favourite drops it from the grid and from the favourites row.
        channel(main, "DEPORTES", "Tenis Plus").performLongClick();
        // Locking opens a second menu; hiding then needs a confirmation.
        chooseItem("Bloquear canal…");
        chooseItem("Ocultar de la grilla");
        confirm();
        // The hide is applied asynchronously, so this polls the row until the channel is gone.
        waitFor(() -> !channels(main, "DEPORTES").contains("Tenis Plus"));
        // row returns null when no row has that title: the favourites row disappears because its
        // only channel was hidden.
        assertNull(row(main, "MIS FAVORITOS"));
        // The remaining DEPORTES channels keep their order.
        assertEquals(Arrays.asList("Deportes Uno", "Fútbol Total", "Motor Racing"), channels(main, "DEPORTES"));

        // A PIN-protected channel stays visible but asks for the PIN (created on first use).
        channel(main, "PELÍCULAS", "Cine Clásico").performLongClick();
        chooseItem("Bloquear canal…");
        chooseItem("Proteger con PIN (pide PIN al entrar)");
        confirm();
        // Clears activities started earlier so the null check below sees only what this click
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        channel(main, "PELÍCULAS", "Cine Clásico").performClick();
        assertNotNull(pinDialog());
        // The PIN dialog must stop the click from reaching the player.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No PIN was saved in this test, so this first entry creates the PIN and then lets the
        // channel open.
        enterPin("2468");
        Intent player = nextStarted(PlayerActivity.class);
        assertEquals("Cine Clásico", player.getStringExtra("CHANNEL_NAME"));
    }

    @Test
    public void adultCategoryAsksForThePinBeforeShowingItsChannels() throws Exception {
        session().edit().putString("PLAN", "1").commit();   // a plan with the adult PIN
        // A saved PIN here means entries are checked against it instead of creating one.
        new PreferencesManager(ctx()).savePin("1357");
        MainActivity main = startMain().get();

        View adult = row(main, "ADULTOS +18");
        Button access = adult.findViewById(R.id.btn_adult_category_access);
        assertEquals("Ingresar a la categoría con PIN", access.getText().toString());
        // Until unlocked, the row shows only the access button and its channel list stays gone.
        assertEquals(View.GONE, adult.findViewById(R.id.recyclerCanales).getVisibility());

        access.performClick();
        enterPin("0000");
        // A wrong PIN keeps the dialog and the category locked.
        assertNotNull(pinDialog());
        // The row is looked up again, so the check holds even if the catalog rebinds its views.
        assertEquals(View.GONE, row(main, "ADULTOS +18").findViewById(R.id.recyclerCanales).getVisibility());

        enterPin("1357");
        // The unlock is applied asynchronously, so this polls until the list becomes visible.
        waitFor(() -> row(main, "ADULTOS +18").findViewById(R.id.recyclerCanales).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Noche Roja", "Venus Club"), channels(main, "ADULTOS +18"));
        // Unlocked once for the whole category: its channels open without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        channel(main, "ADULTOS +18", "Venus Club").performClick();
        assertEquals("Venus Club", nextStarted(PlayerActivity.class).getStringExtra("CHANNEL_NAME"));
        // Passes whether no PIN dialog was ever shown or the last one is no longer showing.
        assertFalse(pinDialog() != null && pinDialog().isShowing());
    }

    /** The server keeps one open report per user and channel: a second one gets the app's own answer. */
    @Test
    public void reportingAChannelTwiceGetsTheDuplicateAnswer() throws Exception {
        MainActivity main = startMain().get();
        // Order matters: the first report gets the acknowledgement and the second, for the same
        // channel, gets the duplicate answer.
        for (String answer : new String[]{"Gracias, ya avisamos que \"Mundo Hoy\" está caído.",
                "Ya habías reportado este canal; lo estamos revisando."}) {
            channel(main, "NOTICIAS", "Mundo Hoy").performLongClick();
            chooseItem("Reportar canal caído");
            confirm();
            // Each answer arrives as a toast after the request completes, so this polls the latest
            // toast.
            waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
        }
        // The report stored for canal_id 103 carries the app version the app sent with it.
        assertTrue(http("GET", "https://api.streaming.example/pd/api/api.php/channels/report?canal_id=103", null)
                .contains("\"app_version\": \"8.9.3\""));
    }
}
