/*
 * Shared Robolectric helpers, plus tests for custom elements, models, pictures, advanced text and
 * the element menu. A typical step selects an element, opens its parameter popup with popupItem to
 * get the Intent it started, builds the child activity with open, works its views, and then calls
 * deliver so MainActivity receives the child's result. Views are found by type, text or drawable
 * resource, and every action idles the main looper so the work it posts has run before the next
 * check. All tests share the global circuit in Glob and files under the app's files directory,
 * which the tests both prepare and inspect.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20-J24: custom elements, models, pictures, advanced text and the element menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomTest {

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * The helper polls up to 500 times with 20 ms sleeps, about 10 s in all, idling the main
     * looper so background results can post to it. On timeout it returns without failing, and the
     * caller's next assertion reports the problem; the last idle runs whatever the finished work
     * posted.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }

    static void tap(Activity a, int drawable) {
        // Image buttons are told apart only by the drawable resource they were created from, so a
        // button without a drawable is skipped rather than dereferenced.
        StartTest.find(root(a), ImageButton.class, b -> b.getDrawable() != null
                && shadowOf(b.getDrawable()).getCreatedFromResId() == drawable).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void click(Activity a, String text) {
        // Button extends TextView, so this matches buttons by label too; only views that are
        // themselves VISIBLE count, which skips hidden duplicates of the same text.
        StartTest.find(root(a), TextView.class, t -> t.getText().toString().equals(text)
                && t.getVisibility() == View.VISIBLE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static PopupMenu popup() {
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static MenuItem item(String key) {
        PopupMenu menu = popup();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // The match is on the condensed title because the full title carries the value as
            // well; the item keyed "Parameter name" has the title "Parameter name 1 V". When no
            // item matches, the result is null.
            if (key.equals(String.valueOf(item.getTitleCondensed()))) return item;
        }
        return null;
    }

    static void choose(String key) {
        // The listener is called directly, as a tap on the item would, so the popup never has to
        // be shown.
        shadowOf(popup()).getOnMenuItemClickListener().onMenuItemClick(item(key));
        shadowOf(getMainLooper()).idle();
    }

    /** Places an element from the bar popup behind the given button and returns it (selected). */
    static Elem place(MainActivity a, int button, String name) throws InterruptedException {
        // The element count is taken before the tap so that waitFor can tell when the new element
        // has been added; the placed element is then the first selected one.
        int n = Glob.circuit.getCircuitElements().size();
        tap(a, button);
        choose(name);
        waitFor(() -> Glob.circuit.getCircuitElements().size() > n);
        return Glob.circuit.getSelectedElements().get(0);
    }

    /** Opens the parameter popup of the selected element and picks an item. */
    static Intent popupItem(MainActivity a, String key) {
        // An element must already be selected. Robolectric's queue of started activities is
        // consumed here, so each call returns the Intent started by this item.
        tap(a, R.drawable.ic_menu_preferences_delay);
        choose(key);
        return shadowOf(a).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume with the given Intent, as
        // the system would launch it.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Hands what the child activity set as its result to MainActivity. */
    static void deliver(MainActivity a, Intent request, Activity child) {
        // The child must have finished itself; its result code and Intent are handed to
        // MainActivity as the answer to the original request.
        assertTrue(child.isFinishing());
        shadowOf(a).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** Puts a PNG of the given size into the MediaStore that Robolectric serves. */
    static Uri addImage(Activity a, String name, int width, int height, long date) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The MIME type follows the file extension: "first.png" gives image/png and "anim.gif"
        // gives image/gif, although the bytes served are always PNG.
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/" + name.substring(name.lastIndexOf('.') + 1));
        v.put(MediaStore.Images.Media.WIDTH, width);
        v.put(MediaStore.Images.Media.HEIGHT, height);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, date);
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        // The content resolver serves the PNG bytes for this Uri, and every image's thumbnail
        // becomes the latest bitmap, since the stub is shared.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        ShadowMediaStore.setStubBitmapForThumbnails(bitmap);
        return uri;
    }

    static MainActivity startWithImages() {
        MainActivity a = StartTest.start().get();
        // The fake MediaStore provider and the read permission must be in place before any image
        // is added or any picker is opened.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(a.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        return a;
    }

    static ListView list(Activity a) throws InterruptedException {
        ListView lv = StartTest.find(root(a), ListView.class, x -> true);
        // The adapter fills in the background, so the list is only returned once it has at least
        // one row.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    /** Searches the picture list for a name and returns the list once it shows one row. */
    static ListView search(Activity a, String text) throws InterruptedException {
        StartTest.find(root(a), EditText.class, x -> true).setText(text);
        // find yields null when no view matches, and the check relies on that; the list is looked
        // up afresh on every check because paging may replace it.
        BooleanSupplier one = () -> StartTest.find(root(a), ListView.class,
                x -> x.getAdapter() != null && x.getAdapter().getCount() == 1) != null;
        // a tap while the list is still paging stops that instead, so tap again
        for (int i = 0; i < 5 && !one.getAsBoolean(); i++) {
            tap(a, R.drawable.ic_menu_search);
            waitFor(one);
        }
        // If five taps never reached a single row, this returns null and the caller fails on it.
        return StartTest.find(root(a), ListView.class, x -> x.getAdapter() != null && x.getAdapter().getCount() == 1);
    }

    // ---------------------------------------------------------------------------- jobs

    /** The picture that a row of the symbol picker shows. */
    static Bitmap icon(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        // The row view is built by the adapter and never attached, and its first ImageView is
        // expected to hold a BitmapDrawable.
        return ((BitmapDrawable) StartTest.find(view, ImageView.class, x -> true).getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real symbol pictures
    public void customElementTakesParametersSymbolAndSubcircuit() throws Exception {
        MainActivity a = StartTest.start().get();
        Elem custom = place(a, R.drawable.ic_elem_ic, "Custom element");

        // the parameter editor adds a parameter, which the element's popup then offers
        SetCustomActivity editor = open(SetCustomActivity.class, popupItem(a, "Edit"));
        StartTest.find(root(editor), Button.class, b -> b.getText().toString().equals("P")).performClick();
        // The new parameter exists on the element as soon as "P" is clicked, before the editor
        // finishes.
        assertNotNull(custom.getSubOfName("Parameter name"));
        tap(a, R.drawable.ic_menu_preferences_delay);
        assertEquals("Parameter name 1 V", item("Parameter name").getTitle().toString());

        // the symbol picker lists the Symbols assets; the pick sets the symbol of a Custom 2-pin
        Elem twoPin = place(a, R.drawable.ic_elem_ic, "Custom 2-pin");
        Intent request = popupItem(a, "Symbol");
        SetCustomActivity picker = open(SetCustomActivity.class, request);
        ListView symbols = list(picker);
        assertEquals(31, symbols.getAdapter().getCount());
        // Rows 1 and 2 must show different pictures, which checks that each row draws its own
        // symbol.
        assertNotEquals(icon(symbols, 1).getPixel(16, 16), icon(symbols, 2).getPixel(16, 16));
        shadowOf(symbols).performItemClick(4);
        deliver(a, request, picker);
        // Row 4 of the list is the resistor symbol, whose name the Symbol entry takes.
        assertEquals("Resistor-sym", twoPin.getSubOfName("Symbol").getValue().toString());

        // the subcircuit editor
        request = popupItem(a, "Subcircuit");
        SetCustomActivity sub = open(SetCustomActivity.class, request);
        EditText text = StartTest.find(root(sub), EditText.class, x -> true);
        text.setText(".subckt r2 1 2\nR1 1 2 2.2k\n.ends");
        click(sub, sub.getString(R.string.Set_subcircuit));
        deliver(a, request, sub);
        assertEquals(".subckt r2 1 2\nR1 1 2 2.2k\n.ends", twoPin.getSubOfName("Subcircuit").getValue().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real picture decoding
    public void pictureIsInsertedAndReplaced() throws Exception {
        MainActivity a = startWithImages();
        addImage(a, "first.png", 40, 30, 1700000000L);

        tap(a, R.drawable.ic_elem_picture);
        Intent request = shadowOf(a).getNextStartedActivity();
        InsertImageActivity images = open(InsertImageActivity.class, request);
        shadowOf(list(images)).performItemClick(0);
        deliver(a, request, images);
        // waitFor returns once placing the picture marks the circuit as changed.
        waitFor(() -> Glob.circuit.getCircuitChanged());        // placed
        Elem picture = Glob.circuit.getSelectedElements().get(0);
        int x = picture.getPosX(), y = picture.getPosY();
        // The File value is the file name followed by a slash, and the picture is copied into the
        // temporary pictures directory under that name.
        assertEquals("first.png/", picture.getSubOfName("File").getValue().toString());
        assertEquals(40, picture.getPictureBitmap().getWidth());
        File pictures = new File(a.getFilesDir(), Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES);
        assertTrue(new File(pictures, "first.png").exists());

        // a newer image comes first in the list and replaces the picture and its old file
        addImage(a, "second.png", 20, 60, 1700000100L);
        request = popupItem(a, "File");
        images = open(InsertImageActivity.class, request);
        assertEquals(2, list(images).getAdapter().getCount());
        shadowOf(search(images, "SECOND")).performItemClick(0);
        // The changed flag is cleared first; otherwise waitFor would see the flag from the first
        // placement and return at once.
        Glob.circuit.setCircuitChanged(false);
        deliver(a, request, images);
        waitFor(() -> Glob.circuit.getCircuitChanged());        // placed again, where it was
        assertEquals(x, picture.getPosX());
        assertEquals(y, picture.getPosY());
        assertEquals("second.png/", picture.getSubOfName("File").getValue().toString());
        assertEquals(60, picture.getPictureBitmap().getHeight());
        // Replacing the picture deletes the old copy, so only second.png stays in the pictures
        // directory.
        assertFalse(new File(pictures, "first.png").exists());
    }

    @Test
    public void customElementPictureIsPickedSearchedAndEmptied() throws Exception {
        MainActivity a = startWithImages();
        addImage(a, "board.png", 50, 20, 1700000000L);
        addImage(a, "sketch.jpeg", 30, 30, 1700000100L);
        Elem custom = place(a, R.drawable.ic_elem_ic, "Custom 2-pin");

        Intent request = popupItem(a, "Picture");
        // The REQUESTCODE extra tells the shared SetCustomActivity which job to open.
        assertEquals("Picture", request.getStringExtra("REQUESTCODE"));
        SetCustomActivity picker = open(SetCustomActivity.class, request);
        assertEquals(2, list(picker).getAdapter().getCount());
        // The search ignores case: "BOA" finds board.png.
        shadowOf(search(picker, "BOA")).performItemClick(0);
        deliver(a, request, picker);
        assertEquals("board.png/", custom.getSubOfName("Picture").getValue().toString());
        assertEquals(50, custom.getPictureBitmap().getWidth());

        request = popupItem(a, "Picture");
        picker = open(SetCustomActivity.class, request);
        click(picker, picker.getString(R.string.Empty_picture));
        deliver(a, request, picker);
        assertEquals("", custom.getSubOfName("Picture").getValue().toString());
        // Emptying the picture sets an empty value and removes the copied file as well.
        assertFalse(new File(a.getFilesDir(), Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/board.png").exists());
    }

    @Test
    public void advancedTextIsApplied() throws Exception {
        MainActivity a = StartTest.start().get();
        Elem text = place(a, R.drawable.ic_elem_misc, "Advanced text");
        Intent request = popupItem(a, "Text");
        AdvancedObjectActivity editor = open(AdvancedObjectActivity.class, request);
        EditText box = StartTest.find(root(editor), EditText.class, x -> true);
        box.setText("old");
        // The editor's only image button clears the box, which the empty text below confirms.
        StartTest.find(root(editor), ImageButton.class, b -> true).performClick();
        assertEquals("", box.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "<b>Hello</b> circuit"));
        click(editor, editor.getString(R.string.Paste));
        assertEquals("<b>Hello</b> circuit", box.getText().toString());
        click(editor, editor.getString(R.string.Apply));
        deliver(a, request, editor);

        assertEquals("<b>Hello</b> circuit", text.getSubOfName("Text").getValue().toString());
        WebView view = StartTest.find(Glob.circuit.getMainCanvas(), WebView.class, x -> true);
        // The text is rendered as HTML in a WebView on the main canvas, so the tags reach the
        // loaded data unchanged.
        assertTrue(shadowOf(view).getLastLoadData().data.contains("<b>Hello</b> circuit"));
    }

    @Test
    public void userModelIsChosenForADiode() throws Exception {
        MainActivity a = StartTest.start().get();
        // a system model, as the model assets would put it there
        File diodes = new File(a.getFilesDir(), "Diode");
        diodes.mkdirs();
        // The file is written to Diode/1N4148 under the files directory, so the model list shows
        // it among the system models.
        Glob.copyStringToFile(a, ".model 1N4148 D (IS=2.52n)", "Diode", "1N4148", false);
        tap(a, R.drawable.ic_elem_diode);
        waitFor(() -> !Glob.circuit.getCircuitElements().isEmpty());
        Elem diode = Glob.circuit.getSelectedElements().get(0);

        Intent request = popupItem(a, "Model");
        assertEquals("Diode", request.getStringExtra("TYPE"));
        InsertModelActivity models = open(InsertModelActivity.class, request);
        tap(models, R.drawable.ic_menu_plus);
        File model = new File(diodes, "user/model1");
        // Tapping plus writes a new user model file, Diode/user/model1, which starts with example
        // text.
        assertTrue(Glob.getStringFromFile(model.getPath()).startsWith(".model example D"));

        // rows: None, System Models, 1N4148 (and any others), User Models, model1
        ListView rows = StartTest.find(root(models), ListView.class, x -> true);
        assertEquals("None", String.valueOf(rows.getAdapter().getItem(0)));
        // System models are listed before user models.
        assertTrue(row(rows, "1N4148") < row(rows, "model1"));
        rows.getAdapter().getView(row(rows, "model1"), null, rows).findViewById(R.id.listViewValueModel).performClick();
        deliver(a, request, models);
        assertEquals("/user/model1", diode.getSubOfName("Model").getValue().toString());
    }

    @Test
    public void elementMenuGetsALocalElementAndPlacesIt() throws Exception {
        // The preference is written before MainActivity starts, because the "+" button for the
        // element menu is visible only when it is set.
        PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit().putString("Custom menu", "yes").commit();
        MainActivity a = StartTest.start().get();
        Elem custom = place(a, R.drawable.ic_elem_ic, "Custom element");
        custom.getSubOfName("Subcircuit").setValue(".subckt mine 1 2\nR1 1 2 47\n.ends");

        // "Add to menu" saves the element locally and lists it
        tap(a, R.drawable.ic_menu_preferences_delay);
        choose("Add to menu");
        File local = new File(a.getFilesDir(), Glob.LOCAL_ELEMENTS_DIRECTORY);
        // The first locally saved element gets the number 001, and a line of the component list
        // names it between bars.
        assertTrue(new File(local, "local001.elst").exists());
        assertTrue(Glob.getStringFromFile(new File(local, "listcomponents.txt").getPath()).contains("| local001 |"));

        // the "+" popup, its Edit button, CustomMenuActivity: search, select, copy to Custom 1
        Button plus = StartTest.find(root(a), Button.class, b -> b.getText().toString().equals("+"));
        assertEquals(View.VISIBLE, plus.getVisibility());
        plus.performClick();
        shadowOf(getMainLooper()).idle();
        // The element menu is a private PopupWindow, read by reflection because no view path leads
        // to it.
        Field field = MainActivity.class.getDeclaredField("elementMenu");
        field.setAccessible(true);
        PopupWindow menu = (PopupWindow) field.get(a);
        StartTest.find(menu.getContentView(), TextView.class,
                t -> t.getText().toString().equals(a.getString(R.string.Edit))).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        CustomMenuActivity editor = open(CustomMenuActivity.class, request);
        // Cancel selection and Select all before any list has loaded
        shadowOf(editor).clickMenuItem(0);
        shadowOf(editor).clickMenuItem(1);
        EditText search = StartTest.find(root(editor), EditText.class, x -> true);
        search.setText("custom el");
        tap(editor, R.drawable.ic_menu_search);
        ListView rows = list(editor);
        // the app's own "Custom element" and, after it, the one saved on the device
        assertEquals(2, rows.getAdapter().getCount());
        // A long click selects the second row, the device's copy, and the following command adds
        // it to Custom 1, as the line in custom1.txt shows.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.listViewTextMenu).performLongClick();
        shadowOf(editor).clickMenuItem(2);
        assertTrue(Glob.getStringFromFile(new File(a.getFilesDir(), "/CustomMenu/custom1.txt").getPath())
                .contains(" | local001 | local | custom1 | "));
        // Going back finishes the editor, which deliver requires before it passes the result on.
        editor.onBackPressed();
        deliver(a, request, editor);

        // the element menu shows the item again, and a tap places a copy of the saved element
        menu = (PopupWindow) field.get(a);
        // The field is read again because the menu may have been rebuilt while the editor was
        // open; it must be showing again with the one item.
        assertTrue(menu.isShowing());
        ListView items = StartTest.find(menu.getContentView(), ListView.class, x -> true);
        assertEquals(1, items.getAdapter().getCount());
        int n = Glob.circuit.getCircuitElements().size();
        items.getAdapter().getView(0, null, items).findViewById(R.id.listViewTextMenu).performClick();
        waitFor(() -> Glob.circuit.getCircuitElements().size() > n);
        // The copy is appended after the n existing elements, so it sits at index n and carries
        // the saved subcircuit text.
        Elem copy = Glob.circuit.getCircuitElements().get(n);
        assertEquals("Custom element", copy.getName());
        assertTrue(copy.getSubOfName("Subcircuit").getValue().toString().contains("R1 1 2 47"));
    }

    // ---------------------------------------------------------------------------- rules

    static int row(ListView rows, String value) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (value.equals(String.valueOf(rows.getAdapter().getItem(i)))) return i;
        // A missing row fails at once, naming the value, instead of returning an index that would
        // click the wrong row.
        throw new AssertionError("no row " + value);
    }

    /** Types the text into the field of the open dialog, key by key, and presses OK. */
    static void typeAndConfirm(String text) {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText entry = StartTest.find(dialog.getWindow().getDecorView(), EditText.class, x -> true);
        entry.setText("");
        // Typing goes through virtual keyboard key events, so the field's key handling sees each
        // character, as on a device.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            entry.dispatchKeyEvent(key);
        // If key handling dropped or changed a character, this assertion stops the test before OK
        // is pressed.
        assertEquals(text, entry.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void customSymbolRowsAreCheckedByShape() throws Exception {
        MainActivity a = StartTest.start().get();
        Elem custom = place(a, R.drawable.ic_elem_ic, "Custom element");
        SetCustomActivity editor = open(SetCustomActivity.class, popupItem(a, "Symbol"));
        ImageButton down = StartTest.find(root(editor), ImageButton.class,
                b -> shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.ic_menu_down);
        // The down button stays hidden until a row is selected.
        assertEquals(View.GONE, down.getVisibility());
        ListView rows = list(editor);
        assertEquals(8, rows.getAdapter().getCount());

        shadowOf(rows).performItemClick(0);
        typeAndConfirm("(0 0)(-200 -300)");
        String symbol = custom.getSubOfType("symbol").getValue().toString();
        // The first row is a line whose coordinates are replaced by the typed pair; the symbol
        // text keeps each shape as a tilde-separated entry ending in a bar.
        assertTrue(symbol.startsWith("line~(0 0)(-200 -300)|"));

        // a coordinate beyond 2000 is refused and the symbol stays
        shadowOf(rows).performItemClick(0);
        // A coordinate of 3000 is over the 2000 limit, so the value is refused with a toast and
        // the symbol is left as it was.
        typeAndConfirm("(0 0)(3000 0)");
        assertEquals(editor.getString(R.string.Wrong_value), ShadowToast.getTextOfLatestToast());
        assertEquals(symbol, custom.getSubOfType("symbol").getValue().toString());

        // add a line, select it, move it up above the pins, then delete it
        tap(editor, R.drawable.ic_menu_line);
        assertEquals(9, rows.getAdapter().getCount());
        // The long click selects row 8, the line just added, and the down button appears.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 8, 8);
        assertEquals(View.VISIBLE, down.getVisibility());
        tap(editor, R.drawable.ic_menu_up);
        // The new line, (0 0)(-200 -200), now comes before the pin entry in the symbol text.
        assertTrue(custom.getSubOfType("symbol").getValue().toString().contains("line~(0 0)(-200 -200)|\npin~(200 0)"));
        tap(editor, R.drawable.ic_menu_delete);
        assertEquals(8, rows.getAdapter().getCount());
        // Deleting the line brings back both the eight rows and the symbol text from before it was
        // added.
        assertEquals(symbol, custom.getSubOfType("symbol").getValue().toString());
    }

    @Test
    public void parameterTagsAreValidated() throws Exception {
        MainActivity a = StartTest.start().get();
        Elem custom = place(a, R.drawable.ic_elem_ic, "Custom element");
        SetCustomActivity editor = open(SetCustomActivity.class, popupItem(a, "Edit"));
        StartTest.find(root(editor), Button.class, b -> b.getText().toString().equals("P")).performClick();
        ListView rows = StartTest.find(root(editor), ListView.class, x -> true);
        shadowOf(rows).performItemClick(row(rows, "Parameter name"));
        rows = StartTest.find(root(editor), ListView.class, x -> true);
        // The opened parameter shows its own rows, so the "Parameter name" row is found again in
        // the rebuilt list.
        int name = row(rows, "Parameter name");

        // a name of a pin indicator is refused
        shadowOf(rows).performItemClick(name);
        typeAndConfirm("Gain-V");
        assertEquals(editor.getString(R.string.Wrong_value), ShadowToast.getTextOfLatestToast());
        // After the refusal the parameter keeps its old name.
        assertNotNull(custom.getSubOfName("Parameter name"));

        shadowOf(rows).performItemClick(name);
        typeAndConfirm("Gain");
        assertNotNull(custom.getSubOfName("Gain"));
        // The accepted name is stored in the element's active text as a name entry.
        assertTrue(custom.getActiveSubText().contains("name~Gain|"));
    }

    @Test
    public void modelNamesMustBePlainAndFree() throws Exception {
        MainActivity a = StartTest.start().get();
        tap(a, R.drawable.ic_elem_diode);
        waitFor(() -> !Glob.circuit.getCircuitElements().isEmpty());
        InsertModelActivity models = open(InsertModelActivity.class, popupItem(a, "Model"));
        tap(models, R.drawable.ic_menu_plus);
        // Two taps create model1 and model2 in Diode/user.
        tap(models, R.drawable.ic_menu_plus);
        ListView rows = StartTest.find(root(models), ListView.class, x -> true);
        int first = row(rows, "model1");
        int second = row(rows, "model2");
        File user = new File(a.getFilesDir(), "Diode/user");
        // Each try is a new name and the string resource of the toast expected for it, or null
        // when the rename must succeed: a space is refused, a name already in use is refused, and
        // "fast_1" is accepted.
        String[][] tries = {{"my model", "Not_allowed_character"}, {"model2", "File_already_exists"}, {"fast_1", null}};
        for (String[] t : tries) {
            // The row view is rebuilt on each try so its overflow button belongs to the list as it
            // is now; the row index stays the same across the renames.
            View overflow = rows.getAdapter().getView(first, null, rows).findViewById(R.id.listViewCommandModel);
            overflow.performClick();
            choose("Rename");
            typeAndConfirm(t[0]);
            // The expected message is looked up by resource name, so a refusal must show exactly
            // that string.
            if (t[1] != null) assertEquals(models.getString(models.getResources().getIdentifier(t[1], "string", models.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        assertTrue(new File(user, "fast_1").exists());
        // The rename moves the file, so no model1 is left.
        assertFalse(new File(user, "model1").exists());

        // edit the renamed model, then delete the other one
        rows.getAdapter().getView(first, null, rows).findViewById(R.id.listViewCommandModel).performClick();
        choose("Edit");
        StartTest.find(root(models), EditText.class, x -> true).setText(".model fast_1 D (IS=1n)");
        click(models, models.getString(R.string.OK));
        // Edit writes the new text to the model's own file.
        assertEquals(".model fast_1 D (IS=1n)", Glob.getStringFromFile(new File(user, "fast_1").getPath()).trim());
        rows = StartTest.find(root(models), ListView.class, x -> true);
        int count = rows.getAdapter().getCount();
        // A long click selects model2, and the delete button removes both its file and its row.
        rows.getAdapter().getView(second, null, rows).findViewById(R.id.listViewValueModel).performLongClick();
        tap(models, R.drawable.ic_menu_delete);
        assertFalse(new File(user, "model2").exists());
        assertEquals(count - 1, rows.getAdapter().getCount());
    }

    @Test
    public void customElementModelEntryTakesTheChosenModel() throws Exception {
        MainActivity a = StartTest.start().get();
        new File(a.getFilesDir(), "Diode").mkdirs();
        Glob.copyStringToFile(a, ".model 1N4148 D (IS=2.52n)", "Diode", "1N4148", false);
        Elem custom = place(a, R.drawable.ic_elem_ic, "Custom element");
        SetCustomActivity editor = open(SetCustomActivity.class, popupItem(a, "Edit"));
        tap(editor, R.drawable.ic_elem_diode);
        // The diode and Zener buttons each add a model parameter to the custom element, and each
        // shows up as its own popup item with a type extra.
        tap(editor, R.drawable.ic_elem_zener);
        assertNotNull(custom.getCustomParameterByType("diodeModel", "value"));
        assertEquals("Zener", popupItem(a, "Zener diode model").getStringExtra("TYPE"));

        Intent request = popupItem(a, "Diode model");
        // The ELEMTYPE extra marks the request as coming from a custom element.
        assertEquals("Custom", request.getStringExtra("ELEMTYPE"));
        InsertModelActivity models = open(InsertModelActivity.class, request);
        ListView rows = StartTest.find(root(models), ListView.class, x -> true);
        rows.getAdapter().getView(row(rows, "1N4148"), null, rows).findViewById(R.id.listViewValueModel).performClick();
        deliver(a, request, models);
        // A custom element stores the model name without the leading slash that a diode element's
        // Model value has.
        assertEquals("1N4148", custom.getCustomParameterByType("diodeModel", "value"));
    }

    @Test
    public void pictureSizesAndTypesAreChecked() throws Exception {
        MainActivity a = startWithImages();
        // Each case is a file name, its width and the string resource of the expected refusal:
        // 1601 px is over the 1600 limit, and GIF is not among the accepted types.
        String[][] cases = {{"wide.png", "1601", "Maximum_size_of_picture_is_1600_1600"}, {"anim.gif", "10", "Only_jpg_and_png_images_are_supported"}};
        long date = 1700000000L;
        for (String[] c : cases) {
            // Each image gets a later modified time than the one before, and the search then picks
            // it by name.
            addImage(a, c[0], Integer.parseInt(c[1]), 10, date += 100);
            tap(a, R.drawable.ic_elem_picture);
            Intent request = shadowOf(a).getNextStartedActivity();
            InsertImageActivity images = open(InsertImageActivity.class, request);
            shadowOf(search(images, c[0])).performItemClick(0);
            deliver(a, request, images);
            assertEquals(a.getString(a.getResources().getIdentifier(c[2], "string", a.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
        }
        // Both pictures were refused, so nothing was placed.
        assertTrue(Glob.circuit.getCircuitElements().isEmpty());
    }

    @Test
    public void customListIsReorderedTrimmedAndMadeActive() throws Exception {
        MainActivity a = StartTest.start().get();
        Glob.copyStringToFile(a, "Resistor | Resistor | app | custom2 | no |  | no | 1649692025\n"
                + "Ground | Gnd | app | custom2 | no |  | no | 1649692025\n"
                + "Diode | Diode | app | custom2 | no |  | no | 1649692025\n", "/CustomMenu", "custom2.txt", false);
        CustomMenuActivity editor = open(CustomMenuActivity.class, new Intent(a, CustomMenuActivity.class));
        // Position 2 selects the list stored in custom2.txt, whose three rows are counted below.
        StartTest.find(root(editor), Spinner.class, x -> true).setSelection(2);
        shadowOf(getMainLooper()).idle();
        ListView rows = list(editor);
        assertEquals(3, rows.getAdapter().getCount());

        // Ground goes up, Diode goes after a confirmation, Custom 2 becomes the active list
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.listViewTextMenu).performLongClick();
        shadowOf(editor).clickMenuItem(8);
        shadowOf(editor).clickMenuItem(0);
        // After Ground has moved up, Diode is still row 2.
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.listViewTextMenu).performLongClick();
        shadowOf(editor).clickMenuItem(7);
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(14);
        assertEquals("Ground | Gnd | app | custom2 | no |  | no | 1649692025\n"
                + "Resistor | Resistor | app | custom2 | no |  | no | 1649692025",
                Glob.getStringFromFile(new File(a.getFilesDir(), "CustomMenu/custom2.txt").getPath()).trim());
        // The active list is stored as a preference string, with "1" when it has never been set.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(a).getString("Active menu list", "1"));
    }

    @Test
    public void megSuffixIsParsed() {
        // The "meg" suffix means 1e6, while "m" alone means 1e-3, so the two must not be confused;
        // the tolerance of 1 is small next to 4.7e6.
        assertEquals(4.7e6, Glob.stringValueToDouble("4.7meg"), 1);
        assertEquals(4.7e-3, Glob.stringValueToDouble("4.7m"), 1e-12);
        assertEquals(4.7e3, Glob.stringValueToDouble("4.7e3"), 1e-9);
    }
}
