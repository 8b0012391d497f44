package com.zenvotor.reproductorm3u;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// Descanso visual (menos luz azul) por pantalla: un velo LOCAL dentro de la
// propia app que tapa todo su contenido. No usa permisos de superposición
// del sistema ni cambia el brillo del teléfono. Dos parámetros:
//  - INTENSIDAD (0–100%): 0 = sin velo, 100 = máximo.
//  - TONO (0–100%): 0 = amarillo, 100 = naranja.
public final class EyeComfort {

    private EyeComfort() {}

    /**
     * 153 is 60% of 255.
     */
    private static final int MAX_ALPHA = 153;       // ~60% de opacidad
    private static final String KEY_INT = "eye_int";
    private static final String KEY_TONE = "eye_tone"; // 0=amarillo, 100=naranja
    private static final String KEY_OLD = "eye_level"; // niveles previos (migración)
    /**
     * The index is the old level, so level 2 becomes 50%.
     */
    private static final int[] OLD_TO_INT = {0, 30, 50, 75};
    private static final String TAG = "eye_overlay";

    // Intensidad actual en % (0–100). Migra instalaciones con el sistema de
    // niveles previo (0..3) si aún no hay valor nuevo.
    public static int intensity(Store s) {
        // -1 means the new key was never written, since the slider only stores 0..100.
        int v = s.getInt(KEY_INT, -1);
        if (v < 0) {
            int old = s.getInt(KEY_OLD, 0);
            // An old level outside 0..3 becomes 0.
            v = (old >= 0 && old < OLD_TO_INT.length) ? OLD_TO_INT[old] : 0;
        }
        // The value is clamped to 0–100 whatever was stored.
        return Math.max(0, Math.min(100, v));
    }

    // Tono 0–100: 0 = amarillo, 100 = naranja. Afecta SOLO el matiz del filtro.
    public static int tone(Store s) {
        // The tone defaults to 50 when unset.
        return Math.max(0, Math.min(100, s.getInt(KEY_TONE, 50)));
    }

    public static String name(Store s) {
        int v = intensity(s);
        return v == 0 ? "Apagado" : v + "%";
    }

    // Coloca (una sola vez por activity) el velo encima del contenido y le
    // aplica el nivel actual; después se actualiza al instante con apply().
    public static void install(Activity a, Store s) {
        ViewGroup decor = a.findViewById(android.R.id.content);
        if (decor == null) return;
        // The tag check keeps repeated calls from stacking veils.
        if (decor.findViewWithTag(TAG) == null) {
            View v = new View(a);
            v.setTag(TAG);
            // The veil is not clickable, focusable or announced, so touches, focus and screen
            // readers reach the content underneath.
            v.setClickable(false);
            v.setFocusable(false);
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Added as the last child, it draws above what the content already holds. Views added
            // later go above it.
            decor.addView(v, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        apply(a, s);
    }

    // Aplica la intensidad + tono actuales al velo de la activity (0 = invisible).
    public static void apply(Activity a, Store s) {
        ViewGroup decor = a.findViewById(android.R.id.content);
        if (decor == null) return;
        View v = decor.findViewWithTag(TAG);
        if (v == null) return;
        // Intensity 50 gives round(7650 / 100f) = round(76.5) = 77, and 100 gives 153.
        int alpha = Math.round(intensity(s) * MAX_ALPHA / 100f);
        // Rojo siempre al máximo; a más tono, menos verde y menos azul
        // (más naranja).
        int t = tone(s);
        // Tone 0 gives RGB 255,190,60 and tone 100 gives 255,90,0. Blue reaches 0 at tone 50, so
        // above that only green drops.
        int g = 190 - t;
        int b = Math.max(0, 60 - Math.round(t * 1.2f));
        v.setBackgroundColor(Color.argb(alpha, 255, g, b));
        // GONE at zero, so nothing is drawn.
        v.setVisibility(alpha == 0 ? View.GONE : View.VISIBLE);
    }

    private static TextView label(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(14);
        // This is 12 dp of top padding, scaled by screen density.
        t.setPadding(0, (int)(a.getResources().getDisplayMetrics().density * 12), 0, 0);
        return t;
    }

    // Cuadro para ajustar intensidad y tono en vivo: mover una barrita guarda
    // el valor y cambia el velo de la pantalla actual al instante; "Apagar"
    // lo quita. onChanged se llama al cerrar (p.ej. para refrescar el botón
    // que lo abrió).
    public static void showDialog(final Activity a, final Store s, final Runnable onChanged) {
        final float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int)(20*d), (int)(8*d), (int)(20*d), (int)(8*d));

        final TextView labInt = label(a, "Intensidad: " + name(s));
        SeekBar sbInt = new SeekBar(a);
        sbInt.setMax(100);
        sbInt.setProgress(intensity(s));
        sbInt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Only user drags are saved, and programmatic progress changes are ignored.
                if (!fromUser) return;
                // Each move is stored at once, and closing the dialog reverts nothing.
                s.putInt(KEY_INT, p); apply(a, s); labInt.setText("Intensidad: " + name(s));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        box.addView(labInt);
        box.addView(sbInt);

        final TextView labTone = label(a, "Tono: " + tone(s) + "% (0 = amarillo, 100 = naranja)");
        SeekBar sbTone = new SeekBar(a);
        sbTone.setMax(100);
        sbTone.setProgress(tone(s));
        sbTone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (!fromUser) return;
                s.putInt(KEY_TONE, p); apply(a, s); labTone.setText("Tono: " + p + "% (0 = amarillo, 100 = naranja)");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        box.addView(labTone);
        box.addView(sbTone);

        TextView note = label(a, "Sube la intensidad para menos luz azul. Es un velo de la propia app: no cambia el brillo del teléfono.");
        note.setTextSize(11);
        note.setTextColor(0xFF94A3B8);
        box.addView(note);

        // "Apagar" only sets intensity to 0 and keeps the tone. The dismiss listener runs
        // onChanged after either button, back or an outside tap.
        new AlertDialog.Builder(a)
                .setTitle("Descanso visual (menos luz azul)")
                .setView(box)
                .setNeutralButton("Apagar", (dlg, w) -> { s.putInt(KEY_INT, 0); apply(a, s); })
                .setPositiveButton("Cerrar", null)
                .setOnDismissListener(dlg -> { if (onChanged != null) onChanged.run(); })
                .show();
    }
}
