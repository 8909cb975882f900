/*
 * Robolectric tests that drive the Calc Info list, the item screen and the book contents through
 * their real views and menus, then check the circuit that MainActivity loads. Each test starts
 * MainActivity with StartTest.start and builds the next activity from the intent the previous one
 * started. It idles the main looper so that posted work finishes before asserting. The helpers
 * find views under the decor view, read list rows while book files are still being copied in, and
 * reduce a loaded circuit to positions or node pairs.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 Calc Info and ResCalcShowActivity, J26 the book: contents, pages, paging, Home. */
@RunWith(RobolectricTestRunner.class)
public class CalcBookTest {

    private static View decor(Activity a) {
        // The decor view is the root for every view search, so views anywhere in the window are
        // reached.
        return a.getWindow().getDecorView();
    }

    private static ListView list(Activity a) {
        // The predicate accepts any ListView, so each screen is expected to show a single list.
        return StartTest.find(decor(a), ListView.class, l -> true);
    }

    /** The titles of the rows shown, waiting while OpenFileActivity still copies the book. */
    private static List<String> rows(Activity a) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // Makes up to 200 tries with 20 ms sleeps, about 4 s in all; it stops as soon as any row
        // appears and returns an empty list if none does.
        for (int wait = 0; wait < 200 && titles.isEmpty(); wait++) {
            // Runs pending main-thread work, such as posted adapter updates.
            shadowOf(getMainLooper()).idle();
            ListAdapter adapter = list(a).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) titles.add(adapter.getItem(i).toString());
            if (titles.isEmpty()) Thread.sleep(20);
        }
        return titles;
    }

    private static void tapRow(Activity a, String title) throws InterruptedException {
        // The title must be among the rows; rows also waits for them to load.
        int position = rows(a).indexOf(title);
        ListView list = list(a);
        // The row view comes from the adapter itself, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private static void pickCategory(Activity a, int position) {
        StartTest.find(decor(a), Spinner.class, s -> true).setSelection(position);
        // Idling runs the selection callbacks that setSelection posts.
        shadowOf(getMainLooper()).idle();
    }

    private static ResCalcActivity openCalcInfo(MainActivity main) {
        shadowOf(main).clickMenuItem(14);
        // The intent started by the menu item builds ResCalcActivity, and it is taken off the
        // queue so later checks see only newer starts.
        return Robolectric.buildActivity(ResCalcActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void write(File file, String text) throws IOException {
        // Overwrites the file; the writer is closed even if writing fails.
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private static String startedClass(Activity a) {
        // Takes the most recent started intent off the queue, so each call checks a new start.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Calc Info, the item's row, then its circuit file, which MainActivity opens on resume. */
    private static void openCalcCircuit(ActivityController<MainActivity> main, int item, String file)
            throws InterruptedException {
        ResCalcActivity calcInfo = openCalcInfo(main.get());
        String title = calcInfo.getString(item);
        tapRow(calcInfo, title);
        Intent show = shadowOf(calcInfo).getNextStartedActivity();
        // The list must pass the row's localized title as TYPE.
        assertEquals(title, show.getStringExtra("TYPE"));

        ResCalcShowActivity calc = Robolectric.buildActivity(ResCalcShowActivity.class, show).setup().get();
        // The clickable row is the TextView whose text is the file name itself.
        StartTest.find(decor(calc), TextView.class, t -> t.getText().toString().equals(file)).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(calc));
        // MainActivity loads the requested file when it resumes, so the pause and resume complete
        // the open.
        main.pause().resume();
    }

    /** Every element and label of the open circuit lies on the page (x, y >= 0). */
    private static void assertWhole(String file) {
        // min and max are refilled by each bounds call before they are read.
        Pos min = new Pos(), max = new Pos();
        for (Elem el : Glob.circuit.getCircuitElements()) {
            el.getAllCanvasesAbsBounds(min, max);
            assertTrue(file + " " + el.getName(), min.x >= 0 && min.y >= 0);
            el.getAllLabelsAbsBounds(min, max);
            // A box with min.x above max.x passes, so only elements that report a real label box
            // are checked.
            assertTrue(file + " " + el.getName() + " label", min.x > max.x || min.x >= 0 && min.y >= 0);
        }
    }

    /** Sorted node pairs of the circuit's resistors, capacitors and inductors, in file order. */
    private static List<String> nodePairs() {
        List<String> pairs = new ArrayList<>();
        for (Elem el : Glob.circuit.getCircuitElements()) {
            // Only two-pin parts are kept; other elements, such as wires and sources, add nothing.
            if (!List.of("Resistor", "Capacitor", "Inductor").contains(el.getName())) continue;
            int a = el.getPinArray()[0].getNodeNr(), b = el.getPinArray()[1].getNodeNr();
            // Sorting makes the pair independent of pin order: pins on nodes 3 and 0 give "0-3"
            // either way.
            pairs.add(Math.min(a, b) + "-" + Math.max(a, b));
        }
        return pairs;
    }

    @Test
    public void calculatorOpensItsCircuitInCalcModeAndHomeGoesBackToIt() throws Exception {
        ActivityController<MainActivity> main = StartTest.start();
        openCalcCircuit(main, R.string.Ohms_law, "Ohms_law.elst");

        // The Calc circuit is loaded from the calc directory in Calc mode and holds a source, a
        // resistor, ground and wires.
        assertEquals("Calc", Glob.mode);
        assertEquals(Glob.calcFileDirectory.toString(), Glob.circuit.getDirectory());
        assertEquals("Ohms_law.elst", Glob.circuit.getFilename());
        List<String> names = new ArrayList<>();
        for (Elem el : Glob.circuit.getCircuitElements()) names.add(el.getName());
        assertTrue(names.containsAll(List.of("VDC", "Resistor", "Gnd", "Wire")));

        // Home from MainActivity starts ResCalcShowActivity again, the screen the circuit was
        // opened from.
        shadowOf(main.get()).clickMenuItem(android.R.id.home);
        assertEquals(ResCalcShowActivity.class.getName(), startedClass(main.get()));
    }

    @Test
    public void bookPageOpensFromTheContentsStepsForwardAndBackAndHomeGoesBack() throws Exception {
        ActivityController<MainActivity> main = StartTest.start();
        MainActivity activity = main.get();
        // The intent started by this menu item is expected to open OpenFileActivity.
        shadowOf(activity).clickMenuItem(18);
        OpenFileActivity contents = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        tapRow(contents, "Ohm's law");
        assertEquals(MainActivity.class.getName(), startedClass(contents));
        main.pause().resume();
        assertEquals("Book", Glob.mode);
        assertEquals("booka_1.elst", Glob.circuit.getFilename());

        View decor = decor(activity);
        String next = activity.getString(R.string.Next_Page);
        String previous = activity.getString(R.string.Previous_Page);
        // The paging buttons are told apart only by their tooltip text.
        StartTest.find(decor, ImageButton.class, b -> next.contentEquals(b.getTooltipText())).performClick();
        assertEquals("booka_2.elst", Glob.circuit.getFilename());
        // After one step forward the page index is 1, so the first page counts as 0.
        assertEquals(1, Glob.currentBookPage);
        StartTest.find(decor, ImageButton.class, b -> previous.contentEquals(b.getTooltipText())).performClick();
        assertEquals("booka_1.elst", Glob.circuit.getFilename());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(OpenFileActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void bookListKeepsOnlyPageLinesAndIsCopiedAgainWhenItsRevisionDiffers() throws Exception {
        MainActivity main = StartTest.start().get();
        File booklist = new File(main.getFilesDir(), "booklist");
        // A list file whose first line is the current revision is kept as it is. Here it has one
        // page line, so there is one row and one entry in Glob.allBookFiles, without the revision
        // line.
        write(booklist, Glob.BOOK_REVISION + "\nbookc_1.elst|Only page\n");
        ResCalcActivity calcInfo = openCalcInfo(main);
        pickCategory(calcInfo, 4);
        assertEquals(List.of("Only page"), rows(calcInfo));
        assertArrayEquals(new String[] {"bookc_1.elst|Only page"}, Glob.allBookFiles);

        // With an older revision the full list is copied in again: six rows, and pages such as
        // booke_1.elst are present in the book directory.
        write(booklist, (Glob.BOOK_REVISION - 1) + "\nbookc_1.elst|Old page\n");
        calcInfo = openCalcInfo(main);
        pickCategory(calcInfo, 4);
        assertEquals(List.of("Ohm's law", "Power in a resistor", "Voltage divider", "LED with a series resistor",
                "A resistor (web page)", "A capacitor (web page)"), rows(calcInfo));
        assertTrue(new File(Glob.bookFileDirectory, "booke_1.elst").exists());
    }

    @Test
    public void categoriesAndSearchKeepOnlyTheirRows() throws Exception {
        MainActivity main = StartTest.start().get();
        ResCalcActivity calcInfo = openCalcInfo(main);
        pickCategory(calcInfo, 3);
        List<String> connectors = rows(calcInfo);
        assertEquals(24, connectors.size());
        assertTrue(connectors.contains("S-Video"));
        assertFalse(connectors.contains(calcInfo.getString(R.string.Ohms_law)));

        pickCategory(calcInfo, 0);
        ((TextView) StartTest.find(decor(calcInfo), android.widget.EditText.class, e -> true)).setText("^usb");
        // The query takes effect through the search button, which is found by its icon resource.
        StartTest.find(decor(calcInfo), ImageButton.class,
                b -> shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.ic_menu_search).performClick();
        assertEquals(List.of(calcInfo.getString(R.string.USB_Universal_Serial_Bus),
                calcInfo.getString(R.string.USB_specifications)), rows(calcInfo));

        shadowOf(main).clickMenuItem(18);
        OpenFileActivity contents = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Before a category is picked, all six book pages are listed.
        assertEquals(6, rows(contents).size());
        pickCategory(contents, 7);   // Diodes: the pages named booke*
        assertEquals(List.of("LED with a series resistor"), rows(contents));
    }

    @Test
    public void loadBackupConfirmedAfterTheScreenTurnsLoadsTheBackup() throws Exception {
        MainActivity main = StartTest.start().get();
        shadowOf(main).clickMenuItem(14);
        ActivityController<ResCalcActivity> calcInfo = Robolectric.buildActivity(ResCalcActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        File backup = new File(main.getFilesDir(), "Rescalc/custom.backup");
        backup.getParentFile().mkdirs();
        write(backup, "Ohm's law\n");
        // The menu item puts up the load confirmation before recreate, which stands for a turned
        // screen. The dialog fragment must survive it and still load the backup when confirmed.
        shadowOf(calcInfo.get()).clickMenuItem(3);
        ResCalcActivity turned = calcInfo.recreate().get();
        shadowOf(getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("Text Dialog Tag")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // After loading, the backup is unchanged and custom.txt holds the same text.
        assertEquals("Ohm's law", Glob.getStringFromFile(backup.getPath()));
        assertEquals("Ohm's law", Glob.getStringFromFile(new File(backup.getParentFile(), "custom.txt").getPath()));
    }

    @Test
    public void currentDividerOpensWholeAndItsBranchesShareTheChangedSourceCurrent() throws Exception {
        ActivityController<MainActivity> main = StartTest.start();
        openCalcCircuit(main, R.string.Current_divider, "Current_divider.elst");
        MainActivity a = main.get();
        assertWhole("Current_divider.elst");

        // Selecting the source, opening its preferences and the Voltage entry, then the row marked
        // "<-" brings up the text dialog that takes the new value, 12.
        SimulationTest.touch(SimulationTest.named("VDC").getMainCanvas());
        a.getPreferencesButton().performClick();
        SimulationTest.pick("Voltage");
        ((View) StartTest.find(decor(a), TextView.class, t -> t.getText().toString().startsWith("<-") && t.isShown())
                .getParent()).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog text = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Text Dialog Tag")).getDialog();
        StartTest.find(text.getWindow().getDecorView(), EditText.class, e -> true).setText("12");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Elem r1 = EffectsTest.nth("Resistor", 0), r2 = EffectsTest.nth("Resistor", 1);
        for (Elem r : new Elem[]{r1, r2}) {                    // the eye shows each branch current
            SimulationTest.touch(r.getMainCanvas());
            SimulationTest.button(a, a.getString(R.string.Show_V_or_I));
        }
        SimulationTest.run(a, R.string.Run_and_Show_All);
        // Absolute values are compared, since the sign of a branch current depends on which pin
        // comes first.
        assertEquals(12e-3f, Math.abs(r1.getSubOfName("pin-1-R-I").getOutValue()), 1e-6f);
        assertEquals(6e-3f, Math.abs(r2.getSubOfName("pin-1-R-I").getOutValue()), 1e-6f);
    }

    @Test
    public void everyCalcAndBookCircuitLiesOnThePageAndIsWiredAsItsTitleSays() throws Exception {
        MainActivity main = StartTest.start().get();
        // Opening both lists first waits until their circuit files are present in the two
        // directories.
        rows(openCalcInfo(main));
        shadowOf(main).clickMenuItem(18);
        rows(Robolectric.buildActivity(OpenFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
        for (File dir : new File[]{Glob.calcFileDirectory, Glob.bookFileDirectory}) {
            // Pages named bookj* are not loaded;
            // uncachedWebPageOfflineShowsAToastAndStopsTheSpinner uses such a page as a web page
            // row.
            for (String file : dir.list((d, name) -> name.endsWith(".elst") && !name.startsWith("bookj"))) {
                Glob.circuit.loadFileToCircuit(dir.toString(), file, true, false);
                assertWhole(file);
                List<String> pairs = nodePairs();
                switch (file) {
                    case "Current_divider.elst":
                    case "Parallel_RLC.elst":     // every part across the source
                        // Every part sits on one node pair that includes node 0: for the pairs
                        // 0-1, 0-1 and 0-1 the set has size 1.
                        assertEquals(1, new java.util.HashSet<>(pairs).size());
                        assertTrue(pairs.get(0).startsWith("0-"));
                        break;
                    case "Resistors_in_series_parallel.elst":
                    case "Series_parallel_circuit.elst":
                    case "Capacitors_in_series_parallel.elst":
                    case "Inductors_in_series_parallel.elst":
                    case "Y_%CE%94_transformation.elst":   // the last two in parallel, the one before in series
                        // With pairs ending 1-2, 0-2, 0-2, the last two match and touch node 0
                        // while the one before does not. substring(2) of "0-2" is "2", a node of
                        // "1-2", so that part is in series with the parallel pair.
                        int n = pairs.size();
                        assertEquals(pairs.get(n - 2), pairs.get(n - 1));
                        assertTrue(pairs.get(n - 1).startsWith("0-"));
                        assertFalse(pairs.get(n - 3).startsWith("0-"));
                        assertTrue(List.of(pairs.get(n - 3).split("-")).contains(pairs.get(n - 1).substring(2)));
                        break;
                }
            }
        }
    }

    @Test
    public void uncachedWebPageOfflineShowsAToastAndStopsTheSpinner() throws Exception {
        MainActivity main = StartTest.start().get();
        // A list of the current revision with a single bookj page, and no active network.
        write(new File(main.getFilesDir(), "booklist"), Glob.BOOK_REVISION + "\nbookj_1.elst|Web page\n");
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ResCalcActivity calcInfo = openCalcInfo(main);
        pickCategory(calcInfo, 4);
        tapRow(calcInfo, "Web page");
        assertEquals(calcInfo.getString(R.string.No_internet_connection_or_server_error), ShadowToast.getTextOfLatestToast());
        // The spinner is hidden again once the failure has been reported.
        assertEquals(View.INVISIBLE, StartTest.find(decor(calcInfo), ProgressBar.class, p -> true).getVisibility());
    }
}
