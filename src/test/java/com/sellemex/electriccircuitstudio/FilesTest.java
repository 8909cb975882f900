/*
 * Drives the file, export, properties, app settings and tools screens through MainActivity's menus
 * with Robolectric, then checks files on disk, MediaStore output, shared preferences and Glob
 * state. Screens started by an activity are rebuilt by hand from its next started intent, and
 * results are passed back by hand, so each test follows the same path a user would: menu, dialog,
 * second activity, result. Work done on other threads is awaited by polling with waitFor, which
 * also runs queued main looper tasks. Native graphics mode makes drawing produce real pixels for
 * the JPEG and page colour checks.
 */
package com.sellemex.electriccircuitstudio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J18: files and settings screens through MainActivity, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (work that runs on its own thread). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, so about 5 s, running main looper tasks between
        // polls; the final assert fails the test if done never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends View> T find(android.app.Activity activity, Class<T> type, java.util.function.Predicate<T> test) {
        return StartTest.find(activity.getWindow().getDecorView(), type, test);
    }

    /** Taps a bottom-bar element button and waits until the element is on the page. */
    private static void place(MainActivity activity, String name) throws InterruptedException {
        List<Elem> elements = Glob.circuit.getCircuitElements();
        int n = elements.size();
        // Clicks the bottom-bar button whose tooltip equals name, then waits until the list
        // fetched before the click has one more element, since placing may finish on another
        // thread.
        find(activity, ImageButton.class, b -> name.contentEquals(String.valueOf(b.getTooltipText()))).performClick();
        waitFor(() -> elements.size() == n + 1);
    }

    /** Types into the latest dialog's text box and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types into the first text box of the latest dialog; null skips typing, for confirm
        // dialogs that only need OK.
        if (text != null) StartTest.find(dialog.getWindow().getDecorView(), EditText.class, e -> true).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static OpenFileActivity openFiles(MainActivity activity, int menuItem) {
        // The menu item is expected to start OpenFileActivity; it is built from that intent so it
        // sees the same extras.
        shadowOf(activity).clickMenuItem(menuItem);
        Intent next = shadowOf(activity).getNextStartedActivity();
        OpenFileActivity open = Robolectric.buildActivity(OpenFileActivity.class, next).setup().get();
        idle();
        return open;
    }

    private static ListView list(OpenFileActivity open) {
        return find(open, ListView.class, l -> true);
    }

    private static String row(OpenFileActivity open, int position) {
        return list(open).getAdapter().getItem(position).toString();
    }

    /** The n-th TextView (in layout order) with the given text. */
    private static TextView text(Activity activity, String text, int n) {
        List<TextView> found = new ArrayList<>();
        // The predicate always returns false, so the search never stops early and every matching
        // view is collected in layout order; a missing n-th match throws from get.
        StartTest.find(activity.getWindow().getDecorView(), TextView.class, t -> {
            if (text.contentEquals(t.getText())) found.add(t);
            return false;
        });
        return found.get(n);
    }

    /** What the first MediaStore insert of the test (row 1) receives. */
    private static ByteArrayOutputStream firstMedia(Activity activity, Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Robolectric's content resolver gives the first inserted row the id 1, so registering
        // collection/1 captures what the app writes to its first insert in that collection.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(collection, "1"), out);
        return out;
    }

    private static ByteArrayOutputStream firstImage(Activity activity) {
        return firstMedia(activity, MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
    }

    private static boolean isJpeg(ByteArrayOutputStream out) {
        byte[] b = out.toByteArray();
        // A JPEG starts with the bytes 0xFF 0xD8; more than 100 bytes rules out an empty or
        // header-only file.
        return b.length > 100 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    /** A zip holding the asset Examples/name as Glob.circuitElstName. */
    private static File zippedExample(Activity activity, String name, File zip) throws IOException {
        try (InputStream in = activity.getAssets().open("Examples/" + name);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds one entry, the asset under the name Glob.circuitElstName; the zip
            // file's own name, passed by the caller, is what the import tests vary.
            out.putNextEntry(new ZipEntry(Glob.circuitElstName));
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
            out.closeEntry();
        }
        return zip;
    }

    @Test
    public void j13SaveAsAndOpenFromUserCircuitsBringsTheElementsBack() throws InterruptedException {
        ActivityController<MainActivity> controller = StartTest.start();
        MainActivity activity = controller.get();
        place(activity, "Resistor");
        place(activity, "Capacitor");

        // Menu item 4 opens the save-as dialog; answering it writes the file, sets the title to
        // the name without .elst and clears the changed flag.
        shadowOf(activity).clickMenuItem(4);
        idle();
        answer("two parts");
        assertTrue(new File(Glob.circuitFileDirectory, "two parts.elst").exists());
        assertEquals("two parts", activity.getTitle().toString());
        assertFalse(Glob.circuit.getCircuitChanged());

        // Menu item 0 clears the page at once here, since nothing changed after saving.
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals(0, Glob.circuit.getCircuitElements().size());

        OpenFileActivity open = openFiles(activity, 1);
        assertTrue(row(open, 0).startsWith("two parts\n"));
        // Picking a row finishes OpenFileActivity; pausing and resuming MainActivity is what
        // brings the chosen file onto the page, in saved order.
        list(open).performItemClick(null, 0, 0);
        assertTrue(open.isFinishing());
        controller.pause().resume();
        idle();
        List<Elem> elements = Glob.circuit.getCircuitElements();
        assertEquals(2, elements.size());
        assertEquals("Resistor", elements.get(0).getName());
        assertEquals("Capacitor", elements.get(1).getName());
        assertEquals("two parts.elst", Glob.circuit.getFilename());
    }

    @Test
    public void j13NewAsksToDiscardChangesAndExamplesOpen() throws InterruptedException {
        ActivityController<MainActivity> controller = StartTest.start();
        MainActivity activity = controller.get();
        place(activity, "Resistor");
        assertTrue(Glob.circuit.getCircuitChanged());

        // With unsaved changes, New first asks: the element stays until the dialog's OK, then the
        // page is empty and the name reset to Untitled.elst.
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals(1, Glob.circuit.getCircuitElements().size());
        answer(null);
        assertEquals(0, Glob.circuit.getCircuitElements().size());
        assertEquals("Untitled.elst", Glob.circuit.getFilename());

        OpenFileActivity open = openFiles(activity, 1);
        // OpenFileActivity's menu item 1 switches the list to the examples; row 2 is the voltage
        // divider example with 10 elements, loaded from the examples directory.
        shadowOf(open).clickMenuItem(1);
        idle();
        assertTrue(row(open, 0).startsWith("LED with resistor\n"));
        assertTrue(row(open, 2).contains("the voltmeter shows 5 V"));
        list(open).performItemClick(null, 2, 2);
        controller.pause().resume();
        idle();
        assertEquals(10, Glob.circuit.getCircuitElements().size());
        assertEquals(Glob.examplesFileDirectory.toString(), Glob.circuit.getDirectory());
        assertEquals("Voltage divider", activity.getTitle().toString());
    }

    @Test
    public void j14ExportThePageImageAndImportAZippedCircuit() throws Exception {
        ActivityController<MainActivity> controller = StartTest.start();
        MainActivity activity = controller.get();
        place(activity, "Resistor");
        View window = activity.getWindow().getDecorView();          // shown once, the element views size themselves
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
        // Menu item 5 first asks for a permission with request code 910; the test grants it and
        // delivers the result itself, after which ExportActivity is started for a result.
        shadowOf(activity).clickMenuItem(5);
        assertEquals(910, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(910, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent exportIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, exportIntent).setup().get();

        ByteArrayOutputStream image = firstImage(export);
        // The first Export text writes the page image as a JPEG into the first image insert; the
        // resistor is expected to be selected afterwards.
        text(export, export.getString(R.string.Export), 0).performClick();
        waitFor(() -> isJpeg(image));
        assertTrue(Glob.circuit.getCircuitElements().get(0).getSelected());
        Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        // Counts pixels whose red part is below 100; a width over 400 and more than 100 such
        // pixels show the picture is the drawn page and not blank.
        int dark = 0;
        for (int x = 0; x < picture.getWidth(); x++)
            for (int y = 0; y < picture.getHeight(); y++) if (android.graphics.Color.red(picture.getPixel(x, y)) < 100) dark++;
        assertTrue(picture.getWidth() > 400 && dark > 100);

        text(export, export.getString(R.string.Import), 0).performClick();
        Intent pick = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File zip = zippedExample(export, "RC circuit.elst", new File(export.getCacheDir(), "RC circuit.zip"));
        // Returning a zip from the document picker finishes ExportActivity, and passing its result
        // back to MainActivity loads the zipped RC circuit with its 7 elements.
        shadowOf(export).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertTrue(export.isFinishing());
        shadowOf(activity).receiveResult(exportIntent, shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
        idle();
        assertEquals("RC circuit.elst", Glob.circuit.getFilename());
        assertEquals(7, Glob.circuit.getCircuitElements().size());
    }

    @Test
    public void j15ScreenshotAsksForThePermissionAndWritesAJpeg() {
        MainActivity activity = StartTest.start().get();
        ByteArrayOutputStream image = firstImage(activity);
        find(activity, ImageButton.class, b -> activity.getString(R.string.Screenshot).contentEquals(String.valueOf(b.getTooltipText()))).performClick();
        // The screenshot button asks with request code 900; once the grant is delivered the JPEG
        // is already written, with no waiting, and the permitted flag is set.
        assertEquals(900, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(900, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(isJpeg(image));
        assertTrue(Glob.externalStorageIsPermitted);
    }

    /** The page as drawn: the colour of an empty point between grid lines. */
    private static int pageColour() {
        MainCanvas page = Glob.circuit.getMainCanvas();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by -5000, -5000 makes the bitmap cover page points 5000 to 5100, so pixel 50,
        // 50 samples page point 5050, 5050.
        canvas.translate(-5000, -5000);
        page.draw(canvas);
        return bitmap.getPixel(50, 50);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next intent targets the expected activity, then builds that activity
        // from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void j16PropertiesAreAppliedToThePageAndPresetsResetThem() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        place(activity, "Resistor");
        shadowOf(activity).clickMenuItem(6);
        PropertiesActivity properties = next(activity, PropertiesActivity.class);
        Sub main = Glob.settings.getSubOfName("Main");

        ColorView background = find(properties, ColorView.class, c -> "canvasBackgroundColor".equals(c.getTag()));
        // After setColor and an empty setText the page setting holds the colour and the drawn page
        // shows it; the grid checkbox then turns the grid off and marks the circuit changed.
        background.setColor(0xff123456);
        background.setText("");
        assertEquals("#ff123456", main.getCanvasBackgroundColor().toString());
        assertEquals(0xff123456, pageColour());
        find(properties, CheckBox.class, c -> "showGrid".equals(c.getTag())).performClick();
        assertEquals("no", main.getShowGrid().toString());
        assertFalse(Glob.showGrid);
        assertTrue(Glob.circuit.getCircuitChanged());

        // Reset to the black theme asks first; after OK the page takes the black theme's
        // background and wire colours, turns the grid back on, and the properties screen finishes
        // and starts itself again, which next checks.
        text(properties, properties.getString(R.string.Reset_properties_black_theme), 0).performClick();
        idle();
        answer(null);
        assertEquals("#ff202020", main.getCanvasBackgroundColor().toString());
        assertEquals("#ffaaaaaa", main.getWireColor().toString());
        assertEquals(0xff202020, pageColour());
        assertEquals("yes", main.getShowGrid().toString());
        assertTrue(properties.isFinishing());
        next(properties, PropertiesActivity.class);
    }

    @Test
    public void j17AppSettingsAreCommittedAndApplied() throws InterruptedException {
        ActivityController<MainActivity> controller = StartTest.start();
        MainActivity activity = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        shadowOf(activity).clickMenuItem(19);
        AppSettingsActivity settings = next(activity, AppSettingsActivity.class);

        // Checkboxes commit their preference at once and update the matching Glob flag.
        find(settings, CheckBox.class, c -> "Highlight wires".equals(c.getTag())).performClick();
        assertEquals("no", prefs.getString("Highlight wires", ""));
        assertFalse(Glob.highlightWires);

        // The native scrollbar setting adds to MainActivity a spinner with two items, the first
        // being "+"; none exists before.
        assertEquals(null, StartTest.find(activity.getWindow().getDecorView(), Spinner.class, sp -> sp.getCount() == 2));
        find(settings, CheckBox.class, c -> "Native parameter's scrollbar".equals(c.getTag())).performClick();
        assertEquals("yes", prefs.getString("Native parameter's scrollbar", ""));
        assertNotNull(StartTest.find(activity.getWindow().getDecorView(), Spinner.class,
                sp -> sp.getCount() == 2 && "+".equals(sp.getItemAtPosition(0))));

        // The theme spinner is the one whose first item is the white theme; position 2 stores
        // "Black", and a New page then gets the black background.
        Spinner theme = find(settings, Spinner.class, sp -> settings.getString(R.string.White_them).equals(sp.getItemAtPosition(0)));
        theme.setSelection(2);
        idle();
        assertEquals("Black", prefs.getString("Theme", ""));
        find(settings, CheckBox.class, c -> "Apply Theme when opening circuits".equals(c.getTag())).performClick();
        assertEquals("yes", prefs.getString("Apply Theme when opening circuits", ""));
        settings.finish();
        shadowOf(activity).clickMenuItem(0);
        idle();
        assertEquals("#ff202020", Glob.settings.getSubOfName("Main").getCanvasBackgroundColor().toString());
        assertEquals(0xff202020, pageColour());

        // Setting these Glob fields and resuming makes MainActivity open the RC example; with the
        // apply-theme setting on it gets the black theme colours and still counts as unchanged.
        Glob.loadingPath = Glob.examplesFileDirectory.toString();
        Glob.filename = "RC circuit.elst";
        Glob.reallyOpenFile = true;
        controller.pause().resume();
        idle();
        assertEquals(7, Glob.circuit.getCircuitElements().size());
        assertEquals("#ffaaaaaa", Glob.settings.getSubOfName("Main").getWireColor().toString());
        assertEquals(0xff202020, pageColour());
        assertFalse(Glob.circuit.getCircuitChanged());
    }

    @Test
    public void j18ToolsShowAndHideLabelsClearTheWebCacheAndSwitchTips() throws InterruptedException {
        MainActivity activity = StartTest.start().get();
        place(activity, "Resistor");
        Elem resistor = Glob.circuit.getCircuitElements().get(0);
        // A file under Downloads/Components stands for cached web components, which the fifth
        // Apply removes while keeping the Downloads directory.
        File cached = new File(activity.getFilesDir(), "Downloads/Components/x.elst");
        cached.getParentFile().mkdirs();
        assertTrue(cached.getParentFile().isDirectory());
        shadowOf(activity).clickMenuItem(10);
        ToolsActivity tools = next(activity, ToolsActivity.class);
        String apply = tools.getString(R.string.Apply);

        // Apply buttons in layout order: 1 hides reference designators, 3 hides values, 0 shows
        // designators, 2 shows values; each changes only its own label kind, as the asserts after
        // button 0 show.
        text(tools, apply, 1).performClick();
        assertEquals("no", resistor.getSubOfName("Refdes").getShowText().toString());
        text(tools, apply, 3).performClick();
        assertEquals("no", resistor.getSubOfName("Resistance").getShowText().toString());
        text(tools, apply, 0).performClick();
        assertEquals("yes", resistor.getSubOfName("Refdes").getShowText().toString());
        assertEquals("no", resistor.getSubOfName("Resistance").getShowText().toString());
        text(tools, apply, 2).performClick();
        assertEquals("yes", resistor.getSubOfName("Resistance").getShowText().toString());

        text(tools, apply, 4).performClick();
        assertTrue(new File(activity.getFilesDir(), "Downloads").isDirectory());
        assertFalse(cached.getParentFile().exists());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Apply 5 turns the web components and main window tips off, Apply 6 turns the book window
        // tips on.
        text(tools, apply, 5).performClick();
        assertEquals("no", prefs.getString("Active web components tips", ""));
        assertEquals("no", prefs.getString("Active main windows tips", ""));
        text(tools, apply, 6).performClick();
        assertEquals("yes", prefs.getString("Active book window tips", ""));
    }

    /** Every text field of every sub of the settings and the elements, in list order. */
    private static List<String> pageFields() throws ReflectiveOperationException {
        List<String> fields = new ArrayList<>();
        List<Elem> elements = new ArrayList<>(Glob.circuit.getCircuitElements());
        // Settings come first, then each element's name, position, rotation and flip, then every
        // public no-argument StringBuffer getter of every sub; getDate is left out because saving
        // stamps a new date.
        elements.add(0, Glob.settings);
        for (Elem el : elements) {
            fields.add(el.getName() + " " + el.getPosX() + " " + el.getPosY() + " " + el.getRotation() + " " + el.getFlip());
            for (Sub sub : el.getSubelements()) {
                for (java.lang.reflect.Method getter : Sub.class.getMethods()) {
                    if (getter.getReturnType() == StringBuffer.class && getter.getParameterCount() == 0 && !getter.getName().equals("getDate"))
                        fields.add(sub.getName() + "." + getter.getName() + "=" + getter.invoke(sub));
                }
            }
        }
        return fields;
    }

    @Test
    public void saveAndLoadKeepEverySubFieldInOrder() throws Exception {
        MainActivity activity = StartTest.start().get();
        place(activity, "Vpulse");
        place(activity, "Resistor");
        Elem resistor = Glob.circuit.getCircuitElements().get(1);
        resistor.setRotation(90);
        // Changes a value, a label shift, a label's visibility and the title, description and
        // colour so the round trip covers markup, entities, a CRLF line break and a non-default
        // colour.
        resistor.getSubOfName("Resistance").setValue("4.7");
        resistor.getSubOfName("Refdes").setShift("(10 -20)");
        resistor.getSubOfName("Refdes").setShowText("no");
        Sub main = Glob.settings.getSubOfName("Main");
        main.setTitle("A <b>&amp;</b> title");
        main.setDescription("two\r\nlines & more");
        main.setCanvasBackgroundColor("#ff010203");
        List<String> before = pageFields();

        File file = new File(Glob.circuitFileDirectory, "round.elst");
        assertTrue(Glob.circuit.saveFile(file, false, false, null));
        shadowOf(activity).clickMenuItem(0);
        idle();
        Glob.circuit.loadFileToCircuit(Glob.circuitFileDirectory.toString(), "round.elst", false, false);
        assertEquals(before, pageFields());
        assertEquals("two\r\nlines & more", Glob.settings.getSubOfName("Main").getDescription().toString());
        // The saved date has four digits for the year, then slash-separated two-digit parts and a
        // colon-separated time.
        assertTrue(Glob.settings.getSubOfName("Main").getDate().toString().matches("\\d{4}/\\d\\d/\\d\\d/\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void exportCopiesTheSavedCircuitsByteForByte() throws Exception {
        MainActivity activity = StartTest.start().get();
        place(activity, "Resistor");
        activity.reallySaveFile("amp");
        // The change after saving is not written, so both exports must copy the saved file and not
        // the page.
        Glob.circuit.getCircuitElements().get(0).getSubOfName("Resistance").setValue("2");
        byte[] saved = Files.readAllBytes(new File(Glob.circuitFileDirectory, "amp.elst").toPath());
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream current = firstMedia(export, downloads);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Export 1 goes to the first Downloads insert and Export 2 to the second; with one saved
        // circuit both are expected to equal its bytes.
        shadowOf(export.getContentResolver()).registerOutputStream(Uri.withAppendedPath(downloads, "2"), all);

        text(export, export.getString(R.string.Export), 1).performClick();
        waitFor(() -> current.size() == saved.length);
        assertTrue(Arrays.equals(saved, current.toByteArray()));
        text(export, export.getString(R.string.Export), 2).performClick();
        waitFor(() -> all.size() == saved.length);
        assertTrue(Arrays.equals(saved, all.toByteArray()));
    }

    @Test
    public void importTakesElstZipOrNoExtensionAndRefusesOthers() throws Exception {
        MainActivity activity = StartTest.start().get();
        File dir = activity.getCacheDir();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        text(export, export.getString(R.string.Import), 0).performClick();
        Intent pick = shadowOf(export).getNextStartedActivityForResult().intent;
        File txt = zippedExample(export, "RC circuit.elst", new File(dir, "rc.txt"));
        // A .txt name is refused with a toast and ExportActivity stays open; the same zip with no
        // extension is taken and stored as rc.elst in the temporary web circuit folder.
        shadowOf(export).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        assertEquals(export.getString(R.string.Error_loading_file), ShadowToast.getTextOfLatestToast());
        assertFalse(export.isFinishing());
        File plain = zippedExample(export, "RC circuit.elst", new File(dir, "rc"));
        shadowOf(export).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plain)));
        assertEquals("rc.elst", shadowOf(export).getResultIntent().getStringExtra("circuit_name"));
        assertTrue(new File(export.getFilesDir(), Glob.TEMP_FOR_WEB_CIRCUIT + "/rc.elst").exists());

        export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        text(export, export.getString(R.string.Import), 1).performClick();
        pick = shadowOf(export).getNextStartedActivityForResult().intent;
        // Import 1 allows several files; the .zip and .elst ones land in the circuit directory as
        // .elst files, while rc.txt is skipped with a toast that names it.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(zippedExample(export, "RC circuit.elst", new File(dir, "a.zip"))));
        clip.addItem(new ClipData.Item(Uri.fromFile(zippedExample(export, "RC circuit.elst", new File(dir, "b.elst")))));
        clip.addItem(new ClipData.Item(Uri.fromFile(txt)));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(export).receiveResult(pick, Activity.RESULT_OK, several);
        assertEquals(export.getString(R.string.Error_loading_file) + ": rc.txt", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Glob.circuitFileDirectory, "a.elst").exists());
        assertTrue(new File(Glob.circuitFileDirectory, "b.elst").exists());
        assertFalse(new File(Glob.circuitFileDirectory, "rc.txt").exists());

        OpenFileActivity open = openFiles(activity, 1);
        assertTrue(names(open).containsAll(Arrays.asList("a", "b")));
        // The imported a.elst carries the RC example's description into its row.
        assertTrue(row(open, names(open).indexOf("a")).contains("A pulse source charges a capacitor"));
    }

    /** The rows of the list as shown, first lines only. */
    private static List<String> names(OpenFileActivity open) {
        List<String> names = new ArrayList<>();
        ListView list = list(open);
        // Each row's text starts with the circuit name and a newline, so the first line is the
        // name.
        for (int i = 0; i < list.getCount(); i++) names.add(row(open, i).split("\n")[0]);
        return names;
    }

    /** Picks a context menu item on the row that shows name. */
    private static void longPress(OpenFileActivity open, int item, String name) {
        int position = names(open).indexOf(name);
        // Calls onContextItemSelected directly with menu info pointing at the named row, as a long
        // press would; item ids used here are 0 delete, 1 rename and 2 favourite.
        open.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        idle();
    }

    @Test
    public void openFileSearchesNamesAndDescriptionsAndRenamesFavouritesAndDeletes() throws Exception {
        MainActivity activity = StartTest.start().get();
        Sub main = Glob.settings.getSubOfName("Main");
        main.setDescription("a test");
        activity.reallySaveFile("amp");
        main.setDescription("");
        activity.reallySaveFile("motor");
        activity.reallySaveFile("dc");
        OpenFileActivity open = openFiles(activity, 1);
        assertEquals(3, list(open).getCount());

        // Searching "t" keeps amp, by its description "a test", and motor, by its name, but drops
        // dc; the search runs off the main thread, hence the polling.
        find(open, EditText.class, e -> true).setText("t");
        find(open, ImageButton.class, b -> shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.ic_menu_search).performClick();
        waitFor(() -> list(open) != null && list(open).getCount() == 2);
        assertTrue(names(open).containsAll(Arrays.asList("amp", "motor")));
        assertTrue(row(open, names(open).indexOf("amp")).contains("a test"));

        longPress(open, 1, "motor");
        // Renaming to an existing name is refused with a toast; renaming to fan moves the file and
        // updates the list.
        answer("amp");
        assertEquals(open.getString(R.string.File_already_exists), ShadowToast.getTextOfLatestToast());
        longPress(open, 1, "motor");
        answer("fan");
        assertTrue(new File(Glob.circuitFileDirectory, "fan.elst").exists());
        assertFalse(new File(Glob.circuitFileDirectory, "motor.elst").exists());
        assertTrue(names(open).contains("fan"));

        longPress(open, 2, "fan");
        File link = new File(Glob.favoritesFileDirectory, "fan.elst");
        // The favourite is created on another thread as a symbolic link in the favourites
        // directory, and the favourites list shows it.
        waitFor(link::exists);
        assertTrue(Files.isSymbolicLink(link.toPath()));
        OpenFileActivity favourites = openFiles(activity, 2);
        assertEquals(Arrays.asList("fan"), names(favourites));

        longPress(open, 0, "fan");
        answer(null);
        assertFalse(new File(Glob.circuitFileDirectory, "fan.elst").exists());
        // NOFOLLOW_LINKS checks the link itself, which would still exist even though its target is
        // gone; deleting removes both. The list shows only amp since the "t" search still applies.
        assertFalse(Files.exists(link.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertEquals(Arrays.asList("amp"), names(open));
    }

    private static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void saveGoesThroughSaveAsForUntitledAndExamplesAndAsksBeforeOverwriting() throws Exception {
        MainActivity activity = StartTest.start().get();
        place(activity, "Resistor");
        // Save on an untitled page falls through to the Save Locally dialog; the written file
        // lacks the capacitor placed later.
        shadowOf(activity).clickMenuItem(3);
        idle();
        assertEquals(activity.getString(R.string.Save_Locally), dialogTitle());
        answer("one");
        File one = new File(Glob.circuitFileDirectory, "one.elst");
        assertFalse(new String(Files.readAllBytes(one.toPath()), "UTF-8").contains("Capacitor"));

        place(activity, "Capacitor");
        android.app.Dialog saveAs = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(3);
        idle();
        // A second Save on a named circuit writes straight to one.elst with no new dialog and
        // clears the changed flag.
        assertEquals(saveAs, ShadowDialog.getLatestDialog());
        assertTrue(new String(Files.readAllBytes(one.toPath()), "UTF-8").contains("Capacitor"));
        assertFalse(Glob.circuit.getCircuitChanged());

        Glob.circuit.getCircuitElements().get(1).getSubOfName("Capacitance").setValue("3");
        shadowOf(activity).clickMenuItem(4);
        idle();
        answer("one");
        // Save as to an existing name asks to overwrite, and OK writes the new capacitance.
        assertEquals(activity.getString(R.string.Overwrite_existing_file), dialogTitle());
        answer(null);
        assertTrue(new String(Files.readAllBytes(one.toPath()), "UTF-8").contains("<value>3</value>"));

        // A circuit from the examples directory is also saved through Save Locally, with its name
        // offered in the text box.
        Glob.circuit.loadFileToCircuit(Glob.examplesFileDirectory.toString(), "RC circuit.elst", false, false);
        shadowOf(activity).clickMenuItem(3);
        idle();
        assertEquals(activity.getString(R.string.Save_Locally), dialogTitle());
        assertEquals("RC circuit", StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, e -> true).getText().toString());
    }
}
