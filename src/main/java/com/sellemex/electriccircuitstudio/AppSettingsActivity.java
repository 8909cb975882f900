/*
 * Builds a settings screen with two pages, basic and advanced. Each page is a scrollable column of
 * labelled entries, and each entry is backed by a SharedPreferences key. onCreate picks the page;
 * createDialog or createDialogAdvanced then fills a fresh mainLayout by calling the four
 * create*Entry helpers. Each helper attaches a listener that, when the user changes an entry,
 * commits most keys at once and mirrors many of them into static Glob fields so the loaded circuit
 * reacts straight away. The options menu switches pages by swapping mainLayout inside the same
 * ScrollView, and the screen requires Glob.circuit to exist before it builds anything.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one StringBuffer per setting. A page build fills each buffer from preferences and hands it
 * to a Glob entry helper. The listener later overwrites the same buffer in place, so buffer and
 * view stay in step without any value being returned.
 */
public class AppSettingsActivity extends FragmentActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "AppSettingsActivity";
    /**
     * Passed only to the color and number entry helpers, which take a FragmentManager; the combo
     * and toggle helpers are called without it.
     */
    private FragmentManager manager;
    private Menu actionMenu; // The ActionBar menu
    private LinearLayout mainLayout;
    private ScrollView scrollForMainLayout;
    /**
     * Assigned at the start of createDialog and createDialogAdvanced and read by every listener
     * when it commits. A listener can only fire once its view exists, and the views exist only
     * after one of those methods has run.
     */
    private SharedPreferences prefs;
    /**
     * Set when the Basic/Advanced check marks must move. onPrepareOptionsMenu consumes it and
     * clears it, so ordinary openings of the menu reuse the items already built.
     */
    private boolean changeOptionsMenu;
    /**
     * Toggle buffers such as this one hold the strings "yes" or "no". Color buffers hold
     * "#aarrggbb" text, and most combo buffers hold the shown, possibly translated, choice. Number
     * buffers hold a mantissa followed by an "E" exponent in base units.
     */
    private StringBuffer graphSwitch;
    private StringBuffer highlightWires;
    private StringBuffer highlightAdjacentWires;
    private StringBuffer wireIndicatorColor;
    private StringBuffer wireColor;
    private StringBuffer activateWireColor;
    private StringBuffer symbolColor;
    private StringBuffer activateSymbolColor;
    private StringBuffer nodeColor;
    private StringBuffer activateNodeColor;
    private StringBuffer plotColorOne;
    private StringBuffer plotColorTwo;
    private StringBuffer plotColorThree;
    private StringBuffer plotColorFour;
    private StringBuffer plotColorFive;
    private StringBuffer currentIndicators;
    private StringBuffer currentIndicatorType;
    private StringBuffer voltageDropIndicator;
    private StringBuffer nontransparentGraphs;
    private StringBuffer appTheme;
    private StringBuffer theme;
    private StringBuffer applyThemeColors;
    private StringBuffer rectangleSelection;
    private StringBuffer selectionColor;
    private StringBuffer disableNonactiveLabels;
    private StringBuffer disableLabelsInRestricted;
    private StringBuffer ledEffects;
    private StringBuffer ledMaxCurrent;
    private StringBuffer ledDisableBreak;
    private StringBuffer automaticLighting;
    private StringBuffer lampEffects;
    private StringBuffer logicEffects;
    private StringBuffer automaticICEffects;
    private StringBuffer customLogicEffects;
    private StringBuffer preserveVoltages;
    private StringBuffer checkForGround;
    private StringBuffer abstol;
    private StringBuffer vntol;
    private StringBuffer reltol;
    private StringBuffer trtol;
    private StringBuffer itl4;
    private StringBuffer gmin;
    private StringBuffer integrationMethod;
    private StringBuffer tmaxDivider;
    private StringBuffer useNgspice;
    private StringBuffer activateRshunt;
    private StringBuffer rshunt;
    private StringBuffer activateRseries;
    private StringBuffer rseries;
    private StringBuffer constantSpeed;
    private StringBuffer resumeMode;
    private StringBuffer informationBar;
    private StringBuffer wiresUsingNodes;
    private StringBuffer findNearestPoint;
    private StringBuffer tapCancellation;
    private StringBuffer selectedNodeColor;
    private StringBuffer elementsByTapping;
    private StringBuffer cornerPlacement;
    private StringBuffer customMenu;
    private StringBuffer fillElements;
    private StringBuffer elementColor;
    private StringBuffer hideIndicators;
    private StringBuffer hideLedIndicators;
    private StringBuffer automaticWireDeletion;
    private StringBuffer logicStates;
    private StringBuffer logicStatesForDigitalElements;
    private StringBuffer logicalNumbers;
    private StringBuffer thresholdVoltage;
    private StringBuffer logicEffectsTextColor;
    private StringBuffer logicalHighColor;
    private StringBuffer logicalLowColor;
    /**
     * Unlike the other combo buffers, this one holds the stored key itself, because the language
     * choices are shown untranslated and stored exactly as shown.
     */
    private StringBuffer language;
    /**
     * Used only by the Language combo and the Preserve voltages toggle, which log a view-item
     * event describing the change.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private StringBuffer codeModels;
    private StringBuffer automaticRepairOfOscilloscopes;
    private StringBuffer preserveVoltagesForSwitches;
    private StringBuffer plotFontSize;
    private StringBuffer nativeParametersScrollbar;
    private StringBuffer alwaysDownloadWebBook;

    /**
     * Applies the stored app theme, sets up the action bar and analytics, and builds whichever
     * page should be visible, then wraps it in a ScrollView. A fresh start always opens the basic
     * page. A recreation, for example after rotation, restores the page recorded in
     * Glob.advancedAppSettingsDialog.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The settings handlers work on Glob.circuit, so without a circuit the screen does not
        // build at all. super.onCreate still runs first, as every Activity must call it; then the
        // activity returns to MainActivity and finishes before any layout is created.
        if (Glob.circuit == null) {
            super.onCreate(savedInstanceState);

            // Puts the app back in its normal mode and leaves flags for MainActivity to rebuild
            // its toolbars as well as its menu when it resumes.
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true; // After returning to Main Activity, change the options menu
            Glob.changeToolbars = true;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); // Clear the activities on top of MainActivity
            startActivity(intent);
            finish();
            return;
        }

        // Determine the theme for this activity
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(AppSettingsActivity.this);
        // Read through a separate handle because the prefs field is not assigned until
        // createDialog runs. Any value other than "Dark", including a missing key, gives the light
        // theme; this is the only place the stored theme takes effect for this screen.
        String app_theme = pre.getString("App theme", "Light");
        if (app_theme.equals("Dark")) {
            setTheme(R.style.DarkTheme); // Dark theme
        } else {
            setTheme(R.style.MainTheme); // Light theme
        }

        // Called after setTheme so the chosen style is already in force when the window and its
        // action bar are created.
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true); // enable up arrow functionality

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppSettingsActivity.this);

        // Set the manager for the fragment popup dialogues
        manager = getSupportFragmentManager();

        // Cleared before the branch below, so a recreated activity keeps the menu that
        // onCreateOptionsMenu already built from Glob.advancedAppSettingsDialog.
        changeOptionsMenu = false;

        // Check if restarted from screen switching
        if (savedInstanceState == null) {
            getActionBar().setTitle(getResources().getString(R.string.App_Settings_Basic));

            // A fresh entry always opens on the basic page. The shared flag is reset before
            // building, and the menu is marked for a rebuild so its check marks match the page.
            Glob.advancedAppSettingsDialog = false;
            changeOptionsMenu = true; // Change the options menu for this activity in the app bar
            createDialog();
        } else {
            // Is this a basic settings menu, then change it to basic
            if (!Glob.advancedAppSettingsDialog) {
                getActionBar().setTitle(getResources().getString(R.string.App_Settings_Basic));
                createDialog();
            } else { // Advanced menu
                getActionBar().setTitle(getResources().getString(R.string.App_Settings_Advanced));
                createDialogAdvanced();
            }
        }

        // mainLayout must already exist at this point, which is why every branch above calls a
        // create method. A ScrollView holds a single direct child, so later page switches swap
        // that one child.
        scrollForMainLayout = new ScrollView(AppSettingsActivity.this); // Add a scroll bar
        scrollForMainLayout.addView(mainLayout); // Attach main Layout to scroll pane
        scrollForMainLayout.setFillViewport(true); // Fill the available screen space

        // Activate this view
        setContentView(scrollForMainLayout); // Attach the scroll pane to the view
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionMenu = menu; // Store a reference to the existing menu
        createOptionsMenu(menu);

        return true;
    }

    /**
     * Runs before each display of the menu and again after invalidateOptionsMenu. The items are
     * cleared and re-added only when a page change has asked for it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (changeOptionsMenu) { // Rebuild the menu
            actionMenu = menu; // Store a reference to the existing menu
            menu.clear();
            createOptionsMenu(menu);

            changeOptionsMenu = false;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds two checkable overflow items with ids 0 and 1, the ids onOptionsItemSelected switches
     * on. The check mark goes on the item for the page named by Glob.advancedAppSettingsDialog.
     */
    public void createOptionsMenu(Menu menu) {
        // Basic app settings
        if (!Glob.advancedAppSettingsDialog) {
            menu.add(0, 0, 0, getResources().getString(R.string.Basic)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 1, 0, getResources().getString(R.string.Advanced)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        } else { // Advanced app settings
            menu.add(0, 0, 0, getResources().getString(R.string.Basic)).setChecked(false).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 1, 0, getResources().getString(R.string.Advanced)).setChecked(true).setCheckable(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case 0: { // Basic settings
                // Choosing the page already shown only consumes the event; nothing is rebuilt.
                if (Glob.advancedAppSettingsDialog) {
                    // Show basic settings
                    Glob.advancedAppSettingsDialog = false;
                    changeOptionsMenu = true; // After activity change the options menu in app bar
                    // Makes the framework call onPrepareOptionsMenu, which sees changeOptionsMenu
                    // and rebuilds the items with the check moved.
                    invalidateOptionsMenu();

                    getActionBar().setTitle(getResources().getString(R.string.App_Settings_Basic));


                    // A ScrollView may have only one direct child, so the old page is detached
                    // before the rebuilt one is added. The old page's views, buffers and listeners
                    // are then simply dropped.
                    scrollForMainLayout.removeView(mainLayout); // Remove the old layout
                    createDialog(); // Recreate the layout
                    scrollForMainLayout.addView(mainLayout); // Reattach the new layout again
                }
                return true;
            }

            case 1: { // Advanced settings
                // Mirror of the basic case: sets the flag first, because createOptionsMenu and a
                // later recreation both read it to know which page is current.
                if (!Glob.advancedAppSettingsDialog) {
                    // Show advanced settings
                    Glob.advancedAppSettingsDialog = true;
                    changeOptionsMenu = true; // After activity change the options menu in app bar
                    invalidateOptionsMenu();

                    getActionBar().setTitle(getResources().getString(R.string.App_Settings_Advanced));

                    scrollForMainLayout.removeView(mainLayout); // Remove the old layout
                    createDialogAdvanced(); // Recreate the layout
                    scrollForMainLayout.addView(mainLayout); // Reattach the new layout again
                }

                return true;
            }

            // Nothing needs saving on the way out, because the listeners commit each change as it
            // is made.
            case android.R.id.home: { // Up arrow
                finish();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    } // End of onOptionsItemSelected()

    /**
     * Runs before onCreate. The context returned by Glob.setLocale becomes this activity's base,
     * so resource lookups in this screen go through it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context myCopy = Glob.setLocale(newBase);
        super.attachBaseContext(myCopy);
    }

    /**
     * Builds the basic page into a new mainLayout. For each setting it reads the stored value into
     * its buffer and translates stored keys to shown text where needed. It then adds an optional
     * rule and the entry through a create*Entry helper, plus grey hint lines where the setting
     * needs them. It ends with a SPICE section, a consent reset button and a help link, and the
     * caller attaches mainLayout to the ScrollView afterwards.
     */
    public void createDialog() {
        mainLayout = new LinearLayout(AppSettingsActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, 0, 0, Glob.dp(25)); // left, top, right, bottom
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // FrameLayout parameters are used because the parent is a ScrollView, which is a
        // FrameLayout subclass.
        layoutParams.setMargins(Glob.dp(7), 0, Glob.dp(7), Glob.dp(10)); // left, top, right, bottom
        mainLayout.setLayoutParams(layoutParams);

        // Retrieve the preferences for the initial display
        prefs = PreferenceManager.getDefaultSharedPreferences(AppSettingsActivity.this);

        language = new StringBuffer();
        String lanCase = prefs.getString("Language", "English");
        // A no-op on a new buffer. The same clear-then-append pattern fills every setting buffer
        // below.
        language.delete(0, language.length());
        language.append(lanCase);

        // Starts false so the first entry, Language, gets no rule above it. Later blocks switch it
        // to true.
        boolean separators = false;

        // Language
        {
            final String name = "Language";
            final String label = getResources().getString(R.string.Language);
            // Language names are shown in English and stored exactly as shown, so the Language
            // branch in createComboEntry compares against these same literals.
            String[] comboStrings = new String[]{"English", "French",
                    "German", "Italian", "Portuguese", "Russian", "Spanish"};
            final StringBuffer prop = language;

            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);

            // A restart of the app is needed to apply the change
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.A_restart_of_the_app_is_needed_to_apply_the_change));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            // Grey (150, 150, 150) text with this padding marks explanatory hints. Every hint
            // below uses the same style.
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Graph/text switching
        {
            graphSwitch = new StringBuffer();
            // Toggle values are stored as the strings "yes" and "no", not as booleans. The second
            // argument is only the value used when the key is missing.
            String storedValue = prefs.getString("Graph/text switching", "yes");
            graphSwitch.delete(0, graphSwitch.length());
            graphSwitch.append(storedValue);

            final String name = "Graph/text switching";
            final String label = getResources().getString(R.string.Graph_number_switching);
            // From here on each entry passes true, so createToggleEntry and the other helpers draw
            // a thin rule above it.
            separators = true;
            final StringBuffer prop = graphSwitch;

            createToggleEntry(this, mainLayout, prop, name, label, separators);

            // Only for transient simulations
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.Only_for_Transient_default_analysis));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Highlight wires
        {
            highlightWires = new StringBuffer();
            String storedValue = prefs.getString("Highlight wires", "yes");
            highlightWires.delete(0, highlightWires.length());
            highlightWires.append(storedValue);

            final String name = "Highlight wires";
            final String label = getResources().getString(R.string.Highlight_wires);
            separators = true;
            final StringBuffer prop = highlightWires;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Highlight adjacent wires
        {
            highlightAdjacentWires = new StringBuffer();
            String storedValue = prefs.getString("Highlight adjacent wires", "no");
            highlightAdjacentWires.delete(0, highlightAdjacentWires.length());
            highlightAdjacentWires.append(storedValue);

            final String name = "Highlight adjacent wires";
            final String label = getResources().getString(R.string.Highlight_adjacent_wires);
            separators = true;
            final StringBuffer prop = highlightAdjacentWires;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Wire indicator color
        {
            wireIndicatorColor = new StringBuffer();
            // Color keys hold "#aarrggbb" strings, the same format the createColorEntry listener
            // writes back, so a stored value and an edited value look alike.
            String storedValue = prefs.getString("Wire indicator color", "#ffcccccc");
            wireIndicatorColor.delete(0, wireIndicatorColor.length());
            wireIndicatorColor.append(storedValue);

            final String name = "Wire indicator color";
            final String label = getResources().getString(R.string.Wire_indicator_color);
            separators = true;
            final StringBuffer prop = wireIndicatorColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);

            // The color of indicators (arrows) of wire current shown by the EYE icon
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.The_color_of_indicators_arrows_of_wire_current_shown_by_the_EYE_icon));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Wire color
        {
            wireColor = new StringBuffer();
            String storedValue = prefs.getString("Wire color", "#ff555555"); // 0xff555555 is a dark gray color
            wireColor.delete(0, wireColor.length());
            wireColor.append(storedValue);

            final String name = "Wire color";
            final String label = getResources().getString(R.string.Wire_color);
            separators = true;
            final StringBuffer prop = wireColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Activate wire color
        {
            activateWireColor = new StringBuffer();
            String storedValue = prefs.getString("Activate wire color", "no");
            activateWireColor.delete(0, activateWireColor.length());
            activateWireColor.append(storedValue);

            final String name = "Activate wire color";
            final String label = getResources().getString(R.string.Activate_wire_color);
            separators = true;
            final StringBuffer prop = activateWireColor;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Symbol color
        {
            symbolColor = new StringBuffer();
            String storedValue = prefs.getString("Symbol color", "#ff555555"); // 0xff555555 is a dark gray color
            symbolColor.delete(0, symbolColor.length());
            symbolColor.append(storedValue);

            final String name = "Symbol color";
            final String label = getResources().getString(R.string.Symbol_color);
            separators = true;
            final StringBuffer prop = symbolColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Activate symbol color
        {
            activateSymbolColor = new StringBuffer();
            String storedValue = prefs.getString("Activate symbol color", "no");
            activateSymbolColor.delete(0, activateSymbolColor.length());
            activateSymbolColor.append(storedValue);

            final String name = "Activate symbol color";
            final String label = getResources().getString(R.string.Activate_symbol_color);
            separators = true;
            final StringBuffer prop = activateSymbolColor;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Node color
        {
            nodeColor = new StringBuffer();
            String storedValue = prefs.getString("Node color", "#ff555555"); // 0xff555555 is a dark gray color
            nodeColor.delete(0, nodeColor.length());
            nodeColor.append(storedValue);

            final String name = "Node color";
            final String label = getResources().getString(R.string.Node_color);
            separators = true;
            final StringBuffer prop = nodeColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Activate node color
        {
            activateNodeColor = new StringBuffer();
            String storedValue = prefs.getString("Activate node color", "no");
            activateNodeColor.delete(0, activateNodeColor.length());
            activateNodeColor.append(storedValue);

            final String name = "Activate node color";
            final String label = getResources().getString(R.string.Activate_node_color);
            separators = true;
            final StringBuffer prop = activateNodeColor;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Plot color 1 to 5
        {
            plotColorOne = new StringBuffer();
            String storedValue = prefs.getString("Plot color 1", "#ff008000"); // 0xff008000 is the green color for plotColorsRgba[1]
            plotColorOne.delete(0, plotColorOne.length());
            plotColorOne.append(storedValue);

            final String name = "Plot color 1";
            // The label appends the index to one translated word, so the five plot color rows
            // share one string resource.
            final String label = getResources().getString(R.string.Plot_color) + " 1";
            separators = true;
            final StringBuffer prop = plotColorOne;

            // separators stays true for plot colors 2 to 5 as well, so each of the five rows gets
            // its own rule.
            createColorEntry(this, mainLayout, prop, name, label, separators);

            plotColorTwo = new StringBuffer();
            String storedValue2 = prefs.getString("Plot color 2", "#ffff0000"); // 0xffff0000 is the red color for plotColorsRgba[2]
            plotColorTwo.delete(0, plotColorTwo.length());
            plotColorTwo.append(storedValue2);

            final String name2 = "Plot color 2";
            final String label2 = getResources().getString(R.string.Plot_color) + " 2";
            final StringBuffer prop2 = plotColorTwo;

            createColorEntry(this, mainLayout, prop2, name2, label2, separators);

            plotColorThree = new StringBuffer();
            String storedValue3 = prefs.getString("Plot color 3", "#ff0000ff"); // 0xff0000ff is the blue color for plotColorsRgba[3]
            plotColorThree.delete(0, plotColorThree.length());
            plotColorThree.append(storedValue3);

            final String name3 = "Plot color 3";
            final String label3 = getResources().getString(R.string.Plot_color) + " 3";
            final StringBuffer prop3 = plotColorThree;

            createColorEntry(this, mainLayout, prop3, name3, label3, separators);

            plotColorFour = new StringBuffer();
            String storedValue4 = prefs.getString("Plot color 4", "#ff8b4513"); // 0xff8b4513 is the brown color for plotColorsRgba[4]
            plotColorFour.delete(0, plotColorFour.length());
            plotColorFour.append(storedValue4);

            final String name4 = "Plot color 4";
            final String label4 = getResources().getString(R.string.Plot_color) + " 4";
            final StringBuffer prop4 = plotColorFour;

            createColorEntry(this, mainLayout, prop4, name4, label4, separators);

            plotColorFive = new StringBuffer();
            String storedValue5 = prefs.getString("Plot color 5", "#ff800080"); // 0xff800080 is the purple color for plotColorsRgba[5]
            plotColorFive.delete(0, plotColorFive.length());
            plotColorFive.append(storedValue5);

            final String name5 = "Plot color 5";
            final String label5 = getResources().getString(R.string.Plot_color) + " 5";
            final StringBuffer prop5 = plotColorFive;

            createColorEntry(this, mainLayout, prop5, name5, label5, separators);
        }

        // Current indicators
        {
            currentIndicators = new StringBuffer();
            // Preferences store language-independent keys such as "Arrow" or "Triangle 2", but the
            // combo shows translated text. The key is mapped to its label here and mapped back in
            // the combo listener. A missing or unknown key shows as Triangle.
            String storedValue = prefs.getString("Current indicators", "Triangle");

            String shownText;
            if (storedValue.equals("Arrow")) {
                shownText = getResources().getString(R.string.Arrow_indicator);

            } else if (storedValue.equals("Rectangle")) {
                shownText = getResources().getString(R.string.Rectangle_indicator);

            } else if (storedValue.equals("Triangle 2")) {
                shownText = getResources().getString(R.string.Triangle_2_indicator);

            } else if (storedValue.equals("Rectangle 2")) {
                // "Rectangle 2" has no string resource of its own. The shown text is the Rectangle
                // label plus " 2", and the listener builds the same string to compare against.
                shownText = getResources().getString(R.string.Rectangle_indicator) + " 2";

            } else {
                shownText = getResources().getString(R.string.Triangle_indicator);
            }

            currentIndicators.delete(0, currentIndicators.length());
            currentIndicators.append(shownText);

            final String name = "Current indicators";
            final String label = getResources().getString(R.string.Current_indicators);
            // This order is display order only. The listener sets the numeric code in
            // Glob.currentIndicators separately: Triangle→0, Arrow→1, Rectangle→2, Triangle 2→3,
            // Rectangle 2→4.
            String[] comboStrings = new String[]{getResources().getString(R.string.Triangle_indicator),
                    getResources().getString(R.string.Triangle_2_indicator),
                    getResources().getString(R.string.Arrow_indicator),
                    getResources().getString(R.string.Rectangle_indicator),
                    getResources().getString(R.string.Rectangle_indicator) + " 2"};
            separators = true;
            final StringBuffer prop = currentIndicators;

            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);
        }

        // Current indicator type
        {
            currentIndicatorType = new StringBuffer();
            // Uses the same key-to-label mapping as above. "Moving" is both the default and the
            // fallback for any unrecognised key.
            String storedValue = prefs.getString("Current indicator type", "Moving");

            String shownText;
            if (storedValue.equals("Moving single")) {
                shownText = getResources().getString(R.string.Moving_single);

            } else if (storedValue.equals("Static")) {
                shownText = getResources().getString(R.string.Static);

            } else if (storedValue.equals("Static shifted")) {
                shownText = getResources().getString(R.string.Static_shifted);

            } else { // Moving
                shownText = getResources().getString(R.string.Moving);
            }

            currentIndicatorType.delete(0, currentIndicatorType.length());
            currentIndicatorType.append(shownText);

            final String name = "Current indicator type";
            final String label = getResources().getString(R.string.Current_indicator_type);
            String[] comboStrings = new String[]{getResources().getString(R.string.Moving),
                    getResources().getString(R.string.Moving_single),
                    getResources().getString(R.string.Static),
                    getResources().getString(R.string.Static_shifted)};
            separators = true;
            final StringBuffer prop = currentIndicatorType;

            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);
        }

        // Voltage drop indicator
        {
            voltageDropIndicator = new StringBuffer();
            // Only "Simple" is matched; every other stored value, including a missing one, shows
            // as Enhanced.
            String storedValue = prefs.getString("Voltage drop indicator", "Enhanced");

            String shownText;
            if (storedValue.equals("Simple")) {
                shownText = getResources().getString(R.string.Simple);

            } else { // Enhanced
                shownText = getResources().getString(R.string.Enhanced);
            }

            voltageDropIndicator.delete(0, voltageDropIndicator.length());
            voltageDropIndicator.append(shownText);

            final String name = "Voltage drop indicator";
            final String label = getResources().getString(R.string.Voltage_drop_indicator);
            String[] comboStrings = new String[]{getResources().getString(R.string.Simple),
                    getResources().getString(R.string.Enhanced)};
            separators = true;
            final StringBuffer prop = voltageDropIndicator;

            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);
        }

        // Non-transparent graphs
        {
            nontransparentGraphs = new StringBuffer();
            String storedValue = prefs.getString("Non-transparent graphs", "no");
            nontransparentGraphs.delete(0, nontransparentGraphs.length());
            nontransparentGraphs.append(storedValue);

            final String name = "Non-transparent graphs";
            final String label = getResources().getString(R.string.Non_transparent_graphs);
            separators = true;
            final StringBuffer prop = nontransparentGraphs;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // App theme
        {
            appTheme = new StringBuffer();
            // This entry only rewrites the "App theme" key. The activity reads that key only in
            // onCreate, so a new choice shows when an activity is next created.
            String storedValue = prefs.getString("App theme", "Light");

            String shownText;

            if (storedValue.equals("Dark")) {
                shownText = getResources().getString(R.string.Dark);

            } else {
                shownText = getResources().getString(R.string.Light);
            }

            appTheme.delete(0, appTheme.length());
            appTheme.append(shownText);

            final String name = "App theme";
            final String label = getResources().getString(R.string.App_theme);
            String[] comboStrings = new String[]{getResources().getString(R.string.Light),
                    getResources().getString(R.string.Dark)};
            separators = true;
            final StringBuffer prop = appTheme;

            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);

            // A restart of the app is needed to apply the change
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.A_restart_of_the_app_is_needed_to_apply_the_change));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Theme
        {
            theme = new StringBuffer();
            // The stored Theme values are English phrases such as "Black (no label borders)". They
            // are kept in the local constants below and mapped to translated labels, and any other
            // value shows as White.
            String storedValue = prefs.getString("Theme", "White");

            final String white_no_label_borders = "White (no label borders)";
            final String black_them = "Black";
            final String black_no_label_borders = "Black (no label borders)";
            String shownText;

            if (storedValue.equals(white_no_label_borders)) {
                shownText = getResources().getString(R.string.White_no_label_borders);

            } else if (storedValue.equals(black_them)) {
                shownText = getResources().getString(R.string.Black_them);

            } else if (storedValue.equals(black_no_label_borders)) {
                shownText = getResources().getString(R.string.Black_no_label_borders);

            } else {
                shownText = getResources().getString(R.string.White_them);
            }

            theme.delete(0, theme.length());
            theme.append(shownText);

            final String name = "Theme";
            final String label = getResources().getString(R.string.Theme);
            String[] comboStrings = new String[]{getResources().getString(R.string.White_them),
                    getResources().getString(R.string.White_no_label_borders),
                    getResources().getString(R.string.Black_them),
                    getResources().getString(R.string.Black_no_label_borders)};
            separators = true;
            final StringBuffer prop = theme;

            // Choosing an item here hands the theme to Glob.circuit.activateThemeFile through the
            // combo listener rather than committing the key directly.
            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);

            // Applies to NEW circuits
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.Applies_to_NEW_circuits));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Apply Theme when opening circuits
        {
            applyThemeColors = new StringBuffer();
            String storedValue = prefs.getString("Apply Theme when opening circuits", "no");
            applyThemeColors.delete(0, applyThemeColors.length());
            applyThemeColors.append(storedValue);

            final String name = "Apply Theme when opening circuits";
            final String label = getResources().getString(R.string.Apply_Theme_when_opening_circuits);
            separators = true;
            final StringBuffer prop = applyThemeColors;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Rectangle selection
        {
            rectangleSelection = new StringBuffer();
            String storedValue = prefs.getString("Rectangle selection", "no");
            rectangleSelection.delete(0, rectangleSelection.length());
            rectangleSelection.append(storedValue);

            final String name = "Rectangle selection";
            final String label = getResources().getString(R.string.Rectangle_selection);
            separators = true;
            final StringBuffer prop = rectangleSelection;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Selection color
        {
            selectionColor = new StringBuffer();
            String storedValue = prefs.getString("Selection color", "#ffffff00"); // 0xffffff00 is the yellow color for Glob.SELECTED_ELEMENT_COLOR
            selectionColor.delete(0, selectionColor.length());
            selectionColor.append(storedValue);

            final String name = "Selection color";
            final String label = getResources().getString(R.string.Selection_color);
            separators = true;
            final StringBuffer prop = selectionColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Disable nonactive labels
        {
            disableNonactiveLabels = new StringBuffer();
            String storedValue = prefs.getString("Disable nonactive labels", "no");
            disableNonactiveLabels.delete(0, disableNonactiveLabels.length());
            disableNonactiveLabels.append(storedValue);

            final String name = "Disable nonactive labels";
            final String label = getResources().getString(R.string.Disable_nonactive_labels);
            separators = true;
            final StringBuffer prop = disableNonactiveLabels;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Disable labels in Restricted mode
        {
            disableLabelsInRestricted = new StringBuffer();
            String storedValue = prefs.getString("Disable labels in Restricted mode", "no");
            disableLabelsInRestricted.delete(0, disableLabelsInRestricted.length());
            disableLabelsInRestricted.append(storedValue);

            final String name = "Disable labels in Restricted mode";
            final String label = getResources().getString(R.string.Disable_labels_in_Restricted_mode);
            separators = true;
            final StringBuffer prop = disableLabelsInRestricted;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Native parameter's scrollbar
        {
            nativeParametersScrollbar = new StringBuffer();
            String storedValue = prefs.getString("Native parameter's scrollbar", "no");
            nativeParametersScrollbar.delete(0, nativeParametersScrollbar.length());
            nativeParametersScrollbar.append(storedValue);

            final String name = "Native parameter's scrollbar";
            final String label = getResources().getString(R.string.Native_parameters_scrollbar);
            separators = true;
            final StringBuffer prop = nativeParametersScrollbar;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // LED effects
        {
            ledEffects = new StringBuffer();
            String storedValue = prefs.getString("LED effects", "yes");
            ledEffects.delete(0, ledEffects.length());
            ledEffects.append(storedValue);

            final String name = "LED effects";
            final String label = getResources().getString(R.string.LED_effects);
            separators = true;
            final StringBuffer prop = ledEffects;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // LED max current
        {
            ledMaxCurrent = new StringBuffer();
            // Number keys hold a mantissa with an "E" exponent in base units. Here "10E-3" means
            // 10 mA, and createNumberEntry rebuilds this form after each accepted edit.
            String storedValue = prefs.getString("LED max current", "10E-3");
            ledMaxCurrent.delete(0, ledMaxCurrent.length());
            ledMaxCurrent.append(storedValue);

            final String name = "LED max current";
            final String label = getResources().getString(R.string.LED_max_current);
            separators = true;
            final StringBuffer prop = ledMaxCurrent;
            // Unit text with a leading space. createNumberEntry passes it to
            // Glob.getUnitArrayFromUnit to get the prefixed unit names for display.
            final String unit = " A";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Disable LED break
        {
            ledDisableBreak = new StringBuffer();
            String storedValue = prefs.getString("Disable LED break", "no");
            ledDisableBreak.delete(0, ledDisableBreak.length());
            ledDisableBreak.append(storedValue);

            final String name = "Disable LED break";
            final String label = getResources().getString(R.string.Disable_LED_break);
            separators = true;
            final StringBuffer prop = ledDisableBreak;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Automatic lighting
        {
            automaticLighting = new StringBuffer();
            String storedValue = prefs.getString("Automatic lighting", "yes");
            automaticLighting.delete(0, automaticLighting.length());
            automaticLighting.append(storedValue);

            final String name = "Automatic lighting";
            final String label = getResources().getString(R.string.Automatic_lighting);
            separators = true;
            final StringBuffer prop = automaticLighting;

            createToggleEntry(this, mainLayout, prop, name, label, separators);

            // For LEDs and lamps
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.For_LEDs_and_lamps));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Lamp effects
        {
            lampEffects = new StringBuffer();
            String storedValue = prefs.getString("Lamp effects", "yes");
            lampEffects.delete(0, lampEffects.length());
            lampEffects.append(storedValue);

            final String name = "Lamp effects";
            final String label = getResources().getString(R.string.Lamp_effects);
            separators = true;
            final StringBuffer prop = lampEffects;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Logic effects
        {
            logicEffects = new StringBuffer();
            String storedValue = prefs.getString("Logic effects", "yes");
            logicEffects.delete(0, logicEffects.length());
            logicEffects.append(storedValue);

            // The entry's name is "Logic IC effects" while the preference read above is "Logic
            // effects". The toggle listener matches this name but writes under "Logic effects", so
            // reading and writing use the same key.
            final String name = "Logic IC effects";
            final String label = getResources().getString(R.string.Logic_IC_effects);
            separators = true;
            final StringBuffer prop = logicEffects;

            createToggleEntry(this, mainLayout, prop, name, label, separators);

            // To see effects the IC's output voltage must be shown or Automatic IC effects must be checked
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.To_see_effects_the_ICs_output_voltage_must_be_shown_or_Automatic_IC_effects_must_be_checked));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Automatic IC effects
        {
            automaticICEffects = new StringBuffer();
            String storedValue = prefs.getString("Automatic IC effects", "no");
            automaticICEffects.delete(0, automaticICEffects.length());
            automaticICEffects.append(storedValue);

            final String name = "Automatic IC effects";
            final String label = getResources().getString(R.string.Automatic_IC_effects);
            separators = true;
            final StringBuffer prop = automaticICEffects;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Custom logic IC effects
        {
            customLogicEffects = new StringBuffer();
            String storedValue = prefs.getString("Custom logic IC effects", "yes");
            customLogicEffects.delete(0, customLogicEffects.length());
            customLogicEffects.append(storedValue);

            final String name = "Custom logic IC effects";
            final String label = getResources().getString(R.string.Custom_logic_IC_effects);
            separators = true;
            final StringBuffer prop = customLogicEffects;

            createToggleEntry(this, mainLayout, prop, name, label, separators);

        }

        // Preserve voltages
        {
            preserveVoltages = new StringBuffer();
            String storedValue = prefs.getString("Preserve voltages", "no");
            preserveVoltages.delete(0, preserveVoltages.length());
            preserveVoltages.append(storedValue);

            final String name = "Preserve voltages";
            final String label = getResources().getString(R.string.Preserve_voltages);
            separators = true;
            final StringBuffer prop = preserveVoltages;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Preserve voltages for switches
        {
            preserveVoltagesForSwitches = new StringBuffer();
            String storedValue = prefs.getString("Preserve voltages for switches", "yes");
            preserveVoltagesForSwitches.delete(0, preserveVoltagesForSwitches.length());
            preserveVoltagesForSwitches.append(storedValue);

            final String name = "Preserve voltages for switches";
            final String label = getResources().getString(R.string.Preserve_voltages_for_switches);
            separators = true;
            final StringBuffer prop = preserveVoltagesForSwitches;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Check for ground
        {
            checkForGround = new StringBuffer();
            String storedValue = prefs.getString("Check for ground", "yes");
            checkForGround.delete(0, checkForGround.length());
            checkForGround.append(storedValue);

            final String name = "Check for ground";
            final String label = getResources().getString(R.string.Check_for_ground);
            separators = true;
            final StringBuffer prop = checkForGround;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        {
            // Section heading followed by a heavier rule. The first entry after it passes
            // separators as false so no thin rule doubles up with this one.
            TextView textView = new TextView(this); // Title
            textView.setText(getResources().getString(R.string.SPICE_SETTINGS));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(15));
            mainLayout.addView(textView);

            Glob.separator(AppSettingsActivity.this, mainLayout, 1.0f, Color.argb(255, 80, 80, 80));
        }

        // Absolute tolerance
        {
            abstol = new StringBuffer();
            // Tolerances are stored as E-notation strings. This one must stay between 1E-17 and
            // 0.1 or the number listener rejects the edit, and the default 1E-12 sits well inside.
            String storedValue = prefs.getString("Absolute tolerance", "1E-12");
            abstol.delete(0, abstol.length());
            abstol.append(storedValue);

            final String name = "Absolute tolerance";
            final String label = getResources().getString(R.string.Absolute_tolerance);
            separators = false;
            final StringBuffer prop = abstol;
            // A blank unit makes the value dimensionless, but its unit order still sets the
            // exponent that createNumberEntry stores.
            final String unit = " ";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Voltage tolerance
        {
            vntol = new StringBuffer();
            // The accepted range is 1E-12 to 1, so the default 1E-6 is valid.
            String storedValue = prefs.getString("Voltage tolerance", "1E-6");
            vntol.delete(0, vntol.length());
            vntol.append(storedValue);

            final String name = "Voltage tolerance";
            final String label = getResources().getString(R.string.Voltage_tolerance);
            separators = true;
            final StringBuffer prop = vntol;
            final String unit = " ";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Relative tolerance
        {
            reltol = new StringBuffer();
            // The accepted range is 1E-6 to 0.1; the default 5E-3 lies inside it.
            String storedValue = prefs.getString("Relative tolerance", "5E-3");
            reltol.delete(0, reltol.length());
            reltol.append(storedValue);

            final String name = "Relative tolerance";
            final String label = getResources().getString(R.string.Relative_tolerance);
            separators = true;
            final StringBuffer prop = reltol;
            final String unit = " ";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Transient tolerance
        {
            trtol = new StringBuffer();
            // The accepted range is 0.1 to 1000; the default is 100.
            String storedValue = prefs.getString("Transient tolerance", "100");
            trtol.delete(0, trtol.length());
            trtol.append(storedValue);

            final String name = "Transient tolerance";
            final String label = getResources().getString(R.string.Transient_tolerance);
            separators = true;
            final StringBuffer prop = trtol;
            final String unit = " ";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Iteration limit
        {
            itl4 = new StringBuffer();
            // Stored as plain digits without an exponent, because this entry uses the "-1" unit
            // described below.
            String storedValue = prefs.getString("Iteration limit", "50");
            itl4.delete(0, itl4.length());
            itl4.append(storedValue);

            final String name = "Iteration limit";
            final String label = getResources().getString(R.string.Iteration_limit);
            separators = true;
            final StringBuffer prop = itl4;
            // "-1" is a marker, not a unit. createNumberEntry then stores the plain digits without
            // an "E" exponent and shows no unit, so this key holds integers such as "50".
            final String unit = "-1";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Minimum conductance
        {
            gmin = new StringBuffer();
            // The accepted range is 1E-17 to 0.1; the default 100E-12 is 1E-10.
            String storedValue = prefs.getString("Minimum conductance", "100E-12");
            gmin.delete(0, gmin.length());
            gmin.append(storedValue);

            final String name = "Minimum conductance";
            final String label = getResources().getString(R.string.Minimum_conductance);
            separators = true;
            final StringBuffer prop = gmin;
            final String unit = " ";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Integration method
        {
            integrationMethod = new StringBuffer();
            // Method names are shown untranslated, so the stored and shown text are the same. Any
            // value other than "Gear" shows as Trap.
            String storedValue = prefs.getString("Integration method", "Trap");

            String shownText;
            if (storedValue.equals("Gear")) {
                shownText = "Gear";

            } else { // Trap
                shownText = "Trap";
            }

            integrationMethod.delete(0, integrationMethod.length());
            integrationMethod.append(shownText);

            final String name = "Integration method";
            final String label = getResources().getString(R.string.Integration_method);
            String[] comboStrings = new String[]{"Trap", "Gear"};
            separators = true;
            final StringBuffer prop = integrationMethod;

            createComboEntry(this, mainLayout, prop, name, label, comboStrings, separators);

            // Notice the "Force Gear" integration in Circuit Properties
            TextView textView = new TextView(this);
            textView.setText(getResources().getString(R.string.Notice_the_Force_Gear_integration_in_Circuit_Properties));
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(15));
            textView.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(textView);
        }

        // Closes the integration block with a heavier rule. That is why Tmax divider below passes
        // separators as false.
        Glob.separator(AppSettingsActivity.this, mainLayout, 1.0f, Color.argb(255, 80, 80, 80));

        // Tmax divider
        {
            tmaxDivider = new StringBuffer();
            // The accepted range is 1 to 1000; the default "1" is the lowest allowed value.
            String storedValue = prefs.getString("Tmax divider", "1");
            tmaxDivider.delete(0, tmaxDivider.length());
            tmaxDivider.append(storedValue);

            final String name = "Tmax divider";
            final String label = getResources().getString(R.string.Tmax_divider);
            separators = false;
            final StringBuffer prop = tmaxDivider;
            final String unit = " ";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // A thicker bottom rule separates the settings from the consent section that follows.
        Glob.separatorBottom(AppSettingsActivity.this, mainLayout, 2.0f, Color.argb(255, 70, 70, 70));

        {
            TextView textView = new TextView(AppSettingsActivity.this);
            textView.setText("For European users:");
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(1), Glob.dp(5), Glob.dp(5));
            mainLayout.addView(textView);
        }

        {
            // Reset consent button
            ImageButton imageButton = new ImageButton(this);
            // An image-only button; its whole action is in the click listener below.
            imageButton.setImageResource(R.drawable.reset_consent);
            imageButton.setBackgroundResource(R.drawable.mybutton);
            LinearLayout.LayoutParams tv2LayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tv2LayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            tv2LayoutParams.setMargins(Glob.dp(6), Glob.dp(6), Glob.dp(6), Glob.dp(20)); // left, top, right, bottom
            imageButton.setLayoutParams(tv2LayoutParams);
            int PV = Glob.dp(3);
            imageButton.setPadding(PV, PV, PV, PV);
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // Only sets a global flag and closes this screen. No preference is written
                    // here, and nothing in this activity reads the flag afterwards.
                    Glob.resetConsent = true;
                    finish();
                }
            });

            mainLayout.addView(imageButton);
        }

        Glob.separatorBottom(AppSettingsActivity.this, mainLayout, 2.0f, Color.argb(255, 70, 70, 70));

        // Built the same way at the end of both pages: a medium "Help:" heading above a small
        // clickable link.
        LinearLayout helpSection = new LinearLayout(AppSettingsActivity.this);
        helpSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(Glob.dp(7), Glob.dp(10), Glob.dp(10), Glob.dp(10)); // left, top, right, bottom
        helpSection.setLayoutParams(layoutParams2);

        TextView textView5 = new TextView(AppSettingsActivity.this);
        textView5.setText(getResources().getString(R.string.Help) + ": ");
        textView5.setTextAppearance(AppSettingsActivity.this, android.R.style.TextAppearance_Medium);
        helpSection.addView(textView5);

        TextView textView6 = new TextView(AppSettingsActivity.this);
        textView6.setClickable( true );
        // A link inside the HTML text only responds to taps when a LinkMovementMethod is set on
        // the view; Html.fromHtml on the following lines turns the anchor markup into that link
        // span.
        textView6.setMovementMethod( LinkMovementMethod.getInstance() );
        String didUrlText2 = "<a href='https://app-help.example/help#settings'>app-help.example/help#settings</a>";
        textView6.setText(Html.fromHtml(didUrlText2));
        textView6.setTextAppearance(AppSettingsActivity.this, android.R.style.TextAppearance_Small);
        helpSection.addView(textView6);

        mainLayout.addView(helpSection);
    } // End of createDialog()

    /**
     * Builds the advanced page the same way as createDialog, using only toggle, color and number
     * entries with no hints, and ends with the same help section. It also reassigns prefs, so this
     * page's listeners commit to the same default preferences.
     */
    public void createDialogAdvanced() {
        mainLayout = new LinearLayout(AppSettingsActivity.this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, 0, 0, Glob.dp(25)); // left, top, right, bottom
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(7), 0, Glob.dp(7), Glob.dp(10)); // left, top, right, bottom
        mainLayout.setLayoutParams(layoutParams);

        // Retrieve the preferences for the initial display
        prefs = PreferenceManager.getDefaultSharedPreferences(AppSettingsActivity.this);

        boolean separators = false;

        // Use ngspice
        {
            useNgspice = new StringBuffer();
            String digDiodeCase = prefs.getString("Use ngspice", "no");
            useNgspice.delete(0, useNgspice.length());
            useNgspice.append(digDiodeCase);

            final String name = "Use ngspice";
            final String label = getResources().getString(R.string.Use_ngspice);
            // Set to true before the first entry, so unlike the basic page the advanced page
            // starts with a rule above its first toggle.
            separators = true;
            final StringBuffer prop = useNgspice;
            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Activate rshunt
        {
            activateRshunt = new StringBuffer();
            String digDiodeCase = prefs.getString("Activate rshunt", "no");
            activateRshunt.delete(0, activateRshunt.length());
            activateRshunt.append(digDiodeCase);

            final String name = "Activate rshunt";
            // The label joins a translated "Activate" with the untranslated term; the key stays
            // "Activate rshunt", which the toggle listener matches.
            final String label = getResources().getString(R.string.Activate) + " rshunt";
            separators = true;
            final StringBuffer prop = activateRshunt;
            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // rshunt
        {
            rshunt = new StringBuffer();
            // Ohm-valued. The number listener accepts 1E3 to 1E17, and the default 10E9 is inside
            // that range.
            final String storedValue = prefs.getString("rshunt", "10E9");
            rshunt.delete(0, rshunt.length());
            rshunt.append(storedValue);

            final String name = "rshunt";
            final String label = "rshunt";
            final String unit = " \u03A9";
            separators = true;
            final StringBuffer prop = rshunt;
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Activate rseries
        {
            activateRseries = new StringBuffer();
            String digDiodeCase = prefs.getString("Activate rseries", "no");
            activateRseries.delete(0, activateRseries.length());
            activateRseries.append(digDiodeCase);

            final String name = "Activate rseries";
            final String label = getResources().getString(R.string.Activate) + " rseries";
            separators = true;
            final StringBuffer prop = activateRseries;
            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // rseries
        {
            rseries = new StringBuffer();
            // Ohm-valued. The accepted range is 1E-17 to 1E3, and the default 100E-6 is 0.1
            // milliohm.
            final String storedValue = prefs.getString("rseries", "100E-6");
            rseries.delete(0, rseries.length());
            rseries.append(storedValue);

            final String name = "rseries";
            final String label = "rseries";
            final String unit = " \u03A9";
            separators = true;
            final StringBuffer prop = rseries;
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Constant speed
        {
            constantSpeed = new StringBuffer();
            String storedValue = prefs.getString("Constant speed", "yes");
            constantSpeed.delete(0, constantSpeed.length());
            constantSpeed.append(storedValue);

            final String name = "Constant speed";
            final String label = getResources().getString(R.string.Constant_speed);
            separators = true;
            final StringBuffer prop = constantSpeed;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Resume mode
        {
            resumeMode = new StringBuffer();
            String storedValue = prefs.getString("Resume mode", "no");
            resumeMode.delete(0, resumeMode.length());
            resumeMode.append(storedValue);

            final String name = "Resume mode";
            // The key is "Resume mode" while the label comes from the Pause_mode resource. The
            // listener matches the key, so changing the label text does not affect storage.
            final String label = getResources().getString(R.string.Pause_mode);
            separators = true;
            final StringBuffer prop = resumeMode;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Information bar
        {
            informationBar = new StringBuffer();
            String storedValue = prefs.getString("Information bar", "no");
            informationBar.delete(0, informationBar.length());
            informationBar.append(storedValue);

            final String name = "Information bar";
            final String label = getResources().getString(R.string.Information_bar);
            separators = true;
            final StringBuffer prop = informationBar;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Wires using nodes
        {
            wiresUsingNodes = new StringBuffer();
            String storedValue = prefs.getString("Wires using nodes", "no");
            wiresUsingNodes.delete(0, wiresUsingNodes.length());
            wiresUsingNodes.append(storedValue);

            final String name = "Wires using nodes";
            final String label = getResources().getString(R.string.Wires_using_nodes);
            separators = true;
            final StringBuffer prop = wiresUsingNodes;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Find nearest point
        {
            findNearestPoint = new StringBuffer();
            String storedValue = prefs.getString("Find nearest point", "yes");
            findNearestPoint.delete(0, findNearestPoint.length());
            findNearestPoint.append(storedValue);

            final String name = "Find nearest point";
            final String label = getResources().getString(R.string.Find_nearest_point);
            separators = true;
            final StringBuffer prop = findNearestPoint;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Tap cancellation
        {
            tapCancellation = new StringBuffer();
            String storedValue = prefs.getString("Tap cancellation", "no");
            tapCancellation.delete(0, tapCancellation.length());
            tapCancellation.append(storedValue);

            final String name = "Tap cancellation";
            final String label = getResources().getString(R.string.Tap_cancellation);
            separators = true;
            final StringBuffer prop = tapCancellation;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Selected node color
        {
            selectedNodeColor = new StringBuffer();
            String storedValue = prefs.getString("Selected node color", "#ffff0000"); // 0xffff0000 is the red color for Glob.selectedNodeColor
            selectedNodeColor.delete(0, selectedNodeColor.length());
            selectedNodeColor.append(storedValue);

            final String name = "Selected node color";
            final String label = getResources().getString(R.string.Selected_node_color);
            separators = true;
            final StringBuffer prop = selectedNodeColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Elements by tapping
        {
            elementsByTapping = new StringBuffer();
            String storedValue = prefs.getString("Elements by tapping", "no");
            elementsByTapping.delete(0, elementsByTapping.length());
            elementsByTapping.append(storedValue);

            final String name = "Elements by tapping";
            final String label = getResources().getString(R.string.Elements_by_tapping);
            separators = true;
            final StringBuffer prop = elementsByTapping;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Corner placement
        {
            cornerPlacement = new StringBuffer();
            String storedValue = prefs.getString("Corner placement", "no");
            cornerPlacement.delete(0, cornerPlacement.length());
            cornerPlacement.append(storedValue);

            final String name = "Corner placement";
            final String label = getResources().getString(R.string.Corner_placement);
            separators = true;
            final StringBuffer prop = cornerPlacement;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Custom menu
        {
            customMenu = new StringBuffer();
            String storedValue = prefs.getString("Custom menu", "no");
            customMenu.delete(0, customMenu.length());
            customMenu.append(storedValue);

            final String name = "Custom menu";
            final String label = getResources().getString(R.string.Custom_menu);
            separators = true;
            final StringBuffer prop = customMenu;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Fill elements
        {
            fillElements = new StringBuffer();
            String storedValue = prefs.getString("Fill elements", "no");
            fillElements.delete(0, fillElements.length());
            fillElements.append(storedValue);

            final String name = "Fill elements";
            final String label = getResources().getString(R.string.Fill_elements);
            separators = true;
            final StringBuffer prop = fillElements;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Element color
        {
            elementColor = new StringBuffer();
            String storedValue = prefs.getString("Element color", "#ffe5ffff"); // 0xffe5ffff is the light blue color for Glob.elementColor
            elementColor.delete(0, elementColor.length());
            elementColor.append(storedValue);

            final String name = "Element color";
            final String label = getResources().getString(R.string.Element_color);
            separators = true;
            final StringBuffer prop = elementColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Hide indicators
        {
            hideIndicators = new StringBuffer();
            String storedValue = prefs.getString("Hide indicators", "no");
            hideIndicators.delete(0, hideIndicators.length());
            hideIndicators.append(storedValue);

            final String name = "Hide indicators";
            final String label = getResources().getString(R.string.Hide_indicators);
            separators = true;
            final StringBuffer prop = hideIndicators;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Hide LED indicators
        {
            hideLedIndicators = new StringBuffer();
            String storedValue = prefs.getString("Hide LED indicators", "no");
            hideLedIndicators.delete(0, hideLedIndicators.length());
            hideLedIndicators.append(storedValue);

            final String name = "Hide LED indicators";
            final String label = getResources().getString(R.string.Hide_LED_indicators);
            separators = true;
            final StringBuffer prop = hideLedIndicators;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Automatic wire deletion
        {
            automaticWireDeletion = new StringBuffer();
            String storedValue = prefs.getString("Automatic wire deletion", "no");
            automaticWireDeletion.delete(0, automaticWireDeletion.length());
            automaticWireDeletion.append(storedValue);

            final String name = "Automatic wire deletion";
            final String label = getResources().getString(R.string.Automatic_wire_deletion);
            separators = true;
            final StringBuffer prop = automaticWireDeletion;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Logic states
        {
            logicStates = new StringBuffer();
            String storedValue = prefs.getString("Logic states", "no");
            logicStates.delete(0, logicStates.length());
            logicStates.append(storedValue);

            final String name = "Logic states";
            final String label = getResources().getString(R.string.Logic_states);
            separators = true;
            final StringBuffer prop = logicStates;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Logic states for digital elements
        {
            logicStatesForDigitalElements = new StringBuffer();
            String storedValue = prefs.getString("Logic states for digital elements", "yes");
            logicStatesForDigitalElements.delete(0, logicStatesForDigitalElements.length());
            logicStatesForDigitalElements.append(storedValue);

            final String name = "Logic states for digital elements";
            final String label = getResources().getString(R.string.Logic_states_for_digital_elements);
            separators = true;
            final StringBuffer prop = logicStatesForDigitalElements;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Logical numbers
        {
            logicalNumbers = new StringBuffer();
            String storedValue = prefs.getString("Logical numbers", "no");
            logicalNumbers.delete(0, logicalNumbers.length());
            logicalNumbers.append(storedValue);

            final String name = "Logical numbers";
            final String label = getResources().getString(R.string.Logical_numbers);
            separators = true;
            final StringBuffer prop = logicalNumbers;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Threshold voltage
        {
            thresholdVoltage = new StringBuffer();
            // In volts. The number listener accepts 0 to 100, with 2.5 as the default.
            String storedValue = prefs.getString("Threshold voltage", "2.5");
            thresholdVoltage.delete(0, thresholdVoltage.length());
            thresholdVoltage.append(storedValue);

            final String name = "Threshold voltage";
            final String label = getResources().getString(R.string.Threshold_voltage);
            separators = true;
            final StringBuffer prop = thresholdVoltage;
            final String unit = " V";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Text color of logic effects
        {
            logicEffectsTextColor = new StringBuffer();
            String storedValue = prefs.getString("Text color of logic effects", "#ffffffff"); // 0xffffffff is the white color for Glob.logicEffectsTextColor
            logicEffectsTextColor.delete(0, logicEffectsTextColor.length());
            logicEffectsTextColor.append(storedValue);

            final String name = "Text color of logic effects";
            final String label = getResources().getString(R.string.Text_color_of_logic_effects);
            separators = true;
            final StringBuffer prop = logicEffectsTextColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Color of logical high
        {
            logicalHighColor = new StringBuffer();
            String storedValue = prefs.getString("Color of logical high", "#ffc0362c"); // 0xffc0362c is the red color for Glob.logicalHighColor
            logicalHighColor.delete(0, logicalHighColor.length());
            logicalHighColor.append(storedValue);

            final String name = "Color of logical high";
            final String label = getResources().getString(R.string.Color_of_logical_high);
            separators = true;
            final StringBuffer prop = logicalHighColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Color of logical low
        {
            logicalLowColor = new StringBuffer();
            String storedValue = prefs.getString("Color of logical low", "#ffaaaaaa"); // 0xffaaaaaa is the gray color for Glob.logicalLowColor
            logicalLowColor.delete(0, logicalLowColor.length());
            logicalLowColor.append(storedValue);

            final String name = "Color of logical low";
            final String label = getResources().getString(R.string.Color_of_logical_low);
            separators = true;
            final StringBuffer prop = logicalLowColor;

            createColorEntry(this, mainLayout, prop, name, label, separators);
        }

        // Code models
        {
            codeModels = new StringBuffer();
            String storedValue = prefs.getString("Code models", "yes");
            codeModels.delete(0, codeModels.length());
            codeModels.append(storedValue);

            final String name = "Code models";
            final String label = getResources().getString(R.string.Code_models_for_digital_circuits);
            separators = true;
            final StringBuffer prop = codeModels;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Automatic repair of oscilloscopes
        {
            automaticRepairOfOscilloscopes = new StringBuffer();
            String storedValue = prefs.getString("Automatic repair of oscilloscopes", "yes");
            automaticRepairOfOscilloscopes.delete(0, automaticRepairOfOscilloscopes.length());
            automaticRepairOfOscilloscopes.append(storedValue);

            final String name = "Automatic repair of oscilloscopes";
            final String label = getResources().getString(R.string.Automatic_repair_of_oscilloscopes);
            separators = true;
            final StringBuffer prop = automaticRepairOfOscilloscopes;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Plot font size
        {
            plotFontSize = new StringBuffer();
            // A percentage. The accepted range is 50 to 200, so the default 100 is the middle of
            // it.
            String um31Cases = prefs.getString("Plot font size", "100");
            plotFontSize.delete(0, plotFontSize.length());
            plotFontSize.append(um31Cases);

            final String name = "Plot font size";
            final String label = getResources().getString(R.string.Plot_font_size);
            separators = true;
            final StringBuffer prop = plotFontSize;
            final String unit = " %";
            createNumberEntry(this, mainLayout, prop, name, label, separators, unit);
        }

        // Always download web book
        {
            alwaysDownloadWebBook = new StringBuffer();
            // Its listener commits the key and raises Glob.changeOptionsMenu rather than setting a
            // setting flag.
            String storedValue = prefs.getString("Always download web book", "no");
            alwaysDownloadWebBook.delete(0, alwaysDownloadWebBook.length());
            alwaysDownloadWebBook.append(storedValue);

            final String name = "Always download web book";
            final String label = getResources().getString(R.string.Always_download_web_book);
            separators = true;
            final StringBuffer prop = alwaysDownloadWebBook;

            createToggleEntry(this, mainLayout, prop, name, label, separators);
        }

        // Same heavy rule and help section as the basic page, so both pages end alike.
        Glob.separatorBottom(AppSettingsActivity.this, mainLayout, 2.0f, Color.argb(255, 70, 70, 70));

        LinearLayout helpSection = new LinearLayout(AppSettingsActivity.this);
        helpSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(Glob.dp(7), Glob.dp(10), Glob.dp(10), Glob.dp(10)); // left, top, right, bottom
        helpSection.setLayoutParams(layoutParams2);

        TextView textView5 = new TextView(AppSettingsActivity.this);
        textView5.setText(getResources().getString(R.string.Help) + ": ");
        textView5.setTextAppearance(AppSettingsActivity.this, android.R.style.TextAppearance_Medium);
        helpSection.addView(textView5);

        TextView textView6 = new TextView(AppSettingsActivity.this);
        textView6.setClickable( true );
        textView6.setMovementMethod( LinkMovementMethod.getInstance() );
        String didUrlText2 = "<a href='https://app-help.example/help#settings'>app-help.example/help#settings</a>";
        textView6.setText(Html.fromHtml(didUrlText2));
        textView6.setTextAppearance(AppSettingsActivity.this, android.R.style.TextAppearance_Small);
        helpSection.addView(textView6);

        mainLayout.addView(helpSection);
    } // End of createDialogAdvanced()

    // Color callback
    public void createColorEntry(final Context context, LinearLayout linearLayout, final StringBuffer strBuffer, final String name, final String label, boolean separators) {
        // Adds a color row through Glob.createColorEntry and watches its text. On each change it
        // re-reads the color, rewrites strBuffer as "#aarrggbb" and, for each tag listed below,
        // commits the string and updates the matching Glob field. A tag without a branch would
        // update only the buffer.
        if (separators) {
            // The rule is added before the row, so it sits above the entry it belongs to.
            Glob.separator(context, linearLayout, 0.5f, Color.argb(255, 180, 180, 180));
        }

        // The helper returns the ColorView. Its text-change listener is the only hook used to
        // learn about a new color.
        final ColorView colorView = Glob.createColorEntry(context, manager, linearLayout, strBuffer, name, label);

        colorView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                int currentColorSelection = colorView.getColor(); // This is an integer

                String strTag = (colorView.getTag()).toString();

                // Retrieve Alpha values, Red, Green, and Blue values from the integer
                int alpha = (currentColorSelection >> 24) & 0xff;
                int red = (currentColorSelection >> 16) & 0xff;
                int green = (currentColorSelection >> 8) & 0xff;
                int blue = (currentColorSelection >> 0) & 0xff;

                // Create a String hex color code value. The format is: #aarrggbb where aa=Alpha rr=red gg=green and bb=blue
                String hexColor = String.format("#%02x", alpha) + String.format("%02x", red) + String.format("%02x", green) + String.format("%02x", blue);
                strBuffer.delete(0, strBuffer.length());
                strBuffer.append(hexColor);

                // Each branch commits the hex string under the tag as its key. It then converts
                // the string with Glob.aToColor, or stores it as text, in the Glob field the
                // drawing code reads.
                if (strTag.equals("Selection color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    // commit writes synchronously, so the new value is stored before this handler
                    // returns.
                    ed.commit();

                    Glob.SELECTED_ELEMENT_COLOR = Glob.aToColor(hexColor);

                } else if (strTag.equals("Wire indicator color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    // Slot 20 of plotColorsRgba belongs to the wire current indicator.
                    // setPlotColors only handles numbers 1 to 19, so this slot is repainted by the
                    // loop below instead.
                    Glob.plotColorsRgba[20] = hexColor; // Wire current indicator

                    // Update wire indicator with new color
                    List<Elem> elemList = Glob.circuit.getCircuitElements();

                    Iterator<Elem> it4 = elemList.iterator();

                    while (it4.hasNext()) {
                        Elem tempElem = it4.next();

                        if (tempElem.isWire()) {
                            // Only the sub named "pin-1-W-I" on a wire carries the current
                            // indicator; wires without it are skipped.
                            Sub tempSub = tempElem.getSubOfName("pin-1-W-I"); // The wire current measurement

                            if (tempSub != null && tempSub.getPlotColorNumber() == 20 /* Wire current indicator used color 20 */) {
                                if (tempSub.getShowIndicator().toString().equals("yes")) { // change color only for showing wires
                                    String strBuf;
                                    // The number 20 is written back unchanged as text and as an
                                    // int. The label color is then recomputed by parsing the new
                                    // hex string now held in slot 20.
                                    strBuf = String.format(Locale.ROOT, "%d", 20);
                                    tempSub.setPlotColor(strBuf); // Resulting String is formatted according to the specified formatter argument

                                    tempSub.setPlotColorNumber(20);
                                    tempSub.setLabelColorNumber(Color.parseColor(Glob.plotColorsRgba[tempSub.getPlotColorNumber()]));
                                }
                            }
                        }
                    }

                } else if (strTag.equals("Wire color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.wireColor = Glob.aToColor(hexColor);

                } else if (strTag.equals("Symbol color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.symbolColor = Glob.aToColor(hexColor);

                } else if (strTag.equals("Plot color 1")) {
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putString(strTag, hexColor);
                    ed.commit();

                    // The table is written only when it has its full 21 slots, 0 to 20. A missing
                    // or shorter table leaves plot colors as they were, while the preference is
                    // still saved.
                    if (Glob.plotColorsRgba != null && Glob.plotColorsRgba.length == 21) {
                        Glob.plotColorsRgba[1] = hexColor; // The plot color
                    }

                    // Re-derives the label colors of all measuring subs from the table just
                    // updated, so existing plots change color at once.
                    setPlotColors();

                } else if (strTag.equals("Plot color 2")) {
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putString(strTag, hexColor);
                    ed.commit();

                    if (Glob.plotColorsRgba != null && Glob.plotColorsRgba.length == 21) {
                        Glob.plotColorsRgba[2] = hexColor; // The plot color
                    }

                    setPlotColors();

                } else if (strTag.equals("Plot color 3")) {
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putString(strTag, hexColor);
                    ed.commit();

                    if (Glob.plotColorsRgba != null && Glob.plotColorsRgba.length == 21) {
                        Glob.plotColorsRgba[3] = hexColor; // The plot color
                    }

                    setPlotColors();

                } else if (strTag.equals("Plot color 4")) {
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putString(strTag, hexColor);
                    ed.commit();

                    if (Glob.plotColorsRgba != null && Glob.plotColorsRgba.length == 21) {
                        Glob.plotColorsRgba[4] = hexColor; // The plot color
                    }

                    setPlotColors();

                } else if (strTag.equals("Plot color 5")) {
                    SharedPreferences.Editor ed = prefs.edit();

                    ed.putString(strTag, hexColor);
                    ed.commit();

                    if (Glob.plotColorsRgba != null && Glob.plotColorsRgba.length == 21) {
                        Glob.plotColorsRgba[5] = hexColor; // The plot color
                    }

                    setPlotColors();
                } else if (strTag.equals("Node color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.nodeColor = Glob.aToColor(hexColor);

                    // Apply now node colors
                    applyNodeColors();

                } else if (strTag.equals("Element color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    // Only stored and cached in Glob. Unlike node colors, nothing is redrawn here,
                    // so the change appears the next time elements are drawn.
                    Glob.elementColor = Glob.aToColor(hexColor);

                } else if (strTag.equals("Selected node color")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.selectedNodeColor = Glob.aToColor(hexColor);

                } else if (strTag.equals("Text color of logic effects")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.logicEffectsTextColor = Glob.aToColor(hexColor);

                } else if (strTag.equals("Color of logical high")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.logicalHighColor = Glob.aToColor(hexColor);

                } else if (strTag.equals("Color of logical low")) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, hexColor);
                    ed.commit();

                    Glob.logicalLowColor = Glob.aToColor(hexColor);
                }
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {

            }

        });
    } // End of createColorEntry()

    // Combo callback
    public void createComboEntry(final Context context, LinearLayout linearLayout, final StringBuffer strBuffer, final String name, final String label, String[] comboStrings, boolean separators) {
        // Adds a spinner through Glob.createComboEntry and reacts to every selection after the
        // first. It copies the shown text into strBuffer, maps that text back to a
        // language-independent key, commits it and, for most keys, sets the matching Glob field.
        // Theme differs: it is passed to Glob.circuit.activateThemeFile and no preference is
        // written here.
        if (separators) {
            Glob.separator(context, linearLayout, 0.5f, Color.argb(255, 180, 180, 180));
        }

        final Spinner spinner = Glob.createComboEntry(context, linearLayout, strBuffer, name, label, comboStrings, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner reports its initial selection through onItemSelected when it is first laid
            // out. This flag drops that first call, so building a page never rewrites preferences.
            private boolean init = true;

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int pos, long id ) {
                if (!init) { // Not on startup creation

                    // Dispatches on the name passed in rather than on a view tag, unlike the
                    // color, toggle and number helpers.
                    String strTag = name;

                    String currentSelection;
                    // A spinner with no selection yields an empty string. Every branch below then
                    // falls through to its default: White, Light, English, Triangle, Trap, Moving
                    // or Enhanced.
                    if (spinner.getSelectedItem() == null) {
                        currentSelection = "";

                    } else {
                        currentSelection = spinner.getSelectedItem().toString();

                    }

                    strBuffer.delete(0, strBuffer.length());
                    strBuffer.append(currentSelection);

                    if (strTag.equals("Theme")) {
                        // The buffer holds shown text, so the comparison uses translated labels.
                        // Each choice passes a theme file name and the English key that matches
                        // the constants createDialog compares against.
                        String white_no_label_borders = getResources().getString(R.string.White_no_label_borders);
                        String black_them = getResources().getString(R.string.Black_them);
                        String black_no_label_borders = getResources().getString(R.string.Black_no_label_borders);

                        if (currentSelection.equals(white_no_label_borders)) {
                            Glob.circuit.activateThemeFile(Glob.INITIAL_FILE, "Untitled-white-no-borders.elst", "White (no label borders)");

                        } else if (currentSelection.equals(black_them)) {
                            Glob.circuit.activateThemeFile(Glob.INITIAL_FILE, "Untitled-black.elst", "Black");

                        } else if (currentSelection.equals(black_no_label_borders)) {
                            Glob.circuit.activateThemeFile(Glob.INITIAL_FILE, "Untitled-black-no-borders.elst", "Black (no label borders)");

                        } else {
                            Glob.circuit.activateThemeFile(Glob.INITIAL_FILE, "Untitled.elst", "White");
                        }

                    } else if (strTag.equals("App theme")) {
                        SharedPreferences.Editor ed = prefs.edit();

                        // Stored as "Dark" or "Light" whatever the display language, which are the
                        // values onCreate tests.
                        if (currentSelection.equals(getResources().getString(R.string.Dark))) {
                            ed.putString("App theme", "Dark");

                        } else {
                            ed.putString("App theme", "Light");
                        }

                        ed.commit();

                    } else if (strTag.equals("Language")) {
                        SharedPreferences.Editor ed = prefs.edit();

                        String oldLanguage;
                        // Read before the commit below, so it still holds the previous language
                        // for the analytics event.
                        oldLanguage = prefs.getString("Language", "English");

                        // Each known language is stored exactly as shown. Any other text,
                        // including the empty fallback, is stored as English.
                        if (currentSelection.equals("German")) {
                            ed.putString("Language", currentSelection);

                        } else if (currentSelection.equals("Portuguese")) {
                            ed.putString("Language", currentSelection);

                        } else if (currentSelection.equals("Spanish")) {
                            ed.putString("Language", currentSelection);

                        } else if (currentSelection.equals("Italian")) {
                            ed.putString("Language", currentSelection);

                        } else if (currentSelection.equals("Russian")) {
                            ed.putString("Language", currentSelection);

                        } else if (currentSelection.equals("French")) {
                            ed.putString("Language", currentSelection);

                        } else {
                            ed.putString("Language", "English");
                        }

                        ed.commit();

                        // Track changes for Google analytics
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "600");
                        // The name carries the old and new languages joined by "-", for example
                        // "Language: English-French".
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Language: " + oldLanguage + "-" + currentSelection);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Language Change");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                    } else if (strTag.equals("Current indicators")) {
                        SharedPreferences.Editor ed = prefs.edit();

                        // Maps the translated text back to the stored key and to the integer code
                        // that Glob.currentIndicators uses.
                        if (currentSelection.equals(getResources().getString(R.string.Arrow_indicator))) {
                            ed.putString("Current indicators", "Arrow");
                            Glob.currentIndicators = 1;

                        } else if (currentSelection.equals(getResources().getString(R.string.Rectangle_indicator))) {
                            ed.putString("Current indicators", "Rectangle");
                            Glob.currentIndicators = 2;

                        } else if (currentSelection.equals(getResources().getString(R.string.Triangle_2_indicator))) {
                            ed.putString("Current indicators", "Triangle 2");
                            Glob.currentIndicators = 3;

                        } else if (currentSelection.equals(getResources().getString(R.string.Rectangle_indicator) + " 2")) {
                            ed.putString("Current indicators", "Rectangle 2");
                            Glob.currentIndicators = 4;

                        } else {
                            ed.putString("Current indicators", "Triangle");
                            Glob.currentIndicators = 0;
                        }

                        ed.commit();

                    } else if (strTag.equals("Integration method")) {
                        SharedPreferences.Editor ed = prefs.edit();

                        // Method names are untranslated, so the shown text is compared directly,
                        // and Glob.integMethod takes the same string as the preference.
                        if (currentSelection.equals("Gear")) {
                            ed.putString("Integration method", "Gear");
                            Glob.integMethod = "Gear";

                        } else {
                            ed.putString("Integration method", "Trap");
                            Glob.integMethod = "Trap";
                        }

                        ed.commit();

                    } else if (strTag.equals("Current indicator type")) {
                        SharedPreferences.Editor ed = prefs.edit();

                        // Stored keys and Glob.currentIndicatorType use the same English strings;
                        // only the shown labels are translated.
                        if (currentSelection.equals(getResources().getString(R.string.Moving_single))) {
                            ed.putString("Current indicator type", "Moving single");
                            Glob.currentIndicatorType = "Moving single";

                        } else if (currentSelection.equals(getResources().getString(R.string.Static))) {
                            ed.putString("Current indicator type", "Static");
                            Glob.currentIndicatorType = "Static";

                        } else if (currentSelection.equals(getResources().getString(R.string.Static_shifted))) {
                            ed.putString("Current indicator type", "Static shifted");
                            Glob.currentIndicatorType = "Static shifted";
                        } else {
                            ed.putString("Current indicator type", "Moving");
                            Glob.currentIndicatorType = "Moving";
                        }

                        ed.commit();

                    } else if (strTag.equals("Voltage drop indicator")) {
                        SharedPreferences.Editor ed = prefs.edit();

                        // Any selection other than Simple, including an empty one, stores
                        // Enhanced.
                        if (currentSelection.equals(getResources().getString(R.string.Simple))) {
                            ed.putString("Voltage drop indicator", "Simple");
                            Glob.voltageDropIndicator = "Simple";

                        } else {
                            ed.putString("Voltage drop indicator", "Enhanced");
                            Glob.voltageDropIndicator = "Enhanced";
                        }

                        ed.commit();
                    }
                }

                if (init == true) {
                    init = false;
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
            }
        });

    } // End of createComboEntry()

    // Toggle callback
    public void createToggleEntry( final Context context, LinearLayout linearLayout, final StringBuffer strBuffer, final String name, final String label, boolean separators ) {
        // Adds a checkbox through Glob.createToggleEntry. On each check change it writes "yes" or
        // "no" into strBuffer and commits it under the key matched by the checkbox tag. Most keys
        // are also mirrored into a Glob boolean; a few call into Glob.circuit or are only stored.
        if (separators) {
            Glob.separator(context, linearLayout, 0.5f, Color.argb(255, 180, 180, 180));
        }

        final CheckBox checkBox = Glob.createToggleEntry(context, linearLayout, strBuffer, name, label, true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                // Branch strings are the same names passed in createDialog and
                // createDialogAdvanced. A tag with no branch updates only the buffer and commits
                // nothing.
                String strTag = (checkBox.getTag()).toString();

                String stringFinal;
                if (isChecked) {
                    stringFinal = "yes";

                } else {
                    stringFinal = "no";
                }

                strBuffer.delete(0, strBuffer.length());
                strBuffer.append(stringFinal);

                // One editor is made per change. Each branch both puts and commits, so an
                // unmatched tag leaves the editor unused.
                SharedPreferences.Editor ed = prefs.edit();

                if (strTag.equals("Graph/text switching")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    // Each boolean branch below maps "yes" to true and anything else to false.
                    if (stringFinal.equals("yes")) {
                        Glob.graphSwitch = true;
                    } else {
                        Glob.graphSwitch = false;
                    }

                } else if (strTag.equals("Rectangle selection")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.rectangleSelection = true;
                    } else {
                        Glob.rectangleSelection = false;
                    }
                } else if (strTag.equals("Highlight wires")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.highlightWires = true;
                    } else {
                        Glob.highlightWires = false;
                    }
                } else if (strTag.equals("Non-transparent graphs")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.nontransparentGraphs = true;
                    } else {
                        Glob.nontransparentGraphs = false;
                    }
                } else if (strTag.equals("LED effects")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.ledEffects = true;
                    } else {
                        Glob.ledEffects = false;
                    }

                } else if (strTag.equals("Lamp effects")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.lampEffects = true;
                    } else {
                        Glob.lampEffects = false;
                    }

                } else if (strTag.equals("Logic IC effects")) {
                    // Written under "Logic effects", the key createDialog reads, even though the
                    // entry is named "Logic IC effects".
                    ed.putString("Logic effects", stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.logicEffects = true;
                    } else {
                        Glob.logicEffects = false;
                    }

                } else if (strTag.equals("Disable LED break")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.ledDisableBreak = true;
                    } else {
                        Glob.ledDisableBreak = false;
                    }

                } else if (strTag.equals("Disable nonactive labels")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.disableNonactiveLabels = true;
                    } else {
                        Glob.disableNonactiveLabels = false;
                    }

                } else if (strTag.equals("Native parameter's scrollbar")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        // No Glob flag is set for this key. The choice is applied by switching the
                        // circuit's parameter window now, when a circuit exists, and the stored
                        // value is kept for later reads.
                        if (Glob.circuit != null) {
                            Glob.circuit.showNativeParametersWindow();
                        }
                    } else { // Wheel parameters
                        if (Glob.circuit != null) {
                            Glob.circuit.showWheelParametersWindow();
                        }
                    }
                } else if (strTag.equals("Apply Theme when opening circuits")) {
                    // Only stored; no Glob field is changed from this screen for this key.
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                } else if (strTag.equals("Preserve voltages")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.preserveVoltages = true;
                    } else {
                        Glob.preserveVoltages = false;
                    }

                    // Track changes for Google analytics
                    Bundle bundle = new Bundle();
                    // The event name carries only the new value, for example "Preserve Voltages:
                    // yes".
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "900");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Preserve Voltages: " + stringFinal);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Preserve Voltages");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                } else if (strTag.equals("Activate wire color")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.activateWireColor = true;
                    } else {
                        Glob.activateWireColor = false;
                    }
                } else if (strTag.equals("Activate symbol color")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.activateSymbolColor = true;
                    } else {
                        Glob.activateSymbolColor = false;
                    }
                } else if (strTag.equals("Activate node color")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.activateNodeColor = true;
                    } else {
                        Glob.activateNodeColor = false;
                    }

                    // Repaints junctions at once, so turning the option off returns them to the
                    // wire color without waiting for a redraw.
                    applyNodeColors();

                } else if (strTag.equals("Fill elements")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.fillElements = true;
                    } else {
                        Glob.fillElements = false;
                    }
                } else if (strTag.equals("Hide indicators")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.hideIndicators = true;
                    } else {
                        Glob.hideIndicators = false;
                    }
                } else if (strTag.equals("Constant speed")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.constantSpeed = true;
                    } else {
                        Glob.constantSpeed = false;
                    }
                } else if (strTag.equals("Custom logic IC effects")) {
                    ed.putString("Custom logic IC effects", stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.customLogicEffects = true;
                    } else {
                        Glob.customLogicEffects = false;
                    }
                } else if (strTag.equals("Use ngspice")) {
                    ed.putString("Use ngspice", stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.useNgspice = true;
                    } else {
                        Glob.useNgspice = false;
                    }

                } else if (strTag.equals("Activate rshunt")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.activateRshunt = true;
                    } else {
                        Glob.activateRshunt = false;
                    }

                } else if (strTag.equals("Activate rseries")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.activateRseries = true;
                    } else {
                        Glob.activateRseries = false;
                    }

                } else if (strTag.equals("Hide LED indicators")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.hideLedIndicators = true;
                    } else {
                        Glob.hideLedIndicators = false;
                    }
                } else if (strTag.equals("Disable labels in Restricted mode")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.disableLabelsInRestricted = true;
                    } else {
                        Glob.disableLabelsInRestricted = false;
                    }
                } else if (strTag.equals("Resume mode")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.resumeMode = true;
                    } else {
                        Glob.resumeMode = false;
                    }
                } else if (strTag.equals("Highlight adjacent wires")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.highlightAdjacentWires = true;
                    } else {
                        Glob.highlightAdjacentWires = false;
                    }
                } else if (strTag.equals("Wires using nodes")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.wiresUsingNodes = true;
                    } else {
                        Glob.wiresUsingNodes = false;
                    }
                    // The current node selection is cleared whichever way the toggle moves.
                    Glob.circuit.deselectNode();
                } else if (strTag.equals("Find nearest point")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.findNearestPoint = true;
                    } else {
                        Glob.findNearestPoint = false;
                    }
                } else if (strTag.equals("Information bar")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.informationBar = true;
                    } else {
                        Glob.informationBar = false;
                    }
                } else if (strTag.equals("Tap cancellation")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.tapCancellation = true;
                    } else {
                        Glob.tapCancellation = false;
                    }
                } else if (strTag.equals("Elements by tapping")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.elementsByTapping = true;
                    } else {
                        Glob.elementsByTapping = false;
                    }
                } else if (strTag.equals("Automatic wire deletion")) {
                    // Stored only, like Code models below; neither key sets a Glob field here.
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                } else if (strTag.equals("Logic states")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.logicStates = true;
                    } else {
                        Glob.logicStates = false;
                    }
                } else if (strTag.equals("Logical numbers")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.logicalNumbers = true;
                    } else {
                        Glob.logicalNumbers = false;
                    }
                } else if (strTag.equals("Preserve voltages for switches")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.preserveVoltagesForSwitches = true;
                    } else {
                        Glob.preserveVoltagesForSwitches = false;
                    }
                } else if (strTag.equals("Automatic lighting")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.automaticLighting = true;
                    } else {
                        Glob.automaticLighting = false;
                    }
                } else if (strTag.equals("Automatic IC effects")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.automaticICEffects = true;
                    } else {
                        Glob.automaticICEffects = false;
                    }
                } else if (strTag.equals("Automatic repair of oscilloscopes")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.automaticRepairOfOscilloscopes = true;
                    } else {
                        Glob.automaticRepairOfOscilloscopes = false;
                    }
                } else if (strTag.equals("Check for ground")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.checkForGround = true;
                    } else {
                        Glob.checkForGround = false;
                    }
                } else if (strTag.equals("Corner placement")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.cornerPlacement = true;
                    } else {
                        Glob.cornerPlacement = false;
                    }
                } else if (strTag.equals("Custom menu")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        // The custom menu button is shown or hidden immediately, but only when a
                        // circuit is loaded.
                        if (Glob.circuit != null) {
                            Glob.circuit.showCustomMenuButton();
                        }
                    } else {
                        if (Glob.circuit != null) {
                            Glob.circuit.hideCustomMenuButton();
                        }
                    }
                } else if (strTag.equals("Always download web book")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    // Sets the Glob flag for the main screen's menu, not this activity's
                    // changeOptionsMenu field, so the settings menu itself is untouched.
                    Glob.changeOptionsMenu = true; // refresh the options menu in the app bar
                } else if (strTag.equals("Code models")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();
                } else if (strTag.equals("Logic states for digital elements")) {
                    ed.putString(strTag, stringFinal);
                    ed.commit();

                    if (stringFinal.equals("yes")) {
                        Glob.logicStatesForDigitalElements = true;
                    } else {
                        Glob.logicStatesForDigitalElements = false;
                    }
                }
            }
        });

    } // End of createToggleEntry()

    // Number entry callback
    public void createNumberEntry(final Context context, LinearLayout linearLayout, final StringBuffer strBuffer, final String name, final String label, boolean separators, final String unit) {
        // Adds a value row through Glob.createNumberEntry and validates each text change against
        // the range for its key; Iteration limit must also be an integer. An accepted value goes
        // to its Glob field and is rewritten into strBuffer as mantissa plus exponent, then
        // redisplayed with its unit and committed. A rejected value only raises a long toast,
        // leaving Glob, the buffer and preferences unchanged.
        if (separators) {
            Glob.separator(context, linearLayout, 0.5f, Color.argb(255, 180, 180, 180));
        }

        final ValueView valueView = Glob.createNumberEntry(context, manager, linearLayout, strBuffer, name, label, unit, false);

        // The listener is attached to the view's inner TextView, so each change of the shown text
        // triggers validation.
        valueView.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                String strTag = (valueView.getTag()).toString();

                // The string is the mantissa alone and the double is the full value. Range checks
                // use the double, while the stored text is rebuilt from the string and the unit
                // order.
                String newValueStr = (valueView.getValueStringForTesting()); // Set as a valueString not including the order
                double newValue = valueView.getValueForTesting();

                boolean error = false;
                String errorMessage = "";

                if (strTag.equals("Absolute tolerance")) {
                    // Both limits are inclusive, because only values strictly outside them are
                    // rejected. For example, 1E-12 passes and 0.2 fails with the message below.
                    if ((newValue < 1e-17) || (newValue > 0.1)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Absolute_tolerance_should_be_between_1E_17_and_0_1);
                    } else {
                        Glob.abstol = (float) newValue;
                    }

                } else if (strTag.equals("Voltage tolerance")) {
                    if ((newValue < 1e-12) || (newValue > 1)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Voltage_tolerance_should_be_between_1E_12_and_1);
                    } else {
                        Glob.vntol = (float) newValue;
                    }

                } else if (strTag.equals("Relative tolerance")) {
                    if ((newValue < 1e-6) || (newValue > 0.1)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Relative_tolerance_should_be_between_1E_6_and_1E_1);
                    } else {
                        Glob.reltol = (float) newValue;
                    }

                } else if (strTag.equals("Transient tolerance")) {
                    if ((newValue < 0.1) || (newValue > 1000)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Transient_tolerance_should_be_between_1E_1_and_1000);
                    } else {
                        Glob.trtol = (float) newValue;
                    }

                } else if (strTag.equals("Iteration limit")) {
                    // Checks both the text and the value. "50" passes, "4" fails the lower bound,
                    // and any string Glob.isAnyLengthInteger rejects fails regardless of its
                    // value.
                    if (!Glob.isAnyLengthInteger(newValueStr) || (newValue < 5) || (newValue > 1000)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Iteration_limit_should_be_an_integer_between_5_and_1000);
                    } else {
                        // The cast truncates, but the integer check above means no fraction is
                        // lost.
                        int newValue2 = (int) newValue;
                        Glob.itl4 = newValue2;
                    }

                } else if (strTag.equals("Minimum conductance")) {
                    if ((newValue < 1e-17) || (newValue > 0.1)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Minimum_conductance_should_be_between_1E_17_and_1E_1);
                    } else {
                        Glob.gmin = (float) newValue;
                    }
                } else if (strTag.equals("LED max current")) {
                    // Accepts any current from 1E-17 to 1E17 A, so in practice only zero, negative
                    // or extreme values are refused.
                    if ((newValue < 1e-17) || (newValue > 1E17)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_LED_max_current_should_be_between_1E_17_and_1E17);
                    } else {
                        Glob.ledMaxCurrent = (float) newValue;
                    }
                } else if (strTag.equals("Tmax divider")) {
                    if ((newValue < 1) || (newValue > 1000)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Tmax_divider_should_be_between_1_and_1000);
                    } else {
                        Glob.tmaxDivider = (float) newValue;
                    }

                } else if (strTag.equals("rshunt")) {
                    // At least 1000 Ω, so a shunt resistor cannot be set low enough to load the
                    // circuit heavily.
                    if ((newValue < 1000) || (newValue > 1E17)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_rshunt_should_be_between_1E3_and_1E17);
                    } else {
                        Glob.rshunt = (float) newValue;
                    }
                } else if (strTag.equals("rseries")) {
                    if ((newValue < 1e-17) || (newValue > 1000)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_rseries_should_be_between_1E_17_and_1E3);
                    } else {
                        Glob.rseries = (float) newValue;
                    }
                } else if (strTag.equals("Threshold voltage")) {
                    // 0 V itself is allowed, since the test rejects only values strictly below 0.
                    if ((newValue < 0) || (newValue > 100)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Threshold_voltage_should_be_between_0_and_100);
                    } else {
                        Glob.thresholdVoltage = (float) newValue;
                    }
                } else if (strTag.equals("Plot font size")) {
                    if ((newValue < 50) || (newValue > 200)) {
                        error = true;
                        errorMessage = context.getResources().getString(R.string.Error_Plot_font_size_should_be_between_50_and_200);
                    } else {
                        Glob.plotFontSize = (float) newValue;
                    }
                }

                // On error nothing is stored and Glob keeps its previous value. This branch does
                // not restore the row's earlier text.
                if (error) {
                    int iTemp = Toast.LENGTH_LONG; // Longer display time
                    Toast.makeText(context, errorMessage, iTemp).show();

                } else {
                    String stringFinal = "";

                    // The "-1" marker from the Iteration limit block: the plain digits are stored
                    // and shown without a unit or exponent.
                    if (unit.equals("-1")) { // Value without unit
                        stringFinal = newValueStr;
                        valueView.setText(newValueStr);

                        strBuffer.delete(0, strBuffer.length());
                        strBuffer.append(stringFinal);

                    } else {
                        int uOrder = valueView.getUnitOrderForTesting();

                        // Exponent = unit order × 3 − 15, so order 5 means no prefix (E0). A
                        // mantissa of "10" at order 4 stores "10E-3", and at order 8 stores
                        // "10E9".
                        stringFinal = newValueStr + "E" + (uOrder * 3 - 15);

                        strBuffer.delete(0, strBuffer.length());
                        strBuffer.append(stringFinal); // New value in the base format

                        // The unit array is indexed by the same order, so the shown prefix always
                        // agrees with the stored exponent.
                        String[] unitArray = Glob.getUnitArrayFromUnit(unit);

                        String tempUnit = unitArray[valueView.getUnitOrderForTesting()];
                        // Trimmed in case the entry carries padding such as the leading space in "
                        // A", because exactly one space is added below.
                        tempUnit = tempUnit.trim();

                        valueView.setText(newValueStr + " " + tempUnit);
                        // The mantissa and unit order are pushed back separately, so the view's
                        // internal state matches the text just set.
                        valueView.setValueString(newValueStr); // Without unit order
                        valueView.setUnitOrder(valueView.getUnitOrderForTesting()); // Unit order

                    }

                    // Stored under the tag as its key: plain digits in the "-1" case, otherwise
                    // the E-form built above.
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString(strTag, strBuffer.toString());
                    ed.commit();
                }
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        });
    } // End of createNumberEntry()

    /**
     * Walks every element's subelements. For each measuring sub whose color number is 1 to 19, it
     * reassigns the same number and recomputes the label color from Glob.plotColorsRgba. Number
     * 20, the wire indicator slot, and any number outside 1 to 19 are left alone, and nothing
     * happens when no circuit is loaded.
     */
    public void setPlotColors() {
        if (Glob.circuit != null) {
            List<Elem> tempElemList = Glob.circuit.getCircuitElements();

            Iterator<Elem> it1 = tempElemList.iterator();

            while (it1.hasNext()) {
                Elem tempElem = it1.next();
                List<Sub> tempSubelements = tempElem.getSubelements();
                for (Sub tempSub : tempSubelements) {
                    // Null entries in a subelement list are skipped rather than stopping the walk.
                    if (tempSub != null) {
                        if (tempSub.isMeasuring() && tempSub.getPlotColorNumber() >= 1 && tempSub.getPlotColorNumber() <= 19) {
                            int plotColorNumber = tempSub.getPlotColorNumber();
                            String strBuf;
                            strBuf = String.format(Locale.ROOT, "%d", plotColorNumber);
                            tempSub.setPlotColor(strBuf); // Resulting String is formatted according to the specified formatter argument

                            tempSub.setPlotColorNumber(plotColorNumber);
                            // Color.parseColor accepts the "#aarrggbb" strings that
                            // createColorEntry writes, so a freshly edited slot parses directly.
                            tempSub.setLabelColorNumber(Color.parseColor(Glob.plotColorsRgba[tempSub.getPlotColorNumber()]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Repaints every junction of the loaded circuit. With Activate node color on, each junction
     * takes Glob.nodeColor; otherwise it takes Glob.wire_color. Each junction's canvas is
     * invalidated, then the main canvas, so the change is drawn without reopening the circuit.
     */
    public void applyNodeColors() {
        if (Glob.circuit != null) {
            Map<Pos, Junction> tempJunctions = Glob.circuit.getJunctions();

            Set<Map.Entry<Pos, Junction>> entrySet = tempJunctions.entrySet(); // Node positions and their junctions

            Set<Map.Entry<Pos, Junction>> tempSet = entrySet;
            Iterator<Map.Entry<Pos, Junction>> tempIt = tempSet.iterator();
            while (tempIt.hasNext()) {
                Map.Entry<Pos, Junction> tempElement = tempIt.next();
                Junction tempJunction = tempElement.getValue();

                if (Glob.activateNodeColor) {
                    // The junction's Paint object is changed in place, so the next draw of that
                    // junction uses the new color.
                    Paint tempPaint = tempJunction.getPaint();
                    tempPaint.setColor(Glob.nodeColor); // The node color

                } else {
                    Paint tempPaint = tempJunction.getPaint();
                    tempPaint.setColor(Glob.wire_color); // The node color defaults to the wire color
                }

                tempJunction.getMainCanvas().invalidate();
            }

            // A final invalidation of the main canvas after all junctions are updated, so one
            // redraw shows every change.
            Glob.circuit.getMainCanvas().invalidate();
        }
    }
}
