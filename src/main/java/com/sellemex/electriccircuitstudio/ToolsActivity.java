/*
 * Builds a scrollable settings-style screen in code, with no layout resource: each row pairs a
 * label with an Apply button that acts on the circuit in Glob.circuit or on app-wide preferences.
 * onCreate first checks that a circuit exists and otherwise hands control back to MainActivity. If
 * one exists, it picks button colours and a theme from the "App theme" preference, then calls
 * createDialog. createDialog builds the whole view tree and leaves its root in scrollForMainLayout
 * for setContentView. The buttons show or hide element names and values, empty and recreate the
 * Downloads folder under the app's files directory, and write yes or no into six tip preferences.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

/**
 * Activity whose content is built entirely by createDialog; the up arrow and the back stack are
 * the only ways out.
 */
public class ToolsActivity extends FragmentActivity {

    /**
     * Vertical column holding the header, the separators and the seven command rows; createDialog
     * fills it, then wraps it in scrollForMainLayout.
     */
    private LinearLayout mainLayout;
    /**
     * The view actually passed to setContentView, so it must be non-null by then, which is why
     * createDialog runs first.
     */
    private ScrollView scrollForMainLayout;
    /**
     * Colour strings parsed with Color.parseColor for every Apply button. onCreate sets them from
     * the theme before createDialog runs, so createDialog would have no colours to parse if called
     * earlier.
     */
    private String buttonColor, buttonPressedColor;

    private  FragmentManager manager;

    /**
     * Either redirects when there is no circuit, or themes, builds and shows the screen; the order
     * of steps in the second branch matters.
     */
    public void onCreate(Bundle savedInstanceState) {

        // Every click handler below dereferences Glob.circuit, so without a circuit the screen is
        // not built at all. super.onCreate is still called because an Activity must call it even
        // when it finishes at once. Glob.mode is set to "Normal" and both change flags are raised
        // before MainActivity is started. CLEAR_TOP removes any activities above an existing
        // MainActivity in the task, and finish removes this one.
        if (Glob.circuit == null) {
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // A missing "App theme" entry counts as "Light", and any stored value other than
            // exactly "Dark" also gets the light branch.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String appTheme = sharedPreferences.getString("App theme", "Light");

            // Example: with "Dark", Apply buttons are drawn #ff888888 and #ff70c9ff when pressed.
            // With any other value they are #ffdddddd, with the same pressed colour.
            if (appTheme.equals("Dark")) {
                buttonColor = "#ff888888";
                buttonPressedColor = "#ff70c9ff";
                setTheme(R.style.DarkTheme);
            } else {
                buttonColor = "#ffdddddd";
                buttonPressedColor = "#ff70c9ff";
                setTheme(R.style.MainTheme);
            }

            // setTheme has to come before super.onCreate so the chosen style is in force when the
            // window and views are created; set afterwards it would not apply to them.
            super.onCreate(savedInstanceState);

            // Shows the up arrow in the action bar; a tap on it arrives in onOptionsItemSelected
            // as android.R.id.home.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getResources().getString(R.string.Tools));

            manager = getSupportFragmentManager();

            // Must precede setContentView because it creates scrollForMainLayout, and must follow
            // the theme branch because it reads buttonColor and buttonPressedColor.
            createDialog();

            setContentView(scrollForMainLayout);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the one returned by Glob.setLocale before anything else uses
        // it, so every getString call in this activity resolves through that context.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    /**
     * Handles the up arrow by closing this screen, returning to whatever started it; every other
     * item goes to the superclass unchanged.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning true marks the event as consumed so it is not handled again further
                // up.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the view tree: a grey header, then seven rows separated by thin grey lines. The rows
     * are show names, hide names, show values, hide values, clear the web files cache, disable
     * tips and enable tips. Every row repeats one pattern: a Button given a generated id, a label
     * anchored left of it, the button anchored right, and both inside a full-width RelativeLayout.
     * The result is left in scrollForMainLayout, and any new row must follow the same order of
     * steps.
     */
    public void createDialog() {

        RelativeLayout relativeLayout;
        LinearLayout.LayoutParams layoutParams;
        TextView textView;
        FrameLayout.LayoutParams mainLayoutParams;
        RelativeLayout.LayoutParams relativeLayoutParams;

        mainLayout = new LinearLayout(this);

        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding keeps the last separator clear of the scroll view's end.
        mainLayout.setPadding(0, 0, 0, Glob.dp(25));

        // The parent will be the ScrollView, a FrameLayout subclass, so FrameLayout params are the
        // ones it reads: full width, height wrapping the rows, and side and bottom margins.
        mainLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mainLayoutParams.setMargins(Glob.dp(10), 0, Glob.dp(10), Glob.dp(10));
        mainLayout.setLayoutParams(mainLayoutParams);

        // Header text in mid grey tells the user that the commands act on all circuit elements.
        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.These_commands_are_applied_to_all_circuit_elements));
        textView.setGravity(Gravity.LEFT);
        textView.setPadding(Glob.dp(5), Glob.dp(12), Glob.dp(5),Glob.dp(5));
        textView.setTextColor(Color.argb(255,150,150,150));
        mainLayout.addView(textView);

        // Thin light-grey line, thickness 0.5f, used between every row; the same call recurs after
        // each row below.
        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // The id is set before the label's LEFT_OF rule reads it. Without an id the rule would
        // point at no view, and a long label could run underneath the button.
        final Button buttonShow = new Button(this);
        buttonShow.setId(Glob.generateViewId());

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Show_element_names));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // The label is pinned to the left edge, centred vertically and bounded by the button's
        // left edge, so long translations wrap instead of overlapping it.
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonShow.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        // The button is pinned right and centred vertically, with 3 dp of margin on each side.
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonShow.setLayoutParams(relativeLayoutParams);
        // State selector built from the theme colours chosen in onCreate: normal colour at rest,
        // pressed colour while touched.
        buttonShow.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonShow.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonShow.setText(this.getResources().getString(R.string.Apply));
        buttonShow.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // Glob.circuit is read when the button is clicked, not when the view is built, so each tap
        // acts on whatever circuit Glob holds at that moment.
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes names visible on every element, as the header states.
                Glob.circuit.showHideNames(true);
            }
        });

        // Each row gets its own RelativeLayout, matching the parent's width, with 5 dp side and 10
        // dp vertical margins.
        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonShow);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // Same row pattern as above, for hiding names.
        final Button buttonHide = new Button(this);
        buttonHide.setId(Glob.generateViewId());

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Hide_element_names));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonHide.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonHide.setLayoutParams(relativeLayoutParams);
        buttonHide.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonHide.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonHide.setText(this.getResources().getString(R.string.Apply));
        buttonHide.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        buttonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false hides the names again; repeated taps simply repeat the request.
                Glob.circuit.showHideNames(false);
            }
        });

        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonHide);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // Same row pattern, for showing element values.
        final Button buttonShowValues = new Button(this);
        buttonShowValues.setId(Glob.generateViewId());

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Show_element_values));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonShowValues.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonShowValues.setLayoutParams(relativeLayoutParams);
        buttonShowValues.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonShowValues.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonShowValues.setText(this.getResources().getString(R.string.Apply));
        buttonShowValues.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        buttonShowValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Value visibility is switched separately from name visibility, so names and
                // values can each be on or off.
                Glob.circuit.showHideValues(true);
            }
        });

        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonShowValues);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // Same row pattern, for hiding element values.
        final Button buttonHideValues = new Button(this);
        buttonHideValues.setId(Glob.generateViewId());

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Hide_element_values));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonHideValues.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonHideValues.setLayoutParams(relativeLayoutParams);
        buttonHideValues.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonHideValues.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonHideValues.setText(this.getResources().getString(R.string.Apply));
        buttonHideValues.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        buttonHideValues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false hides the values.
                Glob.circuit.showHideValues(false);
            }
        });

        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonHideValues);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // Row that empties the downloaded web files stored under the app's files directory.
        final Button buttonClearWebFilesCache = new Button(this);
        buttonClearWebFilesCache.setId(Glob.generateViewId());

        // The separatorBottom call followed by another separator line sets this row apart from the
        // four circuit commands above; the tips rows start the same way.
        Glob.separatorBottom(this, mainLayout, 2, 0);
        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Clear_Web_Files_cache));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonClearWebFilesCache.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonClearWebFilesCache.setLayoutParams(relativeLayoutParams);
        buttonClearWebFilesCache.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonClearWebFilesCache.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonClearWebFilesCache.setText(this.getResources().getString(R.string.Apply));
        buttonClearWebFilesCache.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        buttonClearWebFilesCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only proceeds if Glob reports the internal "/Downloads" directory as writeable;
                // otherwise the creation-error toast is shown and nothing is touched. The
                // directory is deleted with everything in it, then recreated empty, so later
                // downloads still have somewhere to go.
                if(Glob.internalDirectoryIsWriteable(v.getContext(), "/Downloads")){
                    File dir = new File(ToolsActivity.this.getFilesDir(),"/Downloads");
                    // If the recursive delete fails, the handler shows the deletion error and
                    // returns at once, so it never recreates a directory that is still partly
                    // there.
                    if(!Glob.deleteDirectoryRecursively(dir)){
                        Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // mkdirs returning false shows the creation error. A successful clear shows no
                    // message.
                    if(!dir.mkdirs()) Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                }
                else Toast.makeText(v.getContext(), v.getContext().getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
            }
        });

        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonClearWebFilesCache);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // Row that switches off all six tip preferences.
        final Button buttonDisableTips = new Button(this);
        buttonDisableTips.setId(Glob.generateViewId());

        Glob.separatorBottom(this, mainLayout, 2, 0);
        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Disable_tips_after_restart));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonDisableTips.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonDisableTips.setLayoutParams(relativeLayoutParams);
        buttonDisableTips.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonDisableTips.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonDisableTips.setText(this.getResources().getString(R.string.Apply));
        buttonDisableTips.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // One editor, shared by both tips handlers, is taken here when the view is built; each
        // click writes through it and commits.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        buttonDisableTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes "no" under each of the six tip keys. commit writes synchronously on the
                // calling thread, so the values are stored before the handler returns. Both
                // handlers write the same six keys, so whichever was tapped last decides the
                // stored values.
                editor.putString("Active main windows tips", "no");
                editor.putString("Active rescalc window tips", "no");
                editor.putString("Active book window tips", "no");
                editor.putString("Active web window tips", "no");
                editor.putString("Active parameter window tips", "no");
                editor.putString("Active web components tips", "no");
                editor.commit();
            }
        });

        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonDisableTips);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // Row that switches all six tip preferences back on.
        final Button buttonEnableTips = new Button(this);
        buttonEnableTips.setId(Glob.generateViewId());

        textView = new TextView(this);
        textView.setText(this.getResources().getString(R.string.Enable_tips_after_restart));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonEnableTips.getId());
        textView.setGravity(Gravity.LEFT);
        textView.setLayoutParams(relativeLayoutParams);

        relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonEnableTips.setLayoutParams(relativeLayoutParams);
        buttonEnableTips.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));
        buttonEnableTips.setPadding(Glob.dp(12), Glob.dp(5), Glob.dp(12), Glob.dp(5));
        buttonEnableTips.setText(this.getResources().getString(R.string.Apply));
        buttonEnableTips.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        buttonEnableTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes "yes" under the same six keys the disable row uses; a key spelled
                // differently in either handler would leave that tip out of sync.
                editor.putString("Active main windows tips", "yes");
                editor.putString("Active rescalc window tips", "yes");
                editor.putString("Active book window tips", "yes");
                editor.putString("Active web window tips", "yes");
                editor.putString("Active parameter window tips", "yes");
                editor.putString("Active web components tips", "yes");
                editor.commit();
            }
        });

        relativeLayout = new RelativeLayout(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(10),Glob.dp(5), Glob.dp(10));
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        relativeLayout.addView(buttonEnableTips);
        mainLayout.addView(relativeLayout);

        Glob.separator(this, mainLayout, 0.5f, Color.argb(255,180,180,180));

        // The column is wrapped in a ScrollView so rows below the screen edge can be reached.
        // setFillViewport stretches the content to the viewport height when it is shorter.
        scrollForMainLayout = new ScrollView(this);
        scrollForMainLayout.addView(mainLayout);
        scrollForMainLayout.setFillViewport(true);
    }

}
