/*
 * Handles one routine's alarm broadcast. It looks the routine up by the "rid" extra and re-arms
 * it, then hands it to PendingService if the device is locked and deferral is on, or runs it now.
 */
package com.pelnoren.routinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String rid = intent.getStringExtra("rid");
        Routine r = RoutineStore.find(ctx, rid);
        Logx.i(ctx, "闹钟触发 rid=" + rid + " 任务存在=" + (r != null));
        if (r == null || !r.enabled) return;
        // The next alarm is set before anything runs, so it is already armed even if running this
        // one goes wrong.
        Scheduler.schedule(ctx, r); // 重新安排下一次闹钟
        boolean locked = Util.isLocked(ctx);
        Logx.i(ctx, "locked=" + locked + " defer=" + r.deferUntilUnlock);
        if (locked && r.deferUntilUnlock) {
            // 锁屏且设置了延后：交给 PendingService 处理
            PendingService.start(ctx, r.id);
            return;
        }
        int res = Runner.execute(ctx, r, "闹钟");
        // Only result 2 is reported as a failure; every other code reads as executed.
        Notifier.toast(ctx, (res == Runner.FAIL ? "执行失败：" : "已执行：") + r.title);
    }
}
