/*
 * Helpers for user feedback. They post toasts to the main thread from any thread, create the
 * low-importance "pending" channel only if it is missing, and build the ongoing notification that
 * PendingService shows with ID_PENDING while a routine waits for unlock.
 */
package com.pelnoren.routinex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

/** 给锁屏期间待执行的任务发一条「等解锁后执行」的通知。 */
public class Notifier {

    public static final String CH_PENDING = "pending";
    public static final int ID_PENDING = 1001;

    /** 通用 Toast（在主线程弹出），用于反馈执行结果。 */
    public static void toast(Context c, String msg) {
        // Posting to the main looper lets background threads call this. The application context
        // keeps the toast from holding on to a service that may already have stopped.
        new Handler(Looper.getMainLooper())
                .post(() -> Toast.makeText(c.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }

    public static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing, so repeated calls keep any changes the
        // user made to it.
        if (nm != null && nm.getNotificationChannel(CH_PENDING) == null) {
            NotificationChannel ch = new NotificationChannel(CH_PENDING,
                    "等待解锁执行", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("任务到点时手机处于锁屏，解锁后立刻执行");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * The channel is created first, because a notification needs its channel to exist on the
     * systems that use channels.
     */
    public static Notification pending(Context ctx, String title) {
        ensureChannel(ctx);
        return new NotificationCompat.Builder(ctx, CH_PENDING)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("等解锁后执行")
                .setContentText(title)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

}
