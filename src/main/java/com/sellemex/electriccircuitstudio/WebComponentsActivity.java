/*
 * Lets the user browse a remote catalogue of components, shown as a scrolling list of thumbnails
 * and titles that can be filtered by a search text, and downloads the tapped component file before
 * returning its name to the caller. onCreate builds the views and calls initialLoad, which fetches
 * a small status file; DownloadTask.onPostExecute compares it with the cached date to either reuse
 * the local list file or download it again, then processingList parses it into allDirectories and
 * allDates. showFiles creates a fresh list view, and addAddresses with addFiles cuts the next
 * batch of entries and starts a DownloadTask for their thumbnail and title files. When that task
 * ends, addItems appends the matching titles to the adapter's lists, and more batches follow until
 * enough rows are added or the list runs out. The loadFile field is the shared step marker that
 * tells onPostExecute which download just finished, so every step sets it before starting a task.
 */
package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Silences warnings for the deprecated platform calls used here, such as AsyncTask,
 * PreferenceManager, getDefaultDisplay and the two-argument setTextAppearance.
 */
@SuppressWarnings("deprecation")
public class WebComponentsActivity extends FragmentActivity {

    private static final String TAG = "WebComponentsActivity";

    /**
     * Holds "Dark" or "Light" as chosen in onCreate; DownloadTask.onPreExecute reads it to pick
     * the matching pause icon for the search button.
     */
    private String appThemeString;
    /**
     * Chosen per theme in onCreate; the first two build the clear button's pressed selector and
     * editBoxColor fills the search box, while the search button uses its own fixed colour.
     */
    private String buttonColor, buttonPressedColor, editBoxColor;

    /**
     * Filter text for the current search; null or whitespace means every list entry is shown,
     * which is how showFiles(null) lists everything once the list is loaded.
     */
    private String searchString = "";
    /**
     * Entry name plus ".elst" of the tapped row, handed back to the caller under "component_name".
     */
    private String tappedComponentFilename = "";

    /**
     * Set true by addItems when it appends at least one row, so callers only call
     * notifyDataSetChanged when rows were really added.
     */
    private boolean dataChanged;

    /**
     * Parallel lists: index i of values is the title shown for the entry whose name is at index i
     * of directories; both are shared with the adapter.
     */
    private List<Spanned> values;
    private List<String> directories;

    private ListView myListView;

    private ProgressBar progressBar;
    private LinearLayout mainLayout;
    private RelativeLayout searchLayout;
    private FrameLayout mainFrame;

    private ArrayAdapter<Spanned> adapter;

    /**
     * Parallel arrays describing the current DownloadTask batch: for index j, the URL to fetch,
     * the local path to write and the date recorded in that file's ".status" marker.
     */
    private String[] addresses, downloadedFiles, dates;

    /**
     * One-element URL and local path arrays used only by DownloadTaskForTappedCircuit.
     */
    private String[] addressesTapped, downloadedFilesTapped;

    /**
     * Current batch of at most increment entry names and their dates, cut from the full list by
     * addFiles; startIndex walks through it.
     */
    private String[] files, datesArray;
    /**
     * Full parsed list, one entry per valid "name|date" line; startDirectoryIndex walks through it
     * batch by batch.
     */
    private String[] allDirectories, allDates;

    /**
     * Contents of the local status file before the fresh one is downloaded, or "-1" when there was
     * none or it was empty.
     */
    private String oldDate;

    /**
     * Rows added since the fill started; batches keep being fetched until this reaches increment
     * or the fill is stopped.
     */
    private int addedItemsCount = 0;

    /**
     * searching is true while a batch is fetched or processed, which keeps onScroll from starting
     * another one and turns the search button into a stop button; stopSearching is that stop
     * request.
     */
    private boolean searching, stopSearching;
    private ImageButton searchButton;

    /**
     * Step marker, one of the PICK_ codes below; its start value 3 is the same as PICK_CIRCUITS.
     */
    private int loadFile = 3;
    private String MAIN_FILENAME;
    private String MAIN_FILENAME_STATUS;

    /**
     * Folder under getFilesDir() that holds the list, status, thumbnail and title files together
     * with their ".status" markers.
     */
    private String TEMP_DOWNLOADS = "/Downloads/Components";
    /**
     * Base URL as returned by Glob.webAddress; entry names and suffixes are appended to it
     * directly, so it has to end with a slash.
     */
    private String HTTP_ROOT = Glob.webAddress("https://downloads.example/components/");
    /**
     * Suffixes appended to each entry name to get its thumbnail and title files, both remotely and
     * locally.
     */
    private String SCREENSHOT_FILENAME = ".jpg";
    private String TITLE_FILENAME = ".txt";

    /**
     * Step codes for loadFile: the list file itself, the list's status file, a batch of thumbnails
     * and titles, and the tapped component.
     */
    private int PICK_MAIN_LIST = 1;
    private int PICK_LIST_STATUS = 2;
    private int PICK_CIRCUITS = 3;
    private int PICK_TAPPED_CIRCUIT = 4;

    /**
     * startIndex is the next position in files still to be handed to addItems; startDirectoryIndex
     * is the next position in allDirectories still to be cut into a batch.
     */
    private int startIndex, startDirectoryIndex;
    /**
     * Batch size and the number of rows one fill tries to add; onCreate recomputes it into the
     * range 10 to 20.
     */
    private int increment = 10;
    /**
     * Side length in pixels of the square each thumbnail is scaled to in the adapter.
     */
    private int imageWidth = 300;

    /**
     * Read before each file in DownloadTask's loop; downloadCircuit sets it so a running batch
     * stops once a row has been tapped.
     */
    private boolean stopDownloading = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    //*********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // If there is no circuit main activity is reloaded

        if (Glob.circuit == null) {
            // With no circuit loaded, some Glob flags are set, MainActivity is brought back with
            // CLEAR_TOP and this activity finishes before any layout is built.
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
            return;
        }

        // Color preferences

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme is chosen before super.onCreate so that the chosen style applies to the window
        // and action bar that are created afterwards.
        if (sharedPrefs.getString("App theme", "Light").equals("Dark")) {
            buttonColor = "#00000000";
            buttonPressedColor = "#ff00ccff";
            editBoxColor = "#ff888888";
            appThemeString = "Dark";
            this.setTheme(R.style.DarkTheme);
        } else {
            buttonColor = "#00000000";
            buttonPressedColor = "#ff00ccff";
            editBoxColor = "#ffffffff";
            appThemeString = "Light";
            this.setTheme(R.style.MainTheme);
        }

        super.onCreate(savedInstanceState);

        // Set up the action bar

        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setTitle(getResources().getString(R.string.Load_Web_Component));

        // Obtain the FirebaseAnalytics instance

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Layout (for this section)

        createLayout();

        // createLayout must already have run, because mainFrame is built there.
        setContentView(mainFrame);

        // Get display dimension information

        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The longer screen side sets the batch size, so that a batch can fill a tall screen.
        int maxDim = Math.max(metrics.widthPixels, metrics.heightPixels);

        // One batch per roughly 300 pixels of screen plus one, kept within 10 to 20; for example
        // 1920 gives ceil(6.4)+1 = 8, raised to 10, while 3200 gives 11+1 = 12.
        increment = Math.min(Math.max(((int) Math.ceil(maxDim / 300.0f) + 1), 10), 20);

        // Calculate scaled image width from the display width

        if (metrics.widthPixels > 1) {
            // A third of the width kept within 150 to 500; for example 1080 gives 360, 300 gives
            // 100 which is raised to 150, and 1600 gives 534 which is cut to 500.
            imageWidth = (int) Math.ceil(metrics.widthPixels / 3.0f);
            imageWidth = Math.max(150, imageWidth);
            imageWidth = Math.min(500, imageWidth);
        } else {
            // Fallback for an unusable width reading of 1 pixel or less.
            imageWidth = 300;
        }

        // *** Load the web components list to start things off

        // If the directory is not writeable an error is generated

        if (!Glob.internalDirectoryIsWriteable(this, TEMP_DOWNLOADS)) {

            // The activity stays open with only the search row and no list, since no download is
            // started.
            if (Glob.circuit != null)
                Glob.circuit.writeLog(TAG, "Error accessing internal directory in " + TAG);

            Toast.makeText(this, getResources().getString(R.string.Error_deleting_temp),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // Cleared so that the batch loop in DownloadTask is allowed to run.
        stopDownloading = false;

        // The process toggles between initialLoad(), processingList, addFiles(),
        // addAddresses(), addItems(), downloadCircuit()

        initialLoad();
    }

    //*********************************************************************************************
    // Apply the chosen locale

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through Glob.setLocale, so that resources resolve in the locale
        // chosen for the app.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    //*********************************************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow brings MainActivity forward with REORDER_TO_FRONT, which reuses a running
        // instance, and then finishes this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //*********************************************************************************************
    // Load the list file from the server

    private void initialLoad() {

        // The list file and its companion status file, which is named with the list file name plus
        // ".status".
        MAIN_FILENAME = "listcomponents.txt";
        MAIN_FILENAME_STATUS = MAIN_FILENAME + ".status";

        String localStatusFile = getFilesDir().getPath() +
                TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS;

        File status = new File(localStatusFile);

        // "-1" marks that no earlier date is known; onPostExecute never reuses the local list in
        // that case.
        oldDate = "-1";

        if (status.exists()) {

            // Read date of list when it was last retrieved

            oldDate = Glob.getStringFromFile(localStatusFile).trim();

            // An empty status file counts the same as a missing one.
            if (oldDate.equals(""))
                oldDate = "-1";
        }

        // One-file batch: the remote status file is written over the local one at the same path,
        // so afterwards the file holds the new date while oldDate still holds the previous one;
        // dates[0] is not checked in this step, because marker skipping applies only to
        // PICK_CIRCUITS.
        loadFile = PICK_LIST_STATUS;
        addresses = new String[1];
        addresses[0] = HTTP_ROOT + MAIN_FILENAME_STATUS;
        downloadedFiles = new String[1];
        downloadedFiles[0] = localStatusFile;
        dates = new String[1];
        dates[0] = "0";

        // The "nothing" argument is not read by doInBackground, which takes everything from the
        // fields set above.
        new DownloadTask(this).execute("nothing");
    }

    //*********************************************************************************************
    // Called by onCreate()

    private void createLayout() {

        // Local variable

        final EditText editText = new EditText(this);
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLarge);

        // The displayed contents

        mainFrame = new FrameLayout(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mainFrame.setLayoutParams(params);

        // View tree: mainFrame stacks mainLayout (search row, separator line, list) under the
        // progress bar overlay and the optional tip, which are added later and so are drawn on
        // top.
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));

        FrameLayout.LayoutParams paramsMain = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mainLayout.setLayoutParams(paramsMain);

        mainFrame.addView(mainLayout);

        // Search button

        searchButton = new ImageButton(this);

        searchButton.setImageResource(R.drawable.ic_menu_search);

        searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The search button always uses a fixed colour selector, unlike the clear button whose
        // colours follow the theme.
        searchButton.setBackground(Glob.makeSelector(Color.parseColor("#ff00ccff")));

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params1.setMargins(0, 0, 5, 0);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);

        searchButton.setLayoutParams(params1);

        // Ids are needed because the search box is placed between the two buttons by RIGHT_OF and
        // LEFT_OF rules.
        searchButton.setId(Glob.generateViewId());

        searching = false;

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The list itself is still loading, and loadFile must keep its step until then.
                if (loadFile == PICK_LIST_STATUS || loadFile == PICK_MAIN_LIST)
                    return;

                // When idle, the old list view and adapter are discarded and showFiles builds new
                // ones filtered by the typed text; while a fill is running the same button, then
                // showing a pause icon, only asks the fill to stop after its current batch.
                if (!searching) {

                    mainLayout.removeView(myListView);

                    myListView = null;
                    adapter = null;

                    showFiles(editText.getText().toString());

                    // Only non-blank searches are logged to analytics, under the fixed item id 800
                    // with the typed text in the item name.
                    if (!editText.getText().toString().matches("\\s*")) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + 800);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
                                "SearchComponent: " + editText.getText().toString());
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "" +
                                "Search Web Component");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    }

                } else
                    stopSearching = true;
            }
        });

        // Clear search button

        ImageButton clearButton = new ImageButton(this);

        clearButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        clearButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        clearButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        clearButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));

        RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        clearParams.setMargins(0, 0, 0, 0);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearParams.addRule(RelativeLayout.CENTER_VERTICAL);

        clearButton.setLayoutParams(clearParams);

        clearButton.setId(Glob.generateViewId());

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only empties the box; the shown list stays until the search button is pressed
                // again.
                editText.setText("");
            }
        });

        // Search editText

        editText.setText("");

        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);

        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);

        GradientDrawable drawableEditText = new GradientDrawable();
        drawableEditText.setCornerRadius(Glob.dp(5));
        drawableEditText.setStroke(Glob.dp(1), 0xFFdddddd);
        drawableEditText.setColor(Color.parseColor(editBoxColor));
        editText.setBackground(drawableEditText);

        editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // With both rules the search box stretches across the space left between the search and
        // clear buttons.
        params2.addRule(RelativeLayout.LEFT_OF, clearButton.getId());
        params2.addRule(RelativeLayout.RIGHT_OF, searchButton.getId());
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        params2.setMargins(Glob.dp(10), Glob.dp(0), Glob.dp(10), Glob.dp(0));

        editText.setLayoutParams(params2);

        // Layout for all three buttons (done this way to add a line separately under it)

        searchLayout = new RelativeLayout(this);

        searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));

        LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        searchLayout.setLayoutParams(searchLayoutParams);
        searchLayout.addView(searchButton);
        searchLayout.addView(editText);
        searchLayout.addView(clearButton);

        mainLayout.addView(searchLayout);

        // Add the line

        View line = new View(this);
        line.setBackgroundColor(Color.argb(255, 200, 200, 200));
        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2));
        line.setLayoutParams(paramsLine);
        mainLayout.addView(line);

        // Keeps the soft keyboard hidden when the screen opens, until the user taps the search
        // box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                Glob.dp(100),
                Glob.dp(100));
        // Centred in a full-width row placed 150dp below the top of mainFrame, above the list.
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar.setLayoutParams(progressBarParams);

        RelativeLayout progressBarLayout = new RelativeLayout(this);

        FrameLayout.LayoutParams paramsProgress = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsProgress.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        paramsProgress.setMargins(0, Glob.dp(150), 0, 0);

        progressBarLayout.setLayoutParams(paramsProgress);

        progressBarLayout.addView(progressBar);

        mainFrame.addView(progressBarLayout);

        // Show tips

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPrefs.edit();

        // The tip shows until the user taps it; the tap stores "no" under the same key, so it does
        // not appear again.
        final String activeTips = sharedPrefs.getString("Active web components tips", "yes");

        if (activeTips != null && activeTips.equals("yes")) {

            // The final definition here is needed to reference the
            // hide view in the onClick() below.

            final TextView hide = new TextView(this);

            hide.setText(Html.fromHtml("<b>" + getResources().getString(R.string.Tips) +
                    ":</b> " +
                    getResources().getString(R.string.The_chosen_component_is_loaded_into_a_new_circuit) +
                    "<br><br><b><font color=\"#1C99E0\">" +
                    getResources().getString(R.string.Hide) + "</font></b>"));

            hide.setTextAppearance(this, android.R.style.TextAppearance_Medium);

            hide.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
            hide.setBackgroundResource(R.drawable.frametips);

            FrameLayout.LayoutParams hideParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            hideParams.gravity = Gravity.CENTER;
            hideParams.setMargins(Glob.dp(10), Glob.dp(5), Glob.dp(10), Glob.dp(5));

            hide.setLayoutParams(hideParams);

            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide.setVisibility(View.INVISIBLE);
                    editor.putString("Active web components tips", "no");
                    // commit writes synchronously, so the choice is saved before the tap handler
                    // returns.
                    editor.commit();
                }
            });

            // Added last, so it is drawn centred above the list and the progress bar.
            mainFrame.addView(hide);
        }
    }

    //*********************************************************************************************
    // Called when the search button is pressed or when the list has been loaded

    private void showFiles(String input) {

        // Resets every paging field, so a new search always starts again from the first entry of
        // the full list.
        loadFile = PICK_CIRCUITS;
        searching = true;
        searchString = input;

        startIndex = 0;
        startDirectoryIndex = 0;

        addedItemsCount = 0;
        stopSearching = false;

        // New lists are created for the new adapter; the old ones are dropped together with the
        // old list view.
        values = new ArrayList<>();
        directories = new ArrayList<>();

        files = null;
        datesArray = null;

        myListView = new ListView(this);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        myListView.setLayoutParams(listParams);
        myListView.setDivider(new ColorDrawable(0xFF878787));
        myListView.setDividerHeight(1);

        mainLayout.addView(myListView);

        // The adapter works on these same list objects, so addItems appends to them directly and
        // notifyDataSetChanged shows the new rows.
        adapter = new CustomListViewAdapter(this, values, directories);
        myListView.setAdapter(adapter);

        // Automatically refill the list

        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Runs when the last row is visible; with an empty list it returns at once, so the
                // first rows always come from the addAddresses call at the end of showFiles, not
                // from scrolling.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {

                    if (totalItemCount == 0)
                        return;

                    // A new batch is only requested when no fill is running.
                    if (!searching)
                        addAddresses();

                    if (dataChanged)
                        adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Define the onClick routine

        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position matches an index in directories, because addItems always appends to
                // values and directories together.
                WebComponentsActivity.this.downloadCircuit(position);
            }
        });

        // Select the circuit file names from the list and store in the values list

        dataChanged = false;

        // Starts the first batch; its rows arrive asynchronously in DownloadTask.onPostExecute.
        addAddresses();
    }

    //*********************************************************************************************
    // Called from showFiles(), onScroll() and onPostExecute()

    public boolean addAddresses() {

        // The activity is marked busy before any exit, and each early exit below clears the flag
        // again.
        searching = true;
        dataChanged = false;

        // Makes onPostExecute handle the coming download as a batch of thumbnails and titles.
        loadFile = PICK_CIRCUITS;

        int start = startIndex;

        // Every entry has been cut into batches, so no task starts and true tells the caller that
        // the list is exhausted.
        if (allDirectories == null || startDirectoryIndex >= allDirectories.length) {
            searching = false;
            return true;
        }

        // Initialize the arrays if necessary

        if (files == null || start >= files.length) {

            if (!addFiles()) {
                searching = false;
                return false;
            }

            // The new batch is read from its first entry.
            startIndex = 0;
            start = 0;
        }

        int max = files.length;

        // Two downloads per entry, with the thumbnail at an even index and the title at the next
        // odd one, both carrying the entry's date; for example entries "a","b" give a.jpg, a.txt,
        // b.jpg, b.txt.
        addresses = new String[max * 2];
        downloadedFiles = new String[max * 2];
        dates = new String[max * 2];

        int add = 0;

        for (int i = start; i < max; i++) {
            addresses[add] = HTTP_ROOT + files[i] + SCREENSHOT_FILENAME;
            add++;
            addresses[add] = HTTP_ROOT + files[i] + TITLE_FILENAME;
            dates[add - 1] = datesArray[i];
            dates[add] = datesArray[i];
            add++;
            downloadedFiles[add - 2] = getFilesDir().getPath() + TEMP_DOWNLOADS +
                    "/" + files[i] + SCREENSHOT_FILENAME;
            downloadedFiles[add - 1] = getFilesDir().getPath() + TEMP_DOWNLOADS +
                    "/" + files[i] + TITLE_FILENAME;
        }

        // The rows are added later, by addItems in onPostExecute, once this batch is on disk.
        new DownloadTask(this).execute("nothing");

        return false;
    }

    //*********************************************************************************************
    // Called by onPostExecute

    public boolean addItems() {

        // Without a batch the fill is ended: stopSearching makes onPostExecute reset its state
        // instead of fetching more.
        if (files == null) {
            dataChanged = false;
            stopSearching = true;
            return true;
        }

        // Reads each entry's downloaded title file from local storage, including ones skipped as
        // unchanged by DownloadTask.
        for (int i = startIndex; i < files.length; i++) {

            String filename = files[i];

            String linefromfile = Glob.getStringFromFile(getFilesDir().getPath() + TEMP_DOWNLOADS +
                    "/" + filename + TITLE_FILENAME).trim();

            // With no filter every entry is added; otherwise the raw title text, tags included,
            // must contain the search text ignoring case; for example "res" matches
            // "<b>Resistor</b>".
            if (searchString == null || searchString.matches("\\s*") ||
                searchingString(linefromfile) != null) {

                dataChanged = true;

                // The title is stored as parsed HTML, so markup in the title file shows as
                // formatting in the row.
                values.add(Html.fromHtml(linefromfile));
                directories.add(filename);

                addedItemsCount++;
            }

            // Advances for every entry, matched or not, so that addAddresses then sees the whole
            // batch as done.
            startIndex++;
        }

        searching = false;

        return false;
    }

    //*********************************************************************************************
    // Called by addAddresses()

    public boolean addFiles() {

        // Nothing is left to cut, so the caller gets false and starts no download.
        if (allDirectories == null || startDirectoryIndex >= allDirectories.length)
            return false;

        List<String> list = new ArrayList<>();
        List<String> dateList = new ArrayList<>();

        // Takes at least one entry and then up to increment entries; with 25 entries and increment
        // 10 the batches hold 10, 10 and 5 entries while startDirectoryIndex goes 0, 10, 20, 25.
        do {
            list.add(allDirectories[startDirectoryIndex]);
            dateList.add(allDates[startDirectoryIndex]);
            startDirectoryIndex++;
        } while (startDirectoryIndex < allDirectories.length && list.size() < increment);

        files = new String[list.size()];
        files = list.toArray(files);

        datesArray = new String[list.size()];
        datesArray = dateList.toArray(datesArray);

        if (files == null || files.length < 1)
            return false;

        return true;
    }

    //*********************************************************************************************
    // Search for a non-empty string in line, return null if not

    public String searchingString(String line) {

        // A blank search matches nothing here; addItems handles the blank case itself before
        // calling this.
        if (searchString == null || searchString.trim().length() == 0)
            return null;

        // Pattern.quote makes the text match literally, so characters such as "." or "(" stand for
        // themselves, and (?i) ignores case.
        Pattern pattern = Pattern.compile("(?i)(" + Pattern.quote(searchString) + ")");

        // "found" is only a non-null marker, and callers test it against null alone.
        if (pattern.matcher(line).find())
            return "found";

        return null;
    }

    //*********************************************************************************************
    // Called by onItemClick method

    private void downloadCircuit(int arrayIndex) {

        // The folder for the tapped component is checked, deleted and created again, so it holds
        // nothing but the new file.
        if (!Glob.internalDirectoryIsWriteable(this, Glob.TEMP_FOR_WEB_CIRCUIT)) {
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        File dir = new File(this.getFilesDir(), Glob.TEMP_FOR_WEB_CIRCUIT);

        if (!Glob.deleteDirectoryRecursively(dir)) {
            Toast.makeText(this, getResources().getString(R.string.Error_deleting_internal_directory),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // mkdirs returns false whenever it did not create the folder, so the download is abandoned
        // in that case.
        if (!dir.mkdirs()) {
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // DownloadTask.onPostExecute has no branch for this code, so a batch task ending after the
        // tap only resets the progress bar and the search icon.
        loadFile = PICK_TAPPED_CIRCUIT;

        addressesTapped = new String[1];
        // The component file is named with the entry name plus ".elst", in the same remote folder
        // as the thumbnails and titles.
        addressesTapped[0] = HTTP_ROOT + directories.get(arrayIndex) + ".elst";
        downloadedFilesTapped = new String[1];

        String filename = directories.get(arrayIndex) + ".elst";
        downloadedFilesTapped[0] = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT + "/" + filename;

        tappedComponentFilename = filename;

        // Stops a running batch download at its next file, so it does not compete with this
        // download.
        stopDownloading = true;

        // The filename argument is not read by doInBackground, which uses addressesTapped and
        // downloadedFilesTapped.
        new DownloadTaskForTappedCircuit(this).execute(filename);

        return;
    }

    //*********************************************************************************************
    // Download routine for the component the user taps; downloaded into
    // Glob.TEMP_FOR_WEB_CIRCUIT

    private class DownloadTaskForTappedCircuit extends AsyncTask<String, Integer, String> {

        private Context context;

        public DownloadTaskForTappedCircuit(Context context) {
            this.context = context;
        }

        // The doInBackground(String... params) in
        // the parent class MUST be overridden in the derived classes

        @Override
        protected String doInBackground(String... sUrl) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            // Returning a non-null message marks the download as failed in onPostExecute.
            if (addressesTapped == null || addressesTapped.length < 1 ||
                    downloadedFilesTapped == null || downloadedFilesTapped.length < 1)
                return "Empty address or file";

            for (int j = 0; j < addressesTapped.length; j++) {

                try {

                    URL url = new URL(addressesTapped[j]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();

                    connection.getContentLength();

                    input = connection.getInputStream();

                    // Writes over any file already at that path.
                    output = new FileOutputStream(downloadedFilesTapped[j]);

                    byte data[] = new byte[4096];

                    int count;

                    // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                    // stream.
                    while ((count = input.read(data)) != -1) {

                        output.write(data, 0, count);
                    }

                } catch (Exception e) {
                    // Any failure, from a bad URL to a write error, becomes the message that
                    // onPostExecute treats as a failure.
                    return e.toString();
                } finally {
                    // Runs on every exit, early returns included, closing the streams and dropping
                    // the connection.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }

            // null is the success result.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the download and shows the spinner for its whole
            // length.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.INVISIBLE);

            // The caller receives the downloaded file name under "component_name" with RESULT_OK
            // when the download succeeded, and the activity ends.
            Intent intent = new Intent();
            intent.putExtra("component_name", tappedComponentFilename);
            // On failure no result is set, so the caller gets the default RESULT_CANCELED; the
            // activity finishes in both cases.
            if (result == null) setResult(Activity.RESULT_OK, intent);

            finish();

            return;
        }
    }

    //*********************************************************************************************

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        // The doInBackground(String... params) in
        // the parent class MUST be overridden in the derived classes

        @Override
        protected String doInBackground(String... sUrl) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            if (addresses == null || addresses.length < 1 ||
                    downloadedFiles == null || downloadedFiles.length < 1)
                return "Empty address or file";

            for (int j = 0; j < addresses.length; j++) {

                // Checked before each file, so a tap in the list ends the batch after the file
                // that is being copied.
                if (stopDownloading)
                    break;

                // Per-file marker next to the download holding the date of the copy on disk.
                File statusFile = new File(downloadedFiles[j] + ".status");

                // In the batch step a file is skipped when its marker already holds the entry's
                // date from the list, so unchanged thumbnails and titles are not fetched again.
                if (loadFile == PICK_CIRCUITS) {
                    if (statusFile.exists()) {
                        String oldstartdate = Glob.getStringFromFile(downloadedFiles[j] +
                                ".status").trim();
                        if (oldstartdate.equals(dates[j]))
                            continue;
                    }
                }

                try {

                    URL url = new URL(addresses[j]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A single missing circuit file is skipped so the rest of the batch loads.
                        if (loadFile == PICK_CIRCUITS)
                            continue;
                        // For the status and list steps any non-200 reply aborts the task with
                        // this message, while in the batch step the continue above still runs the
                        // finally block, which disconnects.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    connection.getContentLength();

                    input = connection.getInputStream();

                    output = new FileOutputStream(downloadedFiles[j]);

                    byte data[] = new byte[4096];

                    int count;

                    while ((count = input.read(data)) != -1) {

                        output.write(data, 0, count);
                    }

                    // The marker is written only after the whole body has been copied, so a file
                    // whose copy failed is fetched again next time.
                    if (loadFile == PICK_CIRCUITS) {

                        try {
                            if (statusFile.exists())
                                statusFile.delete();

                            statusFile.createNewFile();

                            FileOutputStream outputStatusFile =
                                    new FileOutputStream(statusFile);

                            OutputStreamWriter myOutWriter =
                                    new OutputStreamWriter(outputStatusFile);

                            myOutWriter.append(dates[j]);

                            myOutWriter.close();

                            outputStatusFile.flush();

                            outputStatusFile.close();
                        } catch (IOException e) {
                            // A marker that cannot be written only means the file is downloaded
                            // again later; the batch goes on.
                            continue;
                        }
                    }

                } catch (Exception e) {
                    // Other failures end the whole batch, and the remaining files are not fetched.
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }

            // null is the success result, also when files were skipped.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The pause icon shows that the search button now stops the fill instead of starting a
            // search.
            progressBar.setVisibility(View.VISIBLE);

            if (appThemeString != null && appThemeString.equals("Dark"))
                searchButton.setImageResource(R.drawable.ic_media_pause_black);
            else
                searchButton.setImageResource(R.drawable.ic_media_pause);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.INVISIBLE);

            searchButton.setImageResource(R.drawable.ic_menu_search);

            // Branches on the step that has just finished; each branch sets loadFile before
            // starting the next step.
            if (loadFile == PICK_LIST_STATUS) {

                // The downloaded status file and the local list file

                String localStatusFile = getFilesDir().getPath() +
                        TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS;

                File status = new File(localStatusFile);

                String localMainFile = getFilesDir().getPath() +
                        TEMP_DOWNLOADS + "/" + MAIN_FILENAME;

                File readListFromLocal = new File(localMainFile);

                // The local list is processed as long as it exists and the
                // downloaded status date matches the old date. Otherwise,
                // the list needs to be downloaded again.

                if (result == null && status.exists() && !oldDate.equals("-1") &&
                        ((Glob.getStringFromFile(localStatusFile).trim()).equals(oldDate)) &&
                        readListFromLocal.exists() && readListFromLocal.length() > 100) {

                    // Reached only when the status download succeeded, an earlier date existed,
                    // the new status equals it and the local list is over 100 bytes; the list is
                    // then parsed without being downloaded again.
                    loadFile = PICK_CIRCUITS;

                    if (processingList())
                        showFiles(null);
                    else
                        Toast.makeText(context, context.getResources().
                                getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show();

                    return;
                }

                // Otherwise the list itself is fetched; the local status file already holds the
                // new date, which the next start compares against.
                loadFile = PICK_MAIN_LIST;
                addresses = new String[1];
                addresses[0] = HTTP_ROOT + MAIN_FILENAME;
                downloadedFiles = new String[1];
                downloadedFiles[0] = getFilesDir().getPath() +
                        TEMP_DOWNLOADS + "/" + MAIN_FILENAME;
                dates = new String[1];
                dates[0] = "0";

                // The chained task comes back here in the PICK_MAIN_LIST branch.
                new DownloadTask(context).execute("nothing");

                return;

            } else if (loadFile == PICK_MAIN_LIST) {

                // Main list has been downloaded

                loadFile = PICK_CIRCUITS;

                if (result != null) {
                    // The new status date must not mark an old or partial list as current.
                    new File(getFilesDir().getPath() + TEMP_DOWNLOADS + "/" +
                            MAIN_FILENAME_STATUS).delete();
                    // No list view is built in this case, and the search button does nothing until
                    // the list has loaded.
                    Toast.makeText(context,
                            context.getResources().getString(R.string.Error_downloading_list),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // A parse failure leaves allDirectories null, so a later search finds nothing to
                // load.
                if (processingList())
                    showFiles(null);
                else
                    Toast.makeText(context,
                            context.getResources().getString(R.string.Error_processing_list),
                            Toast.LENGTH_SHORT).show();

                return;

            } else if (loadFile == PICK_CIRCUITS) {

                // Result files have been downloaded

                if (result == null) {

                    // Cleared so that it reflects only the rows this addItems call appends.
                    dataChanged = false;

                    addItems();

                    if (dataChanged)
                        adapter.notifyDataSetChanged();

                    // Fetches more batches until increment rows were added or the fill was
                    // stopped; with increment 10 and 3 matches per batch, batches continue until
                    // the fourth gives 12, or until addAddresses finds the list exhausted.
                    if (addedItemsCount < increment && !stopSearching) {
                        dataChanged = false;
                        addAddresses();
                    } else {
                        // Reset, so that the next fill started by scrolling again aims for
                        // increment new rows.
                        addedItemsCount = 0;
                        stopSearching = false;
                        searching = false;
                    }

                } else {
                    if (Glob.circuit != null)
                        Glob.circuit.writeLog(TAG, "Error loading circuits" +
                                " in onPostExecute()");
                    // startIndex was not advanced, so the next scroll to the end rebuilds and
                    // retries the same batch.
                    searching = false;
                }
            }

            return;
        }

        private boolean processingList() {

            // Cleared first, so after an exception both stay null and addAddresses loads nothing.
            allDirectories = null;
            allDates = null;

            List<String> list = new ArrayList<>();
            List<String> dateList = new ArrayList<>();

            String originalLine = "";
            String currentLine = "";
            boolean failed = false;

            String localMainFile = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME;

            try {
                File readListFromLocal = new File(localMainFile);
                FileInputStream fis = new FileInputStream(readListFromLocal);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                while ((currentLine = reader.readLine()) != null) {

                    // Each line should read "name|date"; for example "amp01|7" gives "amp01" and
                    // "7", while an empty line, "a|" (split drops trailing empty parts) or "a|b|c"
                    // is skipped.
                    String[] subline = currentLine.split("\\|");

                    if (subline.length == 2) {
                        list.add(subline[0].trim());
                        dateList.add(subline[1].trim());
                    } else {
                        originalLine = currentLine;
                        failed = true;
                    }
                }

                // Bad lines do not fail the parse; only the last one seen is written to the log.
                if (failed) {
                    if (Glob.circuit != null)
                        Glob.circuit.writeLog(TAG, "Error loading of " + originalLine +
                                " in processingList()");
                }

                allDirectories = new String[list.size()];
                allDirectories = list.toArray(allDirectories);

                allDates = new String[dateList.size()];
                allDates = dateList.toArray(allDates);

                reader.close();
                fis.close();

            } catch (Exception e) {
                if (Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "Exception in processingList()");
                // false makes the callers show the processing error instead of a list.
                return false;
            }

            return true;
        }
    }

    //*********************************************************************************************

    public class CustomListViewAdapter extends ArrayAdapter<Spanned> {
        /**
         * These are the activity's own list objects, so rows appended by addItems appear here
         * directly.
         */
        private Context context;
        private List<Spanned> values;
        private List<String> directories;

        public CustomListViewAdapter(Context context, List<Spanned> values, List<String> directories) {
            // Passing values to ArrayAdapter makes the row count follow that list's size.
            super(context, R.layout.listviewrow, values);
            this.context = context;
            this.values = values;
            this.directories = directories;
        }

        /**
         * Keeps a row's views with it, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView value;
            ImageView icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A new row is inflated only when the ListView has no recycled one to give.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.listviewrow, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.value = (TextView) convertView.findViewById(R.id.listViewText);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.listViewIcon);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The values have already been converted from HTML with Html.fromHtml()

            Spanned itemText = values.get(position);
            viewHolder.value.setText(itemText);

            String filename = directories.get(position);

            // The thumbnail is read from the local download path; when no file decodes, the icon
            // is left as it was.
            Bitmap bitmap1 = BitmapFactory.decodeFile(WebComponentsActivity.this.getFilesDir().getPath() +
                    TEMP_DOWNLOADS + "/" + filename + SCREENSHOT_FILENAME, new BitmapFactory.Options());

            Bitmap bitmap2 = null;
            // Scaled to an imageWidth square whatever its original shape, with filtering for
            // smoother scaling.
            if (bitmap1 != null)
                bitmap2 = Bitmap.createScaledBitmap(bitmap1, imageWidth, imageWidth, true);

            if (bitmap2 != null)
                viewHolder.icon.setImageBitmap(bitmap2);

            return convertView;
        }
    }
} // WebComponentsActivity
