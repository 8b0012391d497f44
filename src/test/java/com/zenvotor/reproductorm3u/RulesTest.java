/*
 * Checks the rules the list jobs rest on, without any screen: M3uParser on tricky input, AdBlock
 * host extraction and matching, and the favorites and recents kept by Store. Each test starts from
 * a fresh state, and favorites are read back after a second one.
 */
package com.zenvotor.reproductorm3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the list jobs rest on: parsing, ad hosts, favorites and recents. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before public void fresh() throws Exception { Ui.newProcess(); }

    /**
     * M3uParser.parse takes a File, so the text is written to a temporary file first.
     */
    private static List<Channel> parse(String text) throws Exception {
        File f = File.createTempFile("lista", ".m3u");
        Ui.write(f, text);
        return M3uParser.parse(f);
    }

    @Test public void parserReadsNamesAndGroupsAfterTheBom() throws Exception {
        // The cases, in order: BOM before the first tag, a comma inside a quoted group, #EXTGRP
        // before an empty group-title, empty title with tvg-name and a blank line before the URL,
        // a bare URL with no tag, and uppercase GROUP-TITLE followed by #EXTGRP.
        List<Channel> l = parse("\uFEFF#EXTINF:-1 group-title=\"Cine, series\",Canal 1\nhttp://a/1\n"
                + "#EXTGRP:Noticias\n#EXTINF:-1 group-title=\"\",Canal 2\nhttp://a/2\n"
                + "#EXTINF:-1 tvg-name=\"Por etiqueta\",\n\nhttp://a/3\n"
                + "http://a/4\n"
                + "#EXTINF:-1 GROUP-TITLE=\"Deportes\",Canal 5\n#EXTGRP:Otro\nhttp://a/5\n");
        assertEquals(5, l.size());
        assertEquals("Canal 1", l.get(0).name);
        assertEquals("Cine, series", l.get(0).group);
        assertEquals("Noticias", l.get(1).group);
        // An empty display name falls back to tvg-name, and the blank line before the URL does not
        // break the entry.
        assertEquals("Por etiqueta", l.get(2).name);
        // A URL with no #EXTINF before it becomes its own name with an empty group.
        assertEquals("http://a/4", l.get(3).name);
        assertEquals("", l.get(3).group);
        // In the last entry the #EXTGRP after the tag wins over GROUP-TITLE="Deportes".
        assertEquals("Otro", l.get(4).group);
        assertEquals("http://a/5", l.get(4).url);
    }

    @Test public void adHostIsCutFromUserPortPathAndFragment() {
        // The host is lowercased and stripped of user info, port, path, query and fragment.
        assertEquals("ads.example.com", AdBlock.host("http://user:pw@Ads.Example.com:8080/x?y#z"));
        // IPv6 literals keep their brackets, with or without a port.
        assertEquals("[::1]", AdBlock.host("http://[::1]:8080/x"));
        assertEquals("[::1]", AdBlock.host("http://[::1]"));
        // Text after "#" is a fragment, so "ads.x" there is never taken as the host.
        assertEquals("tv.example", AdBlock.host("https://tv.example#ads.x"));
        assertNull(AdBlock.host("sin-esquema"));
        // An address without a scheme or with an empty host yields null, and isAdUrl(null) is
        // false.
        assertNull(AdBlock.host("http:///ruta"));
        assertFalse(AdBlock.isAdUrl(null));
    }

    @Test public void adDomainsMatchThemselvesAndSubdomainsOnly() {
        assertTrue(AdBlock.isAdUrl("https://doubleclick.net/a"));
        assertTrue(AdBlock.isAdUrl("https://dc.ads.doubleclick.net/a"));
        // A listed domain matches itself and its subdomains but not a name that only ends in the
        // same letters.
        assertFalse(AdBlock.isAdUrl("https://notdoubleclick.net/a"));
    }

    @Test public void adHeuristicWantsAWholeSegment() {
        // "ads2" and "telemetry" count as whole dot-separated labels, while "leads" does not, and
        // neither does a final "ads" label.
        assertTrue(AdBlock.isAdHost("ads2.example.com"));
        assertTrue(AdBlock.isAdHost("cdn.telemetry.example.com"));
        assertFalse(AdBlock.isAdHost("leads.example.com"));
        assertFalse(AdBlock.isAdHost("example.ads"));
    }

    @Test public void favoritesToggleAndAreWrittenToTheirFile() throws Exception {
        Store s = new Store(RuntimeEnvironment.getApplication());
        // The tab in the name must become a space so the tab-separated line keeps three fields:
        // name, group and URL.
        Channel c = new Channel("Uno\tdos", "G", "http://a/1");
        assertTrue(s.toggleFav(c));
        assertTrue(s.isFav("http://a/1"));
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "favoritos.txt");
        assertEquals("Uno dos\tG\thttp://a/1\n",
                new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // A fresh Store must read the favorite back from favoritos.txt; toggling it again returns
        // false and empties the list.
        Ui.newProcess();
        Store later = new Store(RuntimeEnvironment.getApplication());
        assertEquals("Uno dos", later.favorites().get(0).name);
        assertFalse(later.toggleFav(c));
        assertTrue(later.favorites().isEmpty());
    }

    /**
     * After 35 adds only C34 down to C5 remain; re-adding URL 20 under a new name moves it to the
     * front and drops the old C20, so the 30 read C20 otra vez, C34 to C21, C19 to C5.
     */
    @Test public void recentsPutTheNewestFirstWithoutRepeatsAndKeepThirty() {
        Store s = new Store(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 35; i++) s.addRecent(new Channel("C" + i, "", "http://a/" + i));
        s.addRecent(new Channel("C20 otra vez", "", "http://a/20"));
        List<String> names = new ArrayList<>();
        for (Channel c : s.recents()) names.add(c.name);
        assertEquals(30, names.size());
        assertEquals("C20 otra vez", names.get(0));
        assertEquals("C34", names.get(1));
        assertEquals(1, names.stream().filter(n -> n.startsWith("C20")).count());
        assertEquals("C5", names.get(29));
    }
}
