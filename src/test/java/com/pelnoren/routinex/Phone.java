package com.pelnoren.routinex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helper: the phone the app runs on, its apps and the rooted side of stubs/bin, whose folder
 * is $RX_DEVICE (set by surefire), and a wait for the app's background threads.
 */
final class Phone {
    static final File DIR = new File(System.getenv("RX_DEVICE"));

    private Phone() {}

    /** An empty phone: no shortcut files, no screen. */
    static void reset() throws IOException {
        delete(DIR);
        DIR.mkdirs();
    }

    /** The system's shortcut file for pkg, as ShortcutScanner reads it. */
    static void shortcutFile(String pkg, byte[] content) throws IOException {
        File f = new File(DIR, "data/system_ce/0/shortcut_service/packages/" + pkg + ".xml");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    /**
     * The screen the phone shows now: a uiautomator dump of a page with a title bar, then one node
     * per text, each right below the one before.
     */
    static void screen(String... texts) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
                + "<hierarchy rotation=\"0\"><node index=\"0\" text=\"\" package=\"com.example.app\""
                + " class=\"android.widget.FrameLayout\" bounds=\"[0,0][1080,2400]\">");
        int top = 0;
        List<String> all = new ArrayList<>(Arrays.asList("返回", "签到中心", "积分商城"));
        all.addAll(Arrays.asList(texts));
        for (String t : all) {
            sb.append("<node index=\"0\" text=\"").append(t).append("\" resource-id=\"\"")
                    .append(" class=\"android.widget.TextView\" package=\"com.example.app\"")
                    .append(" clickable=\"false\" enabled=\"true\" bounds=\"[100,").append(top)
                    .append("][980,").append(top + 80).append("]\" />");
            top += 100;
        }
        Files.write(new File(DIR, "screen.xml").toPath(),
                sb.append("</node></hierarchy>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Installs an app with a launcher activity, as PickerActivity and Launcher look them up. */
    static void launcherApp(String pkg, String activity, String label) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, activity);
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
    }

    /** Starts PickerActivity as the intent asks and waits for its list. */
    static PickerActivity picker(Intent intent) throws InterruptedException {
        PickerActivity a = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.bar).getVisibility() == View.GONE);
        return a;
    }

    /** Row pos of a picker's list, bound by the picker's own adapter. */
    static View row(PickerActivity a, int pos) {
        ListView list = a.findViewById(R.id.list);
        return list.getAdapter().getView(pos, null, list);
    }

    /** Runs the picker that from started for a result, taps row pos and hands its answer back. */
    static void pick(Activity from, int pos) throws InterruptedException {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        PickerActivity p = picker(request);
        row(p, pos).performClick();
        shadowOf(from).receiveResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** Presses one of a dialog's buttons; the dialog answers through the main looper. */
    static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores r as the only routine. */
    static Routine store(Routine r) {
        RoutineStore.save(RuntimeEnvironment.getApplication(), Collections.singletonList(r));
        return r;
    }

    /** A stored-ready routine that opens pkg directly. */
    static Routine appRoutine(String pkg) {
        Routine r = new Routine();
        r.title = "打卡";
        r.type = Routine.TYPE_APP;
        r.targetPackage = pkg;
        r.targetLabel = "工作台";
        return r;
    }

    /** Runs the main looper until cond holds, while the app's threads work. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long until = System.currentTimeMillis() + 60_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}
