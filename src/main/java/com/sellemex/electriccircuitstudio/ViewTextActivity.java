/*
 * Shows a block of plain text that scrolls vertically and horizontally without wrapping, with a
 * button that copies the text to the clipboard and pinch gestures that resize it. onCreate first
 * sends the user to MainActivity if no circuit exists. Otherwise it picks theme colors, reads the
 * TYPE extra, builds the views through createLayout, and fills the TextView from one of four
 * sources. These are the log file via readLog, the simulator output or error text, the Data
 * sub-element of a single selected Oscilloscope, or a comma-separated table from readOutputData.
 * The type field must be set before createLayout, because the clear button and the
 * scroll-to-bottom step read it.
 */
package com.sellemex.electriccircuitstudio;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
    Display entire text (lines don't wrap). Can scroll horizontally or vertically.
    For 'normal' text viewing:
        - TYPE = "simulatorlog", "oscilloscopeData" or anything else (output data) in the intent.
        - The data is displayed.
    For app log viewing:
        - Requires TYPE = "applog" in the intent.
        - Contents of log.txt will be displayed.
        - Extra button at the top to clear log.txt.

    Pinch zoom text for better readability.
 */
public class ViewTextActivity extends FragmentActivity {

    private static final String TAG = "ViewTextActivity";
    /**
     * The single TextView holding the shown text; createLayout builds a new one on each call, and
     * the copy button, touch handler and pinch listener all read it.
     */
    private TextView viewText;
    private EditText editFilename;
    private FrameLayout mainFrame;
    private String type = "";       // Passed via the intent. Can be "simulatorlog", "oscilloscopeData", "applog" or "".
    private LinearLayout mainLayout;
    private String editBoxColor;
    /**
     * ARGB hex string set in onCreate from the theme and parsed with Color.parseColor in
     * createLayout, so it must be assigned before createLayout runs.
     */
    private String textBackgroundColor;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Counts onScale calls; it is reset to 0 in createLayout and after each resize, so only every
     * fifth scale event changes the text size.
     */
    private int pinchCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every data source below goes through Glob.circuit (readLog also logs errors through it),
        // so without a circuit the activity calls super.onCreate untouched, hands off to
        // MainActivity with CLEAR_TOP and returns before any view exists.
        if (Glob.circuit == null) {             // Circuit not initialised.
            super.onCreate(savedInstanceState);

            // Just start from the mainActivity, which will start a new circuit.
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // Look for current theme.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference defaults to "Light"; only the exact string "Dark" selects the dark
        // colors and theme.
        String theme = SP.getString("App theme", "Light");
        if (theme.equals("Dark")) {
            editBoxColor = "#ff888888";
            textBackgroundColor = "#ff888888";  // Background of the scroll views.
            // setTheme is called before super.onCreate so the chosen theme applies to every view
            // created afterwards.
            setTheme(R.style.DarkTheme);
        }
        else {
            editBoxColor = "#ffffffff";
            textBackgroundColor = "#ffffffff";
            setTheme(R.style.MainTheme);
        }

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);                      // Enable back button or 'home' button.

        // Create the layout.

        type = getIntent().getStringExtra("TYPE");
        // The extra may be absent, so each branch tests for null before equals; a null or unknown
        // type falls through to the last branch, which shows output data.
        if (type != null && type.equals("applog")) {
            actionBar.setTitle(getResources().getString(R.string.App_log));
            createLayout();

            // Read the log.txt file from internal storage and show it.
            String t = readLog();
            // readLog returns null only when opening or reading the file throws; a missing log
            // file gives an empty string and no toast.
            if (t == null) {
                Toast.makeText(this, getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                viewText.setText("");
            }
            else
                viewText.setText(t);
        }
        else if (type != null && type.equals("simulatorlog")) {
            actionBar.setTitle(getResources().getString(R.string.Simulator_log));
            createLayout();

            String s = "";
            // Simulator output is preferred when it has text; otherwise the error output is shown,
            // and if both are null or empty the view stays blank.
            if (Glob.spiceOutput != null && Glob.spiceOutput.length() > 0)
                s = Glob.spiceOutput.toString();
            else
            if (Glob.errorOutput != null)   // No text from simulator, then show the error output.
                s = Glob.errorOutput;

            viewText.setText(s);
        }
        else if (type != null && type.equals("oscilloscopeData")) {
            actionBar.setTitle(getResources().getString(R.string.Output_data));
            createLayout();

            String s = "";
            // Data is shown only when exactly one element is selected and it is named
            // "Oscilloscope"; any other selection leaves the text empty.
            if (Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1) {
                Elem elem = (Elem) Glob.circuit.getSelectedElements().get(0);
                if (elem != null && elem.getName() != null && elem.getName().equals("Oscilloscope")) {
                    Sub sub = elem.getSubOfName("Data");
                    if (sub != null && sub.getValue() != null)
                        s = sub.getValue().toString();
                }
            }
            viewText.setText(s);
        }
        else {
            // Catch-all branch for any type other than the three names above, including a missing
            // extra.
            actionBar.setTitle(getResources().getString(R.string.Output_data));
            createLayout();
            String t = readOutputData();

            if (t == null) {
                t = "";
            }
            viewText.setText(t);
        }

        // Set the actual layout.
        setContentView(mainFrame);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through Glob.setLocale so resource strings resolve in the app's
        // chosen language.
        super.attachBaseContext(Glob.setLocale(base));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a
                // new one, and finish removes this screen from the back stack.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /*
        Create and show the layout.
     */
    private void createLayout() {
        // Builds mainFrame > mainLayout > rl, where rl holds buttonLayout (copy and clear buttons)
        // at the top and scroller > hScroller > viewText below it. Each branch of onCreate calls
        // this before setting text, because viewText does not exist until then.
        viewText = new TextView(this);
        mainFrame = new FrameLayout(this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(frameParams);

        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        FrameLayout.LayoutParams linlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(linlayParams);
        mainFrame.addView(mainLayout);

        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(rl);

        // Layout comprising a copy button and cancel button, aligned to the left and right.
        TextView copyButton = new TextView(this);
        RelativeLayout.LayoutParams copyButParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        copyButParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        copyButParams.addRule(RelativeLayout.CENTER_VERTICAL);
        copyButParams.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(10), Glob.dp(0));
        copyButton.setLayoutParams(copyButParams);
        copyButton.setId(Glob.generateViewId());
        copyButton.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        copyButton.setBackgroundResource(R.drawable.mybutton);
        copyButton.setText(getResources().getString(R.string.Copy_to_clipboard));
        copyButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        copyButton.setTextColor(Color.parseColor("#ff822d31"));
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The text is read at click time, so after the log is cleared the copy gives an
                // empty string.
                ClipData clip = ClipData.newPlainText("Clip data", viewText.getText().toString());
                clipboard.setPrimaryClip(clip);
            }
        });

        ImageButton cancelButton = new ImageButton(this);
        cancelButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        cancelButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        cancelButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cancelButton.setBackground(Glob.makeColorSelector(Color.parseColor("#00000000"), Color.parseColor("#ff00ccff")));
        RelativeLayout.LayoutParams cancelButParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelButParams.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(2), Glob.dp(0));
        cancelButParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelButParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelButton.setLayoutParams(cancelButParams);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the app log can be cleared; for other types the button is hidden anyway,
                // and a click does nothing.
                if (type != null && type.equals("applog")) {
                    if (viewText != null)
                        viewText.setText("");

                    // Empty the log.txt file instead of deleting it.
                    File logfile = Glob.newInternalFile(ViewTextActivity.this, Glob.LOG_DIRECTORY, "log.txt");
                    // Opening a PrintWriter on an existing file truncates it, so writing nothing
                    // leaves an empty log.txt in place; if the file is missing, nothing is
                    // created.
                    if (logfile != null && logfile.exists()) {
                        try {
                            PrintWriter printWriter = new PrintWriter(logfile);
                            printWriter.print("");
                            printWriter.close();
                        } catch (FileNotFoundException e) {
                            // Error accessing file, do nothing.
                        }
                    }
                }
            }
        });

        // In case of application log, the cancel button is used to clear the log.
        if (type != null && type.equals("applog"))
            cancelButton.setVisibility(View.VISIBLE);
        else
            cancelButton.setVisibility(View.GONE);

        // The relativelayout holding the buttons, aligned to the top.
        RelativeLayout buttonLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams myparams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myparams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        myparams2.setMargins(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(10));
        buttonLayout.setLayoutParams(myparams2);
        // The generated id is needed by the scroller's BELOW rule, which places the text under the
        // buttons.
        buttonLayout.setId(Glob.generateViewId());
        buttonLayout.addView(copyButton);
        buttonLayout.addView(cancelButton);
        rl.addView(buttonLayout);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        scaleGestureDetector = new ScaleGestureDetector(this, new PinchToZoomGestureListener());
        pinchCounter = 0;

        // A single pointer is left to the scroll views; with more pointers the pinch is passed to the scale detector.
        viewText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() == 1)
                    return true;
                else {
                    // With two or more pointers, ACTION_DOWN and ACTION_MOVE stop the parent
                    // scroll views from intercepting, so the pinch reaches the scale detector
                    // instead of turning into a scroll; ACTION_UP hands touch handling back to the
                    // parents.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            scaleGestureDetector.onTouchEvent(event);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            scaleGestureDetector.onTouchEvent(event);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return true;
            }
        });

        // Starts at 15sp; after the first pinch step the size is set in pixels by the gesture
        // listener.
        viewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        viewText.setPadding(Glob.dp(8), Glob.dp(8), Glob.dp(8), Glob.dp(8));
        // Keeps a visible text area of five lines when the content is empty.
        viewText.setMinLines(5);
        viewText.setGravity(Gravity.TOP | Gravity.LEFT);
        viewText.setBackgroundColor(Color.TRANSPARENT); // Does the parent layout background.
        FrameLayout.LayoutParams myparams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewText.setLayoutParams(myparams3);

        // Vertical scrollview holding a horizontal scrollview with the text.
        final ScrollView scroller = new ScrollView(this);
        // The vertical scroller stretches from under buttonLayout to the bottom of rl.
        RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        svParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        svParams.addRule(RelativeLayout.BELOW, buttonLayout.getId());
        scroller.setLayoutParams(svParams);
        scroller.setBackgroundColor(Color.parseColor(textBackgroundColor));
        // Only the two log types jump to the end, where the latest entries are; output data opens
        // at the top.
        if (type != null && (type.equals("simulatorlog") || type.equals("applog"))) {
            // Scroll to the bottom of the scrollview. Make it asynchronous, as in: add this code to a queue, so when the contents has been drawn, it will run.
            scroller.post(new Runnable() {
                @Override
                public void run() {
                    scroller.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        final HorizontalScrollView hScroller = new HorizontalScrollView(this);
        FrameLayout.LayoutParams scParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        hScroller.setLayoutParams(svParams);
        hScroller.setBackgroundColor(Color.parseColor(textBackgroundColor));
        // The horizontal scroller wraps viewText so long lines extend sideways instead of
        // wrapping, while the outer ScrollView scrolls the rows.
        hScroller.addView(viewText);

        scroller.addView(hScroller);
        rl.addView(scroller);
    }


    /*
        Read the contents of the application log text file from internal storage.
     */
    public String readLog() {
        // Sizes a byte array to the file length, reads into it in one call and decodes it with the
        // platform default charset. Returns "" when the file does not exist and null when an
        // exception is caught.
        File logfile = Glob.newInternalFile(this, Glob.LOG_DIRECTORY, "log.txt");
        String s = "";
        if (logfile != null && logfile.exists()) {
            BufferedInputStream bufferedInputStream;
            int numberOfBytes = (int) logfile.length();
            byte[] bytes = new byte[numberOfBytes];
            try {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(logfile));
                bufferedInputStream.read(bytes, 0, numberOfBytes);
                bufferedInputStream.close();
            } catch (FileNotFoundException e) {		// Error reading the file.
                Glob.circuit.writeLog(TAG, "FileNotFoundException in readLog()");
                return null;
            } catch (IOException e) {
                Glob.circuit.writeLog(TAG, "IOException in readLog()");
                return null;
            }
            // A zero-length file gives an empty array here and so an empty string.
            s = new String(bytes, Charset.defaultCharset());
        }
        return s;
    }


    /*
        Read the output data.
     */
    public String readOutputData() {
        // Builds a comma-separated table: one header row of names and units, then one row per data
        // point. Returns "" when there are no output sub-elements or no parsed output data.
        List<Sub> subelms = Glob.circuit.getOutSubelements();
        String s = "";

        // Circuit has output data.
        if (subelms != null && Glob.circuit.getOutSubelements().size() != 0 && Glob.pdataOut != null) {
            // The first row shows all the names.
            // Format X-axis [Unit], Y-axis [Unit], ...
            s = Glob.pdataOut.varNames[0] + " [" + Glob.pdataOut.varUnits[0] + "]";       // X-variable first.

            String sub1 = "";   // Will hold 2nd, 3rd etc name + units.
            // The list is copied once and reused for both the header and the data rows, so both
            // loops walk the same sub-elements in the same order.
            List<Sub> subelements = new ArrayList<>(Glob.circuit.getOutSubelements());

            for (Sub sub : subelements) {
                int index = sub.getColumn();
                // Append to the name.
                String kind = "";
                // "-real" is added only when the raw data is complex; the Imag, Mag and Phase
                // suffixes are added whatever the read flags are.
                if (sub.getNumType().toString().equals("Real") && Glob.rawReadFlags == Glob.COMPLEX)
                    kind = "-real";
                else if (sub.getNumType().toString().equals("Imag"))
                    kind = "-imag";
                else if (sub.getNumType().toString().equals("Mag"))
                    kind = "-magn";
                else if (sub.getNumType().toString().equals("Phase"))
                    kind = "-phase";
                // Currents are labelled by the node number of the sub's first pin, whose number is
                // 1-based, hence the minus one. Other columns take their name from varNames at the
                // sub's column.
                sub1 = sub.isCurrent() ?
                        String.format(Locale.ROOT, "I(%d)%s ", sub.getElem().getPinArray()[sub.getPin1Number() - 1].getNodeNr(), kind) :
                        String.format("%s%s ", Glob.pdataOut.varNames[index], kind);
                // Phase columns show a degree sign instead of the column's unit.
                sub1 += " [" + (sub.isPhase() ? "\u00b0" : Glob.pdataOut.varUnits[index]) + "]";

                s += ", " + sub1;
            } // For loop over all subelements.
            s += "\n";

            // Now loop over all datapoints, and append for each subelement. Start from the column belonging to that subelement.
            // Ignore the last data point.
            for (int i = 0; i < Glob.pdataOut.pointCount - 1; i++) {
                // Each row starts with the raw X value from column 0 of the data array.
                s += String.valueOf(Glob.pdataOut.data[0][i]);

                for (Sub sub : subelements) {
                    int index = sub.getColumn();
                    // Each cell comes from the circuit's displayed array for that sub and column,
                    // so the values match what the circuit displays for that sub rather than the
                    // raw column.
                    s += ", " + String.valueOf(Glob.circuit.getDisplayedArray(sub, Glob.pdataOut, index)[i]);
                }
                s += "\n";
            } // For all data points.
        }
        return s;
    }


    /**
     * An inner class that changes the outer activity's viewText size and shares its pinchCounter.
     */
    public class PinchToZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener  {

        // Check the zoom level. If > 1, zoom in, if < 1 zoom out.
        // Only react every 5 events.
        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
            pinchCounter++;
            // Calls one to four return without resizing; the fifth resets the counter and applies
            // one step.
            if (pinchCounter < 5)
                return true;
            pinchCounter = 0;

            // getTextSize returns pixels, which is why the new size is set with COMPLEX_UNIT_PX.
            // Each step adds or removes 2 px: for example, 40 px with a scale factor of 1.03
            // becomes 42 px, and a factor of exactly 1 leaves the size unchanged.
            float oldsize = viewText.getTextSize();
            float scale = detector.getScaleFactor();
            int scalediff = 0;

            if (scale > 1)
                scalediff = 2;
            else if (scale < 1)
                scalediff = -2;
            float newsize = oldsize + scalediff;
            viewText.setTextSize( TypedValue.COMPLEX_UNIT_PX, newsize );
            return true;
        }
    } // End of class PinchToZoomGestureListener()

} // End of class ViewTextActivity
