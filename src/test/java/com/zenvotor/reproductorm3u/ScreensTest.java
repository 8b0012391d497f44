/*
 * Covers the full-screen PlayerActivity reached through "Ampliar", the sound and eye-comfort
 * dialogs and the television layout. The ampliar helper turns the intent the main screen starts
 * into a running PlayerActivity, so a channel must already be playing. seekBars collects the
 * sliders of a dialog in layout order, and drag moves one as a finger would. veil finds the
 * eye-comfort overlay by its tag, and the assertions read its visibility and color.
 */
package com.zenvotor.reproductorm3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Decoders;
import stubs.StubServer;

/** The full-screen player, the sound and eye-comfort dialogs and the TV layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScreensTest {
    /**
     * A single channel whose stream is expected to trip the ad blocker; the drawer test appends it
     * to TV as the third entry.
     */
    static final String AD = "#EXTINF:-1,Con anuncio\nhttp://tv.example/hls/ad.m3u8\n";

    @Before public void fresh() throws Exception {
        Ui.newProcess();
        StubServer.start();
        Decoders.install();
    }

    /** Ampliar from a playing mini player, then PlayerActivity started with the intent it sent. */
    private static ActivityController<PlayerActivity> ampliar(MainActivity a) {
        // Ampliar must pause the mini player and start PlayerActivity; Robolectric builds that
        // activity from the same intent and setup() takes it through create, start and resume.
        Ui.click(a, "Ampliar");
        assertFalse(PlaybackTest.player(a).getPlayWhenReady());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, i).setup();
    }

    @Test public void ampliarPlaysTheChannelFullScreenWithItsPanel() throws Exception {
        ActivityController<PlayerActivity> c = ampliar(PlaybackTest.playing(PlaybackTest.TV));
        PlayerActivity f = c.get();
        ExoPlayer p = PlaybackTest.player(f);
        assertTrue(PlaybackTest.ready(p));
        // The full screen plays the URL of the first channel, carried in the intent.
        assertEquals("http://tv.example/hls/master.m3u8?c=1", p.getCurrentMediaItem().localConfiguration.uri.toString());
        Ui.find(f, TextView.class, "Cine Latino");

        // The favorite button flips its label, and the Store change is visible through a new
        // Store.
        Ui.click(f, "☆ Favorito");
        assertTrue(new Store(f).isFav("http://tv.example/hls/master.m3u8?c=1"));
        Ui.click(f, "★ Quitar favorito");
        Ui.click(f, "Anuncios: bloqueo ON");
        // Toggling ad blocking warns that it applies only to what loads next, and the label flips
        // to OFF.
        assertEquals("El cambio vale para lo que se cargue desde ahora", Ui.toast());
        Ui.find(f, TextView.class, "Anuncios: bloqueo OFF");
        Ui.click(f, "Calidad");
        // Quality offers 3 items: automatic plus the two variants of master.m3u8.
        assertEquals(3, Ui.find(Ui.dialog().getWindow().getDecorView(), ListView.class).getAdapter().getCount());
        Ui.dialog().dismiss();
        Ui.click(f, "Descanso visual");
        Ui.find(Ui.dialog().getWindow().getDecorView(), TextView.class, "Intensidad");
        Ui.dialog().dismiss();
        Ui.click(f, "Sonido");
        Ui.find(Ui.dialog().getWindow().getDecorView(), Switch.class, "Sonido mejorado");
        Ui.dialog().dismiss();
        Ui.click(f, "★ Lista");
        // With no favorites the drawer does not open and a toast says how to add one.
        assertEquals("Aún no tienes favoritos. Usa ☆ Favorito para agregar este canal.", Ui.toast());

        // The control panel is the grandparent of "★ Lista"; it hides after 5 idle seconds and a
        // tap on the player shows it again.
        View panel = (View) Ui.find(f, TextView.class, "★ Lista").getParent().getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, panel.getVisibility());
        Ui.find(f.getWindow().getDecorView(), PlayerView.class).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // After switching to landscape the same instance must remain, so the screen is not
        // recreated, and the panel's left padding becomes 48dp in pixels.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertSame(f, c.get());
        assertEquals((int) (48 * f.getResources().getDisplayMetrics().density), panel.getPaddingLeft());
    }

    @Test public void favoritesDrawerSwitchesChannelAndTheSleepTimerClosesTheScreen() throws Exception {
        MainActivity a = PlaybackTest.playing(PlaybackTest.TV + AD);
        Store s = new Store(a);
        // Every channel except Deportes Uno becomes a favorite: Cine Latino, Noticias 24 and Con
        // anuncio.
        for (Channel c : M3uParser.parse(s.listFile())) if (!c.name.startsWith("Deportes")) s.toggleFav(c);
        // The timer is set on the main screen before Ampliar, so it must carry over into the full
        // screen and close it at the end.
        Ui.click(a, "Dormir");
        Ui.choose("15 min");
        PlayerActivity f = ampliar(a).get();
        ExoPlayer p = PlaybackTest.player(f);

        Ui.click(f, "★ Lista");
        ListView drawer = Ui.find(f.getWindow().getDecorView(), ListView.class);
        // The drawer marks the playing channel with "▶ ".
        assertEquals("▶ Cine Latino", drawer.getAdapter().getItem(0));
        // Choosing position 1 plays Noticias 24 and records it first in recents; position 2 is the
        // ad channel, which must end in the blocked-host toast.
        drawer.performItemClick(null, 1, 1);
        assertTrue(PlaybackTest.ready(p));
        Ui.find(f, TextView.class, "Noticias 24");
        assertEquals("Noticias 24", s.recents().get(0).name);
        Ui.click(f, "★ Lista");
        drawer.performItemClick(null, 2, 2);
        assertTrue(Ui.until(() -> String.valueOf(Ui.toast()).endsWith("Anuncio bloqueado: ads.tv.example"), 20000));

        // When 15 minutes pass, the timer pauses the player and finishes PlayerActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("Temporizador: reproducción detenida", Ui.toast());
        assertFalse(p.getPlayWhenReady());
        assertTrue(f.isFinishing());
    }

    /**
     * A depth-first walk, so index 0 is the first slider in layout order.
     */
    private static List<SeekBar> seekBars(View root, List<SeekBar> out) {
        if (root instanceof SeekBar) out.add((SeekBar) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) seekBars(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    /** Moves the slider as a finger does. */
    private static void drag(SeekBar b, int value) {
        // setProgress alone does not mark the change as coming from the user, so the listener is
        // called by hand with fromUser true.
        b.setProgress(value);
        shadowOf(b).getOnSeekBarChangeListener().onProgressChanged(b, value, true);
    }

    @Test public void sonidoPresetsSlidersAndSwitch() throws Exception {
        MainActivity a = PlaybackTest.playing(PlaybackTest.TV);
        Store s = new Store(a);
        Ui.click(a, "Sonido");
        View d = Ui.dialog().getWindow().getDecorView();
        Switch sw = Ui.find(d, Switch.class, "Sonido mejorado");
        // The switch starts off, every name in SoundFx.PRESETS is shown, and the dialog holds
        // either the equalizer or the notice that it is unavailable.
        assertFalse(sw.isChecked());
        for (String preset : SoundFx.PRESETS) Ui.find(d, TextView.class, preset);
        assertTrue(Ui.find(d, TextView.class, "El ecualizador no está disponible") != null
                || Ui.find(d, SoundDialog.EqView.class) != null);
        List<SeekBar> bars = seekBars(d, new ArrayList<>());
        assertEquals(3, bars.size());
        // Of the three sliders the first is disabled while enhanced sound is off.
        assertFalse(bars.get(0).isEnabled());

        Ui.click(a, "Sonido");
        // Choosing the "Cine" preset in a new dialog turns enhanced sound on and sets the first
        // two sliders to 900 and 600.
        Ui.find(Ui.dialog().getWindow().getDecorView(), TextView.class, "Cine").performClick();
        Ui.idle();
        assertTrue(s.getBool("fx_on", false));
        View again = Ui.dialog().getWindow().getDecorView();
        assertTrue(Ui.find(again, Switch.class, "Sonido mejorado").isChecked());
        bars = seekBars(again, new ArrayList<>());
        assertEquals(900, bars.get(0).getProgress());
        assertEquals(600, bars.get(1).getProgress());
        assertTrue(bars.get(2).isEnabled());

        // The third slider at 500 is saved as fx_loud and the label reads "Volumen extra: 33%".
        drag(bars.get(2), 500);
        assertEquals(500, s.getInt("fx_loud", 0));
        Ui.find(again, TextView.class, "Volumen extra: 33%");
        // Unchecking the switch saves fx_on as false and disables the third slider again.
        Ui.find(again, Switch.class, "Sonido mejorado").setChecked(false);
        assertFalse(s.getBool("fx_on", true));
        assertFalse(bars.get(2).isEnabled());
    }

    private static View veil(Activity a) {
        return a.findViewById(android.R.id.content).findViewWithTag("eye_overlay");
    }

    /**
     * The veil starts hidden; the intensity slider at 50 shows it with alpha 77, and the tone
     * slider at 0 changes the color from 255, 140, 0 to 255, 190, 60 with the same alpha.
     */
    @Test public void descansoVisualVeilFollowsIntensityAndToneAndStays() throws Exception {
        MainActivity a = Ui.launch();
        assertEquals(View.GONE, veil(a).getVisibility());
        Ui.click(a, "Descanso visual: Apagado");
        AlertDialog d = Ui.dialog();
        List<SeekBar> bars = seekBars(d.getWindow().getDecorView(), new ArrayList<>());
        drag(bars.get(0), 50);
        assertEquals(View.VISIBLE, veil(a).getVisibility());
        assertEquals(Color.argb(77, 255, 140, 0), ((ColorDrawable) veil(a).getBackground()).getColor());
        drag(bars.get(1), 0);
        assertEquals(Color.argb(77, 255, 190, 60), ((ColorDrawable) veil(a).getBackground()).getColor());
        d.dismiss();
        Ui.idle();
        Ui.find(a, TextView.class, "Descanso visual: 50%");

        // Intensity is kept across the restart, so the veil is visible at once.
        MainActivity again = Ui.restart();
        assertEquals(View.VISIBLE, veil(again).getVisibility());
        Ui.click(again, "Descanso visual: 50%");
        // The neutral button turns the veil off and sets EyeComfort.tone back to 0.
        Ui.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertEquals(View.GONE, veil(again).getVisibility());
        assertEquals(0, EyeComfort.tone(new Store(again)));
        Ui.find(again, TextView.class, "Descanso visual: Apagado");
    }

    /**
     * Under the television qualifier the list column comes after the player column in the same
     * row, so the player is on the left.
     */
    @Test @Config(qualifiers = "television")
    public void tvPutsThePlayerLeftAndBackLeavesFullScreenFirst() throws Exception {
        MainActivity a = Ui.launchWith(PlaybackTest.TV);
        TextView prompt = Ui.find(a, TextView.class, "Elige un canal de la lista");
        View list = Ui.list(a);
        ViewGroup row = (ViewGroup) ((View) list.getParent()).getParent();
        assertTrue(row.indexOfChild((View) list.getParent()) > row.indexOfChild(
                (View) ((View) Ui.find(a.getWindow().getDecorView(), PlayerView.class).getParent()).getParent()));
        Ui.tapRow(a, 0);
        assertTrue(PlaybackTest.ready(PlaybackTest.player(a)));
        View right = (View) list.getParent();
        // Full screen hides the list column and the prompt; the first back only leaves full
        // screen, the second finishes the activity.
        Ui.click(a, "Pantalla completa");
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.GONE, prompt.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, right.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
