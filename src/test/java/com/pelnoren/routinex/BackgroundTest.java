/*
 * Robolectric tests for the work done without a screen: an alarm firing, the deferred run in
 * PendingService, and the boot broadcast. setUp installs a launcher app and stores one app routine
 * in r. The tests then drive the alarm through the shadow AlarmManager, the lock state through the
 * shadow KeyguardManager, and the broadcasts through the application. They check the results in
 * the scheduled alarms, toasts, started activities or services, and History lines. The main looper
 * must be idled after firing or broadcasting, because the receivers' and the service's work only
 * runs there.
 */
package com.pelnoren.routinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The jobs that run without a screen: the alarm, the deferred run and the boot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shadow over the real AlarmManager; each test gets a fresh application, so it starts with
     * no alarm armed.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * fireAlarm arms whatever r holds when it is called, so reassigning r changes which routine
     * the next alarm belongs to.
     */
    private Routine r;

    @Before
    public void setUp() {
        // Gives the stored routine a real launcher activity to open; Phone.store saves r as the
        // only routine, replacing anything stored before.
        Phone.launcherApp("com.example.work", "com.example.work.Main", "工作台");
        r = Phone.store(Phone.appRoutine("com.example.work"));
    }

    private void lock(boolean locked) {
        // The tests switch this between running at once and deferring the run until unlock.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    /** Arms r's alarm and fires it. */
    private void fireAlarm() {
        Scheduler.schedule(app, r);
        // peekNextScheduledAlarm takes the earliest armed alarm, which is r's since setUp stores
        // nothing else.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmWhileUnlockedRearmsAndRunsNow() {
        fireAlarm();

        // Exactly one alarm is still armed after it fired, which is r re-armed for its next time.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("已执行：打卡", ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.work.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // History lines carry the result, the trigger source and the title, each separated by two
        // spaces, here 成功, 闹钟 and 打卡.
        assertTrue(History.recentLines(app, 1).get(0).contains("  成功  闹钟  打卡"));
    }

    @Test
    public void alarmWhileLockedWithDeferStartsPendingServiceInstead() {
        lock(true);

        fireAlarm();

        // Even while locked the alarm is re-armed, but the run itself is handed to PendingService
        // with the routine id under "rid", and nothing is recorded yet.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PendingService.class.getName(), service.getComponent().getClassName());
        assertEquals(r.id, service.getStringExtra("rid"));
        assertTrue(History.recentLines(app, 1).isEmpty());
    }

    @Test
    public void alarmForDisabledOrUnknownRoutineDoesNothing() {
        // gone is never stored, so its id is unknown to the store when the second fire comes.
        Routine gone = Phone.appRoutine("com.example.work");
        r.enabled = false;
        Phone.store(r);
        fireAlarm();
        r = gone;
        fireAlarm();

        // Neither the disabled routine nor the unknown one leaves an alarm armed, shows a toast or
        // writes history.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(History.recentLines(app, 1).isEmpty());
    }

    private ServiceController<PendingService> startPending() {
        // Under Robolectric this only records the service intent; the controller below builds the
        // service from that intent, and create plus startCommand with start id 1 runs it.
        PendingService.start(app, r.id);
        ServiceController<PendingService> c =
                Robolectric.buildService(PendingService.class, shadowOf(app).getNextStartedService());
        c.create().startCommand(0, 1);
        return c;
    }

    @Test
    public void deferredRunWaitsForUnlockBroadcastThenRunsOnceAndStops() {
        lock(true);
        ServiceController<PendingService> c = startPending();
        // Three seconds pass while still locked: the service sits in the foreground with its
        // waiting notification and runs nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("等解锁后执行", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("打卡", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(History.recentLines(app, 1).isEmpty());

        lock(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A second unlock broadcast must not cause a second run, as the single History line below
        // shows.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("解锁后已执行：打卡", ShadowToast.getTextOfLatestToast());
        List<String> runs = History.recentLines(app, 30);
        assertEquals(1, runs.size());
        assertTrue(runs.get(0).contains("  成功  解锁  打卡"));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void deferredRunsOfTwoRoutinesDueWhileLockedBothRunAfterUnlock() {
        lock(true);
        ServiceController<PendingService> c = startPending();
        // A second routine is added with upsert, so both are stored, unlike Phone.store, which
        // would replace r.
        r = Phone.appRoutine("com.example.work");
        r.title = "签到";
        RoutineStore.upsert(app, r);
        PendingService.start(app, r.id);
        // The second start reaches the same service instance with start id 2, while the first run
        // is still waiting.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        lock(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> runs = History.recentLines(app, 30);
        assertEquals(2, runs.size());
        assertTrue(runs.get(0).contains("  成功  解锁  签到"));
        // recentLines lists the newest first, so 签到, started second, is at index 0.
        assertTrue(runs.get(1).contains("  成功  解锁  打卡"));
    }

    @Test
    public void deferredRunFindsUnlockByPolling() {
        lock(true);
        ServiceController<PendingService> c = startPending();
        // No USER_PRESENT is sent here, so the run within one second shows that the service
        // notices the unlock on its own.
        lock(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("解锁后已执行：打卡", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void bootArmsEnabledRoutinesAndCancelsDisabledOnes() {
        Routine off = Phone.appRoutine("com.example.work");
        off.enabled = false;
        RoutineStore.save(app, Arrays.asList(r, off));
        // The disabled routine is armed by hand so that boot has an alarm of its own to cancel.
        Scheduler.schedule(app, off);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        // The remaining alarm's PendingIntent carries r's id under "rid", so it is r that boot
        // re-armed.
        assertEquals(r.id, shadowOf(armed.get(0).operation).getSavedIntent().getStringExtra("rid"));
    }
}
