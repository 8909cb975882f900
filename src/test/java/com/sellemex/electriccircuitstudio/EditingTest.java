package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J8: editing the circuit through MainActivity, then the rules the editing rests on. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (the free-space search runs on its own thread). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ImageButton button(MainActivity activity, String tooltip) {
        return StartTest.find(activity.getWindow().getDecorView(), ImageButton.class,
                b -> tooltip.contentEquals(String.valueOf(b.getTooltipText())));
    }

    private static ImageButton tool(MainActivity activity, int stringId) {
        return button(activity, activity.getString(stringId));
    }

    /** Taps a bottom-bar element button and waits until the element is on the page. */
    private static Elem place(MainActivity activity, String name) throws InterruptedException {
        List<Elem> elements = Glob.circuit.getCircuitElements();
        int n = elements.size();
        button(activity, name).performClick();
        waitFor(() -> elements.size() == n + 1);
        return elements.get(elements.size() - 1);
    }

    /** Draws the window: the element views position themselves when drawn. */
    private static void draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        decor.draw(canvas);
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        decor.draw(canvas);
    }

    /** A touch on the page at page coordinates. */
    private static void touch(int action, float pageX, float pageY) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, pageX * Glob.mScaleFactor + Glob.mShiftX,
                pageY * Glob.mScaleFactor + Glob.mShiftY, 0);
        Glob.layoutForCanvas.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    private static void tap(float pageX, float pageY) {
        touch(MotionEvent.ACTION_DOWN, pageX, pageY);
        touch(MotionEvent.ACTION_UP, pageX, pageY);
    }

    private static int node(Elem el, int pin) {
        return el.getPinArray()[pin].getNodeNr();
    }

    /** Two resistors and a wire from the right pin of the first to the right pin of the second. */
    private static Elem[] twoResistorsAndWire(MainActivity activity) throws InterruptedException {
        Elem r1 = place(activity, "Resistor");
        Elem r2 = place(activity, "Resistor");
        button(activity, "Wire").performClick();
        tap(r1.getPinPosX(1), r1.getPinPosY(1));
        tap(r2.getPinPosX(1), r2.getPinPosY(1));
        return new Elem[]{r1, r2, Glob.circuit.getCircuitElements().get(2)};
    }

    @Test
    public void j1PlacedElementsGetFreePlacesJunctionsAndNodes() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem r1 = place(activity, "Resistor");
        Elem r2 = place(activity, "Resistor");
        Elem gnd = place(activity, "Gnd");

        Pos a1 = new Pos(), a2 = new Pos(), b1 = new Pos(), b2 = new Pos();
        r1.getAllCanvasesAbsBounds(a1, a2);
        r2.getAllCanvasesAbsBounds(b1, b2);
        assertTrue(b1.y > a2.y || b1.x > a2.x);
        assertEquals(5, Glob.circuit.getJunctions().size());
        assertEquals(0, node(gnd, 0));
        assertNotEquals(node(r1, 0), node(r2, 0));
        assertTrue(gnd.getSelected());
        assertEquals("undo-3.elst", Glob.lastUndoRedoFile);
    }

    @Test
    public void j2TwoTapWiresJoinPinsAndATeeGetsADot() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem[] c = twoResistorsAndWire(activity);
        Elem wire = c[2];
        assertTrue(wire.isWire());
        assertEquals(Circuit.PageState.PAGE_IDLE, Glob.circuit.getState());
        assertEquals(node(c[0], 1), node(c[1], 1));
        assertEquals(node(c[0], 1), node(wire, 0));

        // a second wire from the left pin of the first resistor ends on the middle of the first wire
        int midY = c[0].getPinPosY(1) + 2 * Glob.GRID_SPACING;
        button(activity, "Wire").performClick();
        tap(c[0].getPinPosX(0), c[0].getPinPosY(0));
        tap(c[0].getPinPosX(1), midY);
        assertEquals(5, Glob.circuit.getCircuitElements().size());
        Pos tee = new Pos();
        tee.x = c[0].getPinPosX(1);
        tee.y = midY;
        assertTrue(Glob.circuit.getJunctions().get(tee).getHasDot());
        assertEquals(node(c[0], 0), node(c[1], 1));
    }

    @Test
    public void j3SelectDragArrangeAndDelete() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem[] c = twoResistorsAndWire(activity);
        Elem r1 = c[0], r2 = c[1];
        List<Elem> elements = Glob.circuit.getCircuitElements();
        draw(activity);

        // a tap selects the first resistor, a drag moves it and the wire end follows
        tap(r1.getPosX(), r1.getPosY());
        assertTrue(r1.getSelected());
        assertFalse(r2.getSelected());
        int x = r1.getPosX(), y = r1.getPosY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 100, y);
        touch(MotionEvent.ACTION_MOVE, x + 200, y);
        touch(MotionEvent.ACTION_UP, x + 200, y);
        assertEquals(x + 200, r1.getPosX());
        assertEquals(node(r1, 1), node(r2, 1));

        tool(activity, R.string.Rotate).performClick();
        tool(activity, R.string.Flip).performClick();
        assertEquals(90, r1.getRotation());
        assertTrue(r1.getFlip());

        // rectangle selection of the second resistor, then to front and to back
        tool(activity, R.string.Select).performClick();
        tap(r2.getPosX() - 300, r2.getPosY() - 200);
        tap(r2.getPosX() + 300, r2.getPosY() + 200);
        assertEquals(1, Glob.circuit.getSelectedElements().size());
        assertTrue(r2.getSelected());
        tool(activity, R.string.Bring_to_Front).performClick();
        assertEquals(r2, elements.get(elements.size() - 1));
        tool(activity, R.string.Send_to_Back).performClick();
        assertEquals(r2, elements.get(0));

        tool(activity, R.string.Select_All).performClick();
        assertEquals(elements.size(), Glob.circuit.getSelectedElements().size());
        tool(activity, R.string.Delete).performClick();
        assertTrue(elements.isEmpty());
        assertTrue(Glob.circuit.getJunctions().isEmpty());
    }
}
