package com.pelnoren.routinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStoredRoutineRow() {
        Routine r = new Routine();
        r.title = "打卡";
        r.hour = 7;
        r.minute = 5;
        r.daysMask = Routine.WEEKDAYS;
        r.type = Routine.TYPE_APP;
        r.targetPackage = "com.example.work";
        r.targetLabel = "工作台";
        RoutineStore.save(RuntimeEnvironment.getApplication(), Collections.singletonList(r));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout list = a.findViewById(R.id.listContainer);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("07:05", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("打卡", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("工作日 · 工作台 · 直接打开",
                ((TextView) row.findViewById(R.id.tvSummary)).getText().toString());
        assertTrue(((MaterialSwitch) row.findViewById(R.id.swEnabled)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.emptyTip).getVisibility());
    }

    @Test
    public void startWithNoRoutineShowsEmptyTip() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyTip).getVisibility());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.listContainer)).getChildCount());
    }
}
