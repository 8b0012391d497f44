package com.zenvotor.reproductorm3u;

import java.util.regex.Pattern;

// Bloqueo de anuncios DENTRO de la app: el reproductor ignora publicidad
// y telemetría aunque la lista la mezcle con el canal.
//
// No se conecta a ninguna lista pública ni baja un DNS: usa una lista
// interna pequeña y conocida (dominios de anuncios + heurística).
public class AdBlock {

    // Dominios de publicidad/telemetría más comunes y estables.
    // Coincide el dominio exacto y cualquier subdominio (dc.ads.doubleclick.net, etc.).
    private static final String[] DOMINIOS = {
            // Google ads / collect / medición
            "doubleclick.net", "googlesyndication.com", "googleadservices.com",
            "google-analytics.com", "app-measurement.com", "admob.com",
            "imasdk.googleapis.com",
            // Redes de anuncios in-app
            "unityads.unity3d.com", "applovin.com", "applvn.com",
            "ironsrc.com", "ironsource.mobi", "supersonicads.com",
            "an.facebook.com", "vungle.com", "chartboost.com",
            "startapp.com", "inmobi.com", "mbridge.com", "rayjump.com",
            "pangleglobal.com", "byteoversea.com", "mopub.com",
            "adcolony.com", "fyber.com", "tapjoy.com", "smaato.net",
            // Telemetría / atribución / analítica
            "appsflyer.com", "adjust.com", "adjust.io",
            "flurry.com", "mixpanel.com", "amplitude.com",
            // Popups y trackers varios
            "adsterra.com", "an.yandex.ru", "appmetrica.yandex.com",
            "mc.yandex.ru", "popads.net", "exoclick.com",
            "propellerads.com", "adnxs.com", "criteo.com",
            "taboola.com", "outbrain.com", "moatads.com",
            "pubmatic.com", "rubiconproject.com", "adform.net",
            "scorecardresearch.com"
    };

    // Segmentos de host que delatan publicidad aunque el dominio no esté en
    // la lista (ads., adserver, telemetry, etc.).
    private static final Pattern HEUR = Pattern.compile(
            "(?i)(^|\\.)(ads?|adserver|adservice|adserving|adx|banners?|"
            + "tracker|tracking|telemetry|analytics)\\d*\\.");

    /**
     * Returns false when the URL is null, has no "://" or gives an empty host, so such requests
     * are never blocked.
     */
    public static boolean isAdUrl(String url) {
        String h = host(url);
        return h != null && isAdHost(h);
    }

    public static boolean isAdHost(String host) {
        for (String d : DOMINIOS) {
            // The "." prefix makes "x.doubleclick.net" match while "notdoubleclick.net" does not.
            if (host.equals(d) || host.endsWith("." + d)) return true;
        }
        // The heuristic needs a whole segment followed by a dot. "ads2.example.com" matches, but
        // "leads.example.com" and a bare last label "ads" do not.
        return HEUR.matcher(host).find();
    }

    // Host de la URL en minúsculas, sin usuario, puerto, path ni fragmento.
    public static String host(String url) {
        if (url == null) return null;
        int i = url.indexOf("://");
        if (i < 0) return null;
        String rest = url.substring(i + 3);
        int fin = rest.length();
        for (int k = 0; k < rest.length(); k++) {
            char c = rest.charAt(k);
            if (c == '/' || c == '?' || c == '#') { fin = k; break; }
        }
        rest = rest.substring(0, fin);
        // Path, query and fragment are already cut, so the last '@' ends the user part.
        int at = rest.lastIndexOf('@');
        if (at >= 0) rest = rest.substring(at + 1);
        int colon = rest.lastIndexOf(':');
        // A colon counts as a port separator only after any ']'. So "[::1]:8080" becomes "[::1]",
        // and "[::1]" stays whole.
        if (colon >= 0 && rest.indexOf(']') < colon) rest = rest.substring(0, colon);
        rest = rest.toLowerCase();
        return rest.isEmpty() ? null : rest;
    }
}
