/*
 * Plays one channel full screen with ExoPlayer, taking its name, group and url from the launching
 * intent's extras, in a layout built wholly in code: the video view, a top control panel with two
 * button rows, and a favorites drawer on the right. The panel hides itself HIDE_MS after being
 * shown, and a press inside it restarts that countdown. Buttons change settings held in the Store,
 * and updateButtons then relabels them from the Store and the player; player and analytics events
 * call updateButtons too. Picking a favorite in the drawer reuses the same player for the new
 * channel. The sleep timer is read from the Store once, at creation, and the player is paused in
 * onStop and released in onDestroy.
 */
package com.zenvotor.reproductorm3u;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends Activity {

    /**
     * Delay in milliseconds before the control panel hides itself; both setPanelVisible and
     * keepPanelAwhile post hidePanel with it.
     */
    private static final long HIDE_MS = 5000;
    private PlayerView playerView;
    /**
     * Set to null in onDestroy after release, which is why sleepRun and onStop check it before
     * pausing.
     */
    private ExoPlayer player;
    private SoundFx soundFx;
    private Store store;
    private Channel channel;
    private LinearLayout panel;
    private Button btnFav, btnAds, btnQuality, btnEye;
    private LinearLayout drawer;
    private ListView drawerList;
    private TextView titleView;
    /**
     * Kept in the same order as the drawer's adapter rows, so a clicked row position indexes
     * straight into this list.
     */
    private List<Channel> favList = new ArrayList<>();

    /**
     * Only hidePanel is ever posted to this handler, so clearing all of its callbacks just cancels
     * a pending hide.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable hidePanel = () -> setPanelVisible(false);
    private final Handler sleepHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by SleepTimer.schedule once the stored end time arrives: it pauses playback, tells
     * the user, and closes the activity.
     */
    private final Runnable sleepRun = () -> {
        if (player != null) player.pause();
        Toast.makeText(this, "Temporizador: reproducción detenida", Toast.LENGTH_LONG).show();
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Store(this);
        channel = new Channel(getIntent().getStringExtra("name"),
                getIntent().getStringExtra("group"),
                getIntent().getStringExtra("url"));

        // No apagar la pantalla mientras se ve
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ---- Vista base ----
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        playerView = new PlayerView(this);
        root.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // ---- Panel de controles (arriba) ----
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xCC000000);

        titleView = new TextView(this);
        titleView.setText(channel.name);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        titleView.setPadding(dp(12), dp(4), dp(12), dp(4));
        panel.addView(titleView);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        btnFav = new Button(this);
        btnFav.setTextSize(11);
        // Flips the favorite state of whatever channel is current, including one reached through
        // switchTo, then refreshes the button text.
        btnFav.setOnClickListener(v -> { store.toggleFav(channel); updateButtons(); });
        // Width 0 with weight 1 splits the row evenly among its buttons.
        bar.addView(btnFav, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        btnAds = new Button(this);
        btnAds.setTextSize(11);
        btnAds.setOnClickListener(v -> {
            // Only the stored flag changes; the toast warns that content already loading is
            // unaffected.
            store.setAdBlock(!store.adBlock());
            updateButtons();
            Toast.makeText(this, "El cambio vale para lo que se cargue desde ahora",
                    Toast.LENGTH_SHORT).show();
        });
        bar.addView(btnAds, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button btnSound = new Button(this);
        btnSound.setTextSize(12);
        btnSound.setText("Sonido");
        btnSound.setOnClickListener(v -> showSound());
        bar.addView(btnSound, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(bar);

        // Segunda fila: calidad + descanso visual + lista de favoritos
        LinearLayout bar2 = new LinearLayout(this);
        bar2.setOrientation(LinearLayout.HORIZONTAL);

        btnQuality = new Button(this);
        btnQuality.setTextSize(11);
        // QualityPicker.show does nothing while player is null and calls updateButtons only after
        // a quality is chosen, so the button then shows the new mode.
        btnQuality.setOnClickListener(v -> QualityPicker.show(this, player, this::updateButtons));
        bar2.addView(btnQuality, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        btnEye = new Button(this);
        btnEye.setTextSize(11);
        // The callback relabels btnEye after the dialog changes the setting.
        btnEye.setOnClickListener(v -> EyeComfort.showDialog(this, store, this::updateButtons));
        bar2.addView(btnEye, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button btnList = new Button(this);
        btnList.setTextSize(11);
        btnList.setText("★ Lista");
        btnList.setOnClickListener(v -> toggleDrawer());
        bar2.addView(btnList, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(bar2);

        root.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Tocar el video muestra/oculta los controles (se esconden solos tras 5 s)
        playerView.setOnClickListener(v -> {
            // An open drawer takes priority: the first tap only closes it, and the panel toggles
            // on a later tap.
            if (drawer.getVisibility() == View.VISIBLE) { drawer.setVisibility(View.GONE); return; }
            setPanelVisible(panel.getVisibility() != View.VISIBLE);
        });

        // ---- Panel lateral: lista de favoritos ----
        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(0xEE0F172A);
        drawer.setVisibility(View.GONE);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView h = new TextView(this);
        h.setText("Favoritos");
        h.setTextColor(0xFFFFFFFF);
        h.setTextSize(16);
        h.setPadding(dp(8), 0, 0, 0);
        head.addView(h, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(this);
        close.setText("✕");
        close.setOnClickListener(v -> drawer.setVisibility(View.GONE));
        head.addView(close, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        drawer.addView(head);

        drawerList = new ListView(this);
        drawerList.setOnItemClickListener((p, v, pos, id) -> {
            // The bounds check guards against a position that no longer fits favList.
            if (pos >= 0 && pos < favList.size()) switchTo(favList.get(pos));
        });
        // Height 0 with weight 1 makes the list fill the space left below the header row.
        drawer.addView(drawerList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Added after the panel, so the FrameLayout draws the 270 dp drawer on top of it along the
        // end edge.
        root.addView(drawer, new FrameLayout.LayoutParams(
                dp(270), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));

        setContentView(root);

        // Usar todo el alto en teléfonos con muesca
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Must run after panel and drawer exist, since applyOrientation pads both and calls
        // setPanelVisible.
        hideSystemBars();      // inmersivo: sin barras
        applyOrientation();    // márgenes según orientación
        EyeComfort.install(this, store);
        // Runs before the player is built; with a null player QualityPicker.label finds no format
        // and no override, so the button first reads "Calidad: Automática".
        updateButtons();

        // Temporizador para dormir
        SleepTimer.schedule(sleepHandler, store, sleepRun);

        // ---- Reproductor ----
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(MainActivity.UA)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);

        // El filtro de anuncios envuelve la fuente HTTP: ve las peticiones reales.
        DataSource.Factory factory = () -> new AdBlockDataSource(http.createDataSource(), store);

        // Every data source the default media sources request is a fresh AdBlockDataSource
        // wrapping a fresh HTTP source from the factory above.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
                .build();
        playerView.setPlayer(player);

        // Efectos de sonido ligados a la sesión de audio del reproductor
        soundFx = new SoundFx(store);
        // Attaches to the first session id; the listener below reattaches whenever the player
        // reports a new one.
        soundFx.attach(player.getAudioSessionId());
        player.addListener(new Player.Listener() {
            @Override public void onAudioSessionIdChanged(int id) { soundFx.attach(id); }
            // Track changes refresh the quality button.
            @Override public void onTracksChanged(Tracks tracks) { updateButtons(); }
            @Override public void onPlayerError(PlaybackException error) {
                // Buscar en la cadena de causas si fue un anuncio bloqueado
                String detail = "";
                for (Throwable t = error.getCause(); t != null; t = t.getCause()) {
                    // Walks the whole cause chain and keeps only the first message starting with
                    // that prefix; if none matches, detail stays empty and the toast shows just
                    // the error code name.
                    if (t.getMessage() != null && t.getMessage().startsWith("Anuncio bloqueado")) {
                        detail = " - " + t.getMessage();
                        break;
                    }
                }
                Toast.makeText(PlayerActivity.this,
                        "No se pudo reproducir (" + error.getErrorCodeName() + ")" + detail,
                        Toast.LENGTH_LONG).show();
            }
        });

        // Adaptive quality switches keep the tracks and change the video format.
        player.addAnalyticsListener(new AnalyticsListener() {
            // Keeps the label's height current; for example, a drop from a 1080p to a 720p variant
            // turns "Automática (1080p)" into "Automática (720p)".
            @Override public void onVideoInputFormatChanged(EventTime t, Format f,
                    DecoderReuseEvaluation r) { updateButtons(); }
        });

        loadCurrent();
    }

    private void loadCurrent() {
        MediaItem.Builder b = new MediaItem.Builder().setUri(channel.url);
        // The check ignores case, so a url ending in "live/INDEX.M3U8?t=1" is still marked HLS;
        // otherwise the type is left for the media source factory to work out.
        if (channel.url.toLowerCase().contains(".m3u8")) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Replaces whatever item was loaded, so switchTo can reuse this method with the same
        // player.
        player.setMediaItem(b.build());
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void toggleDrawer() {
        if (drawer.getVisibility() == View.VISIBLE) { drawer.setVisibility(View.GONE); return; }
        // Re-read from the Store on each opening, so favorites added or removed since the last
        // opening are shown.
        favList = store.favorites();
        if (favList.isEmpty()) {
            Toast.makeText(this, "Aún no tienes favoritos. Usa ☆ Favorito para agregar este canal.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[favList.size()];
        for (int i = 0; i < names.length; i++) {
            Channel c = favList.get(i);
            // The playing channel is found by comparing urls and gets a "▶ " prefix.
            names[i] = (c.url.equals(channel.url) ? "▶ " : "") + c.name;
        }
        drawerList.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, names));
        drawer.setVisibility(View.VISIBLE);
        // Opening the drawer hides the panel and cancels its pending hide.
        setPanelVisible(false);
    }

    /**
     * Changes channel in place: the title, the recents entry, playback and button labels follow
     * the new channel; the sleep timer is left as it is.
     */
    private void switchTo(Channel c) {
        channel = c;
        titleView.setText(c.name);
        store.addRecent(c);
        loadCurrent();
        updateButtons();
        drawer.setVisibility(View.GONE);
    }

    private void updateButtons() {
        btnFav.setText(store.isFav(channel.url) ? "★ Quitar favorito" : "☆ Favorito");
        btnAds.setText("Anuncios: bloqueo " + (store.adBlock() ? "ON" : "OFF"));
        btnQuality.setText("Calidad: " + QualityPicker.label(player));
        btnEye.setText("Descanso visual: " + EyeComfort.name(store));
    }

    private int dp(int v) {
        // Converts density-independent pixels to pixels, truncating: at density 1.5, dp(270) gives
        // 405 and dp(1) gives 1.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /** Indica si la pantalla está en horizontal. */
    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Oculta barra de estado y de navegacion (modo inmersivo estable). */
    private void hideSystemBars() {
        // With the sticky immersive flag a swipe shows the bars only for a moment; the layout
        // flags let the content lay out under where the bars would be.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Ajusta los márgenes del panel y de la lista según la orientación. */
    private void applyOrientation() {
        // Landscape gets wide side padding on the panel and extra end padding on the drawer;
        // portrait gets a 30 dp top inset on both instead.
        if (landscape()) {
            panel.setPadding(dp(48), dp(6), dp(48), dp(4));
            drawer.setPadding(dp(8), dp(8), dp(40), dp(8));
        } else {
            panel.setPadding(dp(8), dp(30), dp(8), dp(4));
            drawer.setPadding(dp(8), dp(30), dp(8), dp(8));
        }
        // Each orientation change therefore also brings the panel back.
        setPanelVisible(true); // reiniciar el contador de 5 s
    }

    private void setPanelVisible(boolean show) {
        // Clearing first leaves at most one hide pending, and hiding the panel cancels any
        // countdown still running.
        uiHandler.removeCallbacksAndMessages(null);
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) uiHandler.postDelayed(hidePanel, HIDE_MS);
    }

    /**
     * Unlike setPanelVisible this leaves visibility alone and only pushes the hide back a full
     * HIDE_MS from now.
     */
    private void keepPanelAwhile() {
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(hidePanel, HIDE_MS);
    }

    // Tocar la barra también la mantiene 5 s más
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Seen here before any view takes it, so a touch on the panel's buttons counts too. The
        // touch only restarts the hide countdown and goes on as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && panel.isShown()) {
            // r receives the panel's visible bounds; a press outside them goes on to the player
            // view, where the click toggles the panel.
            Rect r = new Rect();
            if (panel.getGlobalVisibleRect(r) && r.contains((int) ev.getX(), (int) ev.getY()))
                keepPanelAwhile();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the immersive flags and the paddings for the new orientation.
        hideSystemBars();
        applyOrientation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Volver de otra pantalla: que las barras vuelvan a esconderse
        if (hasFocus) hideSystemBars();
    }

    /** Diálogo de sonido. */
    private void showSound() {
        SoundDialog.show(this, store, soundFx);
    }

    @Override
    protected void onStop() {
        // Only pauses; the player is kept so it can go on if the activity comes back.
        super.onStop();
        // Pausar al salir
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both handlers are cleared first so neither sleepRun nor hidePanel can run after the
        // activity is gone.
        sleepHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (soundFx != null) soundFx.release();
        // Nulling player afterwards makes the null checks elsewhere skip the released instance.
        if (player != null) { player.release(); player = null; }
    }
}
