/*
 * Plays channels in the mini player of the main screen against the HLS streams served by
 * StubServer, with Decoders.install run before every test. It checks the title line, stepping with
 * buttons and media keys, pause and close, skipping failed channels, blocking of ad segments, the
 * quality dialog, background behaviour, the playback notification with its service and the sleep
 * timer. The helpers player, ready, playing and title are package-visible and ScreensTest reuses
 * them. Most waits poll for up to 20000 because the player loads the streams asynchronously.
 */
package com.zenvotor.reproductorm3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.Decoders;
import stubs.StubServer;

/** Playback in the mini player, against the stream stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaybackTest {
    /**
     * The first two channels use master.m3u8, which the quality test expects to offer 720p and
     * 360p; the third uses single.m3u8 with only 360p.
     */
    static final String TV = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"Cine\",Cine Latino\nhttp://tv.example/hls/master.m3u8?c=1\n"
            + "#EXTINF:-1 group-title=\"Noticias\",Noticias 24\nhttp://tv.example/hls/master.m3u8?c=2\n"
            + "#EXTINF:-1 group-title=\"Deportes\",Deportes Uno\nhttp://tv.example/hls/single.m3u8?c=3\n";

    @Before public void fresh() throws Exception {
        Ui.newProcess();
        StubServer.start();
        Decoders.install();
    }

    /**
     * Reads the ExoPlayer attached to the PlayerView in the window; the cast fails if any other
     * Player is attached.
     */
    static ExoPlayer player(Activity a) {
        return (ExoPlayer) Ui.find(a.getWindow().getDecorView(), PlayerView.class).getPlayer();
    }

    /**
     * Returns false rather than failing when the player is not ready within 20000, so callers wrap
     * it in assertTrue.
     */
    static boolean ready(ExoPlayer p) {
        return Ui.until(() -> p.getPlaybackState() == Player.STATE_READY, 20000);
    }

    /** Starts the app with the list and plays its first row until the player is ready. */
    static MainActivity playing(String list) throws Exception {
        MainActivity a = Ui.launchWith(list);
        Ui.tapRow(a, 0);
        assertTrue(ready(player(a)));
        return a;
    }

    /**
     * The title is the view placed just before the PlayerView in its parent, so this breaks if
     * that order changes.
     */
    static String title(MainActivity a) {
        View v = Ui.find(a.getWindow().getDecorView(), PlayerView.class);
        ViewGroup box = (ViewGroup) v.getParent();
        return ((TextView) box.getChildAt(box.indexOfChild(v) - 1)).getText().toString();
    }

    @Test public void playStepsPausesAndCloses() throws Exception {
        MainActivity a = playing(TV);
        ExoPlayer p = player(a);
        View box = (View) Ui.find(a.getWindow().getDecorView(), PlayerView.class).getParent();
        assertEquals(View.VISIBLE, box.getVisibility());
        // On loopback the automatic choice climbs to the higher variant.
        assertTrue(Ui.until(() -> p.getVideoFormat() != null
                && p.getVideoFormat().height == 720, 10000));
        // Under automatic quality the title adds "Auto" and the height, as in "Cine Latino  ·
        // Auto 720p".
        assertEquals("Cine Latino  ·  Auto 720p", title(a));
        // Every request logged by StubServer must end with a space and MainActivity.UA.
        for (String r : StubServer.requests()) assertTrue(r, r.endsWith(" " + MainActivity.UA));
        assertEquals("Cine Latino", new Store(a).recents().get(0).name);

        Ui.click(a, "▶");
        assertTrue(title(a).startsWith("Noticias 24"));
        Ui.click(a, "◀");
        assertTrue(title(a).startsWith("Cine Latino"));
        // From the first channel, the previous key wraps to the last one, Deportes Uno, and next
        // then wraps back to the first.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertTrue(title(a).startsWith("Deportes Uno"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(title(a).startsWith("Cine Latino"));
        // Waiting for READY first makes the two play/pause keys act on a loaded player, turning
        // playWhenReady off and then on.
        assertTrue(ready(p));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(p.getPlayWhenReady());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(p.getPlayWhenReady());

        // Closing hides the mini player box and leaves the player IDLE.
        Ui.click(a, "✕");
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    }

    @Test public void saltarCaidosSkipsADeadChannelOrShowsItsError() throws Exception {
        // A dead channel "Caído" is placed first so that tapping row 0 starts with it.
        String list = "#EXTINF:-1,Caído\nhttp://tv.example/hls/caido.m3u8\n" + TV;
        MainActivity a = Ui.launchWith(list);
        Ui.tapRow(a, 0);
        // By default the failure is announced and playback moves on to the next entry, Cine
        // Latino.
        assertTrue(Ui.toastIs("No cargó \"Caído\". Probando el siguiente..."));
        assertTrue(Ui.until(() -> title(a).startsWith("Cine Latino"), 5000));
        assertTrue(ready(player(a)));

        // With skipping turned off, the same tap shows the player's error code and the title stays
        // on the dead channel.
        Ui.click(a, "Saltar caídos: ON");
        Ui.tapRow(a, 0);
        assertTrue(Ui.toastIs("No se pudo reproducir (ERROR_CODE_IO_BAD_HTTP_STATUS)"));
        assertEquals("Caído", title(a));
    }

    @Test public void anunciosBlocksASegmentFromAnAdHost() throws Exception {
        MainActivity a = Ui.launchWith("#EXTINF:-1,Con anuncio\nhttp://tv.example/hls/ad.m3u8\n");
        Ui.tapRow(a, 0);
        // The toast must end with the blocked host, and playback then fails with an IO error code.
        assertTrue(Ui.until(() -> String.valueOf(Ui.toast()).endsWith(" - Anuncio bloqueado: ads.tv.example"), 20000));
        assertTrue(Ui.toast().startsWith("No se pudo reproducir (ERROR_CODE_IO_"));
        // No request logged by StubServer may start with the ad host's path, so the segment was
        // stopped before it was fetched.
        for (String r : StubServer.requests()) assertFalse(r, r.startsWith("/ads.tv.example"));
    }

    @Test public void calidadListsTheVariantsAndFixesOne() throws Exception {
        MainActivity a = playing(TV);
        ExoPlayer p = player(a);
        Ui.click(a, "Calidad");
        ListAdapter items = Ui.find(Ui.dialog().getWindow().getDecorView(),
                ListView.class).getAdapter();
        // The dialog lists "Automática (recomendada)" first, then each variant as height and
        // bitrate, highest first.
        assertEquals(Arrays.asList("Automática (recomendada)", "720p (650 kbps)", "360p (350 kbps)"),
                Arrays.asList(items.getItem(0), items.getItem(1), items.getItem(2)));
        Ui.choose("360p (350 kbps)");
        assertTrue(showsFixed(a, p, 360));
        Ui.click(a, "Calidad");
        Ui.choose("720p (650 kbps)");
        assertTrue(showsFixed(a, p, 720));

        Ui.click(a, "Calidad");
        Ui.choose("Automática (recomendada)");
        // Going back to automatic must remove every track selection override.
        assertTrue(p.getTrackSelectionParameters().overrides.isEmpty());

        // Row 2 plays single.m3u8; the wait for a selected video track only delays the dialog, its
        // result is not checked.
        Ui.tapRow(a, 2);
        assertTrue(ready(p));
        Ui.until(() -> p.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO), 5000);
        Ui.click(a, "Calidad");
        // With a single variant the dialog shows a message naming the one quality instead of a
        // list.
        assertTrue(shadowOf(Ui.dialog()).getMessage().toString()
                .startsWith("Esta transmisión solo ofrece una calidad: 360p (350 kbps)."));
    }

    /** Waits until the player renders the height and the title names it as a fixed quality. */
    private static boolean showsFixed(MainActivity a, ExoPlayer p, int height) {
        // Both the rendered height and a title without "Auto" must match, since the selection is
        // applied before the format changes.
        return Ui.until(() -> p.getVideoFormat() != null && p.getVideoFormat().height == height
                && title(a).equals("Cine Latino  ·  " + height + "p"), 20000);
    }

    @Test public void segundoPlanoKeepsAudioWithoutVideoOrPauses() throws Exception {
        MainActivity a = playing(TV);
        ExoPlayer p = player(a);
        // With background play on by default, stopping the activity disables only the video track
        // and keeps playWhenReady on; resuming enables video again.
        Ui.controller.pause().stop();
        assertTrue(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
        assertTrue(p.getPlayWhenReady());
        Ui.controller.restart().resume();
        assertFalse(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));

        // After turning background play off, stopping the activity pauses playback instead.
        Ui.click(a, "Segundo plano: ON");
        Ui.controller.pause().stop();
        assertFalse(p.getPlayWhenReady());
    }

    @Test public void notificationNamesTheChannelChangesItAndKeepsTheServiceAlive() throws Exception {
        // POST_NOTIFICATIONS is granted first so the app is allowed to post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = playing(TV);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Exactly one notification on channel "reproduccion", with the channel name as title and
        // its group as text.
        assertTrue(Ui.until(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("reproduccion", n.getChannelId());
        assertEquals("Cine Latino", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cine", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), start.getComponent().getClassName());
        // Building the started KeepAliveService with the same intent and running startCommand must
        // put up a foreground notification with the same title.
        Service s = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1).get();
        assertEquals("Cine Latino", shadowOf(s).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        List<Notification.Action> actions = Arrays.asList(n.actions);
        // The last notification action steps to the next channel and the first steps back, as the
        // title changes show.
        actions.get(actions.size() - 1).actionIntent.send();
        assertTrue(Ui.until(() -> title(a).startsWith("Noticias 24"), 5000));
        actions.get(0).actionIntent.send();
        assertTrue(Ui.until(() -> title(a).startsWith("Cine Latino"), 5000));

        // Closing the player removes the notification and stops KeepAliveService.
        Ui.click(a, "✕");
        assertTrue(Ui.until(() -> shadowOf(nm).getAllNotifications().isEmpty(), 5000));
        assertEquals(KeepAliveService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    @Test public void dormirPausesWhenTheTimeIsUp() throws Exception {
        MainActivity a = playing(TV);
        Ui.click(a, "Dormir: Apagado");
        Ui.choose("15 min");
        Ui.find(a, TextView.class, "Dormir: 15 min");
        // After choosing 15 min the label reads "Dormir: 15 min"; running the main looper 15
        // minutes ahead fires the timer, which pauses the player and shows its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals("Temporizador: reproducción detenida", Ui.toast());
        assertFalse(player(a).getPlayWhenReady());
    }
}
