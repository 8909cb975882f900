/*
 * Drives circuit editing in MainActivity under Robolectric: each test starts the activity through
 * StartTest, presses buttons found by tooltip, picks popup items and sends synthetic MotionEvents,
 * then reads results back from the static Glob state (circuit, junctions, node numbers, view shift
 * and scale, window flags). The touch helpers take page coordinates and map them onto the canvas
 * layout with the current scale and shift, so a test can aim straight at a pin or an element
 * position. Placement and paste finish on another thread, so those steps go through waitFor, which
 * pumps the main looper until the expected element count appears. Element views only get positions
 * when drawn, so tests call draw before tapping on them.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        // Runs every task queued on the paused main looper, so posted UI work takes effect before
        // the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (the free-space search runs on its own thread). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, and the final assertion
        // fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ImageButton button(MainActivity activity, String tooltip) {
        // Buttons are told apart only by tooltip text; j8 expects a null result once a button is
        // gone.
        return StartTest.find(activity.getWindow().getDecorView(), ImageButton.class,
                b -> tooltip.contentEquals(String.valueOf(b.getTooltipText())));
    }

    private static ImageButton tool(MainActivity activity, int stringId) {
        return button(activity, activity.getString(stringId));
    }

    /** Taps a bottom-bar element button and waits until the element is on the page. */
    private static Elem place(MainActivity activity, String name) throws InterruptedException {
        List<Elem> elements = Glob.circuit.getCircuitElements();
        // The count is taken before the click so the wait ends exactly when one element has been
        // added, which is then taken from the end of the list.
        int n = elements.size();
        button(activity, name).performClick();
        waitFor(() -> elements.size() == n + 1);
        return elements.get(elements.size() - 1);
    }

    /** Draws the window: the element views position themselves when drawn. */
    private static void draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap has the decor's current size. The first draw lets element views place
        // themselves, and the exact measure and layout at that same size, followed by a second
        // draw, settle the positions that later taps depend on.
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
        // Page to screen mapping: with scale 2 and shift 10, page x 100 becomes 100 * 2 + 10 =
        // 210.
        MotionEvent e = MotionEvent.obtain(t, t, action, pageX * Glob.mScaleFactor + Glob.mShiftX,
                pageY * Glob.mScaleFactor + Glob.mShiftY, 0);
        Glob.layoutForCanvas.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** A touch on the page at frame (screen) coordinates. */
    private static void screenTouch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // No scale or shift is applied, so x and y are frame pixels, as panning and pinching see
        // them.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        Glob.layoutForCanvas.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Two fingers move apart from (x1 y1, x2 y2) to (x3 y3, x4 y4) and lift. */
    private static void pinch(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        // The pointer index is carried in the upper bits of the action, so this value marks the
        // second finger for POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int up = MotionEvent.ACTION_POINTER_UP | second;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, up};
        // Fraction of the way from start to end for each event: both fingers rest at the start for
        // DOWN and POINTER_DOWN, move in thirds, and the second finger lifts at the end position.
        float[] f = {0, 0, 1 / 3f, 2 / 3f, 1, 1};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = x1 + (x3 - x1) * f[i];
            c[0].y = y1 + (y3 - y1) * f[i];
            c[1].x = x2 + (x4 - x2) * f[i];
            c[1].y = y2 + (y4 - y2) * f[i];
            // The first event carries only the first finger; every later event carries both.
            int n = i == 0 ? 1 : 2;
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
            Glob.layoutForCanvas.dispatchTouchEvent(e);
            e.recycle();
        }
        // The first finger lifts last, alone, at its end point, which closes the gesture.
        screenTouch(MotionEvent.ACTION_UP, x3, y3);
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
        // The wire is the third element because it is added after the two resistors.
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
        // The second resistor's top lies below the first one's bottom, or its left edge lies right
        // of the first one's right edge, so it was not placed on top.
        assertTrue(b1.y > a2.y || b1.x > a2.x);
        // Five junctions: two pins for each resistor plus the single pin of the ground; three
        // placements leave the undo file at number 3.
        assertEquals(5, Glob.circuit.getJunctions().size());
        assertEquals(0, node(gnd, 0));
        assertNotEquals(node(r1, 0), node(r2, 0));
        assertTrue(gnd.getSelected());
        assertEquals("undo-3.elst", Glob.lastUndoRedoFile);

        // an IC from its popup
        button(activity, "IC").performClick();
        pick("Custom 8-pin");
        waitFor(() -> Glob.circuit.getCircuitElements().size() == 4);
        assertEquals(8, Glob.circuit.getCircuitElements().get(3).getPinCount());
        // The 8-pin IC adds one junction per pin: 5 + 8 = 13.
        assertEquals(13, Glob.circuit.getJunctions().size());
    }

    @Test
    public void j2TwoTapWiresJoinPinsAndATeeGetsADotThenWiresByNodeTaps() throws InterruptedException {
        // Committed before start, so the activity comes up with wiring by node taps turned on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Wires using nodes", "yes").commit();
        MainActivity activity = StartTest.start().get();
        Elem[] c = twoResistorsAndWire(activity);
        Elem wire = c[2];
        assertTrue(wire.isWire());
        // After the second tap the page is idle again, and the wire's first pin shares the node of
        // both right pins.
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
        // The tee joins both wires, so the first resistor's left pin now shares the node of the
        // second resistor's right pin.
        assertEquals(node(c[0], 0), node(c[1], 1));

        // wires using nodes: tap the free left pin of the second resistor, then the tee
        draw(activity);
        tap(c[1].getPinPosX(0), c[1].getPinPosY(0));
        assertTrue(Glob.nodeIsSelected);
        tap(tee.x, tee.y);
        // the new L-shaped wire goes around the right pin of the second resistor, not through it
        assertEquals(6, Glob.circuit.getCircuitElements().size());
        assertEquals(node(c[1], 0), node(c[1], 1));
    }

    @Test
    public void j3SelectDragArrangeAndDelete() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem[] c = twoResistorsAndWire(activity);
        Elem r1 = c[0], r2 = c[1];
        List<Elem> elements = Glob.circuit.getCircuitElements();
        // Drawn so that the tap below can find the first resistor's view.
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
        // The position follows the finger in page units, so ending 200 to the right raises getPosX
        // by 200, and the wire end stays on the moved pin's node.
        assertEquals(x + 200, r1.getPosX());
        assertEquals(node(r1, 1), node(r2, 1));

        tool(activity, R.string.Rotate).performClick();
        tool(activity, R.string.Flip).performClick();
        // r1 is still selected, so Rotate and Flip act on it: one quarter turn and a flip.
        assertEquals(90, r1.getRotation());
        assertTrue(r1.getFlip());

        // rectangle selection of the second resistor, then to front and to back
        tool(activity, R.string.Select).performClick();
        // The two taps are opposite corners of a 600 by 400 rectangle centred on r2; the count of
        // one shows that only r2 falls inside.
        tap(r2.getPosX() - 300, r2.getPosY() - 200);
        tap(r2.getPosX() + 300, r2.getPosY() + 200);
        assertEquals(1, Glob.circuit.getSelectedElements().size());
        assertTrue(r2.getSelected());
        tool(activity, R.string.Bring_to_Front).performClick();
        // Bringing to front moves an element to the end of the list, and sending to back moves it
        // to index 0.
        assertEquals(r2, elements.get(elements.size() - 1));
        tool(activity, R.string.Send_to_Back).performClick();
        assertEquals(r2, elements.get(0));

        // select all also closes the parameter window, so that Properties opens it again
        parameter(activity, "Resistance");
        assertTrue(Glob.paramWindowIsShown);
        tool(activity, R.string.Select_All).performClick();
        assertEquals(elements.size(), Glob.circuit.getSelectedElements().size());
        assertFalse(Glob.paramWindowIsShown);
        tool(activity, R.string.Delete).performClick();
        // Deleting the whole selection also empties the junction map.
        assertTrue(elements.isEmpty());
        assertTrue(Glob.circuit.getJunctions().isEmpty());
    }

    @Test
    public void j4UndoRedoAndTheRestartKeepTheHistory() throws InterruptedException {
        ActivityController<MainActivity> controller = StartTest.start();
        MainActivity activity = controller.get();
        place(activity, "Resistor");
        place(activity, "Capacitor");
        tool(activity, R.string.Undo).performClick();
        assertEquals(1, Glob.circuit.getCircuitElements().size());
        tool(activity, R.string.Redo).performClick();
        assertEquals("Capacitor", Glob.circuit.getCircuitElements().get(1).getName());
        // After the redo, the snapshot file index is back at 2, the same as after the second
        // placement.
        assertEquals("undo-2.elst", Glob.lastUndoRedoFile);

        // the recreated activity reloads the last snapshot and keeps the undo positions
        activity = controller.recreate().get();
        // Idled so that any work queued by the recreation runs before the elements are counted.
        idle();
        assertEquals(2, Glob.circuit.getCircuitElements().size());
        tool(activity, R.string.Undo).performClick();
        assertEquals(1, Glob.circuit.getCircuitElements().size());
        assertEquals("Resistor", Glob.circuit.getCircuitElements().get(0).getName());
    }

    @Test
    public void j5CutCopyAndPasteFindFreeSpace() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem[] c = twoResistorsAndWire(activity);
        List<Elem> elements = Glob.circuit.getCircuitElements();
        tool(activity, R.string.Select_All).performClick();
        tool(activity, R.string.Copy).performClick();
        // Copy puts all three selected elements, the wire included, on the clipboard.
        assertEquals(3, Glob.circuit.getClipboard().size());
        tool(activity, R.string.Paste).performClick();
        // Paste goes through the free-space search, so the test waits for the count to reach 6.
        waitFor(() -> elements.size() == 6);

        // the pasted group lies clear of the original and is wired on its own node
        Elem r1 = elements.get(3), r2 = elements.get(4);
        Pos min = new Pos(), max = new Pos();
        c[1].getAllCanvasesAbsBounds(min, max);
        // The pasted first resistor lies below or to the right of the bounds of the original
        // second resistor.
        assertTrue(r1.getPosY() > max.y || r1.getPosX() > max.x);
        assertEquals(node(r1, 1), node(r2, 1));
        // The pasted wire joins only the pasted pins, so the copy gets a node of its own.
        assertNotEquals(node(c[0], 1), node(r1, 1));

        // cut the first resistor and paste it again
        draw(activity);
        // The tap selects only the first resistor, so Cut removes one of the six elements.
        tap(c[0].getPosX(), c[0].getPosY());
        tool(activity, R.string.Cut).performClick();
        assertEquals(5, elements.size());
        assertEquals("Resistor", Glob.circuit.getClipboard().get(0).getName());
        tool(activity, R.string.Paste).performClick();
        waitFor(() -> elements.size() == 6);
    }

    @Test
    public void j8PanPinchResetViewBottomBarAndRestrictedMode() {
        MainActivity activity = StartTest.start().get();
        // The horizontal scroll bar is the view anchored to the frame's bottom-left corner.
        View hBar = StartTest.find(Glob.mainFrame, View.class, v -> v.getLayoutParams() instanceof FrameLayout.LayoutParams
                && ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity == (Gravity.BOTTOM | Gravity.LEFT));

        // pan: the page follows the finger and the scroll bar moves
        screenTouch(MotionEvent.ACTION_DOWN, 200, 200);
        screenTouch(MotionEvent.ACTION_MOVE, 100, 150);
        screenTouch(MotionEvent.ACTION_UP, 100, 150);
        // Moving the finger 100 left and 50 up shifts the page by -100 and -50 screen pixels, and
        // the scroll bar's margin moves away from 0.
        assertEquals(-100, Glob.mShiftX, 0.5);
        assertEquals(-50, Glob.mShiftY, 0.5);
        assertTrue(((FrameLayout.LayoutParams) hBar.getLayoutParams()).leftMargin > 0);

        // pinch with two fingers zooms in; panning works again after the pinch
        float scale = Glob.mScaleFactor;
        // The fingers start 100 apart and end 220 apart on one horizontal line, so the scale
        // grows.
        pinch(100, 150, 200, 150, 40, 150, 260, 150);
        assertTrue(Glob.mScaleFactor > scale);
        // The pinch flag is clear once both fingers lift, so the next one-finger drag pans again.
        assertFalse(Glob.mIsScale);
        float shiftX = Glob.mShiftX;
        screenTouch(MotionEvent.ACTION_DOWN, 200, 100);
        screenTouch(MotionEvent.ACTION_MOVE, 180, 100);
        screenTouch(MotionEvent.ACTION_MOVE, 130, 100);
        screenTouch(MotionEvent.ACTION_UP, 130, 100);
        // The finger travels 70 pixels in all, but the assertion shows the shift follows only the
        // 50 pixels from 180 to 130, not the first 20.
        assertEquals(shiftX - 50, Glob.mShiftX, 0.5);

        tool(activity, R.string.Reset_View).performClick();
        assertEquals(0, Glob.mShiftX, 0.5);
        assertEquals(1.0f, Glob.mScaleFactor, 0.001);

        // the bottom bar on and off, then Restricted mode takes the editing buttons away
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(9));
        assertFalse(button(activity, "Resistor").isShown());
        activity.onOptionsItemSelected(menu.findItem(9));
        assertTrue(button(activity, "Resistor").isShown());
        activity.onOptionsItemSelected(menu.findItem(7));
        assertEquals("Restricted", Glob.mode);
        // Restricted mode removes the Rotate tool but keeps Copy.
        assertNull(tool(activity, R.string.Rotate));
        assertNotNull(tool(activity, R.string.Copy));
    }

    /** Picks the item of the latest popup menu whose condensed title is key. */
    private static void pick(String key) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // The listener is called directly for every item whose condensed title matches; the
            // loop does not stop at the first match.
            if (key.contentEquals(String.valueOf(item.getTitleCondensed()))) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    /** Presses Properties and picks the item of the element's parameter popup named key. */
    private static void parameter(MainActivity activity, String key) {
        // Properties acts on the current selection, so callers make sure the intended element is
        // selected first.
        activity.getPreferencesButton().performClick();
        pick(key);
    }

    private static AlertDialog dialog(MainActivity activity, String tag) {
        // The dialog is looked up through its fragment tag in the support fragment manager.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void j6ParameterPopupTextColorRadioSwitchAndDelayWindows() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        // the resistance through the parameter window and TextDialog
        Elem r = place(activity, "Resistor");
        parameter(activity, "Resistance");
        assertTrue(Glob.paramWindowIsShown);
        // The visible hint that starts with "<-" sits inside the clickable row that opens the text
        // dialog.
        TextView hint = StartTest.find(activity.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().startsWith("<-") && t.isShown());
        ((View) hint.getParent()).performClick();
        idle();
        AlertDialog text = dialog(activity, "Text Dialog Tag");
        StartTest.find(text.getWindow().getDecorView(), EditText.class, e -> true).setText("470");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("470", r.getSubOfName("Resistance").getValue().toString());

        // App Settings switch to the native window, whose seek bar then shows the parameter
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The walk goes up from the tagged view to the first ancestor that has a click listener,
        // which is the settings row itself.
        View box = settings.getWindow().getDecorView().findViewWithTag("Native parameter's scrollbar");
        while (!box.hasOnClickListeners()) box = (View) box.getParent();
        box.performClick();
        // Switching to the native window also closes the parameter window that was open.
        assertFalse(Glob.paramWindowIsShown);
        parameter(activity, "Resistance");
        // A shown seek bar whose maximum is not 49 is told apart from the delay bar, whose maximum
        // is 49.
        assertNotNull(StartTest.find(activity.getWindow().getDecorView(), SeekBar.class, b -> b.getMax() != 49 && b.isShown()));

        // the colour of an LED through ColorSubDialog
        Elem led = place(activity, "LED diode");
        parameter(activity, "Picture");
        AlertDialog color = dialog(activity, "Select color tag");
        List<SeekBar> bars = new java.util.ArrayList<>();
        // The predicate always returns false because add returns true, so the search visits every
        // seek bar and collects them in order.
        StartTest.find(color.getWindow().getDecorView(), SeekBar.class, b -> !bars.add(b));
        bars.get(1).setProgress(0);
        bars.get(2).setProgress(0x80);
        bars.get(3).setProgress(0);
        color.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The three bars after the first set red 0, green 0x80 and blue 0, which gives #ff008000
        // with full alpha.
        assertEquals("#ff008000", led.getSubOfName("Picture").getValue().toString());

        // a voltmeter's mode through RadioButtonsDialog, from the Misc popup
        button(activity, "Misc").performClick();
        int n = Glob.circuit.getCircuitElements().size();
        pick("Voltmeter");
        // The Misc popup places its element asynchronously like the bottom bar, so the count is
        // awaited before the new element is read by index.
        waitFor(() -> Glob.circuit.getCircuitElements().size() == n + 1);
        Elem meter = Glob.circuit.getCircuitElements().get(n);
        parameter(activity, "Mode");
        AlertDialog radio = dialog(activity, "Select tag");
        StartTest.find(radio.getWindow().getDecorView(), RadioButton.class, b -> b.getText().toString().equals("Max")).performClick();
        radio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Max", meter.getSubOfName("Mode").getValue().toString());

        // a switch toggles from its popup
        Elem sw = place(activity, "Switch SPST");
        int active = sw.getActiveSub();
        parameter(activity, "Switch toggle");
        // Picking Switch toggle changes the active sub at once, with no dialog.
        assertNotEquals(active, sw.getActiveSub());

        // with nothing selected, Properties opens the simulation delay window
        draw(activity);
        tap(sw.getPosX(), sw.getPosY());
        // The switch was selected after placement, and the assertion shows this tap leaves nothing
        // selected.
        assertEquals(0, Glob.circuit.getSelectedElements().size());
        activity.getPreferencesButton().performClick();
        assertTrue(Glob.speedWindowIsShown);
        SeekBar delay = StartTest.find(activity.getWindow().getDecorView(), SeekBar.class, b -> b.getMax() == 49);
        delay.setProgress(9);
        // The assertion shows that delay progress 9 gives a plot timer of 10.
        assertEquals(10, Glob.maxPlotTimer);
    }

    /** Taps the row of a dialog that holds the view tagged tag. */
    private static void row(AlertDialog dialog, String tag) {
        // The same upward walk as for the settings row, here to reach a clickable dialog row.
        View v = dialog.getWindow().getDecorView().findViewWithTag(tag);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types text into the open TextDialog and presses OK. */
    private static void type(MainActivity activity, String text) {
        AlertDialog dialog = dialog(activity, "Text Dialog Tag");
        StartTest.find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void j7LabelSelectDragAndProperties() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        place(activity, "Resistor");
        Elem r2 = place(activity, "Resistor");
        Sub refdes = r2.getSubOfName("Refdes");
        draw(activity);

        // tap the label to select it, then drag it by a long press
        View label = refdes.getMainCanvas();
        // The label's centre in page coordinates, taken from its translation and size.
        float x = label.getTranslationX() + label.getWidth() / 2f, y = label.getTranslationY() + label.getHeight() / 2f;
        tap(x, y);
        assertEquals(refdes, Glob.circuit.getSelectedSubelement());
        String shift = refdes.getShift().toString();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Idling for a second lets the long-press timeout fire, so the moves that follow drag the
        // label.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_MOVE, x + 60, y + 60);
        touch(MotionEvent.ACTION_MOVE, x + 120, y + 120);
        touch(MotionEvent.ACTION_UP, x + 120, y + 120);
        // Label offsets are compared through their string forms, since only a change matters.
        assertNotEquals(shift, refdes.getShift().toString());

        // label properties (the drag left the label unselected): a taken designation is
        // refused, a free one is set
        draw(activity);
        // The tap at the label's new centre selects it again after the drag.
        tap(x + 120, y + 120);
        assertEquals(refdes, Glob.circuit.getSelectedSubelement());
        activity.getPreferencesButton().performClick();
        idle();
        AlertDialog edit = dialog(activity, "Label properties");
        row(edit, "Designation");
        type(activity, "1");
        // "1" is already held by the first resistor, so it is refused and r2 keeps "2".
        assertEquals("2", r2.getDesignation());
        row(edit, "Designation");
        type(activity, "7");
        assertEquals("7", r2.getDesignation());

        // text colour through ColorDialog and its ColorView, then the font
        row(edit, "Text color");
        AlertDialog color = dialog(activity, "Select color tag");
        List<SeekBar> bars = new java.util.ArrayList<>();
        StartTest.find(color.getWindow().getDecorView(), SeekBar.class, b -> !bars.add(b));
        bars.get(1).setProgress(0x12);
        bars.get(2).setProgress(0x34);
        bars.get(3).setProgress(0x56);
        color.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The three colour bars 0x12, 0x34 and 0x56 give #ff123456 with full alpha.
        assertEquals("#ff123456", refdes.getForegroundColor().toString());
        Spinner font = (Spinner) edit.getWindow().getDecorView().findViewWithTag("Font");
        // Checked first so that the change to font index 2 below is a real change.
        assertNotEquals(Glob.systemFonts[2], refdes.getFont().toString());
        font.setSelection(2);
        idle();
        assertEquals(Glob.systemFonts[2], refdes.getFont().toString());
        edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // the eye shows the current label; in a transient analysis its number type stays Real
        activity.getEyeButton().performClick();
        Sub current = null;
        for (Sub sub : r2.getSubelements()) if (sub.isCurrent()) current = sub;
        draw(activity);
        View currentView = current.getMainCanvas();
        tap(currentView.getTranslationX() + currentView.getWidth() / 2f, currentView.getTranslationY() + currentView.getHeight() / 2f);
        assertEquals(current, Glob.circuit.getSelectedSubelement());
        activity.getPreferencesButton().performClick();
        idle();
        // The type spinner is the one whose second item is Imag.
        Spinner type = StartTest.find(dialog(activity, "Label properties").getWindow().getDecorView(), Spinner.class,
                sp -> "Imag".equals(sp.getAdapter().getItem(1)));
        type.setSelection(2);
        idle();
        // Picking index 2 is refused in a transient analysis: the type stays Real and a toast
        // explains why.
        assertEquals("Real", current.getNumType().toString());
        assertEquals(activity.getString(R.string.In_DC_and_Transient_analyses_the_numbers_should_be_Real), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlacementFromTheElementMenuUsesTheIdentifier() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Tap placement and the custom menu are both turned on before start, so the "+" button and
        // the pending-element behaviour are active.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Elements by tapping", "yes").putString("Custom menu", "yes").commit();
        File menu = new File(app.getFilesDir(), "CustomMenu/custom1.txt");
        menu.getParentFile().mkdirs();
        // A one-row menu file whose first two fields are the shown title and the element
        // identifier, as the assertions below check.
        Files.write(menu.toPath(), "Ground|Gnd|app|-|Basic|basic|no|2024-01-01\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = StartTest.start().get();

        StartTest.find(activity.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals("+")).performClick();
        ListView list = StartTest.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, l -> true);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.listViewTextMenu);
        assertEquals("Ground", row.getText().toString());
        row.performClick();
        // Picking the row only records the element to place; nothing is added yet.
        assertEquals("Gnd", Glob.elementToPlace);

        tap(400, 300);
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Elem gnd = Glob.circuit.getCircuitElements().get(0);
        assertEquals("Gnd", gnd.getName());
        assertEquals(400, gnd.getPosX());
        assertEquals(300, gnd.getPosY());
        // The tap places the element exactly at the tapped page point and clears the pending
        // identifier.
        assertNull(Glob.elementToPlace);

        // a bottom-bar button in the same mode waits for the tap as well
        button(activity, "Resistor").performClick();
        tap(600, 500);
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // In this mode a bottom-bar button also waits for a tap and places at its y.
        assertEquals(500, Glob.circuit.getCircuitElements().get(1).getPosY());
    }

    @Test
    public void freeSpaceIsSoughtInTheVisibleAreaThenBelowTheCircuit() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem r1 = place(activity, "Resistor");
        Elem probe = new Elem(activity, "Resistor");
        probe.newElementFromLibraryTemplate(Glob.libraryElements.get("Resistor"), false);
        probe.createPins();
        // The probe is built and painted only to get its size; it is never added to the circuit.
        probe.processAndPaintSubelements(null, false, true, true);
        Pos min = new Pos(), max = new Pos(), pmin = new Pos(), pmax = new Pos();
        r1.getAllCanvasesAbsBounds(min, max);
        probe.getAllCanvasesAbsBounds(pmin, pmax);

        // zoomed out, there is room in the visible area: a place there, clear of the first resistor
        Glob.mScaleFactor = 0.2f;
        Glob.mShiftX = 0;
        Glob.mShiftY = 0;
        Glob.circuit.updateCanvasSizes();
        String[] visible = {""};
        // The one-element array is an out value: findFreeSpace writes "yes" or "no" there,
        // depending on whether the place was found in the visible area.
        Pos p = Glob.circuit.findFreeSpace(probe, visible);
        assertEquals("yes", visible[0]);
        // No overlap on any side: the probe's bounds at the found place lie fully below, right of,
        // above or left of the resistor.
        assertTrue(p.y + pmin.y > max.y || p.x + pmin.x > max.x || p.y + pmax.y < min.y || p.x + pmax.x < min.x);

        // zoomed in on the first resistor, nothing fits: the place is below the circuit
        Glob.mScaleFactor = 4;
        // At scale 4 the shift puts the resistor's top-left corner at the screen origin, so the
        // resistor fills the view.
        Glob.mShiftX = -min.x * 4;
        Glob.mShiftY = -min.y * 4;
        Glob.circuit.updateCanvasSizes();
        p = Glob.circuit.findFreeSpace(probe, visible);
        assertEquals("no", visible[0]);
        assertTrue(p.y + pmin.y > max.y);
    }

    @Test
    public void wiresSplitAtPinsNotAtCrossingsAndNodesAreNumbered() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        Elem r = place(activity, "Resistor");
        Elem gnd = place(activity, "Gnd");
        List<Elem> elements = Glob.circuit.getCircuitElements();
        int x = r.getPinPosX(0), y = r.getPinPosY(0);

        // a vertical wire through the left pin is split there and joins the pin
        button(activity, "Wire").performClick();
        tap(x, y - 200);
        // The wire runs from 200 above to 200 below the left pin; it is split there into two
        // wires, which gives 4 elements.
        tap(x, y + 200);
        assertEquals(4, elements.size());
        assertEquals(node(r, 0), node(elements.get(2), 0));
        assertEquals(node(r, 0), node(elements.get(3), 1));

        // a horizontal wire that only crosses the lower part is not connected
        button(activity, "Wire").performClick();
        // The horizontal wire crosses the lower piece 100 below the pin, but a crossing makes no
        // junction.
        tap(x - 100, y + 100);
        tap(x + 100, y + 100);
        assertEquals(5, elements.size());
        assertNotEquals(node(r, 0), node(elements.get(4), 0));


        // nodes: ground 0, the others 1, 2, ... in element order; both ends of a wire share one
        assertEquals(1, node(r, 0));
        assertEquals(2, node(r, 1));
        assertEquals(0, node(gnd, 0));
        assertEquals(3, node(elements.get(4), 0));
        assertEquals(3, node(elements.get(4), 1));
    }

    @Test
    public void undoReachesBackOnlyTheLastUndoLevelSteps() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        place(activity, "Resistor");
        for (int i = 0; i < Glob.UNDO_LEVEL + 5; i++) tool(activity, R.string.Rotate).performClick();
        // Undo stops at the oldest kept snapshot however many times it is pressed.
        for (int i = 0; i < Glob.UNDO_LEVEL + 5; i++) tool(activity, R.string.Undo).performClick();
        // the oldest kept step holds the resistor turned UNDO_LEVEL - 1 times less than the last
        assertEquals((6 * 90) % 360, Glob.circuit.getCircuitElements().get(0).getRotation());
        tool(activity, R.string.Redo).performClick();
        // One redo adds a turn: 7 * 90 = 630, and 630 % 360 = 270.
        assertEquals((7 * 90) % 360, Glob.circuit.getCircuitElements().get(0).getRotation());
    }
}
