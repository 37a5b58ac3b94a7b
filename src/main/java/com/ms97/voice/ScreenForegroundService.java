/*
 * Keeps the app in the foreground while the screen is captured, as Android asks of a
 * MediaProjection: it shows an ongoing notification typed mediaProjection until stopped.
 */
package com.ms97.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class ScreenForegroundService extends Service {
    private static final String CHANNEL = "screen";

    public static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, ScreenForegroundService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, ScreenForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, "屏幕共享", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("正在共享屏幕")
            .setContentText("语音房间里的人能看到你的屏幕")
            .setOngoing(true)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, n);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
