/*
 * Reads a package's persisted shortcut file as root and pulls out each printable run that starts
 * with scheme_, treating it as a launch URI. scan drives the flow: suBytes fetches the raw bytes
 * through su, the text is cut into URIs, duplicates are dropped, and labelFrom and pathFrom derive
 * a display name from each one. hasRoot separately tests for uid 0 through the same su helper.
 * scan returns an empty list, not an error, when su or the read fails.
 */
package com.pelnoren.routinex;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描「系统已注册」的快捷方式 —— 以 root 读取系统 ShortcutService 的持久化文件：
 * {@code /data/system_ce/0/shortcut_service/packages/<包名>.xml}。
 *
 * <p>只取从 {@code scheme_} 到首个不可见字符为止的文本作为 Intent URI，
 * 其中的 launchFlags 会保留下来。
 */
public class ShortcutScanner {
    /**
     * One found shortcut: label is the display name, uri carries any launchFlags re-encoded, and
     * path is the fallback name from pathFrom.
     */
    public static class Shot {
        public final String label, uri, path;
        public Shot(String label, String uri, String path) {
            this.label = label; this.uri = uri; this.path = path;
        }
    }

    /** 读快捷方式文件需要 root；以 su 执行 {@code id} 并检查 uid=0 判定。 */
    public static boolean hasRoot() {
        try { return su("id").contains("uid=0"); } catch (Exception e) { return false; }
    }

    /** 列出系统已注册的快捷方式。需 root；返回 label/uri/path，可能为空。 */
    public static List<Shot> scan(String pkg) {
        List<Shot> out = new ArrayList<>();
        String file = "/data/system_ce/0/shortcut_service/packages/" + pkg + ".xml";
        byte[] bytes;
        try {
            // 路径加单引号转义后交给 shell，避免包名中的特殊字符被当作命令执行
            bytes = suBytes("cat '" + file.replace("'", "'\\''") + "'");
        } catch (Exception e) {
            return out;
        }
        if (bytes == null || bytes.length == 0) return out;
        // ISO-8859-1 maps each byte to exactly one char of the same value, so indexes match byte
        // offsets and any byte above 126 ends a URI in the loop below.
        String blob = new String(bytes, StandardCharsets.ISO_8859_1);

        // Keyed on the URI without its #Intent suffix, so a later copy with other launchFlags is
        // skipped and the first one's flags are kept.
        Set<String> seenUri = new LinkedHashSet<>();
        int from = 0;
        while (true) {
            int s = blob.indexOf("scheme_", from);
            if (s < 0) break;
            int e = s;
            while (e < blob.length()) { // 截到首个控制/非可见字符（二进制区界限）
                char c = blob.charAt(e);
                if (c < 32 || c > 126) break;
                e++;
            }
            String chunk = blob.substring(s, e);
            // Math.max keeps the search moving forward even if no character was consumed.
            from = Math.max(e, s + 1);

            // 分离 #Intent;... 后缀，里面带着 launchFlags
            String uri = chunk;
            String launchFlags = "";
            int hash = uri.indexOf("#Intent;");
            if (hash > 0) {
                String full = uri.substring(hash);
                uri = uri.substring(0, hash);
                int lf = full.indexOf("launchFlags=");
                if (lf >= 0) {
                    int semi = full.indexOf(';', lf);
                    // For "#Intent;launchFlags=0x10000000;end", launchFlags is "0x10000000". If
                    // no ';' follows, launchFlags stays empty.
                    if (semi > 0) launchFlags = full.substring(lf + "launchFlags=".length(), semi);
                }
            }
            if (uri.isEmpty() || !seenUri.add(uri)) continue;

            String label = labelFrom(uri);
            String path = pathFrom(uri);
            // pathFrom never returns an empty string, so every Shot ends up with a non-empty
            // label.
            if (label.isEmpty()) label = path;
            // 把 launchFlags 重新编进 uri
            String fullUri = launchFlags.isEmpty() ? uri
                    : uri + "#Intent;launchFlags=" + launchFlags + ";end";
            out.add(new Shot(label, fullUri, path));
        }
        return out;
    }

    // ===== 内部 =====

    private static final Pattern LABEL_IN_PAYLOAD =
            Pattern.compile("\"2\"\\s*:\\s*\"([^\"]{1,40})\"");

    /** 从解码后的 URI 中提取「显示名」(JSON 字段 "2")，取不到返回空。 */
    private static String labelFrom(String uri) {
        try {
            // Backslashes are removed so an escaped payload such as {\"2\":\"Daily\"} matches as
            // "2":"Daily" and yields Daily; a malformed % escape throws and the label falls back
            // to empty.
            String dec = URLDecoder.decode(uri, "UTF-8").replace("\\", "");
            Matcher m = LABEL_IN_PAYLOAD.matcher(dec);
            if (m.find()) return m.group(1);
        } catch (Exception ignored) { }
        return "";
    }

    /** 备用标签：先取 uxwvMjt1HC 参数，否则取 URI 路径，都没有时用默认名。 */
    private static String pathFrom(String uri) {
        try {
            String dec = URLDecoder.decode(uri, "UTF-8");
            Matcher mm = Pattern.compile("uxwvMjt1HC=([^&]+)").matcher(dec);
            if (mm.find()) return mm.group(1);
        } catch (Exception ignored) { }
        try {
            Uri u = Uri.parse(uri);
            String p = u.getPath();
            if (p == null) return "快捷方式";
            // For example the path /path_daily_sign becomes "daily sign".
            if (p.startsWith("/path_")) p = p.substring("/path_".length());
            p = p.replace('/', ' ').replace('_', ' ').trim();
            return p.isEmpty() ? "快捷方式" : p;
        } catch (Exception e) {
            return "快捷方式";
        }
    }

    private static String su(String cmd) throws Exception {
        byte[] b = suBytes(cmd);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] suBytes(String cmd) throws Exception {
        // su -c gets cmd as one argument, so the shell inside su, not Java, parses it.
        Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // stdout is drained to end-of-stream before waitFor so a large file cannot fill the pipe
        // and stall the process.
        p.waitFor();
        p.destroy(); // closes the process's streams, stderr among them
        return out.toByteArray();
    }
}
