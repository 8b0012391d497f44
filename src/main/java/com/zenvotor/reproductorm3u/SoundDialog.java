/*
 * Builds the sound settings dialog on top of Store and SoundFx: a master switch, preset buttons, a
 * drawn equalizer and three strength sliders. Each control writes its value to Store first and
 * then calls fx.apply(), which reads the stored state back and pushes it to the audio effects.
 * Controls that depend on the switch are collected in one list so they can be enabled or disabled
 * together. Choosing a preset rewrites the stored values and rebuilds the whole dialog so every
 * control shows the new numbers. EqView edits the band level array in place and reports each
 * change so the array can be saved.
 */
package com.zenvotor.reproductorm3u;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel de sonido: interruptor global de mejoras, presets de un toque,
 * ecualizador VISUAL (barras arrastrables, no decenas de sliders)
 * y controles simples de graves / envolvente / volumen extra.
 *
 * No es Dolby real: solo suma EFECTOS al motor de audio de Android
 * (Equalizer/BassBoost/Virtualizer/Loudness).
 */
public class SoundDialog {

    /**
     * Adapter that leaves the start and stop tracking callbacks empty, so listeners below only
     * need to write onProgressChanged.
     */
    private abstract static class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        public void onStartTrackingTouch(SeekBar s) {}
        public void onStopTrackingTouch(SeekBar s) {}
    }

    private static TextView label(Context c, String t) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextColor(0xFFFFFFFF);
        v.setTextSize(13);
        // The 10 dp top gap is converted to pixels with the screen density, e.g. 10 * 2.0 gives 20
        // px on a density 2 screen.
        int p = (int) (10 * c.getResources().getDisplayMetrics().density);
        v.setPadding(0, p, 0, 0);
        return v;
    }

    /**
     * Short band label from a frequency in Hz: whole kilohertz drop the decimal (14000 gives
     * "14k"), others keep one decimal through integer division then a float divide (1500 gives 15
     * / 10f = 1.5, so "1.5k"), and values under 1000 stay as plain Hz ("60").
     */
    private static String freqName(int hz) {
        if (hz >= 1000) {
            return (hz % 1000 == 0 ? String.valueOf(hz / 1000) : String.valueOf(hz / 100 / 10f)) + "k";
        }
        return String.valueOf(hz);
    }

    /**
     * Adds a titled slider bound to one int key in Store; the label shows the value as a whole
     * percent of max using integer division, e.g. 750 of 1500 shows 50%.
     */
    private static void addSlider(final Context c, LinearLayout box,
                                  final List<View> controls, final Store s, final SoundFx fx,
                                  final String title, final String key, final int max) {
        final TextView lab = label(c, title + ": " + (s.getInt(key, 0) * 100 / max) + "%");
        SeekBar sb = new SeekBar(c);
        sb.setMax(max);
        sb.setProgress(s.getInt(key, 0));
        sb.setOnSeekBarChangeListener(new SimpleSeek() {
            public void onProgressChanged(SeekBar x, int v, boolean user) {
                // Only user drags are saved and applied; progress changes made by code are
                // ignored.
                if (!user) return;
                s.putInt(key, v);
                fx.apply();
                lab.setText(title + ": " + (v * 100 / max) + "%");
            }
        });
        box.addView(lab);
        box.addView(sb);
        // Registered in the shared list so the master switch can enable or disable it.
        controls.add(sb);
    }

    public static void show(final Activity act, final Store s, final SoundFx fx) {
        float d = act.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (16 * d), (int) (8 * d), (int) (16 * d), (int) (8 * d));

        final List<View> controls = new ArrayList<View>();
        // One-element holder so the preset click listeners, created before the dialog exists, can
        // reach and dismiss it later.
        final AlertDialog[] dlgRef = new AlertDialog[1];
        final Switch sw = new Switch(act);
        sw.setText("Sonido mejorado");
        sw.setTextColor(0xFFFFFFFF);
        // The switch starts from the stored "fx_on" flag, which defaults to off.
        sw.setChecked(s.getBool("fx_on", false));
        box.addView(sw);

        // --- Presets en filas de 3 ---
        box.addView(label(act, "Modo"));
        // Buttons are laid out three per row; a new horizontal row starts whenever the index is a
        // multiple of 3, so six presets fill two rows.
        int per = 3;
        LinearLayout row = null;
        for (int i = 0; i < SoundFx.PRESETS.length; i++) {
            if (i % per == 0) {
                row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                box.addView(row);
            }
            final int idx = i;
            Button bt = new Button(act);
            bt.setText(SoundFx.PRESETS[i]);
            bt.setTextSize(12);
            bt.setAllCaps(false);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // applyPreset stores new levels, strengths and turns "fx_on" on, so the dialog
                    // is closed and rebuilt to show those values instead of updating each control.
                    fx.applyPreset(idx);
                    if (dlgRef[0] != null) dlgRef[0].dismiss();
                    show(act, s, fx); // reabrir ya con el preset aplicado
                }
            });
            // Zero width with weight 1 makes the buttons in a row share its width equally.
            row.addView(bt, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        // --- Ecualizador visual ---
        box.addView(label(act, "Ecualizador (arrastra cada columna)"));
        // bands() is 0 when no equalizer is attached or it fails, in which case only a notice is
        // shown.
        if (fx.bands() > 0) {
            final int n = fx.bands();
            // This array is shared with EqView, which changes its entries in place; the listener
            // saves the whole array rather than the single band it is told about.
            final int[] lv = fx.levels();
            final String[] names = new String[n];
            for (int i = 0; i < n; i++) names[i] = freqName(fx.freqHz(i));
            EqView eq = new EqView(act, n, fx.minLevel(), fx.maxLevel(), lv, names);
            eq.setEnabled(sw.isChecked());
            eq.setListener(new EqView.Listener() {
                public void onLevel(int band, int level) {
                    fx.saveLevels(lv);
                    fx.apply();
                }
            });
            box.addView(eq, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            controls.add(eq);
        } else {
            box.addView(label(act, "El ecualizador no está disponible en este teléfono."));
        }

        // --- Envolvente, graves y volumen extra ---
        addSlider(act, box, controls, s, fx, "Envolvente (surround)", "fx_virt", 1000);
        addSlider(act, box, controls, s, fx, "Graves", "fx_bass", 1000);
        addSlider(act, box, controls, s, fx, "Volumen extra", "fx_loud", 1500);

        TextView note = label(act, "Efecto envolvente tipo cine con los efectos de audio " +
                "de Android; se nota más con audífonos. No es Dolby real (tiene licencia). " +
                "Si el sonido satura, baja el volumen extra.");
        note.setTextSize(11);
        note.setTextColor(0xFF94A3B8);
        box.addView(note);

        // Controls follow the switch state at build time and again each time it is toggled.
        for (View v : controls) v.setEnabled(sw.isChecked());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                s.putBool("fx_on", on);
                fx.apply();
                // invalidate makes EqView repaint, since its bar and knob colors depend on
                // isEnabled().
                for (View v : controls) { v.setEnabled(on); v.invalidate(); }
            }
        });

        // The content sits in a ScrollView so the dialog can scroll when it is taller than the
        // screen.
        ScrollView sv = new ScrollView(act);
        sv.addView(box);
        // A null listener on the positive button just closes the dialog; settings are already
        // saved as they change.
        dlgRef[0] = new AlertDialog.Builder(act).setTitle("Sonido").setView(sv)
                .setPositiveButton("Cerrar", null).create();
        dlgRef[0].show();
    }

    /** Ecualizador dibujado: una COLUMNA por frecuencia, se arrastra el nodo. */
    static class EqView extends View {
        interface Listener { void onLevel(int band, int level); }

        /**
         * n is the band count, min and max the equalizer level range in millibels; lv holds one
         * level per band and is the caller's array, not a copy.
         */
        private final int n, min, max;
        private final int[] lv;
        private final String[] names;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Listener listener;
        /**
         * Index of the band being dragged, or -1 when no drag is in progress.
         */
        private int active = -1;
        private final float d;

        EqView(Context c, int n, int min, int max, int[] lv, String[] names) {
            super(c);
            this.n = n; this.min = min; this.max = max; this.lv = lv; this.names = names;
            d = c.getResources().getDisplayMetrics().density;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void setListener(Listener l) { listener = l; }

        @Override protected void onMeasure(int w, int h) {
            // Takes the full width offered and a fixed height of 230 dp.
            setMeasuredDimension(MeasureSpec.getSize(w), (int) (230 * d));
        }

        private float top() { return 8 * d; }
        /**
         * The bottom 34 dp are kept for the two text lines under each column.
         */
        private float bottom() { return getHeight() - 34 * d; }

        /**
         * Maps a level linearly onto the column, max at top() and min at bottom(); with a range of
         * -1500..1500, level 0 gives frac 0.5, the vertical middle.
         */
        private float yFor(int mb) {
            float frac = (float) (mb - min) / (max - min);
            return bottom() - (bottom() - top()) * frac;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Nothing is drawn with no bands or an empty range, which also avoids dividing by zero
            // in colW and yFor.
            if (n <= 0 || max <= min) return;
            float colW = (float) getWidth() / n;
            float zero = yFor(0);
            boolean on = isEnabled();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1E293B);
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 8 * d, 8 * d, paint);

            paint.setColor(0xFF475569);
            paint.setStrokeWidth(d);
            canvas.drawLine(0, zero, getWidth(), zero, paint);

            for (int i = 0; i < n; i++) {
                float cx = i * colW + colW / 2f;
                float y = yFor(lv[i]);

                paint.setColor(0xFF334155);
                canvas.drawRoundRect(new RectF(cx - 3 * d, top(), cx + 3 * d, bottom()),
                        3 * d, 3 * d, paint);

                paint.setColor(on ? 0xFF38BDF8 : 0xFF64748B);
                // The bar always runs from the zero line toward the level, so min and max order
                // the edges for both boosts and cuts.
                canvas.drawRect(cx - 3 * d, Math.min(y, zero), cx + 3 * d, Math.max(y, zero), paint);

                paint.setColor(on ? 0xFFFFFFFF : 0xFF94A3B8);
                canvas.drawCircle(cx, y, 9 * d, paint);

                paint.setColor(0xFFE2E8F0);
                paint.setTextSize(11 * d);
                canvas.drawText(names[i], cx, getHeight() - 18 * d, paint);

                paint.setColor(0xFF94A3B8);
                paint.setTextSize(10 * d);
                // Millibels to whole decibels, e.g. 600 shows "+6 dB", -300 shows "-3 dB" and 0
                // shows "0 dB".
                int db = Math.round(lv[i] / 100f);
                canvas.drawText((db > 0 ? "+" : "") + db + " dB", cx, getHeight() - 5 * d, paint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Touches are consumed even when disabled, so they do not reach views behind the
            // equalizer.
            if (!isEnabled() || n <= 0) return true;
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                // Stops the parent ScrollView from taking over vertical drags while a band is
                // being moved.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                int band = (int) (e.getX() / ((float) getWidth() / n));
                // The band is chosen only on ACTION_DOWN and clamped to 0..n-1, so a drag keeps
                // editing the same column even if the finger slides sideways.
                active = Math.max(0, Math.min(n - 1, band));
            }
            if ((a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE) && active >= 0) {
                // Finger height becomes a fraction of the range, 1 at top() and 0 at bottom();
                // e.g. with -1500..1500 and frac 0.62 the level is -1500 + 1860 = 360, which
                // rounds to 400.
                float frac = 1f - (e.getY() - top()) / (bottom() - top());
                frac = Math.max(0f, Math.min(1f, frac));
                int mb = min + Math.round((max - min) * frac);
                mb = Math.round(mb / 100f) * 100; // pasos de 1 dB
                // Clamped again because rounding to 100 can step past a range edge that is not a
                // multiple of 100, e.g. 1450 would round up to 1500.
                mb = Math.max(min, Math.min(max, mb));
                // The view is redrawn and the listener called only when the level actually
                // changes.
                if (mb != lv[active]) {
                    lv[active] = mb;
                    invalidate();
                    if (listener != null) listener.onLevel(active, mb);
                }
            }
            // Ends the drag and lets the parent scroll again.
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                active = -1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
    }
}
