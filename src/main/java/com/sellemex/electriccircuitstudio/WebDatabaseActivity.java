package com.sellemex.electriccircuitstudio;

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
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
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
import android.widget.Spinner;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// Activity to show the Circuits from the Web
public class WebDatabaseActivity extends FragmentActivity
{
    // store our debug tag
    private static final String TAG = "WebDatabaseActivity";

    // variables
    private int increment = 10;
    private LinearLayout mainLayout;
    private FrameLayout mainFrame;
    private RelativeLayout searchLayout;
    private Spinner spinner;
    private ImageButton searchButton;
    private String search_string = "";
    private String tappedCircuitFilename = "";
    private String myListViewColor;
    private String editBoxColor;
    private ListView myListView;
    private ProgressBar progressBar;
    private List<Spanned> values;
    private List<String> names;
    private List<String> directories;
    private List<String> circuit_urls;
    private String[] files;
    private String[] dates;
    private String[] datesArray;
    private String[] allDates;
    private ArrayAdapter<Spanned> adapter;
    private int startIndex;
    private int startDirectoryIndex;
    private int addedItemsCount = 0;
    private boolean stopSearching;
    private boolean dataChanged;
    private boolean searching;
    private String [] allDirectories;
    private String[] addresses;
    private String[] downloadedFiles;
    private String[] addressesTapped;
    private String[] downloadedFilesTapped;
    private String oldDate;
    private int loadFile = 3;
    private int listViewRowLayout;
    private String TEMP_DOWNLOADS = "/Downloads";
    private String HTTP_ROOT = Glob.webAddress("https://downloads.example/discover/circuits/");
    private String SCREENSHOT_FILENAME = "screenshot.jpg";
    private String TITLE_FILENAME = "title.txt";
    private String MAIN_FILENAME = "list.txt";
    private String MAIN_FILENAME_STATUS = "list.txt.status";
    private int PICK_MAIN_LIST = 1;
    private int PICK_LIST_STATUS = 2;
    private int PICK_CIRCUITS = 3;
    private int PICK_TAPPED_CIRCUIT = 4;
    private int imageWidth = 300;
    private String appThemeString;
    private boolean stopDownloading = false;
    private volatile int loadGeneration = 0;
    private FirebaseAnalytics mFirebaseAnalytics;



    /*
     * -----------------------------------------------
     * onCreate()
     * ===============================================
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // check if the circuit is ready
        if (Glob.circuit != null)
        {
            String appTheme; // app theme setting

            // retrieve and read the preferences and set correct theme
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            appTheme = sharedPreferences.getString("App theme", "Light");
            if(appTheme.equals("Dark"))
            {
                // These colors and the row layout are read later by createLayout and showFiles, so
                // they must be set before those run.
                editBoxColor = "#ff888888";
                myListViewColor = "#ff000000";
                listViewRowLayout = R.layout.listviewrowcircuit_black;
                appThemeString = "Dark";
                // setTheme must run before super.onCreate and before any view is created, or the
                // theme is not applied.
                setTheme(R.style.DarkTheme);
            }
            else
            {
                editBoxColor = "#ffffffff";
                myListViewColor = "#ffffffff";
                listViewRowLayout = R.layout.listviewrowcircuit;
                appThemeString = "Light";
                setTheme(R.style.MainTheme);
            }

            // call the default method
            super.onCreate(savedInstanceState);

            // set the ActionBar title and enable return arrow
            getActionBar().setDisplayHomeAsUpEnabled(true); // enable the return arrow on the ActionBar
            getActionBar().setTitle(getResources().getString(R.string.Open_Web_Circuit)); // change the title

            // Initialize Firebase Analytics
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // call needed methods
            createLayout(); // create the layout

            // the content is now set to this activity
            setContentView(mainFrame);

            // set the number of records to read per pass depending on screen size - 10 to 20
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
            // Items per batch grow with the longest screen side. Example: 1920 px gives
            // ceil(6.4)+1 = 8, raised to 10. 3200 px gives ceil(10.67)+1 = 12. Anything above 5700
            // px is capped at 20.
            increment = (int)(Math.ceil((maxDimension / 300.0f)) + 1);
            increment = Math.min(Math.max(increment, 10), 20);

            // set the image width - 200 to 500
            if(metrics.widthPixels > 1)
            {
                // The screenshot is shown square at a third of the screen width, kept between 200
                // and 500 px. Example: 1080 px gives 360, 480 px gives 200, 1600 px gives 534 then
                // 500.
                imageWidth = (int)(Math.ceil((metrics.widthPixels / 3.0f)));
                imageWidth = Math.max(imageWidth, 200);
                imageWidth = Math.min(imageWidth, 500);
            }
            else
            {
                imageWidth = 300;
            }

            // create the directory
            if(Glob.internalDirectoryIsWriteable(this, TEMP_DOWNLOADS))
            {
                stopDownloading = false;

                // start loading circuits
                initialLoad(true, "Circuits");
            }
            else
            {
                if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Error accessing internal directory in " + TAG);
                Toast.makeText(this, getResources().getString(R.string.Error_deleting_temp), Toast.LENGTH_SHORT).show(); // show a toast message
            }
        }

        // circuit object not created - go to main activity
        else
        {
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal"; // go back to normal mode
            Glob.changeOptionsMenu = true; // change the options menu
            Glob.changeToolbars = true; // change the toolbar

            // start activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // close this one
            finish();
        }
    }
    /*
     * -----------------------------------------------
     * End of onCreate()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * attachBaseContext()
     * ===============================================
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The base context is wrapped with the app locale so that every getResources() string in
        // this activity follows the chosen language.
        Context newContext = Glob.setLocale(newBase);
        super.attachBaseContext(newContext);
    }
    /*
     * -----------------------------------------------
     * End of attachBaseContext()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * onOptionsItemSelected()
     * ===============================================
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // call the return arrow
        if(item.getItemId() == android.R.id.home) // home (return) arrow
        {
            // start activity
            Intent intent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

            // close this one
            finish();

            // return
            return true;
        }

            // others
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    /*
     * -----------------------------------------------
     * End of onOptionsItemSelected()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * initialLoad()
     * ===============================================
     */
    private void initialLoad(boolean oncreate, String wwwtype)
    {
        // On a reload from the spinner, the old list view is dropped. showFiles later builds a
        // fresh one for the new list.
        if(oncreate == false)
        {
            mainLayout.removeView(myListView);
            myListView = null;
            adapter = null;
        }

        // MAIN_FILENAME also decides the "circuit_mode" extra returned for a tapped circuit. These
        // file names must match the ones compared in DownloadTaskForTappedCircuit.onPostExecute.
        if(wwwtype != null && wwwtype.equals("Books"))
        {
            MAIN_FILENAME = "listbooks.txt";
            MAIN_FILENAME_STATUS = "listbooks.txt.status";
        }
        else if(wwwtype != null && wwwtype.equals("ResCalcs"))
        {
            MAIN_FILENAME = "listrescalcs.txt";
            MAIN_FILENAME_STATUS = "listrescalcs.txt.status";
        }
        else
        {
            MAIN_FILENAME = "list.txt";
            MAIN_FILENAME_STATUS = "list.txt.status";
        }

        // filenames
        String file = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS;
        File status = new File(file); // status file

        // check the status file and get the old date
        oldDate = "-1";
        if (status.exists())
        {
            oldDate = Glob.getStringFromFile(file).trim();
            if(oldDate.equals("")) oldDate = "-1";
        }

        // set the loadFile variable
        loadFile = PICK_LIST_STATUS;
        loadGeneration++;

        // we will load the status file of the list
        addresses = new String[1];
        addresses[0] = HTTP_ROOT + MAIN_FILENAME_STATUS;
        downloadedFiles = new String[1];
        downloadedFiles[0] = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS;
        dates = new String[1];
        dates[0] = "0";
        new DownloadTask(this).execute("nothing"); // execute an async task
    }
    /*
     * -----------------------------------------------
     * End of initialLoad()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * createLayout()
     * ===============================================
     */
    private void createLayout()
    {
        // variables
        EditText editText;

        // create the search text box
        editText = new EditText(this);

        // create the progress bar
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

        // create the frame that will hold the progress bar
        mainFrame = new FrameLayout(this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(frameParams);

        // create the main layout
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));

        // set the layout parameters
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(layoutParams);

        // and add it to the main frame
        mainFrame.addView(mainLayout);

        // create options for the database
        String[] wwwValues = {getResources().getString(R.string.All), getResources().getString(R.string.Calc_Info),
                getResources().getString(R.string.Books)};
        List<String> wwwValuesStringList = new ArrayList<>();
        for(int i = 0; i < wwwValues.length; i++)
        {
            wwwValuesStringList.add(wwwValues[i]);
        }

        // create a spinner
        spinner = new Spinner(this);
        ArrayAdapter<String> wwwAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, wwwValuesStringList);
        wwwAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(wwwAdapter);
        spinner.setSelection(0);

        // set spinner parameters
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
        spinnerParams.setMargins(Glob.dp(5), Glob.dp(0), Glob.dp(0), Glob.dp(0));
        spinner.setLayoutParams(spinnerParams);

        // give it an id
        spinner.setId(Glob.generateViewId());

        // check when we select a new item
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // onItemSelected also fires once for the initial selection when the spinner is laid
            // out. The first call is skipped because onCreate already loads "Circuits".
            private boolean init = true;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                if(!init)
                {
                    // load the new list
                    String type = "";
                    // The selection is matched by its displayed text, so these strings must be the
                    // same resources used to fill wwwValues.
                    if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.Calc_Info))) type = "ResCalcs";
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.Books))) type = "Books";
                    else type = "Circuits";
                    initialLoad(false, type);
                }

                // initialization
                if(init) init = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                // do nothing
            }
        });

        // create the search button
        searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.ic_menu_search);
        searchButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        searchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        searchButton.setBackgroundDrawable(Glob.makeSelector(Color.parseColor("#ff00ccff")));

        // set the button parameters
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 0, 5, 0);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        searchButton.setLayoutParams(buttonParams);

        // give it an id
        searchButton.setId(Glob.generateViewId());

        searching = false;
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button has two roles. While idle it starts a search. While a batch is
                // loading it only sets stopSearching, and the pause icon is shown then. The fill
                // loop in onPostExecute checks that flag after the current batch.
                // The list itself is still loading, and loadFile must keep its step until then.
                if(loadFile == PICK_LIST_STATUS || loadFile == PICK_MAIN_LIST) return;
                if(searching == false)
                {
                    mainLayout.removeView(myListView);
                    myListView = null;
                    adapter = null;
                    showFiles(editText.getText().toString());

                    // A blank or whitespace-only query lists everything and is not logged as a
                    // search.
                    if(!editText.getText().toString().matches("\\s*"))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "400");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SearchCircuit: " + editText.getText().toString());
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Search Web Circuit");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    }
                }
                else
                {
                    stopSearching = true;
                }
            }
        });

        // for the element
        editText.setText(""); // clear text
        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium); // set font size
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);

        // create a gradient shape to give it a rounded corner border and the theme color
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(Glob.dp(5));
        shape.setStroke(Glob.dp(1), 0xFFDDDDDD);
        shape.setColor(Color.parseColor(editBoxColor));
        editText.setBackground(shape); // set the newly created drawable as the background

        // set the padding
        editText.setPadding(Glob.dp(7),Glob.dp(7),Glob.dp(7),Glob.dp(7));

        // set the parameters for the editText
        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
        // These rules read the ids now, so the spinner and button ids must be assigned before this
        // point.
        editParams.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
        editParams.addRule(RelativeLayout.RIGHT_OF, spinner.getId());
        editParams.addRule(RelativeLayout.CENTER_VERTICAL);
        editParams.setMargins(Glob.dp(10), Glob.dp(0), Glob.dp(10), Glob.dp(0));
        editText.setLayoutParams(editParams);

        // add a search layout
        searchLayout = new RelativeLayout(this);
        searchLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));

        // set the layout parameters
        LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchLayout.setLayoutParams(searchLayoutParams);
        searchLayout.addView(spinner);
        searchLayout.addView(searchButton);
        searchLayout.addView(editText);
        mainLayout.addView(searchLayout); // add it to the main layout

        // add a view below the layout
        View separation = new View(this);
        separation.setBackgroundColor(Color.argb(255,200,200,200));
        LinearLayout.LayoutParams separationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Glob.dp(2));
        separation.setLayoutParams(separationParams);
        mainLayout.addView(separation); // add it to the main layout

        // keep keypad down
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(pbParams);

        // add the progresss bar to the frame
        RelativeLayout pbLayout = new RelativeLayout(this);
        FrameLayout.LayoutParams plParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        plParams.setMargins(0,Glob.dp(150),0,0);
        pbLayout.setLayoutParams(plParams);
        pbLayout.addView(progressBar);
        // The progress bar lives in its own layer of mainFrame, so it draws over the list instead
        // of taking space in mainLayout.
        mainFrame.addView(pbLayout);

        // read the preferences and show the tips if enabled
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPreferences.edit(); // make an editor
        String appTips = sharedPreferences.getString("Active web window tips", "yes"); // get the value of Active web window tips from preferences
        if(appTips != null && appTips.equals("yes"))
        {
            final TextView tipView = new TextView(this);
            tipView.setText(Html.fromHtml("<b>" + getResources().getString(R.string.Tips) + ":</b> " + getResources().getString(R.string.To_download_and_open_a_circuit_tap_its_screenshot)
                    + " " + getResources().getString(R.string.To_show_the_information_about_the_circuit_on_our_web_tap_the_Info_link) +
                    "<br><br>" + getResources().getString(R.string.When_the_top_left_drop_down_list_is_set_to_Calc_Info_or_Books_circuits_are_opened_in_the_Restricted_View_and_Simulate_mode) +
                    " " + getResources().getString(R.string.The_full_edit_mode_can_be_set_by_unchecking_the_Menu_Restricted_Mode_item) +
                    "<br><br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>"));
            tipView.setTextAppearance(this, android.R.style.TextAppearance_Medium); // set font size
            tipView.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
            tipView.setBackgroundResource(R.drawable.frametips);
            FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParams.gravity = Gravity.CENTER;
            tvParams.setMargins(Glob.dp(10), Glob.dp(5), Glob.dp(10), Glob.dp(5));
            tipView.setLayoutParams(tvParams);

            tipView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    tipView.setVisibility(View.INVISIBLE);
                    editor.putString("Active web window tips", "no");
                    editor.commit();
                }
            });

            // add the tips to the main frame
            mainFrame.addView(tipView);
        }
    }
    /*
     * -----------------------------------------------
     * End of createLayout()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * showFiles()
     * ===============================================
     */
    private void showFiles(String string)
    {
        // set the loadFile variable
        loadFile = PICK_CIRCUITS;
        // Starts a new fill from the first directory. All row lists are replaced, and the new
        // adapter shares them with this activity, so later additions show after
        // notifyDataSetChanged.
        searching = true;
        search_string = string;
        startIndex = 0;
        startDirectoryIndex = 0;
        addedItemsCount = 0;
        stopSearching = false;

        // create new lists for the rows
        this.names = new ArrayList<String>();
        this.values = new ArrayList<Spanned>();
        directories = new ArrayList<String>();
        this.circuit_urls = new ArrayList<String>();
        files = null;
        datesArray = null;

        // create the list view
        myListView = new ListView(this);
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        myListView.setLayoutParams(listViewParams);
        myListView.setBackgroundColor(Color.parseColor(myListViewColor));
        myListView.setDivider(new ColorDrawable(0xFF878787));
        myListView.setDividerHeight(1);
        mainLayout.addView(myListView);

        // show items
        adapter = new CustomListViewAdapter(this, values, names, directories);
        myListView.setAdapter(adapter);

        // listener to check when end is reached
        myListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int i){}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // check if we reached the end
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0)
                {
                    if(searching == false) addAddresses(); // add more items - check end reached
                    if (dataChanged == true) adapter.notifyDataSetChanged(); // refresh the list
                }
            }
        });

        // start to add items
        dataChanged = false;
        addAddresses();
    }
    /*
     * -----------------------------------------------
     * End of showFiles()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * addAddresses()
     * return true when the end of the list is reached and false otherwise
     * ===============================================
     */
    public boolean addAddresses()
    {
        // indicate we are still searching
        searching = true;
        dataChanged = false;

        // set the loadFile variable
        loadFile = PICK_CIRCUITS;

        // check if we need to download more files in the list
        int i = startIndex;
        // Returns true when there is no list or every directory has already been handed out. In
        // that case nothing is downloaded and searching is cleared.
        if(allDirectories == null || startDirectoryIndex >= allDirectories.length)
        {
            searching = false;
            return true;
        }
        else
        {
            // add new files - check end
            if(files == null || i >= files.length)
            {
                // use 'increment' to create the addresses and downloadedFiles array

                // more files to download
                if(addFiles() == false)
                {
                    // no downloaded files
                    searching = false;
                    return false;
                }
                else
                {
                    i = 0;
                    startIndex = 0;
                }
            }

            // local variables
            int j = 0;
            int maxIndex = files.length;

            // one screenshot and one title per file
            addresses = new String[files.length * 2]; // the * 2 is for the title.txt file
            downloadedFiles = new String[files.length * 2];
            dates = new String[files.length * 2];

            // fill the addresses array
            for(int k = i; k < maxIndex; k++) // go through all the addresses
            {
                addresses[j] = HTTP_ROOT + files[k] + "/" + SCREENSHOT_FILENAME; // screenshot
                addresses[j+1] = HTTP_ROOT + files[k] + "/" + TITLE_FILENAME; // title

                // create the directory on the internal memory that holds the screenshot and the title
                File directory = new File(getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + files[k]);
                if(!directory.exists())
                {
                    if (!directory.mkdirs())
                    {
                        if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Error creating internal directory in addAddresses()");
                        // Returns early; no download is started for this batch.
                        searching = false;
                        return false;
                    }
                }

                // dates
                dates[j] = datesArray[k];
                dates[j+1] = datesArray[k];

                // fill the local file paths
                downloadedFiles[j] =  getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + files[k] + "/" + SCREENSHOT_FILENAME; // screenshot
                downloadedFiles[j+1] =  getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + files[k] + "/" + TITLE_FILENAME; // title

                // count two new addresses
                j+=2;
            }

            DownloadTask downloadTask =  new DownloadTask(this);
            downloadTask.execute("nothing"); // execute an async task

            // still searching
            return false;
        }
    }
    /*
     * -----------------------------------------------
     * End of addAddresses()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * addItems()
     * return true when there are no files, false otherwise
     * ===============================================
     */
    public boolean addItems()
    {
        // local variables
        int i = startIndex;

        // empty files arrays - execution is stopped in addAddresses()
        if(files == null)
        {
            dataChanged = false;
            stopSearching = true;
            return true;
        }

        // continue adding items
        int maxIndex = files.length;
        for(int k = i; k < maxIndex; k++) // go through all the downloaded files
        {
            // get the title from the files
            String title = Glob.getStringFromFile(getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + files[k] + "/" + TITLE_FILENAME).trim();

            // check if we have to exit when searching string is not found
            boolean foundString = false; // did we find the string? - init to not found
            // A null query (the initial load) or a blank one matches every title.
            if(search_string == null) foundString = true; // did not search - found by default
            else if(search_string.matches("\\s*")) foundString = true; // did not search - found by default
            else // searching
            {
                if(searchingString(title) != null)
                {
                    // yes. we found the string!
                    foundString = true;
                }
            }

            // include this item
            if(foundString == true)
            {
                // indicate data changed
                dataChanged = true;

                SimpleDateFormat formatter = null;
                String string = "";
                try
                {
                    // format the date in English
                    formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
                    // datesArray holds seconds since the epoch, hence the * 1000. A non-numeric
                    // date throws NumberFormatException, a subclass of IllegalArgumentException.
                    // string then stays "", parse() below throws ParseException, and the row gets
                    // an empty time text.
                    string = formatter.format(new Date(Long.parseLong(datesArray[k]) * 1000));
                }
                catch(IllegalArgumentException e)
                {
                    if (Glob.circuit != null)
                        Glob.circuit.writeLog(TAG, "IllegalArgumentException in addItems()");
                }
                catch(NullPointerException e)
                {
                    if (Glob.circuit != null)
                        Glob.circuit.writeLog(TAG, "NullPointerException in addItems()");
                }
                String timeAgo;
                try
                {
                    // The date is formatted and parsed back only to get milliseconds for
                    // DateUtils. Within a week it shows a relative time with minute resolution.
                    // Older entries show an absolute date.
                    timeAgo = DateUtils.getRelativeDateTimeString(this, formatter.parse(string).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                }
                catch(ParseException e)
                {
                    if (Glob.circuit != null)
                        Glob.circuit.writeLog(TAG, "ParseException in addItems()");
                    timeAgo = "";
                }

                // add data to the lists
                values.add(Html.fromHtml(timeAgo));
                names.add(title);

                // get the index
                String index = files[k];

                // get the correct index
                if(index.contains("/") && index.split("/").length == 2) index = index.split("/")[1].trim();

                //add the circuit link
                circuit_urls.add(HTTP_ROOT + files[k] + "/" + index + ".elst"); // circuits

                // get the directory
                directories.add(files[k]);

                // indicate we added an item
                addedItemsCount++;
            }

            // next file
            startIndex++;
        }

        // end of search
        searching = false;

        // continue using asyncrone task
        return false;
    }
    /*
     * -----------------------------------------------
     * End of addItems()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * ++++++++++++++++++++++++++++++++++++++++++++++++
     * addFiles()
     * decide which ones to get
     * return true if files are found to download
     * ++++++++++++++++++++++++++++++++++++++++++++++++
     * ===============================================
     */
    public boolean addFiles()
    {
        // make sure we have files to extract
        if(allDirectories != null && startDirectoryIndex < allDirectories.length) // check for end
        {
            // Takes at least one and at most 'increment' entries, starting at startDirectoryIndex,
            // and leaves the index at the next unread entry. Example: 25 entries with increment 10
            // give batches of 10, 10 and 5.
            ArrayList<String> files_temp = new ArrayList<String>();
            ArrayList<String> dates_temp = new ArrayList<String>();
            do {
                files_temp.add(allDirectories[startDirectoryIndex]);
                dates_temp.add(allDates[startDirectoryIndex]);
            }while((++startDirectoryIndex < allDirectories.length) && files_temp.size() < increment);

            // split
            this.files = new String[files_temp.size()]; // get the new size
            files_temp.toArray(this.files); // convert to array of Strings
            this.datesArray = new String[files_temp.size()]; // get the new size
            dates_temp.toArray(this.datesArray); // convert to array of Strings
        }
        else
        {
            return false;
        }

        // return true when there are files to download
        return (files != null) && (files.length >= 1);
    }
    /*
     * -----------------------------------------------
     * End of addFiles()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * ************************************************
     * searchingString()
     * null = not found
     * "found" = found
     * ************************************************
     * ===============================================
     */
    public String searchingString(String string)
    {
        // return
        boolean wasFound = false;

        // is there something to search for?
        if(search_string != null && search_string.trim().length() != 0)
        {
            // search patter ignoring capitalization
            Pattern pattern;
            try
            {
                // The query is used as a case-insensitive regular expression. If it does not
                // compile, it is searched as literal text instead.
                pattern = Pattern.compile("(?i)(" + search_string + ")");
            }
            catch(PatternSyntaxException e)
            {
                // not a valid pattern - search for the plain text
                pattern = Pattern.compile("(?i)(" + Pattern.quote(search_string) + ")");
            }
            java.util.regex.Matcher matcher = pattern.matcher(string);
            wasFound = matcher.find();
        }

        // "found" and null stand for true and false. Callers only test against null.
        if(wasFound)
            return "found"; // found
        else
            return null; // not found
    }
    /*
     * -----------------------------------------------
     * ************************************************
     * End of searchingString()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * downloadCircuit()
     * ===============================================
     */
    private void downloadCircuit(int position)
    {
        // check if we can write in the directory; otherwise, return error
        if (Glob.internalDirectoryIsWriteable(this, Glob.TEMP_FOR_WEB_CIRCUIT))
        {
            // get the path to the directory
            File directory = new File(getFilesDir(), Glob.TEMP_FOR_WEB_CIRCUIT);

            // delete first the temp directory
            if(!Glob.deleteDirectoryRecursively(directory))
            {
                Toast.makeText(this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show(); // show a toast message
                return;
            }

            // create the directory on the internal storage
            if (!directory.mkdirs())
            {
                Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show(); // show a toast message
                return;
            }

            // set the loadFile variable
            loadFile = PICK_TAPPED_CIRCUIT;

            // we will load the circuit
            addressesTapped = new String[1];
            addressesTapped[0] = circuit_urls.get(position);
            downloadedFilesTapped = new String[1];
            // The local name is the last URL segment. Example: ".../group/42/42.elst" gives
            // "42.elst". The same name is returned to the caller as "circuit_name".
            String circuitFilename = circuit_urls.get(position).substring(circuit_urls.get(position).lastIndexOf("/") + 1);
            downloadedFilesTapped[0] = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT + "/" + circuitFilename;
            tappedCircuitFilename = circuitFilename;
            // Stops any running batch download before its next file. The activity finishes after
            // this download, so the flag is only reset in onCreate.
            stopDownloading = true;
            DownloadTaskForTappedCircuit downloadTask =  new DownloadTaskForTappedCircuit(this);
            downloadTask.execute(circuitFilename); // execute an async task
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show(); // show a toast message
        }
    }
    /*
     * -----------------------------------------------
     * End of downloadCircuit()
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * DownloadTaskForTappedCircuit
     * ===============================================
     */
    private class DownloadTaskForTappedCircuit extends AsyncTask<String, Integer, String>
    {
        private Context context;

        // constructor
        public DownloadTaskForTappedCircuit(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            // nothing to download
            if(addressesTapped == null || addressesTapped.length < 1 || downloadedFilesTapped == null || downloadedFilesTapped.length < 1)
                return "Empty address or file";

            for(int i = 0; i < addressesTapped.length; i++) // go through all the addresses
            {
                try
                {
                    URL url = new URL(addressesTapped[i]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // might be -1: server did not report the length
                    connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(downloadedFilesTapped[i]);

                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                }
                catch (Exception e)
                {
                    return e.toString();
                }
                finally
                {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    }
                    catch (IOException ignored)
                    { }

                    if (connection != null)
                        connection.disconnect();
                }
            }

            // return null when done successfully
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result)
        {
            progressBar.setVisibility(View.INVISIBLE);

            // return the downloaded circuit to the caller
            Intent intent = new Intent();
            // The caller receives the file name and a mode derived from which list was loaded:
            // "books", "rescalcs" or "circuits".
            intent.putExtra("circuit_name",tappedCircuitFilename);
            if(MAIN_FILENAME != null && MAIN_FILENAME.equals("listbooks.txt"))
            {
                intent.putExtra("circuit_mode","books");
            }
            else if(MAIN_FILENAME != null && MAIN_FILENAME.equals("listrescalcs.txt"))
            {
                intent.putExtra("circuit_mode","rescalcs");
            }
            else
            {
                intent.putExtra("circuit_mode","circuits");
            }
            // finish() returns RESULT_OK and the intent to the activity that started this one,
            // only when the download succeeded.
            if (result == null) setResult(RESULT_OK, intent);
            finish();
        }
    }
    /*
     * -----------------------------------------------
     * End of DownloadTaskForTappedCircuit
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * DownloadTask
     * ===============================================
     */
    private class DownloadTask extends AsyncTask<String, Integer, String>
    {
        private Context context;

        private final String[] taskAddresses;
        private final String[] taskDownloadedFiles;
        private final String[] taskDates;
        private final int taskLoadFile;
        private final int generation;

        public DownloadTask(Context context)
        {
            this.context = context;
            this.taskAddresses = addresses;
            this.taskDownloadedFiles = downloadedFiles;
            this.taskDates = dates;
            this.taskLoadFile = loadFile;
            this.generation = loadGeneration;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            String[] addresses = taskAddresses;
            String[] downloadedFiles = taskDownloadedFiles;
            String[] dates = taskDates;
            int loadFile = taskLoadFile;

            // nothing to download
            if(addresses == null || addresses.length < 1 || downloadedFiles == null || downloadedFiles.length < 1)
                return "Empty address or file";

            // The loop checks stopDownloading before each file. A tap on a circuit sets it, so a
            // batch still running stops after the file in progress instead of competing with the
            // tapped download.
            for(int i = 0; i < addresses.length && stopDownloading == false && generation == loadGeneration; i++) // go through all the addresses
            {
                // get the file object
                String status_file = downloadedFiles[i] + ".status";
                File file = new File(status_file);

                // only download files that are not in the disk, or whose status is not the latest one
                if(loadFile != PICK_CIRCUITS || file.exists() == false || Glob.getStringFromFile(status_file).trim().equals(dates[i]) == false)
                {
                    try
                    {
                        URL url = new URL(addresses[i]);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        {
                            // A single missing circuit file is skipped so the rest of the batch
                            // loads. For a list, onPostExecute gets this text as result.
                            if (loadFile == PICK_CIRCUITS) continue;
                            return "Server returned HTTP " + connection.getResponseCode()
                                    + " " + connection.getResponseMessage();
                        }

                        // might be -1: server did not report the length
                        connection.getContentLength();

                        // download the file
                        input = connection.getInputStream();
                        output = new FileOutputStream(downloadedFiles[i]);

                        byte data[] = new byte[4096];
                        int count;
                        while ((count = input.read(data)) != -1)
                        {
                            output.write(data, 0, count);
                        }

                        // write the date if it is a list of circuits
                        if (loadFile == PICK_CIRCUITS)
                        {
                            try
                            {
                                if (file.exists()) file.delete();
                                file.createNewFile();
                                FileOutputStream fOut = new FileOutputStream(file);
                                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                                myOutWriter.append(dates[i]);
                                myOutWriter.close();

                                fOut.flush();
                                fOut.close();
                            }
                            catch(IOException ignored)
                            { }
                        }

                    }
                    catch (Exception e)
                    {
                        return e.toString();
                    }
                    finally
                    {
                        try
                        {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        }
                        catch (IOException ignored)
                        { }

                        if (connection != null)
                            connection.disconnect();
                    }
                }
            }

            // return null when done successfully
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Switches the search button to a pause icon while a download runs, matching its stop
            // role in the click handler.
            if(appThemeString != null && appThemeString.equals("Dark")) searchButton.setImageResource(R.drawable.ic_media_pause_black);
            else searchButton.setImageResource(R.drawable.ic_media_pause);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // a newer list was selected while this task was running
            if(generation != loadGeneration) return;

            progressBar.setVisibility(View.INVISIBLE);
            searchButton.setImageResource(R.drawable.ic_menu_search);

            // The status file has just been written to the same path it was read from in
            // initialLoad.
            if(loadFile == PICK_LIST_STATUS) // check the status of the main list
            {
                // check if the status files and the list.txt file exist in the temp directory
                String status_file = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS;
                File status = new File(status_file); // status file
                String list_of_links = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME;
                File links = new File(list_of_links); // links file

                // temp dir and files exist - check the status
                if(result == null && status.exists() && oldDate.equals("-1") == false && Glob.getStringFromFile(status_file).trim().equals(oldDate) && links.exists() && links.length() > 100)
                {
                    // load files
                    loadFile = PICK_CIRCUITS;
                    // continue with the processing of the list - STATUS
                    if (processingList() == true)
                    {
                        // show files
                        showFiles(null);
                    }
                    else
                    {
                        Toast.makeText(context, context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show(); // show a toast message
                    }
                }
                // download the main list
                else
                {
                    // we will load the main list
                    loadFile = PICK_MAIN_LIST;
                    // Full list download. The single dates entry "0" is unused, because sidecars
                    // are only checked for PICK_CIRCUITS.
                    addresses = new String[1];
                    addresses[0] = HTTP_ROOT + MAIN_FILENAME;
                    downloadedFiles = new String[1];
                    downloadedFiles[0] = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME;
                    dates = new String[1];
                    dates[0] = "0";
                    DownloadTask downloadTask =  new DownloadTask(context);
                    downloadTask.execute("nothing"); // execute an async task
                }
            }

            else if(loadFile == PICK_MAIN_LIST) // download of main list was completed
            {
                // load files
                loadFile = PICK_CIRCUITS;

                // error in download list
                if(result != null)
                {
                    // The new status date must not mark an old or partial list as current.
                    new File(getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS).delete();
                    Toast.makeText(context, context.getResources().getString(R.string.Error_downloading_list), Toast.LENGTH_SHORT).show(); // show a toast message
                    return;
                }

                // continue with the processing of the list - LIST
                if(processingList() == true)
                {
                    // show files
                    showFiles(null);
                }
                else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show(); // show a toast message
                }
            }
            else if(loadFile == PICK_CIRCUITS) // check if more circuits are available
            {
                if (result == null)
                {
                    // reset value
                    dataChanged = false;

                    // add all available items to lists
                    addItems();

                    // refresh the list when end is reached
                    if (dataChanged == true) adapter.notifyDataSetChanged();

                    // check if we have reached the end of the list
                    if (addedItemsCount < increment && stopSearching == false) // reached the end
                    {
                        // reset value
                        dataChanged = false;

                        // add more items
                        addAddresses();
                    } else // completed search
                    {
                        // Reset so the next scroll-triggered fill counts its own items from zero.
                        addedItemsCount = 0;
                        stopSearching = false;
                        searching = false;
                    }
                }
                else
                {
                    // Only logged. The items already added stay in the list.
                    if (Glob.circuit != null) Glob.circuit.writeLog(TAG, "Error loading circuits in onPostExecute()");
                    searching = false;
                }
            }
        }


        private boolean processingList()
        {
            // create internal data
            allDirectories = null;
            allDates = null;

            // temp arrays list
            List<String> directories_temp = new ArrayList<String>();
            List<String> dates_temp = new ArrayList<String>();
            String line = "";
            String bad_line = "";

            String list_file = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME;
            try {
                File myFile = new File(list_file);

                FileInputStream fIn = new FileInputStream(myFile);
                BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));

                boolean error_reported = false;
                while((line = myReader.readLine()) != null)
                {
                    // separate the line into three parts
                    String [] parts = line.split("\\|");
                    if(parts.length == 3)
                    {
                        String directory = parts[0].trim();
                        directory += "/" + parts[1].trim();
                        directories_temp.add(directory);
                        dates_temp.add(parts[2].trim());
                    }
                    else
                    {
                        bad_line = line;
                        error_reported = true;
                    }
                }
                if(error_reported == true)
                {
                    if (Glob.circuit != null)
                        Glob.circuit.writeLog(TAG, "Error loading of " + bad_line + " in processingList()");
                }

                // create the new arrays
                allDirectories = new String[directories_temp.size()]; // get the new size
                directories_temp.toArray(allDirectories); // convert to array of Strings
                allDates = new String[dates_temp.size()]; // get the new size
                dates_temp.toArray(allDates); // convert to array of Strings

                // close files
                myReader.close();
                fIn.close();
            }
            catch (Exception e)
            {
                if(Glob.circuit != null) Glob.circuit.writeLog(TAG, "Exception in processingList()");
                return false;
            }

            return true;
        }
    }
    /*
     * -----------------------------------------------
     * End of DownloadTask
     * ===============================================
     */



    /*
     * -----------------------------------------------
     * CustomListViewAdapter
     * ===============================================
     */
    public class CustomListViewAdapter extends ArrayAdapter<Spanned>
    {
        private Context context;
        private List<Spanned> values;
        private List<String> names;
        private List<String> directories;

        public CustomListViewAdapter(Context context, List<Spanned> values, List<String> names, List<String> directories)
        {
            // The list passed here is the activity's values list itself, so the row count follows
            // it directly.
            super(context, listViewRowLayout, values);
            this.context = context;
            this.values = values;
            this.names = names;
            this.directories = directories;
        }

        private class ViewHolder
        {
            ImageView icon;
            TextView value;
            TextView name;
            TextView directory;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                // inflate the layout
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(listViewRowLayout, parent, false);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.listViewNameCircuit);
                holder.value = (TextView) convertView.findViewById(R.id.listViewTextCircuit);
                holder.icon = (ImageView) convertView.findViewById(R.id.listViewIconCircuit);
                holder.directory = (TextView) convertView.findViewById(R.id.listViewLinkCircuit);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.value.setText(values.get(position));
            holder.name.setText(names.get(position));
            final String theDirectory = directories.get(position);
            holder.directory.setClickable(true);
            // The Info link points to the directory's page under the same root as HTTP_ROOT.
            holder.directory.setText(Html.fromHtml("<a href='" + HTTP_ROOT + theDirectory + "/'>Info</a>"));
            holder.directory.setMovementMethod(LinkMovementMethod.getInstance());

            // The screenshot is read from the download cache on every bind and scaled to an
            // imageWidth square. Only rows with a decoded image get the tap-to-download listener.
            holder.icon.setImageBitmap(null);
            holder.icon.setOnClickListener(null);
            Bitmap myBitmap = BitmapFactory.decodeFile(getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + theDirectory + "/" + SCREENSHOT_FILENAME, new BitmapFactory.Options());

            if(myBitmap != null)
            {
                Bitmap resized = Bitmap.createScaledBitmap(myBitmap, imageWidth, imageWidth, true);
                if(resized != null)
                {
                    holder.icon.setImageBitmap(resized);
                    holder.icon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // start downloading the correct circuit in the location
                            downloadCircuit(position);
                        }
                    });
                }
            }

            return convertView;
        }
    }
    /*
     * -----------------------------------------------
     * End of CustomListViewAdapter
     * ===============================================
     */
}
