/*
 * Keeps the circuit page as data and runs everything done with it, from editing and wire routing
 * to the XML file format, undo snapshots and simulation. Placed elements sit in circuitElements in
 * drawing order, with their pins registered by position in junctions. createNodeNumbers turns
 * shared junctions and plain wires into node numbers, which the netlist, the output names and the
 * oscilloscope formulas all use. One reflective field table, SUB_FIELDS, serves both parseXml and
 * the writer, and undo steps are saved circuit files. simulateAndPlot runs on a timer thread and
 * goes from netlist to simulator process to raw file, then updates labels, plot and oscilloscopes.
 */
package com.sellemex.electriccircuitstudio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The circuit page: the placed elements, their junctions, the selection, clipboard and undo
 * history, the page view (MainCanvas) and the circuit file format. Glob.circuit holds the one
 * instance, created by MainActivity.
 *
 * File format (circuit files, element files and the library): XML. The root's children are
 * &lt;constant&gt; (a LibraryConstant, one child per setter: name, pin, position, ...) and
 * &lt;element&gt; (name, description, position, rotation, flip, activeSub and any number of
 * &lt;subelement&gt;, whose children are the Sub text fields of SUB_FIELDS). A circuit file
 * holds the "Settings" element first, then the elements in drawing order.
 */
public class Circuit {
    /**
     * Log tag for this class; writeLog also falls back to it for the system log when it is given a
     * null tag.
     */
    private static final String TAG = "Circuit";

    /**
     * What the page does with touches.
     */
    public enum PageState { PAGE_IDLE, PAGE_WIRE, PAGE_SELECTION, PAGE_SELECT_NODE, PAGE_PLACE_ELEM, PAGE_DRAG_START, PAGE_DRAG_SUB }

    /**
     * Target of loadElements: the library maps, or the list of loaded elements.
     */
    public enum WhereToLoad { TO_LIBRARY, TO_LIST }

    /**
     * Sub text fields in file order; each has get&lt;Field&gt;() returning StringBuffer and
     * set&lt;Field&gt;(String). The reader and the writer both use this table.
     */
    private static final String[] SUB_FIELDS = {"name", "title", "description", "type", "constant", "editable", "text", "font",
            "value", "unit", "minValue", "maxValue", "denotation", "designation", "modelType", "subckt", "shift", "scale",
            "rotation", "showGraph", "showText", "showIndicator", "showPlot", "showBox", "numType", "cursor1", "cursor2",
            "points", "transStart", "transStop", "transPointCount", "transInitCond", "dcStart", "dcStop", "dcStep", "dcSrc",
            "acStart", "acStop", "acPointCount", "acType", "analysis", "showGrid", "plotColor", "canvasBackgroundColor",
            "canvasTextColor", "lineWidth", "date", "minSize", "maxSize", "foregroundColor", "backgroundColor", "roundedBox",
            "gridColor", "boxMargins", "textboxMargins", "showPins", "iecSymbols", "version", "alignment", "precision",
            "autoTime", "lineColor", "plotForegroundColor", "plotBackgroundColor", "boxBorderColor", "controlColor",
            "graphLineWidth", "forcePreserve", "forceGear", "wireColor"};

    /**
     * Page settings of the "Main" settings sub that resetProperties copies from a preset.
     */
    private static final String[] PAGE_SETTINGS = {"showGrid", "canvasBackgroundColor", "canvasTextColor", "lineWidth", "minSize",
            "maxSize", "gridColor", "boxMargins", "textboxMargins", "showPins", "iecSymbols", "precision", "autoTime",
            "lineColor", "plotForegroundColor", "plotBackgroundColor", "boxBorderColor", "controlColor", "graphLineWidth",
            "wireColor"};

    /**
     * Simulation settings, kept by resetProperties when asked to.
     */
    private static final String[] SIMULATION_SETTINGS = {"transStart", "transStop", "transPointCount", "transInitCond", "dcStart",
            "dcStop", "dcStep", "dcSrc", "acStart", "acStop", "acPointCount", "acType", "analysis", "forcePreserve", "forceGear"};

    /**
     * Sub types that a "Custom element" rebuilds from its body text; they are not stored as subs.
     */
    private static final List<String> CUSTOM_TYPES = Arrays.asList("label-custom", "param-custom", "label-param-custom",
            "model-param-custom", "label-model-param-custom", "source-param-custom", "label-voltage-indicator-custom",
            "label-voltage-drop-indicator-custom", "label-current-indicator-custom");

    /**
     * Getters and setters are looked up once per SUB_FIELDS entry by the static block below.
     * field, setField and parseSub all reach the Sub fields through these two maps, so reading and
     * writing use the same set of names.
     */
    private static final Map<String, Method> SUB_GETTERS = new LinkedHashMap<>();
    private static final Map<String, Method> SUB_SETTERS = new LinkedHashMap<>();

    static {
        // Accessor names come from capitalising the first letter of each field: "minValue" gives
        // getMinValue() and setMinValue(String).
        for (String field : SUB_FIELDS) {
            String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
            try {
                SUB_GETTERS.put(field, Sub.class.getMethod("get" + cap));
                SUB_SETTERS.put(field, Sub.class.getMethod("set" + cap, String.class));
            } catch (NoSuchMethodException e) {
                // A missing accessor fails class initialisation at once, so a name added to
                // SUB_FIELDS without matching Sub methods cannot silently drop that field from
                // files.
                throw new IllegalStateException("Sub has no accessors for " + field, e);
            }
        }
    }

    /**
     * The owning activity; buttons, scroll bars and parameter windows are reached through it, and
     * frameWidth compares it with the context of Glob.mainFrame.
     */
    private final MainActivity context;
    /**
     * The page view; the views of elements and labels are its children, which is why discard and
     * clearPage remove views from it.
     */
    private final MainCanvas mainCanvas;
    /**
     * volatile, so a state set on one thread is seen at once by another; every completed load sets
     * it back to PAGE_IDLE.
     */
    private volatile PageState state = PageState.PAGE_IDLE;

    /**
     * List order is drawing order. The file writer, the node numbering and the netlist all walk
     * this list, so node numbers and netlist order follow it.
     */
    private final List<Elem> circuitElements = new ArrayList<>();
    private final List<Elem> selectedElements = new ArrayList<>();
    /**
     * Replaced rather than cleared by freeFloatingElementsList and clearPage, so a list handed out
     * earlier by getFloatingElements keeps its contents.
     */
    private List<Elem> floatingElements = new ArrayList<>();
    /**
     * Wires with exactly one end on the floating group; initDraggedWires fills it and takes their
     * pins out of the junctions, and moveDraggedWires puts the pins back after each move.
     */
    private final List<Elem> draggedWires = new ArrayList<>();
    /**
     * Hidden copies made by copySelectedElementsToClipboard; their views are discarded before the
     * clipboard is filled again.
     */
    private final List<Elem> clipboard = new ArrayList<>();
    /**
     * Elements read by loadElements(TO_LIST); the previous ones are discarded and replaced on
     * every successful read.
     */
    private final List<Elem> loadedElements = new ArrayList<>();
    /**
     * Order matters: graphElements inserts new outputs at the front, and
     * ScopeFormula.currentColumn takes the first matching current output in this order.
     */
    private final List<Sub> outSubelements = new ArrayList<>();
    /**
     * One Junction per pin position, each holding the pins at that point. createNodeNumbers joins
     * all pins of one junction into one node.
     */
    private final Map<Pos, Junction> junctions = new LinkedHashMap<>();
    /**
     * Cleared by deleteElement when the sub's element is deleted, and by selectAllElements(false)
     * and clearPage.
     */
    private Sub selectedSubelement;
    /**
     * Cursor subs of the plot; deleteElement and clearPage set them to null so they never point at
     * a sub that is gone.
     */
    private Sub cursor1Sub;
    private Sub cursor2Sub;

    private String filename = Glob.INITIAL_FILE;
    private String directory = "";
    private String title = Glob.INITIAL_FILE;
    /**
     * Number of the undo step now shown. Step numbers keep growing, and undoName maps them onto a
     * ring of Glob.UNDO_LEVEL files. After a fresh load both counters are -1, so the first
     * snapshot is step 0.
     */
    private int undoReturned = 0;
    /**
     * Newest step saved; makeRedo cannot go beyond it, and makeUndo uses it to find the oldest
     * step still on disk.
     */
    private int undoLastSaved = 0;
    /**
     * Set by edits in Normal mode and by undo or redo; cleared only when a file is freshly loaded.
     */
    private boolean circuitChanged = false;
    // what resetMainCanvasBeforeExporting took off the page until restoreMainCanvas
    private List<Elem> exportSelection;
    /**
     * The selected node at export time, or null when no node was selected.
     */
    private Pos exportNode;
    /**
     * Set in drawPage's finally block whether drawing worked or not; restoreMainCanvas checks it
     * to decide whether to wait.
     */
    private boolean exportDrawn;
    /**
     * Set when restoreMainCanvas runs before the picture is drawn; drawPage then runs the restore
     * itself once it has finished.
     */
    private boolean exportRestore;

    /**
     * Creates the page view at once: elements can be built and a circuit loaded before the view
     * is attached to the layout.
     */
    public Circuit(MainActivity context) {
        // The view is sized right away. Before layout frameWidth and frameHeight return 0, so
        // updateCanvasSizes uses the display size instead.
        this.context = context;
        mainCanvas = new MainCanvas(context);
        updateCanvasSizes();
    }

    // ------------------------------------------------------------------------------------------
    // Plain state
    // ------------------------------------------------------------------------------------------

    public PageState getState() { return state; }
    public void setState(PageState state) { this.state = state; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getDirectory() { return directory; }
    public void setDirectory(String directory) { this.directory = directory; }
    /**
     * Title of the circuit, the file name with ".elst".
     */
    public void setTitle(String title) { this.title = title; }

    public int getUndoReturned() { return undoReturned; }
    public void setUndoReturned(int undoReturned) { this.undoReturned = undoReturned; }
    public int getUndoLastSaved() { return undoLastSaved; }
    public void setUndoLastSaved(int undoLastSaved) { this.undoLastSaved = undoLastSaved; }
    public boolean getCircuitChanged() { return circuitChanged; }
    public void setCircuitChanged(boolean circuitChanged) { this.circuitChanged = circuitChanged; }

    /**
     * The placed elements in drawing order.
     */
    public List<Elem> getCircuitElements() { return circuitElements; }
    /**
     * The selection, newest first.
     */
    public List<Elem> getSelectedElements() { return selectedElements; }
    public Map<Pos, Junction> getJunctions() { return junctions; }
    public List<Elem> getClipboard() { return clipboard; }
    /**
     * Elements read by loadElements(TO_LIST), waiting to be placed.
     */
    public List<Elem> getLoadedElements() { return loadedElements; }
    /**
     * Measured subs shown as value, graph, indicator or plot, in display order.
     */
    public List<Sub> getOutSubelements() { return outSubelements; }
    public List<Elem> getFloatingElements() { return floatingElements; }
    /**
     * Stores the caller's list itself, not a copy; initDraggedWires later appends whole-moving
     * wires to whatever list is set here.
     */
    public void setFloatingElements(List<Elem> floatingElements) { this.floatingElements = floatingElements; }
    public List<Elem> getDraggedWires() { return draggedWires; }
    public Sub getSelectedSubelement() { return selectedSubelement; }
    public void setSelectedSubelement(Sub sub) { selectedSubelement = sub; }
    public Sub getCursor1Sub() { return cursor1Sub; }
    public void setCursor1Sub(Sub sub) { cursor1Sub = sub; }
    public Sub getCursor2Sub() { return cursor2Sub; }
    public void setCursor2Sub(Sub sub) { cursor2Sub = sub; }

    /**
     * Empties the floating (dragged) group.
     */
    public void freeFloatingElementsList() {
        floatingElements = new ArrayList<>();
    }

    // ------------------------------------------------------------------------------------------
    // Log
    // ------------------------------------------------------------------------------------------

    /**
     * Appends "date tag: msg" to log.txt in Glob.LOG_DIRECTORY under the files directory (the
     * file ViewTextActivity shows). Any thread may call it, also before the layout exists.
     */
    public synchronized void writeLog(String tag, String msg) {
        // synchronized, so lines written by different threads do not interleave in the file. The
        // system log always gets the message, even when the file cannot be written.
        Log.i(tag == null ? TAG : tag, msg == null ? "null" : msg);
        try {
            File dir = new File(context.getFilesDir(), Glob.LOG_DIRECTORY);
            // Without the directory the message reaches only the system log.
            if (!dir.exists() && !dir.mkdirs()) return;
            File log = new File(dir, "log.txt");
            // The log is started afresh once it passes 512 kB.
            boolean append = log.length() < 512 * 1024;
            try (Writer w = new FileWriter(log, append)) {
                // Locale.ROOT keeps the date format independent of the device language.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
                // The file uses tag exactly as given, so a null tag prints as "null" here, while
                // the system log above used TAG.
                w.write(date + " " + tag + ": " + msg + "\n");
            }
        } catch (IOException e) {
            // Write failures are only logged; callers never learn of them.
            Log.e(TAG, "IOException in writeLog()", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Page view, zoom and scrolling
    // ------------------------------------------------------------------------------------------

    public MainCanvas getMainCanvas() { return mainCanvas; }

    /**
     * Width of Glob.mainFrame, but only when that frame belongs to this activity and has been laid
     * out. 0 otherwise, which callers read as "not laid out yet".
     */
    private int frameWidth() {
        if (Glob.mainFrame != null && Glob.mainFrame.getContext() == context && Glob.mainFrame.getWidth() > 0)
            return Glob.mainFrame.getWidth();
        return 0;
    }

    /**
     * Height counterpart of frameWidth, with the same rule of returning 0.
     */
    private int frameHeight() {
        if (Glob.mainFrame != null && Glob.mainFrame.getContext() == context && Glob.mainFrame.getHeight() > 0)
            return Glob.mainFrame.getHeight();
        return 0;
    }

    /**
     * Applies Glob.mScaleFactor and Glob.mShiftX/Y to the page view and sizes it to cover both
     * the page and the frame, so that every visible point of the frame is on the page.
     */
    public void updateCanvasSizes() {
        // A scale of 0 or less counts as 1, so the divisions below never divide by zero or invert
        // the page.
        float scale = Glob.mScaleFactor > 0 ? Glob.mScaleFactor : 1.0f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Before layout the display size is used as the frame size.
        int fw = frameWidth() > 0 ? frameWidth() : metrics.widthPixels;
        int fh = frameHeight() > 0 ? frameHeight() : metrics.heightPixels;
        // The view must reach from the page origin to the frame's right and bottom edges in page
        // units. Example: a 1080 px frame, a shift of -200 and a scale of 2 give ceil(1280 / 2) =
        // 640, so the width is max(maxPageWidth, 640) + 1.
        int w = Math.max(Glob.maxPageWidth, (int) Math.ceil((fw - Glob.mShiftX) / scale)) + 1;
        int h = Math.max(Glob.maxPageHeight, (int) Math.ceil((fh - Glob.mShiftY) / scale)) + 1;
        // New layout params are set only when there are none or the size changed, because
        // setLayoutParams requests a new layout.
        ViewGroup.LayoutParams lp = mainCanvas.getLayoutParams();
        if (lp == null) {
            mainCanvas.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        } else if (lp.width != w || lp.height != h) {
            lp.width = w;
            lp.height = h;
            mainCanvas.setLayoutParams(lp);
        }
        // Zoom and scroll are view transform properties, so changing them moves the drawn page
        // without laying it out again.
        mainCanvas.setScaleX(scale);
        mainCanvas.setScaleY(scale);
        mainCanvas.setTranslationX(Glob.mShiftX);
        mainCanvas.setTranslationY(Glob.mShiftY);
    }

    /**
     * Moves the scroll bars of MainActivity, once its layout exists.
     */
    void updateScrollBars() {
        // Scroll bars are updated only once the frame has a width, since MainActivity's scroll
        // bars need the layout.
        if (frameWidth() > 0) context.updateScrollBars();
    }

    /**
     * Recomputes the page and the view. keepScale keeps the zoom, otherwise the circuit is fitted
     * to the frame (to its width in Book and Calc mode). keepShift keeps the scroll position,
     * otherwise the circuit's top left is shown. Both true only clamps the view to the page.
     */
    public void updatePageSize(boolean keepScale, boolean keepShift) {
        int fw = frameWidth();
        int fh = frameHeight();
        // Book and Calc pages are fitted to the frame width and get a page size from their
        // content; every other mode uses the full MAX_PAGE_SIZE page.
        boolean pageMode = Glob.mode != null && (Glob.mode.equals("Book") || Glob.mode.equals("Calc"));
        // Before layout only the page maximum is reset (outside Book and Calc) and the view is
        // sized; scale and shift are left untouched.
        if (fw <= 0 || fh <= 0) {
            if (!pageMode) {
                Glob.maxPageWidth = Glob.MAX_PAGE_SIZE;
                Glob.maxPageHeight = Glob.MAX_PAGE_SIZE;
            }
            updateCanvasSizes();
            return;
        }
        // One grid step of margin is kept around the content, with left and top clamped at 0.
        int margin = Glob.GRID_SPACING;
        Pos min = new Pos();
        Pos max = new Pos();
        float left, top, right, bottom;
        // With no content, the frame size taken at scale 1 is the area to fit, so an empty page
        // gets min(1, fw / fw, fh / fh) = 1.
        if (contentBounds(new ArrayList<>(circuitElements), min, max)) {
            left = Math.max(0, min.x - margin);
            top = Math.max(0, min.y - margin);
            right = max.x + margin;
            bottom = max.y + margin;
        } else {
            left = 0;
            top = 0;
            right = fw;
            bottom = fh;
        }
        float scale = Glob.mScaleFactor > 0 ? Glob.mScaleFactor : 1.0f;
        if (!keepScale) {
            // Book and Calc fill the width: content 2000 units wide in a 1000 px frame gives 0.5.
            // Other modes never zoom in past 1, so a 400-unit circuit in a 1000 px frame stays at
            // 1. Both results are then clamped to MIN and MAX_PAGE_SCALE.
            if (pageMode) scale = fw / (right - left);
            else scale = Math.min(1.0f, Math.min(fw / (right - left), fh / (bottom - top)));
            scale = Math.max(Glob.MIN_PAGE_SCALE, Math.min(Glob.MAX_PAGE_SCALE, scale));
        }
        if (pageMode) {
            // In page mode the page is just big enough for the content and for one frame of view,
            // capped at MAX_PAGE_SIZE. Example: content reaching 800 at scale 0.5 in a 1000 px
            // frame gives max(800, 2000) = 2000.
            Glob.maxPageWidth = Math.min(Glob.MAX_PAGE_SIZE, Math.max((int) Math.ceil(right), (int) Math.ceil(fw / scale)));
            Glob.maxPageHeight = Math.min(Glob.MAX_PAGE_SIZE, Math.max((int) Math.ceil(bottom), (int) Math.ceil(fh / scale)));
        } else {
            Glob.maxPageWidth = Glob.MAX_PAGE_SIZE;
            Glob.maxPageHeight = Glob.MAX_PAGE_SIZE;
        }
        float shiftX = Glob.mShiftX;
        float shiftY = Glob.mShiftY;
        // A fresh view puts the content's top-left corner at the frame's top-left corner.
        if (!keepShift) {
            shiftX = -left * scale;
            shiftY = -top * scale;
            // a circuit narrower than the frame is centred
            float freeX = fw - (right - left) * scale;
            if (!pageMode && freeX > 0) shiftX += freeX / 2;
        }
        // The shift may not go below the point where the page's right or bottom edge meets the
        // frame edge. Example: a 2000-unit page at scale 0.5 in a 1000 px frame allows no lower
        // shift than min(1000 - 1000, 0) = 0.
        shiftX = Math.max(shiftX, Math.min(fw - Glob.maxPageWidth * scale, 0));
        shiftY = Math.max(shiftY, Math.min(fh - Glob.maxPageHeight * scale, 0));
        Glob.mScaleFactor = scale;
        // The shift is never positive, so the page's left and top edges never move into the frame;
        // rounding keeps the translation on whole pixels.
        Glob.mShiftX = Math.min(0, Math.round(shiftX));
        Glob.mShiftY = Math.min(0, Math.round(shiftY));
        updateCanvasSizes();
        updateScrollBars();
    }

    /**
     * Page update after a paste or a menu insert; the arguments are those of updatePageSize.
     */
    public void updatePageSizeForPaste(boolean keepScale, boolean keepShift) {
        updatePageSize(keepScale, keepShift);
    }

    /**
     * Union of the element and label bounds of elems; false when there is nothing.
     */
    private boolean contentBounds(List<Elem> elems, Pos min, Pos max) {
        // min and max are written only when some element had usable bounds, so callers must check
        // the result before reading them.
        boolean any = false;
        Pos a = new Pos();
        Pos b = new Pos();
        for (Elem el : elems) {
            // Shapes and labels report their bounds separately. Both are merged, so a label
            // sticking out of its element still widens the page.
            el.getAllCanvasesAbsBounds(a, b);
            any = addBounds(a, b, min, max, any);
            el.getAllLabelsAbsBounds(a, b);
            any = addBounds(a, b, min, max, any);
        }
        return any;
    }

    /**
     * Adds a-b to min-max (which holds bounds when any) if they were computed (an element
     * without shapes or labels keeps its sentinels); true when min-max holds bounds then.
     */
    private static boolean addBounds(Pos a, Pos b, Pos min, Pos max, boolean any) {
        // Boxes that are inverted (a beyond b) or that reach 100 page sizes or more from the
        // origin are treated as uncomputed and skipped.
        int limit = 100 * Glob.MAX_PAGE_SIZE;
        if (!(a.x <= b.x && a.y <= b.y && a.x > -limit && a.y > -limit && b.x < limit && b.y < limit)) return any;
        // The first usable box sets min and max directly, because they hold whatever values the
        // caller created them with.
        if (!any) {
            min.x = a.x; min.y = a.y; max.x = b.x; max.y = b.y;
        } else {
            min.x = Math.min(min.x, a.x); min.y = Math.min(min.y, a.y);
            max.x = Math.max(max.x, b.x); max.y = Math.max(max.y, b.y);
        }
        return true;
    }

    public void setGridColor(int color) {
        mainCanvas.setGridColor(color);
    }

    /**
     * Gives the scroll bars the colour Glob.control_color.
     */
    public void setScrollBarsPaint() {
        // Before the scroll bars exist this does nothing.
        if (context.getScrollBarsPaint() != null) context.getScrollBarsPaint().setColor(Glob.control_color);
    }

    public void showWireStart(int x, int y) { mainCanvas.showWireStart(x, y); }
    public void hideWireStart(int x, int y) { mainCanvas.hideWireStart(); }
    /**
     * The wire end is passed to flash as both corners of a zero-size area.
     */
    public void animateWireEnd(int x, int y) { mainCanvas.flash(false, x, y, x, y); }
    public void showSelectionCross(int x, int y) { mainCanvas.showSelectionCross(x, y); }
    public void hideSelectionCross() { mainCanvas.hideSelectionCross(); }
    public void animateSelectionRect(int left, int top, int right, int bottom) { mainCanvas.flash(true, left, top, right, bottom); }

    /**
     * Clears the selection and the selected node, so that an exported picture shows the plain
     * circuit; restoreMainCanvas brings them back.
     */
    public void resetMainCanvasBeforeExporting() {
        // A copy is needed, because selectAllElements(false) clears selectedElements on the next
        // line.
        exportSelection = new ArrayList<>(selectedElements);
        // The node is remembered only when one is actually selected.
        exportNode = Glob.nodeIsSelected ? Glob.selectedNode : null;
        // Both flags start false for each export; drawPage and restoreMainCanvas pass the restore
        // between them through these flags.
        exportDrawn = false;
        exportRestore = false;
        // Elements are deselected without showing labels, so no selection marks reach the picture.
        selectAllElements(false, false);
        deselectNode();
        setSelectionVariable();
        setEyeIcon();
        setPropertiesIcon();
    }

    /**
     * Selects again what resetMainCanvasBeforeExporting cleared. ExportActivity calls it right
     * after starting the worker, before the picture is drawn on the UI thread; then it waits for
     * the drawing.
     */
    public void restoreMainCanvas() {
        // The restore is put off when the picture is not drawn yet. drawPage's finally block calls
        // this method again, with exportDrawn then true.
        if (exportSelection != null && !exportDrawn) {
            exportRestore = true;
            return;
        }
        if (exportSelection != null) {
            // Walks the copy from its end, oldest selection first, and skips elements that have
            // left the circuit in the meantime.
            for (int i = exportSelection.size() - 1; i >= 0; i--) {
                if (circuitElements.contains(exportSelection.get(i))) exportSelection.get(i).selectElement(true, true);
            }
            // The node is selected again only if its junction still exists.
            if (exportNode != null && junctions.get(exportNode) != null) {
                Glob.selectedNode = exportNode;
                Glob.nodeIsSelected = true;
                junctions.get(exportNode).setNodeIsSelected(true);
            }
            // Clearing exportSelection makes any later call do nothing more than repaint.
            exportSelection = null;
            exportNode = null;
            setSelectionVariable();
            setEyeIcon();
            setPropertiesIcon();
        }
        mainCanvas.invalidate();
    }

    /**
     * Draws the circuit (its bounds plus a grid step) into a bitmap at 1/divisor of page size;
     * null on failure. Called from a worker thread, it draws on the UI thread and waits.
     */
    public Bitmap createBitmapFromMainCanvas(final float divisor) {
        // On the UI thread the page is drawn at once. Waiting on the latch there would block the
        // very thread that has to run the drawing.
        if (Looper.myLooper() == Looper.getMainLooper()) return drawPage(divisor);
        // A one-element array lets the runnable hand back its bitmap.
        final Bitmap[] bitmap = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bitmap[0] = drawPage(divisor);
                done.countDown();
            }
        });
        try {
            // After 30 s the method returns whatever is in bitmap[0], null if the drawing has not
            // run; a later drawing still fills the array, but nothing reads it.
            if (!done.await(30, TimeUnit.SECONDS)) writeLog(TAG, "Timeout in createBitmapFromMainCanvas()");
        } catch (InterruptedException e) {
            writeLog(TAG, "InterruptedException in createBitmapFromMainCanvas()");
        }
        return bitmap[0];
    }

    private Bitmap drawPage(float divisor) {
        try {
            // A divisor of 0 or less means full size.
            if (divisor <= 0) divisor = 1;
            Pos min = new Pos();
            Pos max = new Pos();
            int margin = Glob.GRID_SPACING;
            int left = 0, top = 0, right, bottom;
            if (contentBounds(new ArrayList<>(circuitElements), min, max)) {
                left = Math.max(0, min.x - margin);
                top = Math.max(0, min.y - margin);
                right = max.x + margin;
                bottom = max.y + margin;
            } else {
                // An empty page gives a square picture of 10 grid steps.
                right = 10 * margin;
                bottom = 10 * margin;
            }
            // no side above 8192 pixels
            divisor = Math.max(divisor, Math.max(right - left, bottom - top) / 8192.0f);
            int w = (int) Math.ceil((right - left) / divisor);
            int h = (int) Math.ceil((bottom - top) / divisor);
            // At least 1 x 1, because Bitmap.createBitmap rejects a width or height of 0.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Scaling is set before translating, so the translation is in page units and the
            // content's top-left corner lands on the bitmap origin.
            canvas.scale(1.0f / divisor, 1.0f / divisor);
            canvas.translate(-left, -top);
            // The whole page view is drawn, with its child views for elements and labels.
            mainCanvas.draw(canvas);
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            writeLog(TAG, "Error in createBitmapFromMainCanvas(): " + e);
            return null;
        } finally {
            // In finally, so a deferred restore runs even when drawing failed and the selection
            // never stays hidden.
            exportDrawn = true;
            if (exportRestore) {
                exportRestore = false;
                restoreMainCanvas();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Toolbar state and titles
    // ------------------------------------------------------------------------------------------

    /**
     * Glob.whichElementsAreSelected: 0 nothing, 1 one element, 2 more elements.
     */
    public void setSelectionVariable() {
        int n = selectedElements.size();
        Glob.whichElementsAreSelected = n == 0 ? 0 : (n == 1 ? 1 : 2);
    }

    /**
     * The eye (show V or I) is dimmed while the page is empty.
     */
    public void setEyeIcon() {
        ImageButton eye = context.getEyeButton();
        if (eye == null) return;
        eye.setAlpha(circuitElements.isEmpty() ? 0.4f : 1.0f);
    }

    /**
     * The Properties button edits the selected label or element; with no single selection it
     * opens the simulation delay window.
     */
    public void setPropertiesIcon() {
        ImageButton button = context.getPreferencesButton();
        if (button == null) return;
        boolean properties = selectedSubelement != null || selectedElements.size() == 1;
        button.setTooltipText(context.getResources().getString(properties ? R.string.Properties : R.string.Delay));
    }

    public void setActivityTitle(String title) {
        context.setTitle(title);
    }

    /**
     * Activity title from a file name: the name without ".elst", or in Book and Calc mode the
     * title that the book list gives for the page.
     */
    public void setActivityTitleFromFileName(String dir, String file, boolean bookOrCalc) {
        if (file == null) return;
        // A leading slash, as undo loads pass it, is dropped before the name is matched against
        // the book list.
        String name = file.startsWith("/") ? file.substring(1) : file;
        // Example: "amp.elst" is shown as "amp".
        String shown = name.endsWith(".elst") ? name.substring(0, name.length() - 5) : name;
        if (bookOrCalc && Glob.allBookFiles != null) {
            for (String line : Glob.allBookFiles) {
                // Book list lines are "file|title". Lines that do not split into exactly two
                // fields are ignored, and the trimmed file field is compared with the name
                // including ".elst". So "amp.elst | Amplifier" shows "Amplifier".
                String[] fields = line.split("\\|");
                if (fields.length == 2 && fields[0].trim().equals(name)) {
                    shown = fields[1].trim();
                    break;
                }
            }
        }
        setActivityTitle(shown);
    }

    private void toast(int stringId) {
        Toast toast = Toast.makeText(context, context.getResources().getString(stringId), Toast.LENGTH_SHORT);
        // Centred so the message shows over the page rather than at the screen edge.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // ------------------------------------------------------------------------------------------
    // Selection and editing
    // ------------------------------------------------------------------------------------------

    /**
     * Selects (with showLabels: with their labels) or deselects every element; deselecting also
     * drops the selected label.
     */
    public void selectAllElements(boolean select, boolean showLabels) {
        // Loops over a copy of the element list, so the loop is not disturbed if selectElement
        // changes the list.
        for (Elem el : new ArrayList<>(circuitElements)) el.selectElement(select, showLabels);
        // Deselecting also clears the list here and removes the mark and rectangle of the selected
        // label; selecting leaves the label selection as it is.
        if (!select) {
            selectedElements.clear();
            if (selectedSubelement != null) {
                selectedSubelement.setSelected(false);
                selectedSubelement.setRectSelectVisibility(false);
                selectedSubelement = null;
            }
        }
        mainCanvas.invalidate();
    }

    /**
     * Drops the node selected by tapping (wires using nodes).
     */
    public void deselectNode() {
        // Every junction loses its mark, not just the one held in Glob.selectedNode.
        for (Junction junction : junctions.values()) junction.setNodeIsSelected(false);
        Glob.selectedNode = null;
        Glob.nodeIsSelected = false;
        mainCanvas.invalidate();
    }

    /**
     * Removes an element from the page: its pins from the junctions, its outputs, cursors and
     * views, and the element from the lists.
     */
    public void deleteElement(Elem el) {
        // A null element is ignored.
        if (el == null) return;
        // Pins are taken out of the junctions only for an element that is on the page.
        if (circuitElements.contains(el) && el.getPinCount() > 0) el.removePinsFromJunctions();
        for (Sub sub : el.getSubelements()) {
            // The element's outputs leave the display list and give their plot colours back, so
            // those colours can be assigned again.
            int index = outSubelements.indexOf(sub);
            if (index != -1) {
                outSubelements.remove(index);
                if (Glob.plotColors != null) Glob.removeColor(sub.getPlotColorNumber());
            }
            // Cursors and the label selection must not keep pointing at subs of a deleted element.
            if (sub == cursor1Sub) cursor1Sub = null;
            if (sub == cursor2Sub) cursor2Sub = null;
            if (sub == selectedSubelement) selectedSubelement = null;
        }
        // The views are dropped before the element leaves the lists.
        discard(el);
        circuitElements.remove(el);
        selectedElements.remove(el);
        floatingElements.remove(el);
        mainCanvas.invalidate();
    }

    public void deleteSelectedElements() {
        // Loops over a copy, because deleteElement removes each element from selectedElements.
        for (Elem el : new ArrayList<>(selectedElements)) deleteElement(el);
        selectedElements.clear();
        selectedSubelement = null;
        setSelectionVariable();
        setEyeIcon();
        setPropertiesIcon();
    }

    /**
     * Turns every selected element by 90 degrees clockwise about its own origin.
     */
    public void rotateSelectedElements() {
        // A copy, because findCrossections may split selected wires, which removes them from the
        // selection.
        List<Elem> list = new ArrayList<>(selectedElements);
        // All elements are turned before any crossing is looked for, so crossings are only tested
        // against the final positions.
        for (Elem el : list) el.rotate(90, false);
        // A turned element's pins may now lie inside a wire; findCrossections splits that wire
        // there to join them.
        for (Elem el : list) findCrossections(el);
        // The dots are raised after the crossings, which may have added new wire views.
        bringJunctionsToFront();
    }

    /**
     * Mirrors every selected element.
     */
    public void flipSelectedElements() {
        List<Elem> list = new ArrayList<>(selectedElements);
        // Flipped first, crossings joined afterwards, for the same reason as in
        // rotateSelectedElements.
        for (Elem el : list) el.flip(false);
        for (Elem el : list) findCrossections(el);
        bringJunctionsToFront();
    }

    /**
     * Raises the junction dots above the element views.
     */
    public void bringJunctionsToFront() {
        // The junction views are raised one by one in map order.
        for (Junction junction : junctions.values()) junction.getMainCanvas().bringToFront();
        mainCanvas.invalidate();
    }

    /**
     * At the start of a drag: the wires with one end on a floating element follow that end
     * (draggedPoint; the other end stays at nondraggedPoint), the wires with both ends on
     * floating elements move with them.
     */
    public void initDraggedWires() {
        // Each drag starts from an empty list of dragged wires.
        draggedWires.clear();
        // Pin positions of the whole floating group; a wire end counts as attached when its
        // position equals one of them.
        List<Pos> floatingPins = new ArrayList<>();
        for (Elem el : floatingElements) {
            for (int i = 0; i < el.getPinCount(); i++) floatingPins.add(pos(el.getPinPosX(i), el.getPinPosY(i)));
        }
        for (Elem wire : new ArrayList<>(circuitElements)) {
            // Only wires that are not already in the floating group and have two ends are
            // examined.
            if (!wire.isWire() || floatingElements.contains(wire) || wire.getPinCount() < 2) continue;
            Pos p0 = pos(wire.getPinPosX(0), wire.getPinPosY(0));
            Pos p1 = pos(wire.getPinPosX(1), wire.getPinPosY(1));
            boolean at0 = floatingPins.contains(p0);
            boolean at1 = floatingPins.contains(p1);
            // Both ends on the group: the wire joins floatingElements and moves as a whole.
            if (at0 && at1) {
                floatingElements.add(wire);
            } else if (at0 || at1) {
                Pos dragged = at0 ? p0 : p1;
                Pos fixed = at0 ? p1 : p0;
                wire.setDraggedPointX(dragged.x);
                wire.setDraggedPointY(dragged.y);
                wire.setNondraggedPointX(fixed.x);
                wire.setNondraggedPointY(fixed.y);
                wire.removePinsFromJunctions();
                draggedWires.add(wire);
            }
        }
    }

    /**
     * Moves the dragged end of every dragged wire by offset and routes the wire again.
     */
    public void moveDraggedWires(Pos offset) {
        for (Elem wire : draggedWires) {
            // Pins are taken out before the geometry changes and put back after it, so the
            // junctions always hold the current pin positions.
            wire.removePinsFromJunctions();
            // The dragged end adds up the offsets: moves of (20, 0) and then (0, 20) put it 20
            // right and 20 below its start.
            wire.setDraggedPointX(wire.getDraggedPointX() + offset.x);
            wire.setDraggedPointY(wire.getDraggedPointY() + offset.y);
            Pos fixed = pos(wire.getNondraggedPointX(), wire.getNondraggedPointY());
            Pos moved = pos(wire.getDraggedPointX(), wire.getDraggedPointY());
            // Routed with avoidance on each move, keeping the wire's labels (resetLabels false).
            setWireGeometry(wire, route(fixed, moved, true), false);
            wire.addPinsToJunctions();
        }
        mainCanvas.invalidate();
    }

    /**
     * The window of the element's main parameter, for a single selected element: its first
     * label parameter, or else its first parameter.
     */
    public void showWindowOfImportantParam() {
        // Only a single selected element has a main parameter window.
        if (selectedElements.size() != 1) return;
        Elem el = selectedElements.get(0);
        Sub param = null;
        for (Sub sub : el.getSubelements()) {
            String type = sub.getType().toString();
            // A label parameter wins over plain parameters; the first one found is taken.
            if (type.equals("label-param") || type.equals("label-param-custom") || type.equals("label-model-param-custom")) {
                param = sub;
                break;
            }
        }
        if (param == null) {
            for (Sub sub : el.getSubelements()) {
                if (sub.isParam()) {
                    param = sub;
                    break;
                }
            }
        }
        // The window is found by the parameter sub's name.
        if (param != null) context.showWindowOfParamName(el, param.getName().toString());
    }

    public void showNativeParametersWindow() {
        // The open parameter window is hidden and its flag cleared before the new window is built.
        context.hideParamWindow();
        Glob.paramWindowIsShown = false;
        context.createParamWindow();
    }

    public void showWheelParametersWindow() {
        context.hideParamWindow();
        Glob.paramWindowIsShown = false;
        context.createParamWheelWindow();
    }

    public void showCustomMenuButton() { context.showCustomMenuButton(); }
    public void hideCustomMenuButton() { context.hideCustomMenuButton(); }

    public void processCustomElementParamToSubcircuit(Sub sub) {
        context.processCustomElementParamToSubcircuit(sub);
    }

    /**
     * Shows or hides the reference designation labels of every element.
     */
    public void showHideNames(boolean show) {
        for (Elem el : circuitElements) {
            for (Sub sub : el.getSubelements()) {
                // The yes and no strings are the values stored in files.
                if (sub.isRefdes()) sub.setShowText(show ? "yes" : "no");
            }
            // Each element repaints its labels right after its own change; pageChanged then makes
            // a single undo step for the whole change.
            el.processAndPaintSubelements(null, false, false, false);
        }
        pageChanged();
    }

    /**
     * Shows or hides the value labels of every element.
     */
    public void showHideValues(boolean show) {
        for (Elem el : circuitElements) {
            for (Sub sub : el.getSubelements()) {
                String type = sub.getType().toString();
                if (type.equals("label-param") || type.equals("label-param-custom") || type.equals("label-model-param-custom")) {
                    sub.setShowText(show ? "yes" : "no");
                    // A Custom element has setCustomParameters called with the label's title.
                    if (el.getName().equals("Custom element")) el.setCustomParameters(sub.getTitle().toString());
                }
            }
            el.processAndPaintSubelements(null, false, false, false);
        }
        pageChanged();
    }

    /**
     * The eye: shows the voltage of wires and the current of other elements (the selected
     * ones, or all when nothing is selected), or hides them when some are shown.
     */
    public void graphElements() {
        // The selected elements, or every element when nothing is selected, copied into a new
        // list.
        List<Elem> targets = new ArrayList<>(selectedElements.isEmpty() ? circuitElements : selectedElements);
        List<Sub> subs = new ArrayList<>();
        boolean anyShown = false;
        for (Elem el : targets) {
            for (Sub sub : el.getSubelements()) {
                // Wires offer their voltage and other elements their current; only measuring subs
                // count.
                if (!sub.isMeasuring() || (el.isWire() ? !sub.isVoltage() : !sub.isCurrent())) continue;
                if (sub.getName().toString().matches("pin-1-(ammeter|ohmmeter)-I")) continue;   // a meter's own reading
                subs.add(sub);
                // One output already showing its text makes the eye hide them all; otherwise it
                // shows them all.
                if (sub.getShowText().toString().equals("yes")) anyShown = true;
                // Only the first matching sub of each element is taken.
                break;
            }
        }
        if (subs.isEmpty()) return;
        for (Sub sub : subs) {
            // A hidden text still leaves the output in the display list, with its colour, while it
            // shows a graph, an indicator or a plot.
            if (anyShown) {
                sub.setShowText("no");
                if (sub.getShowGraph().toString().equals("yes") || sub.getShowIndicator().toString().equals("yes")
                        || sub.getShowPlot().toString().equals("yes")) continue;
                int index = outSubelements.indexOf(sub);
                if (index != -1) outSubelements.remove(index);
                // The colour is given back before the sub's colour number is reset to 0.
                Glob.removeColor(sub.getPlotColorNumber());
                sub.setPlotColor("0");
                sub.setPlotColorNumber(0);
            } else {
                sub.setShowText("yes");
                // Newly shown outputs go to the front of the display list, unless they are already
                // in it.
                if (outSubelements.indexOf(sub) == -1) outSubelements.add(0, sub);
                // Colour numbers 1 to 19 are kept. Outside that range, for example 0 after a hide,
                // a new colour is assigned for the sub's element.
                if (sub.getPlotColorNumber() < 1 || sub.getPlotColorNumber() > 19) {
                    int color = Glob.assignColor(sub.getElem());
                    sub.setPlotColor(String.format(Locale.ROOT, "%d", color));
                    sub.setPlotColorNumber(color);
                }
            }
            // The label colour follows the plot colour: colour number n takes entry n of
            // Glob.plotColorsRgba, and a hidden output gets entry 0.
            sub.setLabelColorNumber(Color.parseColor(Glob.plotColorsRgba[sub.getPlotColorNumber()]));
        }
        for (Elem el : targets) el.processAndPaintSubelements(null, false, true, false);
        pageChanged();
    }

    /**
     * Repaint, and in Normal mode an undo step and the changed flag.
     */
    private void pageChanged() {
        // Repainting always happens; outside Normal mode edits make no undo step and do not mark
        // the circuit as changed.
        mainCanvas.invalidate();
        if (Glob.mode != null && Glob.mode.equals("Normal")) {
            undoSavestate();
            setCircuitChanged(true);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Wires, crossings and nodes
    // ------------------------------------------------------------------------------------------

    private static Pos pos(int x, int y) {
        // A new Pos on every call, so callers may change it freely.
        Pos p = new Pos();
        p.x = x;
        p.y = y;
        return p;
    }

    /**
     * Nearest grid line. With a spacing of 20, 29 gives round(1.45) = 1, so 20, and 30 gives
     * round(1.5) = 2, so 40.
     */
    private static int gridRound(int v) {
        return Math.round((float) v / Glob.GRID_SPACING) * Glob.GRID_SPACING;
    }

    /**
     * Grid line at or above v. With a spacing of 20, 41 gives 60 and 40 stays 40; negative values
     * move toward zero, so -30 gives -20.
     */
    private static int gridCeil(double v) {
        return (int) Math.ceil(v / Glob.GRID_SPACING) * Glob.GRID_SPACING;
    }

    /**
     * Builds wire (a new Elem named "Wire") from start to end, routed: with avoidElements the
     * straight, L or Z path that covers the fewest elements, labels and pins, otherwise the
     * cheaper of the two L's. The wire goes into the circuit and its pins into the junctions. Every
     * caller passes wireCount 0 and addToCircuit true; bend1 and bend2 are not used.
     */
    public void createWireObject(Elem wire, Pos start, Pos bend1, Pos bend2, Pos end, boolean addToCircuit, int wireCount, boolean avoidElements) {
        LibraryElement template = Glob.libraryElements.get("Wire");
        // Without a library Wire the error is only logged and nothing is placed.
        if (template == null) {
            writeLog(TAG, "No Wire in the library in createWireObject()");
            return;
        }
        // Built from the library template; setWireGeometry then replaces the template's position
        // and points.
        wire.newElementFromLibraryTemplate(template, false);
        // resetLabels true gives a new wire fresh labels.
        setWireGeometry(wire, route(start, end, avoidElements), true);
        // The wire is only added; no other wire is split here.
        wire.addToCircuitList();
        wire.addPinsToJunctions();
        mainCanvas.invalidate();
    }

    /**
     * Path of a wire from a to d: 2 to 4 points on horizontal and vertical segments.
     */
    private Pos[] route(Pos a, Pos d, boolean avoidElements) {
        // Start and end on one horizontal or vertical line need no bend: a straight two-point
        // path.
        if (a.x == d.x || a.y == d.y) return new Pos[]{pos(a.x, a.y), pos(d.x, d.y)};
        List<Pos[]> candidates = new ArrayList<>();
        // Two L shapes: horizontal first, then vertical first.
        candidates.add(new Pos[]{pos(a.x, a.y), pos(d.x, a.y), pos(d.x, d.y)});
        candidates.add(new Pos[]{pos(a.x, a.y), pos(a.x, d.y), pos(d.x, d.y)});
        // A Z shape bends at the grid line nearest the middle. With a spacing of 20, a.x 0 and d.x
        // 100 give 50, round(2.5) = 3, so 60.
        int mx = gridRound((a.x + d.x) / 2);
        int my = gridRound((a.y + d.y) / 2);
        // A Z whose middle line meets an end would be an L, so it is left out.
        if (avoidElements && mx != a.x && mx != d.x) candidates.add(new Pos[]{pos(a.x, a.y), pos(mx, a.y), pos(mx, d.y), pos(d.x, d.y)});
        if (avoidElements && my != a.y && my != d.y) candidates.add(new Pos[]{pos(a.x, a.y), pos(a.x, my), pos(d.x, my), pos(d.x, d.y)});
        Pos[] best = null;
        long bestCost = Long.MAX_VALUE;
        // Ties keep the earlier candidate, so the horizontal-first L wins an equal contest.
        for (Pos[] path : candidates) {
            long cost = routeCost(path);
            if (cost < bestCost) {
                bestCost = cost;
                best = path;
            }
        }
        return best;
    }

    /**
     * Cost of a path: elements, labels and pins it crosses first, then its segment count, then
     * the covered length.
     */
    private long routeCost(Pos[] path) {
        // Cross collects the counts: segments is set here, lineCrossElement fills elems, subs and
        // result, and pins are counted below.
        Cross cross = new Cross();
        cross.segments = path.length - 1;
        for (int i = 0; i + 1 < path.length; i++) {
            cross.p2 = path[i];
            cross.p3 = path[i + 1];
            for (Elem el : circuitElements) el.lineCrossElement(cross, true);
            // A junction strictly inside a segment counts as a crossed pin: the wire would pass
            // over a connection point without joining it.
            for (Pos key : junctions.keySet()) {
                if (isInside(key, path[i], path[i + 1])) cross.pins++;
            }
        }
        // Example: an L with two segments that crosses nothing and has 300 in result costs 2000 +
        // 300 = 2300. Any single crossed element adds 100000, and a crossed pin adds 2000000, so
        // crossings outweigh everything else.
        return (long) (cross.elems + cross.subs + 20 * cross.pins) * 100000L + cross.segments * 1000L + cross.result;
    }

    /**
     * Is p strictly inside the horizontal or vertical segment a-b?
     */
    private static boolean isInside(Pos p, Pos a, Pos b) {
        // End points do not count, because the tests are strict, so a wire may start or end on a
        // junction. A diagonal segment never contains a point.
        if (a.x == b.x && p.x == a.x) return p.y > Math.min(a.y, b.y) && p.y < Math.max(a.y, b.y);
        if (a.y == b.y && p.y == a.y) return p.x > Math.min(a.x, b.x) && p.x < Math.max(a.x, b.x);
        return false;
    }

    /**
     * Puts the wire at points[0] with the segments through points (2 to 4 points), and
     * rebuilds its pins, labels and bounds.
     */
    private void setWireGeometry(Elem wire, Pos[] points, boolean resetLabels) {
        // n segments. Two points give a straight wire with b and c both equal to d, three points
        // an L with c equal to d, four points a Z.
        int n = points.length - 1;
        Pos a = points[0];
        Pos d = points[n];
        Pos b = n >= 2 ? points[1] : d;
        Pos c = n == 3 ? points[2] : d;
        // The wire's origin is its first point; rotation and flip are cleared because the routed
        // points are given as they are.
        wire.setPosX(a.x);
        wire.setPosY(a.y);
        wire.setRotation(0);
        wire.setFlip(false);
        wire.setWirePointsFromRouting(n, a, b, c, d);
        // Pins are rebuilt from the new points before the labels are laid out.
        wire.createPins();
        wire.processAndPaintSubelements(null, false, resetLabels, resetLabels);
    }

    /**
     * Are the wire's pins in the junctions (false while it is floating or dragged)?
     */
    private boolean pinsInJunctions(Elem wire) {
        // A wire without pins counts as not in the junctions.
        if (wire.getPinCount() == 0 || wire.getPinArray() == null) return false;
        Junction junction = junctions.get(pos(wire.getPinPosX(0), wire.getPinPosY(0)));
        // Only pin 0 at its own position is checked. A wire taken out for a drag fails this test,
        // so it is not split while it moves.
        return junction != null && junction.getPinList().contains(wire.getPinArray()[0]);
    }

    /**
     * Connects an element placed on wires: a wire with one of the element's pins inside it, or
     * (for a wire) a junction inside the wire itself, is split there in two wires, so that the
     * point becomes a junction. Wires that only cross are not connected.
     */
    public void findCrossections(Elem el) {
        // Elements that are not on the page are ignored.
        if (el == null || !circuitElements.contains(el)) return;
        // Step one: each pin of el that lies on another wire splits that wire at the pin. Only the
        // first such wire is split for each pin.
        for (int i = 0; i < el.getPinCount(); i++) {
            Pos p = pos(el.getPinPosX(i), el.getPinPosY(i));
            // A copy, because splitWire removes the wire and adds its two halves.
            for (Elem wire : new ArrayList<>(circuitElements)) {
                if (wire == el || !wire.isWire() || !pinsInJunctions(wire)) continue;
                // isPointOnWire returns 0 off the wire; splitWire reads the nonzero code to find
                // the place.
                if (wire.isPointOnWire(p) != 0) {
                    splitWire(wire, p);
                    break;
                }
            }
        }
        // Step two, only for a wire that is in the junctions: every junction inside the wire
        // splits it, and the halves go on the work list because each may still contain further
        // junctions.
        if (!el.isWire() || !pinsInJunctions(el)) return;
        List<Elem> work = new ArrayList<>();
        work.add(el);
        while (!work.isEmpty()) {
            Elem wire = work.remove(0);
            // Wires already replaced by a split are skipped.
            if (!circuitElements.contains(wire)) continue;
            // A copy of the keys, because splitting adds junctions. After one split the wire is
            // gone, so the loop stops and the halves are examined next.
            for (Pos key : new ArrayList<>(junctions.keySet())) {
                if (wire.isPointOnWire(key) != 0) {
                    work.addAll(splitWire(wire, key));
                    break;
                }
            }
        }
    }

    /**
     * Replaces wire by two wires that meet at p (on the wire: inside a segment or at a bend).
     * The first keeps the wire's labels and designation.
     */
    private List<Elem> splitWire(Elem wire, Pos p) {
        // Odd codes mean inside segment (where - 1) / 2, even codes mean at bend point where / 2.
        // So 3 is inside segment 1 and 2 is bend point 1.
        int where = wire.isPointOnWire(p);
        int n = wire.getWCount();
        int[] abs = wire.getAbsWirePoints();
        List<Pos> all = new ArrayList<>();
        // abs holds x, y pairs for the n + 1 points of the n segments.
        for (int i = 0; i <= n; i++) all.add(pos(abs[2 * i], abs[2 * i + 1]));
        List<Pos> first = new ArrayList<>();
        List<Pos> second = new ArrayList<>();
        if (where % 2 == 1) {
            // inside segment s
            int s = (where - 1) / 2;
            // Example with points A B C and p inside segment 1 (B to C): the first half is A B p,
            // the second is p C.
            first.addAll(all.subList(0, s + 1));
            first.add(pos(p.x, p.y));
            second.add(pos(p.x, p.y));
            second.addAll(all.subList(s + 1, n + 1));
        } else {
            // at bend point b
            int b = where / 2;
            // At bend 1 of A B C, the first half is A B and the second B C; both share the bend.
            first.addAll(all.subList(0, b + 1));
            second.addAll(all.subList(b, n + 1));
        }
        // The selection is read before deleteElement drops the wire from it.
        boolean selected = selectedElements.contains(wire);
        // The old wire leaves the page first, so its pins are out of the junctions before the
        // halves add theirs.
        deleteElement(wire);
        List<Elem> parts = new ArrayList<>();
        parts.add(addWire(wire, first));
        parts.add(addWire(null, second));
        // Halves of a selected wire are selected too, without showing labels.
        if (selected) for (Elem part : parts) part.selectElement(true, false);
        return parts;
    }

    /**
     * A new wire in the circuit through points, copied from template or from the library.
     */
    private Elem addWire(Elem template, List<Pos> points) {
        Elem wire = new Elem(context, "Wire");
        // Cloned from the template (the first half of a split), otherwise built from the library
        // Wire.
        if (template != null) wire.cloneFromElement(template, true, true, false);
        else wire.newElementFromLibraryTemplate(Glob.libraryElements.get("Wire"), false);
        // Labels are reset only for a fresh wire; a clone keeps its copied labels.
        setWireGeometry(wire, points.toArray(new Pos[0]), template == null);
        wire.addToCircuitList();
        wire.addPinsToJunctions();
        return wire;
    }

    /**
     * Called after any change of the connections or of the element order: renumbers the nodes.
     */
    public void programAfterPossibleNodesChange() {
        createNodeNumbers();
        mainCanvas.invalidate();
    }

    /**
     * Numbers the circuit nodes into the pins: pins in one junction, and the two ends of a
     * wire whose current is not measured, share a node; the node of a "Gnd" is 0, the others are 1, 2, ... in element order.
     * Relays' hidden pins get nodes of their own, and every pin measured by a current label
     * gets the number of its probe source (vdcNr, from 1).
     */
    public void createNodeNumbers() {
        // Every pin gets an index in element order. IdentityHashMap keys on the pin object itself,
        // so two distinct pins never share an index.
        List<Pin> pins = new ArrayList<>();
        Map<Pin, Integer> index = new IdentityHashMap<>();
        for (Elem el : circuitElements) {
            for (int i = 0; i < el.getPinCount(); i++) {
                Pin pin = el.getPinArray()[i];
                index.put(pin, pins.size());
                pins.add(pin);
            }
        }
        // Union-find over pin indices; parent[i] == i marks a root.
        int[] parent = new int[pins.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        // All pins of one junction are joined to the first one there; pins that are not indexed
        // are skipped.
        for (Junction junction : junctions.values()) {
            int first = -1;
            for (Pin pin : junction.getPinList()) {
                Integer i = index.get(pin);
                if (i == null) continue;
                if (first == -1) first = i;
                else union(parent, first, i);
            }
        }
        // A plain wire joins its two ends into one node. A measured wire keeps two nodes, so that
        // its 0 V probe source can sit between them.
        for (Elem el : circuitElements) {
            if (el.isWire() && el.getPinCount() == 2 && !isMeasuredWire(el)) union(parent, index.get(el.getPinArray()[0]), index.get(el.getPinArray()[1]));
        }
        // -1 marks a set that has no number yet.
        int[] node = new int[pins.size()];
        Arrays.fill(node, -1);
        // Ground goes first: every set touching a Gnd pin becomes node 0, wherever the Gnd stands
        // in the list.
        for (Elem el : circuitElements) {
            if (!el.getName().equals("Gnd")) continue;
            for (int i = 0; i < el.getPinCount(); i++) node[find(parent, index.get(el.getPinArray()[i]))] = 0;
        }
        int next = 1;
        // The other sets get 1, 2, … in the order of their first pin, and every probe number is
        // reset. Example: a resistor with pins in sets A and B and a Gnd on B gives A node 1 and B
        // node 0.
        for (int i = 0; i < pins.size(); i++) {
            int root = find(parent, i);
            if (node[root] == -1) node[root] = next++;
            pins.get(i).setNodeNr(node[root]);
            pins.get(i).setVdcNr(0);
        }
        int vdc = 1;
        for (Elem el : circuitElements) {
            // A hidden pin gets a new node of its own after all visible nodes, in element order.
            if (el.getHiddenPinArray() != null) el.getHiddenPinArray()[0].setNodeNr(next++);
            for (Sub sub : el.getSubelements()) {
                // Pin numbers in subs count from 1; out-of-range numbers are skipped.
                int p = sub.getPin1Number() - 1;
                if (!sub.isCurrent() || p < 0 || p >= el.getPinCount()) continue;
                // A measured pin gets one probe number even when several current subs name it;
                // numbers run from 1 in element order.
                if (el.getPinArray()[p].getVdcNr() == 0) el.getPinArray()[p].setVdcNr(vdc++);
            }
        }
    }

    /**
     * Path halving: each step links i to its grandparent, so the trees stay shallow; the root is
     * returned.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Hangs a's root under b's root; joining a set with itself changes nothing.
     */
    private static void union(int[] parent, int a, int b) {
        parent[find(parent, a)] = find(parent, b);
    }

    // ------------------------------------------------------------------------------------------
    // Free space for new and pasted elements
    // ------------------------------------------------------------------------------------------

    /**
     * Visible page area {left, top, right, bottom} in page units.
     */
    private int[] visibleArea() {
        // Example: a shift of (-200, -100) at scale 2 in a 1080 x 1920 frame shows page x 100 to
        // 640 and y 50 to 1010.
        float scale = Glob.mScaleFactor > 0 ? Glob.mScaleFactor : 1.0f;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int fw = frameWidth() > 0 ? frameWidth() : metrics.widthPixels;
        int fh = frameHeight() > 0 ? frameHeight() : metrics.heightPixels;
        int left = (int) Math.ceil(-Glob.mShiftX / scale);
        int top = (int) Math.ceil(-Glob.mShiftY / scale);
        return new int[]{left, top, (int) Math.floor((fw - Glob.mShiftX) / scale), (int) Math.floor((fh - Glob.mShiftY) / scale)};
    }

    /**
     * Grid offset that moves a group with bounds min-max onto free page space: first in the
     * visible area (then visibleOut[0] is "yes"), else below or right of the circuit ("no"), or
     * null when the page is full. Runs on a worker thread, so it reads a copy of the element
     * list, without self (an element placed again).
     */
    private Pos freeOffset(Pos min, Pos max, String[] visibleOut, Elem self) {
        List<Elem> elems;
        // If copying the list fails with a runtime exception, the search gives up with null.
        try {
            elems = new ArrayList<>(circuitElements);
            // self is removed, so an element placed again is not blocked by itself; remove(null)
            // finds nothing to remove.
            elems.remove(self);
        } catch (RuntimeException e) {
            writeLog(TAG, "The circuit changed during freeOffset()");
            return null;
        }
        int g = Glob.GRID_SPACING;
        // m, half a grid step, is kept free on every side of the group.
        int m = g / 2;
        int[] v = visibleArea();
        // The offsets scanned keep the padded group inside the visible area and the page. Example
        // with spacing 20, m 10, visible left 100 and group min.x 5: startX = gridCeil(105) = 120.
        int startX = gridCeil(Math.max(v[0], 0) + m - min.x);
        int startY = gridCeil(Math.max(v[1], 0) + m - min.y);
        int endX = Math.min(v[2], Glob.MAX_PAGE_SIZE) - m - max.x;
        int endY = Math.min(v[3], Glob.MAX_PAGE_SIZE) - m - max.y;
        Pos p1 = new Pos();
        Pos p2 = new Pos();
        // Row by row from the top, left to right in each row, so the first free place found is the
        // one highest up in the visible area.
        for (int y = startY; y <= endY; y += g) {
            for (int x = startX; x <= endX; x += g) {
                // The box tested is the group's bounds moved by the offset and widened by m on
                // every side.
                p1.x = x + min.x - m;
                p1.y = y + min.y - m;
                p2.x = x + max.x + m;
                p2.y = y + max.y + m;
                if (isFree(elems, p1, p2)) {
                    if (visibleOut != null && visibleOut.length > 0) visibleOut[0] = "yes";
                    return pos(x, y);
                }
            }
        }
        if (visibleOut != null && visibleOut.length > 0) visibleOut[0] = "no";
        Pos cmin = new Pos();
        Pos cmax = new Pos();
        // With no other content the first visible offset is returned, whether or not the group
        // fitted there.
        if (!contentBounds(elems, cmin, cmax)) return pos(startX, startY);
        // below the circuit, from the left edge of the page
        int x = gridCeil(m - min.x);
        int y = gridCeil(cmax.y + g - min.y);
        // Taken only while the padded group still ends within the page.
        if (y + max.y + m <= Glob.MAX_PAGE_SIZE) return pos(x, y);
        // right of the circuit, from the top edge
        x = gridCeil(cmax.x + g - min.x);
        y = gridCeil(m - min.y);
        // Same test on the right: taken only while the group ends within the page.
        if (x + max.x + m <= Glob.MAX_PAGE_SIZE) return pos(x, y);
        writeLog(TAG, "No free space on the page in freeOffset()");
        return null;
    }

    private static boolean isFree(List<Elem> elems, Pos p1, Pos p2) {
        // Anything outside the page is never free; otherwise no element's placeContainsElement may
        // be true for the box.
        if (p1.x < 0 || p1.y < 0 || p2.x > Glob.MAX_PAGE_SIZE || p2.y > Glob.MAX_PAGE_SIZE) return false;
        for (Elem el : elems) {
            if (el.placeContainsElement(p1, p2)) return false;
        }
        return true;
    }

    /**
     * Free position for a new element (built at its current position, normally 0 0), or null.
     */
    public Pos findFreeSpace(Elem elem, String[] visibleOut) {
        Pos min = new Pos();
        Pos max = new Pos();
        // Bounds of the element alone; the offset found is added to its current position.
        contentBounds(Collections.singletonList(elem), min, max);
        Pos offset = freeOffset(min, max, visibleOut, elem);
        if (offset == null) return null;
        // Example: an element at (0, 0) with an offset of (120, 40) gets (120, 40).
        return pos(elem.getPosX() + offset.x, elem.getPosY() + offset.y);
    }

    /**
     * Offset for pasting the clipboard (source "clipboard") or the loaded elements ("loaded") as
     * a group, or null.
     */
    public Pos findFreeSpaceForPaste(String[] visibleOut, String source) {
        // A copy of the chosen list; any source other than "loaded" means the clipboard.
        List<Elem> group = new ArrayList<>("loaded".equals(source) ? loadedElements : clipboard);
        Pos min = new Pos();
        Pos max = new Pos();
        // An empty group has no place.
        if (!contentBounds(group, min, max)) return null;
        // Nothing is excluded, because the group is not on the page.
        return freeOffset(min, max, visibleOut, null);
    }

    /**
     * Position of the first element of list, or null.
     */
    public Pos firstElementPosition(List<Elem> list) {
        if (list == null || list.isEmpty()) return null;
        return pos(list.get(0).getPosX(), list.get(0).getPosY());
    }

    /**
     * Offset that puts the top left of the group list at the top left corner of the visible
     * area (the caller adds a grid step), or null.
     */
    public Pos findCornerPosition(List<Elem> list) {
        Pos min = new Pos();
        Pos max = new Pos();
        if (list == null || !contentBounds(new ArrayList<>(list), min, max)) return null;
        int[] v = visibleArea();
        // Both corners are rounded up to grid lines before subtracting, so the offset is a whole
        // number of grid steps. Example with spacing 20: visible left 100 and group min.x 35 give
        // 100 - 40 = 60.
        return pos(gridCeil(Math.max(v[0], 0)) - gridCeil(min.x), gridCeil(Math.max(v[1], 0)) - gridCeil(min.y));
    }

    // ------------------------------------------------------------------------------------------
    // Clipboard and loaded elements
    // ------------------------------------------------------------------------------------------

    /**
     * Gives a copy that stays off the circuit its pins, labels and bounds, and hides its views.
     */
    private void prepareHidden(Elem el) {
        layOut(el);
        el.hideCanvases();
        // The label views are hidden as well as the element's own views.
        for (Sub sub : el.getSubelements()) sub.getMainCanvas().setVisibility(View.INVISIBLE);
    }

    /**
     * Gives an element built from a template its wire points, pins, labels and bounds.
     */
    private static void layOut(Elem el) {
        // A wire takes its points from its sub text before its pins are built.
        if (el.isWire()) el.setWirePointsFromSub();
        el.createPins();
        // Relative pin positions come first, then the absolute ones computed from them.
        el.setRelPinsPos();
        el.setAbsPinsPosFromRel();
        el.processAndPaintSubelements(null, false, true, true);
    }

    /**
     * Drops the views of an element that is no longer used.
     */
    private void discard(Elem el) {
        // Label views are removed from the page view, then the element's own view is deleted.
        for (Sub sub : el.getSubelements()) mainCanvas.removeView(sub.getMainCanvas());
        if (el.getMainCanvas() != null) el.deleteMainCanvas();
    }

    /**
     * Copies the selected elements, in drawing order, to the clipboard (pictures included).
     */
    public void copySelectedElementsToClipboard() {
        // An empty selection leaves the clipboard as it is.
        if (selectedElements.isEmpty()) return;
        // The old copies' views are dropped before the copies are forgotten.
        for (Elem el : clipboard) discard(el);
        clipboard.clear();
        // Walking circuitElements rather than the selection keeps the clipboard in drawing order.
        for (Elem el : circuitElements) {
            if (!selectedElements.contains(el)) continue;
            Elem copy = new Elem(context, el.getName());
            copy.cloneFromElement(el, true, true, true);
            prepareHidden(copy);
            clipboard.add(copy);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files: reading
    // ------------------------------------------------------------------------------------------

    private static boolean isCustomSub(Sub sub) {
        return CUSTOM_TYPES.contains(sub.getType().toString());
    }

    /**
     * Reads the XML of a circuit, element or library file into constants and elements (either
     * may be null to skip them). False on a malformed file.
     */
    private boolean parseXml(InputStream in, List<LibraryConstant> constants, List<LibraryElement> elements) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(in);
            NodeList children = doc.getDocumentElement().getChildNodes();
            // Only direct children of the root are read, in document order, which gives the
            // elements their drawing order.
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                // Other tags are ignored, and so are constants when the caller passes null.
                if (node.getNodeName().equals("constant") && constants != null) constants.add(parseConstant((Element) node));
                else if (node.getNodeName().equals("element") && elements != null) elements.add(parseElement((Element) node));
            }
            return true;
        } catch (Exception e) {
            writeLog(TAG, "Exception in parseXml(): " + e);
            return false;
        }
    }

    private LibraryConstant parseConstant(Element node) {
        LibraryConstant constant = new LibraryConstant();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            // Every constant field is trimmed.
            String value = children.item(i).getTextContent().trim();
            switch (children.item(i).getNodeName()) {
                case "name": constant.setName(value); break;
                case "pin": constant.setPin(value); break;
                case "position": constant.setPosition(value); break;
                case "rotation": constant.setRotation(value); break;
                case "anchor": constant.setAnchor(value); break;
                case "indicator": constant.setIndicator(value); break;
                case "line": constant.setLine(value); break;
                case "arc": constant.setArc(value); break;
                case "circle": constant.setCircle(value); break;
                case "textbox": constant.setTextbox(value); break;
                case "wire": constant.setWire(value); break;
                case "picture": constant.setPicture(value); break;
                default: break;
            }
        }
        return constant;
    }

    private LibraryElement parseElement(Element node) throws ReflectiveOperationException {
        LibraryElement element = new LibraryElement();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            // Description and activeSub keep their whitespace; the other element fields are
            // trimmed.
            String value = child.getTextContent();
            switch (child.getNodeName()) {
                case "name": element.setName(value.trim()); break;
                case "description": element.setDescription(value); break;
                case "position": element.setPosition(value.trim()); break;
                case "rotation": element.setRotation(value.trim()); break;
                case "flip": element.setFlip(value.trim()); break;
                case "activeSub":
                    // The writer puts the current active sub in front of the rest of the text, so
                    // the same string feeds both setters.
                    element.setActiveSub(value);
                    element.setActiveSubText(value);
                    break;
                case "subelement": element.addSub(parseSub((Element) child)); break;
                default: break;
            }
        }
        // a Custom element makes its custom subs from its body text
        if (element.getName().toString().equals("Custom element")) element.getSubelements().removeIf(Circuit::isCustomSub);
        return element;
    }

    private Sub parseSub(Element node) throws ReflectiveOperationException {
        Sub sub = new Sub(context);
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
            // Tags without a setter are skipped, so a file with extra fields still loads.
            Method setter = SUB_SETTERS.get(children.item(i).getNodeName());
            // The text is passed untrimmed.
            if (setter != null) setter.invoke(sub, children.item(i).getTextContent());
        }
        return sub;
    }

    /**
     * The name must be in SUB_FIELDS; for any other name the map gives null and the call throws a
     * NullPointerException, which is not caught here.
     */
    private static String field(Sub sub, String name) {
        try {
            return SUB_GETTERS.get(name).invoke(sub).toString();
        } catch (ReflectiveOperationException e) {
            // A failing getter reads as an empty field, which the writer leaves out.
            return "";
        }
    }

    private static void setField(Sub sub, String name, String value) {
        try {
            // Like field, this needs a name from SUB_FIELDS.
            SUB_SETTERS.get(name).invoke(sub, value);
        } catch (ReflectiveOperationException e) {
            // every name in SUB_FIELDS has a setter
        }
    }

    /**
     * Every element of a file must be in the library, and every sub of it in the library
     * element; otherwise Glob.elementIsNotInLibrary or Glob.subelementIsNotInLibrary is set.
     */
    private boolean checkAgainstLibrary(List<LibraryElement> elements) {
        for (LibraryElement element : elements) {
            String name = element.getName().toString();
            // Settings is not checked; completeSettings fills its empty fields from the library.
            if (name.equals("Settings")) continue;
            LibraryElement template = Glob.libraryElements.get(name);
            if (template == null) {
                Glob.elementIsNotInLibrary = true;
                writeLog(TAG, "Element " + name + " is not in the library");
                // Checking stops at the first unknown element, and the flag tells the caller which
                // message to show.
                return false;
            }
            for (Sub sub : element.getSubelements()) {
                boolean found = false;
                for (Sub known : template.getSubelements()) {
                    // Subs are matched by name only.
                    if (known.getName().toString().equals(sub.getName().toString())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Glob.subelementIsNotInLibrary = true;
                    writeLog(TAG, "Subelement " + sub.getName() + " of " + name + " is not in the library");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads a library (TO_LIBRARY: Glob.libraryConstants and Glob.libraryElements) or an
     * element file (TO_LIST: getLoadedElements(), replacing the former ones). False on a
     * malformed file or, for TO_LIST, an element or sub unknown to the library.
     */
    public boolean loadElements(InputStream in, WhereToLoad where) {
        List<LibraryConstant> constants = new ArrayList<>();
        List<LibraryElement> elements = new ArrayList<>();
        if (where == WhereToLoad.TO_LIBRARY) {
            // A library read adds its entries to the maps, replacing entries with the same name;
            // nothing is checked against the library.
            if (!parseXml(in, constants, elements)) return false;
            for (LibraryConstant constant : constants) Glob.libraryConstants.put(constant.getName().toString(), constant);
            for (LibraryElement element : elements) Glob.libraryElements.put(element.getName().toString(), element);
            return true;
        }
        // The former loaded elements are replaced only when the whole file parsed and every
        // element and sub is known.
        if (!parseXml(in, null, elements) || !checkAgainstLibrary(elements)) return false;
        for (Elem el : loadedElements) discard(el);
        loadedElements.clear();
        for (LibraryElement element : elements) {
            // Settings is never a placeable element.
            if (element.getName().toString().equals("Settings")) continue;
            Elem el = new Elem(context, element.getName().toString());
            // Built as floating, then laid out and hidden until it is placed.
            el.newFloatingElementFromLibraryTemplate(element);
            prepareHidden(el);
            loadedElements.add(el);
        }
        return true;
    }

    /**
     * Loads a circuit file (XML, or a zip holding Glob.circuitElstName and its Pictures/) into
     * the page, with its settings into Glob.settings. fromUndo (an undo step or a restart) keeps
     * the file name, titles and undo history; otherwise they are set from the file and the undo
     * history starts again. bookOrCalc takes the title from the book list. On an error the page
     * stays as it was.
     */
    public void loadFileToCircuit(String dir, String file, boolean bookOrCalc, boolean fromUndo) {
        File source = new File(dir, file);
        // A missing file leaves the page unchanged and shows a message.
        if (!source.exists()) {
            writeLog(TAG, "File not found in loadFileToCircuit(): " + source);
            toast(R.string.File_not_found);
            return;
        }
        boolean zip = Glob.isZip(source);
        List<LibraryElement> elements = new ArrayList<>();
        boolean ok;
        // try-with-resources closes the stream; for a zip this is the ZipInputStream that
        // circuitEntry returns, so the file is closed too.
        try (InputStream in = zip ? circuitEntry(source) : new BufferedInputStream(new FileInputStream(source))) {
            ok = parseXml(in, null, elements);
        } catch (IOException e) {
            writeLog(TAG, "IOException in loadFileToCircuit()");
            ok = false;
        }
        // The flags are cleared after parsing and before the check, so they describe this file
        // only.
        Glob.elementIsNotInLibrary = false;
        Glob.subelementIsNotInLibrary = false;
        if (!ok || !checkAgainstLibrary(elements)) {
            if (Glob.elementIsNotInLibrary || Glob.subelementIsNotInLibrary)
                toast(R.string.Error_An_unknown_element_please_upgrade_the_app_to_the_latest_version);
            else
                toast(R.string.Error_loading_circuit);
            return;
        }

        LibraryElement settings = null;
        // The first Settings element of the file is used.
        for (LibraryElement element : elements) {
            if (element.getName().toString().equals("Settings")) {
                settings = element;
                break;
            }
        }
        LibraryElement librarySettings = Glob.libraryElements.get("Settings");
        // A file without Settings uses the library's; a file with Settings gets its empty fields
        // filled from the library.
        if (settings == null) settings = librarySettings;
        else completeSettings(settings, librarySettings);
        if (settings == null) {
            writeLog(TAG, "No Settings in the file or the library in loadFileToCircuit()");
            toast(R.string.Error_loading_circuit);
            return;
        }
        // The zip is extracted before the page is cleared, so a failed extraction leaves the page
        // as it was.
        if (zip && !unzipCircuit(source, Glob.TEMP_DIRECTORY, false)) {
            toast(R.string.Error_loading_circuit);
            return;
        }
        // the page's pictures (Picture elements, pictures of custom elements) are kept here
        new File(context.getFilesDir(), Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES).mkdirs();

        // From here on the old page is gone.
        clearPage();
        // Settings lives in Glob.settings, outside circuitElements; the writer always writes it
        // first.
        Glob.settings = new Elem(context, "Settings");
        Glob.settings.newElementFromLibraryTemplate(settings, true);

        // Elements are placed in file order, which becomes drawing order.
        for (LibraryElement element : elements) {
            if (element.getName().toString().equals("Settings")) continue;
            placeElement(element);
        }
        // Once every element is placed, wires are split at pins and junctions, then the nodes are
        // numbered; the loop uses a copy because splitting changes the list.
        for (Elem el : new ArrayList<>(circuitElements)) findCrossections(el);
        programAfterPossibleNodesChange();
        bringJunctionsToFront();

        // the setting "Apply Theme when opening circuits" gives an opened circuit the look of the
        // circuit theme (the setting "Theme")
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The theme is applied only to a circuit opened by the user, not to an undo step or a book
        // page, and the circuit's simulation settings are kept.
        if (!fromUndo && !bookOrCalc && prefs.getString("Apply Theme when opening circuits", "no").equals("yes")) {
            String theme = prefs.getString("Theme", "White");
            // Any other theme name, including "White", uses the preset "Settings".
            applyPreset(theme.equals("White (no label borders)") ? "Settings-white-no-borders" : theme.equals("Black") ? "Settings-black"
                    : theme.equals("Black (no label borders)") ? "Settings-black-no-borders" : "Settings", true);
        }
        // An undo step keeps the file name, title and history; loadUndoStep sets undoReturned
        // itself.
        if (!fromUndo) {
            String name = file.startsWith("/") ? file.substring(1) : file;
            filename = name;
            directory = dir;
            title = name;
            setActivityTitleFromFileName(dir, name, bookOrCalc);
            // -1 makes undoSavestate write step 0: the snapshot of the file just loaded.
            undoReturned = -1;
            undoLastSaved = -1;
            undoSavestate();
            // Cleared after the snapshot, so a freshly loaded file counts as unchanged.
            circuitChanged = false;
        }
        state = PageState.PAGE_IDLE;
        setSelectionVariable();
        setEyeIcon();
        setPropertiesIcon();
        updateCanvasSizes();
        mainCanvas.invalidate();
    }

    /**
     * The stream of Glob.circuitElstName inside a zipped circuit.
     */
    private static InputStream circuitEntry(File zip) throws IOException {
        // The stream returned is positioned at the entry's data; closing it closes the zip file.
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // Entry names are compared exactly.
            if (entry.getName().equals(Glob.circuitElstName)) return in;
        }
        // Without the entry the stream is closed and an IOException is thrown, which
        // loadFileToCircuit treats as a failed load.
        in.close();
        throw new IOException("No " + Glob.circuitElstName + " in " + zip);
    }

    /**
     * Fields that the file's settings leave empty are taken from the library's "Settings".
     */
    private static void completeSettings(LibraryElement settings, LibraryElement librarySettings) {
        if (librarySettings == null) return;
        // Subs are matched by name. A field that is empty in the file and set in the library takes
        // the library's value, so a Main sub without wireColor gets the library's.
        for (Sub sub : settings.getSubelements()) {
            for (Sub known : librarySettings.getSubelements()) {
                if (!known.getName().toString().equals(sub.getName().toString())) continue;
                for (String name : SUB_FIELDS) {
                    if (field(sub, name).isEmpty() && !field(known, name).isEmpty()) setField(sub, name, field(known, name));
                }
            }
        }
    }

    /**
     * Builds a placed element from a file's element: position, rotation, flip, pins, labels,
     * junctions.
     */
    private void placeElement(LibraryElement element) {
        Elem el = new Elem(context, element.getName().toString());
        el.newElementFromLibraryTemplate(element, true);
        el.setPosX(element.getPosition().x);
        el.setPosY(element.getPosition().y);
        // Wires always get rotation 0 and no flip; the flip of other elements is true only for the
        // exact text "true".
        el.setRotation(el.isWire() ? 0 : element.getRotation());
        el.setFlip(!el.isWire() && element.getFlip().toString().equals("true"));
        // Laid out before it joins the list and the junctions, so its pins are in their final
        // place.
        layOut(el);
        el.addToCircuitList();
        el.addPinsToJunctions();
    }

    /**
     * Empties the page: elements, junctions, selection, outputs, cursors, plot colours, views.
     */
    private void clearPage() {
        Glob.selectedNode = null;
        Glob.nodeIsSelected = false;
        circuitElements.clear();
        selectedElements.clear();
        floatingElements = new ArrayList<>();
        draggedWires.clear();
        junctions.clear();
        outSubelements.clear();
        selectedSubelement = null;
        cursor1Sub = null;
        cursor2Sub = null;
        // Every plot colour is free again.
        if (Glob.plotColors != null) Arrays.fill(Glob.plotColors, 0);
        mainCanvas.resetMarkers();
        // Every child view of the page view is removed.
        mainCanvas.removeAllViews();
    }

    /**
     * Extracts a zipped circuit into files-dir/internalDir, which is emptied first; with
     * onlyCircuit just Glob.circuitElstName. True when that file was extracted.
     */
    public boolean unzipCircuit(File zip, String internalDir, boolean onlyCircuit) {
        File target = new File(context.getFilesDir(), internalDir);
        // The target is emptied first, so files of a former circuit do not remain.
        Glob.deleteDirectoryRecursively(target);
        // mkdirs returns false when the directory already exists; isDirectory tells that case
        // apart.
        if (!target.mkdirs() && !target.isDirectory()) {
            writeLog(TAG, "Cannot create directory in unzipCircuit()");
            return false;
        }
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            // The canonical root ends with a separator, so a sibling folder whose name begins the
            // same does not match.
            String root = target.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (onlyCircuit && !name.equals(Glob.circuitElstName)) continue;
                File out = new File(target, name);
                // entries that would land outside the folder are skipped
                if (!out.getCanonicalPath().startsWith(root)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                // A failed copy ends the extraction at once with false; files already written
                // stay.
                if (!Glob.copyFileFromStream(in, out)) return false;
                if (name.equals(Glob.circuitElstName)) found = true;
            }
        } catch (IOException e) {
            writeLog(TAG, "IOException in unzipCircuit()");
            return false;
        }
        // True only when the circuit entry itself was written; pictures alone are not enough.
        return found;
    }

    /**
     * Reads files-dir/booklist into Glob.allBookFiles: its "page.elst|title" lines, in order.
     */
    public void readBookList() {
        File list = new File(context.getFilesDir(), "booklist");
        List<String> pages = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(list), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines with exactly two fields are kept, in file order. split drops trailing
                // empty strings, so "a|" gives one field and is skipped.
                if (line.split("\\|").length == 2) pages.add(line);
            }
        } catch (IOException e) {
            writeLog(TAG, "IOException in readBookList()");
        }
        // A missing or unreadable list gives an empty or partial array, never null.
        Glob.allBookFiles = pages.toArray(new String[0]);
    }

    /**
     * Makes the asset templateAsset the initial circuit (files-dir/targetFile) and stores the
     * theme name in the preference "Theme".
     */
    public void activateThemeFile(String targetFile, String templateAsset, String themeName) {
        try (InputStream in = context.getAssets().open(templateAsset)) {
            // A failed copy is only logged; the preference is set in any case.
            if (!Glob.copyFileFromStream(in, new File(context.getFilesDir(), targetFile)))
                writeLog(TAG, "Error copying " + templateAsset + " in activateThemeFile()");
        } catch (IOException e) {
            writeLog(TAG, "IOException in activateThemeFile()");
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("Theme", themeName);
        // commit writes the preference synchronously, so it is stored before the method returns.
        editor.commit();
    }

    /**
     * Resets the page settings of the circuit to those of the library element presetName
     * ("Settings", "Settings-black", ...), and the simulation settings too unless
     * keepSimulationSettings. Title, description and the labels of the elements stay: the one
     * caller passes false for resetLabels, and true is not supported.
     */
    public void resetProperties(String presetName, boolean keepSimulationSettings, boolean resetLabels) {
        // The undo step and the changed flag follow only a reset that actually happened.
        if (applyPreset(presetName, keepSimulationSettings)) pageChanged();
    }

    /**
     * The work of resetProperties without the undo step; false when there is nothing to reset.
     */
    private boolean applyPreset(String presetName, boolean keepSimulationSettings) {
        LibraryElement preset = Glob.libraryElements.get(presetName);
        // An unknown preset name falls back to "Settings".
        if (preset == null) preset = Glob.libraryElements.get("Settings");
        Sub target = Glob.settings.getSubOfName("Main");
        if (preset == null || target == null) return false;
        Sub source = null;
        // No break, so when several subs are named Main the last one is used.
        for (Sub sub : preset.getSubelements()) if (sub.getName().toString().equals("Main")) source = sub;
        if (source == null) return false;
        List<String> names = new ArrayList<>(Arrays.asList(PAGE_SETTINGS));
        if (!keepSimulationSettings) names.addAll(Arrays.asList(SIMULATION_SETTINGS));
        for (String name : names) {
            // Only fields the preset sets are copied; an empty preset field leaves the circuit's
            // value.
            if (!field(source, name).isEmpty()) setField(target, name, field(source, name));
        }
        // Called after the fields are copied and before the elements repaint.
        Glob.settings.settingsSubsSettingAfterStringsLoading();
        for (Elem el : circuitElements) el.processAndPaintSubelements(null, false, false, false);
        for (Junction junction : junctions.values()) {
            // Junction dots take the node colour when that option is on, and the wire colour
            // otherwise.
            junction.getPaint().setColor(Glob.activateNodeColor ? Glob.nodeColor : Glob.wire_color);
        }
        mainCanvas.invalidate();
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Files: writing and undo
    // ------------------------------------------------------------------------------------------

    private static void appendTag(StringBuilder sb, String indent, String tag, String value) {
        // Escapes &, < and >, and writes a carriage return as &#13; because XML line-end handling
        // would turn a literal CR into a line feed when the file is read.
        sb.append(indent).append('<').append(tag).append('>');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '\r') sb.append("&#13;");
            else sb.append(c);
        }
        // Each tag ends its line; the reader trims most fields, so the layout whitespace is
        // harmless.
        sb.append("</").append(tag).append(">\n");
    }

    private static void appendElement(StringBuilder sb, Elem el) {
        boolean custom = el.getName().equals("Custom element");
        sb.append("  <element>\n");
        appendTag(sb, "    ", "name", el.getName());
        // An empty description is left out of the file.
        if (el.getDescription().length() > 0) appendTag(sb, "    ", "description", el.getDescription());
        // The position is written as "(x y)".
        appendTag(sb, "    ", "position", "(" + el.getPosX() + " " + el.getPosY() + ")");
        appendTag(sb, "    ", "rotation", Integer.toString(el.getRotation()));
        appendTag(sb, "    ", "flip", el.getFlip() ? "true" : "false");
        // the switch position lives in activeSub, the first character of the text is stale
        String body = el.getActiveSubText();
        // Example: active sub 2 and text "1abc" are written as "2abc".
        appendTag(sb, "    ", "activeSub", el.getActiveSub() + (body != null && body.length() > 0 ? body.substring(1) : ""));
        for (Sub sub : el.getSubelements()) {
            // Custom subs of a Custom element are not written; parseElement drops them too, and
            // the element rebuilds them.
            if (custom && isCustomSub(sub)) continue;
            sb.append("    <subelement>\n");
            for (String name : SUB_FIELDS) {
                String value = field(sub, name);
                // Empty fields are left out, so the reader calls no setter for them.
                if (!value.isEmpty()) appendTag(sb, "      ", name, value);
            }
            sb.append("    </subelement>\n");
        }
        sb.append("  </element>\n");
    }

    /**
     * The settings and the elements as circuit file XML.
     */
    private static String circuitXml(List<Elem> elements) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<circuit>\n");
        // Settings always comes first, then the elements in list order.
        appendElement(sb, Glob.settings);
        for (Elem el : elements) appendElement(sb, el);
        sb.append("</circuit>\n");
        return sb.toString();
    }

    /**
     * Names of the picture files (in TempForCircuit/Pictures) that the elements use.
     */
    private static List<String> pictureFiles(List<Elem> elements) {
        List<String> names = new ArrayList<>();
        for (Elem el : elements) {
            for (Sub sub : el.getSubelements()) {
                String type = sub.getType().toString();
                String value = sub.getValue().toString();
                // A picture reference is a file or picture sub whose value ends in "/":
                // "photo.png/" names "photo.png". At least two characters, so the name is never
                // empty.
                if ((type.equals("file") || type.equals("picture")) && value.length() > 1 && value.endsWith("/")) {
                    String name = value.substring(0, value.length() - 1);
                    // Each picture is listed once, however many subs use it.
                    if (!names.contains(name)) names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * Writes the circuit (onlyElement: just elem, a local element file) to file; true on
     * success. An undo snapshot (undoFile) is plain XML; a file whose elements use pictures is a
     * zip of Glob.circuitElstName and Pictures/. A saved circuit gets the date.
     */
    public boolean saveFile(File file, boolean undoFile, boolean onlyElement, Elem elem) {
        List<Elem> elements = new ArrayList<>();
        if (onlyElement) {
            // onlyElement with a null elem writes only the settings.
            if (elem != null) elements.add(elem);
        } else {
            elements.addAll(circuitElements);
        }
        // Only a real save of the whole circuit stamps the Main sub with the date; undo snapshots
        // and element files leave it alone.
        if (!undoFile && !onlyElement && Glob.settings.getSubOfName("Main") != null) {
            // kk is the hour 1 to 24 in SimpleDateFormat.
            Glob.settings.getSubOfName("Main").setDate(new SimpleDateFormat("yyyy/MM/dd/kk:mm:ss", Locale.ROOT).format(new Date()));
        }
        byte[] xml = circuitXml(elements).getBytes(StandardCharsets.UTF_8);
        // Undo snapshots are always plain XML without pictures.
        List<String> pictures = undoFile ? Collections.<String>emptyList() : pictureFiles(elements);
        File pictureDir = new File(context.getFilesDir(), Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES);
        try {
            // Without pictures the file is plain XML; otherwise it is a zip with the XML entry
            // first, then Pictures/name for every picture that exists.
            if (pictures.isEmpty()) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(xml);
                }
            } else {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                    zip.putNextEntry(new ZipEntry(Glob.circuitElstName));
                    zip.write(xml);
                    zip.closeEntry();
                    byte[] buffer = new byte[4096];
                    for (String name : pictures) {
                        File picture = new File(pictureDir, name);
                        // A picture missing from the folder is skipped; the zip is still written.
                        if (!picture.exists()) continue;
                        zip.putNextEntry(new ZipEntry("Pictures/" + name));
                        try (InputStream in = new FileInputStream(picture)) {
                            int len;
                            while ((len = in.read(buffer)) > 0) zip.write(buffer, 0, len);
                        }
                        zip.closeEntry();
                    }
                }
            }
            return true;
        } catch (IOException e) {
            writeLog(TAG, "IOException in saveFile(): " + file);
            return false;
        }
    }

    private static String undoName(int step) {
        // Steps wrap round a ring of Glob.UNDO_LEVEL files: with a level of 10, steps 3 and 13
        // share a file.
        return Glob.UNDO_FILENAME + (step % Glob.UNDO_LEVEL) + ".elst";
    }

    /**
     * Saves the circuit as the next undo step (the redo steps after the current one are
     * dropped); the last Glob.UNDO_LEVEL steps are kept.
     */
    public void undoSavestate() {
        if (Glob.undoFileDirectory == null) return;
        // Saving after some undos continues from the step now shown; undoLastSaved then becomes
        // this step, so the former redo steps are out of reach.
        int step = undoReturned + 1;
        String name = undoName(step);
        // After a failed save the counters stay as they were, so the next save tries the same
        // step.
        if (saveFile(new File(Glob.undoFileDirectory, name), true, false, null)) {
            undoReturned = step;
            undoLastSaved = step;
            Glob.lastUndoRedoFile = name;
        }
    }

    public void makeUndo() {
        // Only the newest UNDO_LEVEL steps are on disk. Example with a level of 10 and last saved
        // step 14: the oldest is 5, so undo stops at step 5.
        int oldest = Math.max(0, undoLastSaved - Glob.UNDO_LEVEL + 1);
        if (undoReturned > oldest) loadUndoStep(undoReturned - 1);
    }

    public void makeRedo() {
        // Redo moves forward only up to the newest saved step.
        if (undoReturned < undoLastSaved) loadUndoStep(undoReturned + 1);
    }

    private void loadUndoStep(int step) {
        String name = undoName(step);
        // A missing snapshot file does nothing.
        if (Glob.undoFileDirectory == null || !new File(Glob.undoFileDirectory, name).exists()) return;
        boolean bookOrCalc = Glob.mode != null && (Glob.mode.equals("Book") || Glob.mode.equals("Calc"));
        // Loaded with fromUndo true, so names and history stay; loadFileToCircuit drops the
        // leading "/".
        loadFileToCircuit(Glob.undoFileDirectory.toString(), "/" + name, bookOrCalc, true);
        undoReturned = step;
        Glob.lastUndoRedoFile = name;
        // An undo or redo counts as a change of the circuit.
        setCircuitChanged(true);
    }

    // ------------------------------------------------------------------------------------------
    // Simulation side
    // ------------------------------------------------------------------------------------------

    /**
     * Is any output shown in the plot?
     */
    public boolean isSomethingToPlot() {
        for (Sub sub : outSubelements) {
            // Only outputs in the display list are asked.
            if (sub.getShowPlot().toString().equals("yes")) return true;
        }
        return false;
    }

    public boolean isActiveCursor1() {
        return cursor1Sub != null && cursor1Sub.getShowPlot().toString().equals("yes");
    }

    public boolean isActiveCursor2() {
        return cursor2Sub != null && cursor2Sub.getShowPlot().toString().equals("yes");
    }

    /**
     * Longest period of the sources (1 / their "Frequency" parameter); 0 without one.
     */
    public float getMaxPeriod() {
        float period = 0;
        for (Elem el : circuitElements) {
            Sub frequency = el.getSubOfName("Frequency");
            // Only sources whose Frequency sub is a parameter holding a number count.
            if (frequency == null || !frequency.isParam() || !Glob.isFloat(frequency.getValue().toString())) continue;
            // The value is scaled by 10^(order × 3 - 15): an order of 5 scales by 1, an order of 6
            // by 1000.
            double f = Double.parseDouble(frequency.getValue().toString())
                    * Math.pow(10, Glob.getUnitOrderFromUnit(frequency.getUnit().toString()) * 3 - 15);
            // Example: 50 at scale 1 gives a period of 0.02; zero or negative frequencies are
            // skipped.
            if (f > 0) period = (float) Math.max(period, 1.0 / f);
        }
        return period;
    }

    /**
     * The values of sub's column of pd that the plot shows, by its number type (Real, Imag, Mag,
     * Phase).
     */
    public float[] getDisplayedArray(Sub sub, PlotData pd, int column) {
        // Columns out of range, including -1 for an output without data, give an empty array,
        // which callers skip.
        if (pd == null || column < 0 || column >= pd.varCount) return new float[0];
        String type = sub == null ? "" : sub.getNumType().toString();
        if (type.equals("Imag")) return pd.dataImag[column];
        if (type.equals("Mag")) return pd.dataMagn[column];
        if (type.equals("Phase")) return pd.dataPhase[column];
        // Real and any other number type read the real part.
        return pd.data[column];
    }

    public void showPlot() { context.showPlotCanvas(true); }
    public void hidePlot() { context.hidePlotCanvas(); }
    public void stopSimulation() { context.stopSimulation(); }

    // ---- simulation run: state of the running simulator ----
    private Thread spiceReader;
    /**
     * Ticks left to wait before the next window of a continuous run.
     */
    private int simWaitTicks = 0;
    /**
     * Start time of the current transient window of a continuous run.
     */
    private double simWindowStart = 0;
    /**
     * Set by the UI thread once the effects restart of a new run is done; volatile, because the
     * timer thread polls it.
     */
    private volatile boolean effectsRestarted;

    /**
     * One tick of the simulation timer (executor thread, every 30 ms). The first tick of a run
     * (Glob.spiceTimer == -1, set by startTimer) writes the netlist and starts the simulator in
     * Glob.process, once the UI thread has done the effects restarts that the start asked for
     * (done late, a restart would clear the new results); later ticks poll it. When it has
     * ended, its raw file is read into Glob.pdataIn and Glob.pdataOut, the outputs, effects,
     * plot and oscilloscopes are updated, and a single run ends (Glob.plot = false) while a
     * continuous run starts the next run (the next time window of a transient, shifted to follow
     * the last) after Glob.maxPlotTimer ticks.
     */
    public void simulateAndPlot() {
        // These counters and the repaint request change on every tick, also while waiting.
        Glob.indicatorTimer++;
        Glob.mainCanvasInvalidate = true;
        if (Glob.spiceTimer == -1) {            // a new run
            Glob.spiceTimer = 0;
            // Clearing the process makes the code below start the simulator once the restart is
            // done.
            Glob.process = null;
            simWaitTicks = 0;
            Glob.spiceOutput.setLength(0);
            // The first window of a run starts at the current transTimer.
            simWindowStart = Glob.transTimer;
            effectsRestarted = false;
            // The restart is posted to the UI thread. The timer thread does not wait for it; later
            // ticks return until effectsRestarted is set.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The drawing goes to a 1 x 1 bitmap that is never shown.
                    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                    for (Elem el : circuitElements) {
                        if (el.getRestartEffects()) el.showEffects(canvas);
                    }
                    effectsRestarted = true;
                }
            });
        }
        // Without a process the tick either waits for the restart, counts down between continuous
        // windows, or starts the next run.
        if (Glob.process == null) {
            if (!effectsRestarted) return;
            if (simWaitTicks > 0) {
                simWaitTicks--;
                return;
            }
            // A start that fails ends the run.
            if (!startSpice()) {
                Glob.plot = false;
                Glob.spiceFinished = true;
            }
            return;
        }
        try {
            // exitValue throws while the process is still running, which makes it a check that
            // never blocks.
            Glob.process.exitValue();
        } catch (IllegalThreadStateException e) {
            Glob.simTimer++;                    // still running
            return;
        }
        Glob.process = null;
        Glob.spiceFinished = true;
        Glob.spiceTimer++;
        try {
            // Waits up to 1 s for the reader thread to take in the rest of the console output.
            if (spiceReader != null) spiceReader.join(1000);
        } catch (InterruptedException e) {
            return;                             // the timer was cancelled
        }
        // A run stopped while the simulator was working shows no results.
        if (!Glob.plot) return;                 // stopped meanwhile
        PlotData raw = null;
        try {
            raw = readRawFile(new File(Glob.ROOT_DIRECTORY, Glob.RAWFILE));
        } catch (IOException e) {
            writeLog(TAG, "IOException in simulateAndPlot(): " + e.getMessage());
        }
        // With no raw data, the error lines of the console output become the error message.
        if (raw == null || raw.pointCount == 0) {
            Glob.errorOutput = spiceErrors();
            Glob.simulationError = true;
            Glob.plot = false;
            return;
        }
        Sub mainSub = Glob.settings.getSubOfName("Main");
        // Only a continuous run whose first variable is "time" is run in windows.
        boolean windows = Glob.continuous && raw.varNames[0].equals("time");
        if (windows) {                          // the time window of a continuous run
            // The simulator's time axis starts at the transient start, so adding simWindowStart -
            // start puts this window after the last. With 1 ms windows from 0, the second run's 0
            // to 1 ms becomes 1 to 2 ms.
            for (int p = 0; p < raw.pointCount; p++) raw.data[0][p] += (float) (simWindowStart - transStart(mainSub));
        }
        Glob.pdataIn = raw;
        // The output table adds the computed voltage columns to the raw ones.
        Glob.pdataOut = outputData(raw);
        showResults(Glob.pdataOut);
        if (!Glob.continuous) {
            Glob.plot = false;
        } else {
            if (windows) {
                // The next window follows this one: simWindowStart grows by the window length and
                // transTimer follows it.
                simWindowStart += transStop(mainSub) - transStart(mainSub);
                Glob.transTimer = (float) simWindowStart;
            }
            // A continuous run pauses for maxPlotTimer ticks before its next window; at 30 ms a
            // tick, 10 ticks are 0.3 s.
            simWaitTicks = Glob.maxPlotTimer;
        }
    }

    /**
     * Writes the netlist and starts the simulator binary on it: "-b -r rawfile netlist", in the
     * files directory. Its console output is collected in Glob.spiceOutput.
     */
    private boolean startSpice() {
        // Netlist creation can be switched off; the run then ends.
        if (Glob.stopCreatingNetlist) return false;
        // Cleared before the netlist is written; showResults sets it again when a fuse blows.
        Glob.valueChanged = false;
        createNetlist(Glob.NETLISTFILE);
        if (Glob.ngspiceFileDirectory == null) return false;
        File[] binaries = Glob.ngspiceFileDirectory.listFiles();
        // Every file in the simulator folder is made executable before the start.
        if (binaries != null) for (File f : binaries) f.setExecutable(true);
        File raw = new File(Glob.ROOT_DIRECTORY, Glob.RAWFILE);
        // The old raw file is deleted, so a failed run cannot show former results.
        raw.delete();
        ProcessBuilder pb = new ProcessBuilder(new File(Glob.ngspiceFileDirectory, spiceBinary()).getPath(), "-b", "-r",
                raw.getPath(), new File(Glob.ROOT_DIRECTORY, Glob.NETLISTFILE).getPath());
        pb.directory(new File(Glob.ROOT_DIRECTORY));
        // stderr is merged into stdout, so one reader thread collects both streams.
        pb.redirectErrorStream(true);
        try {
            // Cleared before the start; the tick that finds the process ended sets it again.
            Glob.spiceFinished = false;
            final Process process = pb.start();
            spiceReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) Glob.spiceOutput.append(line).append('\n');
                    } catch (IOException e) {
                        // the process was destroyed
                    }
                }
            });
            spiceReader.start();
            // The process is stored only after its reader has started, so a tick that sees a
            // process also has a reader to join.
            Glob.process = process;
            return true;
        } catch (IOException e) {
            writeLog(TAG, "IOException at starting the simulator: " + e.getMessage());
            Glob.errorOutput = e.getMessage();
            Glob.simulationError = true;
            return false;
        }
    }

    /**
     * The binary for this device's ABI, the first one that MainActivity's check also knows:
     * arm64 (-64), x86 or x86_64 (-x86), arm32 otherwise; ngspice when "Use ngspice" is on.
     */
    private static String spiceBinary() {
        String suffix = "";
        // The ABIs are walked in the device's order. The first arm64 entry picks "64" and the
        // first x86 entry picks "x86"; an armeabi entry before either stops the search with the
        // plain binary.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.equalsIgnoreCase("arm64-v8a")) { suffix = "64"; break; }
            if (abi.toLowerCase().contains("armeabi")) break;
            if (abi.toLowerCase().startsWith("x86")) { suffix = "x86"; break; }
        }
        if (Glob.useNgspice) return suffix.equals("64") ? Glob.NGSPICEBIN64 : suffix.equals("x86") ? Glob.NGSPICEBINX86 : Glob.NGSPICEBIN;
        return suffix.equals("64") ? Glob.SPICE3BIN64 : suffix.equals("x86") ? Glob.SPICE3BINX86 : Glob.SPICE3BIN;
    }

    /**
     * The error lines of the simulator output, or null when it printed none.
     */
    private static String spiceErrors() {
        StringBuilder sb = new StringBuilder();
        for (String line : Glob.spiceOutput.toString().split("\n")) {
            // Lines containing "error" in any case are collected, trimmed.
            if (line.toLowerCase(Locale.ROOT).contains("error")) sb.append(line.trim()).append('\n');
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }

    // ---- netlist ----

    private static double transStart(Sub mainSub) {
        // With automatic time and the automatic times already set, the window starts at 0;
        // otherwise the settings' text is used.
        return mainSub.getAutoTime().toString().equals("yes") && Glob.autoTimesWereSet ? 0 : Glob.atod(mainSub.getTransStart().toString());
    }

    private static double transStop(Sub mainSub) {
        // With automatic time the stop is Glob.autoStopTime; otherwise the settings' text is used.
        return mainSub.getAutoTime().toString().equals("yes") && Glob.autoTimesWereSet ? Glob.autoStopTime : Glob.atod(mainSub.getTransStop().toString());
    }

    /**
     * SPICE value of a parameter sub: its value times the power of its unit prefix, e.g. "1E3".
     */
    private static String spiceValue(Sub sub) {
        if (sub == null) return "0";
        // The value text is kept as typed and only an exponent is appended: "4.7" with an order of
        // 6 becomes "4.7E3".
        return sub.getValue().toString() + "E" + (Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15);
    }

    private static String spiceValue(Elem el, String subName) {
        return spiceValue(el.getSubOfName(subName));
    }

    /**
     * The node of pin i in the netlist: the probe node pt&lt;n&gt; when a current probe source
     * Vpterm9&lt;n&gt; sits in series with the pin, else the circuit node.
     */
    private static String pinNode(Elem el, int i) {
        Pin pin = el.getPinArray()[i];
        // A measured pin connects through its probe: the element is wired to pt n, and the probe
        // source runs from the circuit node to pt n.
        return pin.getVdcNr() > 0 ? "pt" + pin.getVdcNr() : String.valueOf(pin.getNodeNr());
    }

    /**
     * Is the current of this wire measured (an output)? Such a wire is not a short in the node
     * numbering: its probe source joins its two nodes.
     */
    private boolean isMeasuredWire(Elem el) {
        if (!el.isWire()) return false;
        for (Sub sub : el.getSubelements()) {
            // Measured means that a current sub of the wire is in the display list.
            if (sub.isCurrent() && outSubelements.contains(sub)) return true;
        }
        return false;
    }

    /**
     * Writes the netlist of the circuit into the files directory: the elements with their values,
     * models and subcircuits (component files, model folders, custom subcircuit texts), a 0 V
     * probe source Vpterm9&lt;n&gt; in series with each measured pin, and the analysis of the
     * settings' Main sub.
     */
    public void createNetlist(String file) {
        // Node numbers are computed afresh, because edits may have changed the connections.
        createNodeNumbers();
        Sub mainSub = Glob.settings.getSubOfName("Main");
        // The first line of the netlist is "* " followed by the title.
        StringBuilder net = new StringBuilder("* " + title + "\n");
        StringBuilder defs = new StringBuilder();
        // included keeps each model or subcircuit definition single; names keeps element names
        // unique without regard to case.
        List<String> included = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String firstSource = null;
        for (Elem el : circuitElements) {
            if (el.getPinCount() == 0 || el.getPinArray() == null) continue;
            if (el.isWire()) {
                // A measured wire becomes only a 0 V source between its two nodes, which carries
                // its current; an unmeasured wire writes nothing because its ends share one node.
                if (isMeasuredWire(el) && el.getPinArray()[0].getVdcNr() > 0) {
                    net.append(String.format(Locale.ROOT, "Vpterm9%d %d %d 0\n", el.getPinArray()[0].getVdcNr(),
                            el.getPinArray()[0].getNodeNr(), el.getPinArray()[1].getNodeNr()));
                }
                continue;
            }
            String line = elementLine(el, defs, included, names);
            if (line == null) continue;
            for (int i = 0; i < el.getPinCount(); i++) {
                Pin pin = el.getPinArray()[i];
                // Each measured pin gets its 0 V probe source from its node to pt n, written
                // before the element line.
                if (pin.getVdcNr() > 0) net.append(String.format(Locale.ROOT, "Vpterm9%d %d pt%d 0\n", pin.getVdcNr(), pin.getNodeNr(), pin.getVdcNr()));
            }
            net.append(line).append('\n');
            // The first DC source's name is the default sweep source of a DC analysis.
            if (firstSource == null && (el.getName().equals("VDC") || el.getName().equals("IDC"))) firstSource = line.split(" ")[0];
        }
        // Definitions follow all element lines, then the analysis and .end.
        net.append(defs);
        net.append(analysisLines(mainSub, firstSource));
        net.append(".end\n");
        Glob.copyStringToFile(context, net.toString(), "", file, false);
    }

    /**
     * The netlist line of one element (null for elements without one); models and subcircuits it
     * needs are added once to defs.
     */
    private String elementLine(Elem el, StringBuilder defs, List<String> included, List<String> names) {
        String kind = el.getName();
        // Elements without a Main sub, and drawings, text, pictures and oscilloscopes, have no
        // netlist line.
        Sub main = el.getSubOfType("Main");
        if (main == null || kind.equals("Gnd") || kind.equals("Textbox") || kind.equals("Picture")
                || kind.equals("Advanced text") || kind.equals("Oscilloscope")) return null;
        StringBuilder nodes = new StringBuilder();
        // Nodes in pin order, each with a leading space.
        for (int i = 0; i < el.getPinCount(); i++) nodes.append(' ').append(pinNode(el, i));
        String refdes = Glob.getElementDesignation(el);
        // A subcircuit element becomes an X line with the hidden pin's node appended and its
        // parameters passed as p1, p2, … in sub order: two parameters give " params: p1=… p2=…".
        if (main.getSubckt().length() > 0) {
            if (el.getHiddenPinArray() != null) nodes.append(' ').append(el.getHiddenPinArray()[0].getNodeNr());
            String subckt = main.getSubckt().toString();
            include(new File(Glob.ROOT_DIRECTORY, subckt), subckt, defs, included);
            StringBuilder params = new StringBuilder();
            int p = 0;
            for (Sub sub : el.getSubelements()) {
                if (sub.isParam()) params.append(String.format(Locale.ROOT, " p%d=%s", ++p, spiceValue(sub)));
            }
            return uniqueName(refdes, "X", names) + nodes + " " + subckt + (p > 0 ? " params:" + params : "");
        }
        // The .subckt name of a custom text is made unique per element by appending the instance
        // name, so two custom elements with the same text do not clash.
        if (kind.startsWith("Custom")) {
            Sub subcircuit = el.getSubOfType("subcircuit");
            if (subcircuit == null) return null;
            String name = uniqueName(refdes, "X", names);
            // Finds the first ".subckt name" at a line start, in any case.
            Matcher m = Pattern.compile("^\\s*\\.subckt\\s+(\\S+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(subcircuit.getValue());
            if (!m.find()) return null;
            String subName = m.group(1) + "_" + name;
            // The text is copied with only the name changed: ".subckt amp" for instance X1 becomes
            // ".subckt amp_X1".
            defs.append(subcircuit.getValue().substring(0, m.start(1))).append(subName).append(subcircuit.getValue().substring(m.end(1))).append('\n');
            for (String[] model : CUSTOM_MODELS) {
                // Every model that the custom element names by parameter is included once.
                String value = el.getCustomParameterByType(model[0], "value");
                if (value != null) includeModel(model[1], value, defs, included);
            }
            String technology = el.getCustomParameterByType("digitalTechnology", "value");
            if (technology != null) {
                // The "Code models" setting picks the "-code" file of each digital part.
                boolean code = PreferenceManager.getDefaultSharedPreferences(context).getString("Code models", "yes").equals("yes");
                for (String gate : DIGITAL_PARTS) {
                    include(new File(Glob.ROOT_DIRECTORY + "/Digital/" + technology, gate + (code ? "-code" : "")), gate, defs, included);
                }
            }
            return name + nodes + " " + subName;
        }
        String model = null;
        Sub modelSub = el.getSubOfType("model");
        // includeModel gives the model name, or null when its file is missing; a semiconductor
        // without a model then gets no line.
        if (modelSub != null) model = includeModel(modelSub.getModelType().toString(), modelSub.getValue().toString(), defs, included);
        switch (kind) {
            case "Resistor": return uniqueName(refdes, "R", names) + nodes + " " + spiceValue(el, "Resistance");
            case "Capacitor":
            case "Polarized capacitor": return uniqueName(refdes, "C", names) + nodes + " " + spiceValue(el, "Capacitance");
            case "Inductor": return uniqueName(refdes, "L", names) + nodes + " " + spiceValue(el, "Inductance");
            case "VDC": return uniqueName(refdes, "V", names) + nodes + " DC " + spiceValue(el, "Voltage");
            case "IDC": return uniqueName(refdes, "I", names) + nodes + " DC " + spiceValue(el, "Current");
            // SIN(offset amplitude frequency delay damping phase), with the damping fixed at 0.
            case "Vsin": return uniqueName(refdes, "V", names) + nodes + " DC " + spiceValue(el, "Offset") + " AC " + spiceValue(el, "Amplitude")
                    + " SIN(" + spiceValue(el, "Offset") + " " + spiceValue(el, "Amplitude") + " " + spiceValue(el, "Frequency") + " "
                    + spiceValue(el, "Delay") + " 0 " + spiceValue(el, "Phase") + ")";
            // PULSE(initial pulsed delay rise fall width period).
            case "Vpulse": return uniqueName(refdes, "V", names) + nodes + " PULSE(" + spiceValue(el, "Initial value") + " " + spiceValue(el, "Pulsed value")
                    + " " + spiceValue(el, "Delay") + " " + spiceValue(el, "Rise") + " " + spiceValue(el, "Fall") + " "
                    + spiceValue(el, "Pulse width") + " " + spiceValue(el, "Period") + ")";
            case "Diode":
            case "Zener diode":
            case "LED diode": return model == null ? null : uniqueName(refdes, "D", names) + nodes + " " + model;
            case "NPN":
            case "PNP": return model == null ? null : uniqueName(refdes, "Q", names) + nodes + " " + model;
            case "NMOS":
            // MOS lines repeat the third pin's node as the fourth (bulk) node.
            case "PMOS": return model == null ? null : uniqueName(refdes, "M", names) + nodes + " " + pinNode(el, 2) + " " + model;
            case "NJFET":
            case "PJFET": return model == null ? null : uniqueName(refdes, "J", names) + nodes + " " + model;
            default: return null;
        }
    }

    /**
     * Custom parameter types naming a model, and their model folders.
     */
    private static final String[][] CUSTOM_MODELS = {{"diodeModel", "Diode"}, {"zenerModel", "Zener"}, {"ledModel", "LED"},
            {"npnModel", "NPN"}, {"pnpModel", "PNP"}, {"nmosModel", "NMOS"}, {"pmosModel", "PMOS"}, {"njfetModel", "NJFET"},
            {"pjfetModel", "PJFET"}};

    /**
     * The parts of a Digital technology folder.
     */
    private static final String[] DIGITAL_PARTS = {"AND", "OR", "NOT", "NAND", "NOR", "XOR", "XNOR", "Schmitt", "Dflipflop", "JKflipflop"};

    /**
     * An element name that starts with the SPICE letter of its kind and is not used yet.
     */
    private static String uniqueName(String refdes, String letter, List<String> names) {
        // A designation that already starts with the letter, in any case, is kept; otherwise the
        // letter is put in front: "1" becomes "R1", and "R1" stays.
        String name = refdes.toUpperCase(Locale.ROOT).startsWith(letter) ? refdes : letter + refdes;
        String unique = name;
        // A clash, compared without case, adds _2, _3, …: a second "R1" becomes "R1_2".
        for (int i = 2; names.contains(unique.toLowerCase(Locale.ROOT)); i++) unique = name + "_" + i;
        names.add(unique.toLowerCase(Locale.ROOT));
        return unique;
    }

    /**
     * Adds the text of a component or digital file once (by key).
     */
    private void include(File file, String key, StringBuilder defs, List<String> included) {
        if (included.contains(key)) return;
        // The key is recorded even when the file is missing, so the missing file is logged only
        // once per netlist.
        included.add(key);
        String text = Glob.getStringFromFile(file.getPath());
        if (text == null) writeLog(TAG, "Missing simulator file " + file.getPath());
        else defs.append(text).append('\n');
    }

    /**
     * Adds the .model of the model file folder/value once, named after the file (so files
     * holding the same model name do not clash), and returns that name.
     */
    private String includeModel(String folder, String value, StringBuilder defs, List<String> included) {
        // The model is named after its file with every other character made "_": "my-diode.lib"
        // gives "my_diode_lib".
        String name = value.replaceAll("[^A-Za-z0-9_]", "_");
        // An included model returns its name without reading the file again.
        if (included.contains("model:" + name)) return name;
        String text = Glob.getStringFromFile(Glob.ROOT_DIRECTORY + "/" + folder + "/" + value);
        if (text == null) {
            writeLog(TAG, "Missing model " + folder + "/" + value);
            return null;
        }
        included.add("model:" + name);
        // Only the first ".model name" is renamed; quoteReplacement keeps the new name literal in
        // the replacement.
        defs.append(text.replaceFirst("(?i)(\\.model\\s+)\\S+", "$1" + Matcher.quoteReplacement(name))).append('\n');
        return name;
    }

    /**
     * The options and the analysis line: .tran, .dc or .ac. A continuous run simulates the
     * transient window again and again; when voltages are preserved (settings, or switches in
     * the circuit) each window starts (.ic) from the node voltages where the last one ended.
     */
    private static String analysisLines(Sub mainSub, String firstSource) {
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, ".options reltol=%s abstol=%s vntol=%s trtol=%s itl4=%d gmin=%s\n",
                Glob.reltol, Glob.abstol, Glob.vntol, Glob.trtol, Glob.itl4, Glob.gmin));
        if (Glob.activateRshunt) sb.append(String.format(Locale.ROOT, ".options rshunt=%s\n", Glob.rshunt));
        if (Glob.activateRseries) sb.append(String.format(Locale.ROOT, ".options rseries=%s\n", Glob.rseries));
        // Gear when the circuit forces it or when it is chosen globally.
        if (mainSub.getForceGear().toString().equals("yes") || Glob.integMethod.equalsIgnoreCase("Gear")) sb.append(".options method=gear\n");
        String analysis = mainSub.getAnalysis().toString();
        if (analysis.equals("DC")) {
            String src = mainSub.getDcSrc().toString().trim();
            // An empty sweep source falls back to the first DC source of the netlist.
            if (src.length() == 0 && firstSource != null) src = firstSource;
            sb.append(String.format(".dc %s %s %s %s\n", src, mainSub.getDcStart(), mainSub.getDcStop(), mainSub.getDcStep()));
        } else if (analysis.equals("AC")) {
            sb.append(String.format(".ac %s %s %s %s\n", mainSub.getAcType(), mainSub.getAcPointCount(), mainSub.getAcStart(), mainSub.getAcStop()));
        } else {
            double start = transStart(mainSub), stop = transStop(mainSub);
            // At least 2 points, step = (stop - start) / points: 0 to 1 ms with 100 points gives a
            // 10 µs step.
            int points = Math.max(Glob.atoi(mainSub.getTransPointCount().toString()), 2);
            double step = (stop - start) / points;
            PlotData last = Glob.pdataIn;
            // .ic lines are written only for a continuous transient that already has a result with
            // "time" first and keeps voltages.
            if (Glob.continuous && last != null && last.pointCount > 0 && last.varNames[0].equals("time")
                    && (Glob.preserveVoltages || Glob.preserveSwitches() || mainSub.getForcePreserve().toString().equals("yes"))) {
                // the next time window starts from the node voltages at the end of the last one
                for (int v = 1; v < last.varCount; v++) {
                    // "V(3)" becomes ".ic v(3)=" followed by that variable's last value.
                    if (last.varNames[v].startsWith("V(")) sb.append(String.format(Locale.ROOT, ".ic v%s=%s\n",
                            last.varNames[v].substring(1), last.data[v][last.pointCount - 1]));
                }
            }
            // The line is .tran step stop start maxstep, with " uic" when asked for; the maximum
            // step is the step divided by tmaxDivider, never by less than 0.001.
            sb.append(String.format(Locale.ROOT, ".tran %s %s %s %s%s\n", step, stop, start, step / Math.max(Glob.tmaxDivider, 1e-3f),
                    mainSub.getTransInitCond().toString().equals("yes") ? " uic" : ""));
        }
        return sb.toString();
    }

    // ---- results ----

    /**
     * Reads a SPICE raw file, ASCII or binary, real or complex, into a PlotData; null when it
     * holds no plot. Variable names are given the SPICE3 forms the program looks up (see
     * spiceName), units follow the variable types.
     */
    static PlotData readRawFile(File file) throws IOException {
        if (!file.exists()) return null;
        // The whole file is read into one byte array, so binary data can be read right after the
        // header text.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0, n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) off += n;
        }
        int pos = 0, varCount = 0, pointCount = 0;
        boolean complex = false, binary = false;
        String[] names = null, units = null;
        // The header is parsed line by line as ASCII until "Binary:" or "Values:".
        while (pos < bytes.length) {
            int end = pos;
            while (end < bytes.length && bytes[end] != '\n') end++;
            String line = new String(bytes, pos, end - pos, StandardCharsets.US_ASCII).trim();
            pos = end + 1;
            String lower = line.toLowerCase(Locale.ROOT);
            // "complex" in the Flags line means two doubles per value.
            if (lower.startsWith("flags:")) complex = lower.contains("complex");
            else if (lower.startsWith("no. variables:")) varCount = Integer.parseInt(line.substring(14).trim());
            else if (lower.startsWith("no. points:")) pointCount = Integer.parseInt(line.substring(11).trim());
            else if (lower.startsWith("variables:")) {
                // Each variable line holds index, name and type: "1 v(out) voltage" gives the name
                // V(out) and the unit V.
                names = new String[varCount];
                units = new String[varCount];
                for (int v = 0; v < varCount && pos < bytes.length; v++) {
                    end = pos;
                    while (end < bytes.length && bytes[end] != '\n') end++;
                    String[] parts = new String(bytes, pos, end - pos, StandardCharsets.US_ASCII).trim().split("\\s+");
                    pos = end + 1;
                    names[v] = spiceName(parts.length > 1 ? parts[1] : "");
                    units[v] = spiceUnit(parts.length > 2 ? parts[2] : "");
                }
            } else if (lower.startsWith("binary:") || lower.startsWith("values:")) {
                binary = lower.startsWith("binary:");
                break;
            }
        }
        // No variables means no plot.
        if (names == null || varCount == 0) return null;
        Glob.rawReadFlags = complex ? Glob.COMPLEX : Glob.REAL;
        int width = complex ? 2 : 1;
        // The header's point count sizes the array; three complex variables need 6 doubles per
        // point.
        double[] values = new double[pointCount * varCount * width];
        int count = 0;
        if (binary) {
            // Binary data is read as little-endian doubles, point after point, variable after
            // variable.
            ByteBuffer buffer = ByteBuffer.wrap(bytes, pos, bytes.length - pos).order(ByteOrder.LITTLE_ENDIAN);
            while (count < values.length && buffer.remaining() >= 8) values[count++] = buffer.getDouble();
        } else {
            for (String token : new String(bytes, pos, bytes.length - pos, StandardCharsets.US_ASCII).trim().split("\\s+")) {
                if (count >= values.length) break;
                String[] parts = token.split(",");
                // In ASCII data each point begins with its index, an integer token at a point
                // boundary, which is skipped; complex values come as "re,im" tokens.
                if (count % (varCount * width) == 0 && parts.length == 1 && !token.contains(".") && !token.contains("e")) continue; // point index
                for (String part : parts) if (count < values.length) values[count++] = Double.parseDouble(part);
            }
        }
        // The points actually read decide the table size, so a truncated file gives fewer points
        // than its header says.
        int points = count / (varCount * width);
        PlotData pd = new PlotData(varCount, points);
        pd.inputVarCount = varCount;
        pd.inputPointCount = pointCount;
        pd.varNames = names;
        pd.varUnits = units;
        for (int p = 0; p < points; p++) {
            for (int v = 0; v < varCount; v++) {
                int i = (p * varCount + v) * width;
                // Real data gets 0 as imaginary part.
                setPoint(pd, v, p, (float) values[i], complex ? (float) values[i + 1] : 0f);
            }
        }
        if (points > 0) {
            // The x range comes from the first variable.
            pd.inputStartX = pd.data[0][0];
            pd.inputEndX = pd.data[0][points - 1];
        }
        return pd;
    }

    private static void setPoint(PlotData pd, int v, int p, float re, float im) {
        pd.data[v][p] = re;
        pd.dataImag[v][p] = im;
        // Magnitude as hypot: 3 and 4 give 5.
        pd.dataMagn[v][p] = (float) Math.hypot(re, im);
        pd.dataPhase[v][p] = Glob.calculatePhase(re, im);
    }

    /**
     * SPICE3 rawfile naming, as the program looks results up: node voltages V(&lt;node&gt;)
     * and branch currents &lt;source&gt;#branch in lower case. ngspice writes v(n) and i(source).
     */
    static String spiceName(String name) {
        Matcher m = Pattern.compile("^[vV]\\((.*)\\)$").matcher(name);
        // "v(3)" becomes "V(3)".
        if (m.matches()) return "V(" + m.group(1) + ")";
        m = Pattern.compile("^[iI]\\((.*)\\)$").matcher(name);
        // "i(V1)" becomes "v1#branch".
        if (m.matches()) return m.group(1).toLowerCase(Locale.ROOT) + "#branch";
        // Branch names already in that form are only made lower case.
        if (name.toLowerCase(Locale.ROOT).endsWith("#branch")) return name.toLowerCase(Locale.ROOT);
        return name;
    }

    private static String spiceUnit(String type) {
        switch (type.toLowerCase(Locale.ROOT)) {
            case "time": return "s";
            case "frequency": return "Hz";
            case "voltage": return "V";
            case "current": return "A";
            default: return "";
        }
    }

    /**
     * The variable name that holds the values of an output sub: V(&lt;node&gt;) for voltages,
     * V(a)-V(b) for voltage drops, vpterm9&lt;n&gt;#branch for currents.
     */
    private static String outputName(Sub sub) {
        Elem el = sub.getElem();
        if (el == null || el.getPinArray() == null) return null;
        // Pin numbers count from 1; an out-of-range pin gives null, and the output gets no column.
        int p1 = sub.getPin1Number() - 1, p2 = sub.getPin2Number() - 1;
        if (p1 < 0 || p1 >= el.getPinCount()) return null;
        Pin pin = el.getPinArray()[p1];
        if (sub.isVdrop()) {
            if (p2 < 0 || p2 >= el.getPinCount()) return null;
            // Example: pins on nodes 3 and 0 give "V(3)-V(0)".
            return String.format(Locale.ROOT, "V(%d)-V(%d)", pin.getNodeNr(), el.getPinArray()[p2].getNodeNr());
        }
        if (sub.isVoltage()) return String.format(Locale.ROOT, "V(%d)", pin.getNodeNr());
        // Currents are read from the probe source of pin 1: probe number 2 gives
        // "vpterm92#branch", the lower-case form spiceName produces.
        return String.format(Locale.ROOT, "vpterm9%d#branch", pin.getVdcNr());
    }

    private static int indexOf(PlotData pd, String name) {
        for (int v = 0; v < pd.varCount; v++) if (pd.varNames[v].equals(name)) return v;
        return -1;
    }

    /**
     * The output table: the simulator's variables plus a column for each voltage drop and for
     * ground voltage that an output sub shows.
     */
    private PlotData outputData(PlotData raw) {
        List<String> extra = new ArrayList<>();
        for (Sub sub : new ArrayList<>(outSubelements)) {
            String name = outputName(sub);
            // Voltage names the raw data lacks, such as drops, become extra columns computed
            // below.
            if (name != null && indexOf(raw, name) == -1 && !extra.contains(name) && name.startsWith("V(")) extra.add(name);
        }
        PlotData pd = new PlotData(raw.varCount + extra.size(), raw.pointCount);
        pd.inputVarCount = raw.inputVarCount;
        pd.inputPointCount = raw.inputPointCount;
        pd.inputStartX = raw.inputStartX;
        pd.inputEndX = raw.inputEndX;
        for (int v = 0; v < raw.varCount; v++) {
            pd.varNames[v] = raw.varNames[v];
            pd.varUnits[v] = raw.varUnits[v];
            // Raw columns are shared with the new table, not copied.
            pd.data[v] = raw.data[v];
            pd.dataImag[v] = raw.dataImag[v];
            pd.dataMagn[v] = raw.dataMagn[v];
            pd.dataPhase[v] = raw.dataPhase[v];
        }
        for (int e = 0; e < extra.size(); e++) {
            int v = raw.varCount + e;
            pd.varNames[v] = extra.get(e);
            pd.varUnits[v] = "V";
            Matcher m = Pattern.compile("^V\\((\\d+)\\)(?:-V\\((\\d+)\\))?$").matcher(extra.get(e));
            int a = -1, b = -1;
            if (m.matches()) {
                // Node 0, and any node missing from the data, counts as 0 V.
                a = m.group(1).equals("0") ? -1 : indexOf(raw, "V(" + m.group(1) + ")");
                b = m.group(2) == null || m.group(2).equals("0") ? -1 : indexOf(raw, "V(" + m.group(2) + ")");
            }
            for (int p = 0; p < pd.pointCount; p++) {
                // Example: V(3)-V(0) is V(3) minus 0, and V(0) alone is a column of zeros.
                setPoint(pd, v, p, (a < 0 ? 0 : raw.data[a][p]) - (b < 0 ? 0 : raw.data[b][p]),
                        (a < 0 ? 0 : raw.dataImag[a][p]) - (b < 0 ? 0 : raw.dataImag[b][p]));
            }
        }
        return pd;
    }

    /**
     * Shows a result: column, out value, text, indicator value and graph of every output sub,
     * new effects for every element, the plot, the oscilloscopes and the information bar.
     */
    private void showResults(PlotData pd) {
        boolean complex = Glob.rawReadFlags == Glob.COMPLEX;
        List<Sub> outs = new ArrayList<>(outSubelements);
        for (Sub sub : outs) {
            String name = outputName(sub);
            // Columns are found by name, -1 when the output has no data.
            sub.setColumn(name == null ? -1 : indexOf(pd, name));
        }
        // Ranges are computed before the indicators below use them.
        pd.calcMinMax(complex, true);
        for (Sub sub : outs) {
            float[] values = getDisplayedArray(sub, pd, sub.getColumn());
            if (values.length == 0) continue;
            // The shown value is the last point: the end of a transient or the last sweep point.
            float value = values[values.length - 1];
            sub.setOutValue(value);
            sub.setOutTime(pd.data[0][pd.pointCount - 1]);
            String unit = sub.isPhase() ? "\u00B0" : sub.isCurrent() ? "A" : "V";
            sub.getTextItem().setText(Glob.getNiceNumber(new int[2], value, Glob.precision, false, true, true) + unit);
            float max = sub.isPhase() ? Math.max(Math.abs(pd.yMinPIndicator), Math.abs(pd.yMaxPIndicator))
                    : sub.isCurrent() ? Math.max(Math.abs(pd.yMinIIndicator), Math.abs(pd.yMaxIIndicator))
                    : Math.max(Math.abs(pd.yMinVIndicator), Math.abs(pd.yMaxVIndicator));
            // The indicator is the value relative to the largest magnitude of its kind: 2 V with
            // an indicator range of -4 to 3 V gives 0.5.
            sub.setIndicatorValue(max > 0 && max < Float.MAX_VALUE ? value / max : 0);
            // Graphs are drawn only into boxes of at least 2 x 2.
            if (sub.getShowGraph().toString().equals("yes") && sub.getBoxWidth() >= 2 && sub.getBoxHeight() >= 2) {
                Bitmap graph = Bitmap.createBitmap((int) sub.getBoxWidth(), (int) sub.getBoxHeight(), Bitmap.Config.ARGB_8888);
                drawCurve(new Canvas(graph), pd, sub, values, 0, 0, graph.getWidth(), graph.getHeight(), Glob.graphLineWidth);
                sub.setGraphBitmap(graph);
            }
        }
        for (Elem el : circuitElements) {
            el.setNewEffects(true);
            // A fuse in state 1 goes to state 2 when any point of its first pin's probe current
            // exceeds the rated current in magnitude; valueChanged marks the change.
            if (el.getName().equals("Fuse") && el.getActiveSub() == 1 && el.getPinCount() > 0) {   // blows above its rated current
                int column = indexOf(pd, String.format(Locale.ROOT, "vpterm9%d#branch", el.getPinArray()[0].getVdcNr()));
                double rated = Glob.atod(spiceValue(el, "Rated current"));
                for (int p = 0; column >= 0 && p < pd.pointCount; p++) {
                    if (Math.abs(pd.data[column][p]) <= rated) continue;
                    el.setActiveSub(2);
                    Glob.valueChanged = true;
                    break;
                }
            }
        }
        // Oscilloscopes and the plot are drawn after all outputs have their columns.
        updateOscilloscopes(pd);
        if (Glob.drawPlot) drawPlot();
        Sub mainSub = Glob.settings.getSubOfName("Main");
        // Info bar text such as "TRAN: 0s - 1ms, 101": analysis, x range with its unit, point
        // count.
        Glob.infoBarSizeText = String.format(Locale.ROOT, "%s: %s%s - %s%s, %d", mainSub.getAnalysis(),
                Glob.getNiceNumber(new int[2], pd.data[0][0], 3, false, true, true), pd.varUnits[0],
                Glob.getNiceNumber(new int[2], pd.data[0][pd.pointCount - 1], 3, false, true, true), pd.varUnits[0], pd.pointCount);
        Glob.infoBarInvalidate = true;
        Glob.plotCanvasInvalidate = true;
        Glob.mainCanvasInvalidate = true;
    }

    // ---- plot strip ----

    private static boolean logX(PlotData pd) {
        Sub mainSub = Glob.settings.getSubOfName("Main");
        // A log x axis is used only for an AC sweep other than LIN with a positive start.
        return mainSub.getAnalysis().toString().equals("AC") && !mainSub.getAcType().toString().equals("LIN") && pd.xMin > 0;
    }

    private static float xPos(PlotData pd, float x, float left, float width) {
        // A flat x range puts every point on the left border.
        if (pd.xMax <= pd.xMin) return left;
        // On a log axis from 10 to 1000, x = 100 lies halfway.
        if (logX(pd)) return left + width * (float) (Math.log(x / pd.xMin) / Math.log(pd.xMax / pd.xMin));
        return left + width * (x - pd.xMin) / (pd.xMax - pd.xMin);
    }

    /**
     * The y range {min, max} an output sub is drawn in: phase, current or voltage range.
     */
    private static float[] yRange(PlotData pd, Sub sub, float[] values) {
        float min, max;
        if (sub.isPhase()) { min = pd.yMinP; max = pd.yMaxP; }
        else if (sub.isCurrent()) { min = pd.yMinI; max = pd.yMaxI; }
        else { min = pd.yMinV; max = pd.yMaxV; }
        // When min exceeds max, no range of that kind exists, and the curve's own values give the
        // range.
        if (min > max) {
            min = Glob.minOfArray(values);
            max = Glob.maxOfArray(values);
        }
        // A flat curve gets a band of ±10 % of its value, at least ±0.001: 5 V becomes 4.5 to 5.5.
        if (max - min < 1e-12f) {
            float d = Math.max(Math.abs(max) * 0.1f, 1e-3f);
            min -= d;
            max += d;
        }
        return new float[]{min, max};
    }

    private static void drawCurve(Canvas canvas, PlotData pd, Sub sub, float[] values, float left, float top, float width, float height, float lineWidth) {
        float[] range = yRange(pd, sub, values);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        // The colour number is clamped to the colour table.
        paint.setColor(Color.parseColor(Glob.plotColorsRgba[Math.max(0, Math.min(sub.getPlotColorNumber(), Glob.plotColorsRgba.length - 1))]));
        Path path = new Path();
        // The first point moves the path and the rest draw lines; a shorter values array ends the
        // curve early.
        for (int p = 0; p < values.length && p < pd.pointCount; p++) {
            float x = xPos(pd, pd.data[0][p], left, width);
            // y grows downward, so the range's minimum is at the bottom edge.
            float y = top + height - height * (values[p] - range[0]) / (range[1] - range[0]);
            if (p == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }

    private static TextPaint plotTextPaint() {
        return Glob.createPlotTextPaint(Glob.calculatePlotFontScale() * Math.round(Glob.plotBitmapHeight / 5.8) / 2.586f);
    }

    /**
     * Draws the plot strip into Glob.plotBitmap: frame, value ranges (voltages left, currents
     * right), the graphs of the output subs shown in the plot, the cursors with their values,
     * and the time base.
     */
    public synchronized void drawPlot() {
        // synchronized together with drawTimeBase, since both draw into Glob.plotBitmap.
        if (Glob.plotBitmap == null || Glob.plotBitmap.getWidth() < 2) return;
        Canvas canvas = new Canvas(Glob.plotBitmap);
        canvas.drawColor(Glob.plot_background_color);
        float width = Glob.plotBitmapWidth, height = Glob.plotBitmapHeight;
        TextPaint tp = plotTextPaint();
        float left = Glob.calculatePlotBorders(true, width, tp), right = Glob.calculatePlotBorders(false, width, tp);
        float top = tp.getTextSize() * 0.6f, bottom = tp.getTextSize() * 1.6f;
        float w = width - left - right, h = height - top - bottom;
        Paint frame = new Paint();
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Glob.plot_foreground_color);
        frame.setStrokeWidth(0);
        canvas.drawRect(left, top, left + w, top + h, frame);
        PlotData pd = Glob.pdataOut;
        // Without data only the frame is drawn.
        if (pd == null || pd.pointCount == 0 || w <= 0 || h <= 0) return;
        boolean voltages = false, currents = false;
        for (Sub sub : new ArrayList<>(outSubelements)) {
            if (!sub.getShowPlot().toString().equals("yes")) continue;
            float[] values = getDisplayedArray(sub, pd, sub.getColumn());
            if (values.length == 0) continue;
            // Plot lines use half the graph line width.
            drawCurve(canvas, pd, sub, values, left, top, w, h, Glob.graphLineWidth / 2);
            // Range labels are written only for the kinds shown; phase curves add none.
            if (sub.isCurrent()) currents = true;
            else if (!sub.isPhase()) voltages = true;
        }
        tp.setTextAlign(Paint.Align.RIGHT);
        if (voltages) {
            canvas.drawText(Glob.getNiceNumber(new int[2], pd.yMaxV, 3, false, true, false) + "V", left - Glob.dp(3), top + tp.getTextSize(), tp);
            canvas.drawText(Glob.getNiceNumber(new int[2], pd.yMinV, 3, false, true, false) + "V", left - Glob.dp(3), top + h, tp);
        }
        tp.setTextAlign(Paint.Align.LEFT);
        if (currents) {
            canvas.drawText(Glob.getNiceNumber(new int[2], pd.yMaxI, 3, false, true, false) + "A", left + w + Glob.dp(3), top + tp.getTextSize(), tp);
            canvas.drawText(Glob.getNiceNumber(new int[2], pd.yMinI, 3, false, true, false) + "A", left + w + Glob.dp(3), top + h, tp);
        }
        // Cursor texts go on text rows 1 and 2.
        drawCursor(canvas, pd, cursor1Sub, isActiveCursor1(), Glob.cursor1Value, "C1", left, top, w, h, tp, 1);
        drawCursor(canvas, pd, cursor2Sub, isActiveCursor2(), Glob.cursor2Value, "C2", left, top, w, h, tp, 2);
        drawTimeBase();
    }

    /**
     * A cursor: its line at progress px from the left border, and the value of its sub there,
     * also shown as the sub's label text.
     */
    private void drawCursor(Canvas canvas, PlotData pd, Sub sub, boolean active, int progress, String label, float left, float top,
                            float w, float h, TextPaint tp, int row) {
        if (!active || sub == null) return;
        float[] values = getDisplayedArray(sub, pd, sub.getColumn());
        if (values.length == 0) return;
        // The cursor position is clamped to the plot width.
        float x = left + Math.min(Math.max(progress, 0), w);
        int index = 0;
        // The nearest point by screen x is found with a full scan.
        for (int p = 0; p < pd.pointCount && p < values.length; p++) {
            if (Math.abs(xPos(pd, pd.data[0][p], left, w) - x) < Math.abs(xPos(pd, pd.data[0][index], left, w) - x)) index = p;
        }
        Paint paint = new Paint();
        paint.setStrokeWidth(Glob.dp(1));
        paint.setColor(Color.parseColor(Glob.plotColorsRgba[Math.max(0, Math.min(sub.getPlotColorNumber(), Glob.plotColorsRgba.length - 1))]));
        canvas.drawLine(x, top, x, top + h, paint);
        String unit = sub.isPhase() ? "\u00B0" : sub.isCurrent() ? "A" : "V";
        String text = label + ": " + Glob.getNiceNumber(new int[2], pd.data[0][index], 3, false, true, false) + pd.varUnits[0] + ", "
                + Glob.getNiceNumber(new int[2], values[index], 3, false, true, false) + unit;
        tp.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, left + Glob.dp(3), top + tp.getTextSize() * row, tp);
        // The sub's label shows the value at the cursor, replacing the value set by showResults.
        sub.getTextItem().setText(Glob.getNiceNumber(new int[2], values[index], Glob.precision, false, true, true) + unit);
    }

    /**
     * Draws the x axis labels (start, middle, end) below the plot.
     */
    public synchronized void drawTimeBase() {
        // Returns early without a bitmap or without data, since the labels come from the data's x
        // range.
        if (Glob.plotBitmap == null || Glob.plotBitmap.getWidth() < 2 || Glob.pdataOut == null || Glob.pdataOut.pointCount == 0) return;
        PlotData pd = Glob.pdataOut;
        Canvas canvas = new Canvas(Glob.plotBitmap);
        float width = Glob.plotBitmapWidth, height = Glob.plotBitmapHeight;
        TextPaint tp = plotTextPaint();
        float left = Glob.calculatePlotBorders(true, width, tp), right = Glob.calculatePlotBorders(false, width, tp);
        float w = width - left - right, y = height - tp.getTextSize() * 0.3f;
        // The middle label is the geometric mean on a log axis (10 and 1000 give 100), the
        // arithmetic mean otherwise.
        float[] xs = {pd.xMin, logX(pd) ? (float) Math.sqrt(pd.xMin * pd.xMax) : (pd.xMin + pd.xMax) / 2, pd.xMax};
        Paint.Align[] aligns = {Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT};
        for (int i = 0; i < 3; i++) {
            tp.setTextAlign(aligns[i]);
            // Labels sit at 0, w / 2 and w from the left border.
            canvas.drawText(Glob.getNiceNumber(new int[2], xs[i], 3, false, true, false) + pd.varUnits[0], left + w * i / 2, y, tp);
        }
    }

    // ---- oscilloscopes ----

    private static final String[] SCOPE_VARIABLES = {"X", "Y1", "Y2", "Y3"};

    /**
     * The formula of an oscilloscope variable as its five rows give it now (VariableActivity's
     * rules); null when the rows are empty.
     */
    private static String scopeFormula(Elem scope, String variable) {
        StringBuilder formula = new StringBuilder();
        boolean empty = true;
        // Rows go through VariableActivity's processFormulaText and are joined in row order.
        VariableActivity rules = new VariableActivity();
        for (int i = 1; i <= 5; i++) {
            Sub row = scope.getSubOfName(variable + "-" + i);
            // Empty rows are skipped; with all five empty the result is null.
            if (row == null || row.getValue().length() == 0) continue;
            empty = false;
            formula.append(rules.processFormulaText(row.getValue().toString()));
        }
        return empty ? null : formula.toString();
    }

    /**
     * Do the oscilloscopes' formulas still name the nodes of the elements their rows refer to?
     */
    public boolean oscilloscopesAreValid() {
        // Node numbers first, because formulas built from the rows depend on them.
        createNodeNumbers();
        for (Elem el : circuitElements) {
            if (!el.getName().equals("Oscilloscope")) continue;
            for (String variable : SCOPE_VARIABLES) {
                String formula = scopeFormula(el, variable);
                Sub base = el.getSubOfName(variable);
                // A stored formula that differs from the one the rows give now makes the scopes
                // invalid.
                if (formula != null && base != null && !formula.equals(base.getValue().toString())) return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the oscilloscopes' formulas from their rows; false when a row names an element or
     * pin that no longer exists.
     */
    public boolean repairOscilloscopes() {
        createNodeNumbers();
        boolean ok = true;
        VariableActivity rules = new VariableActivity();
        for (Elem el : circuitElements) {
            if (!el.getName().equals("Oscilloscope")) continue;
            for (String variable : SCOPE_VARIABLES) {
                String formula = scopeFormula(el, variable);
                Sub base = el.getSubOfName(variable);
                if (formula == null || base == null) continue;
                // The stored formula is rewritten even when a row below turns out to fail.
                base.setValue(formula);
                for (int i = 1; i <= 5; i++) {
                    Sub row = el.getSubOfName(variable + "-" + i);
                    // A non-empty row whose processed text is empty names something that no longer
                    // exists.
                    if (row != null && row.getValue().length() > 0 && rules.processFormulaText(row.getValue().toString()).length() == 0) ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Evaluates each oscilloscope's formulas on the result, writes its Data ("x, y1, y2, y3"
     * per point) and draws its screen.
     */
    private void updateOscilloscopes(PlotData pd) {
        for (Elem el : circuitElements) {
            if (!el.getName().equals("Oscilloscope")) continue;
            float[][] columns = new float[4][];
            for (int i = 0; i < 4; i++) {
                Sub base = el.getSubOfName(SCOPE_VARIABLES[i]);
                String formula = base == null ? "" : base.getValue().toString().trim();
                // X defaults to the first column (time or sweep) when empty or "Default"; a Y
                // without a formula is left out.
                if (i == 0 && (formula.length() == 0 || formula.equals("Default"))) columns[i] = pd.data[0];
                else if (formula.length() > 0) columns[i] = new ScopeFormula(formula, pd).evaluate();
            }
            if (columns[0] == null) continue;
            Sub precisionSub = el.getSubOfName("Numeric precision");
            // Precision is at least 1, and 3 without the sub.
            int precision = precisionSub == null ? 3 : Math.max(Glob.atoi(precisionSub.getValue().toString()), 1);
            StringBuilder data = new StringBuilder();
            for (int p = 0; p < pd.pointCount; p++) {
                // One line per point, such as "0.001, 2.5, 1.2".
                data.append(Glob.roundSignificant(columns[0][p], precision));
                for (int i = 1; i < 4; i++) if (columns[i] != null) data.append(", ").append(Glob.roundSignificant(columns[i][p], precision));
                data.append('\n');
            }
            Sub dataSub = el.getSubOfName("Data");
            if (dataSub != null) dataSub.setValue(data.toString());
            drawScope(el, columns);
        }
    }

    private static void drawScope(Elem el, float[][] columns) {
        Bitmap old = el.getPictureBitmap();
        // An oscilloscope without a picture is not drawn.
        if (old == null) return;
        Bitmap bitmap = Bitmap.createBitmap(old.getWidth(), old.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // 20 px margin and a 4 x 4 grid.
        float margin = 20, w = bitmap.getWidth() - 2 * margin, h = bitmap.getHeight() - 2 * margin;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        for (int i = 0; i <= 4; i++) {
            canvas.drawLine(margin + w * i / 4, margin, margin + w * i / 4, margin + h, paint);
            canvas.drawLine(margin, margin + h * i / 4, margin + w, margin + h * i / 4, paint);
        }
        float xMin = Glob.minOfArray(columns[0]), xMax = Glob.maxOfArray(columns[0]);
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 1; i < 4; i++) if (columns[i] != null) {
            yMin = Math.min(yMin, Glob.minOfArray(columns[i]));
            yMax = Math.max(yMax, Glob.maxOfArray(columns[i]));
        }
        // Without Y data, or with a flat X, only the empty screen is set.
        if (yMin > yMax || xMax <= xMin) {
            el.setPictureBitmap(bitmap);
            return;
        }
        // A flat Y range is widened by 1 on each side.
        if (yMax - yMin < 1e-12f) { yMin -= 1; yMax += 1; }
        int[] colors = {0, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        String[] colorSubs = {"", "Y1 color", "Y2 color", "Y3 color"};
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        for (int i = 1; i < 4; i++) {
            if (columns[i] == null) continue;
            Sub colorSub = el.getSubOfName(colorSubs[i]);
            // The colour from the sub when it holds a valid colour, else yellow, cyan and magenta
            // for Y1 to Y3.
            paint.setColor(colorSub != null && Glob.isColor(colorSub.getValue().toString()) ? Color.parseColor(colorSub.getValue().toString()) : colors[i]);
            Path path = new Path();
            for (int p = 0; p < columns[i].length; p++) {
                float x = margin + w * (columns[0][p] - xMin) / (xMax - xMin);
                float y = margin + h - h * (columns[i][p] - yMin) / (yMax - yMin);
                if (p == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
        el.setPictureBitmap(bitmap);
    }

    /**
     * An oscilloscope formula as VariableActivity writes it: V(n), I(n) (the current of the
     * measured pin at node n), numbers, [ ] brackets and + - * / with the usual precedence,
     * evaluated point by point.
     */
    private class ScopeFormula {
        private final String text;
        private final PlotData pd;
        private int pos = 0;

        ScopeFormula(String text, PlotData pd) {
            // Spaces are removed, so "V(1) * 2" parses like "V(1)*2".
            this.text = text.replace(" ", "");
            this.pd = pd;
        }

        /**
         * A formula not read to its end gives zeros: "V(1)*2" returns V(1) doubled, while "V(1)$"
         * returns zeros.
         */
        float[] evaluate() {
            float[] result = sum();
            return pos == text.length() ? result : new float[pd.pointCount];
        }

        /**
         * Left-associative, so "a-b-c" is (a-b)-c. The left array takes the result; every factor
         * returns an array of its own, so the plot data is never changed.
         */
        private float[] sum() {
            float[] a = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                float[] b = product();
                for (int p = 0; p < a.length; p++) a[p] = op == '+' ? a[p] + b[p] : a[p] - b[p];
            }
            return a;
        }

        private float[] product() {
            float[] a = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                float[] b = factor();
                // Division by zero follows float rules and gives Infinity or NaN.
                for (int p = 0; p < a.length; p++) a[p] = op == '*' ? a[p] * b[p] : a[p] / b[p];
            }
            return a;
        }

        private float[] factor() {
            float[] result = new float[pd.pointCount];
            if (pos >= text.length()) return result;
            char c = text.charAt(pos);
            // A minus binds to the next factor only: "-V(1)*2" is (-V(1))*2.
            if (c == '-') {
                pos++;
                float[] a = factor();
                for (int p = 0; p < a.length; p++) a[p] = -a[p];
                return a;
            }
            // "[ ]" and "( )" both group; the closing character is passed over without checking
            // which one it is.
            if (c == '[' || c == '(') {
                pos++;
                result = sum();
                if (pos < text.length()) pos++;
                return result;
            }
            Matcher m = Pattern.compile("^([VI])\\((\\d+)\\)").matcher(text.substring(pos));
            if (m.find()) {
                pos += m.end();
                // V(0) gives zeros, and so does a node missing from the data.
                int column = m.group(1).equals("V") ? (m.group(2).equals("0") ? -1 : indexOf(pd, "V(" + m.group(2) + ")"))
                        : currentColumn(Glob.atoi(m.group(2)));
                if (column >= 0) System.arraycopy(pd.data[column], 0, result, 0, pd.pointCount);
                return result;
            }
            // Accepts numbers such as 2, 0.5, .5 and 1e-3.
            m = Pattern.compile("^\\d*\\.?\\d+([eE][-+]?\\d+)?").matcher(text.substring(pos));
            if (m.find()) {
                pos += m.end();
                Arrays.fill(result, Float.parseFloat(m.group()));
                return result;
            }
            // Anything else moves pos past the end, so evaluate returns zeros.
            pos = text.length() + 1;
            return result;
        }

        /**
         * The probe column of the measured current at a pin on node n.
         */
        private int currentColumn(int node) {
            // The first current output in display order whose pin 1 is on the node gives the
            // column; -1 when none is.
            for (Sub sub : new ArrayList<>(outSubelements)) {
                if (!sub.isCurrent() || sub.getElem() == null || sub.getPin1Number() < 1 || sub.getPin1Number() > sub.getElem().getPinCount()) continue;
                Pin pin = sub.getElem().getPinArray()[sub.getPin1Number() - 1];
                if (pin.getNodeNr() == node) return indexOf(pd, String.format(Locale.ROOT, "vpterm9%d#branch", pin.getVdcNr()));
            }
            return -1;
        }
    }
}
