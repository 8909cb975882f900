/*
 * Global state and helpers shared across the circuit editor. All members are static. The fields
 * hold storage paths, simulator options, drawing and plot state, colors and unit tables. The
 * methods build property-editor rows into a LinearLayout, format and parse numbers with SI
 * prefixes, assign reference designators, copy and delete files, and apply the chosen language.
 * Most helpers report problems through the static `circuit` log, so `circuit` must be set before
 * they run. Likewise, `density` must be set before any layout helper calls dp(), and `plotColors`
 * must be allocated before assignColor or removeColor is used.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.MathContext;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Every field and method is static, so the values live for the whole process and are seen by every
 * activity and dialog that reads them.
 */
public class Glob {
    /**
     * Log tag passed to circuit.writeLog by every helper that reports a bad value or an I/O
     * failure.
     */
    private final static String TAG = "Glob";
    //-------------------------------------------------------------------
    //------Variables for initial values, minimum and maximum values-----
    //-------------------------------------------------------------------
    public static String PROGRAM_DIRECTORY = "/Documents/ElectricCircuitStudio";
    /**
     * The path fields below that are built from PROGRAM_DIRECTORY or PROGRAM_EXTDIRECTORY take the
     * value these had at class initialization. Assigning a new base later leaves MODELDIR,
     * CIRCUIT_DIRECTORY, UNDO_DIRECTORY and the others unchanged.
     */
    public static String PROGRAM_EXTDIRECTORY = "/Documents/ElectricCircuitStudio";
    /**
     * Starts empty; it only becomes a usable root once some caller assigns it.
     */
    public static String ROOT_DIRECTORY = "";
    //Directory for models
    public static String MODELDIR = PROGRAM_EXTDIRECTORY + "/Models";
    /**
     * Starts empty, unlike MODELDIR, which is a fixed string built at class initialization.
     */
    public static String MODEL_DIRECTORY = "";
    //Binaries for spice3
    public static String SPICE3BIN = "spice3";
    /**
     * Executable names for the spice3 and ngspice binaries. The suffix separates the architecture
     * variants; only the names are stored here.
     */
    public static String SPICE3BIN64 = "spice3-64";
    public static String SPICE3BINX86 = "spice3-x86";
    //Binaries for ngspice
    public static String NGSPICEBIN = "ngspice";
    public static String NGSPICEBIN64 = "ngspice-64";
    public static String NGSPICEBINX86 = "ngspice-x86";
    /**
     * Chooses between the ngspice and spice3 binary names above; false by default.
     */
    public static boolean useNgspice = false;
    //Directory for pictures
    public static String PICTUREDIR = PROGRAM_DIRECTORY + "/Pictures";
    public static String PICTUREEXTDIR = PROGRAM_EXTDIRECTORY + "/Pictures";
    //Directory for Undo files
    public static String UNDO_DIRECTORY = PROGRAM_DIRECTORY + "/Undo";
    /**
     * Prefix for undo snapshot file names; the rest of each name is appended elsewhere.
     */
    public static String UNDO_FILENAME = "undo-";
    //Directory for circuit files
    public static String CIRCUIT_DIRECTORY = PROGRAM_DIRECTORY + "/Circuits";
    public static String CIRCUIT_EXTDIRECTORY = PROGRAM_EXTDIRECTORY + "/Circuits";
    //Directory for example files
    public static String EXAMPLES_DIRECTORY = PROGRAM_DIRECTORY + "/Examples";
    //Directory for favorites files
    public static String FAVORITES_DIRECTORY = PROGRAM_DIRECTORY + "/Favorites";
    /**
     * Default name for a new circuit. It shares the .elst extension with circuitElstName.
     */
    public static String INITIAL_FILE = "Untitled.elst"; //default file name
    public static  String circuitElstName = "circuit.elst";
    //Directories for book, calculator and symbol files
    public static String BOOKDIR = PROGRAM_DIRECTORY + "/Book";
    public static String CALCDIR = PROGRAM_DIRECTORY + "/Calc";
    public static String SYMBOLDIR = PROGRAM_DIRECTORY + "/Symbol";
    //Spice
    public static String LOG_DIRECTORY = PROGRAM_DIRECTORY;
    public static String NETLISTFILE = "netlist.tmp";
    public static String RAWFILE = "rawfile.tmp";
    public static String LIBRARY_FILENAME = "library";
    public static String NGSPICEDIR = "/ngspicedir";
    public static String LOG_EXTDIRECTORY = PROGRAM_EXTDIRECTORY;
    //Temporary directories
    public static String TEMP_DIRECTORY = "/TempForCircuit";
    public static String TEMP_PICTURES = "/Pictures";
    public static String TEMP_OPENFILE = "/TempForOpenFile";
    public static String TEMP_FOR_UNDO = "/TempForUndo";
    public static String CLIPBOARD_DIRECTORY = "/TempForClipboard";
    public static String TEMP_FOR_WEB_CIRCUIT = "/TempForWebCircuit";
    public static String LOADED_ELEMENTS_DIRECTORY = "/TempForLoaded";
    public static String LOCAL_ELEMENTS_DIRECTORY =  "/LocalElements";
    public static String TEMP_LOCAL_ELEMENTS = "/TempForLocalElements";

    /**
     * Library lookup tables keyed by name. They stay null until assigned, so readers must wait for
     * loading.
     */
    public static HashMap<String, LibraryElement> libraryElements;
    public static HashMap<String, LibraryConstant> libraryConstants;
    /**
     * The open circuit. Most helpers here call circuit.writeLog on bad input without a null check,
     * so it must be assigned before they run. Only checkForElement, getDateFromSeconds and
     * copyStringToFile test it for null first.
     */
    public static Circuit circuit;

    public static Elem settings;
    public static boolean highlightWires = true;
    public static boolean nontransparentGraphs = false;
    public static boolean plotPause = false;
    public static boolean ledEffects = false;
    public static float ledMaxCurrent = 0.01f;
    public static boolean ledDisableBreak = false;
    public static int logicEffectsTextColor = Color.WHITE;
    public static int logicalHighColor = Color.RED;
    public static int logicalLowColor = Color.GRAY;
    public static boolean dcOrAcAnalysis = false;

    public static boolean reallyOpenFile = false;

    /**
     * Default significant-digit setting; the formatting helpers below take their digit count as a
     * parameter instead of reading this.
     */
    public static int precision = 2;

    /**
     * Simulator tolerance defaults stored as floats. rshunt and rseries below come with the
     * activateRshunt and activateRseries switches that accompany them.
     */
    public static float abstol = 1e-12f;
    public static float reltol = 0.005f;
    public static float vntol = 1e-6f;
    public static float trtol = 100f;
    public static int itl4 = 50;
    public static float gmin = 1e-10f;
    public static boolean lampEffects = false;
    public static boolean logicEffects = false;
    public static boolean customLogicEffects = true;
    public static boolean activateRshunt = false;
    public static boolean activateRseries = false;
    public static float rshunt = 1e10f;
    public static float rseries = 0.0001f;

    public static boolean automaticLighting;
    public static boolean automaticRepairOfOscilloscopes;
    public static boolean checkForGround;
    public static boolean continuous;
    public static int maxPageWidth;
    public static int maxPageHeight;
    public static float MAX_PAGE_SCALE = 10.0f;
    public static float MIN_PAGE_SCALE = 0.1f;
    public static boolean cornerPlacement = false;
    /**
     * Screen density factor read by dp(). It is 0 until assigned, and then every dp() call returns
     * 0, which collapses all margins, paddings and separator heights built here.
     */
    public static float density;

    public static int REAL = 1;
    public static int COMPLEX = 2;
    public static String errorOutput;
    public static boolean endCycle;

    public static boolean dontResetSimulationSettings = false;

    //Variables for Create element state machine
    public static enum CreateState {CREATE_START, CREATE_END};
    /**
     * Current phase of element creation; CreateState has exactly two values, CREATE_START and
     * CREATE_END.
     */
    public static CreateState createState;
    public static boolean elementIsNotInLibrary = false;
    public static boolean subelementIsNotInLibrary = false;
    public static boolean transStopIsChanged = false;
    public static boolean transStopIsChangedDuringStop = false;
    public static boolean spiceIsRunningAfterTransStopChanged = false;
    public static boolean spiceStartedAfterTransStopChanged = false;
    public static boolean spiceIsRunningAfterWheelChanged = false;
    public static boolean spiceStartedAfterWheelChanged = false;
    public static boolean simulationRestart = false;
    public static boolean simulationError;
    public static boolean paramWheelShifted = false;
    public static int currentIndicators = 0;
    public static String currentIndicatorType = "Moving";
    public static String voltageDropIndicator = "Enhanced";
    public static boolean hideIndicators = false;
    public static boolean hideLedIndicators = false;
    public static boolean disableNonactiveLabels = false;
    public static boolean disableLabelsInRestricted = false;
    public static boolean constantSpeed = true;
    public static float thresholdVoltage;

    // Flags for settings in menu
    public static boolean plot;
    public static boolean drawPlot;
    public static boolean runSpice;
    public static boolean logicStates = false;
    public static boolean logicStatesForDigitalElements = false;
    public static boolean plotBitmapHasGraphs = false;
    public static boolean preserveVoltages = false;
    /**
     * Read by preserveSwitches(): when false that method returns false without scanning the
     * circuit.
     */
    public static boolean preserveVoltagesForSwitches = true;

    // Redraw flags
    public static boolean plotCanvasInvalidate = false;
    public static boolean mainCanvasInvalidate = false;
    public static boolean infoBarInvalidate = false;

    public static int wireColor = Color.BLACK;
    public static boolean activateWireColor = false;

    public static int symbolColor = Color.BLACK;
    public static boolean activateSymbolColor = false;

    public static int nodeColor = Color.BLACK;
    public static boolean activateNodeColor = false;

    /**
     * Default integration method name, stored as text.
     */
    public static String integMethod = "Trap";
    public static boolean fillElements = false;

    public static boolean advancedAppSettingsDialog = false;

    public static int elementColor = Color.WHITE;

    public static boolean personalizedAds = true;
    public static boolean resetConsent = false;

    public static File bookFileDirectory;
    public static File calcFileDirectory;
    public static File circuitFileDirectory;
    public static File modelFileDirectory;
    public static File pictureFileDirectory;
    public static File pictureFileInternalDirectory;
    public static File undoFileDirectory;
    public static File examplesFileDirectory;
    public static File favoritesFileDirectory;
    public static File ngspiceFileDirectory;
    public static File symbolFileDirectory;

    public static int effectsTimer;
    public static int indicatorTimer;
    public static int plotTimer;
    public static int maxPlotTimer;
    public static int simTimer;
    public static int spiceTimer;

    /**
     * Shared scheduler; it stays null until assigned elsewhere.
     */
    public static ScheduledExecutorService scheduleTaskExecutor;
    /**
     * StringBuffer rather than StringBuilder, so appends from several threads are each applied
     * atomically.
     */
    public static StringBuffer spiceOutput;
    public static boolean spiceFinished;

    public static String UNDO_FILEDIR = "Undo/";
    /**
     * Depth of the undo history counted in snapshot files.
     */
    public static int UNDO_LEVEL = 50;
    public static String lastUndoRedoFile; //last file from Undo history
    public static int resCalcWidth = 0;

    public static boolean speedWindowIsShown = false;
    public static boolean paramWindowIsShown = false;

    /**
     * Plot bitmap size starts at 1 by 1 rather than 0, so a bitmap can be created before the real
     * size is known.
     */
    public static int plotBitmapHeight = 1;
    public static int plotBitmapWidth = 1;
    /**
     * Read by calculatePlotFontScale() as a percentage; values outside 50 to 200 fall back to a
     * scale of 1.
     */
    public static float plotFontSize;

    public static int rawReadFlags;
    public static boolean logicalNumbers;
    /**
     * When false, checkProgram() returns immediately and writes nothing.
     */
    public static boolean debug = false;
    public static Process process = null;
    public static String filename;

    public static boolean automaticICEffects;
    public static String mode = "Normal";
    public static boolean graphSwitch = true;
    public static float autoStopTime;
    public static boolean autoTimesWereSet = false;
    public static float transTimer;
    public static float tmaxDivider = 1.0f;
    public static boolean rectangleSelection = false;

    //Variables for the drawing windows
    public static int MAX_PAGE_SIZE = 10000;

    public static int OUTSIDE = 600;
    /**
     * Current zoom factor of the drawing; MIN_PAGE_SCALE and MAX_PAGE_SCALE hold the shown bounds,
     * 0.1 and 10.
     */
    public static float mScaleFactor = 1.f; // scale ratio for the drawing
    public static float mShiftX = 0, mShiftY = 0;
    public static boolean valueChanged = false;
    public static boolean mIsScale;
    public static String[] allBookFiles = null;
    public static int currentBookPage = 1;

    
    public static float boxMargins = 0.0f;   // margin for box
    public static float textBoxMargins = 0.0f;   // text margin for box
    public static float minSize = 0.1f;
    public static float maxSize = 40.0f;

    public static float BOX_WIDTH = 165f;
    public static float lineWidth = 5f;
    public static float graphLineWidth = 7f;
    public static float BOX_TEXT_HEIGHT = 37f;
    /**
     * Both values are in drawing units, before any zoom is applied.
     */
    public static int WIRE_BOX_THICKNESS = 60; //thickness to detect a wire
    public static int NODE_DOT_RADIUS = 15; //Dot node radius;
    public static int symbol_color = Color.BLACK;
    public static int canvas_text_color = Color.BLACK; // color of text
    public static int canvas_background_color = Color.WHITE; // background color
    /**
     * These colors are parsed once at class initialization; createPlotTextPaint reads
     * plot_foreground_color each time it runs, so later changes show in newly created paints.
     */
    public static int plot_foreground_color = Color.parseColor("#ff555555");
    public static int plot_background_color = Color.parseColor("#ffffffff");
    public static int box_border_color = Color.parseColor("#ffcccccc"); //light grey color for box borders
    public static int control_color = Color.parseColor("#cccccccc");
    /**
     * Matches the first entry of systemFonts exactly, so a font spinner built from that list can
     * select it.
     */
    public static String TEXT_ITEM_FONT = "Sans Normal";
    public static int GRID_SPACING = 100;
    public static boolean showGrid;

    public static int SELECTED_ELEMENT_COLOR = Color.GREEN;

    /**
     * Allowed parameter range stored as floats, symmetric around zero.
     */
    public static float MIN_PARAM_VALUE = -1e17f;
    public static float MAX_PARAM_VALUE = 1e17f;
    
    
    //Define arrays for user interface outputs
    public static String[] plotColorsRgba = {"#ff0000ff", "#ff008000", "#ffff0000", "#ff0000ff", "#ff8b4513", "#ff800080", "#ffffa500", "#ff00ff00",
            "#ff800000", "#ff00ffff", "#ffff00ff", "#ffffff00", "#ff808000", "#fffa8072", "#ff008080",
            "#ff333333", "#ff90ee90", "#ffc0c0c0", "#ff000080", "#ff0000ff", "#ffcccccc"};



    /**
     * Usage flags for plot colors, indexed by color slot: 0 means free and 1 means taken.
     * assignColor hands out slots 1 to 19 and removeColor clears slots 0 to 19, so the array needs
     * at least 20 entries before either is called.
     */
    public static int[] plotColors;

    public static boolean changeOptionsMenu = false;
    public static boolean changeToolbars = false;
    public static boolean showElemBar = true;
    public static boolean showPlotCanvas = true;
    public static boolean resetMainFrame = true;
    public static boolean nodeIsSelected = false;
    public static Pos selectedNode;
    public static int selectedNodeColor  = Color.RED;
    public static boolean wiresUsingNodes = false;
    public static boolean findNearestPoint = false;

    public static boolean stopCreatingNetlist = false;
    public static boolean informationBar = false;
    public static String infoBarSizeText;
    public static boolean tapCancellation = false;
    public static int wire_color = Color.BLACK;
    /**
     * When one of these arrays is passed as itemList to createComboEntry or createFontEntry, the
     * stored property must equal an entry exactly. The spinner position comes from
     * ArrayAdapter.getPosition, which compares whole strings.
     */
    public static String[] sweepTypes = {"DEC", "LIN", "OCT"};
    public static String[] analysisList = {"Transient", "DC", "AC"};
    public static String[] rotationsList = {"0", "90", "180", "270"};
    public static String[] numberTypes = {"Real", "Imag", "Mag", "Phase"};
    public static String[] alignments = {"Default", "Center", "Right", "Left"};
    public static String[] systemFonts = {"Sans Normal", "Sans Bold", "Sans Italic", "Sans Bold Italic",
                                          "Serif Normal", "Serif Bold", "Serif Italic", "Serif Bold Italic",
                                          "Monospace Normal", "Monospace Bold", "Monospace Italic", "Monospace Bold Italic"};
    //unit classes string array
    public static String[] inversevolt_units = {"fV<sup><small>-1</small></sup>", "pV<sup><small>-1</small></sup>", "nV<sup><small>-1</small></sup>", "\u03BCV<sup><small>-1</small></sup>", "mV<sup><small>-1</small></sup>", " V<sup><small>-1</small></sup>", "kV<sup><small>-1</small></sup>", "MV<sup><small>-1</small></sup>", "GV<sup><small>-1</small></sup>", "TV<sup><small>-1</small></sup>", "PV<sup><small>-1</small></sup>"};
    /**
     * Every unit table has 11 entries ordered f, p, n, μ, m, base, k, M, G, T, P, so an entry's
     * index is its unit order and its power of ten is index*3-15. The base entry, index 5, begins
     * with a space. getUnitOrderFromUnit reads that space as order 5, and createNumberEntry trims
     * it before display.
     */
    public static String[] curr_gain_units = {"fA/A", "pA/A", "nA/A", "\u03BCA/A", "mA/A", " A/A", "kA/A", "MA/A", "GA/A", "TA/A", "PA/A"};
    public static String[] transcond_units = {"fA/V", "pA/V", "nA/V", "\u03BCA/V", "mA/V", " A/V", "kA/V", "MA/V", "GA/V", "TA/V", "PA/V"};
    public static String[] transcond2_units = {"fA/V\u00B2", "pA/V\u00B2", "nA/V\u00B2", "\u03BCA/V\u00B2", "mA/V\u00B2", " A/V\u00B2", "kA/V\u00B2", "MA/V\u00B2", "GA/V\u00B2", "TA/V\u00B2", "PA/V\u00B2"};
    public static String[] volt_gain_units = {"fV/V", "pV/V", "nV/V", "\u03BCV/V", "mV/V", " V/V", "kV/V", "MV/V", "GV/V", "TV/V", "PV/V"};
    public static String[] percent_units = {"f%", "p%", "n%", "\u03BC%", "m%", " %", "k%", "M%", "G%", "T%", "P%"};
    public static String[] wh_units = {"fWh", "pWh", "nWh", "\u03BCWh", "mWh", " Wh", "kWh", "MWh", "GWh", "TWh", "PWh"};
    public static String[] cross_units = {"fm\u00B2", "pm\u00B2", "nm\u00B2", "\u03BCm\u00B2", "mm\u00B2", " m\u00B2", "km\u00B2", "Mm\u00B2", "Gm\u00B2", "Tm\u00B2", "Pm\u00B2"};
    public static String[] react_units = {"fVAr", "pVAr", "nVAr", "\u03BCVAr", "mVAr", " VAr", "kVAr", "MVAr", "GVAr", "TVAr", "PVAr"};
    public static String[] appar_units = {"fVA", "pVA", "nVA", "\u03BCVA", "mVA", " VA", "kVA", "MVA", "GVA", "TVA", "PVA"};
    public static String[] capacity_units = {"fAh", "pAh", "nAh", "\u03BCAh", "mAh", " Ah", "kAh", "MAh", "GAh", "TAh", "PAh"};
    public static String[] charge_units = {"fC", "pC", "nC", "\u03BCC", "mC", " C", "kC", "MC", "GC", "TC", "PC"};
    public static String[] friction_units = {"fNm/rad/s", "pNm/rad/s", "nNm/rad/s", "\u03BCNm/rad/s", "mNm/rad/s", " Nm/rad/s", "kNm/rad/s", "MNm/rad/s", "GNm/rad/s", "TNm/rad/s", "PNm/rad/s"};
    public static String[] inertia_units = {"fNm/rad/s\u00B2", "pNm/rad/s\u00B2", "nNm/rad/s\u00B2", "\u03BCNm/rad/s\u00B2", "mNm/rad/s\u00B2", " Nm/rad/s\u00B2", "kNm/rad/s\u00B2", "MNm/rad/s\u00B2", "GNm/rad/s\u00B2", "TNm/rad/s\u00B2", "PNm/rad/s\u00B2"};
    public static String[] torque_units = {"fNm/A", "pNm/A", "nNm/A", "\u03BCNm/A", "mNm/A", " Nm/A", "kNm/A", "MNm/A", "GNm/A", "TNm/A", "PNm/A"};
    public static String[] angle_units = {"f\u00B0", "p\u00B0", "n\u00B0", "\u03BC\u00B0", "m\u00B0", " \u00B0", "k\u00B0", "M\u00B0", "G\u00B0", "T\u00B0", "P\u00B0"};
    public static String[] freq_units = {"fHz", "pHz", "nHz", "\u03BCHz", "mHz", " Hz", "kHz", "MHz", "GHz", "THz", "PHz"};
    public static String[] no_units = {"f", "p", "n", "\u03BC", "m", " ", "k", "M", "G", "T", "P"};
    public static String[] speed_units = {"fV/rad/s", "pV/rad/s", "nV/rad/s", "\u03BCV/rad/s", "mV/rad/s", " V/rad/s", "kV/rad/s", "MV/rad/s", "GV/rad/s", "TV/rad/s", "PV/rad/s"};
    public static String[] temp_units = {"f\u00B0C", "p\u00B0C", "n\u00B0C", "\u03BC\u00B0C", "m\u00B0C", " \u00B0C", "k\u00B0C", "M\u00B0C", "G\u00B0C", "T\u00B0C", "P\u00B0C"};
    public static String[] length_units = {"fm", "pm", "nm", "\u03BCm", "mm", " m", "km", "Mm", "Gm", "Tm", "Pm"};
    public static String[] pow_units = {"fW", "pW", "nW", "\u03BCW", "mW", " W", "kW", "MW", "GW", "TW", "PW"};
    public static String[] conductance_units = {"fS", "pS", "nS", "\u03BCS", "mS", " S", "kS", "MS", "GS", "TS", "PS"};
    public static String[] cap_units = {"fF", "pF", "nF", "\u03BCF", "mF", " F", "kF", "MF", "GF", "TF", "PF"};
    public static String[] ind_units = {"fH", "pH", "nH", "\u03BCH", "mH", " H", "kH", "MH", "GH", "TH", "PH"};
    public static String[] curr_units = {"fA", "pA", "nA", "\u03BCA", "mA", " A", "kA", "MA", "GA", "TA", "PA"};
    public static String[] volt_units = {"fV", "pV", "nV", "\u03BCV", "mV", " V", "kV", "MV", "GV", "TV", "PV"};
    public static String[] res_units = {"f\u03a9", "p\u03a9", "n\u03a9", "\u03BC\u03a9", "m\u03a9", " \u03a9", "k\u03a9", "M\u03a9", "G\u03a9", "T\u03a9", "P\u03a9"};
    public static String[] time_units = {"fs", "ps", "ns", "\u03BCs", "ms", " s", "ks", "Ms", "Gs", "Ts", "Ps"};
    public static String[] hour_units = {"fh", "ph", "nh", "\u03BCh", "mh", " h", "kh", "Mh", "Gh", "Th", "Ph"};
    public static int BOOK_REVISION = 46;

    public static boolean plotIsShown = false;
    public static String elementToPlace;
    public static String loadingPath;
    public static String bookBackPage;
    public static int whichElementsAreSelected = 0;
    public static boolean elementsByTapping = false;
    /**
     * Handle of the currently scheduled task, kept so it can later be cancelled or replaced.
     */
    public static ScheduledFuture<?> timer;
    public static Bitmap plotBitmap;
    public static RelativeLayout layoutForCanvas;
    public static FrameLayout mainFrame;

    public static boolean externalStorageIsPermitted = false;
    public static boolean endLoadingCycle;
    /**
     * Plot data buffers shared between the producer and the drawing code; all start null.
     */
    public static PlotData pdataIn;
    public static PlotData pdataOut;
    public static boolean plotPauseForResume = false;

    public static PlotData pdataBuf;
    public static PlotData pdataCopy;
    public static boolean resumeMode = false;
    public static boolean highlightAdjacentWires = false;

    /**
     * Cursor widgets and positions for the plot, kept static so any screen can update them.
     */
    public static TextView cursor1Label;
    public static TextView cursor2Label;
    public static SeekBar cursor1Seek;
    public static SeekBar cursor2Seek;
    public static int cursor1Value;
    public static int cursor2Value;
    public static LinearLayout cursor1SeekLayout;
    public static LinearLayout cursor2SeekLayout;
    /**
     * Adds one editable number row to grid and returns its ValueView. unit "-1" shows the raw text
     * with no unit. A value containing "E" is split into mantissa and prefix order. Any other
     * value is shown with the unit as given. Tapping the row opens a single-line TextDialog bound
     * to the ValueView. additionalValues puts label and value side by side, right-aligned.
     * Otherwise the value sits under a larger label.
     */
    public static ValueView createNumberEntry(Context contextItem, final FragmentManager fragmentManagerItem, final LinearLayout grid, final StringBuffer propValue, final String propName, final String labelStr, final String unit, boolean additionalValues) {
        RelativeLayout layout = new RelativeLayout(contextItem);
        final TextView label = new TextView(contextItem);
        // The id must exist before the layout rules below refer to it: RIGHT_OF and BELOW take
        // label.getId(), and without an id RelativeLayout cannot place the value beside or under
        // the label.
        label.setId(generateViewId());
        final ValueView valueView = new ValueView(contextItem);
        valueView.setId(generateViewId());
        label.setText(labelStr);
        //if additional values, we need different layout parameters
        if (additionalValues) {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            lp1.setMargins(dp(3), dp(5), dp(2), dp(5));
            label.setLayoutParams(lp1);
            // The Context overload of setTextAppearance is deprecated on newer API levels, but it
            // works on every level the other branches support.
            label.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.RIGHT_OF, label.getId());
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.setMargins(dp(2), dp(5), dp(2), dp(5));
            valueView.setLayoutParams(lp2);
            valueView.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
            valueView.setGravity(Gravity.RIGHT);
            valueView.setPadding(dp(5), dp(5), dp(5), dp(5));
        } else {
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            label.setLayoutParams(lp1);
            label.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
            label.setPadding(dp(5), dp(10), dp(5), dp(1));
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp2.addRule(RelativeLayout.BELOW, label.getId());
            valueView.setLayoutParams(lp2);
            valueView.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
            valueView.setPadding(dp(5), dp(1), dp(5), dp(10));
        }
        //in value view tag is only propName
        valueView.setTag(propName);
        // The ValueView receives its own row and label, so the dialog opened from the row works
        // through a single object.
        valueView.setMainLayout(layout);
        valueView.setLabelView(label);
        valueView.setUnit(unit);
        // "-1" marks a unitless value. Unit order is left unset and the text is displayed exactly
        // as stored.
        if(unit.equals("-1")) {
            valueView.setValueString(propValue.toString());
            valueView.setText(propValue);
        }else if(propValue.toString().contains("E")) { //example: "1.35E-15"
            // The first character of unit is its prefix, so substring(1) keeps the base unit and
            // the added space restores the base-order form. For example, unit "kV" becomes " V",
            // which getUnitArrayFromUnit maps to volt_units.
            String localunit = " " + unit.substring(1);
            valueView.setUnit(localunit);
            // Worked case: propValue "1.35E-15" with unit "kV" gives order (-15+15)/3 = 0 and
            // mantissa "1.35", so the row shows "1.35 fV" and the ValueView keeps order 0 and unit
            // " V".
            int unitorder = getUnitOrderFromScientificString(propValue.toString());
            String newvalue = getMantisaFromScientificString(propValue.toString());
            valueView.setUnitOrder(unitorder);
            valueView.setValueString(newvalue);
            // trim() removes the leading space of the base entry, so order 5 shows as "2 V" and
            // not "2  V".
            valueView.setText(newvalue + " " + getUnitArrayFromUnit(localunit)[unitorder].trim());
        }else { //example: "45 kV"
            // The prefix character decides the order. For example, "45" with "kV" gives order 6
            // and shows "45 kV"; with " V" it gives order 5 and shows "45 V".
            valueView.setUnitOrder(getUnitOrderFromUnit(unit));
            valueView.setValueString(propValue.toString());
            valueView.setText(propValue + " " + unit.trim());
        }
        // LinearLayout.LayoutParams is required because grid, the row's parent, is a LinearLayout.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(R.drawable.mylayout);
        layout.addView(label);
        layout.addView(valueView);
        // The listener captures the final valueView and labelStr, so each row's dialog edits only
        // its own view.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialog newFragment = new TextDialog();
                newFragment.setLines(1);
                newFragment.setTitle(labelStr);
                newFragment.setValueView(valueView);
                newFragment.show(fragmentManagerItem, "Text Dialog Tag");
            }
        });
        grid.addView(layout);
        return valueView;
    }
    /**
     * Adds one editable text row and returns its ValueView with unit "text". It uses the same two
     * layouts as createNumberEntry but does no unit parsing. The property named "description" gets
     * a five-line dialog; every other property gets one line.
     */
    public static ValueView createTextEntry(Context contextItem, final FragmentManager fragmentManagerItem, final LinearLayout grid, final StringBuffer propValue, final String propName, final String labelStr, final boolean additionalValues) {
        RelativeLayout layout = new RelativeLayout(contextItem);
        final TextView label = new TextView(contextItem);
        label.setId(generateViewId());
        label.setText(labelStr);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        final ValueView valueView = new ValueView(contextItem);
        // Needs an id so the RIGHT_OF and BELOW rules on lp2 can reference the label, and the
        // label needs one too.
        valueView.setId(generateViewId());
        //in value view tag is only propName
        valueView.setTag(propName);
        // "text" lets code reading the ValueView tell a text entry from a number entry, which
        // carries a real unit or "-1".
        valueView.setUnit("text");
        valueView.setText(propValue);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //if additional values, we need different layout parameters
        if (additionalValues) {
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            lp1.setMargins(dp(3), dp(5), dp(2), dp(5));
            label.setLayoutParams(lp1);
            label.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.RIGHT_OF, label.getId());
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.setMargins(dp(2), dp(5), dp(2), dp(5));
            valueView.setLayoutParams(lp2);
            valueView.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
            valueView.setGravity(Gravity.RIGHT);
            valueView.setPadding(dp(5), dp(5), dp(5), dp(5));
        } else {
            lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            label.setLayoutParams(lp1);
            label.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
            label.setPadding(dp(5), dp(10), dp(5), dp(1));
            lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp2.addRule(RelativeLayout.BELOW, label.getId());
            valueView.setLayoutParams(lp2);
            valueView.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
            valueView.setPadding(dp(5), dp(1), dp(5), dp(10));
        }
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(R.drawable.mylayout);
        layout.addView(label);
        layout.addView(valueView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialog newFragment = new TextDialog();
                // The comparison is exact and case-sensitive, so only the property named exactly
                // "description" gets the taller editor.
                if (propName.equals("description")) {
                    newFragment.setLines(5);
                } else {
                    newFragment.setLines(1);
                }
                newFragment.setTitle(labelStr);
                newFragment.setValueView(valueView);
                newFragment.show(fragmentManagerItem, "Text Dialog Tag");
            }
        });
        grid.addView(layout);
        return valueView;
    }
    /**
     * Adds a labelled checkbox row and returns the CheckBox, tagged with the property name. It
     * starts checked only when propValue is exactly "yes". The whole row toggles the box, and the
     * enabled flag greys out and disables the label, the box and the row together.
     */
    public static CheckBox createToggleEntry(Context contextItem, final LinearLayout grid, StringBuffer propValue, String prop, String labelStr, boolean enabled) {
        final CheckBox check = new CheckBox(contextItem);
        check.setId(generateViewId());
        TextView label = new TextView(contextItem);
        label.setText(labelStr);
        label.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        // The label is kept left of the checkbox so long labels wrap instead of running under it.
        // That is why the checkbox gets its id first.
        lp1.addRule(RelativeLayout.LEFT_OF, check.getId());
        label.setGravity(Gravity.LEFT);
        label.setLayoutParams(lp1);
        label.setEnabled(enabled);
        // Any text other than exactly "yes", including "Yes" or "true", leaves the box unchecked.
        check.setChecked(propValue.toString().equals("yes"));
        check.setTag(prop);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        check.setLayoutParams(lp2);
        check.setEnabled(enabled);
        // The box itself does not take clicks, so a tap on it falls through to the row's listener.
        // Only one handler toggles the state.
        check.setClickable(false);
        RelativeLayout layoutToggle = new RelativeLayout(contextItem);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp3.setMargins(dp(5), dp(10), dp(5), dp(10));
        layoutToggle.setLayoutParams(lp3);
        layoutToggle.addView(label);
        layoutToggle.addView(check);
        LinearLayout layout = new LinearLayout(contextItem);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setBackgroundResource(R.drawable.mylayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Inverts the current state; the row does the toggling because the box is not
               // clickable.
               if(check.isChecked()) {
                   check.setChecked(false);
               } else {
                   check.setChecked(true);
               }
            }
        });
        // Must follow setOnClickListener, because setting a listener makes a view clickable.
        // Calling setClickable(enabled) afterwards keeps a disabled row from responding.
        layout.setClickable(enabled);
        layout.setEnabled(enabled);
        layout.addView(layoutToggle);
        grid.addView(layout);
        return check;
    }
    /**
     * Adds a labelled Spinner row listing itemList and returns the Spinner. The initial selection
     * is the entry equal to propValue. Unlike the other entry builders, its tag is the initial
     * position as an Integer, not the property name, so a caller can compare it with the current
     * position to detect a change. additionalValues selects the smaller text and the tighter
     * margins.
     */
    public static Spinner createComboEntry(Context contextItem, final LinearLayout grid, StringBuffer propValue, String prop, String labelStr, String[] itemList, boolean additionalValues) {
        Spinner combo = new Spinner(contextItem);
        combo.setId(generateViewId());
        TextView label = new TextView(contextItem);
        label.setText(labelStr);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        // The label stops at the spinner's left edge, which needs the spinner id generated above.
        lp1.addRule(RelativeLayout.LEFT_OF, combo.getId());
        label.setGravity(Gravity.LEFT);
        label.setLayoutParams(lp1);
        if (additionalValues) {
            label.setTextAppearance(contextItem, android.R.style.TextAppearance_Small);
        } else {
            label.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
        }
        List<String> list = new ArrayList<String>();
        // Copies the array into a List, which the ArrayAdapter list constructor takes.
        for (int i = 0; i < itemList.length; i++) {
            list.add(itemList[i]);
        }
        ArrayAdapter<String> dataAdapter;
        if (additionalValues) {
            dataAdapter = new ArrayAdapter<String>(contextItem, android.R.layout.simple_spinner_item, list);
        } else {
            dataAdapter = new ArrayAdapter<String>(contextItem, android.R.layout.simple_spinner_item, list);
        }
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(dataAdapter);
        // getPosition matches whole strings with equals, so propValue must equal one item exactly
        // to be preselected.
        combo.setSelection(dataAdapter.getPosition(propValue.toString()));
        combo.setTag(combo.getSelectedItemPosition()); //initial selection is stored as tag
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        combo.setLayoutParams(lp2);
        RelativeLayout layout = new RelativeLayout(contextItem);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Rows built with additionalValues get 3 dp side margins and none vertically; normal rows
        // get 5 dp sides and 10 dp top and bottom.
        if (additionalValues) {
            lp3.setMargins(dp(3), dp(0), dp(3), dp(0));
        } else {
            lp3.setMargins(dp(5), dp(10), dp(5), dp(10));
        }
        layout.setLayoutParams(lp3);
        layout.addView(label);
        layout.addView(combo);
        LinearLayout layout2 = new LinearLayout(contextItem);
        layout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout2.addView(layout);
        grid.addView(layout2);
        return combo;
    }
    /**
     * Adds a row with a label and a 50 dp color swatch and returns the ColorView, tagged with the
     * property name. propValue goes through aToColor, so text that is not a color shows opaque
     * black and is logged. Tapping anywhere on the row opens a ColorDialog bound to the swatch.
     */
    public static ColorView createColorEntry(Context contextItem, final FragmentManager fragmentManagerItem, final LinearLayout grid, final StringBuffer propValue, String prop, final String labelStr) {
        final ColorView valueView = new ColorView(contextItem);
        valueView.setId(generateViewId());
        TextView label = new TextView(contextItem);
        label.setText(labelStr);
        label.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        lp1.addRule(RelativeLayout.LEFT_OF, valueView.getId());
        label.setGravity(Gravity.LEFT);
        label.setLayoutParams(lp1);
        // The swatch shows no text; the color shows through its background, and the text color is
        // set to the same value.
        valueView.setText("");
        valueView.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
        valueView.setTextColor(aToColor(propValue.toString()));
        valueView.setColor(aToColor(propValue.toString()));
        valueView.setTag(prop);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(dp(50), LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        valueView.setLayoutParams(lp2);
        //rounded background with the selected color
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(aToColor(propValue.toString()));
        drawable.setCornerRadius(dp(5));
        drawable.setStroke(dp(2), Color.GRAY);
        valueView.setBackgroundDrawable(drawable);
        valueView.setBack(drawable);
        RelativeLayout layout = new RelativeLayout(contextItem);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp3.setMargins(dp(5), dp(10), dp(5), dp(10));
        layout.setLayoutParams(lp3);
        layout.addView(label);
        layout.addView(valueView);
        LinearLayout layoutColor = new LinearLayout(contextItem);
        layoutColor.setOrientation(LinearLayout.HORIZONTAL);
        layoutColor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layoutColor.setBackgroundResource(R.drawable.mylayout);
        layoutColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the ColorView itself, not the color value, so the chosen
                // color is delivered to that swatch.
                ColorDialog newFragment = new ColorDialog();
                newFragment.setColorView(valueView);
                newFragment.show(fragmentManagerItem, "Select color tag");
            }
        });
        layoutColor.addView(layout);
        grid.addView(layoutColor);
        return valueView;
    }
    /**
     * Adds a labelled Spinner row for choosing a font and returns it tagged with the property
     * name. It has no additionalValues variant. As with createComboEntry, the preselected item is
     * the one equal to propValue.
     */
    public static Spinner createFontEntry(Context contextItem, final LinearLayout grid, final StringBuffer propValue, String prop, String labelStr, String[] itemList) {
        Spinner combo = new Spinner(contextItem);
        combo.setId(generateViewId());
        TextView label = new TextView(contextItem);
        label.setText(labelStr);
        label.setTextAppearance(contextItem, android.R.style.TextAppearance_Medium);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        lp1.addRule(RelativeLayout.LEFT_OF, combo.getId());
        label.setGravity(Gravity.LEFT);
        label.setLayoutParams(lp1);
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < itemList.length; i++) {
            list.add(itemList[i]);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(contextItem, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(dataAdapter);
        combo.setSelection(dataAdapter.getPosition(propValue.toString()));
        combo.setTag(prop);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        combo.setLayoutParams(lp2);
        RelativeLayout layout = new RelativeLayout(contextItem);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp3.setMargins(dp(5), dp(10), dp(5), dp(10));
        layout.setLayoutParams(lp3);
        layout.addView(label);
        layout.addView(combo);
        LinearLayout layout2 = new LinearLayout(contextItem);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout2.addView(layout);
        grid.addView(layout2);
        return combo;
    }
    /**
     * Adds a full-width colored line whose height is given in dp. separatorTall adds 5 dp above
     * and below, and separatorBottom adds 5 dp above and 20 dp below; otherwise the three are the
     * same.
     */
    public static void separator(Context contextItem, LinearLayout grid, float height, int color) {
        View separator = new View(contextItem);
        separator.setBackgroundColor(color);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(height)));
        grid.addView(separator);
    }
    public static void separatorTall(Context contextItem, LinearLayout grid, float height, int color) {
        View separator = new View(contextItem);
        separator.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(height));
        lp.setMargins(dp(0), dp(5), dp(0), dp(5));
        separator.setLayoutParams(lp);
        grid.addView(separator);
    }
    public static void separatorBottom(Context contextItem, LinearLayout grid, float height, int color) {
        View separator = new View(contextItem);
        separator.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(height));
        lp.setMargins(dp(0), dp(5), dp(0), dp(20));
        separator.setLayoutParams(lp);
        grid.addView(separator);
    }
    //---------operator functions
    //generates unique view IDs
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Returns the counter's current value and advances it with compareAndSet, retrying whenever
     * another thread changed the counter in between. Concurrent callers therefore never receive
     * the same value from one cycle. After 16777215 is returned the counter wraps to 1, and 0 is
     * never returned.
     */
    public static int generateViewId() {

        for(;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            //IDs stay within 1..16777215
            if(newValue > 16777215) {
                newValue = 1;
            }
            if(sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
    /**
     * Returns true when external storage is mounted and the directory under its root either exists
     * or was just created by mkdirs. A failed mkdirs or an unmounted medium gives false. Nothing
     * is written, so the result reflects only mount state and directory presence.
     */
    public static boolean externalStorageIsWriteable(String path) {
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = new File(Environment.getExternalStorageDirectory(), path);
            if(!dir.exists()) {
                mExternalStorageWriteable = dir.mkdirs();
            } else {
                mExternalStorageWriteable = true;
            }
        } else {
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }
    /**
     * Returns a File object for filename inside path under the app's files directory, creating the
     * directory if needed. If that directory cannot be made, the file is placed directly in the
     * files directory and the failure is logged. The file itself is not created on disk.
     */
    public static File newInternalFile(Context context, String path, String filename) {
        boolean mInternalStorageAvailable;
        File outFile;
        File dir = new File(context.getFilesDir(), path);
        if(!dir.exists()) {
            mInternalStorageAvailable = dir.mkdirs();
        } else {
            mInternalStorageAvailable = true;
        }
        if(mInternalStorageAvailable) {
            outFile = new File(dir.getAbsolutePath(), filename);
        } else {
            //subdirectory cannot be created in internal storage
            outFile = new File(context.getFilesDir(), filename);
            circuit.writeLog(TAG, "Cannot create internal subdirectory in newInternalFile()");
        }
        return outFile;
    }
    /**
     * Returns true when path under the app's files directory exists or could be created. On
     * failure it logs and returns false. copyStringToFile relies on this before writing.
     */
    public static boolean internalDirectoryIsWriteable(Context context, String path) {
        boolean mInternalStorageAvailable;
        File dir = new File(context.getFilesDir(), path);
        if(!dir.exists()) {
            mInternalStorageAvailable = dir.mkdirs();
        } else {
            mInternalStorageAvailable = true;
        }
        if(mInternalStorageAvailable) {
            return true;
        }
        //subdirectory cannot be created in internal storage
        circuit.writeLog(TAG, "Cannot create internal subdirectory in internalDirectoryIsWriteable()");
        return false;
    }
    /**
     * Returns a new Pos holding pos1 minus pos2 in each coordinate; both inputs are left
     * unchanged.
     */
    public static Pos subtractPositions(Pos pos1, Pos pos2) {
        Pos new_pos = new Pos();
        new_pos.x = pos1.x - pos2.x;
        new_pos.y = pos1.y - pos2.y;
        return new_pos;
    }
    /**
     * Steps a value up to the next step of the 1-2-5 series, toward positive infinity. Positive
     * values in (1,1000] round to 2, 5, 10, 20, 50, 100, 200, 500 or 1000. Negative values in
     * (-1000,-1] go toward zero, to -1, -2, -5 and so on. For example, 3.7 gives 5 and -3.7 gives
     * -2. Exactly 1 and -1000 map to themselves. Anything else, including values between -1 and 1,
     * is logged and returned unchanged.
     */
    public static float roundUp(float evaluate) {
        if(evaluate <= -1.0 && evaluate > -2.0)
            return -1f;
        if(evaluate <= -2.0 && evaluate > -5.0)
            return -2f;
        if(evaluate <= -5.0 && evaluate > -10.0)
            return -5f;
        if(evaluate <= -10.0 && evaluate > -20.0)
            return -10f;
        if(evaluate <= -20.0 && evaluate > -50.0)
            return -20f;
        if(evaluate <= -50.0 && evaluate > -100.0)
            return -50f;
        if(evaluate <= -100.0 && evaluate > -200.0)
            return -100f;
        if(evaluate <= -200.0 && evaluate > -500.0)
            return -200f;
        if(evaluate <= -500.0 && evaluate > -1000.0)
            return -500f;
        // -1000 fails the strict lower bound of the range above, so it needs its own equality
        // check.
        if(evaluate == -1000.0)
            return -1000f;
        if(evaluate == 1.0)
            return 1f;
        else if(evaluate > 1.0 && evaluate <= 2.0)
            return 2f;
        else if(evaluate > 2.0 && evaluate <= 5.0)
            return 5f;
        else if(evaluate > 5.0 && evaluate <= 10.0)
            return 10f;
        else if(evaluate > 10.0 && evaluate <= 20.0)
            return 20f;
        else if(evaluate > 20.0 && evaluate <= 50.0)
            return 50f;
        else if(evaluate > 50.0 && evaluate <= 100.0)
            return 100f;
        else if(evaluate > 100.0 && evaluate <= 200.0)
            return 200f;
        else if(evaluate > 200.0 && evaluate <= 500.0)
            return 500f;
        else if(evaluate > 500.0 && evaluate <= 1000.0)
            return 1000f;
        else
        {
            circuit.writeLog(TAG, "Error value in roundUp()");
            return evaluate;
        }
    }
    /**
     * Rounds down to a power of ten: [1,10) gives 1, [10,100) gives 10 and [100,1000) gives 100,
     * so 47 gives 10. Exactly 1000 gives 1000; any other value is logged and returned unchanged.
     */
    public static float round10Down(float evaluate)
    {
        if (evaluate >= 1f && evaluate < 10f)
        {
            return 1f;
        }
        else if (evaluate >= 10f && evaluate < 100f)
        {
            return 10f;
        }
        else if (evaluate >= 100f && evaluate < 1000f)
        {
            return 100f;
        }
        else if (evaluate == 1000f)
        {
            return 1000f;
        }
        else
        {
            circuit.writeLog(TAG, "Error value in round10Down()");
            return evaluate;
        }
    }
    //This rounds down to nearest power of 2
    public static float round2Down(float evaluate)
    {
        // The last range is [512,1000] inclusive, so 700 and 1000 both give 512. For example, 100
        // falls in [64,128) and gives 64. Values below 1 or above 1000 are logged and returned
        // unchanged.
        if (evaluate >= 1f && evaluate < (float)Math.pow(2.0,1.0))
        {
            return 1f;
        }
        else if (evaluate >= (float)Math.pow(2.0,1.0) && evaluate < (float)Math.pow(2.0,2.0))
        {
            return (float)Math.pow(2.0,1.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,2.0) && evaluate < (float)Math.pow(2.0,3.0))
        {
            return (float)Math.pow(2.0,2.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,3.0) && evaluate < (float)Math.pow(2.0,4.0))
        {
            return (float)Math.pow(2.0,3.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,4.0) && evaluate < (float)Math.pow(2.0,5.0))
        {
            return (float)Math.pow(2.0,4.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,5.0) && evaluate < (float)Math.pow(2.0,6.0))
        {
            return (float)Math.pow(2.0,5.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,6.0) && evaluate < (float)Math.pow(2.0,7.0))
        {
            return (float)Math.pow(2.0,6.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,7.0) && evaluate < (float)Math.pow(2.0,8.0))
        {
            return (float)Math.pow(2.0,7.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,8.0) && evaluate < (float)Math.pow(2.0,9.0))
        {
            return (float)Math.pow(2.0,8.0);
        }
        else if (evaluate >= (float)Math.pow(2.0,9.0) && evaluate <= 1000f)
        {
            return (float)Math.pow(2.0,9.0);
        }
        else
        {
            circuit.writeLog(TAG, "Error value in round2Down()");
            return evaluate;
        }
    }
    /**
     * Takes the absolute value, so the sign does not matter. Worked cases: 4700 has log10 3.67,
     * 3.67/3 floors to 1, and the result is 1000. 0.047 has log10 -1.33, -1.33/3 floors to -1, and
     * the result is 0.001. Zero returns 1 because log10(0) is negative infinity.
     */
    public static double calculateDivision(double evaluate) {
        //power of ten with an exponent that is a multiple of 3 (engineering format)
        if(evaluate == 0)
            return 1; // Avoid the infinity
        else
            return Math.pow(10, Math.floor((Math.log10(Math.abs(evaluate))) / 3) * 3);
    }
    /**
     * Formats value as a mantissa plus SI prefix and reports its unit order through unitOrder,
     * which must have at least two slots. unitOrder[0] is -1 when the power is beyond f..P.
     * unitOrder[1] is then 5; otherwise both hold the order 0..10. The value is rounded to digits
     * significant digits first, then divided by its engineering power. engineering also moves
     * mantissas of 100 or more to the next prefix. showPrefix and space control the prefix and the
     * space in front of it.
     */
    public static String getNiceNumber(int[] unitOrder, double value, int digits, boolean engineering, boolean showPrefix, boolean space) {
        double number = value;
        double divnumber;
        int unitExponent;
        int unitOrder0;
        int unitOrder1;
        String numberString;
        String unitString;
        //
        String endString;
        //
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            number = Double.MAX_VALUE;
        }
        //deal with rounding
        number = new BigDecimal(number).round(new MathContext(digits)).doubleValue();
        //get division
        divnumber = calculateDivision(number);
        //get number to show
        number /= divnumber;
        //deal with numbers like 100 Mohm
        if (engineering && Math.abs(number) >= 100) {
            divnumber *= 1000;
            number /= 1000;
        }
        //get unit exponent
        unitExponent = (int)Math.round(Math.log10(divnumber));
        //get order number and string
        switch (unitExponent) {
            case -15: {
                unitOrder0 = 0;
                unitString = "f";
                break;
            }
            case -12: {
                unitOrder0 = 1;
                unitString = "p";
                break;
            }
            case -9: {
                unitOrder0 = 2;
                unitString = "n";
                break;
            }
            case -6: {
                unitOrder0 = 3;
                unitString = "\u03BC";
                break;
            }
            case -3: {
                unitOrder0 = 4;
                unitString = "m";
                break;
            }
            case 0: {
                unitOrder0 = 5;
                unitString = "";
                break;
            }
            case 3: {
                unitOrder0 = 6;
                unitString = "k";
                break;
            }
            case 6: {
                unitOrder0 = 7;
                unitString = "M";
                break;
            }
            case 9: {
                unitOrder0 = 8;
                unitString = "G";
                break;
            }
            case 12: {
                unitOrder0 = 9;
                unitString = "T";
                break;
            }
            case 15: {
                unitOrder0 = 10;
                unitString = "P";
                break;
            }
            default: {
                unitOrder0 = -1;
                // Out of range: "%.0e" of the divisor is something like "1e+18", and dropping its
                // first character leaves "e+18". That is appended straight after the mantissa, for
                // example "1.5e+18".
                unitString = String.format(Locale.ROOT, "%.0e", divnumber).substring(1);
            }
        }
        if(space) {
            endString = " ";
        } else endString = "";
        // For out-of-range values the optional space goes after the exponent text, and the order
        // reported for unit tables falls back to 5, the base entry.
        if(unitOrder0 == -1) {
            //for numbers out of range there is no ordered unit
            unitString += endString;
            endString = "";
            unitOrder1 = 5;
        } else {
            // showPrefix only hides real SI prefixes; the exponent text of out-of-range values is
            // always kept.
            if(!showPrefix) {
                //do not show unit
                unitString = "";
            }
            unitOrder1 = unitOrder0;
        }
        if(engineering) {
            if(Math.abs(number) < 10) {
                //e.g. 2.35 -> 2.35
                numberString = String.format(Locale.ROOT, "%." + String.format(Locale.ROOT, "%d", digits-1) + "f", number);
            } else {
                //e.g. 20.35 -> 20.4
                numberString = String.format(Locale.ROOT, "%." + String.format(Locale.ROOT, "%d", digits) + "g", number);
            }
        } else {
            // The value was rounded before division, so this rounding mostly trims binary noise.
            // toPlainString avoids E notation in the mantissa.
            numberString = new BigDecimal(number).round(new MathContext(digits)).toPlainString();
        }
        //remove trailing zeros
        if (numberString.contains(".")) {
            numberString = numberString.replaceAll("0*$","").replaceAll("\\.$","");
        }
        //reassemble string
        numberString += endString + unitString;
        //unit order systems
        unitOrder[0] = unitOrder0;
        unitOrder[1] = unitOrder1;
        return numberString;
    }
    /**
     * Returns the SI prefix for a power of ten. For example, 1000 gives "k" and 1e-6 gives "μ". A
     * value that is not a multiple of three decades falls to default and comes back as "%.0e"
     * text, so 100 gives "1e+02". Negative input makes log10 NaN, which Math.round turns into 0,
     * so it returns "".
     */
    public static String getUnitString(float evaluate) {
        int evaluate2 = (int)Math.round(Math.log10(evaluate));
        switch (evaluate2) {
            default:
                return String.format(Locale.ROOT, "%.0e", evaluate);
            case 0:
                return "";
            case -3:
                return "m";
            case -15:
                return "f";
            case -12:
                return "p";
            case -9:
                return "n";
            case -6:
                return "\u03BC";
            case 3:
                return "k";
            case 6:
                return "M";
            case 9:
                return "G";
            case 12:
                return "T";
            case 15:
                return "P";
        }
    }
    /**
     * Picks the unit table whose base unit matches unit without its first character, which is
     * always treated as the prefix. " V" and "kV" both give volt_units. Plain "m" has no prefix
     * character, so its base is "" and it maps to no_units. A null, empty or unknown unit is
     * logged and also gives no_units.
     */
    public static String[] getUnitArrayFromUnit(String unit) {
        String unitString;
        if ((unit != null) && (unit.length() > 0)) {
            unitString = unit.substring(1);
        } else {
            unitString = "error";
        }
        if (unitString.equals("V")) {
            return volt_units;
        } else if (unitString.equals("V<sup><small>-1</small></sup>")) {
            return inversevolt_units;
        } else if (unitString.equals("A/A")) {
            return curr_gain_units;
        } else if (unitString.equals("A/V")) {
            return transcond_units;
        } else if (unitString.equals("A/V\u00B2")) {
            return transcond2_units;
        } else if (unitString.equals("V/V")) {
            return volt_gain_units;
        } else if (unitString.equals("%")) {
            return percent_units;
        } else if (unitString.equals("Wh")) {
            return wh_units;
        } else if (unitString.equals("m\u00B2")) {
            return cross_units;
        } else if (unitString.equals("VAr")) {
            return react_units;
        } else if (unitString.equals("VA")) {
            return appar_units;
        } else if (unitString.equals("Ah")) {
            return capacity_units;
        } else if (unitString.equals("C")) {
            return charge_units;
        } else if (unitString.equals("H")) {
            return ind_units;
        } else if (unitString.equals("F")) {
            return cap_units;
        } else if (unitString.equals("W")) {
            return pow_units;
        } else if (unitString.equals("A")) {
            return curr_units;
        } else if (unitString.equals("m")) {
            return length_units;
        } else if (unitString.equals("\u00B0C")) {
            return temp_units;
        } else if (unitString.equals("")) {
            return no_units;
        } else if (unitString.equals("s")) {
            return time_units;
        } else if (unitString.equals("\u03A9")) {
            return res_units;
        } else if (unitString.equals("Hz")) {
            return freq_units;
        } else if (unitString.equals("\u00B0")) {
            return angle_units;
        } else if (unitString.equals("Nm/A")) {
            return torque_units;
        } else if (unitString.equals("Nm/rad/s\u00B2")) {
            return inertia_units;
        } else if (unitString.equals("Nm/rad/s")) {
            return friction_units;
        } else if (unitString.equals("V/rad/s")) {
            return speed_units;
        } else if (unitString.equals("h")) {
            return hour_units;
        } else if (unitString.equals("S")) {
            return conductance_units;
        } else {
            circuit.writeLog(TAG, "Wrong unit " + unit + " in Glob.getUnitArrayFomUnit()");
            return no_units;
        }
    }
    /**
     * Same base-unit list as getUnitArrayFromUnit, but it returns true or false instead of a
     * table. A null or empty unit returns false without logging; an unknown base unit is logged.
     */
    public static boolean checkUnit(String unit) {
        String unitString;
        if ((unit != null) && (unit.length() > 0)) {
            unitString = unit.substring(1);
        } else {
            return false;
        }
        if (unitString.equals("V")) {
            return true;
        } else if (unitString.equals("V<sup><small>-1</small></sup>")) {
            return true;
        } else if (unitString.equals("A/A")) {
            return true;
        } else if (unitString.equals("A/V")) {
            return true;
        } else if (unitString.equals("A/V\u00B2")) {
            return true;
        } else if (unitString.equals("V/V")) {
            return true;
        } else if (unitString.equals("%")) {
            return true;
        } else if (unitString.equals("m\u00B2")) {
            return true;
        } else if (unitString.equals("Wh")) {
            return true;
        } else if (unitString.equals("VAr")) {
            return true;
        } else if (unitString.equals("VA")) {
            return true;
        } else if (unitString.equals("Ah")) {
            return true;
        } else if (unitString.equals("C")) {
            return true;
        } else if (unitString.equals("F")) {
            return true;
        } else if (unitString.equals("H")) {
            return true;
        } else if (unitString.equals("W")) {
            return true;
        } else if (unitString.equals("A")) {
            return true;
        } else if (unitString.equals("m")) {
            return true;
        } else if (unitString.equals("\u00B0C")) {
            return true;
        } else if (unitString.equals("")) {
            return true;
        } else if (unitString.equals("s")) {
            return true;
        } else if (unitString.equals("\u03A9")) {
            return true;
        } else if (unitString.equals("Hz")) {
            return true;
        } else if (unitString.equals("\u00B0")) {
            return true;
        } else if (unitString.equals("Nm/A")) {
            return true;
        } else if (unitString.equals("Nm/rad/s\u00B2")) {
            return true;
        } else if (unitString.equals("Nm/rad/s")) {
            return true;
        } else if (unitString.equals("V/rad/s")) {
            return true;
        } else if (unitString.equals("h")) {
            return true;
        } else if (unitString.equals("S")) {
            return true;
        } else {
            circuit.writeLog(TAG, "Wrong unit in Glob.checkUnit()");
            return false;
        }
    }
    /**
     * Maps the first character of unit to its unit order, for example "kV" to 6, " V" to 5 and
     * "μF" to 3. Only "μ" counts as micro; "u" is logged as unknown. Unknown, null or empty input
     * returns 5, the base order.
     */
    public static int getUnitOrderFromUnit(String unit) {
        String prefix;
        if ((unit != null) && (unit.length() > 0)) {
            prefix = unit.substring(0, 1);
        } else {
            prefix = "error";
        }
        if (prefix.equals("f")) {
            return 0;
        } else if (prefix.equals("p")) {
            return 1;
        } else if (prefix.equals("n")) {
            return 2;
        } else if (prefix.equals("\u03BC")) {
            return 3;
        } else if (prefix.equals("m")) {
            return 4;
        } else if (prefix.equals(" ")) {
            return 5;
        } else if (prefix.equals("k")) {
            return 6;
        } else if (prefix.equals("M")) {
            return 7;
        } else if (prefix.equals("G")) {
            return 8;
        } else if (prefix.equals("T")) {
            return 9;
        } else if (prefix.equals("P")) {
            return 10;
        } else {
            circuit.writeLog(TAG, "Wrong unit prefix in Glob.getUnitOrderFromUnit()");
            return 5;
        }
    }
    /**
     * Returns the first character of unit as its prefix, with the base marker " " mapped to "". A
     * character outside f, p, n, μ, m, space, k, M, G, T, P is logged but still returned, so "xV"
     * gives "x". Null or empty input is logged and gives "".
     */
    public static String getUnitPrefixFromUnit(String unit) {
        String prefix;
        boolean isUnitWrong = false;
        if ((unit != null) && (unit.length() > 0)) {
            prefix = unit.substring(0, 1);
        } else {
            prefix = "";
            isUnitWrong = true;
        }
        if(!isUnitWrong) {
            if (!(prefix.equals("f") || (prefix.equals("p")) || (prefix.equals("n")) || (prefix.equals("\u03BC")) ||
                    (prefix.equals("m")) || (prefix.equals(" ")) || (prefix.equals("k")) || (prefix.equals("M")) ||
                    (prefix.equals("G")) || (prefix.equals("T")) || (prefix.equals("P")))) {
                isUnitWrong = true;
            }
        }
        if(isUnitWrong) {
            circuit.writeLog(TAG, "Wrong unit in Glob.getUnitPrefixFromUnit()");
        }
        if(prefix.equals(" ")) {
            return "";
        }
        return prefix;
    }
    /**
     * Only an uppercase "E" is found. A string without one returns 5 and writes no log.
     */
    public static int getUnitOrderFromScientificString(String unit) { //example: "1.35E-15"
        String prefix;
        int isUnitWrong = 0;
        int unitOrder = 5; // initial value
        int pos = unit.lastIndexOf("E");
        if (pos != -1) {
            prefix = unit.substring(pos + 1);
            //e.g. -15 is 0, -12 is 1, -9 is 2 (exp + 15) / 3 rounded to int
            if (isInteger(prefix)) {
                // Integer division truncates toward zero. Worked cases: "2E3" gives 18/3 = 6 (k),
                // "E4" gives 19/3 = 6, and "E-17" gives -2/3 = 0 (f). "E-18" gives -1, which fails
                // the range check below and falls back to 5.
                unitOrder = (Integer.parseInt(prefix) + 15) / 3;
            } else {
                // A non-integer exponent, such as "1.5E2.5", gives order 0, which passes the range
                // check.
                unitOrder = 0;
            }
            if ((unitOrder < 0) || (unitOrder > 10)) {
                isUnitWrong = 1;
            }
        }
        //
        if (isUnitWrong == 0) {
            return unitOrder;
        } else {
            //return default unit order
            circuit.writeLog(TAG, "Wrong number in Glob.getUnitOrderFromScientificString()");
            return 5; // default unit order
        }
    }
    /**
     * Returns the text before the last "E", so "1.35E-15" gives "1.35". A string with no "E" comes
     * back whole.
     */
    public static String getMantisaFromScientificString(String unit) { //example: "1.35E-15"
        String prefix = unit;
        int pos = unit.lastIndexOf("E");
        if (pos != -1) {
            prefix = unit.substring(0, pos);
            //e.g. 1.35
        }
        return prefix;
    }
    /**
     * Integer.parseInt accepts an optional sign and rejects values outside the int range.
     * "3000000000" and null both give false.
     */
    public static boolean isInteger(String str) {
        boolean x = false;
        try {
            Integer.parseInt(str);
            x = true;
        } catch (final NumberFormatException | NullPointerException e) {}
        return x;
    }
    /**
     * Accepts any number of decimal digits with one optional leading '-', so numbers too long for
     * int still pass. A lone "-" and the empty string fail. '+' is not accepted. Character.digit
     * also counts non-ASCII decimal digits. A null argument is not handled here.
     */
    public static boolean isAnyLengthInteger(String str) {
        if (str.isEmpty()) return false;
        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1) return false;
                else continue;
            }
            if (Character.digit(str.charAt(i), 10) < 0) return false;
        }
        return true;
    }

    /**
     * Float.parseFloat accepts forms such as "1.5f" and "NaN". "NaN" passes because it is not
     * infinite. "1e39" overflows float to infinity and is rejected.
     */
    public static boolean isFloat(String str) {
        boolean y = false;
        float valueTest = 0;
        try {
            valueTest = Float.parseFloat(str);
            y = true;
        } catch (final NumberFormatException | NullPointerException e) {}
        //infinite values are rejected
        if((y) && (Float.isInfinite(valueTest)))
            y = false;
        return y;
    }
    /**
     * Same rules as isFloat but for double, so "1e39" passes here while "1e309" is rejected.
     */
    public static boolean isDouble(String str) {
        boolean y = false;
        double valueTest = 0;
        try {
            valueTest = Double.parseDouble(str);
            y = true;
        } catch (final NumberFormatException | NullPointerException e) {}
        //infinite values are rejected
        if((y) && (Double.isInfinite(valueTest)))
            y = false;
        return y;
    }
    /**
     * True when Color.parseColor accepts the text as a hex color or a color name it knows; any
     * IllegalArgumentException gives false.
     */
    public static boolean isColor(String str) {
        boolean y = false;
        try {
            Color.parseColor(str);
            y = true;
        } catch (final IllegalArgumentException e) {}
        return y;
    }
    /**
     * Text that is not a color is logged and becomes opaque black, so callers always get a usable
     * color.
     */
    public static int aToColor(String val) {
        if (isColor(val)) {
            return Color.parseColor(val);
        } else {
            circuit.writeLog(TAG, "String is not color in Glob.aToColor");
            return Color.parseColor("#ff000000");
        }
    }
    /**
     * atof, atod and atoi return 0 for text they cannot parse and log it. Callers cannot tell that
     * from a real "0" without checking the text first.
     */
    public static float atof(String val) {
        if (isFloat(val)) {
            return Float.parseFloat(val);
        } else {
            circuit.writeLog(TAG, "String is not float in Glob.atof");
            return 0;
        }
    }
    public static double atod(String val) {
        if (isDouble(val)) {
            return Double.parseDouble(val);
        } else {
            circuit.writeLog(TAG, "String is not double in Glob.atod");
            return 0;
        }
    }
    public static int atoi(String val) {
        if (isInteger(val)) {
            return Integer.parseInt(val);
        } else {
            circuit.writeLog(TAG, "String is not integer in Glob.atoi");
            return 0;
        }
    }
    /**
     * Marks a color slot free again. Indexes outside 0..19 are ignored.
     */
    public static void removeColor(int index) {
        if (index >= 0 && index < 20) {
            Glob.plotColors[index] = 0;
        }
    }
    /**
     * Returns a plot color slot for an element. The four meter and display types always get slot
     * 19, which is not marked as taken. Any other element takes the lowest free slot from 1 to 19
     * and marks it taken, so with slots 1 and 2 taken it gets 3. When every slot is taken it also
     * gets 19. Slot 0 is never handed out.
     */
    public static int assignColor(Elem item) {
        if (item.getName().equals("7-segment display")
                || item.getName().equals("Ohmmeter")
                || item.getName().equals("Voltmeter")
                || item.getName().equals("Ammeter")) {
            return 19;
        }
        for (int i = 1; i < 20; i++) {
            if (Glob.plotColors[i] == 0) {
                Glob.plotColors[i] = 1; //set to used
                return i;
            }
        }
        return 19; //default color for all others
    }
    /**
     * Chooses a designator number for a part. With checkUnique, the current designation is kept
     * when no element has the same denotation and designation, compared case-insensitively.
     * Otherwise it returns the lowest number from 1 to 299 not used by an element with the same
     * denotation, so with R1, R2 and R4 present it returns "3". Designations that are not
     * integers, or are outside 1..299, do not block a number.
     */
    public static String assignRefdesNumber(Sub item, boolean checkUnique) {
        if(checkUnique) {
            boolean found = false;
            for (Elem n : circuit.getCircuitElements()) {
                if (n.getDenotation().toLowerCase(Locale.ROOT).equals(item.getDenotation().toString().toLowerCase(Locale.ROOT)) && n.getDesignation().toLowerCase(Locale.ROOT).equals(item.getDesignation().toString().toLowerCase(Locale.ROOT))) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                return item.getDesignation().toString();
            }
        }
        // Index 0 is unused, so each index equals the number it flags.
        int[] nums = new int[299+1];
        //integers from 1 to 299
        for(int i=0; i<nums.length; i++) {
            nums[i] = 0;
        }
        for (Elem n : circuit.getCircuitElements()) {
            if(!n.getDenotation().toLowerCase(Locale.ROOT).equals(item.getDenotation().toString().toLowerCase(Locale.ROOT))) continue;
            if(!isInteger(n.getDesignation())) continue;
            int val = Integer.parseInt(n.getDesignation());
            if(val < 1 || val > 299) continue;
            nums[val] = 1;
        }
        //integers from 1 to 299
        for(int i=1; i<nums.length; i++) {
            if(nums[i] == 0) {
                //this number is free
                return String.format(Locale.ROOT, "%d", i);
            }
        }
        //no free number
        return String.format(Locale.ROOT, "%d", 299);
    }
    /**
     * Same scheme as assignRefdesNumber but over wires only, keyed by their "Main" subelement
     * designation, with numbers 1 to 799. The uniqueness check runs only when the item already has
     * a designation; an empty one always gets a fresh number. Comparison is exact here, not
     * case-insensitive.
     */
    public static String assignWireRefdesNumber(Sub item, boolean checkUnique) {
        if(checkUnique) {
            if(item.getDesignation().length()>0) {
                boolean found = false;
                for (Elem n : circuit.getCircuitElements()) {
                    Sub w = n.getSubOfType("Main");
                    // Non-wires and wires without a Main subelement or designation are skipped, so
                    // they neither match nor reserve a number.
                    if (!n.isWire() || w == null || w.getDesignation() == null) continue;
                    if (w.getDesignation().toString().equals(item.getDesignation().toString())) {
                        found = true;
                        break;
                    }
                }
                if (!found) return item.getDesignation().toString();
            }
        }
        int[] nums = new int[799+1];
        //integers from 1 to 799
        for(int i=0; i<nums.length; i++) {
            nums[i] = 0;
        }
        for (Elem n : circuit.getCircuitElements()) {
            Sub w = n.getSubOfType("Main");
            if(!n.isWire() || w == null || w.getDesignation() == null) continue;
            if(!isInteger(w.getDesignation().toString())) continue;
            int val = Integer.parseInt(w.getDesignation().toString());
            if(val < 1 || val > 799) continue;
            nums[val] = 1;
        }
        //integers from 1 to 799
        for(int i=1; i<nums.length; i++) {
            if(nums[i] == 0) {
                //this number is free
                return String.format(Locale.ROOT, "%d", i);
            }
        }
        //no free number
        return String.format(Locale.ROOT, "%d", 799);
    }
    /**
     * Builds a background that shows color while pressed and is transparent otherwise, fading out
     * over 400 ms on release. The states are checked in order and the empty state set matches any
     * state, so the pressed entry must be added first or it would never be chosen.
     */
    @SuppressWarnings("deprecation")
    public static StateListDrawable makeSelector(int color) {
        StateListDrawable res = new StateListDrawable();
        res.setExitFadeDuration(400);
        res.setAlpha(255);
        res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        res.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        return res;
    }
    /**
     * Same as makeSelector, except the unpressed state is a fixed light grey instead of
     * transparent.
     */
    @SuppressWarnings("deprecation")
    public static StateListDrawable makeGreySelector(int color) {
        StateListDrawable res = new StateListDrawable();
        res.setExitFadeDuration(400);
        res.setAlpha(255);
        res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        res.addState(new int[] {}, new ColorDrawable(Color.parseColor("#ffdddddd"))); //light grey selector
        return res;
    }
    /**
     * color0 is shown normally and color1 while pressed. The state order follows the same rule as
     * makeSelector.
     */
    @SuppressWarnings("deprecation")
    public static StateListDrawable makeColorSelector(int color0, int color1) {
        StateListDrawable res = new StateListDrawable();
        res.setExitFadeDuration(400);
        res.setAlpha(255);
        res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color1));
        res.addState(new int[] {}, new ColorDrawable(color0));
        return res;
    }
    //This command sends a view to the back
    public static void sendViewToBack(final View child) {
        // A view without a ViewGroup parent is left alone. Otherwise, re-adding at index 0 makes
        // the parent draw it first, under its siblings; the view keeps its own layout parameters.
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
    /**
     * Rounds up, so density 2.75 and 5 dp give ceil(13.75) = 14 pixels, and any positive dp value
     * yields at least one pixel once density is set.
     */
    public static int dp(float value) {
        return (int) Math.ceil(density * value);
    }
    //Logs the state of the circuit (debug mode only)
    public static void checkProgram(String location) {
        //debug level only
        if (!debug) return;
        // b1 and b2 are reused as output parameters for every bounds query below, and each log
        // line reads them straight after the call that fills them.
        Pos b1 = new Pos();
        Pos b2 = new Pos();
        circuit.writeLog("", "");
        circuit.writeLog("", "");
        circuit.writeLog(TAG, "Start check: " + location);
        circuit.writeLog(TAG, "Circuit elements list length: " + circuit.getCircuitElements().size());
        circuit.writeLog(TAG, "Clipboard list length: " + circuit.getClipboard().size());
        circuit.writeLog(TAG, "Junction table length: " + circuit.getJunctions().size());
        for (Elem el : circuit.getCircuitElements()) {
            circuit.writeLog(TAG, "Element name: " + el.getName());
            el.getAllCanvasesAbsBounds(b1, b2);
            circuit.writeLog(TAG, "Element's AllCanvasesAbsBounds: b1.x = " + b1.x + " b1.y = " + b1.y + " b2.x = " + b2.x + " b2.y = " + b2.y);
            el.getAllLabelsAbsBounds(b1, b2);
            circuit.writeLog(TAG, "Element's AllLabelsAbsBounds: b1.x = " + b1.x + " b1.y = " + b1.y + " b2.x = " + b2.x + " b2.y = " + b2.y);
            if (el.isWire()) {
                // The log line reads eight entries, so this assumes getAbsWirePoints returns at
                // least eight values for a wire.
                int[] wp = el.getAbsWirePoints();
                circuit.writeLog(TAG, "Element's AbsWirePoints: wp[0] = " + wp[0] + " wp[1] = " + wp[1] + " wp[2] = " + wp[2] + " wp[3] = " + wp[3] + " wp[4] = " + wp[4] + " wp[5] = " + wp[5] + " wp[6] = " + wp[6] + " wp[7] = " + wp[7]);
                circuit.writeLog(TAG, "Element's line count: " + el.getWCount());
            }
            for (int pin = 0; pin < el.getPinCount(); pin++) {
                int x = el.getPinPosX(pin);
                int y = el.getPinPosY(pin);
                circuit.writeLog(TAG, "Element's pin position: pin number = " + pin + " x = " + x + " y = " + y);
            }
            for (Sub sub: el.getSubelements()) {
                circuit.writeLog(TAG, "Sub name: " + sub.getName().toString());
                sub.getAbsBounds(b1, b2);
                circuit.writeLog(TAG, "Sub's AbsBounds: b1.x = " + b1.x + " b1.y = " + b1.y + " b2.x = " + b2.x + " b2.y = " + b2.y);
            }
        }
        //junctions
        for (Map.Entry<Pos, Junction> junction : circuit.getJunctions().entrySet()) {
            Junction junc = junction.getValue();
            for (Pin pin : junc.getPinList()) {
                int jx = pin.getElem().getPosX() + pin.getRelPos().x;
                int jy = pin.getElem().getPosY() + pin.getRelPos().y;
                boolean horiz = pin.getHoriz();
                circuit.writeLog(TAG, "Pin position: x = " + jx + " y = " + jy);
                circuit.writeLog(TAG, "Pin horiz = " + horiz);
                if (junc.getKey().x != jx || junc.getKey().y != jy) {
                    circuit.writeLog(TAG, "Error: pin position");
                }
            }
        }
    }
    /**
     * new BigDecimal(double) takes the exact binary value, so rounding sees the true stored
     * number. Worked cases: 1234.5 with 2 digits becomes 1.2E+3, shown plainly as "1200". 0.1 with
     * 3 digits becomes "0.100" and then "0.1".
     */
    public static String roundSignificant(double number, int significant) {
        //deal with rounding
        String numberString = new BigDecimal(number).round(new MathContext(significant)).toPlainString();
        //remove trailing zeros
        if (numberString.contains(".")) {
            numberString = numberString.replaceAll("0*$","").replaceAll("\\.$","");
        }
        return numberString;
    }
    /**
     * Unlike roundSignificant, this uses toString, so results may come back in E notation. For
     * example, 1234.5 with 2 digits gives "1.2E+3", and 1200 with 3 digits is stripped to
     * "1.2E+3".
     */
    public static String roundSignificantScientific(double number, int significant) {
        //deal with rounding
        String numberString = new BigDecimal(number).round(new MathContext(significant)).stripTrailingZeros().toString();
        return numberString;
    }
    /**
     * Copies rawFile into newFile byte by byte, creating or truncating newFile, and returns true
     * only on a complete copy. Each stream is closed in its own finally block. If a close throws,
     * the exception replaces the pending true, is caught by the next catch, and the method returns
     * false.
     */
    public static boolean copyFile(File rawFile, File newFile) {
        if(rawFile == null || newFile == null) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(rawFile);
            try {
                OutputStream out = new FileOutputStream(newFile);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of file, which ends the loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    return true;
                } catch (IOException ignored) {
                    circuit.writeLog(TAG, "IOException 1 in copyFile()");
                } finally {
                    out.close();
                }
            } catch (IOException ignored) {
                circuit.writeLog(TAG, "IOException 2 in copyFile()");
            } finally {
                in.close();
            }
        } catch (IOException ignored) {
            circuit.writeLog(TAG, "IOException 3 in copyFile()");
        }
        return false;
    }
    /**
     * Copies an input stream into newFile. Only the output stream is closed here, so the caller
     * still owns and must close `in`. A failure to open newFile and a failed close are both logged
     * and give false.
     */
    public static boolean copyFileFromStream(InputStream in, File newFile) {
        if(in == null || newFile == null) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(newFile);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                return true;
            } catch (IOException ignored) {
                circuit.writeLog(TAG, "IOException 1 in copyFile()");
            } finally {
                out.close();
            }
        } catch (IOException ignored) {
            circuit.writeLog(TAG, "IOException 2 in copyFile()");
        }
        return false;
    }
    //checks the zip signature at the beginning of the file
    public static boolean isZip(File file) {
        int test = 0;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            test = raf.readInt();
        } catch (IOException ignored) {
            circuit.writeLog(TAG, "IOException in isZip()");
        }
        if (test == 0x504b0304 || test == 0x504b0506 || test == 0x504b0708) {
            return true;
        }
        return false;
    }
    /**
     * Reads the file as text in the platform default charset and joins lines with "\n". Because
     * readLine drops "\r\n" and "\n" alike, and the last separator is removed, "a\nb\n" comes back
     * as "a\nb". On an exception, whatever was read up to that point is returned.
     */
    public static String getStringFromFile(String path) {
        StringBuilder stringBuilder =  new StringBuilder();
        try {
            File fl =  new File(path);
            FileInputStream fin =  new FileInputStream(fl);
            BufferedReader reader =  new BufferedReader(new InputStreamReader(fin));
            String line = null;
            while((line = reader.readLine()) != null){
                stringBuilder.append(line).append("\n");
            }
            //remove the last line break
            if (stringBuilder.length() > 0) {
                stringBuilder.setLength(stringBuilder.length() - 1);
            }
            //Make sure you close all streams.
            reader.close();
            fin.close();
        } catch(Exception ignored) {
            circuit.writeLog(TAG, "Exception in getStringFromFile()");
        }
        return stringBuilder.toString();
    }
    /**
     * Deletes children before the directory itself, since File.delete cannot remove a non-empty
     * directory. The result describes only the top entry; a child that cannot be deleted leaves
     * the top in place and the method returns false. Given a plain file, it simply deletes it.
     */
    public static boolean deleteDirectoryRecursively(File directory) {
        boolean deletionSuccessful;
        if(directory == null || !directory.exists()) {
            return false;
        }
        if(directory.isDirectory()) {
            File[] children = directory.listFiles();
            if(children != null) {
                for (File child : children) {
                    deleteDirectoryRecursively(child);
                }
            }
        }
        if(directory.exists()) {
            directory.delete();
        }
        deletionSuccessful = !directory.exists();
        return deletionSuccessful;

    }
    /**
     * Deletes only the regular files directly inside directory and leaves subdirectories and their
     * contents alone. It returns true whenever the directory could be listed, even if some deletes
     * failed. A missing path or a non-directory gives false.
     */
    public static boolean clearDirectoryNonRecursively(File directory) {
        boolean success = false;
        if(directory == null || !directory.exists()) {
            return success;
        }
        if(directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                success = true;
                for (File child : children) {
                    if (child.isDirectory()) {
                        continue;
                    }
                    child.delete();
                }
            }
        }
        return success;
    }
    /**
     * Reads the "Language" preference, default "English", and maps it to one of seven locales; any
     * other value gives en_US. On API 24 and up the locale also becomes the process-wide default
     * LocaleList. On API 17 and up a new configuration context is returned, and callers must use
     * that returned context. Below API 17 the shared Resources are updated in place and the same
     * context is returned.
     */
    public static Context setLocale(Context context) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String locale_string = settings.getString("Language", "English");
        Locale new_locale;
        if (locale_string.equals("German")) {
            new_locale = new Locale("de", "DE");
        } else if (locale_string.equals("Portuguese")) {
            new_locale = new Locale("pt", "PT");
        } else if (locale_string.equals("Spanish")) {
            new_locale = new Locale("es", "ES");
        } else if (locale_string.equals("Italian")) {
            new_locale = new Locale("it", "IT");
        }else if (locale_string.equals("Russian")) {
            new_locale = new Locale("ru", "RU");
        } else if (locale_string.equals("French")) {
            new_locale = new Locale("fr", "FR");
        } else {
            new_locale = new Locale("en", "US");
        }
        //locale is applied differently depending on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(new_locale);
            LocaleList localeList = new LocaleList(new_locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(new_locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = new_locale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return context;
    }
    /**
     * Turns a number into mantissa "E" exponent text. It calls getNiceNumber with 8 digits, no
     * engineering shift and no prefix, then derives the exponent as order*3-15. Worked cases: 4700
     * gives mantissa "4.7" with order 6, so "4.7E3"; 0 gives "0" with order 5, so "0E0". An
     * out-of-range value already carries its "e+NN" text and is returned as is.
     */
    public static String numToString(float val) {
        int[] unitOrder = new int[2];
        String mantissa = getNiceNumber(unitOrder, val, 8, false ,false, false);
        int exponent = unitOrder[1]*3-15;
        if(unitOrder[0] != -1) {
            return mantissa + "E" + exponent;
        } else {
            return mantissa;
        }
    }
    /**
     * Parses numbers with SPICE-style scale suffixes. "4.7k" gives 4700, "2meg" gives 2e6 and
     * "1e-3" gives 0.001. Suffixes are case-insensitive, so "M" means milli, not mega. Null or
     * anything unparseable is logged and returns 0.
     */
    public static double stringValueToDouble(String str) {
        int decade = 1; //power of ten given by the suffix
        double number = 0; //the double number
        int offset; //offset of "E" in string
        boolean err = false;
        if(str == null) {
            circuit.writeLog(TAG, "Wrong number in Glob.stringValueToDouble()");
            return 0.0;
        }
        //get index of E (case-insensitive)
        offset = str.toLowerCase(Locale.ROOT).lastIndexOf("e");
        // The last "e" in either case splits the mantissa from the exponent. Only strings without
        // any "e", or ending in the suffix "meg", reach the suffix branch.
        if(offset==-1 || str.toLowerCase(Locale.ROOT).trim().endsWith("meg")) {
            //number does not contain 'e'
            Pattern alpha = Pattern.compile("\\p{Alpha}");
            Matcher match = alpha.matcher(str);
            // With no letter at all, the whole string must parse as a double, so "470" gives 470
            // and "12.5" gives 12.5.
            if(!(match.find(0))) {
                //number does not contain letters 'm', 'g' etc. and 'e'
                if (isDouble(str)) {
                    number = (double) Double.parseDouble(str);
                } else {
                    err = true;
                }
                decade = 0; //because 10^0 = 1
            } else {
                //get decade
                String subStr = str.substring(match.start()).toLowerCase(Locale.ROOT).trim();
                switch (subStr) {
                    case "t":
                        decade = 12;
                        break;
                    case "g":
                        decade = 9;
                        break;
                    case "meg":
                        decade = 6;
                        break;
                    case "k":
                        decade = 3;
                        break;
                    case "m":
                        decade = -3;
                        break;
                    case "u":
                        decade = -6;
                        break;
                    case "n":
                        decade = -9;
                        break;
                    case "p":
                        decade = -12;
                        break;
                    case "f":
                        decade = -15;
                        break;
                    default:
                        err = true;
                }
                // The part before the first letter is the mantissa, so "2meg" gives "2" with
                // decade 6 and the result 2e6.
                subStr = str.substring(0, match.start());
                if (isDouble(subStr)) {
                    //read number
                    number = (double) Double.parseDouble(subStr);
                } else {
                    err = true;
                }
                if(!err) {
                    number *= Math.pow(10, decade);
                }
            }
        } else {
            //number contains 'e'
            //e.g. 5e3 is 5000 -> 3 is the exponent after 'e'
            double exponent = 0;
            double mantissa = 0;
            String exponentStr;
            // The exponent may be fractional because it is parsed as a double, so "1e0.5" gives
            // 10^0.5. "5e" leaves an empty exponent and is an error, and "1e3k" fails because "3k"
            // is not a number.
            exponentStr = str.substring(offset + 1);
            if (isDouble(exponentStr)) {
                exponent = Double.parseDouble(exponentStr);
            } else {
                err = true;
            }
            //get part before 'e'
            exponentStr = str.substring(0, offset);
            if (isDouble(exponentStr)) {
                mantissa = Double.parseDouble(exponentStr);
            } else {
                err = true;
            }
            //get final number
            if (!err) {
                number = Math.pow(10, exponent) * mantissa;
            }
        }
        if(err) {
            circuit.writeLog(TAG, "Wrong number in Glob.stringValueToDouble()");
            return 0;
        }
        return number;
    }
    /**
     * An empty or null array gives -Float.MAX_VALUE, so comparing any real value against the
     * result picks the real value. NaN elements after the first never replace max, because
     * comparisons with NaN are false.
     */
    public static float maxOfArray(float[] numArray) {
        if (numArray == null || numArray.length == 0) {
            return -Float.MAX_VALUE;
        }
        float max = numArray[0];
        for (int i = 1; i < numArray.length; i++) {
            if (numArray[i] > max) {
                max = numArray[i];
            }
        }
        return max;
    }
    /**
     * Mirror of maxOfArray: empty or null gives Float.MAX_VALUE, so any real value compares below
     * it.
     */
    public static float minOfArray(float[] numArray) {
        if (numArray == null || numArray.length == 0) {
            return Float.MAX_VALUE;
        }
        float min = numArray[0];
        for (int i = 1; i < numArray.length; i++) {
            if (numArray[i] < min) {
                min = numArray[i];
            }
        }
        return min;
    }
    /**
     * Returns the phase of realV + j·imagV in degrees within [-180,180), and 0 at the origin. atan
     * alone only covers -90 to 90, so the left half-plane is shifted by 180. Worked cases: (-1, 1)
     * gives atan(-1) = -45, plus 180 = 135. (-1, 0) takes the imagV <= 0 branch and gives -180. A
     * zero real part gives ±90 from the sign of imagV.
     */
    public static float calculatePhase(float realV, float imagV) {
        float phaseV = 0f;
        if(realV != 0) {
            phaseV = (float) (Math.atan(imagV / realV) * (180 / Math.PI));
            if(realV < 0 && imagV <= 0) {
                phaseV -= 180f;
            } else if((realV < 0 && imagV > 0)) {
                phaseV += 180f;
            }
            //Quadrants 1 & 4 need no correction
            if(Float.isInfinite(realV) || Float.isNaN(realV) || Float.isInfinite(imagV) || Float.isNaN(imagV)) {
                //undefined for infinite or NaN values
                phaseV = 0;
            }
        } else if(imagV > 0) {
            phaseV = 90f;
        } else if(imagV < 0) {
            phaseV = -90f;
        }
        return phaseV;
    }

    /**
     * True only when preserveVoltagesForSwitches is set and the circuit holds at least one element
     * named exactly like one of the five switch types listed.
     */
    public static boolean preserveSwitches() {
        if (!preserveVoltagesForSwitches) {
            return false;
        }
        boolean found = false;
        for (Elem item : circuit.getCircuitElements()) {
            if (item.getName().equals("Switch SPST")
                    || item.getName().equals("Switch SPDT")
                    || item.getName().equals("Open push-button")
                    || item.getName().equals("Closed push-button")
                    || item.getName().equals("Switched source")) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Finds the first element whose reference designator equals designame exactly, case included.
     * Designators are built as in getElementDesignation: "Wire" plus the number for wires, and "X"
     * plus denotation plus designation for subcircuits and "Custom..." parts. For example, "XU1"
     * matches a subcircuit U1. Unlike getElementDesignation, it never assigns a number to an
     * unnumbered wire. Returns null when nothing matches.
     */
    public static Elem searchElementsByDesignation(String designame) {
        if (designame == null) {
            return null;
        }
        Elem elem = null;
        for(Elem n : circuit.getCircuitElements()) {
            // These types have no designator and are skipped, so a search can never return them.
            if (n.getName().equals("Gnd")
                    || n.getName().equals("Textbox")
                    || n.getName().equals("Picture")
                    || n.getName().equals("Advanced text")
                    || n.getName().equals("Oscilloscope")) {
                continue;
            }
            String refdes;
            Sub w = n.getSubOfType("Main");
            if (n.isWire() && w != null) {
                refdes = "Wire" + w.getDesignation().toString();
            } else if (w != null && n.getHasRefdes()) {
                if ((w.getSubckt() != null && w.getSubckt().length() > 0) || n.getName().startsWith("Custom")) {
                    refdes = "X" + n.getDenotation();
                } else {
                    refdes = n.getDenotation();
                }
                refdes = refdes + n.getDesignation();
            } else {
                refdes = "";
            }
            if (designame.equals(refdes)) {
                elem = n;
                break;
            }
        }
        return elem;
    }
    /**
     * Builds the designator text shown for an element: "" for null, for the five undesignated
     * types and for parts without a refdes. A wire whose Main designation is empty is given the
     * lowest free wire number first. Calling this can therefore change the wire, and later calls
     * return the same "WireN".
     */
    public static String getElementDesignation(Elem element) {
        if (element == null) {
            return "";
        } else {
            String refdes;
            if (element.getName().equals("Gnd")
                    || element.getName().equals("Textbox")
                    || element.getName().equals("Picture")
                    || element.getName().equals("Advanced text")
                    || element.getName().equals("Oscilloscope")) {
                return "";
            } else {
                Sub w = element.getSubOfType("Main");
                if (element.isWire() && w != null) {
                    if (w.getDesignation().length() == 0) {
                        w.setDesignation(assignWireRefdesNumber(w, false));
                    }
                    refdes = "Wire" + w.getDesignation().toString();
                } else if (w != null && element.getHasRefdes()) {
                    if ((w.getSubckt() != null && w.getSubckt().length() > 0) || element.getName().startsWith("Custom")) {
                        refdes = "X" + element.getDenotation();
                    } else {
                        refdes = element.getDenotation();
                    }
                    refdes = refdes + element.getDesignation();
                } else {
                    refdes = "";
                }
                return refdes;
            }
        }
    }
    /**
     * Matches on the element's name exactly and returns false if the name, the circuit or its
     * element list is null, so it can run before a circuit is loaded.
     */
    public static boolean checkForElement(String element) {
        if (element == null || circuit == null || circuit.getCircuitElements() == null) {
            return false;
        }
        boolean found = false;
        for (Elem n: circuit.getCircuitElements()) {
            if (n.getName().equals(element)) {
                found = true;
                break;
            }
        }
        return found;
    }
    /**
     * The web address with its scheme and host replaced by the system property "web.server"
     * (e.g. "http://127.0.0.1:8080"), or unchanged when it is not set.
     */
    public static String webAddress(String address) {
        String server = System.getProperty("web.server");
        if (server == null || server.isEmpty()) return address;
        // The server value replaces everything before the first '/' that follows the "//"
        // separator, and the path and query are kept. address must contain such a '/', or indexOf
        // returns -1 and substring throws.
        return server + address.substring(address.indexOf('/', address.indexOf("//") + 2));
    }
    /**
     * True for names starting with "bookj_" through "bookz_", seventeen prefixes compared
     * case-sensitively. Names starting with "booka_" through "booki_", and any other names, return
     * false.
     */
    public static boolean bookPageIsOnWeb(String circuitName) {
        if (circuitName == null) {
            return false;
        }
        return (circuitName.startsWith("bookj_")
            || circuitName.startsWith("bookk_")
            || circuitName.startsWith("bookl_")
            || circuitName.startsWith("bookm_")
            || circuitName.startsWith("bookn_")
            || circuitName.startsWith("booko_")
            || circuitName.startsWith("bookp_")
            || circuitName.startsWith("bookq_")
            || circuitName.startsWith("bookr_")
            || circuitName.startsWith("books_")
            || circuitName.startsWith("bookt_")
            || circuitName.startsWith("booku_")
            || circuitName.startsWith("bookv_")
            || circuitName.startsWith("bookw_")
            || circuitName.startsWith("bookx_")
            || circuitName.startsWith("booky_")
            || circuitName.startsWith("bookz_"));
    }

    /**
     * Returns a new anti-aliased, left-aligned fill paint on each call, colored with
     * plot_foreground_color as it is at that moment.
     */
    public static TextPaint createPlotTextPaint(float textSize) {
        TextPaint paint = new TextPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(false);
        paint.setColor(Glob.plot_foreground_color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * Returns the left or right plot margin in pixels. Only outputs whose show-plot flag is "yes"
     * and that are not phase outputs count. A voltage widens the left margin and a current widens
     * the right one. Each widened margin is 1.2 times the width of "-99.0" plus 15 dp; a side
     * without that kind of output gets width/18. For example, text width 50 at density 2 gives
     * round(60 + 30) = 90.
     */
    public static float calculatePlotBorders(boolean left, float width, TextPaint paint) {
        //return if paint null or if there are no outs
        if (paint == null || circuit.getOutSubelements() == null || circuit.getOutSubelements().size() == 0) {
            return 0;
        }
        float borderLeft;
        float borderRight;
        boolean voltagesExist = false;
        boolean currentExist = false;
        Rect rect = new Rect();
        //get out subelements
        ArrayList<Sub> outs = new ArrayList<>(circuit.getOutSubelements());
        //check if voltage/current exist
        for (Sub sub : outs) {
            //skip if sub is not plotted
            if (sub.getShowPlot() == null || !sub.getShowPlot().toString().equals("yes")) {
                continue;
            }
            if (sub.isPhase() == false) {
                if (sub.isCurrent()) {
                    currentExist = true;
                } else {
                    voltagesExist = true;
                }
            }
        }
        //calculate text sizes of a typical axis label
        paint.getTextBounds("-99.0", 0, 5, rect);
        //voltage axis on the left
        if (voltagesExist) {
            borderLeft = Math.round((float) rect.width() * 1.2f + dp(15));
        } else {
            borderLeft = Math.round(width/18);
        }
        //current axis on the right
        if (currentExist) {
            // The right margin is capped at what is left after the left margin and 10 dp, so both
            // margins together can never exceed the width.
            borderRight = Math.min(Math.round(width-borderLeft-dp(10)), Math.round((float) rect.width() * 1.2f + dp(15)));
        } else {
            borderRight = Math.round(width/18);
        }
        //return
        if (left) {
            return borderLeft;
        } else {
            return borderRight;
        }
    }

    /**
     * plotFontSize is read as a percentage, so 150 gives 1.5. Values outside 50 to 200, including
     * an unset 0, fall back to 1.0.
     */
    public static float calculatePlotFontScale() {
        float result = plotFontSize / 100;
        if (result < 0.5 || result > 2) {
            result = 1.0f;
        }
        return result;
    }

    /**
     * Any GeneralSecurityException is ignored, which leaves the previous default socket factory in
     * place.
     */
    public static void disableCertificateValidation() {
        // Certificate chains are validated by the platform's default trust managers
        // Install the socket factory backed by the default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Passing null key and trust managers makes JSSE use its default ones. The resulting
            // factory becomes the default for every HttpsURLConnection created afterwards in the
            // process.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (GeneralSecurityException ignored) {
        }
    }

    /**
     * Turns a Unix timestamp in seconds into relative text with one-minute resolution, such as a
     * number of minutes ago; times older than a week are shown as a date instead. The value is
     * formatted and then parsed back with the same pattern, so any failure leaves "" to parse.
     * That raises ParseException and the result is "".
     */
    public static String getDateFromSeconds (String timeStampSeconds, Context context) {
        String formattedDate = "";
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
            // Seconds are multiplied by 1000 because Date takes milliseconds. Non-numeric text
            // throws NumberFormatException, a subclass of IllegalArgumentException, which the
            // first catch handles.
            Date netDate = (new Date(Long.parseLong(timeStampSeconds)*1000));
            formattedDate = sdf.format(netDate);
        }catch(IllegalArgumentException e){
            if (circuit != null) {
                circuit.writeLog(TAG, "IllegalArgumentException in getDateFromSeconds()");
            }
            formattedDate = "";
        } catch (NullPointerException e){
            if (circuit != null) {
                circuit.writeLog(TAG, "NullPointerException in getDateFromSeconds()");
            }
            formattedDate = "";
        }
        try {
            formattedDate = DateUtils.getRelativeDateTimeString(context, sdf.parse(formattedDate).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
        } catch (ParseException e) {
            if (circuit != null) {
                circuit.writeLog(TAG, "ParseException in getDateFromSeconds()");
            }
            formattedDate = "";
        }
        return formattedDate;
    }
    /**
     * Lists the file names in dir under the app's files directory, sorted by path. The "user"
     * entry is left out, and then "user/" plus each name inside that subdirectory is appended,
     * also sorted. For example, files a, b and user/c give ["a", "b", "user/c"]. A missing or
     * empty directory puts a single "" at the front.
     */
    public static List<String> getModels(Context context, String dir) {
        List<String> modelList = new ArrayList<>();
        String dirPath = context.getFilesDir().getPath() + "/" + dir;
        File filesDirectory = new File(dirPath);
        File[] files = filesDirectory.listFiles();
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            for (File child: files) {
                if (child.getName().equals("user")) { //user models are listed below
                    continue;
                }
                modelList.add(child.getName());
            }
        } else {
            modelList.add("");
        }
        //Add files in /user directory
        String userdirPath = dirPath + "/user";
        File userFilesDirectory = new File(userdirPath);
        if (userFilesDirectory.exists()) {
            File[] userfiles = userFilesDirectory.listFiles();
            if (userfiles != null && userfiles.length > 0) {
                Arrays.sort(userfiles);
                for (File child: userfiles) {
                    modelList.add("user" + "/" + child.getName());
                }
            }
        }
        return modelList;
    }
    /**
     * Writes copyString to filename under setPath in the app's files directory, appending when
     * append is true. Otherwise it first deletes any old file. It returns false when the directory
     * cannot be made or any exception occurs, and true after the writer is closed. The text is
     * encoded with the platform default charset.
     */
    public static boolean copyStringToFile(Context context, String copyString, String setPath, String filename, boolean append) {
        if (!Glob.internalDirectoryIsWriteable(context, setPath)) {
            return false;
        }
        File rootDirectory = new File(context.getFilesDir(), setPath);
        File myNetlistFile = new File(rootDirectory, filename);
        try {
            //
            if (myNetlistFile.exists() && !append) {
                myNetlistFile.delete();
            }
            if (!myNetlistFile.exists()) {
                myNetlistFile.createNewFile();
            }
            //
            FileOutputStream fileOutputStream = new FileOutputStream(myNetlistFile, append);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream);
            myOutWriter.append(copyString);
            // OutputStreamWriter buffers its output, so closing it is what pushes the text into
            // the file; it also closes fileOutputStream.
            myOutWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception ignored) {
            if (circuit != null) {
                circuit.writeLog(TAG, "Exception in copyStringToFile()");
            }
            return false;
        }
        return true;
    }
}
