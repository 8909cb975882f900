/*
 * Robolectric tests for three behaviours: copying and pasting a placed picture must give the copy
 * its own numbered file, a web book page opened from the calc info screen must bring MainActivity
 * back in book mode with that page's circuit loaded, and a new Textbox label must come out shorter
 * than Glob.BOX_TEXT_HEIGHT. Each test starts its own activity and drives it through helpers in
 * CustomTest, StartTest and WebTest. Results are read from the shared Glob state. The tests wait
 * on Glob flags and lists through CustomTest.waitFor rather than on fixed delays.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.WebServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paths of J5 and J26 that the other tests leave out, and the Textbox label rule. */
@RunWith(RobolectricTestRunner.class)
public class GapsTest {

    @Test
    public void copiedPictureIsPastedWithItsOwnFile() throws Exception {
        MainActivity a = CustomTest.startWithImages();
        // The 40 by 30 size given here is what the width check on the pasted element compares
        // against.
        CustomTest.addImage(a, "photo.png", 40, 30, 1700000000L);
        CustomTest.tap(a, R.drawable.ic_elem_picture);
        Intent request = shadowOf(a).getNextStartedActivity();
        InsertImageActivity images = CustomTest.open(InsertImageActivity.class, request);
        // Clicking row 0 picks the only image added, and deliver hands the picker's result back to
        // MainActivity for the request that opened it.
        shadowOf(CustomTest.list(images)).performItemClick(0);
        CustomTest.deliver(a, request, images);
        List<Elem> elements = Glob.circuit.getCircuitElements();
        // the picture joins the page at once; its placement ends with the change flag set
        CustomTest.waitFor(() -> Glob.circuit.getCircuitChanged());

        WebTest.tool(a, R.string.Copy).performClick();
        WebTest.tool(a, R.string.Paste).performClick();
        CustomTest.waitFor(() -> elements.size() == 2);
        Elem pasted = elements.get(1);
        // The copy gets the source name plus a numbered suffix, so the original picture and the
        // pasted one never share a file, and the next line checks that this file exists on disk.
        assertEquals("photo.png-001/", pasted.getSubOfName("File").getValue().toString());
        assertTrue(new File(a.getFilesDir(), Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/photo.png-001").exists());
        assertEquals(40, pasted.getPictureBitmap().getWidth());
    }

    @Test
    public void webBookPageFromCalcInfoOpensInBookMode() throws Exception {
        WebServer server = new WebServer(new File("stubs/web"), 0);
        // The app reads its web addresses from this property, so it must be set before the
        // activity starts; the finally block clears it and stops the server so later tests are not
        // pointed at it.
        System.setProperty("web.server", server.address());
        try {
            ActivityController<MainActivity> main = StartTest.start();
            // The booklist holds the revision line first, then one entry per line made of the file
            // name, a bar and the title shown in the list.
            Files.write(new File(main.get().getFilesDir(), "booklist").toPath(),
                    (Glob.BOOK_REVISION + "\nbookj_1.elst|Web page\n").getBytes());
            shadowOf(main.get()).clickMenuItem(14);
            ResCalcActivity calcInfo = CustomTest.open(ResCalcActivity.class, shadowOf(main.get()).getNextStartedActivity());
            StartTest.find(CustomTest.root(calcInfo), Spinner.class, s -> true).setSelection(4);
            ListView rows = CustomTest.list(calcInfo);
            assertEquals("Web page", rows.getAdapter().getItem(0).toString());
            rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
            CustomTest.waitFor(() -> shadowOf(calcInfo).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(calcInfo).getNextStartedActivity().getComponent().getClassName());

            // Pausing and resuming MainActivity, then idling the looper, lets it act on the page
            // chosen in the calc info screen before Glob.mode is read.
            main.pause().resume();
            shadowOf(getMainLooper()).idle();
            assertEquals("Book", Glob.mode);
            assertEquals("bookj_1.elst", Glob.circuit.getFilename());
            assertEquals("Resistor", Glob.circuit.getCircuitElements().get(0).getName());
        } finally {
            System.clearProperty("web.server");
            server.stop();
        }
    }

    @Test
    public void textboxLabelHasNoMinimumTextHeight() throws Exception {
        MainActivity a = StartTest.start().get();
        CustomTest.tap(a, R.drawable.ic_elem_text);
        CustomTest.waitFor(() -> !Glob.circuit.getCircuitElements().isEmpty());
        Elem textbox = Glob.circuit.getCircuitElements().get(0);
        assertEquals("Textbox", textbox.getName());
        Pos top = new Pos(), bottom = new Pos();
        textbox.getSubOfName("Textbox").getAbsBounds(top, bottom);
        // The height comes from the label's absolute bounds, so a label raised to the minimum text
        // height would make this check fail.
        assertTrue(bottom.y - top.y < Glob.BOX_TEXT_HEIGHT);
    }
}
