/*
 * Checks the rules under Routine, Verifier and Logx directly, without the jobs that use them. Each
 * test sets fields or writes files, then compares exact results: trigger instants, text, verdicts
 * and byte counts.
 */
package com.pelnoren.routinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: when a routine fires, how it reads, how a screen is judged, the log's rotation. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** 2026-12-day at h:m, local time; the 16th is a Wednesday. */
    private static long dec(int day, int h, int m) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so every expected instant is an exact minute.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, h, m);
        return c.getTimeInMillis();
    }

    @Test
    public void nextTriggerIsTheNextMatchingDayMoreThanASecondAhead() {
        Routine r = new Routine();
        r.hour = 9;
        r.daysMask = Routine.WEEKDAYS;
        // From Wednesday at 10:00, today's 9:00 has already passed, so the next trigger is the
        // next weekday, Thursday the 17th.
        assertEquals("passed today: tomorrow", dec(17, 9, 0), r.nextTriggerMillis(dec(16, 10, 0)));
        r.hour = 11;
        assertEquals("later today", dec(16, 11, 0), r.nextTriggerMillis(dec(16, 10, 0)));
        r.daysMask = Routine.WEEKEND;
        assertEquals("Saturday", dec(19, 11, 0), r.nextTriggerMillis(dec(16, 10, 0)));
        // Mask bits run from Monday at bit 0 to Sunday at bit 6; daysText below reads 0b1000101 as
        // 一三日. So this mask means Wednesday only. A trigger at exactly now is not more than a
        // second ahead, so the next one falls on the 23rd.
        r.daysMask = 0b0000100;
        assertEquals("firing now: next week", dec(23, 11, 0), r.nextTriggerMillis(dec(16, 11, 0)));
        // An empty mask does not stall the schedule; the trigger simply falls one day later.
        r.daysMask = 0;
        assertEquals("no day: a day later", dec(17, 11, 0), r.nextTriggerMillis(dec(16, 11, 0)));
    }

    @Test
    public void daysAndSummaryText() {
        Routine r = new Routine();
        r.targetLabel = "演示";
        r.shortcutLabel = "每日签到";
        // A fresh Routine reads as every day. Parts are joined with " · " and an empty shortcut
        // label is dropped, while TYPE_APP adds 直接打开 instead.
        assertEquals("每天 · 演示 · 每日签到", r.summary());
        r.shortcutLabel = "";
        r.daysMask = Routine.WEEKDAYS;
        assertEquals("工作日 · 演示", r.summary());
        r.type = Routine.TYPE_APP;
        r.daysMask = Routine.WEEKEND;
        assertEquals("周末 · 演示 · 直接打开", r.summary());
        r.daysMask = 0b1000101;
        assertEquals("每周 一三日", r.daysText());
        r.daysMask = 0;
        assertEquals("未选择", r.daysText());
    }

    @Test
    public void screenIsJudgedByTodaysCalendarCellThenByKeywords() throws Exception {
        Phone.reset();
        // A mark after 今日 counts as today being done.
        Phone.screen("连续签到 3 天", "今日", "✓");
        assertEquals("a mark under today", Runner.OK, Verifier.checkOnce(app));
        Phone.screen("连续签到 3 天", "今日");
        // When a today cell exists without a mark, the streak text alone still fails.
        assertEquals("nothing under today", Runner.FAIL, Verifier.checkOnce(app));
        Phone.screen("连续签到 3 天", "签到成功");
        assertEquals("no today cell: keywords", Runner.OK, Verifier.checkOnce(app));
    }

    @Test
    public void logRotatesPast256KbAndClearFreesBoth() throws Exception {
        Prefs.setLogEnabled(app, true);
        File log = new File(app.getFilesDir(), "rx.log");
        // Writes 256 KB plus one byte of zeros, just past the limit, so the next log write has to
        // rotate.
        Files.write(log.toPath(), new byte[256 * 1024 + 1]);

        Logx.i(app, "轮转");

        File old = new File(app.getFilesDir(), "rx.old.log");
        // The old file keeps exactly the pre-rotation bytes, and rx.log holds only the new line.
        // Size, the KB text and clear's freed count all cover both files: 262145 bytes plus a
        // short line, divided by 1024, is just above 256 and shows as 256.0.
        assertEquals(256 * 1024 + 1, old.length());
        assertEquals(old.length() + log.length(), Logx.size(app));
        assertEquals("256.0 KB", Logx.sizeText(app));
        assertEquals(old.length() + log.length(), Logx.clear(app));
        assertFalse(old.exists() || log.exists());
        // Sets the logging preference back to off at the end.
        Prefs.setLogEnabled(app, false);
    }
}
