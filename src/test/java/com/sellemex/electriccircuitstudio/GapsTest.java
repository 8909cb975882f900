package com.sellemex.electriccircuitstudio;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paths of J1, J5 and J26 that the other tests leave out. */
@RunWith(RobolectricTestRunner.class)
public class GapsTest {

    @Test
    public void copiedPictureIsPastedWithItsOwnFile() throws Exception {
        MainActivity a = CustomTest.startWithImages();
        CustomTest.addImage(a, "photo.png", 40, 30, 1700000000L);
        CustomTest.tap(a, R.drawable.ic_elem_picture);
        Intent request = shadowOf(a).getNextStartedActivity();
        InsertImageActivity images = CustomTest.open(InsertImageActivity.class, request);
        shadowOf(CustomTest.list(images)).performItemClick(0);
        CustomTest.deliver(a, request, images);
        List<Elem> elements = Glob.circuit.getCircuitElements();
        CustomTest.waitFor(() -> !elements.isEmpty());

        WebTest.tool(a, R.string.Copy).performClick();
        WebTest.tool(a, R.string.Paste).performClick();
        CustomTest.waitFor(() -> elements.size() == 2);
        Elem pasted = elements.get(1);
        assertEquals("photo.png-001/", pasted.getSubOfName("File").getValue().toString());
        assertTrue(new File(a.getFilesDir(), Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/photo.png-001").exists());
        assertEquals(40, pasted.getPictureBitmap().getWidth());
    }
}
