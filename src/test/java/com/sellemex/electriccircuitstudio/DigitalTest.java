/*
 * Builds a circuit in MainActivity with an inverter subcircuit inside a custom element, its input
 * grounded and a voltmeter on its output, then switches the element's Digital technology and
 * checks both the netlist and the measured voltage. The helper choose carries each pick from the
 * InsertModelActivity list back to MainActivity, runs the simulation and returns the netlist
 * written to disk, so each check after it reads a fresh run. Because the input sits at ground, the
 * output stays high, and the reading depends only on the chosen family.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21 with the simulation: a Digital technology chosen for a custom element drives its gates in ngspice. */
@RunWith(RobolectricTestRunner.class)
public class DigitalTest {

    /** Chooses the Digital technology row of the given name for the selected custom element and runs. */
    private static String choose(MainActivity a, String family) throws Exception {
        // The popup request is kept so that deliver can hand the model activity's result back to
        // the same request.
        Intent request = CustomTest.popupItem(a, "Digital technology");
        InsertModelActivity models = CustomTest.open(InsertModelActivity.class, request);
        ListView rows = StartTest.find(CustomTest.root(models), ListView.class, x -> true);
        // The row is found by its family name, and the click lands on that row's value view, the
        // part of the row that makes the choice.
        rows.getAdapter().getView(CustomTest.row(rows, family), null, rows).findViewById(R.id.listViewValueModel).performClick();
        CustomTest.deliver(a, request, models);
        SimulationTest.run(a, R.string.Run_and_Show_All);
        // The netlist is read after the run, so it reflects the technology that was just
        // delivered.
        return new String(Files.readAllBytes(new File(Glob.ROOT_DIRECTORY, Glob.NETLISTFILE).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void chosenFamilyDrivesTheGateOfTheSubcircuit() throws Exception {
        MainActivity a = SimulationTest.start();
        SimulationTest.place(a, "Gnd", 200, 600);
        SimulationTest.place(a, "VDC", 200, 400);
        CustomTest.tap(a, R.drawable.ic_elem_ic);
        CustomTest.choose("Custom element");
        SimulationTest.tap(900, 200);
        Elem custom = SimulationTest.last();
        SimulationTest.wire(a, 700, 200, 700, 600);          // the inverter's input to ground
        SimulationTest.wire(a, 700, 600, 200, 600);
        SimulationTest.misc(a, "Voltmeter", 1300, 400);      // its output against ground
        SimulationTest.wire(a, 1100, 200, 1100, 400);
        SimulationTest.wire(a, 1500, 400, 1500, 600);
        SimulationTest.wire(a, 1500, 600, 700, 600);
        SimulationTest.touch(custom.getMainCanvas());

        Intent request = CustomTest.popupItem(a, "Subcircuit");
        SetCustomActivity sub = CustomTest.open(SetCustomActivity.class, request);
        // A one-line subcircuit maps pins 1 and 2 onto a single NOT gate, so the chosen family
        // decides the only gate model in the netlist.
        StartTest.find(CustomTest.root(sub), EditText.class, x -> true).setText(".subckt inv 1 2\nX1 1 2 NOT\n.ends");
        CustomTest.click(sub, sub.getString(R.string.Set_subcircuit));
        CustomTest.deliver(a, request, sub);

        SetCustomActivity editor = CustomTest.open(SetCustomActivity.class, CustomTest.popupItem(a, "Edit"));
        // The assertion below shows that adding a gate in the editor leaves the element's
        // digitalTechnology parameter at 74LS, the starting point before the first switch.
        CustomTest.tap(editor, R.drawable.ic_elem_nand);
        editor.finish();
        assertEquals("74LS", custom.getCustomParameterByType("digitalTechnology", "value"));

        // The voltmeter's reading sub is fetched once; the checks after each run read the same
        // object again.
        Sub reading = SimulationTest.named("Voltmeter").getSubOfName("pin-1-2-voltmeter-Vdiff");
        String net = choose(a, "74HC");
        assertEquals("74HC", custom.getCustomParameterByType("digitalTechnology", "value"));
        assertTrue(net, net.contains("* 74HC NOT (code model)"));
        assertEquals(5f, reading.getOutValue(), 1e-3f);

        net = choose(a, "74LS");
        // Switching back must replace the 74HC model entirely, so no 74HC text may remain anywhere
        // in the netlist.
        assertTrue(net, net.contains("* 74LS NOT (code model)") && !net.contains("74HC"));
        assertEquals(3.4f, reading.getOutValue(), 1e-3f);
    }
}
