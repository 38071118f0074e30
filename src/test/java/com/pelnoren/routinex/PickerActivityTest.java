/*
 * Drives PickerActivity under Robolectric in its two modes and checks both the list it shows and
 * the result it returns. Each test first shapes the device through Phone, either with a shortcut
 * file for a package or with launcher apps. It then opens the picker with open, reads the row
 * labels with labels, and clicks a row obtained from Phone.row. Finally it reads the result
 * intent's kind, uri, label and pkg extras through Robolectric's shadow.
 */
package com.pelnoren.routinex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    /**
     * The picker is expected to show this percent-encoded link as 每日签到. The shortcut test writes
     * it twice: once with an #Intent suffix and once bare.
     */
    private static final String SIGN_IN = "scheme_demo://open/path_sign_in?d=%7B%222%22%3A%22"
            + "%E6%AF%8F%E6%97%A5%E7%AD%BE%E5%88%B0%22%7D";
    private static final String GIFT = "scheme_demo://open/path_daily_gift";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from Phone's reset state rather than from
        // whatever an earlier test registered.
        Phone.reset();
    }

    /**
     * Builds the picker's launch intent with a fixed label extra. pkg may be null, which is what
     * app mode passes.
     */
    private static PickerActivity open(int mode, String pkg) throws InterruptedException {
        return Phone.picker(new Intent(RuntimeEnvironment.getApplication(), PickerActivity.class)
                .putExtra("mode", mode).putExtra("pkg", pkg).putExtra("label", "演示"));
    }

    private static List<String> labels(PickerActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        // Counts rows from the adapter rather than from visible children, and reads each label
        // from the view that Phone.row gives for that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) Phone.row(a, i).findViewById(R.id.tvLabel)).getText().toString());
        }
        return out;
    }

    @Test
    public void shortcutModeListsEachScannedShortcutOnceAndReturnsTheTappedOne() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The links are set among binary bytes, so the picker must pick the link text out of
        // non-text data.
        file.write(new byte[]{0, 1, 'A', 'B', 'X', 0, 7});
        // The first SIGN_IN copy carries the #Intent suffix. The uri assertion expects this full
        // string back, so this copy wins over the bare copy written later.
        file.write((SIGN_IN + "#Intent;launchFlags=0x10008000;end").getBytes(StandardCharsets.US_ASCII));
        file.write(new byte[]{0, 0x12, (byte) 0xC3});
        file.write(GIFT.getBytes(StandardCharsets.US_ASCII));
        file.write(new byte[]{3});
        file.write(SIGN_IN.getBytes(StandardCharsets.US_ASCII));
        file.write(new byte[]{0});
        Phone.shortcutFile("com.example.demo", file.toByteArray());

        PickerActivity a = open(PickerActivity.MODE_SHORTCUT, "com.example.demo");

        // The direct-open entry comes first. The two SIGN_IN copies yield a single row, so there
        // are three labels rather than four.
        assertEquals(Arrays.asList("直接打开应用", "每日签到", "daily gift"), labels(a));
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
        // Row 1 is the sign-in shortcut. Clicking it sets RESULT_OK with kind shot and echoes back
        // the package that was passed in.
        Phone.row(a, 1).performClick();
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("shot", r.getStringExtra("kind"));
        assertEquals(SIGN_IN + "#Intent;launchFlags=0x10008000;end", r.getStringExtra("uri"));
        assertEquals("每日签到", r.getStringExtra("label"));
        assertEquals("com.example.demo", r.getStringExtra("pkg"));
    }

    @Test
    public void shortcutModeWithoutShortcutFileOffersOnlyDirectOpen() throws Exception {
        // No shortcut file was registered for this package.
        PickerActivity a = open(PickerActivity.MODE_SHORTCUT, "com.example.none");

        assertEquals(Arrays.asList("直接打开应用"), labels(a));
        TextView empty = a.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("这个应用没有可读取的快捷方式\n（只有动态快捷方式能被读出来）", empty.getText().toString());
        // The direct-open row still returns kind app when no shortcut exists.
        Phone.row(a, 0).performClick();
        assertEquals("app", shadowOf(a).getResultIntent().getStringExtra("kind"));
    }

    @Test
    public void appModeListsOtherLauncherAppsOncePerPackageInChineseOrder() throws Exception {
        // The two activities of com.example.dd must collapse into one row labelled 钉钉. The
        // expected order 阿里, 钉钉, 微信 follows pinyin (a, d, w), not the order of registration.
        Phone.launcherApp("com.example.wx", "com.example.wx.Main", "微信");
        Phone.launcherApp("com.example.dd", "com.example.dd.Main", "钉钉");
        Phone.launcherApp("com.example.dd", "com.example.dd.Second", "钉钉二");
        Phone.launcherApp("com.example.al", "com.example.al.Main", "阿里");

        PickerActivity a = open(PickerActivity.MODE_APP, null);

        assertEquals(Arrays.asList("阿里", "钉钉", "微信"), labels(a));
        // After sorting, row 1 is 钉钉, so the result carries com.example.dd with kind app.
        Phone.row(a, 1).performClick();
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("com.example.dd", r.getStringExtra("pkg"));
        assertEquals("钉钉", r.getStringExtra("label"));
        assertEquals("app", r.getStringExtra("kind"));
    }

    @Test
    public void appModeWithNoOtherAppSaysSo() throws Exception {
        // No launcher app was registered, so the list is empty and the empty view shows the
        // app-mode message.
        PickerActivity a = open(PickerActivity.MODE_APP, null);

        assertEquals(0, labels(a).size());
        TextView empty = a.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("没有找到可启动的应用", empty.getText().toString());
    }
}
