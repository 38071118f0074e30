/*
 * Foreground service that holds routines due while the phone is locked and runs them once it is
 * unlocked. Each start adds the routine's id to an ordered set, posts the ongoing notification,
 * and watches for unlock in two ways: the user-present broadcast and a 500 ms poll. Whichever sees
 * the unlock first triggers a single run after a 400 ms settle delay. Each stored routine then
 * runs once in start order, its result is toasted and the service stops. An 8-hour timeout also
 * stops it. All callbacks run on the main looper, so the flags and the set need no locking.
 */
package com.pelnoren.routinex;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashSet;
import java.util.Set;

/** 锁屏期间的待执行：起一个前台服务，等用户一解锁就立刻执行。 */
public class PendingService extends Service {
    private static final String ACTION_START = "com.pelnoren.routinex.PENDING_START";
    private static final String EXTRA_RID = "rid";
    /** 兜底超时（8小时），到时停止服务 */
    private static final long TIMEOUT_MS = 8L * 3600L * 1000L;
    /** 解锁后等系统 keyguard 彻底消失的缓冲，再执行 */
    private static final long UNLOCK_SETTLE_MS = 400L;
    /** 解锁状态轮询间隔 */
    private static final long POLL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Every routine started while locked runs after the unlock, each once, in start order. */
    private final Set<String> rids = new LinkedHashSet<>();
    /**
     * Becomes true when the run begins or the service is destroyed. After that, later polls,
     * broadcasts and settle callbacks do nothing.
     */
    private boolean done;
    /**
     * True while the settle delay is pending, so a second unlock signal can't queue another run.
     */
    private boolean settling;
    private BroadcastReceiver unlockRx;

    /**
     * startForegroundService requires the service to call startForeground soon after starting, and
     * onStartCommand does this.
     */
    public static void start(Context ctx, String rid) {
        Intent i = new Intent(ctx, PendingService.class);
        i.setAction(ACTION_START);
        i.putExtra(EXTRA_RID, rid);
        ContextCompat.startForegroundService(ctx, i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null rid. When no routine is found, this start ends without going
        // to the foreground.
        String rid = intent != null ? intent.getStringExtra(EXTRA_RID) : null;
        Routine r = RoutineStore.find(this, rid);
        Logx.i(this, "服务启动 rid=" + rid + " 找到任务=" + (r != null));
        if (r == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated id is ignored by the set and keeps its first position.
        rids.add(rid);
        String title = r.title != null && !r.title.isEmpty() ? r.title : r.shortcutLabel;

        try {
            // API 34 and above require a foreground service type, so special use is declared
            // there.
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceCompat.startForeground(this, Notifier.ID_PENDING,
                        Notifier.pending(this, title), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                ServiceCompat.startForeground(this, Notifier.ID_PENDING,
                        Notifier.pending(this, title), 0);
            }
            Logx.i(this, "前台服务已挂起，等待解锁");
        } catch (Exception e) {
            Logx.i(this, "startForeground 失败: " + e);
        }

        // 注册解锁广播（主方案）
        if (unlockRx == null) {
            unlockRx = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent it) {
                    Logx.i(PendingService.this, "收到解锁广播");
                    scheduleRun("broadcast");
                }
            };
            ContextCompat.registerReceiver(this, unlockRx,
                    new IntentFilter(Intent.ACTION_USER_PRESENT),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // 兜底：超时清理，防止一直挂着
        handler.removeCallbacksAndMessages(null);
        // A settle delay cancelled here starts over from the poll below.
        settling = false;
        // Removing every callback above means each new start restarts the 8-hour window and the
        // poll.
        handler.postDelayed(this::stopSelf, TIMEOUT_MS);
        // 兜底：轮询 + 立刻查一次当前状态
        Logx.i(this, "开始轮询锁屏状态，当前 isLocked=" + Util.isLocked(this));
        // The first check is posted right away, so an already unlocked phone runs without waiting
        // 500 ms.
        handler.post(poll);

        return START_STICKY;
    }

    /**
     * Re-posts itself every 500 ms while locked. It stops when done is set or once it hands off to
     * scheduleRun.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (done) return;
            if (!Util.isLocked(PendingService.this)) {
                Logx.i(PendingService.this, "轮询发现已解锁");
                scheduleRun("poll");
            } else {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    /** 统一入口：等 keyguard 彻底消失再执行，广播和轮询谁先到谁触发一次。 */
    private void scheduleRun(String source) {
        // Together these guards let the broadcast and the poll trigger only one run between them.
        if (done || settling) return;
        settling = true;
        handler.removeCallbacks(poll);
        Logx.i(this, "解锁确认，等 " + UNLOCK_SETTLE_MS + "ms 后执行（来自 " + source + "）");
        handler.postDelayed(() -> runNow(source), UNLOCK_SETTLE_MS);
    }

    /**
     * done is set before the loop, so a settle callback arriving later returns at once.
     */
    private void runNow(String source) {
        if (done) return;
        done = true;
        handler.removeCallbacks(poll);
        // Each routine is reloaded so its current state is used. One deleted meanwhile is
        // skipped.
        for (String rid : rids) {
            Routine r = RoutineStore.find(this, rid);
            if (r != null) {
                Logx.i(this, "执行（来自 " + source + "）:" + r.title);
                int code = Runner.execute(this, r, "解锁");
                // Only Runner.FAIL counts as a failure. Any other return code is reported as
                // executed.
                String msg = (code == Runner.FAIL ? "执行失败：" : "解锁后已执行：") + r.title;
                Notifier.toast(this, msg);
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Setting done and removing callbacks makes sure no poll or run fires after the service is
        // torn down. Errors from unregistering are ignored.
        done = true;
        handler.removeCallbacksAndMessages(null);
        if (unlockRx != null) {
            try { unregisterReceiver(unlockRx); } catch (Exception ignored) {}
            unlockRx = null;
        }
        super.onDestroy();
    }

    private boolean unlocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return km != null && !km.isKeyguardLocked();
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
