/*
 * Keeps settings in a private SharedPreferences file and keeps favorites and recent channels as
 * UTF-8 text files in internal storage. Favorites are read once into a static map shared by all
 * instances and the whole file is rewritten after every toggle. Recents have no cache: each read
 * parses the file and each add rewrites it with the newest channel first, capped at 30. Both files
 * use one line per channel with name, group and url separated by tabs, and the url is the key that
 * identifies a channel.
 */
package com.zenvotor.reproductorm3u;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Persistencia simple: preferencias (ajustes) + la lista descargada,
 * favoritos y recientes en archivos internos.
 */
public class Store {
    /**
     * The application context is kept rather than the caller's, so the store does not hold on to
     * an activity.
     */
    private final Context app;
    private final SharedPreferences sp;

    public Store(Context c) {
        this.app = c.getApplicationContext();
        this.sp = app.getSharedPreferences("m3u", Context.MODE_PRIVATE);
        // The favorites map is static and loaded only by the first instance, under a class lock so
        // two constructors cannot both load it; isFav, toggleFav and favorites need it to be
        // non-null.
        synchronized (Store.class) { if (favs == null) loadFavs(); }
    }

    /** Filtro de publicidad (activado por defecto). */
    public boolean adBlock() { return sp.getBoolean("adblock", true); }
    public void setAdBlock(boolean on) { sp.edit().putBoolean("adblock", on).apply(); }

    // --- ajustes genéricos ---
    public boolean getBool(String k, boolean d) { return sp.getBoolean(k, d); }
    /**
     * SharedPreferences.apply() updates the in-memory values at once and writes to disk in the
     * background, so a read right after a put already sees the new value.
     */
    public void putBool(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    public int getInt(String k, int d) { return sp.getInt(k, d); }
    public void putInt(String k, int v) { sp.edit().putInt(k, v).apply(); }
    public String getStr(String k, String d) { return sp.getString(k, d); }
    public void putStr(String k, String v) { sp.edit().putString(k, v).apply(); }

    /**
     * Only builds the path; the file may not exist yet.
     */
    public File listFile() { return new File(app.getFilesDir(), "lista.m3u"); }

    // --- Favoritos (UTF-8, una línea por entrada: nombre, grupo y url separados por tabulador) ---
    private File favFile() { return new File(app.getFilesDir(), "favoritos.txt"); }

    private static LinkedHashMap<String, Channel> favs; // cache estática compartida

    public synchronized boolean isFav(String url) { return favs.containsKey(url); }

    /** Agrega/quita el canal de favoritos. Devuelve true si ahora ES favorito. */
    public synchronized boolean toggleFav(Channel c) {
        boolean now;
        // Favorites are keyed by url, so a channel with the same url but another name counts as
        // already saved and is removed.
        if (favs.containsKey(c.url)) { favs.remove(c.url); now = false; }
        else { favs.put(c.url, c); now = true; }
        saveFavs();
        return now;
    }

    public synchronized List<Channel> favorites() {
        // Returns a copy in insertion order, so callers can change it without touching the shared
        // map.
        return new ArrayList<Channel>(favs.values());
    }

    private void loadFavs() {
        favs = new LinkedHashMap<String, Channel>();
        File f = favFile();
        if (!f.isFile()) return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The split limit of 3 keeps any extra tabs inside the url; lines with fewer
                // fields or an empty url are skipped, and a repeated url replaces the earlier
                // entry while keeping its position.
                String[] p = line.split("\t", 3);
                if (p.length == 3 && !p[2].isEmpty())
                    favs.put(p[2], new Channel(p[0], p[1], p[2]));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Name and group pass through clean so they cannot break the tab and line format; the url is
     * written as is and the file is overwritten.
     */
    private void saveFavs() {
        StringBuilder sb = new StringBuilder();
        for (Channel c : favs.values())
            sb.append(clean(c.name)).append('\t').append(clean(c.group)).append('\t')
              .append(c.url).append('\n');
        try (FileOutputStream os = new FileOutputStream(favFile())) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    // --- Recientes: los últimos 30 canales que abriste ---
    private File recFile() { return new File(app.getFilesDir(), "recientes.txt"); }

    /**
     * A missing file or a read error yields the lines read so far, possibly an empty list.
     */
    public synchronized List<Channel> recents() {
        List<Channel> out = new ArrayList<Channel>();
        File f = recFile();
        if (!f.isFile()) return out;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] p = line.split("\t", 3);
                if (p.length == 3 && !p[2].isEmpty())
                    out.add(new Channel(p[0], p[1], p[2]));
            }
        } catch (Exception ignore) {}
        return out;
    }

    public synchronized void addRecent(Channel c) {
        // Reads the current list, removes any entry with the same url, puts the channel first and
        // drops the oldest past 30, so opening an existing channel again moves it to the front.
        List<Channel> l = recents();
        // saca duplicado de la misma url y lo pone al frente
        for (Iterator<Channel> it = l.iterator(); it.hasNext(); )
            if (it.next().url.equals(c.url)) it.remove();
        l.add(0, c);
        while (l.size() > 30) l.remove(l.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (Channel x : l)
            sb.append(clean(x.name)).append('\t').append(clean(x.group)).append('\t')
              .append(x.url).append('\n');
        try (FileOutputStream os = new FileOutputStream(recFile())) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    /**
     * Tabs, line feeds and carriage returns become spaces so a value always stays inside its own
     * field and line.
     */
    private static String clean(String s) { return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '); }
}
