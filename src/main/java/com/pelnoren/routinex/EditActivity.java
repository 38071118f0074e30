/*
 * Screen that creates or edits a single Routine. It loads the routine named by the "rid" extra or
 * starts a blank one, and every row writes its change straight into the working object r. Nothing
 * is stored until save() runs: it validates the routine, fills in a default title, upserts it
 * through RoutineStore and arms it through Scheduler. Delete cancels the alarm and removes the
 * record. App and action choices come back from PickerActivity through onActivityResult, using
 * mode 0 for apps and mode 1 for one app's actions. Choosing an app leads straight into choosing
 * an action, and refresh() redraws all rows from r after each change.
 */
package com.pelnoren.routinex;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

public class EditActivity extends AppCompatActivity {
    /**
     * These request codes tell onActivityResult which of the two PickerActivity launches is
     * returning.
     */
    private static final int REQ_APP = 1;   // 选择目标应用
    private static final int REQ_SHOT = 2;  // 选择要执行的快捷方式/动作

    /**
     * Working copy. The dialogs and the switch mutate it in place, and only save() or the delete
     * dialog persist anything.
     */
    private Routine r;
    /**
     * True when no "rid" extra was passed or no stored routine matched it. It hides the delete
     * button.
     */
    private boolean isNew;

    private TextView tvTime, tvDays, tvApp, tvShot, tvTitle;
    private MaterialSwitch swDefer;
    private Button btnDelete;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_edit);

        String rid = getIntent().getStringExtra("rid");
        if (rid != null) r = RoutineStore.find(this, rid);
        // This is decided before r is replaced by a blank Routine, so an unknown id opens as a new
        // task.
        isNew = (r == null);
        if (r == null) r = new Routine();

        MaterialToolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        tb.setTitle(isNew ? "新建任务" : "编辑任务");
        tb.setNavigationOnClickListener(v -> finish());

        tvTime = findViewById(R.id.tvTime);
        tvDays = findViewById(R.id.tvDays);
        tvApp = findViewById(R.id.tvApp);
        tvShot = findViewById(R.id.tvShot);
        tvTitle = findViewById(R.id.tvTitle);
        swDefer = findViewById(R.id.swDefer);
        btnDelete = findViewById(R.id.btnDelete);

        findViewById(R.id.rowTitle).setOnClickListener(v -> editTitle());
        findViewById(R.id.rowTime).setOnClickListener(v -> pickTime());
        findViewById(R.id.rowDays).setOnClickListener(v -> pickDays());
        findViewById(R.id.rowApp).setOnClickListener(v -> pickApp());
        findViewById(R.id.rowShot).setOnClickListener(v -> pickShot());
        findViewById(R.id.rowTest).setOnClickListener(v -> testRun());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        btnDelete.setVisibility(isNew ? View.GONE : View.VISIBLE);
        btnDelete.setOnClickListener(v -> confirmDelete());

        swDefer.setChecked(r.deferUntilUnlock);
        // The switch writes into r right away, but the flag is kept only if the user saves
        // afterwards.
        swDefer.setOnCheckedChangeListener((bt, on) -> r.deferUntilUnlock = on);

        refresh();
    }

    /**
     * The action row depends on type. Type 1 shows "open the app directly". Otherwise it shows the
     * shortcut label, or "set" when only a uri exists.
     */
    private void refresh() {
        tvTime.setText(r.timeText());
        tvDays.setText(r.daysText());
        tvApp.setText(r.targetLabel == null || r.targetLabel.isEmpty() ? "未选择" : r.targetLabel);
        // 显示动作：直接打开应用 / 快捷方式名 / 已设置 / 未选择
        if (r.type == Routine.TYPE_APP)
            tvShot.setText("直接打开应用");
        else
            tvShot.setText(r.shortcutLabel != null && !r.shortcutLabel.isEmpty()
                    ? r.shortcutLabel : (r.uri == null || r.uri.isEmpty() ? "未选择" : "已设置"));
        // An empty title shows a placeholder, because save() later fills it from the shortcut or
        // app label.
        String t = r.title == null ? "" : r.title;
        tvTitle.setText(t.isEmpty() ? "跟随快捷方式名" : t);
    }

    private void pickTime() {
        new TimePickerDialog(this, (tp, h, m) -> {
            r.hour = h; r.minute = m; refresh();
        }, r.hour, r.minute, true).show();
    }

    private void pickDays() {
        final String[] names = {"周一","周二","周三","周四","周五","周六","周日"};
        boolean[] sel = new boolean[7];
        // Bit i of daysMask is weekday i, with Monday at bit 0. For example, mask 5 (binary 101)
        // pre-ticks Monday and Wednesday, 0b0011111 is Monday to Friday, and 0b1111111 is every
        // day.
        for (int i = 0; i < 7; i++) sel[i] = ((r.daysMask >> i) & 1) == 1;
        new AlertDialog.Builder(this)
                .setTitle("重复")
                .setMultiChoiceItems(names, sel, (d, which, isChecked) -> sel[which] = isChecked)
                .setNeutralButton("工作日", (d, w) -> { r.daysMask = Routine.WEEKDAYS; refresh(); })
                .setNegativeButton("每天", (d, w) -> { r.daysMask = Routine.EVERY_DAY; refresh(); })
                .setPositiveButton("确定", (d, w) -> {
                    // The workday and every-day buttons set a fixed mask and ignore the ticks. OK
                    // rebuilds the mask from the ticks.
                    int m = 0;
                    for (int i = 0; i < 7; i++) if (sel[i]) m |= (1 << i);
                    // Confirming with nothing ticked leaves the previous days unchanged instead of
                    // storing 0.
                    if (m != 0) r.daysMask = m;
                    refresh();
                })
                .show();
    }

    private void pickApp() {
        Intent i = new Intent(this, PickerActivity.class);
        i.putExtra("mode", PickerActivity.MODE_APP);
        startActivityForResult(i, REQ_APP);
    }

    private void pickShot() {
        // The action list is queried for a package, so this is refused until an app is chosen.
        if (r.targetPackage == null || r.targetPackage.isEmpty()) {
            Toast.makeText(this, "先选目标应用", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(this, PickerActivity.class);
        i.putExtra("mode", PickerActivity.MODE_SHORTCUT);
        i.putExtra("pkg", r.targetPackage);
        i.putExtra("label", r.targetLabel);
        startActivityForResult(i, REQ_SHOT);
    }

    private void editTitle() {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(r.title == null ? "" : r.title);
        et.setHint("留空则使用快捷方式名");
        // Input is trimmed on OK. An empty title is kept here and replaced in save().
        new AlertDialog.Builder(this)
                .setTitle("任务名称")
                .setView(et)
                .setPositiveButton("确定", (d, w) -> { r.title = et.getText().toString().trim(); refresh(); })
                .setNegativeButton("取消", null)
                .show();
    }

    private void testRun() {
        if (r.targetPackage == null || r.targetPackage.isEmpty()) {
            Toast.makeText(this, "先选目标应用", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "已触发，正在校验结果…", Toast.LENGTH_SHORT).show();
        // Runner.execute runs off the UI thread, using the current unsaved edits in r. The toast
        // is posted back with runOnUiThread.
        new Thread(() -> {
            int res = Runner.execute(getApplicationContext(), r, "测试");
            runOnUiThread(() -> {
                // Result 1 is success, 2 is failure, and anything else means the outcome could not
                // be determined. On success, r.lastResult == 1 adds a note.
                String msg = res == Runner.OK
                        ? "执行成功（" + (r.lastResult == Runner.OK ? "已记账" : "") + "）"
                        : (res == Runner.FAIL ? "执行失败，看下界面" : "已执行，但判断不了结果");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void save() {
        if (r.targetPackage == null || r.targetPackage.isEmpty()) {
            Toast.makeText(this, "请先选择目标应用", Toast.LENGTH_SHORT).show();
            return;
        }
        // Type 0 needs a shortcut uri; type 1 only needs the package.
        if (r.type == Routine.TYPE_SHORTCUT && (r.uri == null || r.uri.isEmpty())) {
            Toast.makeText(this, "请选择要执行的快捷方式", Toast.LENGTH_SHORT).show();
            return;
        }
        // A blank title falls back to the shortcut label, then to the app label.
        if (r.title == null || r.title.isEmpty())
            r.title = r.shortcutLabel != null && !r.shortcutLabel.isEmpty() ? r.shortcutLabel : r.targetLabel;
        // The routine is stored before its alarm is armed, because AlarmReceiver looks it up by id
        // when the alarm fires.
        RoutineStore.upsert(this, r);
        Scheduler.schedule(this, r);
        Toast.makeText(this, "已保存：" + r.timeText() + " " + r.daysText(), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("删除任务")
                .setMessage("确定删除「" + (r.title == null ? "" : r.title) + "」？")
                .setPositiveButton("删除", (d, w) -> {
                    // The alarm is cancelled too, so none stays armed for a routine that no longer
                    // exists. AlarmReceiver would otherwise just find nothing and return.
                    Scheduler.cancel(this, r);
                    RoutineStore.remove(this, r.id);
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled or empty picker result changes nothing.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_APP) {
            String pkg = data.getStringExtra("pkg");
            String lab = data.getStringExtra("label");
            if (pkg != null) {
                // Picking the same package again keeps the chosen action.
                if (!pkg.equals(r.targetPackage)) {
                    // 换应用 → 之前的动作作废，重选
                    r.shortcutLabel = "";
                    r.uri = "";
                    r.type = Routine.TYPE_SHORTCUT;
                }
                r.targetPackage = pkg;
                // The label may be null; refresh() then shows "not selected".
                r.targetLabel = lab;
            }
            // pickShot runs after targetPackage is set, so its guard passes when an app was
            // returned.
            refresh();
            // 选完应用自动弹出动作选择
            if (pkg != null) pickShot();
        } else if (req == REQ_SHOT) {
            String kind = data.getStringExtra("kind");
            // Kind "app" means open the app itself and clears the shortcut data. Any other kind,
            // including a missing one, is treated as a shortcut uri, which may be null; save()
            // then rejects it.
            if ("app".equals(kind)) {
                r.type = Routine.TYPE_APP;
                r.shortcutLabel = "";
                r.uri = "";
            } else {
                r.type = Routine.TYPE_SHORTCUT;
                r.uri = data.getStringExtra("uri");
                r.shortcutLabel = data.getStringExtra("label");
            }
            refresh();
        }
    }
}
