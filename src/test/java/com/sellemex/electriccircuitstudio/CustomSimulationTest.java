/*
 * Builds small circuits through the real UI, runs the simulation, and checks the ngspice netlist
 * file and the voltmeter reading against hand-computed values. source() lays down a common supply
 * and resistor, and each test adds a custom element or a diode on top of it. Actions go through
 * the helpers in SimulationTest, CustomTest and StartTest, which share the global circuit in Glob.
 * netlist() always reads the file written by the latest run, so it must be called after
 * SimulationTest.run.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 and J21 with the simulation: a custom element's subcircuit and parameter, and chosen models, in ngspice runs. */
@RunWith(RobolectricTestRunner.class)
public class CustomSimulationTest {

    /** Ground, a 5 V source and a 1 kOhm resistor whose free end is at (700 200). */
    private static MainActivity source() {
        MainActivity a = SimulationTest.start();
        SimulationTest.place(a, "Gnd", 200, 600);
        SimulationTest.place(a, "VDC", 200, 400);
        SimulationTest.place(a, "Resistor", 500, 200);
        // The resistor placed at x 500 spans 300 to 700, so this wire joins the source's upper
        // terminal at (200 200) to the resistor's left end.
        SimulationTest.wire(a, 200, 200, 300, 200);
        return a;
    }

    private static String netlist() throws Exception {
        // The file is reread on every call, so a second run in the same test replaces what the
        // earlier assertions saw.
        return new String(Files.readAllBytes(new File(Glob.ROOT_DIRECTORY, Glob.NETLISTFILE).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void customElementSubcircuitAndParameterAreSimulated() throws Exception {
        MainActivity a = source();
        // The custom element comes from the popup behind the IC bar button and is placed by the
        // tap at (900 200); the wires below show its pins at x 700 and 1100.
        CustomTest.tap(a, R.drawable.ic_elem_ic);
        CustomTest.choose("Custom element");
        SimulationTest.tap(900, 200);
        Elem custom = SimulationTest.last();
        // These two wires close the loop from the element's right pin back to ground at (200 600),
        // so the resistor and the custom element form a divider across the 5 V source.
        SimulationTest.wire(a, 1100, 200, 1100, 600);
        SimulationTest.wire(a, 1100, 600, 200, 600);
        // The voltmeter centred at (900 0) has its leads at x 700 and 1100, and the two wires drop
        // them onto the custom element's pins.
        SimulationTest.misc(a, "Voltmeter", 900, 0);
        SimulationTest.wire(a, 700, 0, 700, 200);
        SimulationTest.wire(a, 1100, 0, 1100, 200);
        // Touching the element selects it, which popupItem needs, because the parameter popup acts
        // on the selected element.
        SimulationTest.touch(custom.getMainCanvas());

        Intent request = CustomTest.popupItem(a, "Subcircuit");
        SetCustomActivity sub = CustomTest.open(SetCustomActivity.class, request);
        // The editor has a single EditText, so the first match is the subcircuit text.
        StartTest.find(CustomTest.root(sub), EditText.class, x -> true).setText(".subckt lower 1 2\nR1 1 2 1k\n.ends");
        CustomTest.click(sub, sub.getString(R.string.Set_subcircuit));
        CustomTest.deliver(a, request, sub);

        // a parameter whose text names the subcircuit line R1
        SetCustomActivity editor = CustomTest.open(SetCustomActivity.class, CustomTest.popupItem(a, "Edit"));
        // The "P" button adds a parameter called "Parameter name"; clicking its row opens that
        // parameter's own rows, and the list is rebuilt, so it is looked up again before "text" is
        // clicked.
        StartTest.find(CustomTest.root(editor), Button.class, b -> b.getText().toString().equals("P")).performClick();
        ListView rows = StartTest.find(CustomTest.root(editor), ListView.class, x -> true);
        shadowOf(rows).performItemClick(CustomTest.row(rows, "Parameter name"));
        rows = StartTest.find(CustomTest.root(editor), ListView.class, x -> true);
        shadowOf(rows).performItemClick(CustomTest.row(rows, "text"));
        CustomTest.typeAndConfirm("R1");
        // No result is delivered: the editor's changes are already on the element, so finishing is
        // enough.
        editor.finish();

        // its value, typed on the page, goes into the line R1
        a.getPreferencesButton().performClick();
        SimulationTest.pick("Parameter name");
        TextView hint = StartTest.find(CustomTest.root(a), TextView.class, t -> t.getText().toString().startsWith("<-") && t.isShown());
        ((View) hint.getParent()).performClick();
        // Idling commits the fragment transaction; without it findFragmentByTag returns nothing
        // yet.
        shadowOf(getMainLooper()).idle();
        AlertDialog text = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Text Dialog Tag")).getDialog();
        StartTest.find(text.getWindow().getDecorView(), EditText.class, e -> true).setText("3000");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The typed 3000 replaces the last value of the line R1, so "R1 1 2 1k" becomes "R1 1 2
        // 3000E0", and the rest of the subcircuit stays as typed.
        assertEquals(".subckt lower 1 2\nR1 1 2 3000E0\n.ends", custom.getSubOfType("subcircuit").getValue().toString());

        SimulationTest.run(a, R.string.Run_and_Show_All);
        String net = netlist();
        // The instance XU1 sits between node 2 and ground, and its subcircuit is written under the
        // name lower with the instance name appended, with the parameter value already in place.
        assertTrue(net, net.contains("\nXU1 2 0 lower_XU1\n") && net.contains("\n.subckt lower_XU1 1 2\nR1 1 2 3000E0\n.ends\n"));
        // The divider puts 5 × 3000 / (1000 + 3000) = 3.75 V across the custom element, which is
        // what the voltmeter reads.
        assertEquals(5 * 3000 / 4000f, SimulationTest.named("Voltmeter").getSubOfName("pin-1-2-voltmeter-Vdiff").getOutValue(), 1e-3f);
    }

    /** The diode voltage of a 5 V source, a 1 kOhm resistor and a diode (IS, N, RS), solved by bisection on the current. */
    private static double diodeVoltage(double is, double n, double rs) {
        // vt is the thermal voltage kT/q from the Boltzmann constant and the elementary charge at
        // 300.15 K, about 25.9 mV; the current is bracketed between 0 and 5 mA, the most the 1
        // kOhm resistor can pass from 5 V.
        double vt = 1.380649e-23 * 300.15 / 1.602176634e-19, lo = 0, hi = 5e-3;
        for (int k = 0; k < 100; k++) {
            double i = (lo + hi) / 2;
            // The loop residual falls as i rises: it is 5 at i = 0 and negative at 5 mA, so the
            // root stays between lo and hi. After 100 halvings the bracket is far narrower than a
            // double can resolve.
            if (5 - 1000 * i - n * vt * Math.log(i / is + 1) - rs * i > 0) lo = i; else hi = i;
        }
        // The result is the source minus the resistor drop, so it includes the RS drop inside the
        // diode, the same pair of nodes the voltmeter spans.
        return 5 - 1000 * lo;
    }

    /** Chooses the model row of the given name for the selected diode. */
    private static void chooseModel(MainActivity a, String name, String text) throws Exception {
        Intent request = CustomTest.popupItem(a, "Model");
        InsertModelActivity models = CustomTest.open(InsertModelActivity.class, request);
        // Tapping plus creates a user model named model1 with example text, and the row's command
        // view opens the menu whose Edit item lets the given text replace it.
        if (text != null) {                                  // a new user model, written by the user
            CustomTest.tap(models, R.drawable.ic_menu_plus);
            ListView rows = StartTest.find(CustomTest.root(models), ListView.class, x -> true);
            rows.getAdapter().getView(CustomTest.row(rows, name), null, rows).findViewById(R.id.listViewCommandModel).performClick();
            CustomTest.choose("Edit");
            StartTest.find(CustomTest.root(models), EditText.class, x -> true).setText(text);
            CustomTest.click(models, models.getString(R.string.OK));
        }
        // The row index is looked up again because adding a model rebuilds the list; clicking the
        // value view of the row picks that model and finishes the activity.
        ListView rows = StartTest.find(CustomTest.root(models), ListView.class, x -> true);
        rows.getAdapter().getView(CustomTest.row(rows, name), null, rows).findViewById(R.id.listViewValueModel).performClick();
        CustomTest.deliver(a, request, models);
        // Every choice is followed by a fresh run, so the caller's assertions always see the
        // netlist and reading for the model just chosen.
        SimulationTest.run(a, R.string.Run_and_Show_All);
    }

    @Test
    public void chosenSystemAndUserDiodeModelsAreSimulated() throws Exception {
        MainActivity a = source();
        // The diode runs from (900 200) down to (900 600); the wires tie its top to the resistor
        // and its bottom to ground.
        Elem diode = SimulationTest.place(a, "Diode", 900, 400);
        SimulationTest.wire(a, 700, 200, 900, 200);
        SimulationTest.wire(a, 900, 600, 200, 600);
        // The voltmeter's leads at x 900 and 1300 are wired to the diode's anode and to ground, so
        // the reading is the diode voltage.
        SimulationTest.misc(a, "Voltmeter", 1100, 0);
        SimulationTest.wire(a, 900, 0, 900, 200);
        SimulationTest.wire(a, 1300, 0, 1300, 600);
        SimulationTest.wire(a, 1300, 600, 900, 600);
        SimulationTest.touch(diode.getMainCanvas());
        Sub reading = SimulationTest.named("Voltmeter").getSubOfName("pin-1-2-voltmeter-Vdiff");

        chooseModel(a, "1N4148", null);                      // shipped: IS=2.52E-9 RS=0.568 N=1.752
        assertEquals("/1N4148", diode.getSubOfName("Model").getValue().toString());
        // The model value "/1N4148" becomes the netlist name "_1N4148", with the slash turned into
        // an underscore, followed by the model's parameters.
        assertTrue(netlist().contains("\n.model _1N4148 D(IS=2.52E-9 RS=0.568 N=1.752 "));
        // With IS 2.52e-9, N 1.752 and RS 0.568, the bisection gives the expected diode voltage,
        // within 1 mV of the simulated one.
        assertEquals(diodeVoltage(2.52e-9, 1.752, 0.568), reading.getOutValue(), 1e-3);

        chooseModel(a, "model1", ".model mine D (IS=1e-14 N=1)");
        assertEquals("/user/model1", diode.getSubOfName("Model").getValue().toString());
        // The user's text names the model "mine", but the netlist writes it under "_user_model1",
        // derived from the value "/user/model1", so the element's model reference always matches.
        assertTrue(netlist().contains("\n.model _user_model1 D (IS=1e-14 N=1)\n"));
        assertEquals(diodeVoltage(1e-14, 1, 0), reading.getOutValue(), 1e-3);
    }

    // ---- rule ----

    @Test
    public void customParameterIsTheLastValueOfItsOwnLine() throws Exception {
        MainActivity a = StartTest.start().get();
        Elem diagonal = CustomTest.place(a, R.drawable.ic_elem_ic, "Custom diagonal");
        // The symbol is set by hand, so the parameter popup is built from the element's subcircuit
        // text alone.
        diagonal.getSubOfType("symbol").setValue("Resistor-diagonal-sym");
        // The popup title joins the parameter name, its line name R and the value 1E3 shown as 1
        // kΩ.
        CustomTest.tap(a, R.drawable.ic_menu_preferences_delay);
        // the line "R 1 2 1E3" is followed by ".ends", which is not its value
        assertEquals("Resistance R 1 k\u03A9", CustomTest.item("Resistance").getTitle().toString());
    }
}
