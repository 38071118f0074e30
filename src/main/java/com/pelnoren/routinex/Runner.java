/*
 * Runs one routine through Launcher, turns the outcome into a result code, stores that code and
 * the run time on the routine, and adds a history entry and a log line. Shortcut routines are
 * checked by Verifier, and a FAIL gets one relaunch and recheck after a 1200 ms pause.
 */
package com.pelnoren.routinex;

import android.content.Context;

/**
 * 例程执行 + 结果校验。
 * type 0（快捷方式）：拉起后校验界面，显示未签到则重试一次。
 * type 1（直开打卡）：拉起成功即算成功。
 */
public class Runner {

    public static final int UNKNOWN = 0;
    public static final int OK = 1;
    public static final int FAIL = 2;

    /** 执行并写历史，返回结果码 */
    public static int execute(Context ctx, Routine r, String source) {
        // Taken before launching, so the history records the start of the attempt.
        long runAt = System.currentTimeMillis();
        boolean sent = Launcher.run(ctx, r);
        int result;
        String reason;
        if (!sent) {
            result = FAIL;
            reason = "拉起快捷方式失败";
        } else if (r.type == Routine.TYPE_SHORTCUT) {
            // When the first check returns OK or UNKNOWN, no retry is made.
            result = Verifier.checkOnce(ctx);
            if (result == FAIL) {
                Logx.i(ctx, "校验显示未签到，重试一次");
                sleep(1200);
                Launcher.run(ctx, r);
                result = Verifier.checkOnce(ctx);
                reason = result == OK ? "重试后确认已签到"
                        : (result == FAIL ? "重试后仍未签到" : "重试后无法校验");
            } else {
                reason = (result == OK) ? "界面确认已签到" : "已拉起，界面无法校验";
            }
        } else {
            // 直开：发完即认为成功
            result = OK;
            reason = "已打开应用";
        }
        r.lastRunAt = runAt;
        // Any code other than OK or FAIL is stored as UNKNOWN.
        r.lastResult = (result == OK) ? OK : (result == FAIL ? FAIL : UNKNOWN);
        RoutineStore.upsert(ctx, r);
        History.add(ctx, r, source, runAt, result, reason);
        Logx.i(ctx, "执行结果=" + label(result) + "（" + reason + "，来源 " + source + "）");
        return result;
    }

    public static String label(int result) {
        if (result == OK) return "成功";
        if (result == FAIL) return "失败";
        return "未确认";
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that Thread.sleep cleared when it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
