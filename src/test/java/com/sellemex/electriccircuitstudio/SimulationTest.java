/*
 * End-to-end Robolectric tests of simulation. Circuits are built by tapping on the canvas through
 * the helpers at the top, run from the play button's popup menu, and checked through the shared
 * Glob state (pdataOut, plot, continuous, spiceTimer, plotBitmap) and the output subelements of
 * the placed meters. The helpers need an order: start sets the preferences before the activity
 * exists, button or misc arms an element, and tap places it or ends a wire. The later tests check
 * lower-level rules directly: netlist text, node numbers, raw-file parsing, continuous windows,
 * meter averaging and oscilloscope bounds.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9-J12: circuits drawn by tapping, simulated by the simulator stand-in (Debian's ngspice):
 * run, plot strip and cursors, oscilloscope, logs; then the rules of netlist, nodes, raw file.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    /**
     * Converts circuit coordinates to screen pixels with the current zoom and pan, e.g. x 200 at
     * scale 2 and shift 10 lands at 410, then sends a down and an up 20 ms apart; idling 500 ms of
     * looper time lets delayed work queued by the tap run before the caller reads the circuit.
     */
    static void tap(int x, int y) {
        float sx = x * Glob.mScaleFactor + Glob.mShiftX, sy = y * Glob.mScaleFactor + Glob.mShiftY;
        long t = SystemClock.uptimeMillis();
        Glob.layoutForCanvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        Glob.layoutForCanvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, sx, sy, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Used to select a wire or label through its own canvas view; the point 1,1 only needs to fall
     * inside that view.
     */
    static void touch(android.view.View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Toolbar buttons are found by tooltip text, so element names and string resources passed here
     * must match the tooltips exactly.
     */
    static void button(MainActivity activity, String name) {
        StartTest.find(activity.getWindow().getDecorView(), ImageButton.class,
                v -> v.getTooltipText() != null && name.equals(v.getTooltipText().toString())).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Arms the element's button and taps where it goes; the new element is appended, so last
     * returns it.
     */
    static Elem place(MainActivity activity, String name, int x, int y) {
        button(activity, name);
        tap(x, y);
        return last();
    }

    /**
     * Fails on an empty circuit, since index -1 is then read.
     */
    static Elem last() {
        return Glob.circuit.getCircuitElements().get(Glob.circuit.getCircuitElements().size() - 1);
    }

    /**
     * Elements not on the toolbar, such as the meters and the oscilloscope, are armed from the
     * misc popup anchored on the play button.
     */
    static Elem misc(MainActivity activity, String name, int x, int y) {
        activity.showMiscMenu(activity.getPlayButton());
        pick(name);
        tap(x, y);
        return last();
    }

    /**
     * A wire takes two taps, the first at its start point and the second at its end point.
     */
    static void wire(MainActivity activity, int x1, int y1, int x2, int y2) {
        button(activity, "Wire");
        tap(x1, y1);
        tap(x2, y2);
    }

    /**
     * Clicks the first item of the latest popup whose title or condensed title equals title; if
     * none matches, nothing is clicked, and the idle still runs so the next step sees a settled
     * looper.
     */
    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title) || title.equals(item.getTitleCondensed())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                break;
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits until either a one-shot run has produced output and turned plot off, or a continuous
     * run has ticked spiceTimer past 1; && binds tighter than ||, so these are the two
     * alternatives.
     */
    static void run(MainActivity activity, int title) throws InterruptedException {
        activity.getPlayButton().performClick();
        pick(activity.getString(title));
        waitFor(() -> Glob.pdataOut != null && !Glob.plot || Glob.continuous && Glob.spiceTimer > 1);
    }

    /**
     * Polls up to 300 times 30 ms, about 9 s, idling the main looper between checks so posted work
     * gets handled; it returns without failing on timeout and leaves the failure to the following
     * assertions.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    static MainActivity start() {
        // Committed before StartTest.start so the new activity reads them; placing elements by
        // tapping is what every helper here needs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Elements by tapping", "yes").putString("Resume mode", "yes").commit();
        return StartTest.start().get();
    }

    /** Ground, a 5 V source, two 1 kOhm resistors in series and a Voltmeter across the second (XP1). */
    private static MainActivity divider() {
        // With 5 V over two equal 1 kOhm resistors, the meter across the second reads 5 × 1000 /
        // 2000 = 2.5 V, the value the tests expect.
        MainActivity activity = start();
        place(activity, "Gnd", 200, 600);
        place(activity, "VDC", 200, 400);
        place(activity, "Resistor", 500, 200);
        place(activity, "Resistor", 900, 200);
        // The wires join the source top, the resistors, ground and the meter's pins into nodes 1,
        // 2 and 0 as the node test checks: the junction between the resistors is 2 and ground is
        // 0.
        wire(activity, 200, 200, 300, 200);
        wire(activity, 1100, 200, 1100, 600);
        wire(activity, 1100, 600, 200, 600);
        misc(activity, "Voltmeter", 900, 0);
        wire(activity, 700, 0, 700, 200);
        wire(activity, 1100, 0, 1100, 200);
        return activity;
    }

    /**
     * Returns the first element with that name, or null when none is placed.
     */
    static Elem named(String name) {
        for (Elem el : Glob.circuit.getCircuitElements()) if (el.getName().equals(name)) return el;
        return null;
    }

    @Test
    public void j9RunShowsTheDividerVoltageAndPausesResumesAndStops() throws Exception {
        MainActivity activity = divider();
        run(activity, R.string.Run_and_Show_All);
        Sub reading = named("Voltmeter").getSubOfName("pin-1-2-voltmeter-Vdiff");
        assertEquals(2.5f, reading.getOutValue(), 1e-3f);
        assertEquals("2.5 V", reading.getTextItem().getText());
        assertFalse(Glob.plot);

        // Run keeps plot on, so the same play button then pauses the run, opens a menu offering
        // Run to resume, and later offers Stop.
        run(activity, R.string.Run);                            // continuous
        assertTrue(Glob.plot && Glob.continuous);
        activity.getPlayButton().performClick();                // pause
        assertTrue(Glob.plotPauseForResume);
        activity.getPlayButton().performClick();                // resume menu
        pick(activity.getString(R.string.Run));
        assertFalse(Glob.plotPauseForResume);
        // One click pauses again and the next opens the menu that holds Stop.
        activity.getPlayButton().performClick();
        activity.getPlayButton().performClick();
        pick(activity.getString(R.string.Stop));
        assertFalse(Glob.plot);
        assertEquals(2.5f, reading.getOutValue(), 1e-3f);

        Sub analysis = Glob.settings.getSubOfName("Main");     // as the circuit properties set it
        analysis.setAnalysis("DC");
        run(activity, R.string.Run_and_Show_All);
        assertTrue(Glob.pdataOut.varNames[0].contains("sweep"));
        assertEquals(51, Glob.pdataOut.pointCount);
        assertEquals(2.5f, reading.getOutValue(), 1e-3f);
        analysis.setAnalysis("AC");
        run(activity, R.string.Run_and_Show_All);
        assertEquals("frequency", Glob.pdataOut.varNames[0]);
        // The AC sweep ends at 1 MHz, the stop frequency of the .ac line the netlist test expects,
        // and reading its raw file sets the complex flag.
        assertEquals(1e6f, Glob.pdataOut.data[0][Glob.pdataOut.pointCount - 1], 1f);
        assertEquals(Glob.COMPLEX, Glob.rawReadFlags);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j10RcStepIsPlottedWithACursor() throws Exception {
        MainActivity activity = start();
        place(activity, "Gnd", 200, 600);
        place(activity, "Vpulse", 200, 400);
        place(activity, "Resistor", 500, 200);
        place(activity, "Capacitor", 1000, 200);
        wire(activity, 200, 200, 300, 200);
        Elem out = null;
        // The wire between the resistor and the capacitor is the output node, and its voltage
        // label is what gets plotted.
        wire(activity, 700, 200, 800, 200);
        out = last();
        wire(activity, 1200, 200, 1200, 600);
        wire(activity, 1200, 600, 200, 600);
        // Selecting the wire and pressing the eye adds its voltage label pin-1-W-V to the
        // circuit's output subelements.
        touch(out.getMainCanvas());
        button(activity, activity.getString(R.string.Show_V_or_I));   // the eye
        Sub v = out.getSubOfName("pin-1-W-V");
        assertTrue(Glob.circuit.getOutSubelements().contains(v));
        touch(v.getMainCanvas());
        // Each option is switched in a fresh Label properties dialog by clicking the row that
        // holds the tagged CheckBox, two parents up, after which the dialog is dismissed.
        for (String toggle : new String[]{"Show plot", "Cursor 1"}) {
            activity.getPreferencesButton().performClick();
            shadowOf(getMainLooper()).idle();
            SubEditDialog dialog = (SubEditDialog) activity.getSupportFragmentManager().findFragmentByTag("Label properties");
            ((android.view.View) StartTest.find(dialog.getDialog().getWindow().getDecorView(), CheckBox.class,
                    c -> toggle.equals(c.getTag())).getParent().getParent()).performClick();
            dialog.dismiss();
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(Glob.circuit.isSomethingToPlot() && Glob.circuit.isActiveCursor1());

        run(activity, R.string.Run_and_Show_All);
        PlotData pd = Glob.pdataOut;
        assertEquals("time", pd.varNames[0]);
        assertEquals(10e-3f, pd.data[0][pd.pointCount - 1], 1e-6f);
        float[] vout = Glob.circuit.getDisplayedArray(v, pd, v.getColumn());
        int half = 0;
        while (pd.data[0][half] < 0.5e-3f) half++;
        // The capacitor charges as 5 × (1 − e^(−t/1 ms)); at the first sample at or after 0.5 ms
        // that is about 5 × (1 − 0.607) = 1.97 V, checked within 0.05 V.
        assertEquals(5 * (1 - Math.exp(-pd.data[0][half] / 1e-3)), vout[half], 0.05);
        assertTrue(Glob.plotIsShown);
        // The trace is drawn in the label's plot colour, so finding one pixel of that colour in
        // plotBitmap shows a trace was drawn.
        int color = Color.parseColor(Glob.plotColorsRgba[v.getPlotColorNumber()]);
        boolean drawn = false;
        for (int x = 0; x < Glob.plotBitmap.getWidth() && !drawn; x++)
            for (int y = 0; y < Glob.plotBitmap.getHeight() && !drawn; y++) drawn = Glob.plotBitmap.getPixel(x, y) == color;
        assertTrue(drawn);

        // Moving cursor 1 to the end makes the label show the value at the last point, as a
        // number, a space, an optional prefix and V.
        Glob.cursor1Seek.setProgress(Glob.cursor1Seek.getMax());
        assertTrue(v.getTextItem().getText().matches("[-0-9.]+ [a-zμ]?V"));
        assertEquals(vout[pd.pointCount - 1], Float.parseFloat(v.getTextItem().getText().replaceAll(" .*", "")), 0.01f);
    }

    @Test
    public void j11OscilloscopeFormulaDataAndRepair() throws Exception {
        MainActivity activity = divider();
        // A newly placed element is selected, so the preferences button opens its menu.
        Elem scope = misc(activity, "Oscilloscope", 600, 1300);
        assertEquals(scope, Glob.circuit.getSelectedElements().get(0));
        activity.getPreferencesButton().performClick();
        pick("Y1");
        Intent next = shadowOf(activity).getNextStartedActivity();
        VariableActivity variables = Robolectric.buildActivity(VariableActivity.class, next).setup().get();
        Spinner row = StartTest.find(variables.getWindow().getDecorView(), Spinner.class, s -> true);
        shadowOf(getMainLooper()).idle();
        row.setSelection(row.getCount() - 1);                   // the Voltmeter's reading, the only output
        shadowOf(getMainLooper()).idle();
        // Y1-1 shows the chosen output, while Y1 holds it as a formula in node numbers: the meter
        // spans node 2 and ground 0.
        assertEquals("XP1 : Vdrop : 1-2", scope.getSubOfName("Y1-1").getValue().toString());
        assertEquals("[V(2)-V(0)]", scope.getSubOfName("Y1").getValue().toString());
        variables.finish();

        run(activity, R.string.Run_and_Show_All);
        String data = scope.getSubOfName("Data").getValue().toString();
        // Each Data line ends with the Y1 value, so a first line ending in 2.5 shows the scope
        // sampled the divider output.
        assertTrue(data.split("\n")[0].endsWith(", 2.5"));
        activity.getPreferencesButton().performClick();
        pick("Data");
        ViewTextActivity view = Robolectric.buildActivity(ViewTextActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNotNull(StartTest.find(view.getWindow().getDecorView(), TextView.class, tv -> tv.getText().toString().equals(data)));

        touch(Glob.circuit.getCircuitElements().get(3).getMainCanvas());  // the second resistor to the back: nodes renumbered
        button(activity, activity.getString(R.string.Send_to_Back));
        // After renumbering, the stored formula names the old node, so the scope is flagged
        // invalid and the next run asks to repair it; after repair Y1 reads node 1.
        assertFalse(Glob.circuit.oscilloscopesAreValid());
        activity.getPlayButton().performClick();
        pick(activity.getString(R.string.Run_and_Show_All));
        AlertDialog repair = (AlertDialog) ShadowDialog.getLatestDialog();
        repair.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.Success), ShadowToast.getTextOfLatestToast());
        assertEquals("[V(1)-V(0)]", scope.getSubOfName("Y1").getValue().toString());
        assertTrue(Glob.circuit.oscilloscopesAreValid());
    }

    @Test
    public void j12ErrorsReachTheLogsAndARunRestartsWithOutputData() throws Exception {
        MainActivity activity = divider();
        named("VDC").getSubOfName("Voltage").setValue("");      // "E0" is no value: the simulator fails
        activity.getPlayButton().performClick();
        pick(activity.getString(R.string.Run_and_Show_All));
        // Only the plot flag is awaited, because this run is expected to fail rather than produce
        // output.
        waitFor(() -> !Glob.plot);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.Simulation_error)));
        String error = null;
        // Matching rror catches both Error and error; the first such line is kept so it can be
        // found in the log view later.
        for (String line : Glob.spiceOutput.toString().split("\n")) if (error == null && line.contains("rror")) error = line.trim();
        assertNotNull(error);

        named("VDC").getSubOfName("Voltage").setValue("10");
        run(activity, R.string.Run_and_Show_All);
        // With 10 V the divider gives 10 / 2 = 5 V.
        assertEquals(5f, named("Voltmeter").getSubOfName("pin-1-2-voltmeter-Vdiff").getOutValue(), 1e-3f);
        // Each expected text is paired by index with the menu item clicked from items, and each
        // opens a ViewTextActivity that must contain it.
        String[] expected = {"MainActivity: " + error, "ngspice", "time [s], V(2)-V(0)  [V]\n0.0, 4.99"};
        int[] items = {21, 22, 24};
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            ViewTextActivity view = Robolectric.buildActivity(ViewTextActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            String want = expected[i];
            assertNotNull(want, StartTest.find(view.getWindow().getDecorView(), TextView.class, tv -> tv.getText().toString().contains(want)));
        }
    }

    // ---- rules ----

    @Test
    public void netlistHasALinePerElementKindWithProbesModelsSubcircuitsAndTheAnalysis() throws Exception {
        MainActivity activity = divider();
        place(activity, "Diode", 1500, 400);
        place(activity, "NPN", 1900, 400);
        Glob.settings.getSubOfName("Main").setAnalysis("AC");
        // Pins get their own ptN nodes, tied to circuit nodes by zero-volt sources such as
        // Vpterm91 between node 1 and pt1, while meters connect to plain node numbers.
        Glob.circuit.createNetlist(Glob.NETLISTFILE);
        String net = new String(java.nio.file.Files.readAllBytes(new File(Glob.ROOT_DIRECTORY, Glob.NETLISTFILE).toPath()), StandardCharsets.UTF_8);
        assertTrue(net, net.contains("\nV1 pt1 pt2 DC 5E0\n"));
        assertTrue(net.contains("\nVpterm91 1 pt1 0\n"));
        assertTrue(net.contains("\nR1 pt3 pt4 1E3\n"));
        assertTrue(net.contains("\nXP1 2 0 VOLTMETER\n"));
        assertTrue(net.contains(".subckt VOLTMETER 1 2\n"));
        // Regexes stand in for pin nodes whose numbers depend on placement order, and each
        // semiconductor must bring its own .model line.
        assertTrue(net.matches("(?s).*\nD1 pt\\d+ pt\\d+ 1N4001\n.*") && net.contains(".model 1N4001 D("));
        assertTrue(net.matches("(?s).*\nQ1 pt\\d+ pt\\d+ pt\\d+ 2N2222\n.*") && net.contains(".model 2N2222 NPN("));
        assertTrue(net.contains("\n.ac DEC 10 1 1E6\n"));

        Glob.settings.getSubOfName("Main").setAnalysis("Transient");
        Glob.circuit.createNetlist(Glob.NETLISTFILE);
        net = new String(java.nio.file.Files.readAllBytes(new File(Glob.ROOT_DIRECTORY, Glob.NETLISTFILE).toPath()), StandardCharsets.UTF_8);
        // The transient line asks for a 20 µs step up to 0.01 s, the 10 ms window that the RC and
        // continuous tests rely on.
        assertTrue(net, net.contains("\n.tran 2.0E-5 0.01 0.0 2.0E-5\n"));
    }

    @Test
    public void nodesJoinPinsByWiresAndJunctionsWithGroundZero() {
        divider();
        Elem vdc = named("VDC");
        Elem meter = named("Voltmeter");
        // Ground is node 0, the source top is node 1, and the junction between the resistors,
        // shared by the meter's first pin, is node 2.
        assertEquals(1, vdc.getPinArray()[0].getNodeNr());
        assertEquals(0, vdc.getPinArray()[1].getNodeNr());
        assertEquals(2, meter.getPinArray()[0].getNodeNr());
        assertEquals(0, meter.getPinArray()[1].getNodeNr());
        // The source pin also carries a nonzero VdcNr, separate from its node number.
        assertNotEquals(0, vdc.getPinArray()[0].getVdcNr());
    }

    /**
     * Writes the ASCII header and then, when values are given, each double as 8 little-endian
     * bytes in the given order.
     */
    private static File raw(String text, double[] values) throws Exception {
        File file = File.createTempFile("raw", ".tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            if (values != null) {
                ByteBuffer b = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
                for (double d : values) b.putDouble(d);
                out.write(b.array());
            }
        }
        return file;
    }

    @Test
    public void rawFilesAreReadRealBinaryAndComplexAsciiWithSpice3Names() throws Exception {
        PlotData real = Circuit.readRawFile(raw("Title: t\nPlotname: Transient Analysis\nFlags: real\nNo. Variables: 3\nNo. Points: 2\n"
                + "Variables:\n\t0\ttime\ttime\n\t1\tv(3)\tvoltage\n\t2\ti(vpterm91)\tcurrent\nBinary:\n", new double[]{0, 1, 2e-3, 1e-3, 4, -1e-3}));
        assertEquals(3, real.varCount);
        assertEquals(2, real.pointCount);
        assertEquals("V(3)", real.varNames[1]);
        assertEquals("vpterm91#branch", real.varNames[2]);
        assertEquals("A", real.varUnits[2]);
        assertEquals(4f, real.data[1][1], 0f);
        assertEquals(-1e-3f, real.data[2][1], 0f);

        // ASCII complex values come as real,imag pairs: v(2) = 0 − 2j has magnitude 2 and phase
        // −90 degrees.
        PlotData ac = Circuit.readRawFile(raw("Title: t\nPlotname: AC Analysis\nFlags: complex\nNo. Variables: 2\nNo. Points: 1\n"
                + "Variables:\n\t0\tfrequency\tfrequency\n\t1\tv(2)\tvoltage\nValues:\n 0\t1.000000e+02,0.000000e+00\n\t0.0,-2.0\n", null));
        assertEquals("Hz", ac.varUnits[0]);
        assertEquals(100f, ac.data[0][0], 0f);
        assertEquals(-2f, ac.dataImag[1][0], 0f);
        assertEquals(2f, ac.dataMagn[1][0], 0f);
        assertEquals(-90f, ac.dataPhase[1][0], 1e-4f);
        assertEquals(Glob.COMPLEX, Glob.rawReadFlags);

        // A missing file gives null rather than an exception.
        assertNull(Circuit.readRawFile(new File(Glob.ROOT_DIRECTORY, "none")));
        // spiceName upper-cases node voltages, lower-cases branch currents and leaves time as it
        // is.
        assertEquals("V(x1.4)", Circuit.spiceName("v(x1.4)"));
        assertEquals("v1#branch", Circuit.spiceName("V1#branch"));
        assertEquals("time", Circuit.spiceName("time"));
    }

    @Test
    public void continuousTransientWindowsFollowEachOtherFromThePreservedVoltages() throws Exception {
        // With this preference each continuous window starts from the last voltages, which are
        // written into the netlist as .ic lines.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Preserve voltages", "yes").commit();
        MainActivity activity = divider();
        activity.getPlayButton().performClick();
        pick(activity.getString(R.string.Run));
        // spiceTimer above 2 means at least a second window ran, so the output starts at 10 ms or
        // later.
        waitFor(() -> Glob.spiceTimer > 2);
        activity.stopSimulation();
        assertTrue(Glob.pdataOut.data[0][0] >= 10e-3f);          // a later window: 10 ms and on
        String net = new String(java.nio.file.Files.readAllBytes(new File(Glob.ROOT_DIRECTORY, Glob.NETLISTFILE).toPath()), StandardCharsets.UTF_8);
        // Node 1 starts at the source's 5 V and node 2 at the divider output of about 2.5 V.
        assertTrue(net, net.contains("\n.ic v(1)=5.0\n") && net.contains("\n.ic v(2)=2.49"));
        assertEquals(2.5f, named("Voltmeter").getSubOfName("pin-1-2-voltmeter-Vdiff").getOutValue(), 1e-3f);
    }

    @Test
    public void meterAveragingHoldsAConstantReadingAndTheScopeBoundsFitItsBitmap() throws Exception {
        MainActivity activity = divider();
        run(activity, R.string.Run_and_Show_All);
        Elem meter = named("Voltmeter");
        meter.getSubOfName("Mode").setValue("Mean");
        meter.getSubOfName("Averaging").setValue("3");
        java.util.List<String> shown = new java.util.ArrayList<>();
        // A Canvas subclass that only records texts ending in V, so the meter's shown readings can
        // be collected without real drawing.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                if (text.endsWith("V")) shown.add(text);
            }
        };
        // Each pass flags new effects and draws, feeding the Mean averaging over 3 samples; a
        // constant input must show 2.5 V every time, and at least 4 of the 5 passes must show a
        // reading.
        for (int i = 0; i < 5; i++) {
            meter.setNewEffects(true);
            meter.showEffects(canvas);
        }
        assertEquals(java.util.Collections.nCopies(shown.size(), "2.5 V"), shown);
        assertTrue(shown.size() >= 4);

        Elem scope = misc(activity, "Oscilloscope", 600, 1300);
        scope.getSubOfName("Width").setValue("100");
        // The bitmap is built for Width 100 before painting, and the scope's bounds at scale 1
        // must span exactly the bitmap width.
        scope.createOscilloscopeBitmap();
        scope.processAndPaintSubelements(null, false, true, true);
        Pos min = new Pos(), max = new Pos();
        scope.getBounds(min, max, 1, false);
        assertEquals(scope.getPictureBitmap().getWidth(), max.x - min.x);
    }
}

