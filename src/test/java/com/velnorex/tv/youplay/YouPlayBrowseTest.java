/*
 * Exercises YouPlay's browse screens end to end: home rows, search with paging, channel pages,
 * watch later, local playlists, the profile gate and a queue cast from a phone. setUp writes a
 * signed-in session. Each test usually activates a profile, then opens YouPlayActivity with an
 * intent whose extras choose the entry point. It drives the screens through clicks, long-click
 * menus and dialogs. Asynchronous loads are awaited on visible text or adapter counts, and lasting
 * results are checked in the watch-later, playlist and profile stores.
 */
package com.velnorex.tv.youplay;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorex.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** YouPlay browse from its screens, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class YouPlayBrowseTest {

    @Before
    public void setUp() {
        // The session LoginActivity writes; Verificaciones and the CDN token read it.
        loggedIn("ana@correo.example", "tv-test-01");
    }

    /**
     * Saves a new profile and makes it active, so YouPlayActivity opens straight into browsing.
     * Without an active profile it goes to the picker instead, as the no-profile test shows. The
     * name depends only on whether the profile is a kids one, and the third argument is left null.
     */
    private void activateProfile(YouPlayProfile.Type type) {
        YouPlayProfileStore store = new YouPlayProfileStore(ctx());
        YouPlayProfile p = YouPlayProfile.create(type == YouPlayProfile.Type.KIDS ? "Kids" : "Ana", type, null);
        store.saveProfile(p);
        store.setActiveProfile(p.id);
    }

    private static YouPlayActivity browse(Intent intent) {
        // Opens the browse activity with the given intent through the shared open helper.
        return open(YouPlayActivity.class, intent);
    }

    private Intent youPlay() {
        return new Intent(ctx(), YouPlayActivity.class);
    }

    @Test
    @Config(qualifiers = "w411dp-h1800dp")   // tall enough to lay out the first category rows
    public void homeLoadsCategoryAndLiveRows() {
        activateProfile(YouPlayProfile.Type.REGULAR);
        YouPlayActivity a = browse(youPlay());
        View root = a.getWindow().getDecorView();
        // Rows load asynchronously, so the test waits until both a category header and a live item
        // are on screen.
        waitFor(() -> hasText(root, "TENDENCIAS") && hasText(root, "Noticias del Sur EN VIVO las 24 horas"));
        // Trending row: the most viewed video of the catalog; the channels rail is built from the rows.
        waitFor(() -> hasText(root, "Reggaeton 1 mix"));
        // Once the trending row is in, the channels rail and one of its channels need no further
        // wait.
        assertTrue(hasText(root, "CANALES"));
        assertTrue(hasText(root, "Cumbia Total"));
        // A regular profile's header reads plain YouPlay. The kids test expects YouPlay Kids
        // instead.
        assertEquals("YouPlay", ((TextView) a.findViewById(R.id.youplay_header_title)).getText().toString());
    }

    @Test
    public void searchShowsVideosChannelsAndNextPage() {
        activateProfile(YouPlayProfile.Type.REGULAR);
        YouPlayActivity a = browse(youPlay());
        // Lets the first layout settle before the search button is clicked.
        idle(300);
        // The narrow test screen hides the inline field, so the button opens the search sheet.
        a.findViewById(R.id.youplay_btn_search).performClick();
        // getLatestDialog returns the sheet the click just showed. assertNotNull fails the test if
        // the button showed nothing.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        ((EditText) sheet.findViewById(R.id.search_sheet_input)).setText("noticias");
        sheet.findViewById(R.id.search_sheet_submit).performClick();

        RecyclerView grid = a.findViewById(R.id.youplay_recycler);
        View root = a.getWindow().getDecorView();
        // The first page of results holds exactly 20 videos. Checking the adapter type first makes
        // sure the count comes from the results adapter.
        waitFor(() -> grid.getAdapter() instanceof YouPlayAdapter && grid.getAdapter().getItemCount() == 20);
        assertEquals(View.VISIBLE, a.findViewById(R.id.youplay_search_channels_block).getVisibility());
        waitFor(() -> hasText(a.findViewById(R.id.youplay_search_channels_block), "Noticias del Sur"));
        // The query itself shows on screen; later the header reads it back in quotes.
        assertTrue(hasText(root, "noticias"));

        // Scrolling far past the end loads the next page, which adds one result for 21 in total.
        grid.scrollBy(0, 100_000);
        waitFor(() -> grid.getAdapter().getItemCount() == 21);

        // A channel opened from the results goes back to those results.
        RecyclerView channels = a.findViewById(R.id.youplay_search_channels_recycler);
        // Clicking the first channel result opens that channel: the channels block hides and the
        // grid fills with the channel's videos.
        channels.getChildAt(0).performClick();
        waitFor(() -> a.findViewById(R.id.youplay_search_channels_block).getVisibility() == View.GONE
                && grid.getAdapter().getItemCount() > 0);
        // Back returns to the search results. The header quotes the query and the grid again holds
        // at least the first page.
        a.onBackPressed();
        idle(200);
        assertEquals("Buscando: “noticias”",
                ((TextView) a.findViewById(R.id.youplay_header_title)).getText().toString());
        waitFor(() -> grid.getAdapter().getItemCount() >= 20);
    }

    @Test
    public void channelPageLoadsHeaderAndVideos() {
        activateProfile(YouPlayProfile.Type.REGULAR);
        // EXTRA_CHANNEL_HANDLE opens a channel page directly instead of home.
        YouPlayActivity a = browse(youPlay().putExtra(YouPlayActivity.EXTRA_CHANNEL_HANDLE, "@deportesya"));
        View root = a.getWindow().getDecorView();
        waitFor(() -> "Deportes Ya".contentEquals(((TextView) a.findViewById(R.id.youplay_channel_title)).getText()));
        // The subtitle starts with the handle, then the subscriber count in thousands with one
        // decimal. startsWith leaves room for more text after it.
        assertTrue(((TextView) a.findViewById(R.id.youplay_channel_subtitle)).getText().toString()
                .startsWith("@deportesya  ·  936.0K suscriptores"));
        // The live stream goes first and lights the channel's live badge.
        assertEquals(View.VISIBLE, a.findViewById(R.id.youplay_channel_live_badge).getVisibility());
        waitFor(() -> hasText(root, "Deportes EN VIVO: la previa del clásico"));
        RecyclerView grid = a.findViewById(R.id.youplay_recycler);
        // The channel's grid holds exactly three items.
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void watchLaterToggles() {
        activateProfile(YouPlayProfile.Type.REGULAR);
        YouPlayActivity a = browse(youPlay().putExtra(YouPlayActivity.EXTRA_CHANNEL_HANDLE, "@tecnofacil"));
        RecyclerView grid = a.findViewById(R.id.youplay_recycler);
        waitFor(() -> grid.getChildCount() > 0);
        // The first video's title is kept to compare with the watch-later list later.
        String title = ((TextView) grid.getChildAt(0).findViewById(R.id.youplay_title)).getText().toString();

        // A long click opens the item menu, and chooseItem picks an entry by its label.
        grid.getChildAt(0).performLongClick();
        chooseItem("Guardar en Ver más tarde");
        // Back leaves the channel for home, where the watch-later entry is now visible and counts
        // one video.
        a.onBackPressed();
        idle(200);
        View entry = a.findViewById(R.id.youplay_watch_later_entry);
        assertEquals(View.VISIBLE, entry.getVisibility());
        assertEquals("1 video guardado", ((TextView) a.findViewById(R.id.youplay_watch_later_subtitle)).getText().toString());

        // Opening watch later shows exactly the saved video. Removing it through the same menu
        // empties the store and shows the empty view.
        a.findViewById(R.id.youplay_watch_later_body).performClick();
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(title, ((TextView) grid.getChildAt(0).findViewById(R.id.youplay_title)).getText().toString());
        grid.getChildAt(0).performLongClick();
        chooseItem("Quitar de Ver más tarde");
        idle(200);
        assertEquals(0, YouPlayWatchLaterStore.get(ctx()).count());
        assertEquals(View.VISIBLE, a.findViewById(R.id.youplay_empty).getVisibility());
    }

    @Test
    public void localPlaylistIsCreatedRenamedAndDeleted() {
        activateProfile(YouPlayProfile.Type.REGULAR);
        YouPlayActivity a = browse(youPlay().putExtra(YouPlayActivity.EXTRA_CHANNEL_HANDLE, "@cocinadeabuela"));
        RecyclerView grid = a.findViewById(R.id.youplay_recycler);
        waitFor(() -> grid.getChildCount() > 0);

        grid.getChildAt(0).performLongClick();
        chooseItem("Agregar a playlist");
        Dialog addSheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = addSheet.findViewById(R.id.lang_sheet_list);
        waitFor(() -> rows.getChildCount() > 0);
        // Choosing the create row means the new playlist is created from this sheet, with the
        // long-clicked video already in it.
        rows.getChildAt(0).findViewById(R.id.lang_item_card).performClick();   // "Crear nueva playlist"
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.create_playlist_name)).setText("  Recetas  ");
        create.findViewById(R.id.create_playlist_confirm).performClick();
        idle(200);
        YouPlayLocalPlaylistStore store = YouPlayLocalPlaylistStore.get(ctx());
        assertEquals(1, store.playlistCount());
        YouPlayLocalPlaylist created = store.listPlaylists().get(0);
        assertEquals("Recetas", created.name);
        // The new playlist already holds the video the menu was opened on.
        assertEquals(1, created.videoCount());

        a.onBackPressed();
        idle(200);
        // The playlists screen lists the create row first, so the new playlist is child 1.
        a.findViewById(R.id.youplay_playlists_body).performClick();
        waitFor(() -> grid.getChildCount() == 2);   // "Crear nueva playlist" + Recetas
        grid.getChildAt(1).findViewById(R.id.lang_item_card).performLongClick();
        chooseItem("Renombrar");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by its type inside the dialog's decor view.
        EditText input = find(rename.getWindow().getDecorView(), EditText.class);
        input.setText("Postres");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        // The new name is read from the store by the same id, so renaming keeps the playlist's
        // identity.
        assertEquals("Postres", store.getById(created.id).name);

        grid.getChildAt(1).findViewById(R.id.lang_item_card).performLongClick();
        chooseItem("Eliminar playlist");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(0, store.playlistCount());
        // After deletion only the create row is left in the grid.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void noProfileGoesThroughPickerAndKidsGetsKidsRows() {
        Intent entry = youPlay().putExtra(YouPlayActivity.EXTRA_CHANNEL_HANDLE, "@kidsclub");
        YouPlayActivity gate = browse(entry);
        // With no active profile, the browse activity finishes at once and starts the profile
        // picker.
        assertTrue(gate.isFinishing());
        YouPlayProfileActivity p = open(YouPlayProfileActivity.class, nextStarted(YouPlayProfileActivity.class));
        // Choosing the kids card makes a kids profile active and starts browsing again with the
        // original intent.
        p.findViewById(R.id.profile_picker_card_kids).performClick();
        assertTrue(new YouPlayProfileStore(ctx()).getActiveProfile().isKids());
        Intent back = nextStarted(YouPlayActivity.class);
        // The deep link extra survives the detour.
        assertEquals("@kidsclub", back.getStringExtra(YouPlayActivity.EXTRA_CHANNEL_HANDLE));

        YouPlayActivity home = browse(youPlay());
        View root = home.getWindow().getDecorView();
        // A kids profile gets a kids category on home and the kids header.
        waitFor(() -> hasText(root, "DIBUJOS ANIMADOS"));
        assertEquals("YouPlay Kids", ((TextView) home.findViewById(R.id.youplay_header_title)).getText().toString());
    }

    @Test
    public void castQueueOpensThePlayer() {
        activateProfile(YouPlayProfile.Type.REGULAR);
        // A two-item queue in JSON, in the form a phone casts it.
        String items = "[{\"video_id\":\"a1\",\"title\":\"Uno\",\"url\":\"http://cdn.stream-host.example/get-watch-yt.m3u8?ch=a1\"},"
                + "{\"video_id\":\"b2\",\"title\":\"Dos\",\"url\":\"http://cdn.stream-host.example/get-watch-yt.m3u8?ch=b2\"}]";
        // The index 7 lies past the end of the two items. The title passes through to the player
        // as its context title.
        browse(youPlay().putExtra(YouPlayActivity.EXTRA_CAST_ITEMS_JSON, items)
                .putExtra(YouPlayActivity.EXTRA_CAST_INDEX, 7)
                .putExtra(YouPlayActivity.EXTRA_CAST_TITLE, "Desde el teléfono"));
        Intent player = nextStarted(YouPlayPlayerActivity.class);
        // The whole queue reaches the player, shown by the second item's id being in the passed
        // JSON.
        assertTrue(player.getStringExtra(YouPlayPlayerActivity.EXTRA_ITEMS_JSON).contains("\"b2\""));
        // An index outside the queue starts at the first item.
        assertEquals(0, player.getIntExtra(YouPlayPlayerActivity.EXTRA_INITIAL_INDEX, -1));
        assertEquals("Desde el teléfono", player.getStringExtra(YouPlayPlayerActivity.EXTRA_CONTEXT_TITLE));
    }
}
