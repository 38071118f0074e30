/*
 * Small helpers over Android system services and display metrics, shared across the app.
 */
package com.pelnoren.routinex;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.util.TypedValue;

/** 跨组件复用的小工具。 */
public class Util {
    /** 屏幕被锁或息屏？ */
    public static boolean isLocked(Context c) {
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A missing system service counts as neither locked nor asleep, so isLocked is true only
        // when a service reports it.
        boolean locked = km != null && km.isKeyguardLocked();
        boolean asleep = pm != null && !pm.isInteractive();
        return locked || asleep;
    }

    /** 是否允许设置精确定时。 */
    public static boolean canScheduleExactAlarms(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** dp 转像素。 */
    public static int dp(Context c, float v) {
        // For example 16 dp at a density of 2.0 gives 32 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }
}
