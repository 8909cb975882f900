/*
 * Robolectric tests of downloading components, web circuits, book pages and custom menu rows. They
 * run against a WebServer that serves the stubs/web directory and whose address is published in
 * the system property web.server. The downloads run on AsyncTask threads, so every check goes
 * through waitFor, which sleeps and idles the main looper until a condition holds. Helpers find
 * list views, menu items and toolbar buttons. Result intents are handed back to MainActivity by
 * hand, because Robolectric does not deliver them itself.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.WebServer;

import static android.os.Looper.getMainLooper;
import static com.sellemex.electriccircuitstudio.StartTest.find;
import static com.sellemex.electriccircuitstudio.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27, J28 and the web parts of J24 and J26, against the stand-in web server over stubs/web. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * One server is shared by the whole class. It is started before the first test and stopped
     * after the last one. unreachableServerGivesNoListAndNoResult points the property elsewhere
     * for a while and then restores it.
     */
    static WebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick any free port; address() reports the one it got.
        server = new WebServer(new File("stubs/web"), 0);
        System.setProperty("web.server", server.address());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("web.server");
        server.stop();
    }

    /** Idles the main looper until the downloads on AsyncTask threads have done what test asks. */
    static void waitFor(BooleanSupplier test) throws InterruptedException {
        // It polls up to 1000 times with 10 ms sleeps, about 10 seconds in all. Idling after each
        // sleep runs results that the background threads posted to the main looper.
        for (int i = 0; i < 1000 && !test.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // If the condition never held, the test fails here with an AssertionError instead of
        // hanging.
        assertTrue(test.getAsBoolean());
    }

    static ListView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    static ListView list(View view) {
        // Returns the first ListView in depth-first order, or null while the activity has not yet
        // added one, which is why callers check for null before getCount.
        return find(view, ListView.class, l -> true);
    }

    static boolean hasElement(String name) {
        return Glob.circuit.getCircuitElements().stream().anyMatch(e -> e.getName().equals(name));
    }

    /**
     * Matches the exact title text. It returns null if no item matches, and callers then fail with
     * NullPointerException.
     */
    static MenuItem item(android.view.Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        return null;
    }

    static ImageButton tool(MainActivity main, int text) {
        // Toolbar buttons are told apart by their tooltip text, compared with the given string
        // resource.
        return find(main.getWindow().getDecorView(), ImageButton.class, b -> main.getString(text).equals(b.getTooltipText()));
    }

    /** Picks Web Components in the IC popup and taps the component in the given row. */
    static void downloadComponent(MainActivity main, int row) throws Exception {
        find(main.getWindow().getDecorView(), ImageButton.class, b -> "IC".equals(b.getTooltipText())).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the Web Components item, in place of a tap
        // on the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item(popup.getMenu(), main.getString(R.string.Web_Components)));
        Intent next = shadowOf(main).getNextStartedActivity();

        WebComponentsActivity web = Robolectric.buildActivity(WebComponentsActivity.class, next).setup().get();
        // This waits for all six rows of the served component list before tapping.
        waitFor(() -> list(web) != null && list(web).getCount() == 6);
        // There is no row view, so null is passed and the row number serves as both position and
        // id.
        list(web).performItemClick(null, row, row);
        waitFor(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The result is forwarded to MainActivity, which then loads the chosen component.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, shadowOf(web).getResultIntent());
    }

    @Test
    public void webComponentIsDownloadedAndLoaded() throws Exception {
        MainActivity main = start().get();
        downloadComponent(main, 0);
        // Row 0 of the served list loads as resistor-web.elst and contains a Resistor.
        assertEquals("resistor-web.elst", Glob.circuit.getFilename());
        assertTrue(hasElement("Resistor"));
    }

    @Test
    public void switchElementOfTheParameterPopupIsDownloadedIntoTheSelectedElement() throws Exception {
        MainActivity main = start().get();
        downloadComponent(main, 5);
        // Select All and then the preferences button open the parameter popup for the selection.
        // Its Switch element submenu has a Web custom block entry.
        tool(main, R.string.Select_All).performClick();
        main.getPreferencesButton().performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem web = item(item(popup.getMenu(), main.getString(R.string.Switch_element)).getSubMenu(), "Web custom block");
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(web);
        Elem custom = Glob.circuit.getCircuitElements().get(0);
        // The subcircuit arrives asynchronously, so this waits until the first element's
        // subcircuit value contains the downloaded text.
        waitFor(() -> custom.getSubOfType("subcircuit").getValue().toString().contains("R 1 2 2E3"));
        assertEquals("Web custom block", custom.getCustomParameterByType("switchElement", "value"));
    }
    @Test
    public void webBookCircuitIsDownloadedAndOpenedRestricted() throws Exception {
        MainActivity main = start().get();
        shadowOf(main).clickMenuItem(20);
        Intent next = shadowOf(main).getNextStartedActivity();

        WebDatabaseActivity web = Robolectric.buildActivity(WebDatabaseActivity.class, next).setup().get();
        // The circuit database first lists three rows. Choosing entry 2 of the spinner, without
        // animation, narrows this to one row.
        waitFor(() -> list(web) != null && list(web).getCount() == 3);
        find(web.getWindow().getDecorView(), Spinner.class, v -> true).setSelection(2, false);
        waitFor(() -> list(web) != null && list(web).getCount() == 1);
        ListView list = list(web);
        // It is the row's circuit icon that is clicked, not the row. The row view is built fresh
        // from the adapter to reach the icon.
        list.getAdapter().getView(0, null, list).findViewById(R.id.listViewIconCircuit).performClick();
        waitFor(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        shadowOf(main).receiveResult(next, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        assertEquals("ohm-law.elst", Glob.circuit.getFilename());
        assertTrue(hasElement("VDC"));
        // A circuit opened from the web database sets Glob.mode to Restricted.
        assertEquals("Restricted", Glob.mode);
    }
    /** Opens the web page bookj_1 from the book contents, which list it after the shipped pages. */
    static MainActivity openWebBook() throws Exception {
        // The book contents list six entries, and the web page is at index 4.
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(18);
        OpenFileActivity open = Robolectric.buildActivity(OpenFileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> list(open) != null && list(open).getCount() == 6);
        assertEquals("A resistor (web page)", list(open).getAdapter().getItem(4).toString());
        list(open).performItemClick(null, 4, 4);
        // Once OpenFileActivity has started its next activity, MainActivity is paused and resumed
        // so that its onResume loads the chosen page.
        waitFor(() -> shadowOf(open).peekNextStartedActivity() != null);
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("bookj_1.elst", Glob.circuit.getFilename());
        return main;
    }

    static void nextPage(MainActivity main) {
        tool(main, R.string.Next_Page).performClick();
    }

    @Test
    public void webBookPageAndTheNextOneAreDownloaded() throws Exception {
        MainActivity main = openWebBook();
        nextPage(main);
        waitFor(() -> "bookj_2.elst".equals(Glob.circuit.getFilename()));
        assertTrue(hasElement("Capacitor"));
        // Downloading a page also writes a .status file next to it in the book directory, holding
        // the date the server reported.
        assertEquals("2025-06-01", Glob.getStringFromFile(Glob.bookFileDirectory + "/bookj_2.status").trim());
    }
    @Test
    public void webRowOfTheCustomMenuIsCopiedToTheElementMenuAndPlaced() throws Exception {
        // The preference is written before start, so that MainActivity builds the custom menu with
        // its "+" button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Custom menu", "yes").commit();
        MainActivity main = start().get();
        find(main.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals("+")).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        find(popup, TextView.class, t -> t.getText().toString().equals(main.getString(R.string.Edit))).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();

        CustomMenuActivity menu = Robolectric.buildActivity(CustomMenuActivity.class, next).setup().get();
        // This waits until the last row of the custom menu is Web capacitor, which shows the web
        // rows have loaded.
        waitFor(() -> list(menu) != null && list(menu).getAdapter().getItem(list(menu).getCount() - 1).equals("Web capacitor"));
        ListView rows = list(menu);
        // A long click on the second-to-last row opens its context menu. Item 2 of that menu
        // copies the row. Back then ends the activity with its result, which is forwarded by hand.
        rows.getAdapter().getView(rows.getCount() - 2, null, rows).findViewById(R.id.listViewTextMenu).performLongClick();
        shadowOf(menu).clickMenuItem(2);
        menu.onBackPressed();
        shadowOf(main).receiveResult(next, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        rows = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // After the copy, the element menu popup starts with Web resistor, and clicking it places
        // a Resistor in the circuit.
        assertEquals("Web resistor", rows.getAdapter().getItem(0));
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.listViewTextMenu).performClick();
        waitFor(() -> hasElement("Resistor"));
    }
    /** Web Components from the start, over a cached list whose status date is the server's. */
    static WebComponentsActivity openCachedList(String list) throws Exception {
        // It writes the cached component list and a status file with the server's date into
        // files/Downloads/Components before start, so that WebComponentsActivity finds them when
        // it opens.
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads/Components");
        cache.mkdirs();
        Files.write(new File(cache, "listcomponents.txt.status").toPath(), "2025-06-01".getBytes());
        Files.write(new File(cache, "listcomponents.txt").toPath(), list.getBytes());
        MainActivity main = start().get();
        main.menuWebComponents();
        return Robolectric.buildActivity(WebComponentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void cachedListWithAnUnchangedStatusDateIsReadAndItsBadLinesSkipped() throws Exception {
        // Only the two lines with a name and a date become rows; spaces around the bar are
        // trimmed. The line without a bar, the one with three fields, the one with an empty date
        // and the comment line are all skipped, leaving Diode and DC voltage source.
        WebComponentsActivity web = openCachedList("diode-web|2025-06-01\nno date here\n"
                + "too|many|fields\nsource-web | 2025-06-01\nresistor-web|\n# a comment line to pass 100 bytes\n");
        waitFor(() -> list(web) != null && list(web).getCount() == 2);
        assertEquals("Diode", list(web).getAdapter().getItem(0).toString());
        assertEquals("DC voltage source", list(web).getAdapter().getItem(1).toString());
    }

    @Test
    public void componentMissingOnTheServerLeavesTheRestOfItsBatchListed() throws Exception {
        // missing-web is not served by the server. The list still ends with two rows, and Diode is
        // the second of them.
        WebComponentsActivity web = openCachedList("missing-web|2025-06-01\ndiode-web|2025-06-01\n"
                + "# a comment line to pass 100 bytes, a comment line to pass 100 bytes\n");
        waitFor(() -> list(web) != null && list(web).getCount() == 2);
        assertEquals("Diode", list(web).getAdapter().getItem(1).toString());
    }

    @Test
    public void webBookPageWithAnUnchangedDateIsOpenedFromTheCacheUnderItsName() throws Exception {
        MainActivity main = openWebBook();
        // The cached bookj_2 holds bookj_1's content, with a status date that matches the server.
        // If the page came from the cache, the download's Capacitor is absent while the file name
        // stays bookj_2.elst.
        Files.copy(new File("stubs/web/books/bookj_1.elst").toPath(), new File(Glob.bookFileDirectory, "bookj_2.elst").toPath());
        Files.write(new File(Glob.bookFileDirectory, "bookj_2.status").toPath(), "2025-06-01".getBytes());
        nextPage(main);
        waitFor(() -> Glob.currentBookPage == 5);
        assertEquals("bookj_2.elst", Glob.filename);
        assertFalse(hasElement("Capacitor"));
    }

    @Test
    public void unreachableServerGivesNoListAndNoResult() throws Exception {
        MainActivity main = start().get();
        // A second server is started only to get a live address. It is stopped once the component
        // list has loaded, so every later request fails.
        WebServer gone = new WebServer(new File("stubs/web"), 0);
        System.setProperty("web.server", gone.address());
        try {
            WebComponentsActivity web = Robolectric.buildActivity(WebComponentsActivity.class).setup().get();
            waitFor(() -> list(web) != null && list(web).getCount() == 6);
            gone.stop();
            WebDatabaseActivity circuits = Robolectric.buildActivity(WebDatabaseActivity.class).setup().get();
            // With the server gone, the circuit database shows the download-error toast and never
            // adds a ListView.
            waitFor(() -> main.getString(R.string.Error_downloading_list).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(null, list(circuits));

            list(web).performItemClick(null, 0, 0);
            waitFor(web::isFinishing);
            // Tapping a row of the list loaded earlier now fails to download, so the activity
            // finishes with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        } finally {
            // The class server's address is restored even if an assertion failed, so that later
            // tests reach it.
            System.setProperty("web.server", server.address());
        }
    }
}
