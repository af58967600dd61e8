/*
 * Runs screen sharing inside a foreground service, which Android requires before screen capture
 * may run. start() stores the session in a static field and launches the service. onStartCommand()
 * posts an ongoing notification, enters the foreground (with the media-projection type where the
 * platform has one), and only then calls enableScreenShare() on the stored session. stop() clears
 * that field and stops the service, so the static session is the only state linking the static
 * calls to the running service.
 */
package com.galvolia.calls.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * The foreground service that screen capture needs. Once in the foreground it turns screen sharing
 * on for the session given to start().
 */
public final class ScreenSharingService extends Service {
    private static final String CHANNEL_ID = "screen_sharing";
    private static final int NOTIFICATION_ID = 4097;
    /**
     * Shared by the static start/stop calls and the service instance; null means sharing was never
     * started or has been stopped, which is why stop() can return early.
     */
    private static CallSession session = null;

    // The capture result itself is kept by CallSession; data is not needed here.
    static void start(Context context, CallSession callSession, Intent data) {
        session = callSession;
        Intent intent = new Intent(context, ScreenSharingService.class);
        // From API 26 a start from the background must use startForegroundService, which obliges
        // the service to call startForeground soon after, as onStartCommand does.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    // Does nothing unless start() was called.
    static void stop(Context context) {
        if (session == null) return;
        session = null;
        context.stopService(new Intent(context, ScreenSharingService.class));
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26, and a notification built there must name one; below
            // that the channel-less constructor is used.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Screen sharing", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("Sharing your screen")
                .setOngoing(true)
                .build();

        // API 29 added the foreground service type argument; passing media projection here is what
        // allows screen capture while this service runs.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // onStartCommand runs on the main thread.
        if (session != null) session.enableScreenShare();
        // Not restarted if the process is killed, since the static session would be lost with it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
