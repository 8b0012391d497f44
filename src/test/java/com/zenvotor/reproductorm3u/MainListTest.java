/*
 * Exercises the list jobs of the main screen the way a user does: opening a file through the
 * document picker, loading a web address, the search box, the ad filter, row stars, recents and
 * the menu. Several checks repeat after a restart to show what is kept on disk. LIST and WITH_AD
 * are package-visible so other test classes can launch with the same three entries. The helpers
 * fake the picker's result and force the list into a layout so its row views exist.
 */
package com.zenvotor.reproductorm3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The list jobs of the main screen, driven as a person does. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    /**
     * Three entries in the groups Noticias, Deportes and Cine; CatalogTest launches with this same
     * text.
     */
    static final String LIST = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Noticias\",Canal Uno\nhttp://127.0.0.1:9/uno.m3u8\n"
            + "#EXTINF:-1 group-title=\"Deportes\",ESPN 2\nhttp://127.0.0.1:9/espn.m3u8\n"
            + "#EXTINF:-1 group-title=\"Cine\",Cine Clásico\nhttp://127.0.0.1:9/cine.m3u8\n";
    /**
     * Adds a fourth entry without a group whose host is expected to be classed as an ad, giving
     * the "3 de 4" status.
     */
    static final String WITH_AD = LIST + "#EXTINF:-1,Promo\nhttp://ads.example.com/spot.m3u8\n";

    @Before public void fresh() throws Exception { Ui.newProcess(); }

    @Test public void abrirArchivoLoadsSavesAndReloadsTheList() throws Exception {
        MainActivity a = Ui.launch();
        pickDocument(a, LIST);
        assertTrue(Ui.toastIs("3 entradas cargadas"));
        assertEquals("3 de 3", Ui.status(a).getText().toString());
        File saved = new Store(a).listFile();
        assertEquals("lista.m3u", saved.getName());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Canal Uno"));

        // After the restart the saved list is loaded again, so the test waits up to 5000 for the
        // status to read "3 de 3" before picking another file.
        MainActivity again = Ui.restart();
        assertTrue(Ui.until(() -> "3 de 3".equals(Ui.status(again).getText().toString()), 5000));
        // The only entry here has no URL line, so the parse yields nothing; the list on screen and
        // the saved file must both keep the previous 3 entries.
        pickDocument(again, "#EXTM3U\n#EXTINF:-1,Sin dirección\n");
        assertTrue(Ui.toastIs("No se encontraron entradas en esa lista"));
        assertEquals("3 de 3", Ui.status(again).getText().toString());
        assertEquals(3, M3uParser.parse(saved).size());
    }

    /**
     * Clicks "Abrir archivo", checks that it asked for ACTION_OPEN_DOCUMENT, registers the text as
     * the stream of a content URI and answers the request with RESULT_OK and that URI.
     */
    private static void pickDocument(Activity a, String text) {
        Ui.click(a, "Abrir archivo");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        // The text length ends the URI so the two documents of abrirArchivo get different URIs.
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/" + text.length());
        shadowOf(a.getContentResolver()).registerInputStream(doc,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(doc));
    }

    /**
     * The server answers /ir with a 302 to the relative path /listas/tv.m3u, serves LIST there and
     * gives 404 for anything else, recording the User-Agent of every request.
     */
    @Test public void cargarDireccionFollowsARelativeRedirectWithTheUserAgent() throws Exception {
        List<String> agents = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            agents.add(x.getRequestHeaders().getFirst("User-Agent"));
            String path = x.getRequestURI().getPath();
            byte[] body = LIST.getBytes(StandardCharsets.UTF_8);
            // A length of -1 in sendResponseHeaders means the response has no body.
            if (path.equals("/ir")) { x.getResponseHeaders().add("Location", "/listas/tv.m3u"); x.sendResponseHeaders(302, -1); }
            else if (path.equals("/listas/tv.m3u")) { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); }
            else x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MainActivity a = Ui.launch();
            Ui.click(a, "Cargar dirección");
            Ui.answer(base + "/ir");
            assertTrue(Ui.toastIs("3 entradas cargadas"));
            // Exactly two requests, the redirect and its target, both carrying MainActivity.UA, so
            // the agent survives the redirect.
            assertEquals(Arrays.asList(MainActivity.UA, MainActivity.UA), agents);

            Ui.click(a, "Cargar dirección");
            // An ftp address is rejected with the toast before any request is made.
            Ui.answer("ftp://127.0.0.1/tv.m3u");
            assertEquals("La dirección debe empezar por http:// o https://", Ui.toast());

            Ui.click(a, "Cargar dirección");
            Ui.answer(base + "/no-esta.m3u");
            assertTrue(Ui.toastIs("Error: Respuesta HTTP 404"));
            // The 404 leaves the 3 entries loaded by the first address in place.
            assertEquals("3 de 3", Ui.status(a).getText().toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test public void searchBoxMatchesAnyTermInNameOrGroup() throws Exception {
        MainActivity a = Ui.launchWith(LIST);
        // Terms split on "|" are matched without regard to case against name or group: "uno"
        // matches Canal Uno by name and "DEPORTES" matches ESPN 2 by group.
        Ui.find(a, EditText.class, "").setText("uno | DEPORTES");
        assertEquals(Arrays.asList("Canal Uno", "ESPN 2"), Ui.rows(a));
        assertEquals("2 de 3", Ui.status(a).getText().toString());
    }

    @Test public void anunciosHidesAdEntriesAndCountsThem() throws Exception {
        MainActivity a = Ui.launchWith(WITH_AD);
        assertEquals("3 de 4  ·  1 de anuncios ocultas", Ui.status(a).getText().toString());
        // The button names the current state; turning the filter off shows all 4 entries including
        // Promo, and turning it back on leaves 3 rows.
        Ui.click(a, "Anuncios: ON");
        assertEquals("4 de 4", Ui.status(a).getText().toString());
        assertTrue(Ui.rows(a).contains("Promo"));
        Ui.click(a, "Anuncios: OFF");
        assertEquals(3, Ui.rows(a).size());
    }

    @Test public void rowStarMakesAFavoriteThatOutlivesARestart() throws Exception {
        MainActivity a = Ui.launchWith(LIST);
        // Row 1 is ESPN 2; its star must change from ☆ to ★ once the click is handled.
        TextView star = star(a, 1);
        assertEquals("☆", star.getText().toString());
        star.performClick();
        Ui.idle();
        assertEquals("★", star(a, 1).getText().toString());
        Ui.click(a, "★ Favoritos");
        assertEquals(Arrays.asList("ESPN 2"), Ui.rows(a));

        MainActivity again = Ui.restart();
        Ui.click(again, "★ Favoritos");
        assertEquals(Arrays.asList("ESPN 2"), Ui.rows(again));
        // In the favorites view ESPN 2 is row 0, so this click removes the only favorite and the
        // status shows the empty message.
        star(again, 0).performClick();
        Ui.idle();
        assertEquals("Aún no tienes favoritos. Toca la estrella de una entrada.",
                Ui.status(again).getText().toString());
    }

    /** The star of the list row shown at the position. */
    private static TextView star(Activity a, int pos) {
        // A ListView has no row views until it is measured and laid out, so it is forced into 480
        // by 800; the child index is the position minus the first visible position, and the star
        // is the second child of the row.
        ListView l = Ui.list(a);
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
        ViewGroup row = (ViewGroup) l.getChildAt(pos - l.getFirstVisiblePosition());
        return (TextView) row.getChildAt(1);
    }

    @Test public void recientesListsOpenedChannelsNewestFirstAndResumeNamesTheLast() throws Exception {
        MainActivity a = Ui.launchWith(LIST);
        // Rows 0 and 2 are opened, so recents must read Cine Clásico before Canal Uno.
        Ui.tapRow(a, 0);
        Ui.tapRow(a, 2);
        Ui.click(a, "Recientes");
        assertEquals(Arrays.asList("Cine Clásico", "Canal Uno"), Ui.rows(a));

        MainActivity again = Ui.restart();
        TextView resume = Ui.find(again, TextView.class, "Continuar viendo");
        assertEquals("Continuar viendo: Cine Clásico", resume.getText().toString());
        assertEquals(View.VISIBLE, resume.getVisibility());
    }

    @Test public void menuStaysAsLeftAndTheWebsiteLinkOpensTheBrowser() throws Exception {
        MainActivity a = Ui.launch();
        // The menu is the grandparent of the "Abrir archivo" item and starts hidden.
        View menu = (View) Ui.find(a, TextView.class, "Abrir archivo").getParent().getParent();
        assertEquals(View.GONE, menu.getVisibility());
        Ui.click(a, "Menú ▼");
        assertEquals(View.VISIBLE, menu.getVisibility());

        MainActivity again = Ui.restart();
        // Finding "Menú ▲" after the restart shows the open state of the menu was kept.
        Ui.find(again, TextView.class, "Menú ▲");
        Ui.find(again, TextView.class, "www.").performClick();
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website item starts an ACTION_VIEW intent with the site address.
        assertEquals("https://www.sitio-ejemplo.example", web.getDataString());
    }
}
