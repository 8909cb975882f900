package com.sellemex.electriccircuitstudio;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9-J12: simulation through the simulator stand-in (Debian's ngspice), plot, oscilloscope, logs. */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    private static void tap(int x, int y) {
        float sx = x * Glob.mScaleFactor + Glob.mShiftX, sy = y * Glob.mScaleFactor + Glob.mShiftY;
        long t = SystemClock.uptimeMillis();
        Glob.layoutForCanvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        Glob.layoutForCanvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, sx, sy, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void button(MainActivity activity, String name) {
        ImageButton b = StartTest.find(activity.getWindow().getDecorView(), ImageButton.class,
                v -> v.getTooltipText() != null && name.equals(v.getTooltipText().toString()));
        b.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Elem place(MainActivity activity, String name, int x, int y) {
        button(activity, name);
        tap(x, y);
        return Glob.circuit.getCircuitElements().get(Glob.circuit.getCircuitElements().size() - 1);
    }

    private static void wire(MainActivity activity, int x1, int y1, int x2, int y2) {
        button(activity, "Wire");
        tap(x1, y1);
        tap(x2, y2);
    }

    private static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void waitForRun() throws InterruptedException {
        for (int i = 0; i < 300 && Glob.plot; i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Ground, a 5 V source and a divider of two 1 kOhm resistors with a Voltmeter across the lower one. */
    private static MainActivity divider() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("Elements by tapping", "yes").commit();
        MainActivity activity = StartTest.start().get();
        place(activity, "Gnd", 200, 600);
        place(activity, "VDC", 200, 400);
        place(activity, "Resistor", 500, 200);
        place(activity, "Resistor", 900, 200);
        wire(activity, 200, 200, 300, 200);
        wire(activity, 1100, 200, 1100, 600);
        wire(activity, 1100, 600, 200, 600);
        activity.showMiscMenu(activity.getPlayButton());
        pick("Voltmeter");
        tap(900, 0);
        wire(activity, 700, 0, 700, 200);
        wire(activity, 1100, 0, 1100, 200);
        return activity;
    }

    @Test
    public void runAndShowAllShowsTheDividerVoltageOnTheVoltmeter() throws Exception {
        MainActivity activity = divider();
        assertEquals(10, Glob.circuit.getCircuitElements().size());
        activity.getPlayButton().performClick();
        pick(activity.getString(R.string.Run_and_Show_All));
        waitForRun();
        Elem meter = Glob.circuit.getCircuitElements().get(7);
        assertEquals("Voltmeter", meter.getName());
        Sub reading = meter.getSubOfName("pin-1-2-voltmeter-Vdiff");
        System.out.println(Glob.spiceOutput);
        System.out.println(reading.getTextItem().getText());
        assertEquals(2.5f, reading.getOutValue(), 1e-3f);
    }
}
