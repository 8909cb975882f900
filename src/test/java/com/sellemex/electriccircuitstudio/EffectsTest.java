/*
 * Builds small circuits through MainActivity, runs ngspice and checks what each element draws from
 * the results. The effects helper records an element's drawing calls instead of painting them, so
 * tests compare plain string lists, and column reads the last computed point of a named ngspice
 * vector from Glob.pdataOut. Each test places elements and wires, runs, and only then inspects
 * effects and indicator values.
 */
package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.sellemex.electriccircuitstudio.SimulationTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: the effects drawn from ngspice's results — LED and lamp light, Ammeter and Ohmmeter
 * readouts, logic states, the 7-segment digit, current and voltage-drop indicators.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

    /** What the element's effects draw: texts, rectangles by their corner, circles. */
    static List<String> effects(Elem el) {
        List<String> out = new ArrayList<>();
        // The overrides record instead of drawing: each text adds itself, each rectangle adds its
        // left and top corner truncated to ints, and each circle adds "circle"; no other draw call
        // is recorded. The 10 by 10 bitmap only gives the canvas a target and is never read.
        el.showEffects(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { out.add(t); }
            @Override public void drawRect(float l, float t, float r, float b, Paint p) { out.add((int) l + "," + (int) t); }
            @Override public void drawCircle(float x, float y, float r, Paint p) { out.add("circle"); }
        });
        return out;
    }

    static float column(String name) {
        PlotData pd = Glob.pdataOut;
        // Returns the value at the last point, index pointCount - 1, of the first variable with
        // exactly this name; an unknown name fails the test with the name as its message.
        for (int i = 0; i < pd.varCount; i++) if (pd.varNames[i].equals(name)) return pd.data[i][pd.pointCount - 1];
        throw new AssertionError(name);
    }

    static Elem nth(String name, int n) {
        // n counts down on each element whose name matches, so n = 0 gives the first match and n =
        // 1 the second; with fewer matches the result is null.
        for (Elem el : Glob.circuit.getCircuitElements()) if (el.getName().equals(name) && n-- == 0) return el;
        return null;
    }

    /** A custom element from the IC menu with its symbol and subcircuit. */
    static Elem custom(MainActivity a, String name, int x, int y, String symbol, String subcircuit) {
        // Opens the IC menu, picks the named entry and taps the page at x, y to place it; last()
        // is then the new element, whose symbol and subcircuit subs are overwritten.
        CustomTest.tap(a, R.drawable.ic_elem_ic);
        CustomTest.choose(name);
        tap(x, y);
        Elem el = last();
        el.getSubOfType("symbol").setValue(symbol);
        el.getSubOfType("subcircuit").setValue(subcircuit);
        return el;
    }

    @Test
    public void firstEyePressShowsTheLabelsAndTheAmmeterKeepsItsReading() throws Exception {
        MainActivity a = start();
        place(a, "Gnd", 200, 600);                       // 5 V, Ammeter, 1 kOhm
        place(a, "VDC", 200, 400);
        Elem ammeter = misc(a, "Ammeter", 600, 200);
        wire(a, 200, 200, 400, 200);
        Elem r = place(a, "Resistor", 1000, 200);
        wire(a, 1200, 200, 1200, 600);
        wire(a, 1200, 600, 200, 600);
        button(a, a.getString(R.string.Select));          // an empty rectangle: nothing selected
        tap(1600, 1000);
        tap(1800, 1200);
        assertTrue(Glob.circuit.getSelectedElements().isEmpty());
        // With nothing selected, the button is expected to switch on the resistor's current label.
        button(a, a.getString(R.string.Show_V_or_I));
        assertEquals("yes", r.getSubOfName("pin-1-R-I").getShowText().toString());
        run(a, R.string.Run_and_Show_All);
        // 5 V across 1 kOhm gives 5 mA, and the ammeter's label holds that text after the run.
        assertEquals("5 mA", ammeter.getSubOfName("pin-1-ammeter-I").getTextItem().getText());
    }

    @Test
    public void ledLightsWhenNgspiceEndsBeforeTheScreenDraws() throws Exception {
        MainActivity a = start();
        place(a, "Gnd", 200, 600);                       // 5 V, 1 kOhm, LED
        place(a, "VDC", 200, 400);
        place(a, "Resistor", 500, 200);
        wire(a, 200, 200, 300, 200);
        Elem led = place(a, "LED diode", 1000, 400);
        wire(a, 700, 200, 1000, 200);
        wire(a, 1000, 600, 200, 600);
        run(a, R.string.Run_and_Show_All);               // the screen draws first after ngspice ends
        // After the run the LED draws one circle, its light, and nothing else.
        assertEquals(Arrays.asList("circle"), effects(led));
    }

    @Test
    public void everyEffectShowsWhatNgspiceComputed() throws Exception {
        // Committed before start so the activity reads it; the custom inverter and LED below are
        // expected to show effects only because of this preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Automatic IC effects", "yes").commit();
        MainActivity a = start();
        place(a, "Gnd", 200, 600);                       // 5 V, 1 kOhm, LED
        place(a, "VDC", 200, 400);
        Elem r1 = place(a, "Resistor", 500, 200);
        wire(a, 200, 200, 300, 200);
        Elem led = place(a, "LED diode", 1000, 400);
        wire(a, 700, 200, 1000, 200);
        wire(a, 1000, 600, 200, 600);
        place(a, "Gnd", 200, 1400);                      // 5 V, Ammeter, Lamp (24 Ohm)
        place(a, "VDC", 200, 1200);
        Elem ammeter = misc(a, "Ammeter", 600, 1000);
        wire(a, 200, 1000, 400, 1000);
        Elem lamp = misc(a, "Lamp", 1200, 1000);
        wire(a, 800, 1000, 1000, 1000);
        wire(a, 1400, 1000, 1400, 1400);
        wire(a, 1400, 1400, 200, 1400);
        Elem ohmmeter = misc(a, "Ohmmeter", 600, 1800);  // Ohmmeter across 1 kOhm
        place(a, "Resistor", 600, 2200);
        wire(a, 400, 1800, 400, 2200);
        wire(a, 800, 1800, 800, 2200);
        place(a, "Gnd", 400, 2200);
        place(a, "Gnd", 2200, 600);                      // NOT gate, input high
        place(a, "VDC", 2200, 400);
        Elem not = place(a, "NOT gate", 2600, 200);
        wire(a, 2200, 200, 2400, 200);
        place(a, "Gnd", 2200, 2000);                     // AND gate, both inputs high
        place(a, "VDC", 2200, 1800);
        Elem and = place(a, "AND gate", 2600, 1800);
        wire(a, 2200, 1600, 2400, 1700);
        wire(a, 2400, 1700, 2400, 1900);
        place(a, "Gnd", 2000, 1200);                     // decoder input B high: digit 2
        place(a, "VDC", 2000, 1000);
        misc(a, "7-segment decoder", 2600, 1000);
        wire(a, 2000, 800, 2300, 800);
        Elem display = misc(a, "7-segment display", 3400, 1000);
        // Seven wires, at y = 700, 800 up to 1300, join the decoder's outputs to the display's
        // inputs.
        for (int y = 700; y <= 1300; y += 100) wire(a, 2900, y, 3050, y);
        place(a, "Gnd", 3750, 1000);
        place(a, "Gnd", 2200, 3000);                     // custom ICs: an inverter, input high,
        place(a, "VDC", 2200, 2800);
        // The subcircuit drives 5 V out when its input is at most 2.5 V and 0 V otherwise; with 5
        // V in, the output is 0 and shows as L.
        Elem inverter = custom(a, "Custom 2-pin", 2600, 2600, "Inverter-sym",
                ".subckt inv 1 2\nRin 1 0 1E6\nB1 o 0 V = (V(1) <= 2.5) ? 5 : 0\nRo o 2 50\n.ends");
        wire(a, 2200, 2600, 2400, 2600);
        place(a, "Gnd", 200, 3000);                      // and an LED after 1 kOhm
        place(a, "VDC", 200, 2800);
        place(a, "Resistor", 500, 2600);
        wire(a, 200, 2600, 300, 2600);
        Elem small = custom(a, "Custom 2-pin 3", 900, 2600, "LED-small-sym",
                ".subckt led 1 2\nD1 1 2 DL\n.model DL D(IS=1E-20 N=1.6)\n.ends");
        wire(a, 700, 2600, 800, 2600);
        wire(a, 1000, 2600, 1000, 3000);
        wire(a, 1000, 3000, 200, 3000);
        // Touching an element's canvas selects it, then the eye button turns on its current label
        // and arrow.
        for (Elem el : new Elem[]{r1, lamp}) {            // the eye: current arrows of R1 and the lamp
            touch(el.getMainCanvas());
            button(a, a.getString(R.string.Show_V_or_I));
        }
        // Opens the drop label's properties and clicks the row holding the Show indicator
        // checkbox, two parents above the box, to switch the arrow on.
        Sub drop = r1.getSubOfName("pin-1-2-R-Vdiff");   // R1's voltage-drop arrow
        touch(drop.getMainCanvas());
        a.getPreferencesButton().performClick();
        shadowOf(getMainLooper()).idle();
        SubEditDialog dialog = (SubEditDialog) a.getSupportFragmentManager().findFragmentByTag("Label properties");
        ((android.view.View) StartTest.find(dialog.getDialog().getWindow().getDecorView(), CheckBox.class,
                c -> "Show indicator".equals(c.getTag())).getParent().getParent()).performClick();
        dialog.dismiss();

        a.getPlayButton().performClick();
        pick(a.getString(R.string.Run_and_Show_All));
        // Drawing every element while the run is still going must not fail; the recorded lists are
        // thrown away.
        for (Elem el : Glob.circuit.getCircuitElements()) effects(el);   // the screen draws while ngspice runs
        // Plot data present and the plot flag cleared mark the end of the run.
        waitFor(() -> Glob.pdataOut != null && !Glob.plot);

        // The LED's current is the branch column whose name is built from the Vdc number of the
        // LED's first pin.
        float iLed = column(String.format("vpterm9%d#branch", led.getPinArray()[0].getVdcNr()));
        // 5 V across the 24 Ohm lamp: 5 / 24 is about 0.2083 A, which the ammeter prints as 208
        // mA.
        float iLamp = 5f / 24;
        assertEquals(Arrays.asList("circle"), effects(led));
        assertEquals(iLed, led.getOutputNumber(), 0f);
        // 5 V through 1 kOhm and the LED is expected to give between 2.5 and 3.5 mA.
        assertEquals(3e-3f, iLed, 0.5e-3f);
        assertEquals(Arrays.asList("circle"), effects(lamp));
        assertEquals(iLamp, lamp.getOutputNumber(), 1e-4f);
        assertTrue(effects(ammeter).contains("208 mA"));
        assertTrue(effects(ohmmeter).contains("1 k\u03A9"));
        // Gates draw a circle and their output state: NOT of a high input is L, AND of two high
        // inputs is H, and the custom inverter with 5 V in is L.
        assertEquals(Arrays.asList("circle", "L"), effects(not));
        assertEquals(Arrays.asList("circle", "H"), effects(and));
        assertEquals(Arrays.asList("circle", "L"), effects(inverter));
        assertEquals(Arrays.asList("circle"), effects(small));
        assertEquals(column(String.format("vpterm9%d#branch", small.getPinArray()[0].getVdcNr())), small.getOutputNumber(), 0f);
        assertEquals(3e-3f, small.getOutputNumber(), 0.5e-3f);
        // Five rectangles, one per lit segment of digit 2, each recorded by its top-left corner
        // and in this order.
        assertEquals(Arrays.asList("-70,-220", "70,-170", "-70,180", "-110,30", "-70,-20"), effects(display)); // a b d e g

        // R1's arrow is its current divided by the lamp's, the largest current shown, whose own
        // arrow is therefore 1: about 3 mA / 208 mA, near 0.014.
        assertEquals(iLed / iLamp, r1.getSubOfName("pin-1-R-I").getIndicatorValue(), 1e-3f);
        assertEquals(1f, lamp.getSubOfName("pin-1-V-I").getIndicatorValue(), 1e-4f);
        // The drop arrow is R1's voltage drop, 5 V minus node V(2), as a fraction of 5 V.
        assertEquals((5 - column("V(2)")) / 5, drop.getIndicatorValue(), 1e-3f);
    }
}
