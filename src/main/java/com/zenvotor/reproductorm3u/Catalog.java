/*
 * Builds playlist URLs for the public iptv-org and Free-TV lists. searchUrls gives a flat list of
 * URLs to search. items gives the ordered entries of the catalog, each with a visible label, its
 * playlist URLs and a keyword query. Country, language and category URLs all come from BASE plus a
 * path, mostly through country(). Each call to either method builds fresh lists.
 */
package com.zenvotor.reproductorm3u;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Listas de iptv-org por país / idioma / categoría, más la lista de Free-TV.
public class Catalog {

    /**
     * BASE ends in "/", so paths are appended without a separator.
     */
    public static final String BASE = "https://iptv-org.github.io/iptv/";
    /**
     * These are '|'-separated keywords, shared by the two movie entries.
     */
    public static final String MOVIES = "movies|cine|pelicula";

    /**
     * For example, "mx" gives BASE + "countries/mx.m3u".
     */
    private static String country(String c) {
        return BASE + "countries/" + c + ".m3u";
    }

    // Países de Latinoamérica: nombre visible y código de país de iptv-org.
    private static final String[][] LATAM = {
        {"México","mx"}, {"Argentina","ar"}, {"Colombia","co"},
        {"Chile","cl"}, {"Perú","pe"}, {"Venezuela","ve"}, {"Ecuador","ec"}, {"Uruguay","uy"},
        {"Paraguay","py"}, {"Bolivia","bo"}, {"Costa Rica","cr"}, {"Panamá","pa"},
        {"República Dominicana","do"}, {"Guatemala","gt"}, {"Honduras","hn"}, {"Nicaragua","ni"},
        {"El Salvador","sv"}, {"Cuba","cu"}, {"Puerto Rico","pr"}
    };

    // Otros países que se ofrecen por separado.
    private static final String[][] OTHER_COUNTRIES = {
        {"España","es"}, {"Estados Unidos","us"}, {"Reino Unido","gb"}
    };

    // Universo de búsqueda: listas en español, España, Brasil y cada país de Latinoamérica.
    public static List<String> searchUrls() {
        // The order is the Spanish-language list, Spain, Brazil, then the 19 LATAM countries, for
        // 22 URLs in all.
        List<String> l = new ArrayList<>();
        // This is the same URL that items() stores in ES, so the two must stay in step.
        l.add(BASE + "languages/spa.m3u");
        l.add(country("es"));
        l.add(country("br"));            // Brasil entra en el universo

        for (String[] c : LATAM) l.add(country(c[1]));
        return l;
    }

    public static final String FREE_TV =
            "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8";

    /**
     * Each entry is one choice in the catalog. Its urls list is either a singletonList, which
     * can't be changed, or the latam list shared between entries.
     */
    public static class Item {
        public final String label;
        public final List<String> urls;
        public final String query;   // filtro dentro de las listas generalistas

        Item(String label, List<String> urls, String query) {
            this.label = label;
            this.urls = urls;
            this.query = query;
        }
    }

    // Entradas del catálogo; query son palabras clave separadas por '|'
    // (vacío = todos los canales de las listas).
    public static List<Item> items() {
        List<Item> l = new ArrayList<>();

        // The same latam list object goes into two entries, so a change to it shows in both.
        List<String> latam = new ArrayList<>();
        for (String[] c : LATAM) latam.add(country(c[1]));
        String ES = BASE + "languages/spa.m3u";

        // Películas y cine — top
        l.add(new Item("Películas y cine en español", Collections.singletonList(ES), MOVIES));
        // This entry and the "Toda Latinoamérica" entry share URLs and differ only in the query:
        // MOVIES here, and "" for every channel there.
        l.add(new Item("Películas y cine en Latinoamérica", latam, MOVIES));

        // Todo: de todos los países / en español
        l.add(new Item("Toda Latinoamérica (todos los países)", latam, ""));
        l.add(new Item("Todo en español", Collections.singletonList(ES), ""));

        // Categorías generalistas en español
        String[][] cats = {
            {"Noticias","news|noticias"}, {"Deportes","sports|deportes|futbol|fútbol"},
            {"Música","music|musica|música"}, {"Infantil","kids|infantil|niños|cartoon"},
            {"Series","series"}, {"Documentales","documentary|documental"},
            {"Entretenimiento","entertainment|entretenimiento"}, {"Animación","animation|animación|anime"},
            {"Comedia","comedy|comedia"}, {"Cocina","cooking|cocina"},
            {"Ciencia y educación","science|education|ciencia|educación"}, {"Cultura","culture|cultura"},
            {"Familia y estilo de vida","family|lifestyle|familia"}, {"Religión","religious|cristian|católic|iglesia"},
            {"Clima","weather|clima"}, {"Viajes","travel|viajes"},
            {"Clásicos","classic|clásico"}, {"Relax","relax"},
        };
        // Each of the 18 categories searches only the Spanish list, using its own keyword query.
        for (String[] c : cats)
            l.add(new Item(c[0] + " en español", Collections.singletonList(ES), c[1]));

        // Países
        for (String[] c : LATAM)
            l.add(new Item(c[0], Collections.singletonList(country(c[1])), ""));
        // Country entries have an empty query, so they cover the whole country list.
        for (String[] c : OTHER_COUNTRIES)
            l.add(new Item(c[0], Collections.singletonList(country(c[1])), ""));

        // Brasil
        String BR = country("br");
        // The keywords include Portuguese terms such as "filmes" and "esportes", since these
        // entries search only the Brazil list.
        String[][] brCats = {
            {"pel\u00edculas y cine", "movies|filmes|cinema|cine"},
            {"noticias",   "news|notícias|noticias|jornal"},
            {"deportes",   "sports|esportes|futebol|sportv"},
            {"m\u00fasica","music|música|musica"},
            {"infantil",   "kids|infantil|desenho|cartoon"},
            {"series",     "series|séries"},
            {"documentales","documentary|documentário|documentario"},
        };
        // The "all channels" entry comes before the Brazil categories, so it is listed first in
        // the catalog.
        l.add(new Item("Brasil (todos los canales)", Collections.singletonList(BR), ""));
        for (String[] c : brCats) l.add(new Item("Brasil: " + c[0], Collections.singletonList(BR), c[1]));

        // Categorías iptv-org de todo el mundo, sin importar país/idioma
        String[][] world = {
            {"Películas","movies"}, {"Deportes","sports"}, {"Noticias","news"},
            {"Música","music"}, {"Infantil","kids"},
            {"Documentales","documentary"}, {"Series","series"}
        };
        // Each code becomes a category path, for example "movies" gives BASE +
        // "categories/movies.m3u".
        for (String[] c : world)
            l.add(new Item(c[0] + " de todo el mundo (varios idiomas)",
                    Collections.singletonList(BASE + "categories/" + c[1] + ".m3u"), ""));

        // Idiomas del mundo entero
        String[][] langs = {
            {"inglés","eng"}, {"portugués","por"}, {"francés","fra"},
            {"italiano","ita"}, {"alemán","deu"}
        };
        // For example, "eng" gives BASE + "languages/eng.m3u".
        for (String[] g : langs)
            l.add(new Item("Canales en " + g[0],
                    Collections.singletonList(BASE + "languages/" + g[1] + ".m3u"), ""));

        // Lista extra Free-TV + índice completo de iptv-org
        l.add(new Item("Free-TV: TV abierta del mundo",
                Collections.singletonList(FREE_TV), ""));
        // The full index comes last, so it appears at the end of the catalog.
        l.add(new Item("Todo el mundo (lista grande)",
                Collections.singletonList(BASE + "index.m3u"), ""));
        return l;
    }
}
