/*
 * Robolectric tests of the main screen: routine rows and the empty tip, each row's switch, the
 * permission card, the debug log switch and clearing, the history row and its dialog, and the
 * about dialog. Each test stores its data or sets shadow system state, builds MainActivity, reads
 * views by id and taps rows. Pausing and resuming through the controller makes the screen read its
 * state again, which is how changes made behind its back become visible.
 */
package com.pelnoren.routinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStoredRoutineRow() {
        Routine r = Phone.appRoutine("com.example.work");
        r.hour = 7;
        r.minute = 5;
        // Hour 7 and minute 5 must show zero-padded as 07:05, and WEEKDAYS as 工作日.
        r.daysMask = Routine.WEEKDAYS;
        Phone.store(r);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout list = a.findViewById(R.id.listContainer);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("07:05", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("打卡", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        // The summary joins the days text, the target label and the kind of action with " · ".
        assertEquals("工作日 · 工作台 · 直接打开",
                ((TextView) row.findViewById(R.id.tvSummary)).getText().toString());
        assertTrue(((MaterialSwitch) row.findViewById(R.id.swEnabled)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.emptyTip).getVisibility());
    }

    @Test
    public void startWithNoRoutineShowsEmptyTip() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyTip).getVisibility());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.listContainer)).getChildCount());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertPerm(MainActivity a, int id, String state, int color) {
        // Each permission row shows its state as text and colours it, so both the text and the
        // resolved colour are compared.
        TextView v = a.findViewById(id);
        assertEquals(state, v.getText().toString());
        assertEquals(a.getColor(color), v.getCurrentTextColor());
    }

    @Test
    public void rowSwitchStoresStateAndArmsOrCancelsAlarm() {
        Routine r = Phone.store(Phone.appRoutine("com.example.work"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        MaterialSwitch sw = ((LinearLayout) a.findViewById(R.id.listContainer)).getChildAt(0)
                .findViewById(R.id.swEnabled);

        // One click disables the routine and cancels its alarm; the second click enables it and
        // arms exactly one alarm again.
        sw.performClick();
        assertFalse(RoutineStore.find(a, r.id).enabled);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        sw.performClick();
        assertTrue(RoutineStore.find(a, r.id).enabled);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void permissionCardShowsEachStateAndOpensWhatIsMissing() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The root check runs off the main thread and shows 检查中 until it finishes; the rooted
        // stubs answer it as granted.
        Phone.waitFor(() -> !text(a, R.id.tvRootState).equals("检查中"));
        assertPerm(a, R.id.tvRootState, "已授权", R.color.perm_ok);
        assertPerm(a, R.id.tvNotifState, "未授权", R.color.perm_missing);
        assertPerm(a, R.id.tvExactState, "未授权", R.color.perm_missing);
        assertPerm(a, R.id.tvBatteryState, "未授权", R.color.perm_missing);

        a.findViewById(R.id.rowNotifPerm).performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        a.findViewById(R.id.rowExact).performClick();
        Intent exact = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // The exact-alarm settings page is opened for this app's own package.
        assertEquals("package:com.pelnoren.routinex", exact.getDataString());
        a.findViewById(R.id.rowBattery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.rowAutoStart).performClick();
        // The auto-start row opens a component in the vendor's security app.
        assertEquals("com.miui.securitycenter",
                shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // Cleared so that the null check below sees only what the battery row starts after the
        // grants.
        shadowOf(a).clearNextStartedActivities();
        // Resuming rereads the three permissions, which have now all been granted through the
        // shadows.
        c.pause().resume();
        assertPerm(a, R.id.tvNotifState, "已授权", R.color.perm_ok);
        assertPerm(a, R.id.tvExactState, "已授权", R.color.perm_ok);
        assertPerm(a, R.id.tvBatteryState, "已授权", R.color.perm_ok);
        a.findViewById(R.id.rowBattery).performClick();
        // Once battery optimisation is already ignored, the row only shows a toast and starts
        // nothing.
        assertEquals("已经是无限制了", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void debugLogSwitchWritesLogAndClearAsksFirst() {
        Prefs.setLogEnabled(RuntimeEnvironment.getApplication(), false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        File log = new File(a.getFilesDir(), "rx.log");
        Logx.i(a, "关着");
        // With logging off, Logx writes nothing, so rx.log is never created, and clearing reports
        // that there is nothing to clear.
        assertFalse(log.exists());
        a.findViewById(R.id.rowClearLog).performClick();
        assertEquals("没有日志可清除", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.rowLog).performClick();
        assertTrue(((MaterialSwitch) a.findViewById(R.id.swLog)).isChecked());
        // The switch state is kept as log_enabled in the "settings" preferences.
        assertTrue(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("log_enabled", false));
        assertEquals("已打开，会写入 files/rx.log", text(a, R.id.tvLogSub));
        Logx.i(a, "开着");
        c.pause().resume();
        // The size row shows the file's byte count followed by " B".
        assertEquals(log.length() + " B", text(a, R.id.tvLogSize));

        a.findViewById(R.id.rowClearLog).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing asks first and shows the current size in the dialog.
        assertEquals("共 " + log.length() + " B，确定删除？", shadowOf(d).getMessage().toString());
        Phone.press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(log.exists());
        assertEquals("已清除 0 KB", ShadowToast.getTextOfLatestToast());
        assertEquals("暂无日志", text(a, R.id.tvLogSize));

        a.findViewById(R.id.rowLog).performClick();
        Logx.i(a, "又关了");
        // After switching logging off again, a new log call does not recreate the deleted file.
        assertFalse(log.exists());
    }

    @Test
    public void historyRowShowsLatestDialogShowsLast30AndBothWaysClear() {
        Context ctx = RuntimeEnvironment.getApplication();
        Routine r = Phone.appRoutine("com.example.work");
        // This loop writes 31 entries, t0 to t30, with times i million ms apart and results
        // alternating on i % 2 + 1, so t30 gets result 1, shown as 成功.
        for (int i = 0; i <= 30; i++) {
            r.title = "t" + i;
            History.add(ctx, r, "闹钟", 1_000_000L * i, i % 2 + 1, "第 " + i + " 次");
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The row shows only the newest entry, with its time as MM-dd HH:mm, followed by its
        // result, source, title and detail.
        assertTrue(text(a, R.id.tvHistorySub).matches("最近一次：\\d\\d-\\d\\d \\d\\d:\\d\\d  成功  闹钟  t30 · 第 30 次"));

        a.findViewById(R.id.rowHistory).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String shown = ((TextView) ((ScrollView) shadowOf(d).getView()).getChildAt(0)).getText().toString();
        String[] items = shown.split("\n\n");
        assertEquals(30, items.length);
        // The dialog keeps the 30 newest, newest first, so t0 is dropped; the "\n" makes t1 not
        // also match t10 to t19.
        assertTrue(items[0].contains("t30") && items[29].contains("t1\n"));
        // The dialog's neutral button clears the history, after which the row shows its empty
        // text.
        Phone.press(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("还没有记录，执行一次后会出现", text(a, R.id.tvHistorySub));

        History.add(ctx, r, "测试", 0, 2, "x");
        // A long press on the row also asks to clear, and its positive button empties the history.
        a.findViewById(R.id.rowHistory).performLongClick();
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(History.recentLines(ctx, 30).isEmpty());
        assertEquals("已清空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsBodyAndManifestVersion() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.rowAbout).performClick();

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.about_title), shadowOf(d).getTitle().toString());
        // The about body is followed by a blank line and the version, 1.0.0 here.
        assertEquals(a.getString(R.string.about_body) + "\n\n版本：1.0.0", shadowOf(d).getMessage().toString());
    }
}
