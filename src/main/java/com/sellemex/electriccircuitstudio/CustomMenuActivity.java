/*
 * Lets the user build up to four custom component-menu lists by copying entries from an
 * "Available" list. That list joins built-in entries, entries from a device file and entries from
 * a downloaded web list. showItems rebuilds eight parallel row lists from either the available
 * model or a custom list file, and a fresh ListView adapter reads those lists by row index. Edit
 * commands (move, group, hide, delete, rename) change the parallel lists in step and then rewrite
 * the whole custom file through saveCurrentCustomList. At creation a two-stage AsyncTask first
 * fetches a status file and fetches the main web list only when the status changed or no usable
 * copy exists. After that it appends web entries and redraws the list. All storage files hold one
 * pipe-separated record per line: eight fields for custom lists, three for the device and web
 * lists.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// The CustomMenuActivity is used for menu list editing
public class CustomMenuActivity extends FragmentActivity {
    /**
     * Tag passed to Glob.circuit.writeLog so log entries from the catch blocks and the directory
     * check can be traced to this screen.
     */
    private static final String TAG = "CustomMenuActivity";

    // Private variables
    private LinearLayout mainLayout;
    /**
     * Root view given to setContentView; it stacks the scrolling content and the progress-bar
     * container on top of each other.
     */
    private FrameLayout mainFrame;
    private ScrollView scrollForMainLayout;
    /**
     * Both popups are rebuilt on each call; showGroups dismisses an open group popup first, while
     * showInfoWindow treats a second call as a request to close the open one.
     */
    private PopupWindow groupMenu, infoWindow;
    private EditText editText;
    /**
     * Position 0 shows the available list and positions 1 to 4 show the custom lists;
     * getCustomListNumber takes the list number from the last character of the selected label.
     */
    private Spinner spinner;
    private ListView myListView;
    /**
     * Recreated by every showItems call and set to null when the list view is reset, so menu
     * handlers check it before notifying.
     */
    private CustomListViewAdapter adapter;
    /**
     * One entry per displayed row, 0 for unselected and 1 for selected, kept index-aligned with
     * the seven string lists below; every method that removes, inserts or moves a row must do the
     * same to all eight lists.
     */
    private List<Integer> selections;
    /**
     * Parallel row data: entry i of each list describes displayed row i, copied as plain strings
     * from the CustomMenuItem objects by showItems and written back to file in this order by
     * saveCurrentCustomList.
     */
    private List<String> titles, identifiers, types, groups, groupIdentifiers, hiddenList, dates;
    /**
     * weAreSelecting turns taps into selection toggles; showCustom and showFullList record which
     * list is shown and whether a search filter is applied; changeOptionsMenu asks
     * onPrepareOptionsMenu to rebuild; processing blocks row taps while lists are being changed;
     * stopDownloading ends the download loop early.
     */
    private boolean weAreSelecting, showCustom, changeOptionsMenu, showFullList, processing, stopDownloading;
    /**
     * loadFile tells onPostExecute which download stage just finished; barColor and menuIcon are
     * picked from the theme in onCreate and reused by popups and list rows.
     */
    private int loadFile, barColor, menuIcon;
    /**
     * searchString keeps the last text given to showItems; null or whitespace means the whole list
     * is shown.
     */
    private String editBoxColor, searchString = "";
    private List<CustomMenuItem> customMenuItemsAvailable, // from app, web and storage
                                 customMenuItemsCustom, // from file
                                 customMenuItemsStorage; // from "My device" menu
    /**
     * DownloadTask fetches addresses[i] into downloadedFiles[i], so both arrays must have matching
     * lengths; each download stage replaces all three arrays before starting the task.
     */
    private String[] addresses, downloadedFiles, webDates;
    /**
     * Content of the status file from the previous session, read before the new download
     * overwrites it; "-1" means no earlier status was available.
     */
    private String oldDate;
    private ProgressBar progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Directory constants are appended to getFilesDir(); custom list N is stored as "custom" + N +
     * ".txt" under CUSTOM_MENU_DIR, and the two file names are also appended to HTTP_ROOT to form
     * download addresses.
     */
    private final String CUSTOM_MENU_DIR = "/CustomMenu", CUSTOM_LIST = "custom",
                         MAIN_FILENAME = "listcomponentsmenu.txt",
                         MAIN_FILENAME_STATUS = "listcomponents.txt.status",
                         TEMP_DOWNLOADS = "/Downloads/Components";
    /**
     * Stage codes stored in loadFile: the status file is fetched first, the main list only when
     * needed.
     */
    private final int PICK_MAIN_LIST = 1, PICK_LIST_STATUS = 2;
    /**
     * Base address of the remote component list, passed through Glob.webAddress; both
     * MAIN_FILENAME and MAIN_FILENAME_STATUS are appended to it.
     */
    private final String HTTP_ROOT = Glob.webAddress("https://components-host.example/components/");

    // When the activity is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a loaded circuit this screen has nothing to edit for, so Glob mode and the
        // menu/toolbar change flags are reset and MainActivity is brought back with
        // FLAG_ACTIVITY_CLEAR_TOP; super.onCreate is still called first as the platform requires.
        if(Glob.circuit == null) { // no circuit is loaded, go back to the main activity
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(CustomMenuActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            // Theme
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The theme has to be set before super.onCreate so the views created later use it; the
            // same branch chooses the search-box color, overflow icon and popup background used by
            // createLayout, the adapter and the popups.
            if(prefs.getString("App theme", "Light").equals("Dark")) {
                editBoxColor = "#ff888888";
                setTheme(R.style.DarkTheme);
                menuIcon = R.drawable.ic_menu_overflow;
                barColor = Color.argb(0xff, 0x1e, 0x1e, 0x1e);
            }
            else {
                editBoxColor = "#ffffffff";
                setTheme(R.style.MainTheme);
                menuIcon = R.drawable.ic_menu_overflow_black;
                barColor = Color.argb(0xff, 0xff, 0xff, 0xff);
            }
            super.onCreate(savedInstanceState);
            // The up arrow arrives in onOptionsItemSelected as android.R.id.home and finishes the
            // activity like the Back button.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getResources().getString(R.string.Edit_menu));
            // Firebase analytics
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // createLayout fills customMenuItemsAvailable with the built-in and device entries
            // before the download starts, so web entries appended later by processingList come
            // after them.
            createLayout();
            // The download writes into TEMP_DOWNLOADS, so when that directory cannot be prepared
            // neither the download nor setContentView runs and only a toast is shown.
            if (Glob.internalDirectoryIsWriteable(this, TEMP_DOWNLOADS)) {
                // Start downloading the list
                initialLoadOfWebList();
                // Show the main layout
                setContentView(mainFrame);
            } else {
                if(Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "Error accessing internal directory in " + TAG);
                Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Override the Back button behaviour
    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with an empty intent before finishing, whatever was
        // changed on this screen.
        Intent backIntent = new Intent();
        setResult(RESULT_OK, backIntent);
        finish();
    }

    // Options menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the menu visible; its items depend on showCustom and showFullList
        // at the time of creation.
        createOptionsMenu(menu);
        return true;
    }
    // Options menu preparation
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // showItems sets changeOptionsMenu after switching lists, so the menu is cleared and
        // rebuilt once on the next preparation instead of on every opening.
        if(changeOptionsMenu) {
            menu.clear(); // Clear menu
            createOptionsMenu(menu); // Create new menu
            changeOptionsMenu = false;
        }
        return super.onPrepareOptionsMenu(menu);
    }
    // Create options menu
    public void createOptionsMenu(Menu menu) {
        // Available list
        if(!showCustom) {
            // Available-list commands: ids 2 to 5 copy the selected rows to custom lists 1 to 4;
            // ids are matched in onOptionsItemSelected, so they must stay unique across both menu
            // variants.
            menu.add(0, 0, 0, getResources().getString(R.string.Cancel_selection)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 0
            menu.add(0, 1, 0, getResources().getString(R.string.Select_All)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 1
            menu.add(0, 2, 0, getResources().getString(R.string.Copy_to_custom_list) + " 1").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 2
            menu.add(0, 3, 0, getResources().getString(R.string.Copy_to_custom_list) + " 2").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 3
            menu.add(0, 4, 0, getResources().getString(R.string.Copy_to_custom_list) + " 3").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 4
            menu.add(0, 5, 0, getResources().getString(R.string.Copy_to_custom_list) + " 4").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 5
            menu.add(0, 6, 0, getResources().getString(R.string.Reset_View)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 6
        }
        else { // Custom list
            // Editing commands are offered only for an unfiltered custom list, because moves,
            // deletes and groups work on row indexes and save every displayed row; saving a search
            // result would replace the file with only the matching rows.
            if (showCustom && showFullList) { // it is not a search list
                menu.add(0, 0, 0, getResources().getString(R.string.Cancel_selection)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 0
                menu.add(0, 1, 0, getResources().getString(R.string.Select_All)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 1
                menu.add(0, 7, 0, getResources().getString(R.string.Delete_items)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 7
                menu.add(0, 8, 0, getResources().getString(R.string.Move_upwards)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 8
                menu.add(0, 9, 0, getResources().getString(R.string.Move_downwards)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 9
                menu.add(0, 10, 0, getResources().getString(R.string.Move_up_10_positions)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 10
                menu.add(0, 11, 0, getResources().getString(R.string.Move_down_10_positions)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 11
                menu.add(0, 12, 0, getResources().getString(R.string.Create_group)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 12
                menu.add(0, 13, 0, getResources().getString(R.string.Move_to_group)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 13
                menu.add(0, 14, 0, getResources().getString(R.string.Set_as_active)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 14
                menu.add(0, 6, 0, getResources().getString(R.string.Reset_View)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 6
            }
            else
                menu.add(0, 6, 0, getResources().getString(R.string.Reset_View)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); // 6
        }
    }
    // When an options menu item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids come from createOptionsMenu; the same id means the same action whether the available
        // or a custom list is shown.
        switch (item.getItemId()) {
            case 0:
                // Cancel selections
                cancelSelections();
                // adapter is null after a failed load, so redrawing is skipped rather than
                // dereferencing it; the redraw repaints row backgrounds from selections.
                if (adapter != null) adapter.notifyDataSetChanged();
                weAreSelecting = false;
                return true;
            case 1:
                // Select All
                selectAll();
                if (adapter != null) adapter.notifyDataSetChanged();
                // Selection mode is switched on so later taps on rows toggle their state instead
                // of opening or closing groups.
                weAreSelecting = true;
                return true;
            // Cases 2 to 5 differ only in the list number passed to appendSelectedItems; with
            // nothing selected a toast is shown and no file is touched.
            case 2:
                // Copy to custom 1
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                appendSelectedItems("1");
                return true;
            case 3:
                // Copy to custom 2
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                appendSelectedItems("2");
                return true;
            case 4:
                // Copy to custom 3
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                appendSelectedItems("3");
                return true;
            case 5:
                // Copy to custom 4
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                appendSelectedItems("4");
                return true;
            case 6:
                // Reset list
                if(mainLayout != null && myListView != null && editText != null) {
                    // The old ListView is removed first because showItems always adds a new one
                    // and would otherwise leave two lists in the layout.
                    mainLayout.removeView(myListView);
                    myListView = null;
                    adapter = null;
                    editText.setText("");
                    // A null search makes showItems rebuild the full list, set showFullList and
                    // create a new adapter over the new lists.
                    showItems(null);
                    // Hide members, but do not change the group states
                    if(selections != null && hiddenList != null && adapter != null) {
                        // After the rebuild each group member row is hidden again, while header
                        // rows keep their own hidden value; this change lives only in memory until
                        // another edit saves the list.
                        for (int i = 0; i < selections.size(); i++)
                            if (itIsGroupMember(i))
                                hiddenList.set(i, "yes");
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 7:
                // Delete items
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Deleting needs confirmation; ConfirmDialog with action 1 calls deleteItems
                    // when OK is pressed.
                    DialogFragment dialog = new ConfirmDialog();
                    ((ConfirmDialog)dialog).setTitle(getResources().getString(R.string.Delete_items));
                    ((ConfirmDialog)dialog).setMessage(getResources().getString(R.string.Delete_items_));
                    ((ConfirmDialog)dialog).setAction(1);
                    dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
                }
                return true;
            case 8:
                // Move upwards
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Cases 8 to 11 move the selected rows by 1 or 10 steps; in moveUp and moveDown a
                // whole group counts as a single step for rows outside groups.
                moveUp(1);
                return true;
            case 9:
                // Move downwards
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                moveDown(1);
                return true;
            case 10:
                // Move up
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                moveUp(10);
                return true;
            case 11:
                // Move down
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                moveDown(10);
                return true;
            case 12:
                // Create group
                DialogFragment dialog = new CreateGroupDialog();
                // The group dialog picks a free "groupN" identifier only when OK is pressed, and
                // reports the limit if none of 1 to 999 is free.
                dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
                return true;
            case 13:
                // Move to group
                if(!isSelected()) {
                    Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The popup lists the group headers of the current list; picking one moves the
                // selected rows into that group.
                showGroups();
                return true;
            case 14:
                // Set as active
                setAsActive();
                // Stores the number of the custom list currently chosen in the spinner as the
                // active menu list.
                return true;
            case android.R.id.home: // The back arrow from the top
                // Simulate the Back button press
                Intent backIntent = new Intent();
                // Same result and finish as onBackPressed, so the up arrow and Back behave alike.
                setResult(RESULT_OK, backIntent);
                finish();
                return true;
            default:
                break;
        }
        // Ids not handled above go to the framework default.
        return super.onOptionsItemSelected(item);
    }

    // Load the language defined in the app
    @Override
    protected void attachBaseContext(Context newBase) {
        // Glob.setLocale wraps the base context so every resource string on this screen is
        // resolved in the language chosen in the app; it must happen here, before any resource is
        // read.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    // Build the layout
    private void createLayout() {
        // ProgressBar
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // Lists of the available elements and of the elements from the device storage
        customMenuItemsAvailable = new ArrayList<>();
        // Device entries are also kept apart in customMenuItemsStorage so saveStorageItems can
        // rewrite listcomponents.txt without the built-in and web entries.
        customMenuItemsStorage = new ArrayList<>();
        // Manually add the app items to the list
        addItem("Ground", "Gnd", "app", "Available", "no", "", "no", "1649692025");
        // Built-in entries, including Ground above, all use type "app", tag "Available", no group,
        // not hidden, and the same fixed date string, which the info window converts with
        // Glob.getDateFromSeconds; their order here is their order in the available list.
        addItem("Resistor", "Resistor", "app", "Available", "no", "", "no", "1649692025");
        addItem("Capacitor", "Capacitor", "app", "Available", "no", "", "no", "1649692025");
        addItem("Polarized capacitor", "Polarized capacitor", "app", "Available", "no", "", "no", "1649692025");
        addItem("Inductor", "Inductor", "app", "Available", "no", "", "no", "1649692025");
        addItem("VDC", "VDC", "app", "Available", "no", "", "no", "1649692025");
        addItem("Vsin", "Vsin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Vpulse", "Vpulse", "app", "Available", "no", "", "no", "1649692025");
        addItem("IDC", "IDC", "app", "Available", "no", "", "no", "1649692025");
        addItem("Textbox", "Textbox", "app", "Available", "no", "", "no", "1649692025");
        addItem("Diode", "Diode", "app", "Available", "no", "", "no", "1649692025");
        addItem("Zener diode", "Zener diode", "app", "Available", "no", "", "no", "1649692025");
        addItem("LED diode", "LED diode", "app", "Available", "no", "", "no", "1649692025");
        addItem("NPN transistor", "NPN", "app", "Available", "no", "", "no", "1649692025");
        addItem("PNP transistor", "PNP", "app", "Available", "no", "", "no", "1649692025");
        addItem("NMOS transistor", "NMOS", "app", "Available", "no", "", "no", "1649692025");
        addItem("PMOS transistor", "PMOS", "app", "Available", "no", "", "no", "1649692025");
        addItem("NJFET", "NJFET", "app", "Available", "no", "", "no", "1649692025");
        addItem("PJFET", "PJFET", "app", "Available", "no", "", "no", "1649692025");
        addItem("NOT gate", "NOT gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("AND gate", "AND gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("NAND gate", "NAND gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("OR gate", "OR gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("NOR gate", "NOR gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("XOR gate", "XOR gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("XNOR gate", "XNOR gate", "app", "Available", "no", "", "no", "1649692025");
        addItem("SR latch", "SR latch", "app", "Available", "no", "", "no", "1649692025");
        addItem("D flip-flop", "D flip-flop", "app", "Available", "no", "", "no", "1649692025");
        addItem("T flip-flop", "T flip-flop", "app", "Available", "no", "", "no", "1649692025");
        addItem("JK flip-flop", "JK flip-flop", "app", "Available", "no", "", "no", "1649692025");
        addItem("Advanced opamp", "Advanced opamp", "app", "Available", "no", "", "no", "1649692025");
        addItem("555 timer", "555 timer", "app", "Available", "no", "", "no", "1649692025");
        addItem("LM317", "LM317", "app", "Available", "no", "", "no", "1649692025");
        addItem("LM337", "LM337", "app", "Available", "no", "", "no", "1649692025");
        addItem("7805", "7805", "app", "Available", "no", "", "no", "1649692025");
        addItem("7905", "7905", "app", "Available", "no", "", "no", "1649692025");
        addItem("VCVS", "VCVS", "app", "Available", "no", "", "no", "1649692025");
        addItem("VCCS", "VCCS", "app", "Available", "no", "", "no", "1649692025");
        addItem("CCVS", "CCVS", "app", "Available", "no", "", "no", "1649692025");
        addItem("CCCS", "CCCS", "app", "Available", "no", "", "no", "1649692025");
        addItem("Potentiometer 1", "Potentiometer1", "app", "Available", "no", "", "no", "1649692025");
        addItem("Potentiometer 2", "Potentiometer2", "app", "Available", "no", "", "no", "1649692025");
        addItem("Transformer", "Transformer", "app", "Available", "no", "", "no", "1649692025");
        addItem("Switch SPST", "Switch SPST", "app", "Available", "no", "", "no", "1649692025");
        addItem("Switch SPDT", "Switch SPDT", "app", "Available", "no", "", "no", "1649692025");
        addItem("Open push-button", "Open push-button", "app", "Available", "no", "", "no", "1649692025");
        addItem("Closed push-button", "Closed push-button", "app", "Available", "no", "", "no", "1649692025");
        addItem("Relay SPST", "Relay SPST", "app", "Available", "no", "", "no", "1649692025");
        addItem("Relay SPDT", "Relay SPDT", "app", "Available", "no", "", "no", "1649692025");
        addItem("DC motor", "DC motor", "app", "Available", "no", "", "no", "1649692025");
        addItem("7-segment display", "7-segment display", "app", "Available", "no", "", "no", "1649692025");
        addItem("7-segment decoder", "7-segment decoder", "app", "Available", "no", "", "no", "1649692025");
        addItem("Crossover", "Crossover", "app", "Available", "no", "", "no", "1649692025");
        addItem("Crossover 2", "Crossover 2", "app", "Available", "no", "", "no", "1649692025");
        addItem("Fuse", "Fuse", "app", "Available", "no", "", "no", "1649692025");
        addItem("Speaker", "Speaker", "app", "Available", "no", "", "no", "1649692025");
        addItem("Lamp", "Lamp", "app", "Available", "no", "", "no", "1649692025");
        addItem("SCR", "SCR", "app", "Available", "no", "", "no", "1649692025");
        addItem("TRIAC", "TRIAC", "app", "Available", "no", "", "no", "1649692025");
        addItem("Ohmmeter", "Ohmmeter", "app", "Available", "no", "", "no", "1649692025");
        addItem("Voltmeter", "Voltmeter", "app", "Available", "no", "", "no", "1649692025");
        addItem("Ammeter", "Ammeter", "app", "Available", "no", "", "no", "1649692025");
        addItem("Switched source", "Switched source", "app", "Available", "no", "", "no", "1649692025");
        addItem("Advanced text", "Advanced text", "app", "Available", "no", "", "no", "1649692025");
        addItem("Oscilloscope", "Oscilloscope", "app", "Available", "no", "", "no", "1649692025");
        addItem("Opamp", "Opamp", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 2-pin", "Custom 2-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 2-pin 2", "Custom 2-pin 2", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 2-pin 3", "Custom 2-pin 3", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom diagonal", "Custom diagonal", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 3-pin", "Custom 3-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 4-pin", "Custom 4-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 4-pin 2", "Custom 4-pin 2", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 4-pin 3", "Custom 4-pin 3", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 5-pin", "Custom 5-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 5-pin 2", "Custom 5-pin 2", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 6-pin", "Custom 6-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 8-pin", "Custom 8-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 10-pin", "Custom 10-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 12-pin", "Custom 12-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 14-pin", "Custom 14-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom 16-pin", "Custom 16-pin", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom opamp 1", "Custom opamp 1", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom opamp 2", "Custom opamp 2", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom opamp 3", "Custom opamp 3", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom regulator", "Custom regulator", "app", "Available", "no", "", "no", "1649692025");
        addItem("Custom element", "Custom element", "app", "Available", "no", "", "no", "1649692025");

        // Device entries are appended after the built-in ones and before any web entries added
        // after the download.
        addStorageItems(); // Model for "My device" list

        // Main layout
        editText = new EditText(this);
        // Vertical content: the menu row and separator are added here, and showItems adds the
        // ListView below them on every rebuild.
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Set main layout padding
        mainLayout.setPadding(Glob.dp(8), Glob.dp(5), Glob.dp(8), Glob.dp(5));
        // Set layout params
        FrameLayout.LayoutParams lp9 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(lp9);
        // Menu
        String[] options = {getResources().getString(R.string.Available), getResources().getString(R.string.Custom) + " 1",
                getResources().getString(R.string.Custom) + " 2", getResources().getString(R.string.Custom) + " 3", getResources().getString(R.string.Custom) + " 4"};
        List<String> listOptions = new ArrayList<>();
        // Labels for "Custom" end with the list number, which getCustomListNumber reads back, and
        // showItems tells custom lists from the available list by their "Custom" prefix.
        for(int i = 0; i < options.length; i++)
            listOptions.add(options[i]);
        spinner = new Spinner(this);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Starts on the available list, so the first list shown after the download is the
        // available one.
        spinner.setSelection(0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
        spinner.setLayoutParams(lp);
        spinner.setId(Glob.generateViewId());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner reports its initial selection once when laid out; the init flag ignores
            // that first call, leaving the first display to the download completion in
            // onPostExecute.
            private boolean init = true;
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Later selections rebuild the list for the new spinner choice while keeping the
                // current search text.
                if(!init) {
                    mainLayout.removeView(myListView);
                    myListView = null;
                    adapter = null;
                    showItems(editText.getText().toString());
                }
                if(init)
                    init = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
        // Find button
        ImageButton findButton = new ImageButton(this);
        findButton.setImageResource(R.drawable.ic_menu_search);
        findButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        findButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        findButton.setBackground(Glob.makeSelector(Color.parseColor("#ff00ccff")));
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        lp1.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
        findButton.setLayoutParams(lp1);
        findButton.setId(Glob.generateViewId());
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching rebuilds the list with the search box text; an empty box shows the
                // whole list.
                mainLayout.removeView(myListView);
                myListView = null;
                adapter = null;
                showItems(editText.getText().toString());
            }
        });
        // Edit text
        editText.setText("");
        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);
        editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
        // Rounded box with a light border, filled with the theme color chosen in onCreate.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Glob.dp(5));
        gd.setStroke(Glob.dp(1), 0xFFdddddd);
        gd.setColor(Color.parseColor(editBoxColor));
        editText.setBackground(gd);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The search box sits between the spinner and the find button, which is why both received
        // generated ids before these rules were built.
        lp2.addRule(RelativeLayout.RIGHT_OF, spinner.getId());
        lp2.addRule(RelativeLayout.LEFT_OF, findButton.getId());
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        lp2.setMargins(Glob.dp(15), Glob.dp(0), Glob.dp(5), Glob.dp(0));
        editText.setLayoutParams(lp2);
        // Update menu row
        RelativeLayout menuLayout = new RelativeLayout(this);
        menuLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(15));
        menuLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        menuLayout.addView(spinner);
        menuLayout.addView(findButton);
        menuLayout.addView(editText);
        mainLayout.addView(menuLayout);
        // Separator
        View separator = new View(this);
        separator.setBackgroundColor(Color.argb(0xff,  0xc8, 0xc8, 0xc8));
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Glob.dp(2)));
        mainLayout.addView(separator);
        // Scroll layout - Normal scrolling
        scrollForMainLayout = new ScrollView(this);
        scrollForMainLayout.addView(mainLayout);
        // setFillViewport makes the scrolled content at least as tall as the window.
        scrollForMainLayout.setFillViewport(true); // This is good for entire window scrolling
        // Main Frame layout
        mainFrame = new FrameLayout(this);
        FrameLayout.LayoutParams lp10 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(lp10);
        mainFrame.addView(scrollForMainLayout);
        // Loading indicator (progress bar)
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        // Set layout params
        RelativeLayout.LayoutParams mLpProgress = new RelativeLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
        mLpProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(mLpProgress);
        RelativeLayout relativeLayoutProgressBarContainer = new RelativeLayout(this);
        FrameLayout.LayoutParams lp11 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp11.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The progress container is placed 150 dp from the top, over the list area.
        lp11.setMargins(0, Glob.dp(150), 0, 0);
        relativeLayoutProgressBarContainer.setLayoutParams(lp11);
        relativeLayoutProgressBarContainer.addView(progressBar);
        mainFrame.addView(relativeLayoutProgressBarContainer);
    }

    /**
     * Appends a built-in entry to the available list only; these entries are never written to any
     * file by this method.
     */
    private void addItem(String title, String identifier, String type, String tag, String group, String groupIdentifier, String hidden, String date) {
        CustomMenuItem menuItem = new CustomMenuItem();
        menuItem.setTitle(title);
        menuItem.setIdentifier(identifier);
        menuItem.setType(type);
        menuItem.setTag(tag);
        menuItem.setGroup(group);
        menuItem.setGroupIdentifier(groupIdentifier);
        menuItem.setHidden(hidden);
        menuItem.setDate(date);
        customMenuItemsAvailable.add(menuItem);
    }

    /**
     * Reads listcomponents.txt from Glob.LOCAL_ELEMENTS_DIRECTORY line by line, keeping only
     * non-blank trimmed lines. Each line with exactly three pipe-separated fields becomes a
     * "local" entry, for example "Filter | f1 | 123" gives title "Filter", identifier "f1" and
     * date "123". The same object goes into both the available and the storage list, and lines
     * with any other field count are skipped.
     */
    private void addStorageItems() {
        if (Glob.internalDirectoryIsWriteable(this, Glob.LOCAL_ELEMENTS_DIRECTORY)) {
            String filename = getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY + "/listcomponents.txt";
            ArrayList<String> addressList = new ArrayList<>();
            try {
                File file = new File(filename);
                // A missing file is created empty so the reader below always has something to
                // open; an empty file yields no entries.
                if(!file.exists())
                    file.createNewFile(); // We support and process empty files
                FileInputStream fs = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
                String s = br.readLine();
                while (s != null) {
                    if(!s.trim().equals("")) addressList.add(s.trim());
                    s = br.readLine();
                }
                br.close();
                fs.close();
            }
            catch (Exception e) {
                // Lines read before an exception are still processed below, because addressList is
                // filled before the failure.
                if(Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "Exception in addStorageItems()");
            }
            for(String string: addressList) {
                // The pipe is escaped because split takes a regular expression in which a bare "|"
                // means alternation.
                String[] sarray = string.split("\\|");
                if(sarray.length == 3) { // File contains three elements
                    CustomMenuItem menuItem = new CustomMenuItem();
                    menuItem.setTitle(sarray[0].trim());
                    menuItem.setIdentifier(sarray[1].trim());
                    menuItem.setType("local");
                    menuItem.setTag("Available");
                    menuItem.setGroup("no");
                    menuItem.setGroupIdentifier("");
                    menuItem.setHidden("no");
                    menuItem.setDate(sarray[2].trim());
                    customMenuItemsAvailable.add(menuItem);
                    customMenuItemsStorage.add(menuItem);
                }
            }
        }
        else
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rewrites listcomponents.txt from customMenuItemsStorage as "title | identifier | date"
     * lines, the format addStorageItems reads back after trimming each field.
     */
    public void saveStorageItems() {
        if (customMenuItemsStorage == null)
            return;
        String list = "";
        for (CustomMenuItem item : customMenuItemsStorage)
            list += item.getTitle().toString() + " | " + item.getIdentifier().toString() + " | " + item.getDate().toString() + "\n";
        if (Glob.internalDirectoryIsWriteable(this, Glob.LOCAL_ELEMENTS_DIRECTORY)) {
            String filename = getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY + "/listcomponents.txt";
            try {
                File file = new File(filename);
                // Deleting and recreating the file makes this a full replacement rather than an
                // append.
                if(file.exists())
                    file.delete();
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.append(list);
                // Closing the writer first flushes its buffered characters into the stream before
                // the stream itself is closed.
                outputStreamWriter.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (IOException e) {
                if(Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "IOException in saveStorageItems()");
            }
        }
        else
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes a device entry everywhere. position is a row of the available list, where the row
     * menu offers Delete only for local entries. The row leaves the parallel lists, the first
     * matching entry leaves each model list, and listcomponents.txt is rewritten. The entry's
     * ".elst" file is deleted, and each of the four custom files is reloaded without that
     * identifier and saved back.
     */
    public void deleteStorageItem(int position) {
        if(customMenuItemsStorage == null || customMenuItemsAvailable == null) return;
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null) return;
        // The identifier is read before the row is removed, because every later lookup and file
        // name depends on it.
        String identifier = identifiers.get(position);

        processing = true;

        // Delete the selections
        selections.remove(position);
        types.remove(position);
        titles.remove(position);
        identifiers.remove(position);
        groups.remove(position);
        groupIdentifiers.remove(position);
        hiddenList.remove(position);
        dates.remove(position);

        // Find and delete the item in customMenuItemsStorage
        for (int i = 0; i < customMenuItemsStorage.size(); i++)
            if (customMenuItemsStorage.get(i).getIdentifier().toString().equals(identifier)) {
                // Only the first storage entry with this identifier is removed.
                customMenuItemsStorage.remove(i);
                break;
            }
        // Find and delete the item in customMenuItemsAvailable
        for (int i = 0; i < customMenuItemsAvailable.size(); i++)
            if (customMenuItemsAvailable.get(i).getIdentifier().toString().equals(identifier) && customMenuItemsAvailable.get(i).getType().toString().equals("local")) {
                // The type check keeps built-in or web entries that share the identifier; only the
                // local copy is removed.
                customMenuItemsAvailable.remove(i);
                break;
            }
        // Save the file
        saveStorageItems();
        // The element file is named after the identifier with the ".elst" extension in the same
        // directory as listcomponents.txt.
        if(Glob.internalDirectoryIsWriteable(this, Glob.LOCAL_ELEMENTS_DIRECTORY)) {
            String filename = getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY + "/" + identifier + ".elst";
            File localElement = new File(filename);
            if(localElement.exists()) localElement.delete();
        }
        // Delete the item from all custom lists
        // Custom List 1
        ArrayList<CustomMenuItem> customMenuItemsCustom = new ArrayList<>();
        fillCustomMenuItemsCustom(customMenuItemsCustom, "1", identifier);
        saveCustomList("1", getDataFromList(customMenuItemsCustom), false);
        // Custom List 2
        customMenuItemsCustom = new ArrayList<>();
        fillCustomMenuItemsCustom(customMenuItemsCustom, "2", identifier);
        saveCustomList("2", getDataFromList(customMenuItemsCustom), false);
        // Custom List 3
        customMenuItemsCustom = new ArrayList<>();
        fillCustomMenuItemsCustom(customMenuItemsCustom, "3", identifier);
        saveCustomList("3", getDataFromList(customMenuItemsCustom), false);
        // Custom List 4
        customMenuItemsCustom = new ArrayList<>();
        fillCustomMenuItemsCustom(customMenuItemsCustom, "4", identifier);
        saveCustomList("4", getDataFromList(customMenuItemsCustom), false);

        // Cleared before redrawing so row taps work again.
        processing = false;

        // Update display
        adapter.notifyDataSetChanged();
    }

    // Formatting is [Title] | [Identifier] | [Type] | [Tag] | [Group] | [GroupIdentifier of current item] | [Hidden] | [Date] ETC...
    public String getDataFromList(List<CustomMenuItem> list) {
        // Builds the eight-field lines described above, one per item, in the same order
        // fillCustomMenuItemsCustom expects; a null list gives an empty string.
        String filedata = "";
        if(list == null) return filedata;
        for(CustomMenuItem customMenuItem: list)
            filedata += customMenuItem.getTitle().toString() + " | " + customMenuItem.getIdentifier().toString() + " | " +
                        customMenuItem.getType().toString() + " | " + customMenuItem.getTag().toString() + " | " +
                        customMenuItem.getGroup().toString() + " | " + customMenuItem.getGroupIdentifier().toString() + " | " +
                        customMenuItem.getHidden().toString() + " | " + customMenuItem.getDate().toString() + "\n";
        return filedata;
    }

    // Show the elements of a list
    // If "search" is null the whole list is shown
    private void showItems(String search) {
        // Keeps the search text so the branches below and the adapter know whether a filter
        // applies.
        searchString = search;
        // Create lists
        titles = new ArrayList<>();
        identifiers = new ArrayList<>();
        types = new ArrayList<>();
        groups = new ArrayList<>();
        groupIdentifiers = new ArrayList<>();
        hiddenList = new ArrayList<>();
        dates = new ArrayList<>();
        // Every row starts unselected; showFullList is true only when the search text is null or
        // whitespace.
        selections = new ArrayList<>();
        // Determine if we are processing the search or the full list
        if(searchString == null || searchString.matches("\\s*"))
            showFullList = true; // There is no search text to process
        else
            showFullList = false; // There is search text
        // Determine if we are processing the custom list from file or the available list.
        // Determine if we are going to use "customMenuItemsAvailable" or a list which is filled from the file
        if(spinner.getSelectedItem().toString().startsWith(getResources().getString(R.string.Custom))) {
            // For a custom list the rows come from its file, reloaded on each call, so rows always
            // reflect the last save.
            showCustom = true;
            String listToProcess = getCustomListNumber();
            customMenuItemsCustom = new ArrayList<>();
            // If the list number cannot be read or the file cannot be loaded, a toast is shown and
            // no ListView is added, leaving the new lists empty.
            if(listToProcess == null || !fillCustomMenuItemsCustom(customMenuItemsCustom, listToProcess, null)) {
                Toast.makeText(this, getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                return;
            }
            // Items
            for (CustomMenuItem point : customMenuItemsCustom) {
                // Add the identifier if the text is matching it or the search string is empty
                boolean include = true; // true to show all items when the search string is null or empty
                // Filtering uses searching(), so the search text acts as a case-insensitive
                // regular expression against the title only.
                if(searchString != null && !searchString.matches("\\s*") && !searching(point.getTitle().toString(), searchString))
                    include = false;
                if(include) {
                    titles.add(point.getTitle().toString());
                    identifiers.add(point.getIdentifier().toString());
                    types.add(point.getType().toString());
                    groups.add(point.getGroup().toString());
                    groupIdentifiers.add(point.getGroupIdentifier().toString());
                    hiddenList.add(point.getHidden().toString());
                    dates.add(point.getDate().toString());
                    // Each included row gets all eight values added together, keeping the parallel
                    // lists index-aligned.
                    selections.add(0);
                }
            }
        }
        else {
            // The available list combines built-in, device and web entries in the order they were
            // added.
            showCustom = false;
            // Items
            for (CustomMenuItem point : customMenuItemsAvailable) {
                // Add the identifier if the text is matching it or the search string is empty
                boolean include = true; // true to show all items when the search string is null or empty
                if (searchString != null && !searchString.matches("\\s*") && !searching(point.getTitle().toString(), searchString))
                    include = false;
                if (include) {
                    titles.add(point.getTitle().toString());
                    identifiers.add(point.getIdentifier().toString());
                    types.add(point.getType().toString());
                    groups.add(point.getGroup().toString());
                    groupIdentifiers.add(point.getGroupIdentifier().toString());
                    hiddenList.add(point.getHidden().toString());
                    dates.add(point.getDate().toString());
                    selections.add(0);
                }
            }
        }
        // The adapter receives only titles but reads the other parallel lists by position in
        // getView, so they must all have the same length.
        myListView = new ListView(this);
        adapter = new CustomListViewAdapter(this, titles);
        myListView.setAdapter(adapter);
        // Reset flag
        weAreSelecting = false;
        // Set list view layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myListView.setLayoutParams(layoutParams);
        // Rows are drawn without dividers.
        myListView.setDividerHeight(0);
        // Add the list view to the main layout
        mainLayout.addView(myListView);
        // The next menu preparation rebuilds the commands for the list type just shown.
        changeOptionsMenu = true;
    }

    /**
     * Compiles the query as a case-insensitive regular expression and reports whether it matches
     * anywhere in the name. For example "gate" matches "NAND gate", and "^p" matches "PNP
     * transistor" and "PJFET". An invalid pattern such as "(" matches nothing, and a null or blank
     * query also returns false.
     */
    public boolean searching(String name, String query) {
        if(query != null && query.trim().length() != 0) {
            try {
                Pattern pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(name);
                return matcher.find();
            }
            catch(PatternSyntaxException e) {
                return false;
            }
        }
        else return false;
    }

    /**
     * Returns the last character of the selected spinner label when it is a digit, for example "3"
     * for the third custom list; labels of one character or ending in a non-digit give null.
     */
    public String getCustomListNumber() { // this function does not return a space in case there is no number
        if(spinner != null && spinner.getSelectedItem() != null && spinner.getSelectedItem().toString().length() > 1) {
            String string = spinner.getSelectedItem().toString().substring(spinner.getSelectedItem().toString().length() - 1);
            if(string.matches("\\d+"))
                return string;
        }
        return null;
    }

    /**
     * Stores one menu entry's eight fields in StringBuffers. Setters clear and refill the existing
     * buffer, and getters return that buffer itself, so callers use toString() to get a value.
     * Changing a returned buffer also changes the entry.
     */
    public class CustomMenuItem {
        private StringBuffer title = new StringBuffer();
        private StringBuffer identifier = new StringBuffer();
        private StringBuffer type = new StringBuffer(); // "app", "local", "web" or "group"
        private StringBuffer tag = new StringBuffer(); // "Available" or "custom" with the list number
        private StringBuffer group = new StringBuffer(); // "yes" or "no"
        private StringBuffer groupIdentifier = new StringBuffer();
        private StringBuffer hidden = new StringBuffer(); // "yes" or "no"
        private StringBuffer date = new StringBuffer(); // Keeps the date of the last change
        public void setTitle(String string) {
            // Deleting the whole content first makes each setter a replacement rather than an
            // append.
            title.delete(0, title.length());
            title.append(string);
        }
        public StringBuffer getTitle() {
            return title;
        }
        public void setIdentifier(String string) {
            identifier.delete(0, identifier.length());
            identifier.append(string);
        }
        public StringBuffer getIdentifier() {
            return identifier;
        }
        public void setType(String string) {
            type.delete(0, type.length());
            type.append(string);
        }
        public StringBuffer getType() {
            return type;
        }
        public void setTag(String string) {
            tag.delete(0, tag.length());
            tag.append(string);
        }
        public StringBuffer getTag() {
            return tag;
        }
        public void setGroup(String string) {
            group.delete(0, group.length());
            group.append(string);
        }
        public StringBuffer getGroup() {
            return group;
        }
        public void setGroupIdentifier(String string) {
            groupIdentifier.delete(0, groupIdentifier.length());
            groupIdentifier.append(string);
        }
        public StringBuffer getGroupIdentifier() {
            return groupIdentifier;
        }
        public void setHidden(String string) {
            hidden.delete(0, hidden.length());
            hidden.append(string);
        }
        public StringBuffer getHidden() {
            return hidden;
        }
        public void setDate(String string) {
            date.delete(0, date.length());
            date.append(string);
        }
        public StringBuffer getDate() {
            return date;
        }
    }

    /**
     * Reads custom<listName>.txt into list, keeping trimmed lines with exactly eight
     * pipe-separated fields and skipping the one identifier given, if any. It returns true once
     * the file was read, even when it is empty, and false when the directory cannot be used or
     * reading throws. Because lines are collected before any item is built, a read failure adds
     * nothing to list.
     */
    public boolean fillCustomMenuItemsCustom(List<CustomMenuItem> list, String listName, String identifierToRemoveFromList) {
        // Fill the "list"
        ArrayList<String> addressList = new ArrayList<>();
        if(Glob.internalDirectoryIsWriteable(this, CUSTOM_MENU_DIR)) {
            // For example listName "2" reads "custom2.txt" inside CUSTOM_MENU_DIR.
            String filename = getFilesDir().getPath() + CUSTOM_MENU_DIR + "/" + CUSTOM_LIST + listName + ".txt";
            try {
                File file = new File(filename);
                if(!file.exists())
                    file.createNewFile(); // We support and process empty files
                FileInputStream fs = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
                String s = br.readLine();
                while (s != null) {
                    if(!s.trim().equals("")) addressList.add(s.trim());
                    s = br.readLine();
                }
                br.close();
                fs.close();
            } catch (Exception e) {
                if(Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "Exception in fillCustomMenuItemsCustom()");
                return false;
            }
            for (String string : addressList) {
                String[] sarray = string.split("\\|");
                // A title containing "|" would produce more than eight fields and the line would
                // be skipped, which is why renameItem and addGroup reject that character.
                if (sarray.length == 8) {
                    boolean include = true;
                    // Skip the item with the given identifier
                    if (identifierToRemoveFromList != null && identifierToRemoveFromList.equals(sarray[1].trim()))
                        include = false;
                    if (include) {
                        CustomMenuItem menuItem = new CustomMenuItem();
                        menuItem.setTitle(sarray[0].trim());
                        menuItem.setIdentifier(sarray[1].trim());
                        menuItem.setType(sarray[2].trim());
                        menuItem.setTag(sarray[3].trim());
                        menuItem.setGroup(sarray[4].trim());
                        menuItem.setGroupIdentifier(sarray[5].trim());
                        menuItem.setHidden(sarray[6].trim());
                        menuItem.setDate(sarray[7].trim());
                        list.add(menuItem);
                    }
                }
            }
            return true;
        }
        else
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Opens a popup at the bottom listing the titles of the group header rows currently displayed.
     * Tapping one passes its group identifier to moveToGroup and closes the popup, and the Hide
     * button only closes it.
     */
    public void showGroups() {
        // An open popup is closed before a new one replaces it.
        if(groupMenu != null && groupMenu.isShowing())
            groupMenu.dismiss();
        groupMenu = new PopupWindow(this);
        LinearLayout myLayout = new LinearLayout(this);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        myLayout.setPadding(Glob.dp(8), Glob.dp(5), Glob.dp(8), Glob.dp(5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(lp);
        myLayout.setBackgroundColor(barColor);
        // Second layout
        LinearLayout hideLayout = new LinearLayout(this);
        hideLayout.setOrientation(LinearLayout.VERTICAL);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        hideLayout.setLayoutParams(lp);
        hideLayout.setBackgroundColor(barColor);
        // Hide button
        TextView button = new TextView(this);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(Glob.dp(6), Glob.dp(6), Glob.dp(6), Glob.dp(6));
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(lp2);
        button.setText(getResources().getString(R.string.Hide));
        button.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button.setTextColor(Color.parseColor("#ff822d31"));
        button.setBackgroundResource(R.drawable.mybutton);
        button.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                groupMenu.dismiss();
            }
        });
        hideLayout.addView(button);
        // ListView
        ListView groupList = new ListView(this);
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // names and ids are filled together, so a tapped position in the popup list maps to the
        // matching group identifier.
        for(int i = 0; i < groupIdentifiers.size(); i++)
            if(types.get(i).equals("group")) {
                names.add(titles.get(i));
                ids.add(groupIdentifiers.get(i));
            }
        CustomListViewAdapterGroup listViewAdapterGroup = new CustomListViewAdapterGroup(this, names);
        groupList.setAdapter(listViewAdapterGroup);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            moveToGroup(ids.get(position));
            groupMenu.dismiss();
        }
        });
        groupList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Title
        TextView title = new TextView(this);
        lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 0, 0, 0); // left, top, right, bottom
        lp2.gravity = Gravity.START;
        title.setLayoutParams(lp2);
        title.setText(getResources().getString(R.string.Move_to_group));
        title.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        title.setTypeface(title.getTypeface() , Typeface.BOLD);
        title.setPadding(Glob.dp(3), Glob.dp(5), Glob.dp(3), Glob.dp(5));
        myLayout.addView(title);
        // Thin separators frame the group list between the title and the Hide button.
        Glob.separatorTall(this, myLayout, 0.5f, Color.argb(255, 130, 130, 130));
        // Second layout
        myLayout.addView(groupList);
        Glob.separatorTall(this, myLayout, 0.5f, Color.argb(255, 130, 130, 130));
        myLayout.addView(hideLayout);
        // Popup window
        groupMenu.setContentView(myLayout);
        groupMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        groupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width and content height, anchored to the bottom of the main layout.
        groupMenu.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the title, storage location and update time of one row in a bottom popup; if an info
     * popup is already open, this call only closes it and returns.
     */
    public void showInfoWindow(int position) {
        if(infoWindow != null && infoWindow.isShowing()) {
            infoWindow.dismiss();
            return;
        }
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        infoWindow = new PopupWindow(this);
        // First layout
        LinearLayout myLayout = new LinearLayout(this);
        myLayout.setOrientation(LinearLayout.VERTICAL);
        myLayout.setPadding(Glob.dp(12), Glob.dp(3), Glob.dp(12), Glob.dp(5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myLayout.setLayoutParams(lp);
        myLayout.setBackgroundColor(barColor);
        // Row
        RelativeLayout rowLayout = new RelativeLayout(this);
        rowLayout.setPadding(Glob.dp(0), Glob.dp(2), Glob.dp(2), Glob.dp(2));
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rowLayout.setBackgroundColor(barColor);
        // Hide button
        TextView button = new TextView(this);
        RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp11.addRule(RelativeLayout.CENTER_VERTICAL);
        lp11.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        button.setLayoutParams(lp11);
        button.setId(Glob.generateViewId());
        button.setText(getResources().getString(R.string.Hide));
        button.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        button.setTextColor(Color.parseColor("#ff822d31"));
        button.setBackgroundResource(R.drawable.mybutton);
        button.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoWindow.dismiss();
            }
        });
        rowLayout.addView(button);
        // Title
        TextView title = new TextView(this);
        RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp12.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp12.addRule(RelativeLayout.LEFT_OF, button.getId());
        lp12.addRule(RelativeLayout.CENTER_VERTICAL);
        lp12.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0)); // left, top, right, bottom
        title.setLayoutParams(lp12);
        title.setText(titles.get(position));
        title.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        title.setTypeface(title.getTypeface() , Typeface.BOLD);
        title.setPadding(Glob.dp(0), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        rowLayout.addView(title);
        // Info text
        TextView infoButton = new TextView(this);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 0, 0, 0); // left, top, right, bottom
        lp2.gravity = Gravity.START;
        infoButton.setLayoutParams(lp2);
        String location;
        // The location label follows the row type: group and local rows are on the device, app
        // rows are built in, web rows are downloaded; other types get an empty label.
        if(types.get(position).equals("group") || types.get(position).equals("local"))
            location = "Storage";
        else if(types.get(position).equals("app"))
            location = "Application";
        else if(types.get(position).equals("web"))
            location = "Internet";
        else
            location = "";
        // The date field holds seconds, which Glob.getDateFromSeconds turns into readable text.
        String date = Glob.getDateFromSeconds(dates.get(position), this);
        infoButton.setText(getResources().getString(R.string.Location) + ": " + location + "\n" + getResources().getString(R.string.Updated) + ": " + date);
        infoButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        infoButton.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(3), Glob.dp(5));
        // Add layouts to message window
        myLayout.addView(rowLayout);
        myLayout.addView(infoButton);
        // Popup window
        infoWindow.setContentView(myLayout);
        infoWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        infoWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored to the bottom of the main layout like the group popup.
        infoWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Appends every selected row to custom list numberString as an eight-field line with tag
     * "custom" plus that number. For example copying Resistor to list 2 appends "Resistor |
     * Resistor | app | custom2 | no |  | no | " followed by its date. No duplicate check is made,
     * so copying the same row twice gives two lines.
     */
    public void appendSelectedItems(String numberString) {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        // processing is set before the number check, so the early return has to clear it again.
        processing = true;
        if(numberString == null) {
            Toast.makeText(this, getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
            processing = false;
            return;
        }
        String filedata = "";
        for(int i = 0; i < selections.size(); i++)
            if(selections.get(i) == 1)
                filedata += titles.get(i) + " | " + identifiers.get(i) + " | " + types.get(i) + " | " +
                            "custom" + numberString + " | " +
                            groups.get(i) + " | " + groupIdentifiers.get(i) + " | " +
                            hiddenList.get(i) + " | " +
                            dates.get(i) + "\n";
        // Append mode keeps whatever the custom list already contains.
        saveCustomList(numberString, filedata, true);
        processing = false;
    }

    /**
     * Rewrites the whole file of the custom list chosen in the spinner from the parallel lists.
     * The tag is written as "custom" plus that number for every row. Line order equals row order,
     * which is how moves, group changes and renames become permanent.
     */
    public void saveCurrentCustomList() { // used also from moveUp() and moveDown()
        if(types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        // Without a list number nothing is written and an error toast is shown.
        String whichList = getCustomListNumber();
        if(whichList == null) {
            Toast.makeText(this, getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
            return;
        }
        String filedata = "";
        for(int i = 0; i < identifiers.size(); i++)
            filedata += titles.get(i) + " | " + identifiers.get(i) + " | " + types.get(i) + " | " +
                        "custom" + whichList + " | " +
                        groups.get(i) + " | " + groupIdentifiers.get(i) + " | " +
                        hiddenList.get(i) + " | " +
                        dates.get(i) + "\n";
        saveCustomList(whichList, filedata, false);
    }

    /**
     * Writes filedata to custom<whichList>.txt. With appendMode false the old file is deleted and
     * the data replaces it, and with true the data is added to the end. It returns true only after
     * the streams are closed without an IOException.
     */
    public boolean saveCustomList(String whichList, String filedata, boolean appendMode) { // append mode is used only from the Available menu
        if(whichList == null || filedata == null) {
            Toast.makeText(this, getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(Glob.internalDirectoryIsWriteable(this, CUSTOM_MENU_DIR)) {
            String filename = getFilesDir().getPath() + CUSTOM_MENU_DIR + "/" + CUSTOM_LIST + whichList + ".txt";
            try {
                File file = new File(filename);
                if (!appendMode) {
                    if (file.exists())
                        file.delete();
                    file.createNewFile();
                } else {
                    if (!file.exists())
                        file.createNewFile();
                }
                // The second constructor argument chooses appending to or overwriting the file.
                FileOutputStream fileOutputStream = new FileOutputStream(file, appendMode);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.append(filedata);
                outputStreamWriter.close();
                fileOutputStream.flush();
                fileOutputStream.close();
                return true;
            } catch (IOException e) {
                if(Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "IOException in saveCustomList()");
                Toast.makeText(this, getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else
            Toast.makeText(this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Stores the current custom list number under "Active menu list"; commit writes the
     * preferences synchronously before returning.
     */
    public void setAsActive() {
        String number = getCustomListNumber();
        if(number == null) {
            Toast.makeText(this, getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Active menu list", number);
        editor.commit();
    }

    /**
     * Clears every row's selection without redrawing; the caller notifies the adapter.
     */
    public void cancelSelections() {
        if(selections == null) return;
        processing = true;
        for(int i = 0; i < selections.size(); i++)
            selections.set(i, 0);
        processing = false;
    }

    /**
     * For a group member row, scans upward to the nearest header with the same group identifier
     * and returns whether that header is selected. For example in [header group1, member group1,
     * loose] with the header selected, the member counts as selected. This lets moves and deletes
     * carry a group's members along with its header, and headers and loose rows return false.
     */
    public boolean parentGroupIsSelected(int position) {
        if (types.get(position).equals("group")) return false; // Group names cannot be "inside" another group for any reason
        if(groups.get(position).equals("yes")) { // Group element
            int i = position - 1;
            while (i >= 0) {
                if (types.get(i).equals("group") && groupIdentifiers.get(i).equals(groupIdentifiers.get(position)))
                    return (selections.get(i) == 1);
                i--;
            }
        }
        return false; // Loose element
    }

    /**
     * Header rows also have groups "yes", so the type check comes first to exclude them.
     */
    public boolean itIsGroupMember(int position) {
        if (types.get(position).equals("group")) return false; // Group names cannot be "inside" another group for any reason
        if(groups.get(position).equals("yes"))
            return true; // Group element
        return false; // Loose element
    }

    /**
     * True for a member that is the final row or whose next row has a different group identifier;
     * members are expected to follow their header directly.
     */
    public boolean itIsLastGroupMember(int position) {
        if (types.get(position).equals("group")) return false; // Group names cannot be "inside" another group for any reason
        if(groups.get(position).equals("yes")) // Group element
            return (position == groupIdentifiers.size() - 1 || !groupIdentifiers.get(position).equals(groupIdentifiers.get(position + 1)));
        return false; // Loose element
    }

    /**
     * A header has members only when the very next row carries the same group identifier.
     */
    public boolean groupHasMembers(int position) {
        if(types.get(position).equals("group") && position + 1 < groupIdentifiers.size() && groupIdentifiers.get(position).equals(groupIdentifiers.get(position + 1))) // Group name
            return true; // Has members
        return false; // Loose element or group name without members
    }

    /**
     * Moves selected rows up by at most many steps in two passes. The first pass moves selected
     * group members within their own group. The second moves loose rows and headers, carrying the
     * members of selected headers along, and counts each whole group as one step. Every move needs
     * the target row to be unselected, the parallel lists are kept aligned, and the result is
     * saved to the file.
     */
    public void moveUp(int many) {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        processing = true;
        // Determine max number of "many" moving for the group of each item
        boolean groupAnalyzed = false;
        int countAvailablePositions = 0, ipp = 0;
        for(int i = 0; i < selections.size(); i++) {
            if (types.get(i).equals("group")) {
                // A header starts a new group section: its index is remembered and the step for
                // this group is computed again.
                countAvailablePositions = i;
                groupAnalyzed = false;
                ipp = 0;
            } else if (!groupAnalyzed && selections.get(i) == 1) {
                groupAnalyzed = true;
                // The step is the smaller of many and the number of rows between the header and
                // the first selected member. For example with the header at 2, members at 3, 4 and
                // 5, row 5 selected and many 1, the step is min(1, 5 - 2 - 1) = 1, so row 5 moves
                // to 4.
                ipp = Math.min(many, i - countAvailablePositions - 1);
            }
            // Move elements
            if(selections.get(i) == 1 && itIsGroupMember(i)) {
                // The target row must exist and be unselected, so a selected member never jumps
                // over another selected row; each list gets the same remove and insert so rows
                // stay aligned.
                if(i - ipp >= 0 && selections.get(i - ipp) == 0) { // Check for available space
                    int j;
                    j = selections.get(i); selections.remove(i); selections.add(i - ipp, j);
                    String s1 = types.get(i); types.remove(i); types.add(i - ipp, s1);
                    String s2 = titles.get(i); titles.remove(i); titles.add(i - ipp, s2);
                    String s3 = identifiers.get(i); identifiers.remove(i); identifiers.add(i - ipp, s3);
                    String s4 = groups.get(i); groups.remove(i); groups.add(i - ipp, s4);
                    String s5 = groupIdentifiers.get(i); groupIdentifiers.remove(i); groupIdentifiers.add(i - ipp, s5);
                    String s6 = hiddenList.get(i); hiddenList.remove(i); hiddenList.add(i - ipp, s6);
                    String s7 = dates.get(i); dates.remove(i); dates.add(i - ipp, s7);
                }
            }
        }
        // Find first selection and the number of positions above it
        int numberOfMemberByMember = 0, moveUp = 0;
        // The step for top-level rows is the smaller of many and the number of non-member rows
        // above the first selected non-member row. For example in [A, B, C selected] with many 10
        // the step is 2.
        countAvailablePositions = 0;
        for(int i = 0; i < selections.size(); i++) {
            if (selections.get(i) == 1 && !itIsGroupMember(i)) {
                numberOfMemberByMember = Math.min(many, countAvailablePositions);
                break;
            }
            if(!itIsGroupMember(i))
                countAvailablePositions++;
        }
        // moveUp starts at the common step and is replaced below by a row distance that includes
        // skipped members.
        moveUp = numberOfMemberByMember;
        // Move elements
        for(int i = 0; i < selections.size(); i++)
            if (parentGroupIsSelected(i) || (selections.get(i) == 1 && !itIsGroupMember(i))) {
                // Walks upward counting only non-member rows until the step count is used up, then
                // uses the index distance. For example in [L0, header, m2, m3, L4 selected] with
                // step 1, m3 and m2 are skipped and the header ends the walk, so moveUp is 3 and
                // L4 lands above the header.
                if (numberOfMemberByMember > 0) {
                    // Find distance, skipping the group members
                    int j = numberOfMemberByMember;
                    for(int z = i - 1; z >= 0; z--)
                        if (!itIsGroupMember(z)) {
                            j--;
                            if (j == 0) {
                                moveUp = i - z;
                                break;
                            }
                        }
                }
                else moveUp = 0;
                // Same free-target check as the first pass, so a selected row stops below another
                // selected row.
                if(i - moveUp >= 0 && selections.get(i - moveUp) == 0) { // Check for available space
                    int j;
                    j = selections.get(i); selections.remove(i); selections.add(i - moveUp, j);
                    String s1 = types.get(i); types.remove(i); types.add(i - moveUp, s1);
                    String s2 = titles.get(i); titles.remove(i); titles.add(i - moveUp, s2);
                    String s3 = identifiers.get(i); identifiers.remove(i); identifiers.add(i - moveUp, s3);
                    String s4 = groups.get(i); groups.remove(i); groups.add(i - moveUp, s4);
                    String s5 = groupIdentifiers.get(i); groupIdentifiers.remove(i); groupIdentifiers.add(i - moveUp, s5);
                    String s6 = hiddenList.get(i); hiddenList.remove(i); hiddenList.add(i - moveUp, s6);
                    String s7 = dates.get(i); dates.remove(i); dates.add(i - moveUp, s7);
                }
            }
        // Selection mode ends when no row remains selected.
        if(!isSelected())
            weAreSelecting = false;
        // The new order is written to the file before the redraw.
        saveCurrentCustomList();
        processing = false;
        // Update display
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirror of moveUp, working from the end of the list: selected members move down inside their
     * group first. Then loose rows and headers move down, carrying the members of selected
     * headers, with a whole group counted as one step. Targets must be unselected, and the result
     * is saved.
     */
    public void moveDown(int many) {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        processing = true;
        // Determine max number of "many" moving for the group of each item
        int groupState = 0; // 0: no member found yet, 1: last member found, 2: step determined
        // For each group, countAvailablePositions holds the index of its last member, found first
        // because the loop runs backward.
        int countAvailablePositions = 0, ipp = 0;
        for(int i = selections.size() - 1; i >= 0; i--) {
            if (types.get(i).equals("group")) {
                groupState = 0;
            } else if (itIsGroupMember(i) && groupState == 0) {
                groupState = 1;
                countAvailablePositions = i;
                ipp = 0;
            }
            if (groupState == 1 && selections.get(i) == 1) {
                groupState = 2;
                // The step is the smaller of many and the distance from the last selected member
                // to the last member of its group. For example with members at 3, 4 and 5, row 3
                // selected and many 1, the step is min(1, 5 - 3) = 1, so row 3 moves to 4.
                ipp = Math.min(many, countAvailablePositions - i);
            }
            // Move elements
            if(selections.get(i) == 1 && itIsGroupMember(i)) {
                int j;
                // After the removal, a target equal to the shortened size means the row goes to
                // the end, so it is appended instead of inserted.
                if(i + ipp < selections.size() && selections.get(i + ipp) == 0) { // Check for available space
                    j = selections.get(i); selections.remove(i);
                    if(i + ipp == selections.size()) selections.add(j); else selections.add(i + ipp, j);
                    String s1 = types.get(i); types.remove(i);
                    if(i + ipp == types.size()) types.add(s1); else types.add(i + ipp, s1);
                    String s2 = titles.get(i); titles.remove(i);
                    if(i + ipp == titles.size()) titles.add(s2); else titles.add(i + ipp, s2);
                    String s3 = identifiers.get(i); identifiers.remove(i);
                    if(i + ipp == identifiers.size()) identifiers.add(s3); else identifiers.add(i + ipp, s3);
                    String s4 = groups.get(i); groups.remove(i);
                    if(i + ipp == groups.size()) groups.add(s4); else groups.add(i + ipp, s4);
                    String s5 = groupIdentifiers.get(i); groupIdentifiers.remove(i);
                    if(i + ipp == groupIdentifiers.size()) groupIdentifiers.add(s5); else groupIdentifiers.add(i + ipp, s5);
                    String s6 = hiddenList.get(i); hiddenList.remove(i);
                    if(i + ipp == hiddenList.size()) hiddenList.add(s6); else hiddenList.add(i + ipp, s6);
                    String s7 = dates.get(i); dates.remove(i);
                    if(i + ipp == dates.size()) dates.add(s7); else dates.add(i + ipp, s7);
                }
            }
        }
        // Find last selection and the number of positions below it
        int numberOfMemberByMember = 0, moveDown = 0;
        // The step is the smaller of many and the number of non-member rows below the last
        // selected non-member row. For example in [A selected, B, C] with many 10, B and C are
        // counted and the step is 2.
        countAvailablePositions = selections.size() - 1;
        for(int i = selections.size() - 1; i >= 0; i--) {
            if (selections.get(i) == 1 && !itIsGroupMember(i)) {
                numberOfMemberByMember = Math.min(many, selections.size() - 1 - countAvailablePositions);
                break;
            }
            if(!itIsGroupMember(i))
                countAvailablePositions--;
        }
        moveDown = numberOfMemberByMember;
        // Move elements
        for(int i = selections.size() - 1; i >= 0; i--)
            if (parentGroupIsSelected(i) || (selections.get(i) == 1 && !itIsGroupMember(i))) {
                // Walks downward. A loose row or header uses up one step, and a group's last
                // member is counted only after the steps are already used up. The walk stops when
                // the steps reach zero, unless that row is a header with members. For example in
                // [L0 selected, header, m2, m3, L4] with step 1, the header uses the step but has
                // members, m2 is skipped and m3 ends the walk. moveDown is 3, so L0 lands after
                // the whole group.
                if (numberOfMemberByMember > 0) {
                    // Find distance, skipping the group members
                    int j = numberOfMemberByMember;
                    for(int z = i + 1; z < types.size(); z++) {
                        if ((!itIsGroupMember(z) || itIsLastGroupMember(z) && j <= 0) && --j <= 0 && (!types.get(z).equals("group") || !groupHasMembers(z))) { // do not move downward the group name, if it has members
                            moveDown = z - i;
                            break;
                        }
                    }
                }
                else moveDown = 0;
                int j;
                // Same free-target and end-of-list handling as the first pass.
                if(i + moveDown < selections.size() && selections.get(i + moveDown) == 0) { // Check for available space
                    j = selections.get(i); selections.remove(i);
                    if(i + moveDown == selections.size()) selections.add(j); else selections.add(i + moveDown, j);
                    String s1 = types.get(i); types.remove(i);
                    if(i + moveDown == types.size()) types.add(s1); else types.add(i + moveDown, s1);
                    String s2 = titles.get(i); titles.remove(i);
                    if(i + moveDown == titles.size()) titles.add(s2); else titles.add(i + moveDown, s2);
                    String s3 = identifiers.get(i); identifiers.remove(i);
                    if(i + moveDown == identifiers.size()) identifiers.add(s3); else identifiers.add(i + moveDown, s3);
                    String s4 = groups.get(i); groups.remove(i);
                    if(i + moveDown == groups.size()) groups.add(s4); else groups.add(i + moveDown, s4);
                    String s5 = groupIdentifiers.get(i); groupIdentifiers.remove(i);
                    if(i + moveDown == groupIdentifiers.size()) groupIdentifiers.add(s5); else groupIdentifiers.add(i + moveDown, s5);
                    String s6 = hiddenList.get(i); hiddenList.remove(i);
                    if(i + moveDown == hiddenList.size()) hiddenList.add(s6); else hiddenList.add(i + moveDown, s6);
                    String s7 = dates.get(i); dates.remove(i);
                    if(i + moveDown == dates.size()) dates.add(s7); else dates.add(i + moveDown, s7);
                }
            }
        // Selection mode ends when nothing stays selected.
        if(!isSelected())
            weAreSelecting = false;
        saveCurrentCustomList();
        processing = false;
        // Update display
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves every selected non-header row to the end of the target group. All groups are collapsed
     * first and then the target group's members are shown. Each moved row is removed and inserted
     * after the last row whose group identifier is the target, which is the header when the group
     * is empty. It enters as an unselected, visible member with groups "yes".
     */
    public void moveToGroup(String targetGroup) {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || targetGroup == null || hiddenList == null || dates == null)
            return;
        processing = true;
        // Hide all groups/members
        for(int i = 0; i < selections.size(); i++)
            if(itIsGroupMember(i) || types.get(i).equals("group"))
                hiddenList.set(i, "yes");
        // Show the members of the target group
        for(int i = 0; i < selections.size(); i++)
            if(groups.get(i).equals("yes") && groupIdentifiers.get(i).equals(targetGroup))
                hiddenList.set(i, "no");
        // Move elements
        int i = 0;
        while(i < selections.size()) {
            // Selected headers are skipped, so a group can never be placed inside another group.
            if(selections.get(i) == 1 && !types.get(i).equals("group")) { // Cannot move a group inside another group for any reason
                // Available space is going to be found it at a later stage -starting from the end-
                selections.remove(i);
                String localType;
                localType = types.get(i); types.remove(i);
                String localTitle = titles.get(i); titles.remove(i);
                String localIdentifier = identifiers.get(i); identifiers.remove(i);
                groups.remove(i);
                groupIdentifiers.remove(i);
                String localHidden = hiddenList.get(i); hiddenList.remove(i);
                String localDate = dates.get(i); dates.remove(i);
                // Find position - at the end
                int position = -1;
                for(int j = selections.size() - 1; j >= 0; j--)
                    if(groups.get(j).equals("yes") && groupIdentifiers.get(j).equals(targetGroup)) {
                        position = j + 1;
                        break;
                    }
                // Insert
                if(position >= 0) {
                    // The reinserted row is unselected, so the scan below cannot pick it up again,
                    // and the loop ends once no selected non-header row remains.
                    selections.add(position, 0);
                    types.add(position, localType);
                    titles.add(position, localTitle);
                    identifiers.add(position, localIdentifier);
                    groups.add(position, "yes");
                    groupIdentifiers.add(position, targetGroup);
                    hiddenList.add(position, "no");
                    dates.add(position, localDate);
                }
                // Repeat the loop from the start, but this time skip this element
                i = -1;
            }
            // After a move i was set to -1, so this increment restarts the scan at row 0, because
            // the removal and insertion shifted the indexes.
            i++;
        }
        if(!isSelected())
            weAreSelecting = false;
        saveCurrentCustomList();

        processing = false;

        // Update display
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks every row with this group identifier hidden, including the header, whose value then
     * records the collapsed state; the adapter keeps showing header rows, and the state is saved
     * to the file.
     */
    public void hideGroup(String targetGroup) {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || targetGroup == null || hiddenList == null || dates == null)
            return;
        processing = true;
        for(int i = 0; i < groupIdentifiers.size(); i++)
            if(groupIdentifiers.get(i).equals(targetGroup))
                hiddenList.set(i, "yes");
        saveCurrentCustomList();
        // Update display
        processing = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Collapses every group and then expands only this one, so at most one group is open at a
     * time; the state is saved to the file.
     */
    public void showGroup(String targetGroup) {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || targetGroup == null || hiddenList == null || dates == null)
            return;
        processing = true;
        // Hide all groups/members
        for(int i = 0; i < selections.size(); i++)
            if(itIsGroupMember(i) || types.get(i).equals("group") )
                hiddenList.set(i, "yes");
        // Show this group's members
        for(int i = 0; i < groupIdentifiers.size(); i++)
            if(groupIdentifiers.get(i).equals(targetGroup))
                hiddenList.set(i, "no");
        saveCurrentCustomList();
        // Update display
        processing = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes selected rows and members of selected headers. Going from the end keeps the indexes
     * of rows not yet visited valid, and it means a member is checked while its header above is
     * still present for parentGroupIsSelected to find.
     */
    public void deleteItems() {
        if(selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        processing = true;
        for(int i = selections.size() - 1; i >= 0; i--) // The loop should start from the end, otherwise an element could be missed
            if(parentGroupIsSelected(i) || selections.get(i) == 1) {
                selections.remove(i);
                types.remove(i);
                titles.remove(i);
                identifiers.remove(i);
                groups.remove(i);
                groupIdentifiers.remove(i);
                hiddenList.remove(i);
                dates.remove(i);
            }
        if(!isSelected())
            weAreSelecting = false;
        saveCurrentCustomList();
        processing = false;
        // Update display
        adapter.notifyDataSetChanged();
    }

    /**
     * Renames one row of the current custom list and saves it; "|" is refused because it separates
     * the fields, and "A|B" would produce nine fields and drop the row on the next load.
     */
    public void renameItem(String newTitle, int position) {
        if(newTitle == null || titles == null) return;
        if(newTitle.contains("|")) {
            Toast.makeText(this, getResources().getString(R.string.Not_allowed_character), Toast.LENGTH_SHORT).show();
            return;
        }
        processing = true;
        titles.set(position, newTitle);
        saveCurrentCustomList(); // Rewrites the whole file
        processing = false;
        // Update display
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks every row selected without redrawing; the menu handler notifies the adapter and
     * switches selection mode on.
     */
    public void selectAll() {
        if(selections == null) return;
        processing = true;
        for(int i = 0; i < selections.size(); i++)
            selections.set(i, 1);
        processing = false;
    }

    /**
     * True as soon as one row has selection 1; false for a null or empty list.
     */
    public boolean isSelected() {
        if(selections == null) return false;
        processing = true;
        boolean value = false;
        for(int i = 0; i < selections.size(); i++)
            if (selections.get(i) == 1) {
                value = true;
                break;
            }
        processing = false;
        return value;
    }

    /**
     * Returns the lowest free identifier of the form "group" plus 1 to 999, for example "group2"
     * when group1 and group3 exist, or null when all 999 are taken; Locale.ROOT keeps the digits
     * ASCII whatever the device language.
     */
    public String findFreeGroupIdentifier() { // smaller than 1000 groups
        if(groupIdentifiers == null) return null;
        int[] numbers = new int[1000];
        for(int i = 0; i < 1000; i++)
            numbers[i] = 0; // i is off
        for(String string: groupIdentifiers) {
            // Only identifiers starting with "group" and followed by an integer are counted;
            // numbers outside 1 to 999 never block a free number.
            if(string.startsWith("group") && string.length() >= 6 && Glob.isInteger(string.substring(5))) {
                int number = Integer.parseInt(string.substring(5));
                if(number >= 1 && number <= 999)
                    numbers[number] = 1;
            }
        }
        for(int i = 1; i < 1000; i++) // i = 0 is excluded
            if(numbers[i] == 0)
                return String.format(Locale.ROOT,"group%d", i);
        return null;
    }

    /**
     * Appends a header row at the end of the current custom list, with the same value as
     * identifier and group identifier and groups "yes". It starts hidden "yes", meaning collapsed,
     * and takes the current time as its date, then the list is saved.
     */
    public void addGroup(String name, String identifier) {
        if(name == null || identifier == null || selections == null || types == null || titles == null || identifiers == null || groups == null || groupIdentifiers == null || hiddenList == null || dates == null)
            return;
        if(name.contains("|")) {
            Toast.makeText(this, getResources().getString(R.string.Not_allowed_character), Toast.LENGTH_SHORT).show();
            return;
        }
        processing = true;
        selections.add(0);
        types.add("group");
        titles.add(name);
        identifiers.add(identifier);
        groups.add("yes");
        groupIdentifiers.add(identifier);
        hiddenList.add("yes");
        dates.add(Long.toString(System.currentTimeMillis()/1000)); // seconds
        saveCurrentCustomList(); // Rewrites the whole file
        processing = false;
        // Update display
        adapter.notifyDataSetChanged();
    }

    /**
     * Rename dialog shown from a row's popup menu; the caller sets the current title and row
     * position before show, and OK passes the edited text to renameItem of the hosting activity.
     */
    public static class RenameItemDialog extends DialogFragment {
        private Context context;
        private LinearLayout mainLayout;
        private EditText entry;
        private AlertDialog.Builder builder;
        private String title, entryString;
        private int position;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The hosting activity provides the context for the views and the builder.
            context = getActivity();
            createDialog(); // Create the dialog
            // Use the Builder class for convenient dialog construction
            builder = new AlertDialog.Builder(context);
            // Layout
            builder.setView(mainLayout);
            // Title
            title = getResources().getString(R.string.Rename);
            // Configure the rest of the builder
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Rename the item
                            ((CustomMenuActivity)getActivity()).renameItem(entry.getText().toString(), position);
                            // Closes the dialog after the rename request.
                            dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void setTitle(String string) {
            title = string;
        }

        public void setEntryString(String string) {
            this.entryString = string;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Builds a padded vertical layout holding a one-line text field filled with the current
         * title.
         */
        private void createDialog() {
            // Main layout
            mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            // Set layout params
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(lp);
            // Set main layout padding
            mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            // Edit text
            entry = new EditText(context);
            entry.setText(entryString);
            entry.setLines(1);
            entry.setInputType(InputType.TYPE_CLASS_TEXT);
            entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            entry.setLayoutParams(lp);
            mainLayout.addView(entry);
        }
    }

    /**
     * Dialog asking for a group name; OK looks up a free group identifier and adds the header row
     * through addGroup.
     */
    public static class CreateGroupDialog extends DialogFragment {
        private Context context;
        private LinearLayout mainLayout;
        private EditText entry;
        private AlertDialog.Builder builder;
        private String title;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            context = getActivity();
            createDialog(); // Create the dialog
            // Use the Builder class for convenient dialog construction
            builder = new AlertDialog.Builder(context);
            // Layout
            builder.setView(mainLayout);
            // Title
            title = getResources().getString(R.string.Create_group);
            // Configure the rest of the builder
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Find a free group identifier
                            String freeGroupIdentifier;
                            // null means every number from 1 to 999 is used, so no group is added
                            // and the limit message is shown instead.
                            freeGroupIdentifier = ((CustomMenuActivity)getActivity()).findFreeGroupIdentifier();
                            if(freeGroupIdentifier != null)
                                ((CustomMenuActivity)getActivity()).addGroup(entry.getText().toString(), freeGroupIdentifier);
                            else
                                Toast.makeText(context, context.getResources().getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void setTitle(String string) {
            title = string;
        }

        /**
         * Builds a padded vertical layout holding one empty one-line text field for the group
         * name.
         */
        private void createDialog() {
            // Main layout
            mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            // Set layout params
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(lp);
            // Set main layout padding
            mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            // Edit text
            entry = new EditText(context);
            entry.setText("");
            entry.setLines(1);
            entry.setInputType(InputType.TYPE_CLASS_TEXT);
            entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            entry.setLayoutParams(lp);
            mainLayout.addView(entry);
        }
    }

    // The ConfirmDialog is used for confirmations
    public static class ConfirmDialog extends DialogFragment {
        private AlertDialog.Builder builder;
        private String title, message;
        private int action, position;
        /**
         * OK runs the action chosen by the caller: 1 deletes the selected rows, 2 deletes the
         * device entry at the stored position; other values do nothing.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(action == 1)
                                ((CustomMenuActivity)getActivity()).deleteItems();
                            // Delete local list item
                            else if(action == 2)
                                ((CustomMenuActivity)getActivity()).deleteStorageItem(position);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
        /**
         * These setters are private but usable from the enclosing activity, which configures the
         * dialog before showing it.
         */
        private void setTitle(String string) {
            this.title = string;
        }
        private void setMessage(String string) {
            this.message = string;
        }
        private void setAction(int number) {
            this.action = number;
        }
        private void setPosition(int number) {
            this.position = number;
        }
    }

    // This is used for the model of showing only the group names
    public class CustomListViewAdapterGroup extends ArrayAdapter<String> {
        /**
         * Adapter for the group popup: each row shows one header title next to the group icon.
         */
        private final Context context;
        private final List<String> titles;

        public CustomListViewAdapterGroup(Context context, List<String> titles) {
            super(context, R.layout.listviewrow, titles);
            this.context = context;
            this.titles = titles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows all use the same layout, so a recycled view is reused and only its text and
            // icon are replaced.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listviewrow, parent, false);
            }
            // Get the title
            String title = titles.get(position);
            // Set the text to the TextView
            TextView textView = convertView.findViewById(R.id.listViewText);
            textView.setText(title);
            // Load the image using ImageView
            ImageView imageView = convertView.findViewById(R.id.listViewIcon);
            imageView.setImageResource(R.drawable.ic_menu_group);
            return convertView;
        }
    }

    // CustomListViewAdapter is the model for the ListView that has selections, icons and hiding features
    public class CustomListViewAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final List<String> titles;

        /**
         * Adapter for the main list, built over titles; getView also reads the activity's other
         * parallel lists and flags for the same position.
         */
        public CustomListViewAdapter(Context context, List<String> titles) {
            super(context, R.layout.listviewrowmenu, titles);
            this.context = context;
            this.titles = titles;
        }

        /**
         * A new row is inflated on every call because a position may need either the full row
         * layout or the empty null_item layout, so a recycled view could be of the wrong kind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.listviewrowmenu, parent, false);
            // Hide the item and reduce the size
            if (hiddenList.get(position).equals("yes") && !types.get(position).equals("group"))
                return inflater.inflate(R.layout.null_item, parent, false);
            // Hidden member rows were replaced above by an empty layout; header rows are always
            // shown, because their hidden value only records whether the group is collapsed.
            rowView.setVisibility(View.VISIBLE);
            rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Get the title
            String s = titles.get(position);
            // Set the text to the TextView
            TextView textView = (TextView)rowView.findViewById(R.id.listViewTextMenu);
            textView.setText(s);
            // Outside selection mode, tapping a header in an unfiltered list collapses or expands
            // its group. In selection mode a tap toggles the row's selection, either in an
            // unfiltered custom list or in the available list, search results included. Taps are
            // ignored while processing is set.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!weAreSelecting) {
                        if(types.get(position).equals("group") && showFullList) {
                            if(hiddenList.get(position).equals("no"))
                                hideGroup(groupIdentifiers.get(position));
                            else
                                showGroup(groupIdentifiers.get(position));
                        }
                    }
                    else { // weAreSelecting
                        if(showCustom && showFullList) { // it is not for search
                            if(selections != null && !processing) {
                                if(selections.get(position) == 1)
                                    selections.set(position, 0);
                                else
                                    selections.set(position, 1);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if(!showCustom && selections != null && !processing) {
                            if(selections.get(position) == 1)
                                selections.set(position, 0);
                            else
                                selections.set(position, 1);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Clearing the last selected row ends selection mode.
                    if(!isSelected())
                        weAreSelecting = false;
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press starts selection mode with this row selected, except in a
                    // filtered custom list, where row indexes do not match the file.
                    if(!weAreSelecting && !processing && (!showCustom || showFullList)) {
                        selections.set(position, 1);
                        adapter.notifyDataSetChanged();
                        weAreSelecting = true;
                    }
                    return true;
                }
            });
            // Load the image using ImageView - Tree like structure
            ImageView imageView1 = (ImageView)rowView.findViewById(R.id.listViewIcon1Menu);
            // Member rows get a wide blank icon that indents them under their header, and all
            // other rows get a narrow one.
            if(!types.get(position).equals("group") && groups.get(position).equals("yes"))
                imageView1.setImageResource(R.drawable.ic_menu_empty_wide);
            else
                imageView1.setImageResource(R.drawable.ic_menu_empty);
            // Load the image using ImageView - Tree like structure
            ImageView imageView2 = (ImageView)rowView.findViewById(R.id.listViewIcon2Menu);
            // The second icon shows the row type: group, device, web or built-in for any other
            // value.
            if(types.get(position).equals("group"))
                imageView2.setImageResource(R.drawable.ic_menu_group);
            else if(types.get(position).equals("local"))
                imageView2.setImageResource(R.drawable.ic_menu_saved);
            else if(types.get(position).equals("web"))
                imageView2.setImageResource(R.drawable.ic_menu_internet);
            else
                imageView2.setImageResource(R.drawable.ic_menu_app);
            // Load the image using ImageView - This is the popup menu command button
            ImageView imageView3 = (ImageView)rowView.findViewById(R.id.listViewCommandMenu);
            imageView3.setImageResource(menuIcon);
            // The row's overflow button opens a popup menu. Info is always present, Delete appears
            // only for device entries on the available list, and Rename only in an unfiltered
            // custom list. The condensed titles serve as fixed action keys, while the displayed
            // titles are translated.
            imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PopupMenu
                    PopupMenu popupMenu = new PopupMenu(CustomMenuActivity.this, v);
                    popupMenu.getMenu().add(getResources().getString(R.string.Info)).setTitleCondensed("Info");
                    if(types.get(position).equals("local") && !showCustom)
                        popupMenu.getMenu().add(getResources().getString(R.string.Delete)).setTitleCondensed("Delete");
                    if (showCustom && showFullList) // it is not a search list
                        popupMenu.getMenu().add(getResources().getString(R.string.Rename)).setTitleCondensed("Rename");
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The action is chosen by the condensed title, so it keeps working in
                            // any app language.
                            String action = (String) item.getTitleCondensed();
                            // Info window
                            if(action != null && action.equals("Info"))
                                showInfoWindow(position);
                            // Delete local list item
                            else if(action != null && action.equals("Delete")) {
                                // Deletion of a device entry is confirmed first; action 2 with
                                // this row position leads to deleteStorageItem.
                                DialogFragment dialog = new ConfirmDialog();
                                ((ConfirmDialog)dialog).setTitle(getResources().getString(R.string.Delete));
                                ((ConfirmDialog)dialog).setMessage(getResources().getString(R.string.This_item_will_be_deleted_from_all_lists));
                                ((ConfirmDialog)dialog).setAction(2);
                                ((ConfirmDialog)dialog).setPosition(position);
                                dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
                            }
                            // Rename custom list item
                            else if(action != null && action.equals("Rename")) {
                                // The dialog is filled with the row's current title and remembers
                                // the position to rename.
                                DialogFragment dialog = new RenameItemDialog();
                                ((RenameItemDialog)dialog).setEntryString(titles.get(position));
                                ((RenameItemDialog)dialog).setPosition(position);
                                dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
            // Set the background color
            if (selections.get(position) == 0)
                rowView.setBackgroundColor(Color.TRANSPARENT);
            else
                rowView.setBackgroundColor(Color.parseColor("#ffadd8e6"));
            // The row's background is transparent when unselected and a highlight color when
            // selected.
            return rowView;
        }
    }

    // The initial loading of the list
    private void initialLoadOfWebList() {
        // Reads the status file kept from the previous session into oldDate, using "-1" when it is
        // missing or empty. This has to happen before the download, because the first stage saves
        // the new status file over the same path.
        String filePath = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS + ".menu";
        File file = new File(filePath);
        oldDate = "-1";
        if(file.exists()) {
            oldDate = Glob.getStringFromFile(filePath).trim();
            if(oldDate != null && oldDate.equals(""))
                oldDate = "-1";
        }
        // First stage: only the small status file is fetched; onPostExecute decides whether the
        // main list has to be downloaded as well.
        loadFile = PICK_LIST_STATUS;
        addresses = new String[] {HTTP_ROOT + MAIN_FILENAME_STATUS};
        downloadedFiles = new String[] {getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS + ".menu"};
        webDates = new String[] {"0"}; // anything
        // Cleared so the download loop is not stopped early.
        stopDownloading = false;
        // DownloadTask is executed
        new DownloadTask(CustomMenuActivity.this).execute("nothing");
    }

    // DownloadTask is used for downloading the list
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        public DownloadTask(Context context) {
            this.context = context;
        }
        /**
         * Runs off the UI thread and downloads each address into its matching file in 4096-byte
         * chunks. It returns null when every file succeeded, or an error text otherwise. A non-200
         * response returns before any file is written, while an exception during writing can leave
         * a partial file.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            if(addresses == null || addresses.length < 1 || downloadedFiles == null || downloadedFiles.length < 1)
                return "Empty address or file";
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // The loop also ends when stopDownloading is set.
            for(int i = 0; i < addresses.length && !stopDownloading; i++) {
                try {
                    URL url = new URL(addresses[i]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    connection.getContentLength();
                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(downloadedFiles[i]);
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1)
                        output.write(data, 0, count);
                }
                catch (Exception e) {
                    // The error text becomes the result; the finally block below still closes the
                    // streams and the connection.
                    return e.toString();
                }
                finally {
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
            // null tells onPostExecute that every download succeeded.
            return null;
        }
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download and shows the loading indicator.
            super.onPreExecute();
            // Show the progress bar
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        /**
         * Runs on the UI thread with the result of doInBackground and continues according to the
         * stage stored in loadFile.
         */
        @Override
        protected void onPostExecute(String result) {
            // Hide the progress bar
            progressBar.setVisibility(View.INVISIBLE);
            if(loadFile == PICK_LIST_STATUS) {
                // If the status file is unchanged, we process the previously downloaded list
                String filePath = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS + ".menu";
                File fileListComponentsStatus = new File(filePath);
                filePath = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME;
                File fileListComponents = new File(filePath);
                // The stored main list is reused only when the status download succeeded, an
                // earlier status existed and equals the new one, and the stored list exists and is
                // larger than 100 bytes. On a first run oldDate is "-1", so the main list is
                // always downloaded.
                if (result == null && fileListComponentsStatus.exists() && !oldDate.equals("-1") && Glob.getStringFromFile(fileListComponentsStatus.getPath()).trim().equals(oldDate) && fileListComponents.exists() && fileListComponents.length() > 100) {
                    if (processingList()) {
                        // The old ListView is removed before showItems adds the one that includes
                        // the web entries, keeping the current search text.
                        mainLayout.removeView(myListView);
                        showItems(editText.getText().toString());
                    }
                    else
                        Toast.makeText(context, context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show();
                } else {
                    // Start downloading the main list
                    loadFile = PICK_MAIN_LIST;
                    // Second stage: the same task class is started again with loadFile changed
                    // first, so its completion takes the PICK_MAIN_LIST branch.
                    addresses = new String[]{HTTP_ROOT + MAIN_FILENAME};
                    downloadedFiles = new String[]{getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME};
                    webDates = new String[]{"0"}; // anything
                    new DownloadTask(context).execute("nothing");
                }
            }
            else if(loadFile == PICK_MAIN_LIST) {
                // On success the web entries are appended and the list is rebuilt exactly as in
                // the unchanged-status branch.
                if (result == null) { // Success
                    if (processingList()) {
                        mainLayout.removeView(myListView);
                        showItems(editText.getText().toString());
                    }
                    else
                        Toast.makeText(context, context.getResources().getString(R.string.Error_processing_list), Toast.LENGTH_SHORT).show();
                } else { // Error
                    // The new status date must not mark an old or partial list as current.
                    new File(getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME_STATUS + ".menu").delete();
                    // The failure is only reported; the available list keeps its built-in and
                    // device entries.
                    Toast.makeText(context, context.getResources().getString(R.string.Error_downloading_list), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Reads the downloaded main list, keeping non-blank trimmed lines. Each line with exactly
         * three pipe-separated fields becomes a "web" entry appended to the available list, in the
         * same format addStorageItems reads. It returns false only when reading fails.
         */
        private boolean processingList() {
            // Fill the available list with the downloaded items
            ArrayList<String> addressList = new ArrayList<>();
            String filePath = getFilesDir().getPath() + TEMP_DOWNLOADS + "/" + MAIN_FILENAME;
            try {
                File hostFile = new File(filePath);
                // A missing file is created empty, which yields no web entries but still counts as
                // success.
                if (!hostFile.exists())
                    hostFile.createNewFile(); // We support and process an empty file
                FileInputStream fs = new FileInputStream(hostFile);
                BufferedReader br = new BufferedReader(new InputStreamReader(fs));
                String s = br.readLine();
                while (s != null) {
                    if (!s.trim().equals(""))
                        addressList.add(s.trim());
                    s = br.readLine();
                }
                br.close();
                fs.close();
            }
            catch (Exception e) {
                if(Glob.circuit != null)
                    Glob.circuit.writeLog(TAG, "Exception in processingList()");
                return false;
            }
            for(String string: addressList) {
                String[] sarray = string.split("\\|");
                // Lines with any other field count are skipped; each web entry starts ungrouped
                // and visible with the "Available" tag.
                if(sarray.length == 3) { // The file contains three elements
                    CustomMenuItem menuItem = new CustomMenuItem();
                    menuItem.setTitle(sarray[0].trim());
                    menuItem.setIdentifier(sarray[1].trim());
                    menuItem.setType("web");
                    menuItem.setTag("Available");
                    menuItem.setGroup("no");
                    menuItem.setGroupIdentifier("");
                    menuItem.setHidden("no");
                    menuItem.setDate(sarray[2].trim());
                    customMenuItemsAvailable.add(menuItem);
                }
            }
            // true lets the caller rebuild the list even when no line was usable.
            return true;
        }
    }
}
