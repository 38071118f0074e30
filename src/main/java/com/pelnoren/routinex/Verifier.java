/*
 * Decides whether a check-in succeeded by reading the on-screen UI tree as root. checkOnce waits,
 * then repeatedly calls dump and judge until it gets a verdict or hits the deadline. judge tries
 * judgeByCalendar first and falls back to keyword matching over the raw XML. judgeByCalendar
 * parses nodes into Node boxes and looks for items drawn under the 今日 cell. Each verdict is
 * Runner.OK, Runner.FAIL or Runner.UNKNOWN, and steps are logged through Logx.
 */
package com.pelnoren.routinex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 「签到真的成功了吗」校验：经 root 做 uiautomator dump，按「连续签到」日历或关键词判定。
 *
 * <p>单次尝试：先等待一段时间，再轮询 dump 并判定，直到已签/待签/超时。
 */
public class Verifier {
    /** 首次等待时间。 */
    private static final long FIRST_WAIT_MS = 2500L;
    /** 总等待时间。 */
    private static final long MAX_WAIT_MS = 18000L;
    /** 轮询间隔，每轮 dump 一次（一次 su）。 */
    private static final long POLL_MS = 1500L;

    private static final String DUMP_PATH = "/data/local/tmp/rx_verify.xml";

    private static final String[] DONE = {
            "已签到", "签到成功", "今日已签", "已连续签到"};
    private static final String[] TODO = {"立即签到", "点击签到", "去签到"};

    private static final Pattern NODE = Pattern.compile("<node\\b[^>]*>");
    private static final Pattern A_TEXT = Pattern.compile("\\btext=\"([^\"]*)\"");
    private static final Pattern A_BOUNDS =
            Pattern.compile("\\bbounds=\"\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]\"");

    /** 返回 1=已签 / 2=待签 / 0=不确定（记录诊断）。 */
    public static int checkOnce(Context c) {
        sleep(FIRST_WAIT_MS);
        // The deadline starts after the first wait, so a call can take about 2.5 s plus 18 s,
        // longer if a dump runs past the deadline.
        final long until = System.currentTimeMillis() + MAX_WAIT_MS;
        int round = 0;
        int lastLen = 0;
        while (System.currentTimeMillis() < until) {
            round++;
            String xml = dump(c);
            // Null or short dumps are retried without updating lastLen, so the final log shows the
            // length of the last usable dump.
            if (xml == null || xml.length() < 800) { // 内容过短，再等
                sleep(POLL_MS);
                continue;
            }
            lastLen = xml.length();
            int r = judge(c, xml);
            // Only UNKNOWN keeps polling; a FAIL verdict from one dump is returned at once.
            if (r != Runner.UNKNOWN) {
                Logx.i(c, "校验：第 " + round + " 轮判定=" + Runner.label(r)
                        + " len=" + xml.length());
                return r;
            }
            sleep(POLL_MS);
        }
        Logx.i(c, "校验：" + round + " 轮后仍无法判断 len=" + lastLen);
        return Runner.UNKNOWN;
    }

    /** 判定：先按「连续签到」日历，认不出时退回关键词。 */
    private static int judge(Context c, String xml) {
        Integer byCal = judgeByCalendar(c, xml);
        // A calendar verdict is final even when it is FAIL; keywords are used only when the
        // calendar gives null.
        if (byCal != null) return byCal;
        boolean d = containsAny(xml, DONE), t = containsAny(xml, TODO);
        Logx.i(c, "校验：日历没认出来，退回关键词 done=" + d + " todo=" + t);
        // If both word sets appear, DONE wins.
        if (d) return Runner.OK;
        if (t) return Runner.FAIL;
        return Runner.UNKNOWN;
    }

    /**
     * 树里有「连续签到」日历时，按「今日」格下方的节点判定：有节点→已签，没有→待签。
     * 不含日历标记或找不到「今日」 → 返回 null 让关键词判定接手。
     */
    private static Integer judgeByCalendar(Context c, String xml) {
        if (!xml.contains("连续签到") && !xml.contains("补签卡") && !xml.contains("温馨提示"))
            return null; // 不是连续签到弹窗
        List<Node> nodes = nodes(xml);
        Node today = null;
        for (Node n : nodes) {
            if ("今日".equals(n.text)) { today = n; break; }
        }
        if (today == null || today.w() <= 0) return null; // 「今日」不可见：拿不准
        int checks = 0;
        StringBuilder sb = new StringBuilder();
        for (Node n : nodes) { // 今日下方同列窄范围内的节点
            if (n == today || n.w() <= 0 || n.h() <= 0) continue;
            // Example: 今日 at [100,500][200,540] has bottom 540 and centerX 150; a node at
            // [110,560][190,600] has top 560, inside 536..630, and centerX 150, so it counts and
            // the result is OK.
            if (n.top < today.bottom - 4 || n.top > today.bottom + 90) continue;
            if (Math.abs(n.centerX() - today.centerX()) > 70) continue;
            checks++;
            if (checks <= 3) sb.append('[').append(n.text).append(']');
        }
        Logx.i(c, "校验：今日格 " + today.left + "," + today.top + "-" + today.bottom
                + " 下方节点数=" + checks + " " + sb);
        // Any single node under 今日 is enough for OK; the thresholds are raw pixels.
        return checks > 0 ? Runner.OK : Runner.FAIL;
    }

    /** 解析 uiautomator XML 节点表（正则逐条取 text 与 bounds）。 */
    private static List<Node> nodes(String xml) {
        List<Node> list = new ArrayList<>();
        Matcher nm = NODE.matcher(xml);
        while (nm.find()) {
            String tag = nm.group();
            Matcher bm = A_BOUNDS.matcher(tag);
            if (!bm.find()) continue; // 无 bounds 无法定位，跳过
            Matcher tm = A_TEXT.matcher(tag);
            // A node without text gets an empty string, so it can still count as a mark under 今日.
            String text = tm.find() ? tm.group(1) : "";
            // A bound too large for int throws here and that node is dropped.
            try {
                list.add(new Node(text, Integer.parseInt(bm.group(1)),
                        Integer.parseInt(bm.group(2)), Integer.parseInt(bm.group(3)),
                        Integer.parseInt(bm.group(4))));
            } catch (NumberFormatException ignored) { }
        }
        return list;
    }

    private static final class Node {
        final String text; final int left, top, right, bottom;
        Node(String t, int l, int tp, int r, int b) {
            text = t; left = l; top = tp; right = r; bottom = b;
        }
        int w() { return right - left; }
        int h() { return bottom - top; }
        /**
         * Integer division, so [0,0][5,5] has centerX 2.
         */
        int centerX() { return (left + right) / 2; }
    }

    /** 经 root 做一次 uiautomator dump 并取回 XML。 */
    private static String dump(Context c) {
        try {
            // The last dump's file is removed first, so a failed dump cannot pass it off as now.
            ProcessBuilder pb = new ProcessBuilder("su", "-c", "rm -f " + DUMP_PATH
                    + "; uiautomator dump " + DUMP_PATH + " >/dev/null 2>&1; cat " + DUMP_PATH);
            pb.redirectErrorStream(true); // stderr 并入输出流
            // Because stderr is merged, a failed cat returns its error text instead of XML, which
            // checkOnce retries when it is under 800 characters.
            Process p = pb.start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            p.waitFor();
            p.destroy(); // closes the process's streams
            return out.toString("UTF-8");
        } catch (Throwable t) {
            Logx.i(c, "校验：dump 失败 " + t);
            return null;
        }
    }

    private static boolean containsAny(String s, String[] words) {
        for (String w : words) if (s.contains(w)) return true;
        return false;
    }

    private static void sleep(long ms) {
        // The interrupt flag is set again so code after sleep can still see it.
        try { Thread.sleep(ms); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
}
