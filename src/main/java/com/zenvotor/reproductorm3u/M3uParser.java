/*
 * Reads an M3U file line by line and builds one Channel per stream line, using pending name and
 * group state that #EXTINF and #EXTGRP lines set and each stream line consumes. Lines starting
 * with "#" that are neither of those are skipped, and lines without "://" are ignored. A channel's
 * name comes from the text after the #EXTINF comma, then its tvg-name attribute, and finally the
 * URL itself.
 */
package com.zenvotor.reproductorm3u;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3uParser {

    public static List<Channel> parse(File f) throws IOException {
        List<Channel> out = new ArrayList<>();
        // Lectura con búfer grande; se quita el BOM UTF-8 de la primera línea.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8), 65536)) {
            String name = null; String group = "";
            String line; boolean first = true;
            while ((line = br.readLine()) != null) {
                // The BOM is checked only on the first line, before trimming, so a BOM on any
                // later line stays part of that line.
                if (first) { first = false; if (line.startsWith("\uFEFF")) line = line.substring(1); }
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTINF")) {
                    String g = attr(line, "group-title");
                    // An empty or missing group-title keeps the group set earlier, for example by
                    // an #EXTGRP line.
                    if (!g.isEmpty()) group = g;
                    // The first comma outside quotes ends the attributes, so #EXTINF:-1
                    // group-title="A, B",Canal "1" gives Canal "1".
                    int comma = -1;
                    boolean quoted = false;
                    for (int i = 0; i < line.length() && comma < 0; i++) {
                        if (line.charAt(i) == '"') quoted = !quoted;
                        else if (line.charAt(i) == ',' && !quoted) comma = i;
                    }
                    name = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    if (name.isEmpty()) name = attr(line, "tvg-name");
                } else if (line.startsWith("#EXTGRP:")) {
                    // #EXTGRP: categoría del canal siguiente
                    group = line.substring(8).trim();
                } else if (line.startsWith("#")) {
                    continue;
                } else if (line.contains("://")) {
                    out.add(new Channel(name != null && !name.isEmpty() ? name : line, group, line));
                    // Clearing the pending state means a URL line with no #EXTINF before it gets
                    // the URL as its name and an empty group.
                    name = null; group = "";
                }
            }
        }
        return out;
    }

    private static String attr(String line, String key) {
        // The key match ignores case and captures the quoted value. For example, GROUP-TITLE="News
        // " returns "News", and a missing attribute returns "".
        Matcher m = Pattern.compile("(?i)" + Pattern.quote(key) + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1).trim() : "";
    }
}
