/*
 * Lets the user pick either a launchable app or one shortcut of a given package, chosen by the
 * integer "mode" extra, and hands the pick back to the calling activity. onCreate reads the
 * extras, sets up the toolbar and list, then starts one of two loaders. Each loader builds a fresh
 * list on a background thread and posts it to the UI thread, which replaces the shared data list
 * and notifies the adapter. Tapping a row calls select, which returns label, package, uri and kind
 * in a RESULT_OK intent and closes the page.
 */
package com.pelnoren.routinex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 选择器：复用同一个页面承担两件事（按 extra "mode" 切换）：
 *  - MODE_APP：选要启动的应用（取自启动器可见应用）
 *  - MODE_SHORTCUT：选快捷方式（需要 root 才能读取）
 * 选中后把 (名称, 包名, uri, 类型) 通过 Intent 回传给调用方的 Activity。
 */
public class PickerActivity extends AppCompatActivity {

    /**
     * Also the default when the caller sends no "mode" extra.
     */
    public static final int MODE_APP = 0;
    public static final int MODE_SHORTCUT = 1;

    /**
     * One list row: label is the first line, sub the second line (hidden when null or empty), and
     * kind ("app" or "shot") is returned as is in the "kind" extra.
     */
    private static class Item {
        String label;
        String sub;
        String pkg;
        String uri;
        String kind; // app / shot
        Item(String label, String sub, String pkg, String uri, String kind) {
            this.label = label; this.sub = sub; this.pkg = pkg; this.uri = uri; this.kind = kind;
        }
    }

    private int mode;
    private ProgressBar bar;
    private TextView empty;
    private ListView listView;
    /**
     * Backing list for the adapter; it is only cleared and refilled inside runOnUiThread, so the
     * adapter never sees a half-filled list.
     */
    private final List<Item> data = new ArrayList<>();
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);

        mode = getIntent().getIntExtra("mode", MODE_APP);
        // pkg and label are only used in shortcut mode: pkg selects the app to scan and label
        // becomes the toolbar subtitle.
        String pkg = getIntent().getStringExtra("pkg");
        String label = getIntent().getStringExtra("label");

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(mode == MODE_APP ? "选择应用" : "选择快捷方式");
        toolbar.setSubtitle(mode == MODE_APP ? null : label);
        toolbar.setNavigationOnClickListener(v -> finish());

        listView = findViewById(R.id.list);
        bar = findViewById(R.id.bar);
        empty = findViewById(R.id.empty);

        adapter = new Adapter();
        listView.setAdapter(adapter);

        // Any mode value other than MODE_APP takes the shortcut path.
        if (mode == MODE_APP) loadApps();
        else loadShortcuts(pkg);
    }

    /** 列出可启动应用（有 LAUNCHER 入口的），按名称排序 */
    private void loadApps() {
        bar.setVisibility(View.VISIBLE);
        // The package query and label loading run off the main thread; only the final list is
        // posted back.
        new Thread(() -> {
            List<Item> out = new ArrayList<>();
            PackageManager pm = getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
            // Keyed by package in query order, so an app with several launcher activities appears
            // once, represented by its first match.
            Map<String, ResolveInfo> uniq = new LinkedHashMap<>();
            for (ResolveInfo ri : apps) {
                String p = ri.activityInfo.packageName;
                // Leaves this app itself out of the list.
                if (p.equals(getPackageName())) continue;
                if (!uniq.containsKey(p)) uniq.put(p, ri);
            }
            for (ResolveInfo ri : uniq.values()) {
                CharSequence l = ri.loadLabel(pm);
                // App rows show the package name as the subtitle and carry an empty uri.
                out.add(new Item(l.toString(), ri.activityInfo.packageName,
                        ri.activityInfo.packageName, "", "app"));
            }
            // A Chinese-locale Collator sorts labels by collation rules rather than raw character
            // codes.
            Collator cn = Collator.getInstance(Locale.CHINA);
            out.sort(Comparator.comparing(it -> it.label, cn));
            runOnUiThread(() -> {
                bar.setVisibility(View.GONE);
                data.clear();
                data.addAll(out);
                adapter.notifyDataSetChanged();
                empty.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
                empty.setText("没有找到可启动的应用");
            });
        }).start();
    }

    /** 扫描该应用的快捷方式（需要 root） */
    private void loadShortcuts(String pkg) {
        bar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<Item> out = new ArrayList<>();
            // 永远第一项：直接打开 APP（不执行快捷方式）
            out.add(new Item("直接打开应用", "不执行快捷方式，只把 App 打开", pkg, "", "app"));

            // Without root, no scan runs and the list holds only the fixed "open app" row.
            boolean root = ShortcutScanner.hasRoot();
            if (root) {
                List<ShortcutScanner.Shot> shots = ShortcutScanner.scan(pkg);
                for (ShortcutScanner.Shot s : shots) {
                    // For a shortcut, the second line shows its path and the uri is returned to
                    // the caller.
                    out.add(new Item(s.label, s.path, pkg, s.uri, "shot"));
                }
            }
            runOnUiThread(() -> {
                bar.setVisibility(View.GONE);
                data.clear();
                data.addAll(out);
                adapter.notifyDataSetChanged();
                // A size of 1 means only the fixed first row exists; the message then tells "no
                // root" apart from "no readable shortcuts", and that first row stays selectable.
                if (out.size() <= 1) {
                    empty.setVisibility(View.VISIBLE);
                    empty.setText(root
                            ? "这个应用没有可读取的快捷方式\n（只有动态快捷方式能被读出来）"
                            : "读取快捷方式需要 root\n请授权后重试");
                } else {
                    empty.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    private void select(int pos) {
        // Guards against a position that no longer fits the current list.
        if (pos < 0 || pos >= data.size()) return;
        Item it = data.get(pos);
        Intent result = new Intent();
        result.putExtra("label", it.label);
        result.putExtra("pkg", it.pkg);
        result.putExtra("uri", it.uri);
        result.putExtra("kind", it.kind);
        setResult(RESULT_OK, result);
        finish();
    }

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return data.size(); }
        @Override public Object getItem(int position) { return data.get(position); }
        /**
         * Rows have no stable id, so the position serves as the id.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_picker, parent, false);
            }
            TextView tvLabel = convertView.findViewById(R.id.tvLabel);
            TextView tvSub = convertView.findViewById(R.id.tvSub);
            Item it = data.get(position);
            tvLabel.setText(it.label);
            tvSub.setText(it.sub);
            tvSub.setVisibility((it.sub == null || it.sub.isEmpty()) ? View.GONE : View.VISIBLE);
            // Reset on every bind, so a recycled row selects its current position rather than the
            // one it was first built for.
            convertView.setOnClickListener(v -> select(position));
            return convertView;
        }
    }
}
