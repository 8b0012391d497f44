package com.zenvotor.reproductorm3u;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Servicio en primer plano de tipo mediaPlayback que mantiene vivo el proceso
// mientras se reproduce con la app en segundo plano. Quien llama elige qué
// notificación se muestra y si el servicio debe sostenerla en primer plano
// o solo publicarla como notificación normal.
public class KeepAliveService extends Service {

    /**
     * These are static so update can store the notification before the service exists;
     * goForeground reads them.
     */
    private static Notification notif; // notificación del modo actual
    private static int notifId;
    private static KeepAliveService inst;

    public static void update(Context c, int id, Notification n, boolean keepAlive) {
        notif = n;
        notifId = id;
        try {
            if (keepAlive) {
                // A running instance is just promoted again with the new notification. Otherwise
                // onStartCommand promotes the new instance.
                if (inst != null) inst.goForeground();
                else c.startForegroundService(new Intent(c, KeepAliveService.class));
            } else {
                if (inst != null) {
                    // DETACH leaves the current notification showing, and notify then posts n
                    // under id as a normal notification.
                    inst.stopForeground(STOP_FOREGROUND_DETACH);
                }
                c.getSystemService(NotificationManager.class).notify(id, n);
            }
        } catch (Exception e) {
            // Any failure falls back to posting n as a plain notification.
            try { c.getSystemService(NotificationManager.class).notify(id, n); }
            catch (Exception ignored) { }
        }
    }

    public static void stop(Context c) {
        // This is cleared first so a start still pending stops itself in goForeground instead of
        // going to the foreground.
        notif = null;
        try {
            c.stopService(new Intent(c, KeepAliveService.class));
            // This cancels the last id passed to update.
            c.getSystemService(NotificationManager.class).cancel(notifId);
        } catch (Exception ignored) { }
    }

    private void goForeground() {
        if (notif == null) { stopSelf(); return; }
        // Desde Android 10 se declara el tipo mediaPlayback al pasar a primer plano.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notifId, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(notifId, notif);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground();
        // With NOT_STICKY, the system does not recreate the service after killing the process.
        return START_NOT_STICKY;
    }

    // Al quitar la app de recientes, el servicio se detiene.
    @Override public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    @Override public void onDestroy() {
        inst = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
