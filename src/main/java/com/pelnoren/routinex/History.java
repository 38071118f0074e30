/*
 * Keeps a rolling record of routine runs in a private text file, one pipe-separated line per run.
 * add() reads the whole file, appends a line, drops the oldest lines past the cap and rewrites it.
 * recentLines() reads the file back newest first and formats each record for display. The public
 * methods synchronize on the class, so one add's read-modify-write cannot interleave with another
 * call.
 */
package com.pelnoren.routinex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 执行记录：结构化、可回看，最近 30 条。格式 ts|result|rule|title|detail。 */
public class History {
    private static final String FILE = "rx.history";
    static final int MAX = 30;

    public static synchronized void add(Context ctx, Routine r, String rule, long ts, int res, String detail) {
        try {
            List<String> all = readAll(ctx);
            // safe() turns '|' into '/' and newlines into spaces in the text fields, so each
            // record stays one line with exactly five fields.
            all.add(ts + "|" + res + "|" + safe(rule) + "|" + safe(title(r)) + "|" + safe(detail));
            while (all.size() > MAX) all.remove(0);
            File f = new File(ctx.getFilesDir(), FILE);
            // The file is rewritten in full rather than appended to, because trimming to MAX
            // removes lines from the front.
            FileOutputStream fos = new FileOutputStream(f, false);
            try {
                for (String l : all) fos.write((l + "\n").getBytes("UTF-8"));
            } finally { fos.close(); }
        } catch (Throwable t) { Logx.i(ctx, "写执行历史失败 " + t); }
    }

    /** 返回最近 limit 条，新→旧，可直接显示。 */
    public static synchronized List<String> recentLines(Context ctx, int limit) {
        List<String> all = readAll(ctx);
        List<String> out = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        // The loop walks backwards so the newest records come first, and stops at limit. A limit
        // of 0 or less yields an empty list.
        for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
            String[] p = split(all.get(i));
            // Lines without five fields are skipped.
            if (p == null) continue;
            long ts = parseLong(p[0]);
            // Unparsable numbers become 0, so a bad result shows as unconfirmed and a bad time
            // shows as the epoch.
            int res = (int) parseLong(p[1]);
            String resText = Runner.label(res);
            String rule = p[2];
            String title = p[3];
            String detail = p[4];
            out.add(sdf.format(new Date(ts)) + "  " + resText + "  " + rule + "  " + title
                    + "\n    " + detail);
        }
        return out;
    }

    public static synchronized void clear(Context ctx) {
        new File(ctx.getFilesDir(), FILE).delete();
    }

    private static List<String> readAll(Context ctx) {
        List<String> out = new ArrayList<String>();
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return out;
        // A read error returns whatever lines were collected before it.
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            try {
                String line;
                while ((line = br.readLine()) != null) if (!line.trim().isEmpty()) out.add(line);
            } finally { br.close(); }
        } catch (Throwable t) { /* ignore */ }
        return out;
    }

    private static String[] split(String line) {
        // The limit of 5 keeps any further '|' inside the detail field instead of splitting it.
        String[] p = line.split("\\|", 5);
        return p.length == 5 ? p : null;
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Throwable t) { return 0L; }
    }

    private static String title(Routine r) {
        String t = r.title;
        // The name falls back from title to shortcut label to app label, and becomes empty if none
        // is set.
        if (t == null || t.isEmpty()) t = r.shortcutLabel;
        if (t == null || t.isEmpty()) t = r.targetLabel;
        return t == null ? "" : t;
    }

    private static String safe(String s) {
        if (s == null) return "";
        return s.replace('|', '/').replace('\n', ' ');
    }
}
