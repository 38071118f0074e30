/*
 * Robolectric tests of the routine editor: creating a routine from the main list's button, the
 * refusals on save, the days dialog, editing and deleting in place, and the 测试 run for app and
 * shortcut routines. setUp empties the fake device folder and turns logging off, so each test
 * starts without a screen dump or rx.log. Dialogs are answered with Phone.press and pickers with
 * Phone.pick. A test run works on background threads, so testRun polls through Phone.waitFor until
 * the closing toast replaces the first one.
 */
package com.pelnoren.routinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Used both as the shortcut routine's uri and inside the expected root am start log line,
     * where it appears as dat=.
     */
    private static final String URI = "scheme_demo://open/path_sign_in#Intent;launchFlags=0x10008000;end";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        Prefs.setLogEnabled(app, false);
    }

    /**
     * With a null routine no rid extra is sent, which opens the new-task form.
     */
    private EditActivity open(Routine r) {
        Intent i = new Intent(app, EditActivity.class);
        if (r != null) i.putExtra("rid", r.id);
        return Robolectric.buildActivity(EditActivity.class, i).setup().get();
    }

    private static String toolbarTitle(EditActivity e) {
        return ((Toolbar) e.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static void editTitle(EditActivity e, String title) {
        e.findViewById(R.id.rowTitle).performClick();
        // The title dialog's own view is the EditText, so typing into it and pressing OK stores
        // the text as the new title.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(title);
        Phone.press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps 测试 and waits for the run's closing toast. */
    private static String testRun(EditActivity e) throws InterruptedException {
        e.findViewById(R.id.rowTest).performClick();
        // The first toast starts with 已触发; the run has finished once a different toast replaces
        // it.
        Phone.waitFor(() -> !ShadowToast.getTextOfLatestToast().startsWith("已触发"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void createFromFabStoresRoutineArmsAlarmAndShowsRow() throws Exception {
        Phone.launcherApp("com.example.work", "com.example.work.Main", "工作台");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The button starts EditActivity, and that started intent is built here, so the editor
        // opens exactly as the main screen asked.
        main.get().findViewById(R.id.fab).performClick();
        EditActivity e = Robolectric.buildActivity(EditActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("新建任务", toolbarTitle(e));

        // The spaces around the title are there to show that saving trims it to 早签到.
        editTitle(e, " 早签到 ");
        e.findViewById(R.id.rowTime).performClick();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(8, 30);
        Phone.press(t, DialogInterface.BUTTON_POSITIVE);
        e.findViewById(R.id.rowDays).performClick();
        // The days dialog's neutral button selects workdays, giving the 工作日 checked below.
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        e.findViewById(R.id.rowApp).performClick();
        Phone.pick(e, 0); // 工作台; the action picker then opens by itself
        Phone.pick(e, 0); // 直接打开应用
        assertEquals("直接打开应用", ((TextView) e.findViewById(R.id.tvShot)).getText().toString());
        e.findViewById(R.id.btnSave).performClick();

        List<Routine> all = RoutineStore.load(app);
        assertEquals(1, all.size());
        Routine r = all.get(0);
        assertEquals("早签到", r.title);
        assertEquals("08:30 工作日", r.timeText() + " " + r.daysText());
        assertEquals(Routine.TYPE_APP, r.type);
        assertEquals("com.example.work", r.targetPackage);
        assertEquals("工作台", r.targetLabel);
        assertTrue(e.isFinishing());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().getNextScheduledAlarm().getTriggerAtMs());
        // The armed alarm must fall at the routine's own next trigger time, and that time must
        // carry the 30 minutes chosen in the picker.
        assertEquals(r.nextTriggerMillis(System.currentTimeMillis()), at.getTimeInMillis());
        assertEquals(30, at.get(Calendar.MINUTE));

        // Pausing and resuming makes the main screen reload its rows, so the new routine shows up.
        main.pause().resume();
        LinearLayout list = main.get().findViewById(R.id.listContainer);
        assertEquals(1, list.getChildCount());
        assertEquals("早签到", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void saveWithoutAppIsRefused() {
        EditActivity e = open(null);
        assertEquals("新建任务", toolbarTitle(e));
        assertEquals(View.GONE, e.findViewById(R.id.btnDelete).getVisibility());

        e.findViewById(R.id.btnSave).performClick();

        assertEquals("请先选择目标应用", ShadowToast.getTextOfLatestToast());
        assertTrue(RoutineStore.load(app).isEmpty());

        // A fresh Routine has an id that nothing stored matches, so the editor opens it as a new
        // task with no delete button.
        e = open(new Routine()); // a fresh id that nothing stored
        assertEquals("an unknown id opens as a new task", "新建任务", toolbarTitle(e));
        assertEquals(View.GONE, e.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void actionResultWithoutUriShowsUnsetAndIsRefusedOnSave() {
        EditActivity e = open(Phone.store(Phone.appRoutine("com.example.work")));
        e.findViewById(R.id.rowShot).performClick();
        Intent request = shadowOf(e).getNextStartedActivityForResult().intent;
        // A result that has kind "shot" but no uri leaves the shortcut unset, and save then
        // refuses.
        shadowOf(e).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("kind", "shot"));

        assertEquals("未选择", ((TextView) e.findViewById(R.id.tvShot)).getText().toString());
        e.findViewById(R.id.btnSave).performClick();
        assertEquals("请选择要执行的快捷方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void daysDialogTicksWorkdaysAndEveryDay() {
        Routine r = Phone.appRoutine("com.example.work");
        // It starts from the weekend days, which are shown as 周末.
        r.daysMask = Routine.WEEKEND;
        EditActivity e = open(Phone.store(r));
        TextView days = e.findViewById(R.id.tvDays);

        e.findViewById(R.id.rowDays).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Items 5 and 6 are the weekend days, so clicking them unticks everything; confirming an
        // empty choice keeps 周末.
        shadowOf(d).clickOnItem(5);
        shadowOf(d).clickOnItem(6);
        Phone.press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("nothing ticked keeps the old days", "周末", days.getText().toString());

        e.findViewById(R.id.rowDays).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(0);
        // Adding items 0 and 2 to the weekend gives Monday, Wednesday, Saturday and Sunday, shown
        // as 每周 一三六日.
        shadowOf(d).clickOnItem(2);
        Phone.press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("每周 一三六日", days.getText().toString());

        e.findViewById(R.id.rowDays).performClick();
        // The negative button selects every day.
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("每天", days.getText().toString());
    }

    @Test
    public void rowOpensRoutineEditsInPlaceAndDeleteRemovesItWithItsAlarm() {
        Routine r = Phone.store(Phone.appRoutine("com.example.work"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // By the time the main screen is set up, the stored routine has an alarm armed.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ((LinearLayout) main.findViewById(R.id.listContainer)).getChildAt(0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();

        EditActivity e = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        assertEquals("编辑任务", toolbarTitle(e));
        editTitle(e, "午签到");
        e.findViewById(R.id.btnSave).performClick();
        List<Routine> all = RoutineStore.load(app);
        assertEquals(1, all.size());
        // Saving an existing routine keeps its id and replaces it in place, instead of adding a
        // second one.
        assertEquals(r.id, all.get(0).id);
        assertEquals("午签到", all.get(0).title);

        // The same edit intent opens the routine again, and confirming delete removes both the
        // stored routine and its alarm.
        e = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        e.findViewById(R.id.btnDelete).performClick();
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(RoutineStore.load(app).isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void testRunOpensTheAppAndRecordsSuccess() throws Exception {
        Phone.launcherApp("com.example.work", "com.example.work.Main", "工作台");
        Routine r = Phone.store(Phone.appRoutine("com.example.work"));

        assertEquals("执行成功（已记账）", testRun(open(r)));

        assertEquals("com.example.work.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Runner.OK, RoutineStore.find(app, r.id).lastResult);
        String h = History.recentLines(app, 1).get(0);
        // The status line is followed by an indented detail line, here 已打开应用.
        assertTrue(h, h.contains("  成功  测试  打卡\n    已打开应用"));
    }

    @Test
    public void testRunOfAppWithoutLaunchActivityFails() throws Exception {
        // No launcher activity is installed for this package, so the run can open nothing and is
        // stored as FAIL.
        Routine r = Phone.store(Phone.appRoutine("com.example.gone"));

        assertEquals("执行失败，看下界面", testRun(open(r)));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Runner.FAIL, RoutineStore.find(app, r.id).lastResult);
        assertTrue(History.recentLines(app, 1).get(0).contains("  失败  测试"));
    }

    /**
     * Builds a shortcut routine on the demo package with URI and label 每日签到, stored as the only
     * routine.
     */
    private static Routine shortcutRoutine() {
        Routine r = Phone.appRoutine("com.example.demo");
        r.type = Routine.TYPE_SHORTCUT;
        r.uri = URI;
        r.shortcutLabel = "每日签到";
        return Phone.store(r);
    }

    @Test
    public void testRunOfShortcutStartsItAsRootAndConfirmsOnScreen() throws Exception {
        Routine r = shortcutRoutine();
        // The screen dump lists 每日签到 and 已签到 below the fixed title-bar texts; logging is turned on
        // so the root command's line lands in rx.log.
        Phone.screen("每日签到", "已签到");
        Prefs.setLogEnabled(app, true);

        assertEquals("执行成功（已记账）", testRun(open(r)));

        assertEquals(Runner.OK, RoutineStore.find(app, r.id).lastResult);
        assertTrue(History.recentLines(app, 1).get(0).endsWith("界面确认已签到"));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "rx.log").toPath()),
                StandardCharsets.UTF_8);
        // The shortcut is started through a root am start, and its exit code and output are
        // logged, here as a VIEW of URI with flag 0x10000000 on the demo package.
        assertTrue(log, log.contains("root am start exit=0 out=Starting: Intent { "
                + "act=android.intent.action.VIEW dat=" + URI + " flg=0x10000000 pkg=com.example.demo }"));
        assertNull("started as root, not by the app", shadowOf(app).getNextStartedActivity());

        new File(Phone.DIR, "screen.xml").delete(); // the next dump fails: the last one's file is no proof
        // Without a fresh dump the run still counts as done, but its outcome cannot be judged.
        assertEquals("已执行，但判断不了结果", testRun(open(r)));
    }

    @Test
    public void testRunOfShortcutRetriesOnceWhileScreenSaysNotSignedIn() throws Exception {
        Routine r = shortcutRoutine();
        // 立即签到 on screen means not yet signed in; the run retries once and, since the screen stays
        // the same, ends as a failure.
        Phone.screen("每日签到", "立即签到");

        assertEquals("执行失败，看下界面", testRun(open(r)));

        assertEquals(Runner.FAIL, RoutineStore.find(app, r.id).lastResult);
        String h = History.recentLines(app, 1).get(0);
        assertTrue(h, h.contains("  失败  测试") && h.endsWith("重试后仍未签到"));
    }
}
