/*
 * Starts a routine's action and reports only whether the start was issued. Type 1 launches the
 * target package's launch intent. Otherwise the stored intent URI is first sent as a root "am
 * start" through su, judged by exit code and output text. If that fails, the URI is parsed and
 * started directly. Any exception yields false.
 */
package com.pelnoren.routinex;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 执行任务：打开应用或快捷方式。返回是否成功发出（不代表后端真成功）。 */
public class Launcher {

    public static boolean run(Context ctx, Routine r) {
        if (r.type == Routine.TYPE_APP) {
            try {
                Intent it = ctx.getPackageManager().getLaunchIntentForPackage(r.targetPackage);
                // The package has no launchable activity.
                if (it == null) return false;
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // A shortcut routine without a uri cannot run.
        if (r.uri == null || r.uri.isEmpty()) return false;
        // 优先走 root 的 am start，失败再直接 startActivity
        if (runViaRoot(ctx, r)) return true;
        try {
            Intent it = Intent.parseUri(r.uri, Intent.URI_INTENT_SCHEME);
            // Pinning the target package when the intent names neither a package nor a component
            // keeps it from resolving to another app.
            if (it.getPackage() == null && it.getComponent() == null
                    && r.targetPackage != null && !r.targetPackage.isEmpty()) {
                it.setPackage(r.targetPackage);
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 用 su 执行 am start（-a VIEW -d uri，必要时 -p 目标包名）触发快捷方式。
     * 仅 root；uri 单引号转义。
     */
    private static boolean runViaRoot(Context ctx, Routine r) {
        // Single quotes become %27 so the uri cannot close the quoted shell argument. 0x10000000
        // is the value of FLAG_ACTIVITY_NEW_TASK.
        String esc = r.uri.replace("'", "%27");
        String cmd = "am start -a android.intent.action.VIEW -f 0x10000000 -d '" + esc + "'";
        try {
            // As in the fallback, the target package is pinned when the uri names neither a
            // package nor a component, so the start cannot go to another app.
            Intent it = Intent.parseUri(r.uri, Intent.URI_INTENT_SCHEME);
            if (it.getPackage() == null && it.getComponent() == null
                    && r.targetPackage != null && !r.targetPackage.isEmpty())
                cmd += " -p '" + r.targetPackage + "'";
            ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
            // Error output is merged in so it can be scanned too. All output is read before
            // waitFor, so the child cannot stall on a full pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            int code = p.waitFor();
            p.destroy(); // closes the process's streams
            String out = baos.toString("UTF-8");
            Logx.i(ctx, "root am start exit=" + code + " out=" + out.trim().replace('\n', ' '));
            if (code != 0) return false;
            // exit 0 但 am 的输出报异常或拒绝 → 视为未成功
            if (out.contains("Exception") || out.contains("Error:") || out.contains("blocked")
                    || out.contains("not started") || out.contains("Permission Denial"))
                return false;
            // Exit 0 counts as success only if a positive marker appears. Otherwise false leads to
            // the startActivity fallback.
            return out.contains("Status: ok") || out.contains("Starting:");
        } catch (Exception e) {
            Logx.i(ctx, "root am start 异常: " + e);
            return false;
        }
    }

}
