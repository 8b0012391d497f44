package com.zenvotor.reproductorm3u;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;

/**
 * Mejoras de audio usando solo los efectos NATIVOS de Android:
 * ecualizador por bandas + graves + envolvente (virtualizer, simula surround,
 * se nota con audífonos) + ganancia/volumen extra. No es Dolby de verdad.
 */
public class SoundFx {

    /** Nombres de los presets; CURVES, BASS, VIRT y LOUD usan el mismo índice. */
    public static final String[] PRESETS = {"Cine", "Voz", "Música", "Deportes", "Noche", "Plano"};
    // curva por 5 puntos sobre las N bandas: graves, bajo, medios, alto, agudos (-1..1)
    private static final float[][] CURVES = {
            {0.6f, 0.3f, -0.1f, 0.3f, 0.5f},   // Cine (grave + claridad)
            {-0.4f, -0.1f, 0.5f, 0.4f, -0.1f}, // Voz (realza voz, atenúa grave)
            {0.4f, 0.2f, 0.0f, 0.2f, 0.4f},    // Música
            {0.3f, 0.1f, 0.2f, 0.4f, 0.3f},    // Deportes
            {-0.3f, -0.1f, 0.4f, 0.2f, -0.2f}, // Noche (suaviza graves)
            {0.0f, 0.0f, 0.0f, 0.0f, 0.0f},    // Plano
    };
    /**
     * BASS and VIRT are effect strengths from 0 to 1000. LOUD is a target gain in millibels. All
     * three use the same index as PRESETS.
     */
    private static final int[] BASS = {600, 0, 400, 300, 0, 0};
    private static final int[] VIRT = {900, 300, 500, 700, 200, 0};
    private static final int[] LOUD = {600, 400, 0, 400, 800, 0};

    private final Store store;
    private Equalizer eq;
    private BassBoost bass;
    private Virtualizer virt;
    private LoudnessEnhancer loud;

    public SoundFx(Store store) { this.store = store; }

    /** Conecta los efectos a la sesión del reproductor. */
    public void attach(int sessionId) {
        // Any previous effects are freed before new ones are attached. A session of 0 leaves every
        // effect null.
        release();
        if (sessionId == 0) return;
        // Each effect is created separately, so a failure leaves only that one null. The others
        // still work.
        try { eq = new Equalizer(0, sessionId); } catch (Throwable t) { eq = null; }
        try { bass = new BassBoost(0, sessionId); } catch (Throwable t) { bass = null; }
        try { virt = new Virtualizer(0, sessionId); } catch (Throwable t) { virt = null; }
        try { loud = new LoudnessEnhancer(sessionId); } catch (Throwable t) { loud = null; }
        // The stored state is applied to the new session right away.
        apply();
    }

    public void release() {
        try { if (eq != null) eq.release(); } catch (Throwable t) {}
        try { if (bass != null) bass.release(); } catch (Throwable t) {}
        try { if (virt != null) virt.release(); } catch (Throwable t) {}
        try { if (loud != null) loud.release(); } catch (Throwable t) {}
        eq = null; bass = null; virt = null; loud = null;
    }

    public int bands() {
        try { return eq != null ? eq.getNumberOfBands() : 0; } catch (Throwable t) { return 0; }
    }

    public int minLevel() {
        try { return eq != null ? eq.getBandLevelRange()[0] : 0; } catch (Throwable t) { return 0; }
    }

    public int maxLevel() {
        try { return eq != null ? eq.getBandLevelRange()[1] : 0; } catch (Throwable t) { return 0; }
    }

    public int freqHz(int band) {
        try {
            // For example, a center frequency of 60000 mHz gives 60 Hz.
            return eq != null ? eq.getCenterFreq((short) band) / 1000 : 0; // milihercios -> Hz
        } catch (Throwable t) { return 0; }
    }

    /** Niveles guardados (o planos) para editar en la UI. */
    public int[] levels() {
        int n = bands();
        int[] l = new int[n];
        String[] p = store.getStr("fx_eq", "").split(",");
        // If the number of stored values differs from the current band count, all levels stay at 0
        // (flat). Any entry that fails to parse also stays 0.
        if (p.length == n) for (int i = 0; i < n; i++) {
            try { l[i] = Integer.parseInt(p[i].trim()); } catch (Exception ignore) {}
        }
        return l;
    }

    public void saveLevels(int[] l) {
        StringBuilder sb = new StringBuilder();
        // Stored as comma-separated millibels, for example "300,0,-200".
        for (int i = 0; i < l.length; i++) { if (i > 0) sb.append(','); sb.append(l[i]); }
        store.putStr("fx_eq", sb.toString());
    }

    /** Aplica una curva suave sobre las N bandas y fija graves/envolvente/volumen. */
    public void applyPreset(int idx) {
        int n = bands(), min = minLevel(), max = maxLevel();
        float[] c = CURVES[idx];
        int[] l = new int[n];
        for (int b = 0; b < n; b++) {
            // interpolar los 5 puntos de curva sobre las n bandas
            float pos = (n <= 1) ? 0f : b * 4f / (n - 1);
            // hi is capped at 4 so the last band, where lo is 4, stays inside the curve.
            int lo = (int) Math.floor(pos); int hi = Math.min(4, lo + 1);
            float t = pos - lo;
            float v = c[lo] * (1 - t) + c[hi] * t;
            // Boosts scale against max and cuts against -min, so uneven ranges still work. With v
            // of 0.6 and max of 1500, the result is 0.6 × 1500 × 0.6 = 540.
            float range = (v >= 0) ? max : -min;
            int mb = Math.round(v * range * 0.6f); // atenuado al 60 % del rango
            l[b] = Math.max(min, Math.min(max, mb));
        }
        saveLevels(l);
        store.putInt("fx_bass", BASS[idx]);
        store.putInt("fx_virt", VIRT[idx]);
        store.putInt("fx_loud", LOUD[idx]);
        // Choosing a preset also turns the enhancements on.
        store.putBool("fx_on", true);
        apply();
    }

    /** Aplica el estado guardado a los efectos. */
    public void apply() {
        boolean on = store.getBool("fx_on", false);
        // Each effect has its own try block, so a failure in one does not stop the rest from being
        // applied.
        try {
            if (eq != null) {
                int[] l = levels();
                for (int i = 0; i < l.length; i++) eq.setBandLevel((short) i, (short) l[i]);
                eq.setEnabled(on);
            }
        } catch (Throwable ignore) {}
        try {
            if (bass != null && bass.getStrengthSupported()) {
                int s = store.getInt("fx_bass", 0);
                // The effect runs only when the switch is on and the strength is above 0. A slider
                // at zero turns the effect off.
                bass.setStrength((short) s); bass.setEnabled(on && s > 0);
            }
        } catch (Throwable ignore) {}
        try {
            if (virt != null && virt.getStrengthSupported()) {
                int s = store.getInt("fx_virt", 0);
                virt.setStrength((short) s); virt.setEnabled(on && s > 0);
            }
        } catch (Throwable ignore) {}
        try {
            if (loud != null) {
                int g = store.getInt("fx_loud", 0);
                loud.setTargetGain(g); loud.setEnabled(on && g > 0);
            }
        } catch (Throwable ignore) {}
    }
}
