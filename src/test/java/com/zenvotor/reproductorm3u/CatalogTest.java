/*
 * Drives the two catalog searches of the main screen, "Buscar listas" and "Buscar canal", through
 * their dialogs and checks the toasts, the shown rows, the status line and the saved list file.
 * Every test starts StubServer, whose responses and request log the assertions rely on. The first
 * test loads catalog entries into the shown list and shows that a failed load leaves lista.m3u
 * byte for byte unchanged. The second shows that a global search never touches the saved list,
 * reuses global.m3u, accepts an old copy when offline and reports an error when no copy exists.
 */
package com.zenvotor.reproductorm3u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.StubServer;

/** Buscar listas and Buscar canal, against the list servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * StubServer is started before any screen is launched, because both tests fetch lists from it.
     */
    @Before public void fresh() throws Exception {
        Ui.newProcess();
        StubServer.start();
    }

    /**
     * Opens the catalog dialog, checks it first offers one row per Catalog.items() entry, types
     * the filter and picks the entry by its label; the filter then becomes the query on the loaded
     * entries, as the "telefe" call shows.
     */
    private static void pick(MainActivity a, String label, String filter) {
        Ui.click(a, "Buscar listas");
        View d = Ui.dialog().getWindow().getDecorView();
        assertEquals(Catalog.items().size(), Ui.find(d, ListView.class).getAdapter().getCount());
        Ui.find(d, EditText.class, "").setText(filter);
        Ui.choose(label);
    }

    @Test public void buscarListasMergesTheListsDropsRepeatsAndAppliesTheQuery() throws Exception {
        MainActivity a = Ui.launchWith(MainListTest.LIST);
        // With an empty filter the entry loads 6 entries, the search box receives Catalog.MOVIES,
        // 3 rows match it and 1 ad entry is counted as hidden.
        pick(a, "Películas y cine en Latinoamérica", "");
        assertTrue(Ui.toastIs("6 entradas cargadas"));
        assertEquals(Catalog.MOVIES, Ui.find(a, EditText.class, "").getText().toString());
        assertEquals(Arrays.asList("Cine Latino", "Cine Mexicano", "Cine Argentino"), Ui.rows(a));
        assertEquals("3 de 6  ·  1 de anuncios ocultas", Ui.status(a).getText().toString());

        pick(a, "Películas y cine en Latinoamérica", "telefe");
        assertTrue(Ui.toastIs("6 entradas cargadas"));
        assertEquals(Arrays.asList("Telefe Stub"), Ui.rows(a));

        // The bytes are read before the failing pick so the comparison after the HTTP 404 proves
        // the saved list was not overwritten.
        byte[] saved = Files.readAllBytes(new Store(a).listFile().toPath());
        pick(a, "Canales en alemán", "");
        assertTrue(Ui.toastIs("Error: Respuesta HTTP 404"));
        assertArrayEquals(saved, Files.readAllBytes(new Store(a).listFile().toPath()));
    }

    @Test public void buscarCanalSearchesTheGlobalListAndKeepsTheSavedOne() throws Exception {
        MainActivity a = Ui.launchWith(MainListTest.LIST);
        Ui.click(a, "Buscar canal");
        Ui.answer("cine");
        // The global search shows its 5 hits (4 visible, 1 hidden as an ad) while the saved file
        // still parses to the 3 entries of LIST.
        assertTrue(Ui.toastIs("5 canales encontrados. Tu lista guardada sigue intacta."));
        assertEquals("4 de 5  ·  1 de anuncios ocultas", Ui.status(a).getText().toString());
        assertEquals(3, M3uParser.parse(new Store(a).listFile()).size());

        // The request count is taken before the second search; an equal count afterwards shows the
        // results came from the stored global.m3u without a download.
        int served = StubServer.requests().size();
        Ui.click(a, "Buscar canal");
        Ui.answer("jornal");
        assertTrue(Ui.toastIs("1 canales encontrados. Tu lista guardada sigue intacta."));
        assertEquals(served, StubServer.requests().size());

        File global = new File(a.getFilesDir(), "global.m3u");
        // Backdating global.m3u by 2 * 24 * 3600000 ms, two days, and going offline shows an old
        // copy is still searched when the download fails.
        global.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600_000L);
        StubServer.setOnline(false);
        Ui.click(a, "Buscar canal");
        Ui.answer("noticias");
        assertTrue(Ui.toastIs("1 canales encontrados. Tu lista guardada sigue intacta."));

        // With no stored copy and no server, the search ends in the connection error.
        global.delete();
        Ui.click(a, "Buscar canal");
        Ui.answer("noticias");
        assertTrue(Ui.toastIs("Error: No se pudieron descargar las listas. Revisa tu conexión"));

        Ui.click(a, "Buscar canal");
        // A query of only spaces must show no toast; the condition never holds, so the call just
        // waits 300 before the check.
        Ui.answer("   ");
        Ui.until(() -> false, 300);
        assertEquals(null, Ui.toast());
        StubServer.setOnline(true);
    }
}
