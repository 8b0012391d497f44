package com.zenvotor.reproductorm3u;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

/**
 * Temporizador para dormir. Guarda el momento de fin en el Store;
 * cada ventana del reproductor lo re-programa contra su Handler al crearse.
 */
public final class SleepTimer {

    /**
     * The end time is stored as text. A missing or unparsable value reads as 0, which means off.
     */
    private static final String KEY = "sleep_at";
    private static final int[] MINUTES = {15, 30, 45, 60, 90, 120};

    private SleepTimer() {}

    /** Momento (epoch ms) en que se apagara; 0 = apagado/no configurado */
    public static long endAt(Store store) {
        try {
            return Long.parseLong(store.getStr(KEY, "0"));
        } catch (Exception e) {
            return 0L;
        }
    }

    public static long remainingMs(Store store) {
        // An expired end time clamps to 0 and reads as off.
        return Math.max(0L, endAt(store) - System.currentTimeMillis());
    }

    /** Etiqueta humana: "45 min", "1 h 20 min", "Apagado" */
    public static String label(Store store) {
        long ms = remainingMs(store);
        if (ms <= 0) return "Apagado";
        // 61 s rounds to 2 min. 5,370,000 ms gives 90 min, shown as "1 h 30 min".
        long min = (ms + 59_999) / 60_000; // redondear hacia arriba
        if (min < 60) return min + " min";
        long h = min / 60;
        long m = min % 60;
        return m == 0 ? (h + (h == 1 ? " hora" : " horas")) : (h + " h " + m + " min");
    }

    public static void set(Store store, int minutes) {
        // 60_000L keeps the multiplication in long.
        store.putStr(KEY, String.valueOf(System.currentTimeMillis() + minutes * 60_000L));
    }

    public static void cancel(Store store) {
        store.putStr(KEY, "0");
    }

    /** Re-programa el corte en el Handler de la ventana actual (sin tiempo restante solo se borra). */
    public static void schedule(Handler handler, Store store, Runnable sleepRun) {
        // Clears everything on the handler, so it must be dedicated to this timer. set and cancel
        // only write the store, and a running post stays until schedule is called again.
        handler.removeCallbacksAndMessages(null);
        long ms = remainingMs(store);
        if (ms > 0) handler.postDelayed(sleepRun, ms);
    }

    /** Diálogo único: opciones + Apagado. El título muestra lo que falta. */
    public static void showDialog(Activity activity, Store store, Runnable onChanged) {
        String[] items = new String[MINUTES.length + 1];
        items[0] = "Apagado";
        for (int i = 0; i < MINUTES.length; i++) {
            items[i + 1] = minutes(MINUTES[i]);
        }
        String title = remainingMs(store) > 0
                ? "Dormir: quedan " + label(store)
                : "Temporizador para dormir";
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, (d, which) -> {
                    if (which == 0) cancel(store);
                    else set(store, MINUTES[which - 1]);
                    if (onChanged != null) onChanged.run();
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private static String minutes(long m) {
        if (m < 60) return m + " min";
        long h = m / 60, r = m % 60;
        return r == 0 ? (h + (h == 1 ? " hora" : " horas")) : (h + " h " + r + " min");
    }
}
