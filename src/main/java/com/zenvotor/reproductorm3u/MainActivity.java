/*
 * Main screen of an M3U playlist player, with its whole view tree built in code. Channel lists
 * come from a picked file, a typed address or public catalog lists; the chosen entry plays in an
 * embedded player. Imports are copied into a temporary file by append and parsed and deduplicated
 * by URL in finishImport, and the result lands in `all`. applyFilter then narrows `all`, the
 * stored favorites or the stored recents into `shown`, which backs ChannelAdapter and drives step
 * for next and previous. Downloads run on plain threads and return through runOnUiThread. The
 * player is created lazily on first use and lifecycle callbacks switch its video off, pause it or
 * release it.
 */
package com.zenvotor.reproductorm3u;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ForwardingPlayer;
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
import androidx.media3.ui.PlayerNotificationManager;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Request code that onActivityResult checks to recognise the document-picker result; any other
     * request is ignored there.
     */
    private static final int REQ_FILE = 1;
    /**
     * Cap on the bytes copied into one temporary list: 150 × 1024 × 1024 = 157,286,400. append
     * keeps adding to one shared counter, so all sources of a single import share this cap rather
     * than getting one each.
     */
    private static final long MAX_BYTES = 150L * 1024 * 1024;

    /**
     * User-Agent sent by the player's HTTP data source and by openUrl on every redirect hop, so
     * list downloads and stream requests carry the same header.
     */
    public static final String UA = "VLC/3.0.18 LibVLC/3.0.18";

    private Store store;
    /**
     * Current channel list. It is replaced wholesale on the UI thread by loadSaved, finishImport
     * and searchChannels, and never edited in place.
     */
    private List<Channel> all = new ArrayList<>();
    /**
     * Filtered rows rebuilt by applyFilter. The adapter, list clicks, step and the auto-skip cap
     * all index or size this list, so a position is only meaningful until the next applyFilter.
     */
    private final List<Channel> shown = new ArrayList<>();

    private EditText search;
    private TextView status;
    private ListView list;
    private Button btnAds, btnFav, btnAll, btnRecent, btnResume, btnEye, btnSleep;
    private ChannelAdapter adapter;

    /**
     * Built by ensureMini on the first play or the first open of the sound dialog. It is null
     * before that and after onDestroy, which is why lifecycle and key handlers check it.
     */
    private ExoPlayer mini;
    private PlayerView miniView;
    private LinearLayout miniBox;
    private TextView miniTitle;
    private Button btnMiniFav;
    /**
     * Channel loaded in the player, or null after closeMini. step, the row highlight, the
     * notification title and the auto-skip check all compare against its URL.
     */
    private Channel current;
    /**
     * onlyFavs and onlyRecents are never both true: each filter button sets both flags, so
     * applyFilter always has one clear source.
     */
    private boolean onlyFavs = false;
    private boolean onlyRecents = false;
    /**
     * Number of ad entries hidden by the last applyFilter, shown in the status line.
     */
    private int hiddenAds = 0;
    /**
     * Size of the source list (all, favorites or recents) before text and ad filtering, shown as
     * the "de N" total.
     */
    private int sourceCount = 0;
    /**
     * True only while the keyboard listener itself has hidden the mini player, so closing the
     * keyboard reshows only a box that this listener hid.
     */
    private boolean kbHidMini = false;
    private LinearLayout miniCtl;

    private Button btnBg, btnSkip;
    private boolean isTv = false;
    /**
     * colRight is the list column and also the root view on a phone. tvLeft exists only on TV, so
     * toggleTvFull must run only when isTv is true.
     */
    private LinearLayout colRight, tvLeft;
    /**
     * Set only through toggleTvFull, which openFullScreen calls only in TV mode.
     */
    private boolean tvFull = false;
    private SoundFx fx;
    /**
     * Runs on the main looper when SleepTimer fires. It pauses rather than stops, so the loaded
     * channel can be resumed.
     */
    private final Handler sleepH = new Handler(Looper.getMainLooper());
    private final Runnable sleepRun = () -> {
        if (mini != null) mini.pause();
        updateButtons();
        Toast.makeText(this, "Temporizador: reproducción detenida", Toast.LENGTH_LONG).show();
    };
    /**
     * Request code for the notification permission. It shares the value 7 with NOTIF_ID, but the
     * two are used in unrelated APIs.
     */
    private static final int REQ_NOTIF = 7;
    private static final String CH_ID = "reproduccion";
    private PlayerNotificationManager notifMgr;
    /**
     * ForwardingPlayer around mini, built in setupNotification. It is the player handed to the
     * notification so that next and previous change channel.
     */
    private Player notifPlayer;
    private static final int NOTIF_ID = 7;

    /**
     * Consecutive automatic skips since playback last reached READY or since a manual channel
     * change; onPlayerError caps it.
     */
    private int failCount = 0;
    /**
     * Direction of the last step, +1 or -1. An auto-skip keeps going in this direction, so a
     * failure while moving backwards keeps moving backwards.
     */
    private int lastDir = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because layout building reads stored flags such as menu_open, bg_play and
        // auto_skip.
        store = new Store(this);
        // En modo TV todo crece y vive al lado izquierdo; en el teléfono no cambia nada
        isTv = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        // Status bar painted with the same colour as the root background.
        getWindow().setStatusBarColor(0xFF0F172A);

        int pad = dp(12);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF0F172A);
        // On TV the column gets twice the top padding; the phone uses tighter fixed padding.
        if (isTv) col.setPadding(pad, pad * 2, pad, pad);
        else col.setPadding(dp(10), dp(6), dp(10), dp(4));
        // Kept so toggleTvFull can hide the list column in TV full screen.
        colRight = col;
        if (isTv) {
            tvLeft = new LinearLayout(this);
            tvLeft.setOrientation(LinearLayout.VERTICAL);
            tvLeft.setPadding(pad * 2, pad * 2, pad, pad * 2);
        }

        TextView title = new TextView(this);
        title.setText("Reproductor M3U LD");
        title.setTextColor(Color.WHITE);
        title.setTextSize(ts(20));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // El menú de botones también se guarda en el teléfono
        LinearLayout menuBox = new LinearLayout(this);
        menuBox.setOrientation(LinearLayout.VERTICAL);
        // On TV the title stands alone and menuBox is always visible. On a phone, menuBox
        // visibility follows the stored menu_open flag, which defaults to closed.
        if (isTv) {
            col.addView(title);
        } else {
            title.setTextSize(18);
            // Título con botón para esconder el menú
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.addView(title, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            Button btnMenu = button("");
            // One-element array so the click lambda can flip a flag captured from this scope.
            final boolean[] menuOpen = {store.getBool("menu_open", false)};
            btnMenu.setText(menuOpen[0] ? "Menú ▲" : "Menú ▼");
            menuBox.setVisibility(menuOpen[0] ? View.VISIBLE : View.GONE);
            btnMenu.setOnClickListener(v -> {
                menuOpen[0] = !menuOpen[0];
                store.putBool("menu_open", menuOpen[0]);
                menuBox.setVisibility(menuOpen[0] ? View.VISIBLE : View.GONE);
                btnMenu.setText(menuOpen[0] ? "Menú ▲" : "Menú ▼");
            });
            titleRow.addView(btnMenu, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            col.addView(titleRow);
        }

        // Reproductor pequeño: arriba en el teléfono, a la izquierda en el TV
        buildMiniPlayer(isTv ? tvLeft : col);

        // Botón para retomar el canal que estabas viendo
        btnResume = button("");
        // Hidden at first; the end of onCreate shows it when recents is non-empty, and play hides
        // it again.
        btnResume.setVisibility(View.GONE);
        btnResume.setOnClickListener(v -> {
            List<Channel> rec = store.recents();
            if (!rec.isEmpty()) {
                // Resetting lastDir and failCount gives an auto-skip after this start a forward
                // direction and a full retry budget, as with a list click.
                lastDir = 1;
                failCount = 0;
                play(rec.get(0));
            }
        });
        col.addView(btnResume, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Primera fila, abrir archivo, dirección y anuncios
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        Button file = button("Abrir archivo");
        file.setOnClickListener(v -> {
            // Accepts any MIME type. The chosen document comes back through onActivityResult with
            // REQ_FILE, and a device without a picker throws, which is caught below.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            try {
                startActivityForResult(i, REQ_FILE);
            } catch (Exception e) {
                toast("Este dispositivo no tiene selector de archivos. Usa Buscar listas o Cargar dirección.");
            }
        });
        row1.addView(file, weight());

        Button url = button("Cargar dirección");
        url.setOnClickListener(v -> askUrl());
        row1.addView(url, weight());

        btnAds = button("");
        btnAds.setOnClickListener(v -> {
            // The flag is stored, then the list is refiltered, because applyFilter hides entries
            // whose URL AdBlock.isAdUrl marks.
            store.setAdBlock(!store.adBlock());
            updateButtons();
            applyFilter();
        });
        row1.addView(btnAds, weight());
        menuBox.addView(row1);

        // Segunda fila, favoritos
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        // Enabled only while favorites or recents are active (see updateButtons), so the disabled
        // button marks the current mode.
        btnAll = button("Todos");
        btnAll.setOnClickListener(v -> {
            onlyFavs = false;
            onlyRecents = false;
            updateButtons();
            applyFilter();
        });
        row2.addView(btnAll, weight());

        btnFav = button("★ Favoritos");
        btnFav.setOnClickListener(v -> {
            onlyFavs = true;
            onlyRecents = false;
            updateButtons();
            applyFilter();
        });
        row2.addView(btnFav, weight());

        btnRecent = button("Recientes");
        btnRecent.setOnClickListener(v -> {
            onlyRecents = true;
            onlyFavs = false;
            updateButtons();
            applyFilter();
        });
        row2.addView(btnRecent, weight());
        menuBox.addView(row2);

        LinearLayout row4 = new LinearLayout(this);
        row4.setOrientation(LinearLayout.HORIZONTAL);
        btnBg = button("");
        btnBg.setOnClickListener(v -> {
            // Toggled from the effective value bgPlay(), whose default is on for phones and off
            // for TV, so the first tap always flips that default.
            store.putBool("bg_play", !bgPlay());
            updateButtons();
        });
        row4.addView(btnBg, weight());

        btnSkip = button("");
        btnSkip.setOnClickListener(v -> {
            // auto_skip defaults to true here, in onPlayerError and in updateButtons, so all three
            // agree before the flag is first stored.
            store.putBool("auto_skip", !store.getBool("auto_skip", true));
            updateButtons();
        });
        row4.addView(btnSkip, weight());
        menuBox.addView(row4);

        // Tono cálido y descanso visual para la vista
        LinearLayout row5 = new LinearLayout(this);
        row5.setOrientation(LinearLayout.HORIZONTAL);
        btnEye = button("");
        // The dialog calls back updateButtons so the button label shows the newly chosen mode.
        btnEye.setOnClickListener(v -> EyeComfort.showDialog(this, store, this::updateButtons));
        row5.addView(btnEye, weight());
        menuBox.addView(row5);

        // Apagado programado
        LinearLayout row6 = new LinearLayout(this);
        row6.setOrientation(LinearLayout.HORIZONTAL);
        btnSleep = button("");
        // After the timer dialog, the pending timer is rescheduled from the stored setting, then
        // the label is refreshed.
        btnSleep.setOnClickListener(v -> SleepTimer.showDialog(this, store, () -> {
            scheduleSleep();
            updateButtons();
        }));
        row6.addView(btnSleep, weight());
        menuBox.addView(row6);

        // Tercera fila, búsqueda de canal y de listas
        LinearLayout row3 = new LinearLayout(this);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        Button chan = button("Buscar canal");
        chan.setOnClickListener(v -> askChannel());
        row3.addView(chan, weight());

        Button cat = button("Buscar listas");
        cat.setOnClickListener(v -> showCatalog());
        row3.addView(cat, weight());
        menuBox.addView(row3);

        // Enlace al sitio web
        TextView web = new TextView(this);
        web.setText("www.sitio-ejemplo.example");
        web.setTextColor(0xFF38BDF8);
        web.setTextSize(ts(12));
        web.setGravity(Gravity.CENTER);
        web.setPadding(0, dp(8), 0, dp(8));
        web.setFocusable(true);
        web.setClickable(true);
        web.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sitio-ejemplo.example")));
            } catch (Exception e) {
                toast("No se pudo abrir el navegador");
            }
        });
        menuBox.addView(web, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // menuBox goes below the resume button and above the search box on both layouts.
        col.addView(menuBox);

        search = new EditText(this);
        search.setHint("Buscar (usa | para varias palabras)");
        search.setHintTextColor(0xFF94A3B8);
        search.setTextColor(Color.WHITE);
        search.setSingleLine(true);
        search.setTextSize(ts(14));
        Kb.prepare(search, EditorInfo.IME_ACTION_SEARCH);
        // The search action only hides the keyboard and clears focus; filtering already happened
        // on each keystroke. Returning true consumes the action.
        search.setOnEditorActionListener((v, actionId, ev) -> { Kb.hide(this, v); v.clearFocus(); return true; });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Refilters on every edit, including programmatic setText calls from finishImport and
            // searchChannels.
            public void afterTextChanged(Editable s) { applyFilter(); }
        });
        col.addView(search);

        status = new TextView(this);
        status.setTextColor(0xFF94A3B8);
        status.setTextSize(ts(12));
        status.setPadding(0, dp(4), 0, dp(4));
        col.addView(status);

        adapter = new ChannelAdapter();
        list = new ListView(this);
        list.setSelector(new ColorDrawable(0x5538BDF8));
        list.setAdapter(adapter);
        // pos indexes shown, which matches the adapter because both read the same list.
        list.setOnItemClickListener((parent, v, pos, id) -> {
            lastDir = 1;
            failCount = 0;
            play(shown.get(pos));
        });
        col.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (isTv) {
            LinearLayout rowRoot = new LinearLayout(this);
            rowRoot.setOrientation(LinearLayout.HORIZONTAL);
            rowRoot.setBackgroundColor(0xFF0F172A);
            // On TV the row is split 5 to 4 between the player side and the list column.
            rowRoot.addView(tvLeft, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 5f));
            rowRoot.addView(col, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 4f));
            setContentView(rowRoot);
        } else {
            setContentView(col);
        }

        // Descanso visual con el tono cálido para la vista, puesta en marcha al abrir la app.
        EyeComfort.install(this, store);

        // Al mostrar el teclado en pantallas pequeñas, el reproductor se esconde para
        // dejar sitio, y vuelve a aparecer al cerrarlo
        final View content = findViewById(android.R.id.content);
        // Keyboard guess: if the root is 2000 px tall and content 1200 px, the 800 px gap exceeds
        // dp(200), so the keyboard counts as open. The player is hidden only when content is also
        // under dp(520).
        content.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (isTv) return; // en el TV no hay teclado en pantalla
            boolean kb = content.getRootView().getHeight() - content.getHeight() > dp(200);
            boolean small = content.getHeight() < dp(520);
            if (kb && small && !kbHidMini && miniBox.getVisibility() == View.VISIBLE) {
                kbHidMini = true;
                miniBox.setVisibility(View.GONE);
            } else if (!kb && kbHidMini) {
                kbHidMini = false;
                // Reshown only if a channel is still loaded; closeMini may have hidden the box
                // while the keyboard was up.
                if (current != null) miniBox.setVisibility(View.VISIBLE);
            }
        });

        // Order matters: every button must exist before updateButtons. applyFilter first shows the
        // empty-list message, and loadSaved later swaps in the saved list from a background
        // thread.
        updateButtons();
        applyFilter();
        loadSaved();
        // Mostrar el botón para retomar el último canal
        List<Channel> rec = store.recents();
        if (!rec.isEmpty()) {
            // The first entry of store.recents() names the channel that the resume button plays.
            btnResume.setText("Continuar viendo: " + rec.get(0).name);
            btnResume.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Eye-comfort and the sleep timer are reapplied from stored settings each time the screen
        // returns.
        EyeComfort.apply(this, store);
        scheduleSleep();
        // Refresca los textos de los botones
        if (btnEye != null) updateButtons();
        // Refresca la lista al volver al primer plano
        if (adapter != null) applyFilter();
    }

    private void scheduleSleep() {
        SleepTimer.schedule(sleepH, store, sleepRun);
    }

    private boolean bgPlay() {
        // Stored flag; when it is unset, background audio is on for phones and off for TV.
        return store.getBool("bg_play", !isTv);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Control para el mando a distancia, los botones de audio y los auriculares
        if (e.getAction() == KeyEvent.ACTION_DOWN && current != null && mini != null) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (mini.isPlaying()) mini.pause(); else mini.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mini.play(); return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    mini.pause(); return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    manualStep(1); return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    manualStep(-1); return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // En el TV, botón atrás sale del modo pantalla completa
    @Override
    public void onBackPressed() {
        // Back first leaves TV full screen, and only a second press reaches the default back
        // handling.
        if (tvFull) {
            toggleTvFull();
            return;
        }
        super.onBackPressed();
    }

    // Modo pantalla completa en el TV, crece el video y se esconden la lista y los botones
    private void toggleTvFull() {
        tvFull = !tvFull;
        // Hiding the list column leaves tvLeft as the only visible weighted child, so it takes the
        // whole row width.
        colRight.setVisibility(tvFull ? View.GONE : View.VISIBLE);
        int pad = dp(12);
        if (tvFull) tvLeft.setPadding(0, 0, 0, 0);
        else tvLeft.setPadding(pad * 2, pad * 2, pad, pad * 2);
        miniTitle.setVisibility(tvFull ? View.GONE : View.VISIBLE);
        miniCtl.setVisibility(tvFull ? View.GONE : View.VISIBLE);
        // Al salir, devolver el foco para poder controlar todo con el mando
        if (!tvFull) list.requestFocus();
    }

    // Al volver a primer plano se reactiva el video
    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables the video track that onStop may have disabled; it does nothing before the
        // player exists.
        setVideoOff(false);
    }

    // Al salir de la app, con segundo plano activo se sigue solo con el audio;
    // si la opción está apagada o no hay nada sonando, se pausa.
    @Override
    protected void onStop() {
        super.onStop();
        if (mini == null) return;
        // Audio is kept only when background play is on, the player intends to play and something
        // is loaded. For example, after closeMini the player is idle, so it is paused instead.
        boolean keepAudio = bgPlay() && mini.getPlayWhenReady()
                && mini.getPlaybackState() != Player.STATE_IDLE;
        if (keepAudio) setVideoOff(true);
        else mini.pause();
    }

    private void setVideoOff(boolean off) {
        if (mini == null) return;
        // Disabling the video track type through track selection keeps audio running without
        // video, and passing false restores it.
        mini.setTrackSelectionParameters(mini.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, off).build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The notification is detached first and the keep-alive service stopped, and the player is
        // released last, so nothing still holds a released player.
        if (notifMgr != null) { notifMgr.setPlayer(null); notifMgr = null; }
        sleepH.removeCallbacksAndMessages(null);
        KeepAliveService.stop(this);
        if (fx != null) { fx.release(); fx = null; }
        if (mini != null) { mini.release(); mini = null; }
    }

    // Reproductor pequeño con sus controles; en el TV ocupa el lado izquierdo
    private void buildMiniPlayer(LinearLayout parent) {
        miniBox = new LinearLayout(this);
        miniBox.setOrientation(LinearLayout.VERTICAL);
        // On a phone the box stays hidden until the first play. On TV it is always visible with a
        // prompt text.
        miniBox.setVisibility(isTv ? View.VISIBLE : View.GONE);

        miniTitle = new TextView(this);
        miniTitle.setTextColor(Color.WHITE);
        miniTitle.setTextSize(ts(13));
        miniTitle.setSingleLine(true);
        miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniTitle.setPadding(0, dp(6), 0, dp(4));
        if (isTv) miniTitle.setText("Elige un canal de la lista");
        miniBox.addView(miniTitle);

        miniView = new PlayerView(this);
        miniView.setBackgroundColor(Color.BLACK);
        miniView.setFocusable(true);
        // The TV video takes the remaining height by weight; on a phone it has a fixed 200 dp.
        miniBox.addView(miniView, isTv
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)));

        LinearLayout ctl = new LinearLayout(this);
        ctl.setOrientation(LinearLayout.HORIZONTAL);
        Button prev = miniButton("◀");
        prev.setOnClickListener(v -> manualStep(-1));
        ctl.addView(prev, weight(1f));

        Button next = miniButton("▶");
        next.setOnClickListener(v -> manualStep(1));
        ctl.addView(next, weight(1f));

        btnMiniFav = miniButton("☆");
        btnMiniFav.setOnClickListener(v -> {
            // Without a loaded channel there is nothing to mark.
            if (current == null) return;
            store.toggleFav(current);
            updateMiniTitle();
            // In the favorites view, a toggle changes which rows belong, so the list is
            // refiltered. Elsewhere only the stars need redrawing.
            if (onlyFavs) applyFilter();
            else adapter.notifyDataSetChanged();
        });
        ctl.addView(btnMiniFav, weight(1f));

        Button quality = miniButton("Calidad");
        quality.setOnClickListener(v -> QualityPicker.show(this, mini, this::updateMiniTitle));
        ctl.addView(quality, weight(2f));

        Button sound = miniButton("Sonido");
        // ensureMini runs first so that fx exists before the sound dialog receives it.
        sound.setOnClickListener(v -> { ensureMini(); SoundDialog.show(this, store, fx); });
        ctl.addView(sound, weight(2f));

        Button full = miniButton(isTv ? "Pantalla completa" : "Ampliar");
        full.setOnClickListener(v -> openFullScreen());
        ctl.addView(full, weight(2f));

        Button close = miniButton("✕");
        close.setOnClickListener(v -> closeMini());
        ctl.addView(close, weight(1f));
        // Kept so toggleTvFull can hide the control row in TV full screen.
        miniCtl = ctl;
        miniBox.addView(ctl);

        parent.addView(miniBox, isTv
                ? new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private Button miniButton(String text) {
        Button b = button(text);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        // On TV the mini buttons lose vertical padding; on a phone they get 10 dp above and below.
        b.setPadding(dp(4), isTv ? 0 : dp(10), dp(4), isTv? 0:dp(10));
        return b;
    }

    private void ensureMini() {
        if (mini != null) return;
        // Cross-protocol redirects let http and https hops follow each other. The 15 s connect and
        // 30 s read timeouts match openUrl.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(UA)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);
        // Bloqueo de anuncios en las peticiones del reproductor
        DataSource.Factory factory = () ->
                new AdBlockDataSource(http.createDataSource(), store);
        // Every data source the player creates is wrapped in AdBlockDataSource with the store. The
        // audio attributes with true let the player manage audio focus, and the noisy handler
        // pauses on unplugged headphones.
        mini = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA)
                                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                                .build(),
                        true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();
        miniView.setPlayer(mini);
        // Efectos de sonido sobre la sesión de audio
        fx = new SoundFx(store);
        // Effects attach to the current audio session; the listener below reattaches them whenever
        // the session id changes.
        fx.attach(mini.getAudioSessionId());
        // Called once per player creation, after mini exists, because the notification player
        // wraps mini.
        setupNotification();
        mini.addListener(new Player.Listener() {
            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                if (fx != null) fx.attach(audioSessionId);
            }

            // Muestra la calidad al cambiar las pistas
            @Override
            public void onTracksChanged(Tracks tracks) {
                updateMiniTitle();
            }

            // Reaching READY resets failCount, so a later failure starts a fresh run of skips.
            @Override
            public void onPlaybackStateChanged(int state) {
                // Se reinicia el conteo al conseguir reproducción
                if (state == Player.STATE_READY) failCount = 0;
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Si quedó atrás de la ventana en vivo, volver al directo
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Falling behind the live window is recovered by jumping back to the live
                    // position and preparing again, without counting as a failure or skipping.
                    mini.seekToDefaultPosition();
                    mini.prepare();
                    return;
                }
                // Walks the cause chain for a message starting with "Anuncio bloqueado" and
                // appends the first one found to the final error toast.
                String extra = "";
                Throwable c = e.getCause();
                while (c != null) {
                    if (c.getMessage() != null && c.getMessage().startsWith("Anuncio bloqueado")) {
                        extra = " - " + c.getMessage();
                        break;
                    }
                    c = c.getCause();
                }
                // The failed channel is captured so the delayed step can tell whether the user has
                // since picked or closed a channel.
                Channel failed = current;
                // Saltar automático, intenta el siguiente a lo sumo 6 veces seguidas
                if (store.getBool("auto_skip", true)
                        && failed != null && shown.size() > 1
                        && failCount < Math.min(shown.size() - 1, 6)) {
                    // The cap is min(shown.size() - 1, 6). With 3 channels at most 2 skips run, so
                    // the loop never wraps back to the one that failed; with 50 channels it stops
                    // after 6.
                    failCount++;
                    toast("No cargó \"" + failed.name + "\". Probando el siguiente...");
                    // After 800 ms it steps only if the same URL is still current. step is used
                    // rather than manualStep, so failCount keeps counting.
                    miniView.postDelayed(() -> {
                        if (current != null && current.url.equals(failed.url))
                            step(lastDir);
                    }, 800);
                    return;
                }
                // Giving up resets the counter, so the next failure can start skipping again.
                failCount = 0;
                toast("No se pudo reproducir (" + e.getErrorCodeName() + ")" + extra);
            }
        });
        // Un cambio de calidad automático no cambia las pistas: se ve en el formato del video
        mini.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoInputFormatChanged(EventTime t, Format f, DecoderReuseEvaluation r) {
                // Automatic quality changes arrive as new video input formats, so the title label
                // is refreshed here too.
                updateMiniTitle();
            }
        });
    }

    // Notificación con atrás, play y siguiente
    private void setupNotification() {
        // Low-importance channel, so the notification makes no sound. Re-creating a channel with
        // the same id is harmless.
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_ID, "Reproducción",
                NotificationManager.IMPORTANCE_LOW));

        // Los botones atrás y siguiente solo aparecen si el reproductor dice que esos
        // comandos están disponibles; aquí se anuncian siempre y cambian de canal
        notifPlayer = new ForwardingPlayer(mini) {
            @Override
            public Player.Commands getAvailableCommands() {
                // With a single media item the wrapped player would not offer next or previous, so
                // both are added to the command set.
                return super.getAvailableCommands().buildUpon()
                        .add(COMMAND_SEEK_TO_NEXT)
                        .add(COMMAND_SEEK_TO_PREVIOUS)
                        .build();
            }

            @Override
            public boolean isCommandAvailable(int command) {
                // Kept consistent with getAvailableCommands so callers that check a single command
                // see the same answer.
                if (command == COMMAND_SEEK_TO_NEXT || command == COMMAND_SEEK_TO_PREVIOUS) return true;
                return super.isCommandAvailable(command);
            }

            // Notification next and previous change channel in the filtered list, resetting the
            // failure counter like the on-screen buttons.
            @Override
            public void seekToNext() { manualStep(1); }

            @Override
            public void seekToPrevious() { manualStep(-1); }
        };

        notifMgr = new PlayerNotificationManager.Builder(this, NOTIF_ID, CH_ID)
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        // Falls back to the app name when no channel is loaded.
                        return current != null ? current.name : "Reproductor M3U LD";
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // SINGLE_TOP with REORDER_TO_FRONT brings the existing screen forward when
                        // the notification is tapped, rather than stacking a new one.
                        Intent i = new Intent(MainActivity.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        return PendingIntent.getActivity(MainActivity.this, 0, i,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        // The group text may be an empty string, shown as a blank line.
                        return current != null ? current.group : null;
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player,
                            PlayerNotificationManager.BitmapCallback callback) {
                        // No large icon is supplied, so the callback is never used.
                        return null;
                    }
                })
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    // Each posted notification is passed to KeepAliveService with its ongoing
                    // flag, and cancelling the notification stops that service.
                    @Override
                    public void onNotificationPosted(int id, Notification notification,
                            boolean ongoing) {
                        // Mantiene el proceso vivo para el audio y pide parar al apagarla
                        KeepAliveService.update(MainActivity.this, id, notification, ongoing);
                    }

                    @Override
                    public void onNotificationCancelled(int id, boolean dismissedByUser) {
                        KeepAliveService.stop(MainActivity.this);
                    }
                })
                .build();
        // Only previous, play/pause and next remain as notification actions.
        notifMgr.setUseFastForwardAction(false);
        notifMgr.setUseRewindAction(false);
        notifMgr.setUseStopAction(false);
        notifMgr.setUsePreviousAction(true);
        notifMgr.setUseNextAction(true);
    }

    private void play(Channel c) {
        // current is set before anything else because updateMiniTitle, the adapter highlight and
        // the notification title read it.
        current = c;
        ensureMini();
        store.addRecent(c);
        btnResume.setVisibility(View.GONE);
        // Publica el canal en la notificación para el audio en segundo plano
        if (notifMgr != null) notifMgr.setPlayer(notifPlayer);
        askNotificationPermission();
        miniBox.setVisibility(View.VISIBLE);
        miniView.setKeepScreenOn(true);
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(c.url);
        // Any URL containing ".m3u8" in any case, even inside a query string, is declared HLS.
        // Other URLs are left to the media source factory to detect.
        if (c.url.toLowerCase().contains(".m3u8")) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // Partir cada canal desde calidad automática, así no quede una anterior fijada
        mini.setTrackSelectionParameters(mini.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
        // setMediaItem replaces whatever was loaded; prepare then starts loading, and
        // playWhenReady makes playback start once buffered.
        mini.setMediaItem(itemBuilder.build());
        mini.prepare();
        mini.setPlayWhenReady(true);
        updateMiniTitle();
        // Redraws rows so the highlight moves to the new channel.
        adapter.notifyDataSetChanged();
    }

    // Permiso de notificaciones, solo en el teléfono y una vez por instalación.
    private void askNotificationPermission() {
        // Skipped on TV and below API 33, where notifications need no runtime permission.
        if (isTv || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (store.getBool("asked_notif", false)) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // Marked before asking, so a denial is never asked again on later plays.
        store.putBool("asked_notif", true);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
    }

    // Cambio de canal manual, vuelve a permitir varios errores seguidos
    private void manualStep(int dir) {
        // Manual changes start a fresh failure budget, unlike the automatic step in onPlayerError.
        failCount = 0;
        step(dir);
    }

    // Muestra el canal y la calidad que se está recibiendo, 1080p, 720p, etc.
    private void updateMiniTitle() {
        if (current == null) return;
        btnMiniFav.setText(store.isFav(current.url) ? "★" : "☆");
        // shortLabel may return null, and then only the channel name is shown.
        String q = QualityPicker.shortLabel(mini);
        miniTitle.setText(current.name + (q != null ? "  ·  " + q : ""));
    }

    private void step(int dir) {
        int n = shown.size();
        // With an empty filtered list there is nothing to step to, which also ends an auto-skip
        // run.
        if (n == 0) { toast("No hay canales en la lista"); return; }
        int idx = -1;
        if (current != null) {
            // The current channel is found by URL rather than identity, because favorites, recents
            // and imports may hold different objects with the same URL.
            for (int i = 0; i < n; i++) {
                if (shown.get(i).url.equals(current.url)) { idx = i; break; }
            }
        }
        int next;
        // If the current channel is not in the list, forward starts at the first row and backward
        // at the last.
        if (idx < 0) next = dir > 0 ? 0 : n - 1;
        else next = ((idx + dir) % n + n) % n;
        // Stored so an auto-skip after this play continues in the same direction.
        lastDir = dir;
        play(shown.get(next));
        list.smoothScrollToPosition(next);
    }

    // Amplia el canal que se está viendo a pantalla completa en otra actividad
    private void openFullScreen() {
        if (current == null) return;
        // On TV full screen is an in-place layout change rather than a separate screen.
        if (isTv) { toggleTvFull(); return; }
        // Pausa el reproductor pequeño antes de abrir el de pantalla completa
        if (mini != null) mini.pause();
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("name", current.name);
        i.putExtra("group", current.group);
        i.putExtra("url", current.url);
        startActivity(i);
    }

    private void closeMini() {
        // stop leaves the player idle, which also makes onStop pause rather than keep background
        // audio.
        if (mini != null) mini.stop();
        if (notifMgr != null) notifMgr.setPlayer(null);
        miniView.setKeepScreenOn(false);
        // On TV the box stays with its prompt text and full screen is left; on a phone the box is
        // hidden.
        if (isTv) {
            miniTitle.setText("Elige un canal de la lista");
            if (tvFull) toggleTvFull();
        } else {
            miniBox.setVisibility(View.GONE);
        }
        current = null;
        adapter.notifyDataSetChanged();
    }

    // Textos más grandes en el TV
    private float ts(float v) { return isTv ? v * 1.3f : v; }

    // Vistas de una fila de la lista
    private static class Holder {
        /**
         * Row views cached in the row's tag so a recycled row can be rebound without lookups.
         */
        TextView name, group, star;
    }

    /**
     * Rounded 6 dp rectangle with a 1 dp border, used for every button state.
     */
    private Drawable btnShape(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(6));
        g.setStroke(dp(1), stroke);
        return g;
    }

    // Botón con tema oscuro, resalte de foco para el mando y estado deshabilitado
    private Button button(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(ts(12));
        b.setAllCaps(false);
        // A StateListDrawable uses the first matching entry, so disabled comes first and a
        // disabled button never shows pressed or focused colours. The empty array is the catch-all
        // and must stay last.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{-android.R.attr.state_enabled}, btnShape(0xFF0F172A, 0xFF334155));
        bg.addState(new int[]{android.R.attr.state_pressed}, btnShape(0xFF0EA5E9, 0xFF38BDF8));
        bg.addState(new int[]{android.R.attr.state_focused}, btnShape(0xFF38BDF8, 0xFFFFFFFF));
        bg.addState(new int[]{}, btnShape(0xFF1E293B, 0xFF334155));
        b.setBackground(bg);
        // Text colours follow the same state order as the backgrounds: grey when disabled, dark
        // when pressed or focused, light otherwise.
        b.setTextColor(new ColorStateList(
                new int[][]{
                        {-android.R.attr.state_enabled},
                        {android.R.attr.state_pressed},
                        {android.R.attr.state_focused},
                        {}},
                new int[]{0xFF64748B, 0xFF0F172A, 0xFF0F172A, 0xFFE2E8F0}));
        b.setFocusable(true);
        // On a phone the platform minimum height is dropped for compact buttons; TV keeps it for
        // larger remote targets.
        if (!isTv) {
            b.setMinHeight(0);
            b.setMinimumHeight(0);
            b.setPadding(dp(8), dp(8), dp(8), dp(8));
        }
        return b;
    }

    private LinearLayout.LayoutParams weight(float w) {
        // Zero width with a weight makes buttons in a row share the width in proportion to their
        // weights.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, w);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        return lp;
    }

    private LinearLayout.LayoutParams weight() { return weight(1f); }

    private int dp(int v) {
        // Truncates toward zero: 12 dp at density 2.75 gives 33 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private void updateButtons() {
        btnAds.setText("Anuncios: " + (store.adBlock() ? "ON" : "OFF"));
        // Each filter button is disabled while its own mode is active, so the disabled one shows
        // where the user is.
        btnAll.setEnabled(onlyFavs || onlyRecents);
        btnFav.setEnabled(!onlyFavs);
        btnRecent.setEnabled(!onlyRecents);
        btnEye.setText("Descanso visual: " + EyeComfort.name(store));
        btnSleep.setText("Dormir: " + SleepTimer.label(store));
        btnBg.setText("Segundo plano: " + (bgPlay() ? "ON" : "OFF"));
        btnSkip.setText("Saltar caídos: " + (store.getBool("auto_skip", true) ? "ON" : "OFF"));
    }

    private void applyFilter() {
        // The query is lowercased before splitting, because matches compares against lowercased
        // names and groups.
        String[] terms = terms(search.getText().toString().toLowerCase());
        boolean block = store.adBlock();
        // Favorites and recents come from the store rather than `all`, so they work even with no
        // list loaded.
        List<Channel> src = onlyFavs ? store.favorites()
                : onlyRecents ? store.recents() : all;
        sourceCount = src.size();
        shown.clear();
        hiddenAds = 0;
        for (Channel c : src) {
            // The ad check runs before the text match, so hiddenAds counts every ad entry in the
            // source whatever the query is.
            if (block && AdBlock.isAdUrl(c.url)) { hiddenAds++; continue; }
            if (!matches(c, terms)) continue;
            shown.add(c);
        }
        adapter.notifyDataSetChanged();
        // Empty-state messages depend on the empty source; once any source has entries, the count
        // line is shown even if the query matches nothing.
        if (!onlyFavs && !onlyRecents && all.isEmpty()) {
            status.setText("Abre un archivo M3U o carga una dirección para empezar.");
        } else if (onlyRecents && sourceCount == 0) {
            status.setText("Aún no has visto ningún canal.");
        } else if (onlyFavs && sourceCount == 0) {
            status.setText("Aún no tienes favoritos. Toca la estrella de una entrada.");
        } else {
            // For example, "12 de 300  ·  5 de anuncios ocultas": 12 shown out of 300 source
            // entries, with 5 ad entries hidden.
            status.setText(shown.size() + " de " + sourceCount
                    + (hiddenAds > 0 ? "  ·  " + hiddenAds + " de anuncios ocultas" : ""));
        }
    }

    /**
     * Splits on "|" and drops blank pieces: "noticias | cine |" gives ["noticias", "cine"], and an
     * empty query gives an empty array.
     */
    private static String[] terms(String q) {
        List<String> l = new ArrayList<>();
        for (String t : q.split("\\|")) {
            t = t.trim();
            if (!t.isEmpty()) l.add(t);
        }
        return l.toArray(new String[0]);
    }

    private static boolean matches(Channel c, String[] terms) {
        // No terms matches everything. Otherwise a channel matches when any term is a substring of
        // its lowercased name or group.
        if (terms.length == 0) return true;
        String n = c.name.toLowerCase();
        String g = c.group.toLowerCase();
        for (String t : terms) {
            if (n.contains(t) || g.contains(t)) return true;
        }
        return false;
    }

    /**
     * Without a saved file nothing happens. Parsing runs off the UI thread, and a parse failure is
     * swallowed, leaving the list empty.
     */
    private void loadSaved() {
        File f = store.listFile();
        if (!f.isFile()) return;
        new Thread(() -> {
            try {
                List<Channel> l = M3uParser.parse(f);
                runOnUiThread(() -> {
                    all = l;
                    applyFilter();
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful picker result that carries a URI is read.
        if (req != REQ_FILE || res != RESULT_OK || data == null
                || data.getData() == null) return;
        Uri uri = data.getData();
        toast("Leyendo la lista...");
        new Thread(() -> {
            // try-with-resources closes the stream here, because importStream and append never
            // close it.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                importStream(in);
            } catch (Exception e) {
                toast("Error: " + e.getMessage());
            }
        }).start();
    }

    private void askUrl() {
        EditText et = new EditText(this);
        et.setHint("http://...lista.m3u");
        et.setSingleLine(true);
        // Teclado para escribir direcciones
        et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        Kb.prepare(et, EditorInfo.IME_ACTION_DONE);
        AlertDialog askDlg = new AlertDialog.Builder(this)
                .setTitle("Cargar dirección")
                .setView(et)
                .setPositiveButton("Cargar", (d, w) -> {
                    String u = et.getText().toString().trim();
                    if (!u.startsWith("http")) {
                        toast("La dirección debe empezar por http:// o https://");
                        return;
                    }
                    toast("Descargando la lista...");
                    new Thread(() -> {
                        try (InputStream in = openUrl(u)) {
                            importStream(in);
                        } catch (Exception e) {
                            toast("Error: " + e.getMessage());
                        }
                    }).start();
                })
                .setNegativeButton("Cancelar", null)
                .create();
        // Kb.pan is applied to the dialog before it is shown.
        Kb.pan(askDlg, true);
        askDlg.show();
    }

    // Sigue las redirecciones a mano para poder pasarles el User-Agent en cada salto
    private InputStream openUrl(String address) throws IOException {
        String u = address;
        // At most 6 requests are made. A Location is resolved against the current URL, so relative
        // redirects work, and a seventh hop throws. Only 200 is accepted, and the caller owns and
        // closes the returned stream.
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", UA);
            // The platform connection does not follow redirects between http and https, so this
            // manual loop also covers those hops.
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("Redirección sin destino");
                u = new URL(new URL(u), loc).toString();
                continue;
            }
            if (code != 200) {
                c.disconnect();
                throw new IOException("Respuesta HTTP " + code);
            }
            return c.getInputStream();
        }
        throw new IOException("Demasiadas redirecciones");
    }

    // Lee una lista sobre un archivo temporal y la deja lista para usar
    private void importStream(InputStream in) throws IOException {
        if (in == null) throw new IOException("No se pudo abrir el archivo");
        // The import is written completely to this temporary file before finishImport swaps it in,
        // so the saved list survives a failed copy.
        File tmp = new File(getFilesDir(), "lista.tmp");
        // A one-element array lets append keep a running byte total across calls.
        long[] total = {0};
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            append(in, os, total);
        }
        // A null query makes finishImport clear the search box.
        finishImport(tmp, null);
    }

    // Copia un flujo al archivo, con tope de tamaño. No cierra el flujo:
    // quien lo abrió es quien debe cerrarlo
    private void append(InputStream in, FileOutputStream os, long[] total) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        try {
            // The loop stops on end of stream (-1). Once the running total passes MAX_BYTES, it
            // throws before writing that chunk.
            while ((n = in.read(buf)) > 0) {
                total[0] += n;
                if (total[0] > MAX_BYTES) throw new IOException("La lista es demasiado grande");
                os.write(buf, 0, n);
            }
        } finally {
            // A newline after each source, even one cut short, keeps the last line of one list
            // from joining the first line of the next.
            os.write('\n');
        }
    }

    // Descarga una o varias listas que se juntan en una sola. Si son varias y una falla,
    // sigue con las demás; la lista guardada no se pierde si fallan todas.
    private void loadSources(List<String> urls, String query) {
        toast(urls.size() == 1 ? "Descargando la lista..."
                : "Descargando " + urls.size() + " listas... puede tardar");
        new Thread(() -> {
            File tmp = new File(getFilesDir(), "lista.tmp");
            long[] total = {0};
            // Counts sources copied in full; a source that failed partway may still have left
            // bytes in the file.
            int ok = 0;
            try (FileOutputStream os = new FileOutputStream(tmp)) {
                for (String u : urls) {
                    try (InputStream in = openUrl(u)) {
                        append(in, os, total);
                        ok++;
                    } catch (IOException e) {
                        // With a single URL its failure is rethrown and reported. With several
                        // URLs, a failed source is skipped.
                        if (urls.size() == 1) throw e;
                    }
                }
            } catch (Exception e) {
                // Also covers failure to open the temporary file. Returning here leaves the saved
                // list untouched.
                toast("Error: " + e.getMessage());
                return;
            }
            try {
                // When every source failed, the import stops before the saved list is replaced.
                if (ok == 0) throw new IOException("No se pudo descargar ninguna lista");
                finishImport(tmp, query);
            } catch (Exception e) {
                toast("Error: " + e.getMessage());
            }
        }).start();
    }

    // Cambia la lista guardada por el archivo temporal ya completo
    private void finishImport(File tmp, String query) throws IOException {
        // Runs on the calling background thread; only the final swap of the in-memory list happens
        // on the UI thread.
        List<Channel> parsed = M3uParser.parse(tmp);
        if (parsed.isEmpty()) {
            // An empty parse discards the temporary file and keeps the old saved list.
            tmp.delete();
            toast("No se encontraron entradas en esa lista");
            return;
        }
        // Varias listas pueden repetir el mismo canal, se deja una sola copia de cada
        List<Channel> l = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // The first entry with a given URL wins, and the parsed order is kept.
        for (Channel c : parsed) if (seen.add(c.url)) l.add(c);
        File dest = store.listFile();
        // The old saved list is deleted before the rename. If the rename then fails, the
        // IOException reaches the caller's error toast.
        if (dest.exists()) dest.delete();
        if (!tmp.renameTo(dest)) throw new IOException("No se pudo guardar la lista");
        // Both filters are reset so the new list is shown in full. Setting the search text already
        // refilters through the watcher, and applyFilter runs again after the buttons update.
        runOnUiThread(() -> {
            all = l;
            onlyFavs = false;
            onlyRecents = false;
            updateButtons();
            search.setText(query == null ? "" : query);
            applyFilter();
            toast(l.size() + " entradas cargadas");
        });
    }

    // Busca canales por nombre dentro del catálogo de listas públicas
    private void askChannel() {
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        EditText et = new EditText(this);
        et.setHint("Canal o película: Telemundo, ESPN, cine...");
        et.setSingleLine(true);
        Kb.prepare(et, EditorInfo.IME_ACTION_SEARCH);
        box.addView(et, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog chDlg = new AlertDialog.Builder(this)
                .setTitle("Buscar canal")
                .setMessage("Busca en las listas públicas en español y de Latinoamérica. "
                        + "Usa | para varias palabras.")
                .setView(box)
                .setPositiveButton("Buscar", (d, w) -> searchChannels(et.getText().toString()))
                .setNegativeButton("Cancelar", null)
                .create();
        Kb.pan(chDlg, true);
        chDlg.show();
    }

    // Junta las listas del catálogo en un global.m3u, las filtra y las muestra en pantalla.
    // Los resultados no tocan la lista guardada, allí solo quedan los canales del archivo.
    private void searchChannels(String query) {
        String q = query.trim();
        // A blank query does nothing, without starting a download.
        if (q.isEmpty()) return;
        toast("Buscando \"" + q + "\"... la primera vez descarga las listas y tarda un poco");
        new Thread(() -> {
            try {
                // Reuses a fresh catalog file or rebuilds it, on this background thread.
                File g = ensureGlobal();
                List<Channel> parsed = M3uParser.parse(g);
                String[] terms = terms(q.toLowerCase());
                List<Channel> res = new ArrayList<>();
                HashSet<String> seen = new HashSet<>();
                for (Channel c : parsed) {
                    // Matching comes before the seen check, so only matching entries are
                    // deduplicated by URL.
                    if (matches(c, terms) && seen.add(c.url)) res.add(c);
                }
                runOnUiThread(() -> {
                    // With no results, `all` and the current view stay as they were.
                    if (res.isEmpty()) {
                        toast("No se encontraron canales para \"" + q + "\"");
                        return;
                    }
                    // Results replace `all` only in memory; listFile is not written, so loadSaved
                    // on the next launch brings back the saved list.
                    all = res;
                    onlyFavs = false;
                    onlyRecents = false;
                    updateButtons();
                    search.setText("");
                    applyFilter();
                    toast(res.size() + " canales encontrados. Tu lista guardada sigue intacta.");
                });
            } catch (Exception e) {
                toast("Error: " + e.getMessage());
            }
        }).start();
    }

    // Construye (o reutiliza si tiene menos de un día) el global.m3u con las listas del catálogo
    private File ensureGlobal() throws IOException {
        File g = new File(getFilesDir(), "global.m3u");
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. A file younger than that is
        // reused without any download.
        if (g.isFile() && System.currentTimeMillis() - g.lastModified() < 24 * 60 * 60 * 1000) {
            return g;
        }
        File tmp = new File(getFilesDir(), "global.tmp");
        long[] total = {0};
        int ok = 0;
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            // Every catalog URL is tried; ok counts the sources copied in full into the shared
            // temporary file.
            for (String u : Catalog.searchUrls()) {
                // Cada lista pública va sola, una caída no arrastra a las demás
                try (InputStream in = openUrl(u)) {
                    append(in, os, total);
                    ok++;
                } catch (IOException ignored) {
                }
            }
        }
        // When every download failed, the temporary file is dropped and any older catalog file is
        // kept.
        if (ok == 0) {
            tmp.delete();
            if (g.isFile()) return g; // se usa la copia anterior
            throw new IOException("No se pudieron descargar las listas. Revisa tu conexión");
        }
        // The old catalog file is deleted so the new one can be renamed into its place.
        if (g.exists()) g.delete();
        if (!tmp.renameTo(g)) throw new IOException("No se pudo guardar la búsqueda");
        return g;
    }

    // Listas públicas con cuadro de filtro. Tocar una la descarga.
    private void showCatalog() {
        List<Catalog.Item> items = Catalog.items();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);

        TextView note = new TextView(this);
        note.setText("Listas públicas de iptv-org (canales de TV abiertos). "
                + "Las películas son canales de cine, no catálogos a la carta. "
                + "Algunos enlaces pueden estar caídos.");
        note.setTextSize(11);
        note.setTextColor(0xFF94A3B8);
        box.addView(note);

        EditText filter = new EditText(this);
        filter.setHint("Filtro opcional: cine, noticias, Telemundo...");
        filter.setSingleLine(true);
        Kb.prepare(filter, EditorInfo.IME_ACTION_DONE);
        box.addView(filter);

        ListView lv = new ListView(this);
        String[] labels = new String[items.size()];
        // Labels are copied in item order, so a list position maps straight back to items.
        for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).label;
        lv.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, labels));
        box.addView(lv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(340)));

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("Buscar listas públicas")
                .setView(box)
                .setNegativeButton("Cerrar", null)
                .create();
        // Al tocar un resultado se usa lo que haya escrito en el filtro como palabra a buscar
        lv.setOnItemClickListener((parent, v, pos, id) -> {
            Catalog.Item it = items.get(pos);
            String typed = filter.getText().toString().trim();
            dlg.dismiss();
            // Text typed in the filter overrides the item's own query; finishImport later puts it
            // in the search box.
            loadSources(it.urls, typed.isEmpty() ? it.query : typed);
        });
        // This dialog is panned with false, unlike the two input dialogs, which pass true.
        Kb.pan(dlg, false);
        dlg.show();
    }

    private void toast(String s) {
        // Posted to the UI thread, so background download threads can call it directly.
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    private class ChannelAdapter extends BaseAdapter {
        /**
         * Counts and items come straight from shown, so notifyDataSetChanged must follow any
         * change to it.
         */
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            Holder holder;
            // A new row is built only when there is no recycled view; otherwise the cached Holder
            // is reused.
            if (convert == null) {
                LinearLayout row = new LinearLayout(MainActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, dp(6), 0, dp(6));

                LinearLayout texts = new LinearLayout(MainActivity.this);
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView name = new TextView(MainActivity.this);
                name.setTextColor(Color.WHITE);
                name.setTextSize(ts(16));
                name.setSingleLine(true);
                TextView group = new TextView(MainActivity.this);
                group.setTextColor(0xFF94A3B8);
                group.setTextSize(ts(12));
                group.setSingleLine(true);
                texts.addView(name);
                texts.addView(group);
                row.addView(texts, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                TextView star = new TextView(MainActivity.this);
                star.setTextSize(ts(26));
                star.setPadding(dp(14), 0, dp(6), 0);
                // The star handles its own clicks but stays unfocusable, so the row keeps list
                // focus and item clicks.
                star.setFocusable(false);
                row.addView(star, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                holder = new Holder();
                holder.name = name;
                holder.group = group;
                holder.star = star;
                row.setTag(holder);
                convert = row;
            } else {
                holder = (Holder) convert.getTag();
            }

            Channel c = shown.get(pos);
            holder.name.setText(c.name);
            // The row playing now is tinted, matched by URL.
            holder.name.setTextColor(current != null && c.url.equals(current.url)
                    ? 0xFF38BDF8 : Color.WHITE);
            // An empty group shows a single space, so every row keeps the same two-line height.
            holder.group.setText(c.group.isEmpty() ? " " : c.group);

            boolean fav = store.isFav(c.url);
            holder.star.setText(fav ? "★" : "☆");
            holder.star.setTextColor(fav ? 0xFFFACC15 : 0xFF94A3B8);
            // The listener is reset on each bind and captures this row's channel, so a recycled
            // row never toggles a stale entry.
            holder.star.setOnClickListener(v -> {
                store.toggleFav(c);
                if (onlyFavs) applyFilter();
                else notifyDataSetChanged();
            });
            return convert;
        }
    }
}
