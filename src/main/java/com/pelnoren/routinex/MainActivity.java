/*
 * Main screen of the app. It lists the stored routines, shows a permission card with the status of
 * each grant the app needs, and has a settings card for the debug log, run history and about box.
 * onCreate looks up the views, asks Scheduler to schedule every routine and wires the click
 * handlers. onResume then redraws the list, the permission states, the log size and the history
 * line, so changes made in EditActivity or in system settings appear on return. The root check is
 * cached in static fields that every instance of the activity shares, and it runs off the main
 * thread.
 */
package com.pelnoren.routinex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    private LinearLayout listContainer;
    private TextView emptyTip;
    private MaterialCardView permCard;

    // 权限状态行
    private TextView tvRootState, tvNotifState, tvExactState, tvBatteryState, tvAutoState;

    // 缓存的 root 状态（避免每次 resume 都阻塞触发 root 弹窗）
    private static Boolean rootCached = null;
    // 首次检查进行中（其间 resume 不再另起检查）
    private static boolean rootChecking;

    /**
     * Each view must be found before setupPerms and setupSettings run, because their listeners and
     * initial texts use these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        listContainer = findViewById(R.id.listContainer);
        emptyTip = findViewById(R.id.emptyTip);
        permCard = findViewById(R.id.permCard);
        swLog = findViewById(R.id.swLog);
        tvLogSub = findViewById(R.id.tvLogSub);
        tvLogSize = findViewById(R.id.tvLogSize);
        tvAboutSub = findViewById(R.id.tvAboutSub);
        tvRootState = findViewById(R.id.tvRootState);
        tvNotifState = findViewById(R.id.tvNotifState);
        tvExactState = findViewById(R.id.tvExactState);
        tvBatteryState = findViewById(R.id.tvBatteryState);
        tvAutoState = findViewById(R.id.tvAutoState);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> startActivity(new Intent(this, EditActivity.class)));

        // This runs on every creation of the activity, including recreation after a configuration
        // change, so scheduling all routines must be harmless to repeat.
        Scheduler.scheduleAll(this);
        setupPerms();
        setupSettings();
    }

    /**
     * The screen is redrawn on each resume rather than once, because routines, grants and log or
     * history files can all change while the activity is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        renderList();
        renderPerms();
        refreshLogSize();
        refreshHistorySub();
    }

    /**
     * Every permission row is redrawn whatever the request code was, so the notification row
     * updates after the system dialog closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        renderPerms();
    }

    // ======== 权限卡 ========

    private void setupPerms() {
        findViewById(R.id.rowRoot).setOnClickListener(v -> askRoot());
        findViewById(R.id.rowNotifPerm).setOnClickListener(v -> openNotif());
        findViewById(R.id.rowExact).setOnClickListener(v -> openExactAlarm());
        findViewById(R.id.rowBattery).setOnClickListener(v -> openBattery());
        findViewById(R.id.rowAutoStart).setOnClickListener(v -> openAutoStart());
    }

    /**
     * Notification, exact-alarm and battery states are cheap checks and are re-read each time.
     * Only root is cached, because checking it can raise a root-manager prompt.
     */
    private void renderPerms() {
        // 通知
        setPerm(tvNotifState, notifGranted());
        // 精确闹钟
        setPerm(tvExactState, Util.canScheduleExactAlarms(this));
        // 电池
        setPerm(tvBatteryState, ignoringBattery());

        // Root：锁屏弹不了授权框，锁屏不主动触发；用缓存展示
        if (rootCached == null) {
            // While locked, the row only shows a tap hint and no check starts. A tap then goes to
            // askRoot, which also refuses while locked.
            if (Util.isLocked(this)) {
                tvRootState.setText("点击申请");
                tvRootState.setTextColor(gray());
            } else {
                tvRootState.setText("检查中");
                tvRootState.setTextColor(gray());
                // hasRoot can block while the root manager shows its prompt, so it runs off the
                // main thread, once.
                if (rootChecking) return;
                // This is set before the thread starts, so a resume during the check returns early
                // at the guard above. Once rootCached is filled, later resumes take the else
                // branch and show the cached value.
                rootChecking = true;
                new Thread(() -> {
                    boolean ok = ShortcutScanner.hasRoot();
                    // The static cache is written here on the worker thread and read later on the
                    // main thread, by renderPerms and askRoot.
                    rootCached = ok;
                    // Views may only be touched on the main thread, so the result is posted back
                    // to it.
                    runOnUiThread(() -> setPerm(tvRootState, ok));
                }).start();
            }
        } else {
            setPerm(tvRootState, rootCached);
        }
    }

    /**
     * Shows a two-state text with the matching colour. The gray "unknown" colour from gray() is
     * used only for the interim root texts.
     */
    private void setPerm(TextView v, boolean ok) {
        v.setText(ok ? "已授权" : "未授权");
        v.setTextColor(ok
                ? ContextCompat.getColor(this, R.color.perm_ok)
                : ContextCompat.getColor(this, R.color.perm_missing));
    }

    private int gray() {
        return ContextCompat.getColor(this, R.color.perm_unknown);
    }

    private boolean notifGranted() {
        // Before API 33, posting notifications needs no runtime grant, so it counts as granted.
        if (Build.VERSION.SDK_INT < 33) return true;
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean ignoringBattery() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager counts as not exempt, so the row shows "未授权".
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * A cached true stops a new request here. A cached false or an unknown value lets the user
     * retry, and the retry overwrites the cache with the new result.
     */
    private void askRoot() {
        if (Boolean.TRUE.equals(rootCached)) {
            Toast.makeText(this, "已经授权了", Toast.LENGTH_SHORT).show();
            return;
        }
        // 锁屏 root 授权框弹不出来，先提示
        if (Util.isLocked(this)) {
            Toast.makeText(this, "root 授权框在锁屏时弹不出来，解锁后再点", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "正在请求 root，注意看 root 管理器的弹窗", Toast.LENGTH_LONG).show();
        // hasRoot can block while the prompt is open, so it runs on its own thread, and both UI
        // updates are posted back to the main thread.
        new Thread(() -> {
            boolean ok = ShortcutScanner.hasRoot();
            rootCached = ok;
            runOnUiThread(() -> {
                setPerm(tvRootState, ok);
                Toast.makeText(this, ok ? "root 已授权" : "没有拿到 root", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void openNotif() {
        if (notifGranted()) {
            Toast.makeText(this, "通知已经开着了", Toast.LENGTH_SHORT).show();
            return;
        }
        // On API 33 and above the runtime dialog is used, with request code 10, and its result
        // arrives in onRequestPermissionsResult. Older systems get the app's notification settings
        // screen instead.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
        } else {
            Intent i = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            i.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startSafely(i);
        }
    }

    private void openExactAlarm() {
        if (Util.canScheduleExactAlarms(this)) {
            Toast.makeText(this, "精确闹钟已经开着了", Toast.LENGTH_SHORT).show();
            return;
        }
        // Below API 31 exact alarms need no separate grant, so only a toast is shown.
        if (Build.VERSION.SDK_INT >= 31) {
            startSafely(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
        } else {
            Toast.makeText(this, "这个系统版本不需要单独授权", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("BatteryLife")
    private void openBattery() {
        if (ignoringBattery()) {
            Toast.makeText(this, "已经是无限制了", Toast.LENGTH_SHORT).show();
            return;
        }
        // The per-app exemption dialog is tried first. If it can't be started, the general
        // battery-optimisation list opens instead.
        if (!startSafely(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())))) {
            startSafely(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    /**
     * Tries two vendor-specific auto-start screens in turn, each by explicit component. On a
     * device without them startActivity throws, startSafely returns false and the next option is
     * tried, ending at the app details page.
     */
    private void openAutoStart() {
        // MIUI 自启管理
        Intent miui = new Intent();
        miui.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        if (startSafely(miui)) return;
        // ColorOS
        Intent oppo = new Intent();
        oppo.setComponent(new ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        if (startSafely(oppo)) return;
        // 兜底：应用详情
        startSafely(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /**
     * Any exception from startActivity, such as a missing activity or a security error, becomes
     * false, so callers can chain fallbacks. True means only that the call did not throw.
     */
    private boolean startSafely(Intent i) {
        try {
            startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ======== 设置卡：调试日志 + 关于 ========
    private MaterialSwitch swLog;
    /**
     * These are assigned in onCreate, apart from tvHistorySub, which setupSettings assigns.
     */
    private TextView tvLogSub, tvLogSize, tvAboutSub, tvHistorySub;

    /**
     * The switch is set before its listener is attached, so the initial state is not saved again.
     */
    private void setupSettings() {
        boolean on = Prefs.logEnabled(this);
        swLog.setChecked(on);
        tvLogSub.setText(on ? "已打开，会写入 files/rx.log"
                : "默认关闭，打开后记录每一步执行");
        // Each change stores the preference, updates the subtitle and refreshes the size shown.
        swLog.setOnCheckedChangeListener((b, v) -> {
            Prefs.setLogEnabled(this, v);
            tvLogSub.setText(v ? "已打开，会写入 files/rx.log"
                    : "默认关闭，打开后记录每一步执行");
            refreshLogSize();
        });
        // toggle() fires the checked-change listener above, so a tap on the row saves the setting
        // just as a tap on the switch does.
        findViewById(R.id.rowLog).setOnClickListener(v -> swLog.toggle());

        tvHistorySub = findViewById(R.id.tvHistorySub);
        findViewById(R.id.rowHistory).setOnClickListener(v -> showHistory());
        findViewById(R.id.rowHistory).setOnLongClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("清空执行历史？")
                    .setMessage("只删历史记录，不影响任务和日志。")
                    .setPositiveButton("清空", (d, w) -> {
                        History.clear(this); refreshHistorySub();
                        Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("取消", null).show();
            // Returning true consumes the long press, so the row's click handler does not also
            // open the history dialog.
            return true;
        });
        refreshHistorySub();

        findViewById(R.id.rowClearLog).setOnClickListener(v -> clearLog());
        findViewById(R.id.rowAbout).setOnClickListener(v -> showAbout());
        tvAboutSub.setText(getString(R.string.about_subtitle, versionName()));
    }

    private void refreshLogSize() { tvLogSize.setText(Logx.sizeText(this)); }

    private void clearLog() {
        long size = Logx.size(this);
        // The size is still refreshed here, so a stale value on screen drops to the current one.
        if (size <= 0) {
            Toast.makeText(this, "没有日志可清除", Toast.LENGTH_SHORT).show();
            refreshLogSize();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("清除日志")
                .setMessage("共 " + Logx.sizeText(this) + "，确定删除？")
                .setPositiveButton("删除", (d, w) -> {
                    long freed = Logx.clear(this);
                    // Integer division rounds down. For example 1500 freed bytes shows "1 KB", and
                    // anything under 1024 bytes shows "0 KB".
                    Toast.makeText(this, "已清除 " + (freed / 1024) + " KB", Toast.LENGTH_SHORT).show();
                    refreshLogSize();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns early while tvHistorySub is still unset, since it is assigned in setupSettings and
     * not with the other views.
     */
    private void refreshHistorySub() {
        if (tvHistorySub == null) return;
        List<String> recent = History.recentLines(this, 1);
        // Each line break and the whitespace around it becomes " · ", so "08:00 \n 成功" is shown as
        // "08:00 · 成功" on one line.
        tvHistorySub.setText(recent.isEmpty()
                ? "还没有记录，执行一次后会出现"
                : "最近一次：" + recent.get(0).replaceAll("\\s*\\n\\s*", " · "));
    }

    /**
     * Shows up to History.MAX entries, separated by blank lines, in a scrollable dialog.
     */
    private void showHistory() {
        List<String> items = History.recentLines(this, History.MAX);
        TextView tv = new TextView(this);
        // Converts 16 dp to pixels. At a density of 2.75 this gives 44 px, cut down by the int
        // cast.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setTextSize(13);
        tv.setLineSpacing(0, 1.25f);
        tv.setText(items.isEmpty()
                ? "还没有记录。\n\n执行一次任务后，这里会有「时间 / 结果 / 来源 / 备注」。"
                : String.join("\n\n", items));
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("执行历史（最近 " + History.MAX + " 条）")
                .setView(sv)
                .setPositiveButton("关闭", null);
        // The neutral clear button appears only when there are entries. It clears at once, with no
        // confirmation step.
        if (!items.isEmpty()) b.setNeutralButton("清空", (d, w) -> { History.clear(this); refreshHistorySub(); });
        b.show();
    }

    private void showAbout() {
        String msg = getString(R.string.about_body) + "\n\n"
                + getString(R.string.about_version, versionName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.about_title)
                .setMessage(msg)
                .setPositiveButton(R.string.about_ok, null)
                .show();
    }

    private String versionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            // Used when the package lookup throws, so the about texts always get a version string.
            return "1.0";
        }
    }

    private void renderList() {
        // The list is rebuilt from scratch on each resume. Removing the old rows first keeps
        // entries from being duplicated.
        listContainer.removeAllViews();
        List<Routine> list = RoutineStore.load(this);
        emptyTip.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Routine r : list) {
            View item = inflater.inflate(R.layout.item_routine, listContainer, false);
            TextView tvTime = item.findViewById(R.id.tvTime);
            TextView tvTitle = item.findViewById(R.id.tvTitle);
            TextView tvSummary = item.findViewById(R.id.tvSummary);
            MaterialSwitch sw = item.findViewById(R.id.swEnabled);

            tvTime.setText(r.timeText());
            // An empty or null title falls back to the shortcut's label.
            tvTitle.setText(r.title == null || r.title.isEmpty() ? r.shortcutLabel : r.title);
            tvSummary.setText(r.summary());
            // The switch is checked before its listener is set, so drawing the row does not
            // trigger a save or a reschedule.
            sw.setChecked(r.enabled);
            // The listener keeps this Routine object. It stores the whole routine with the new
            // flag, then schedules it or cancels it to match.
            sw.setOnCheckedChangeListener((b, v) -> {
                r.enabled = v;
                RoutineStore.upsert(this, r);
                if (v) Scheduler.schedule(this, r);
                else Scheduler.cancel(this, r);
            });
            // Opens the editor for this routine, passing its id under the key "rid". The add
            // button opens the editor with no id.
            item.setOnClickListener(v -> {
                Intent intent = new Intent(this, EditActivity.class);
                intent.putExtra("rid", r.id);
                startActivity(intent);
            });
            listContainer.addView(item);
        }
    }
}
