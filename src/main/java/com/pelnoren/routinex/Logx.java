/*
 * Appends timestamped lines to rx.log in the app's files directory, but only while
 * Prefs.logEnabled is on. Past 256 KB the file is rotated to rx.old.log, so at most two files
 * exist; size, clear and sizeText cover both.
 */
package com.pelnoren.routinex;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 轻量文件日志（filesDir/rx.log）。 */
public class Logx {
    private static final long MAX = 256 * 1024; // 256KB 滚动
    private static final Object LOCK = new Object();

    /** 只有开启日志时才写文件，关闭时不写。 */
    public static void i(Context ctx, String msg) {
        // A null context or disabled logging drops the message without touching disk.
        if (ctx == null || !Prefs.logEnabled(ctx)) return;
        write(ctx, msg);
    }

    private static void write(Context ctx, String msg) {
        try {
            // The lock makes the rotate and append steps one unit for all threads in this process.
            synchronized (LOCK) {
                File f = new File(ctx.getFilesDir(), "rx.log");
                // The size is checked before writing, so rx.log can exceed MAX by one line. The
                // old rotated file is deleted first, keeping only one previous generation.
                if (f.length() > MAX) {
                    File old = new File(ctx.getFilesDir(), "rx.old.log");
                    if (old.exists()) old.delete();
                    f.renameTo(old);
                    f = new File(ctx.getFilesDir(), "rx.log");
                }
                String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                        + "  " + msg + "\n";
                FileOutputStream fos = new FileOutputStream(f, true);
                try { fos.write(line.getBytes("UTF-8")); } finally { fos.close(); }
            }
        } catch (Throwable t) { /* 日志绝不影响功能 */ }
    }

    /** 当前诊断日志占用字节数。 */
    public static long size(Context ctx) {
        long s = 0;
        for (String n : new String[]{"rx.log", "rx.old.log"}) {
            File f = new File(ctx.getFilesDir(), n);
            if (f.exists()) s += f.length();
        }
        return s;
    }

    /** 清除诊断日志（新版与滚动旧版），返回释放前的字节数。 */
    public static long clear(Context ctx) {
        long freed = 0;
        for (String n : new String[]{"rx.log", "rx.old.log"}) {
            File f = new File(ctx.getFilesDir(), n);
            if (f.exists()) { freed += f.length(); f.delete(); }
        }
        return freed;
    }

    /** 人类可读的日志大小。 */
    public static String sizeText(Context ctx) {
        long s = size(ctx);
        if (s <= 0) return "暂无日志";
        if (s < 1024) return s + " B";
        // For example, 1536 bytes gives "1.5 KB". No files or 0 bytes gives the placeholder text.
        if (s < 1024 * 1024) return String.format(Locale.US, "%.1f KB", s / 1024f);
        return String.format(Locale.US, "%.1f MB", s / 1024f / 1024f);
    }
}
