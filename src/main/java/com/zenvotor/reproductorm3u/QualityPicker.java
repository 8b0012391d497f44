package com.zenvotor.reproductorm3u;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Selector de calidad de video. No recarga el stream: elige entre las
 * variantes que la transmisión ya ofrece, fijando una pista de video
 * o volviendo a la selección automática.
 */
public final class QualityPicker {

    private QualityPicker() {}

    /** Una pista de video disponible */
    private static class Opt {
        Tracks.Group group;
        int index;
        Format format;
    }

    private static String fmtLabel(Format f) {
        // 720 px at 2,500,000 bps gives "720p (2.5 Mbps)". At 800,000 bps it gives "720p (800
        // kbps)". Unknown height gives "Pista". Locale.US keeps the decimal point as ".".
        String res = f.height > 0 ? (f.height + "p") : "Pista";
        if (f.bitrate > 0) {
            String mbps = f.bitrate >= 1_000_000
                    ? String.format(Locale.US, " (%.1f Mbps)", f.bitrate / 1_000_000f)
                    : " (" + f.bitrate / 1000 + " kbps)";
            res += mbps;
        }
        return res;
    }

    /** Lista de calidades unicas (por resolucion, la de mayor ancho de banda), ordenadas de mayor a menor. */
    private static List<Opt> options(ExoPlayer player) {
        List<Opt> out = new ArrayList<>();
        if (player == null) return out;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < g.length; i++) {
                if (g.isTrackSupported(i)) {
                    Opt o = new Opt();
                    o.group = g;
                    o.index = i;
                    o.format = g.getTrackFormat(i);
                    int existe = -1;
                    if (o.format.height > 0) {
                        for (int j = 0; j < out.size(); j++) {
                            if (out.get(j).format.height == o.format.height) existe = j;
                        }
                    }
                    if (existe >= 0) {
                        // On equal bitrate the first track seen is kept.
                        if (o.format.bitrate > out.get(existe).format.bitrate) out.set(existe, o);
                    } else {
                        out.add(o);
                    }
                }
            }
        }
        // Sorts by height, then bitrate, both descending. Unknown heights end up last.
        out.sort((a, b) -> a.format.height != b.format.height
                ? Integer.compare(b.format.height, a.format.height)
                : Integer.compare(b.format.bitrate, a.format.bitrate));
        return out;
    }

    private static boolean manual(ExoPlayer player) {
        if (player == null) return false;
        // Any video override counts as manual, even one not set from this dialog.
        for (TrackSelectionOverride o : player.getTrackSelectionParameters().overrides.values()) {
            if (o.getType() == C.TRACK_TYPE_VIDEO) return true;
        }
        return false;
    }

    /** Formato de la pista de video que REALMENTE se esta reproduciendo */
    private static Format playing(ExoPlayer player) {
        if (player == null) return null;
        // In automatic mode every variant of the adaptive selection counts as selected, so the
        // format being rendered is the one that tells.
        Format rendered = player.getVideoFormat();
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < g.length; i++) {
                // Before the first frame: the first selected video track across all groups. Null
                // before the current item's tracks are known, as the rendered format may still
                // be the one of the item before.
                if (g.isTrackSelected(i)) return rendered != null ? rendered : g.getTrackFormat(i);
            }
        }
        return null;
    }

    /** Etiqueta para el botón: modo + resolución activa, p. ej. "Automática (720p)" */
    public static String label(ExoPlayer player) {
        Format active = playing(player);
        String res = (active != null && active.height > 0) ? (active.height + "p") : null;
        // In manual mode only the resolution is shown, or "manual" when the height is unknown.
        if (manual(player)) return res != null ? res : "manual";
        return res != null ? "Automática (" + res + ")" : "Automática";
    }

    /** Resolución activa con su modo, p. ej. "Auto 720p"; null si no se conoce */
    public static String shortLabel(ExoPlayer player) {
        Format active = playing(player);
        if (active == null || active.height <= 0) return null;
        return (manual(player) ? "" : "Auto ") + active.height + "p";
    }

    /** Abre el diálogo de calidades */
    public static void show(Activity activity, ExoPlayer player, Runnable onChanged) {
        if (player == null) return;
        List<Opt> opts = options(player);
        if (opts.isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Calidad de video")
                    .setMessage("Todavía no hay información del video. Espera a que empiece a reproducir e inténtalo de nuevo.")
                    .setPositiveButton("Cerrar", null).show();
            return;
        }
        // With a single option there is nothing to choose, so only an explanation is shown.
        if (opts.size() == 1) {
            new AlertDialog.Builder(activity)
                    .setTitle("Calidad de video")
                    .setMessage("Esta transmisión solo ofrece una calidad: " + fmtLabel(opts.get(0).format)
                            + ".\n\nSolo se puede elegir cuando la lista (por ejemplo .m3u8) trae varias calidades.")
                    .setPositiveButton("Cerrar", null).show();
            return;
        }

        // Slot 0 is automatic, so option i sits at i + 1. The click handler subtracts one to get
        // back.
        String[] items = new String[opts.size() + 1];
        items[0] = "Automática (recomendada)";
        int checked = 0;
        boolean manual = manual(player);
        for (int i = 0; i < opts.size(); i++) {
            Opt o = opts.get(i);
            items[i + 1] = fmtLabel(o.format);
            // En modo manual se marca la calidad en uso
            if (manual && o.group.isTrackSelected(o.index)) checked = i + 1;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Calidad de video")
                .setSingleChoiceItems(items, checked, (dlg, which) -> {
                    // buildUpon keeps the other selection settings. Only the video override
                    // changes.
                    TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
                    if (which == 0) {
                        b.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                    } else {
                        Opt o = opts.get(which - 1);
                        // setOverrideForType replaces any earlier video override, so at most one
                        // track is fixed.
                        b.setOverrideForType(new TrackSelectionOverride(o.group.getMediaTrackGroup(), o.index));
                    }
                    player.setTrackSelectionParameters(b.build());
                    dlg.dismiss();
                    if (onChanged != null) onChanged.run();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
