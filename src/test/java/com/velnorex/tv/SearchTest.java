/*
 * Drives the channel search from the catalog menu: types a query, reads the names of the laid-out
 * result rows, then taps one and checks the extras of the intent that starts the player.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Channel search: opened from MainActivity's menu with the whole catalog. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        loggedIn(USER, DEVICE);
    }

    @Test
    public void searchFiltersByNameAndOpensThePlayerWithTheChannel() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.menu_buscar_layout).performClick();
        BuscarActivity buscar = open(BuscarActivity.class, nextStarted(BuscarActivity.class));

        ((EditText) buscar.findViewById(R.id.et_busqueda)).setText("NOTI");
        RecyclerView results = buscar.findViewById(R.id.recycler_resultados);
        // A RecyclerView creates its row views only in a layout pass; the tall height gives both
        // expected matches room to be attached as children, so the loop below can read them.
        layout(results, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            names.add(text(results.getChildAt(i), R.id.tv_nombre_canal_busqueda));
        }
        // The upper-case query NOTI matches both names, which are written in mixed case, so the
        // filter ignores case.
        assertEquals(Arrays.asList("Canal 24 Noticias", "Noticias Ya"), names);

        results.getChildAt(1).performClick();
        Intent player = nextStarted(PlayerActivity.class);
        assertEquals("Noticias Ya", player.getStringExtra("CHANNEL_NAME"));
        // Index 1 matches the tapped row's position among the two results.
        assertEquals(1, player.getIntExtra("CANAL_INDEX", -1));
        assertTrue(player.getStringExtra("STREAM_LIST_JSON")
                .contains("http://cdn.stream-host.example/live/noticias-ya/index.m3u8"));
        assertTrue(player.getStringExtra("CHANNEL_ICON").contains("noticias-ya"));
    }
}
