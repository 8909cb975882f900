package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J18: files and settings screens through MainActivity, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (work that runs on its own thread). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends View> T find(android.app.Activity activity, Class<T> type, java.util.function.Predicate<T> test) {
        return StartTest.find(activity.getWindow().getDecorView(), type, test);
    }

    /** Taps a bottom-bar element button and waits until the element is on the page. */
    private static void place(MainActivity activity, String name) throws InterruptedException {
        List<Elem> elements = Glob.circuit.getCircuitElements();
        int n = elements.size();
        find(activity, ImageButton.class, b -> name.contentEquals(String.valueOf(b.getTooltipText()))).performClick();
        waitFor(() -> elements.size() == n + 1);
    }

    /** Types into the latest dialog's text box and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) StartTest.find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static OpenFileActivity openFiles(MainActivity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent next = shadowOf(activity).getNextStartedActivity();
        OpenFileActivity open = Robolectric.buildActivity(OpenFileActivity.class, next).setup().get();
        idle();
        return open;
    }

    private static ListView list(OpenFileActivity open) {
        return find(open, ListView.class, l -> true);
    }

    private static String row(OpenFileActivity open, int position) {
        return list(open).getAdapter().getItem(position).toString();
    }

    @Test
    public void j13SaveAsAndOpenFromUserCircuitsBringsTheElementsBack() throws InterruptedException {
        ActivityController<MainActivity> controller = StartTest.start();
        MainActivity activity = controller.get();
        place(activity, "Resistor");
        place(activity, "Capacitor");

        shadowOf(activity).clickMenuItem(4);
        idle();
        answer("two parts");
        assertTrue(new File(Glob.circuitFileDirectory, "two parts.elst").exists());
        assertEquals("two parts", activity.getTitle().toString());
        assertFalse(Glob.circuit.getCircuitChanged());

        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals(0, Glob.circuit.getCircuitElements().size());

        OpenFileActivity open = openFiles(activity, 1);
        assertTrue(row(open, 0).startsWith("two parts\n"));
        list(open).performItemClick(null, 0, 0);
        assertTrue(open.isFinishing());
        controller.pause().resume();
        idle();
        List<Elem> elements = Glob.circuit.getCircuitElements();
        assertEquals(2, elements.size());
        assertEquals("Resistor", elements.get(0).getName());
        assertEquals("Capacitor", elements.get(1).getName());
        assertEquals("two parts.elst", Glob.circuit.getFilename());
    }
}
