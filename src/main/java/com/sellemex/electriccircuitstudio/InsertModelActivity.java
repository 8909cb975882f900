/*
 * Lets the user pick a device model for a circuit element, and lets them create, edit, rename or
 * delete their own models, which are stored as files under the app's files directory. onCreate
 * reads the TYPE and ELEMTYPE extras, createLayout builds the toolbar row, and showFiles with
 * addItems fills three parallel lists (display text, relative name, selection flag).
 * ModelListViewAdapter draws rows from those lists, and every toolbar handler changes them in
 * step. Tapping a row returns its name and type through setResult, and a long press enters a
 * multi-select mode used by delete. Editing swaps the list view for a scrollable editor built by
 * createEditBoxLayout, OK or Cancel swaps it back, and renaming goes through RenameItemDialog,
 * which calls back into renameItem.
 */
package com.sellemex.electriccircuitstudio;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One activity owns all state: the three parallel lists, the mode flags and the views. The adapter
 * and the dialog reach back into it rather than keeping copies.
 */
public class InsertModelActivity extends FragmentActivity {

    private static final String TAG = "InsertModelActivity";

    /**
     * Display text for each row, in the same order as names and selections. The adapter holds this
     * very list, so changes made here appear after notifyDataSetChanged.
     */
    private List<Spanned> values;
    /**
     * Entries of the type's folder as listed by showFiles; addItems sorts them and skips the one
     * named user.
     */
    private File[] systemFiles;
    /**
     * Entries of the type's user subfolder. For Digital each entry is a folder of gate files; for
     * the other types it is a single model file.
     */
    private File[] userFiles;
    /**
     * Name of each row relative to the type folder: empty for the None row and both headers, "/x"
     * for a system model and "/user/x" for a user model. Delete, edit and rename check the
     * "/user/" prefix before touching the file system, and a tap returns this string as
     * model_name.
     */
    private List<String> names;
    /**
     * Per-row flag: 1 when the row is marked in selection mode, 0 otherwise. getView paints marked
     * rows light blue, and delete removes only marked rows.
     */
    private List<Integer> selections;
    /**
     * Adapter for myListView. Handlers call notifyDataSetChanged on it after every change to the
     * three lists.
     */
    private ArrayAdapter<Spanned> adapter;

    /**
     * Model kind taken from the TYPE extra. It names the folder under the files directory and
     * picks between the single-file and the Digital folder-of-files behaviour everywhere below.
     */
    private String type = "";
    private String elemType = "";
    /**
     * Bare file or folder name of the user model being edited or renamed, without the "/user/"
     * prefix. The OK handler writes the editor contents back under this name.
     */
    private String editFilename;
    /**
     * Index of the User Models header row. Rows after it are user models, and only those can be
     * selected, edited, renamed or deleted. addItems sets it to the count of None, the system
     * header and the system models, so 3 system files give 5.
     */
    private int userTextIndex = 1;
    /**
     * Set by addItems so that showFiles knows the adapter needs a refresh after filling.
     */
    private boolean dataChanged;
    /**
     * True while at least one user row is marked. It makes a row tap toggle its mark instead of
     * returning a model, and it decides which button set OK and Cancel restore.
     */
    private boolean weAreSelecting = false;
    /**
     * Set around list and file changes so that a second tap from a button or a row cannot act on
     * lists that are half updated.
     */
    private boolean processing = false;
    /**
     * Absolute path of the type's user folder, set by showFiles.
     */
    private String userFilePath = "";

    /**
     * Theme-dependent colours and overflow icon chosen in onCreate. createImageButton,
     * createEditText and getView read them, so they must be set before createLayout runs.
     */
    private String editBoxColor;
    private String buttonColor;
    private String buttonPressedColor;
    private int menuIcon;

    /**
     * Vertical column holding the optional label, the button row, the separator and then either
     * the list view or the editor scroller.
     */
    private LinearLayout mainLayout;
    private ImageButton deleteButton;
    private ImageButton clearSelectionButton;
    private ImageButton createButton;
    private TextView setButton;
    private TextView cancelButton;
    /**
     * Editor currently shown in place of the list, or null when the list is showing.
     */
    private ScrollView editBoxScroller;
    private EditText editTextAND;
    private EditText editTextOR;
    private EditText editTextNOT;
    private EditText editTextNAND;
    private EditText editTextNOR;
    private EditText editTextXOR;
    private EditText editTextXNOR;
    private EditText editTextSchmitt;
    private EditText editTextD;
    private EditText editTextJK;
    private EditText editTextANDCode;
    private EditText editTextORCode;
    private EditText editTextNOTCode;
    private EditText editTextNANDCode;
    private EditText editTextNORCode;
    private EditText editTextXORCode;
    private EditText editTextXNORCode;
    private EditText editTextSchmittCode;
    private EditText editTextDCode;
    private EditText editTextJKCode;
    /**
     * Single editor box used for the non-digital types; the Digital types use the twenty named
     * boxes above instead.
     */
    private EditText editText;
    private FrameLayout mainFrame;
    /**
     * Explanatory text shown only for Native elements, and hidden while the editor is open.
     */
    private TextView label;
    /**
     * The model list. It is removed from mainLayout while editing and added back by OK or Cancel.
     */
    private ListView myListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When Glob.circuit is null the activity builds no UI. It sets the Glob mode and the
        // toolbar and menu refresh flags, restarts MainActivity with CLEAR_TOP so the screens
        // above it are cleared, and finishes. super.onCreate is still called first, as every
        // Activity must.
        if (Glob.circuit == null) {
            super.onCreate(savedInstanceState);
            Glob.mode = "Normal";
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String appTheme = preferences.getString("App theme", "Light");
        boolean flag = appTheme.equals("Dark");
        // The theme is set before super.onCreate so it applies to every view built afterwards.
        // Dark gets a grey edit-box fill and ic_menu_overflow; any other saved value gets a white
        // fill and ic_menu_overflow_black.
        if (flag) {
            editBoxColor = "#ff888888";
            buttonColor = "#00000000";
            buttonPressedColor = "#ff00ccff";
            menuIcon = R.drawable.ic_menu_overflow;
            setTheme(R.style.DarkTheme);
        } else {
            editBoxColor = "#ffffffff";
            buttonColor = "#00000000";
            buttonPressedColor = "#ff00ccff";
            menuIcon = R.drawable.ic_menu_overflow_black;
            setTheme(R.style.MainTheme);
        }
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.Model_Selection));
        // TYPE selects the model folder: Diode, LED, Zener, NPN, PNP, NMOS, PMOS, NJFET, PJFET or
        // Digital. An ELEMTYPE of Native adds the explanatory label above the buttons.
        type = getIntent().getStringExtra("TYPE");
        elemType = getIntent().getStringExtra("ELEMTYPE");
        // The order matters. createLayout creates mainLayout and the button row, showFiles then
        // appends the list view below them, and only after that is the frame set as content.
        createLayout();
        showFiles();
        setContentView(mainFrame);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Builds this activity on the context that Glob.setLocale returns for newBase, so the
        // resource strings read below come from that context.
        super.attachBaseContext(Glob.setLocale(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up brings the existing MainActivity to the front and finishes without calling
            // setResult, so the caller receives no model.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the frame, the vertical layout, the optional label and a sideways-scrolling row
     * holding delete, clear-selection, add, OK and Cancel. Only add starts visible; the
     * activate*Buttons methods later switch which buttons show.
     */
    private void createLayout() {
        mainFrame = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layoutParams1);
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Glob.dp converts density-independent sizes to pixels here and in every layout call
        // below.
        mainLayout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(layoutParams1);
        mainFrame.addView(mainLayout);
        label = new TextView(this);
        label.setText(getResources().getString(
                R.string.After_selecting_a_model_the_values_of_other_numeric_parameters_in_the_element_menu_will_be_ignored));
        label.setGravity(Gravity.LEFT);
        label.setPadding(Glob.dp(10), Glob.dp(8), Glob.dp(5), Glob.dp(10));
        label.setTextColor(Color.argb(255, 150, 150, 150));
        HorizontalScrollView hscroll = new HorizontalScrollView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hscroll.setLayoutParams(layoutParams);
        LinearLayout buttonsLayout = new LinearLayout(this);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setLayoutParams(layoutParams);
        hscroll.addView(buttonsLayout);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read again here because createImageButton picks the icon variant from the theme name
        // rather than from the colour fields.
        final String appTheme = preferences.getString("App theme", "Light");
        deleteButton = createImageButton(appTheme, R.drawable.ic_menu_delete,
                R.drawable.ic_menu_delete_black, getResources().getString(R.string.Delete));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Delete acts only in selection mode, when all three lists exist and no other
                // change is running.
                if (selections == null || names == null || values == null || !weAreSelecting || processing) return;
                processing = true;

                // Walks from the last row back, so removing row i does not shift rows still to be
                // visited. Only marked rows after the user header whose name starts with "/user/"
                // are removed: the file goes from disk, and the row goes from all three lists
                // together so their indices stay aligned.
                for (int i = selections.size()-1; i >= 0; i--) {
                    if (selections.get(i) == 1 && i > userTextIndex && names.get(i).startsWith("/user/")) {
                        // The row name already starts with "/", so for NPN and /user/model2 this
                        // gives files dir + "/NPN/user/model2".
                        String fileName = getFilesDir().getPath() + "/" + type + names.get(i);
                        File file = new File(fileName);
                        // A Digital model is a folder of gate files and is removed with its
                        // contents. The other types are single files, deleted only if the path
                        // exists and is a regular file.
                        if (type.equals("Digital"))
                            Glob.deleteDirectoryRecursively(file);
                        else {
                            if (file.exists() && file.isFile())
                                file.delete();
                        }
                        selections.remove(i);
                        names.remove(i);
                        values.remove(i);
                    }
                }
                // Every removed row was a marked one, so selection mode ends here and the add
                // button comes back.
                weAreSelecting = false;
                activateEditButtons();
                processing = false;
                adapter.notifyDataSetChanged();
            }
        });
        buttonsLayout.addView(deleteButton);
        deleteButton.setVisibility(View.GONE);
        clearSelectionButton = createImageButton(appTheme, R.drawable.ic_menu_close_clear_cancel,
                R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.Cancel_selection));
        clearSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same guard as delete: this button has an effect only while rows are marked.
                if (selections == null || names == null || values == null || !weAreSelecting || processing) return;
                processing = true;
                // Clears every mark without touching any files, then returns to the add button.
                for (int i = 0; i < selections.size(); i++) {
                    selections.set(i, 0);
                }
                weAreSelecting = false;
                activateEditButtons();
                processing = false;
                adapter.notifyDataSetChanged();
            }
        });
        buttonsLayout.addView(clearSelectionButton);
        clearSelectionButton.setVisibility(View.GONE);
        createButton = createImageButton(appTheme, R.drawable.ic_menu_plus,
                R.drawable.ic_menu_plus_black, getResources().getString(R.string.Add));
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Add works only outside selection mode, since the add button is hidden while rows
                // are marked.
                if (selections == null || names == null || values == null || weAreSelecting || processing) return;
                // findFreeName gives the lowest unused modelN, with N from 1 to 999, or null when
                // all 999 are taken; in that case a toast is shown and nothing is created.
                String name = findFreeName();
                if (name == null) {
                    Toast.makeText(InsertModelActivity.this,
                            getResources().getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                    return;
                }
                processing = true;
                // The new row is appended at the end, which lies inside the user section because
                // that section is last. The list is not sorted again, so the row stays after the
                // older user models until the activity is created anew.
                values.add(Html.fromHtml(name));
                names.add("/user/" + name);
                selections.add(0);

                // A new Digital model is a folder under Digital/user filled with copies of the
                // twenty files read from the 74LS folder: ten gate files and ten matching -code
                // files, named exactly as createEditBoxLayout and the OK handler expect.
                if (type.equals("Digital")) {
                    String path = "Digital/user/" + name;
                    String data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/AND");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "AND", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/OR");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "OR", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/NOT");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "NOT", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/NAND");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "NAND", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/NOR");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "NOR", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/XOR");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "XOR", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/XNOR");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "XNOR", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/Schmitt");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "Schmitt", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/Dflipflop");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "Dflipflop", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/JKflipflop");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "JKflipflop", false);

                    // The -code files are copied the same way, each under the same name it has in
                    // the source folder.
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/AND-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "AND-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/OR-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "OR-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/NOT-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "NOT-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/NAND-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "NAND-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/NOR-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "NOR-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/XOR-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "XOR-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/XNOR-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "XNOR-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/Schmitt-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "Schmitt-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/Dflipflop-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "Dflipflop-code", false);
                    data = Glob.getStringFromFile(getFilesDir().getPath() + "/" + type + "/74LS/JKflipflop-code");
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, "JKflipflop-code", false);
                } else {
                    // Each other type gets one file named after the new model, holding a sample
                    // SPICE .model card for that device kind; lines starting with + continue the
                    // card. If type matches none of the listed kinds, path and data both stay
                    // empty.
                    String path = "";
                    String data = "";
                    if (type.equals("Diode")) {
                        path = "Diode/user";
                        data = ".model example D (IS=14.8n RS=33.6m\n" +
                            "+ BV=78 IBV=11u CJO=24p M=0.433\n" +
                            "+ N=1.97 TT=100n)";
                    }
                    else if (type.equals("LED")) {
                        path = "LED/user";
                        data = ".model example D (IS=95p RS=50m\n" +
                            "+ BV=5 CJO=4p M=0.325 VJ=0.76\n" +
                            "+ N=4.62 TT=10n)";
                    }
                    else if (type.equals("Zener")) {
                        path = "Zener/user";
                        data = ".model example D (IS=20p RS=0.41\n" +
                            "+ BV=6.21 CJO=300p M=0.32 VJ=0.66\n" +
                            "+ N=0.99 TT=45n)";
                    }
                    else if (type.equals("NPN")) {
                        path = "NPN/user";
                        data = ".model example NPN (is=19f bf=150 vaf=100 ikf=.18\n" +
                            "+ ise=50p ne=2.5 br=7.5 var=6.4 ikr=12m isc=8.7p\n" +
                            "+ nc=1.2 rb=50 re=0.4 rc=0.4 cje=26p tf=0.5n cjc=11p\n" +
                            "+ tr=7n xtb=1.5 kf=0.032f af=1)";
                    }
                    else if (type.equals("PNP")) {
                        path = "PNP/user";
                        data = ".model example PNP (is=1E-14 bf=200 nf=1.02 vaf=102\n" +
                            "+ ikf=0.6 ise=30E-15 ne=1.6 br=4 rc=0.1 cje=10E-12\n" +
                            "+ vje=1.05 mje=0.702 tf=350E-12 cjc=4.5E-12 vjc=1.05\n" +
                            "+ mjc=0.7 tr=250E-9 xtb=1.5)";
                    }
                    else if (type.equals("NMOS")) {
                        path = "NMOS/user";
                        data = ".model example NMOS (LEVEL=1 vto=2.5 kp=0.5 lambda=0.4E-3\n" +
                            "+ gamma=200E-9 phi=0.75 is=16E-15 rd=2.2 rs=2.2 cbd=103E-12\n" +
                            "+ cbs=130E-12 cgso=60E-9 cgdo=50E-9 cgbo=400E-9 pb=0.8 mj=0.47)";
                    }
                    else if (type.equals("PMOS")) {
                        path = "PMOS/user";
                        data = ".model example PMOS (LEVEL=1 vto=-2.0 kp=10.5m lambda=0.4E-3\n" +
                            "+ gamma=150E-9 phi=0.75 is=12E-15 rd=1.5 rs=1.5 cbd=250E-12\n" +
                            "+ cbs=77E-12 cgso=6E-6 cgdo=100E-9 cgbo=154E-9 pb=0.8 mj=0.46)";
                    }
                    else if (type.equals("NJFET")) {
                        path = "NJFET/user";
                        data = ".model example NJF (VTO=-0.5 BETA=20m LAMBDA=6E-3 RD=8\n" +
                            "+ RS=5.9 CGS=3.7E-11 CGD=3.7E-11 PB=9.77E-1 IS=32f AF=1\n" +
                            "+ FC=0.5 KF=3E-18)";
                    }
                    else if (type.equals("PJFET")) {
                        path = "PJFET/user";
                        data = ".model example PJF (VTO=-7.25 BETA=1.31m LAMBDA=2.1E-2\n" +
                            "+ RD=2.426 RS=2.426 CGS=1.1E-11 CGD=1.3E-11 PB=7.018E-1\n" +
                            "+ IS=2.8f AF=1 FC=0.5)";
                    }
                    Glob.copyStringToFile(InsertModelActivity.this, data, path, name, false);
                }
                processing = false;
                adapter.notifyDataSetChanged();
                // Scrolls to the last row so the new model comes into view.
                myListView.smoothScrollToPosition(adapter.getCount()-1);
            }
        });
        buttonsLayout.addView(createButton);
        // OK and Cancel are text buttons that show only while the editor replaces the list.
        setButton = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(6), Glob.dp(3), Glob.dp(6), Glob.dp(3));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        setButton.setLayoutParams(layoutParams);
        setButton.setText(getResources().getString(R.string.OK));
        setButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        setButton.setTextColor(Color.parseColor("#ff822d31"));
        setButton.setBackgroundResource(R.drawable.mybutton);
        setButton.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        setButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each Digital editor box that exists is written back to its own file inside the
                // folder type + "/user/" + editFilename, under the same name the add handler used.
                // The folder is passed without the files-dir prefix that the reads in
                // createEditBoxLayout use.
                if (type.equals("Digital")) {
                    if (editTextAND != null && editFilename != null) {
                        String data = editTextAND.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "AND", false);
                    }
                    if (editTextOR != null && editFilename != null) {
                        String data = editTextOR.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "OR", false);
                    }
                    if (editTextNOT != null && editFilename != null) {
                        String data = editTextNOT.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "NOT", false);
                    }
                    if (editTextNAND != null && editFilename != null) {
                        String data = editTextNAND.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "NAND", false);
                    }
                    if (editTextNOR != null && editFilename != null) {
                        String data = editTextNOR.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "NOR", false);
                    }
                    if (editTextXOR != null && editFilename != null) {
                        String data = editTextXOR.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "XOR", false);
                    }
                    if (editTextXNOR != null && editFilename != null) {
                        String data = editTextXNOR.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "XNOR", false);
                    }
                    if (editTextSchmitt != null && editFilename != null) {
                        String data = editTextSchmitt.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "Schmitt", false);
                    }
                    if (editTextD != null && editFilename != null) {
                        String data = editTextD.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "Dflipflop", false);
                    }
                    if (editTextJK != null && editFilename != null) {
                        String data = editTextJK.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "JKflipflop", false);
                    }

                    // The ten code boxes are saved the same way to the matching -code files.
                    if (editTextANDCode != null && editFilename != null) {
                        String data = editTextANDCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "AND-code", false);
                    }
                    if (editTextORCode != null && editFilename != null) {
                        String data = editTextORCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "OR-code", false);
                    }
                    if (editTextNOTCode != null && editFilename != null) {
                        String data = editTextNOTCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "NOT-code", false);
                    }
                    if (editTextNANDCode != null && editFilename != null) {
                        String data = editTextNANDCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "NAND-code", false);
                    }
                    if (editTextNORCode != null && editFilename != null) {
                        String data = editTextNORCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "NOR-code", false);
                    }
                    if (editTextXORCode != null && editFilename != null) {
                        String data = editTextXORCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "XOR-code", false);
                    }
                    if (editTextXNORCode != null && editFilename != null) {
                        String data = editTextXNORCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "XNOR-code", false);
                    }
                    if (editTextSchmittCode != null && editFilename != null) {
                        String data = editTextSchmittCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "Schmitt-code", false);
                    }
                    if (editTextDCode != null && editFilename != null) {
                        String data = editTextDCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "Dflipflop-code", false);
                    }
                    if (editTextJKCode != null && editFilename != null) {
                        String data = editTextJKCode.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user/" + editFilename,
                                "JKflipflop-code", false);
                    }
                } else {
                    // A non-digital model has a single box, saved over the file editFilename in
                    // the type's user folder.
                    if (editText != null && editFilename != null) {
                        String data = editText.getText().toString();
                        Glob.copyStringToFile(InsertModelActivity.this, data, type + "/user", editFilename, false);
                    }
                }
                // Restores the button set for the current mode, because activateEditContentButtons
                // hid it when the editor opened.
                if (weAreSelecting)
                    activateSelButtons();
                else
                    activateEditButtons();
                // The editor is discarded, so the next Edit builds it again from the files. The
                // same list view, with its adapter, is then added back at the bottom of
                // mainLayout.
                if (editBoxScroller != null && editBoxScroller.getParent() != null) {
                    mainLayout.removeView(editBoxScroller);
                    editBoxScroller = null;
                }
                mainLayout.addView(myListView);
            }
        });
        buttonsLayout.addView(setButton);
        setButton.setVisibility(View.GONE);
        cancelButton = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(6), Glob.dp(3), Glob.dp(6), Glob.dp(3));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        cancelButton.setLayoutParams(layoutParams);
        cancelButton.setText(getResources().getString(R.string.Cancel));
        cancelButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        cancelButton.setTextColor(Color.parseColor("#ff822d31"));
        cancelButton.setBackgroundResource(R.drawable.mybutton);
        cancelButton.setPadding(Glob.dp(13), Glob.dp(5), Glob.dp(13), Glob.dp(5));
        // Cancel does the same view swap as OK but writes nothing, so any changes typed into the
        // boxes are lost.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (weAreSelecting)
                    activateSelButtons();
                else
                    activateEditButtons();
                if (editBoxScroller != null && editBoxScroller.getParent() != null) {
                    mainLayout.removeView(editBoxScroller);
                    editBoxScroller = null;
                }
                mainLayout.addView(myListView);
            }
        });
        buttonsLayout.addView(cancelButton);
        cancelButton.setVisibility(View.GONE);

        // For Native elements the explanatory label sits above the button row. In both cases a
        // thin grey separator follows the row, and the list view is added after it later.
        if (elemType != null && elemType.equals("Native")) {
            mainLayout.addView(label);
            mainLayout.addView(hscroll);
            Glob.separator(this, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
        } else {
            mainLayout.addView(hscroll);
            Glob.separator(this, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
        }
    }

    //Switch buttons to edit mode
    public void activateEditButtons() {
        // Normal mode shows only the add button, and shows the Native label again if the editor
        // had hidden it.
        deleteButton.setVisibility(View.GONE);
        clearSelectionButton.setVisibility(View.GONE);
        setButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);
        if (elemType != null && elemType.equals("Native")) label.setVisibility(View.VISIBLE);
    }

    //Switch buttons to selection mode
    public void activateSelButtons() {
        // Selection mode shows delete and clear-selection and hides add, so no model can be added
        // while rows are marked.
        deleteButton.setVisibility(View.VISIBLE);
        clearSelectionButton.setVisibility(View.VISIBLE);
        createButton.setVisibility(View.GONE);
        setButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        if (elemType != null && elemType.equals("Native")) label.setVisibility(View.VISIBLE);
    }

    //Switch buttons to edit content mode
    public void activateEditContentButtons() {
        // While editing only OK and Cancel are shown, and the Native label is hidden until one of
        // them is pressed.
        deleteButton.setVisibility(View.GONE);
        clearSelectionButton.setVisibility(View.GONE);
        createButton.setVisibility(View.GONE);
        setButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        if (elemType != null && elemType.equals("Native")) label.setVisibility(View.GONE);
    }

    //Find an unused name for user model
    public String findFreeName() {
        // Records in index which numbers from 1 to 999 are already used by user rows named
        // /user/modelN. "/user/model" is 11 characters, so substring(11) is the number part.
        // Example: names holding /user/model1 and /user/model3 set index[1] and index[3], and the
        // loop below returns model2. A suffix that Glob.isInteger rejects, or a number outside
        // 1..999, marks nothing.
        int[] index = new int[1000];
        for (int i = 0; i < 1000; i++) index[i] = 0;
        for (String element : names) {
            if (element.startsWith("/user/model") && element.length() > 11) {
                String num = element.substring(11);
                if (Glob.isInteger(num)) {
                    int index_num = Integer.parseInt(num);
                    if (index_num >= 1 && index_num <= 999) index[index_num] = 1;
                }
            }
        }
        // Returns the lowest free number, formatted with Locale.ROOT so the digits are plain ASCII
        // whatever the device language. Returns null once 1 through 999 are all used.
        for (int i = 1; i < 1000; i++) {
            if (index[i] == 0) {
                return String.format(Locale.ROOT, "model%d", i);
            }
        }
        return null;
    }

    // Create list of files
    private void showFiles() {
        // Builds fresh lists, so any rows from an earlier call are dropped.
        names = new ArrayList<>();
        values = new ArrayList<>();
        selections = new ArrayList<>();
        String path = "";
        // Only the listed types map to a folder; any other type leaves path empty.
        if (type.equals("Diode"))
            path = getFilesDir().getPath() + "/Diode";
        else if (type.equals("LED"))
            path = getFilesDir().getPath() + "/LED";
        else if (type.equals("Zener"))
            path = getFilesDir().getPath() + "/Zener";
        else if (type.equals("NPN"))
            path = getFilesDir().getPath() + "/NPN";
        else if (type.equals("PNP"))
            path = getFilesDir().getPath() + "/PNP";
        else if (type.equals("NMOS"))
            path = getFilesDir().getPath() + "/NMOS";
        else if (type.equals("PMOS"))
            path = getFilesDir().getPath() + "/PMOS";
        else if (type.equals("NJFET"))
            path = getFilesDir().getPath() + "/NJFET";
        else if (type.equals("PJFET"))
            path = getFilesDir().getPath() + "/PJFET";
        else if (type.equals("Digital"))
            path = getFilesDir().getPath() + "/Digital";

        // listFiles returns null when the folder is missing or cannot be listed, and addItems
        // accepts null arrays. The user subfolder also shows up among systemFiles and is filtered
        // out there.
        File dir = new File(path);
        systemFiles = dir.listFiles();
        userFilePath = path + "/user";
        dir = new File(userFilePath);
        userFiles = dir.listFiles();

        // The list view goes below the button row built by createLayout. The adapter is given the
        // values list that addItems fills right afterwards.
        myListView = new ListView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        myListView.setLayoutParams(layoutParams);
        mainLayout.addView(myListView);
        adapter = new ModelListViewAdapter(this, values);
        myListView.setAdapter(adapter);
        addItems();
        // addItems always sets dataChanged, so the adapter is told about the rows added after
        // setAdapter.
        if (dataChanged) adapter.notifyDataSetChanged();
    }

    //Fill the list with the system and user models
    public void addItems () {
        // Row layout: row 0 is None, with an empty name returned as a valid choice; row 1 is the
        // System Models header; then come the sorted system models, the User Models header at
        // userTextIndex, and the sorted user models. Example: system entries a and b with user
        // file model1 give None, header, a, b, header at 4, model1.
        dataChanged = true;
        values.add(Html.fromHtml(getResources().getString(R.string.None)));
        names.add("");
        selections.add(0);
        values.add(Html.fromHtml("<br><i>" + getResources().getString(R.string.System_Models) +"</i>"));
        names.add("");
        selections.add(0);
        if (systemFiles != null && systemFiles.length >= 1) {
            // Arrays.sort orders File objects by their path strings, which share a folder here, so
            // the models appear ordered by file name.
            Arrays.sort(systemFiles);
            for (File file : systemFiles) {
                // Skips the user subfolder, whose models are listed separately below.
                if (!file.getName().equals("user")) {
                    values.add(Html.fromHtml(file.getName()));
                    names.add("/" + file.getName());
                    selections.add(0);
                }
            }
        }
        // Recorded before the header is added, so it equals the header's index.
        userTextIndex = values.size();
        values.add(Html.fromHtml("<br><i>" + getResources().getString(R.string.User_Models) +"</i>"));
        names.add("");
        selections.add(0);
        if (userFiles != null && userFiles.length >= 1) {
            Arrays.sort(userFiles);
            // The names get the "/user/" prefix, which delete, edit and rename rely on to tell
            // user models from system ones.
            for (File file : userFiles) {
                values.add(Html.fromHtml(file.getName()));
                names.add("/user/" + file.getName());
                selections.add(0);
            }
        }
    }

    /**
     * Makes a toolbar icon button whose background Glob.makeColorSelector builds from buttonColor
     * and buttonPressedColor, so those fields must already be set. In the Dark theme it uses the
     * third argument's drawable, otherwise the second. Tooltips exist from Android O on; on older
     * versions a long press shows descr as a toast instead.
     */
    public ImageButton createImageButton(String appTheme, int normImage, int blackImage,
                                               final String descr) {
        ImageButton newImageButton = new ImageButton(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        newImageButton.setLayoutParams(layoutParams);
        if (appTheme.equals("Dark"))
            newImageButton.setImageResource(blackImage);
        else
            newImageButton.setImageResource(normImage);
        newImageButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
        newImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        newImageButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor),
                Color.parseColor(buttonPressedColor)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newImageButton.setTooltipText(descr);
        } else {
            newImageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    Context context = view.getContext();
                    Toast.makeText(context, descr, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        return newImageButton;
    }

    /**
     * Builds the scrollable editor for one user model; filePath is the absolute path of its file,
     * or of its folder for Digital. Digital gets the model name, a spinner over twenty parts and
     * twenty text boxes, one per file, with only the chosen part's box visible. Other types get
     * the name and one box holding the file's text. It assigns the editText fields that the OK
     * handler saves from.
     */
    public ScrollView createEditBoxLayout(String filePath) {
        final ScrollView layoutScroller = new ScrollView(this);
        layoutScroller.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, Glob.dp(5), 0, Glob.dp(5));
        layout.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutScroller.addView(layout);
        if (type.equals("Digital")) {
            layout.addView(createEditLabel(editFilename, "#ffaaaaaa"));
            // These labels must match the switch cases below character for character. A label with
            // no matching case changes nothing when chosen.
            String[] sArray = {"AND", "OR", "NOT", "NAND", "NOR", "XOR", "XNOR",
                    "Schmitt trigger", "D flip-flop", "JK flip-flop",
                    "AND (code)", "OR (code)", "NOT (code)", "NAND (code)",
                    "NOR (code)", "XOR (code)", "XNOR (code)", "Schmitt trigger (code)",
                    "D flip-flop (code)", "JK flip-flop (code)"};
            List<String> typeList = new ArrayList<>();
            // Copies all 20 labels into a list for the spinner's adapter.
            for (int i = 0; i < 20; i++) typeList.add(sArray[i]);

            final Spinner spinner = new Spinner(this);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, typeList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            spinner.setSelection(0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
            spinner.setLayoutParams(layoutParams);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // A Spinner reports its initial item once when first laid out. init swallows that
                // first call, because AND is already made visible explicitly below.
                boolean init = true;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                           int pos, long id)
                {
                    if (!init) {
                        String str = spinner.getSelectedItem().toString();
                        // Each case hides every box and then shows the one for the chosen part, so
                        // exactly one box is visible at a time.
                        switch (str) {
                        case "AND":
                            hideEditTexts();
                            editTextAND.setVisibility(View.VISIBLE);
                            break;
                        case "OR":
                            hideEditTexts();
                            editTextOR.setVisibility(View.VISIBLE);
                            break;
                        case "NOT":
                            hideEditTexts();
                            editTextNOT.setVisibility(View.VISIBLE);
                            break;
                        case "NAND":
                            hideEditTexts();
                            editTextNAND.setVisibility(View.VISIBLE);
                            break;
                        case "NOR":
                            hideEditTexts();
                            editTextNOR.setVisibility(View.VISIBLE);
                            break;
                        case "XOR":
                            hideEditTexts();
                            editTextXOR.setVisibility(View.VISIBLE);
                            break;
                        case "XNOR":
                            hideEditTexts();
                            editTextXNOR.setVisibility(View.VISIBLE);
                            break;
                        case "Schmitt trigger":
                            hideEditTexts();
                            editTextSchmitt.setVisibility(View.VISIBLE);
                            break;
                        case "D flip-flop":
                            hideEditTexts();
                            editTextD.setVisibility(View.VISIBLE);
                            break;
                        case "JK flip-flop":
                            hideEditTexts();
                            editTextJK.setVisibility(View.VISIBLE);
                            break;

                        case "AND (code)":
                            hideEditTexts();
                            editTextANDCode.setVisibility(View.VISIBLE);
                            break;
                        case "OR (code)":
                            hideEditTexts();
                            editTextORCode.setVisibility(View.VISIBLE);
                            break;
                        case "NOT (code)":
                            hideEditTexts();
                            editTextNOTCode.setVisibility(View.VISIBLE);
                            break;
                        case "NAND (code)":
                            hideEditTexts();
                            editTextNANDCode.setVisibility(View.VISIBLE);
                            break;
                        case "NOR (code)":
                            hideEditTexts();
                            editTextNORCode.setVisibility(View.VISIBLE);
                            break;
                        case "XOR (code)":
                            hideEditTexts();
                            editTextXORCode.setVisibility(View.VISIBLE);
                            break;
                        case "XNOR (code)":
                            hideEditTexts();
                            editTextXNORCode.setVisibility(View.VISIBLE);
                            break;
                        case "Schmitt trigger (code)":
                            hideEditTexts();
                            editTextSchmittCode.setVisibility(View.VISIBLE);
                            break;
                        case "D flip-flop (code)":
                            hideEditTexts();
                            editTextDCode.setVisibility(View.VISIBLE);
                            break;
                        case "JK flip-flop (code)":
                            hideEditTexts();
                            editTextJKCode.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    if (init) init = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            layout.addView(spinner);
            // Each box is filled from its file in the model folder, in the same order as the
            // labels. The field assigned inside each addView call is what the OK handler and
            // hideEditTexts later read.
            layout.addView(editTextAND = createEditText(Glob.getStringFromFile(filePath + "/AND")));
            layout.addView(editTextOR = createEditText(Glob.getStringFromFile(filePath + "/OR")));
            layout.addView(editTextNOT = createEditText(Glob.getStringFromFile(filePath + "/NOT")));
            layout.addView(editTextNAND = createEditText(Glob.getStringFromFile(filePath + "/NAND")));
            layout.addView(editTextNOR = createEditText(Glob.getStringFromFile(filePath + "/NOR")));
            layout.addView(editTextXOR = createEditText(Glob.getStringFromFile(filePath + "/XOR")));
            layout.addView(editTextXNOR = createEditText(Glob.getStringFromFile(filePath + "/XNOR")));
            layout.addView(editTextSchmitt = createEditText(Glob.getStringFromFile(filePath + "/Schmitt")));
            layout.addView(editTextD = createEditText(Glob.getStringFromFile(filePath + "/Dflipflop")));
            layout.addView(editTextJK = createEditText(Glob.getStringFromFile(filePath + "/JKflipflop")));
            layout.addView(editTextANDCode = createEditText(Glob.getStringFromFile(filePath + "/AND-code")));
            layout.addView(editTextORCode = createEditText(Glob.getStringFromFile(filePath + "/OR-code")));
            layout.addView(editTextNOTCode = createEditText(Glob.getStringFromFile(filePath + "/NOT-code")));
            layout.addView(editTextNANDCode = createEditText(Glob.getStringFromFile(filePath + "/NAND-code")));
            layout.addView(editTextNORCode = createEditText(Glob.getStringFromFile(filePath + "/NOR-code")));
            layout.addView(editTextXORCode = createEditText(Glob.getStringFromFile(filePath + "/XOR-code")));
            layout.addView(editTextXNORCode = createEditText(Glob.getStringFromFile(filePath + "/XNOR-code")));
            layout.addView(editTextSchmittCode = createEditText(Glob.getStringFromFile(filePath + "/Schmitt-code")));
            layout.addView(editTextDCode = createEditText(Glob.getStringFromFile(filePath + "/Dflipflop-code")));
            layout.addView(editTextJKCode = createEditText(Glob.getStringFromFile(filePath + "/JKflipflop-code")));
            // Every box starts hidden except AND, which matches the spinner's initial selection of
            // item 0.
            hideEditTexts();
            editTextAND.setVisibility(View.VISIBLE);
        } else {
            layout.addView(createEditLabel(editFilename, "#ffaaaaaa"));
            // For non-digital types filePath is the model file itself, and its whole text goes
            // into one box.
            layout.addView(editText = createEditText(Glob.getStringFromFile(filePath)));
        }
        return layoutScroller;
    }

    /**
     * Hides all twenty Digital editor boxes. The fields must already be set by the Digital branch
     * of createEditBoxLayout, or the first call throws NullPointerException.
     */
    public void hideEditTexts() {
        editTextAND.setVisibility(View.GONE);
        editTextOR.setVisibility(View.GONE);
        editTextNOT.setVisibility(View.GONE);
        editTextNAND.setVisibility(View.GONE);
        editTextNOR.setVisibility(View.GONE);
        editTextXOR.setVisibility(View.GONE);
        editTextXNOR.setVisibility(View.GONE);
        editTextSchmitt.setVisibility(View.GONE);
        editTextD.setVisibility(View.GONE);
        editTextJK.setVisibility(View.GONE);
        editTextANDCode.setVisibility(View.GONE);
        editTextORCode.setVisibility(View.GONE);
        editTextNOTCode.setVisibility(View.GONE);
        editTextNANDCode.setVisibility(View.GONE);
        editTextNORCode.setVisibility(View.GONE);
        editTextXORCode.setVisibility(View.GONE);
        editTextXNORCode.setVisibility(View.GONE);
        editTextSchmittCode.setVisibility(View.GONE);
        editTextDCode.setVisibility(View.GONE);
        editTextJKCode.setVisibility(View.GONE);
    }

    /**
     * Multi-line text box that scrolls sideways instead of wrapping and is at least five lines
     * tall. It gets a rounded, outlined background filled with the theme's editBoxColor.
     */
    public EditText createEditText(String data) {
        EditText editText = new EditText(this);
        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setMinLines(5);
        editText.setHorizontallyScrolling(true);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadius(Glob.dp(5));
        shapeDrawable.setStroke(Glob.dp(1), 0xffdddddd);
        shapeDrawable.setColor(Color.parseColor(editBoxColor));
        editText.setBackground(shapeDrawable);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(5));
        editText.setLayoutParams(layoutParams);
        editText.setText(data);
        return editText;
    }

    /**
     * Label shown above the editor with data, which is the model name. When color is non-null the
     * text is drawn grey.
     */
    public TextView createEditLabel(String data, String color) {
        TextView label = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Glob.dp(2), Glob.dp(2), Glob.dp(2), Glob.dp(2));
        label.setLayoutParams(layoutParams);
        label.setPadding(Glob.dp(10), Glob.dp(5), Glob.dp(5), Glob.dp(5));
        label.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        label.setText(data);
        if (color != null) label.setTextColor(Color.parseColor("#ffaaaaaa"));
        return label;
    }

    //Rename model
    public void renameItem(String destName, int position) {
        // Called from RenameItemDialog after it has checked the characters; position is the row
        // index that was handed to the dialog.
        if (destName == null) return;
        processing = true;
        String oldName = "";
        // Drops the 6-character "/user/" prefix, so /user/model2 gives model2. A row without the
        // prefix leaves oldName empty.
        if (names.get(position).startsWith("/user/") && names.get(position).length() > 6)
            oldName = names.get(position).substring(6);
        // Nothing changes if the type's user folder does not exist.
        File dir = new File(getFilesDir().getPath() + "/" + type + "/user");
        if (dir.exists()) {
            File sourceFile = new File(dir, oldName);
            File destFile = new File(dir, destName);
            // If the target name already exists the rename stops with a toast, so one model is
            // never written over another.
            if (destFile.exists()) {
                Toast.makeText(this, getResources().getString(R.string.File_already_exists),
                        Toast.LENGTH_SHORT).show();
                processing = false;
                return;
            }
            // renameTo moves a folder as well as a file, so Digital models are renamed the same
            // way. The row's text and name are then updated in place, keeping the row at the same
            // position in the list.
            if (sourceFile.exists()) sourceFile.renameTo(destFile);
            values.set(position, Html.fromHtml(destName));
            names.set(position, "/user/" + destName);
            adapter.notifyDataSetChanged();
        }
        processing = false;
    }

    // Rename model Dialog
    public static class RenameItemDialog extends DialogFragment {

        /**
         * Fields filled through the setters before show. onCreateDialog uses sourceFilename to
         * prefill the box and position to tell the activity which row to rename.
         */
        private String title;
        private String sourceFilename;
        private String type;
        private int position;
        private LinearLayout mainLayout;
        private EditText entry;
        private Context context;
        private AlertDialog.Builder builder;

        /**
         * context must be set before createDialog builds the views, because the EditText and
         * layout are made from it.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            context = getActivity();
            createDialog();
            builder = new AlertDialog.Builder(context);
            builder.setView(mainLayout);
            title = getResources().getString(R.string.Rename);
            builder.setTitle(title)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Accepts only names made of one or more ASCII letters, digits,
                            // underscores or hyphens, such as model_2-b. A name with a space, dot
                            // or slash gets a toast instead, and renameItem is not called.
                            String filename = entry.getText().toString();
                            if (filename.matches("[A-Za-z0-9_-]+")) {
                                // The host activity is cast back to InsertModelActivity, which
                                // does the file rename and refreshes the list.
                                InsertModelActivity activity =
                                        (InsertModelActivity) getActivity();
                                activity.renameItem(filename, position);
                                dismiss();
                            } else {
                                Toast.makeText(context, context.getResources().getString
                                        (R.string.Not_allowed_character), Toast.LENGTH_SHORT).show();
                            }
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

        public void setTitle(String title){
            this.title = title;
        }

        public void setType(String type){
            this.type = type;
        }

        public void setSourceFilename(String sourceFilename){
            this.sourceFilename = sourceFilename;
        }

        public void setPosition(int position){
            this.position = position;
        }

        /**
         * Builds a padded vertical layout holding one single-line text box. The box is kept in
         * entry so the OK listener can read the typed name.
         */
        private void createDialog() {
            // Creating UI code called by onCreateDialog(Bundle)
            mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(layoutParams);
            mainLayout.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));

            entry = new EditText(context);
            // The box starts with the current file name.
            entry.setText(sourceFilename);
            entry.setLines(1);
            entry.setInputType(InputType.TYPE_CLASS_TEXT);
            entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
            entry.setLayoutParams(layoutParams);
            mainLayout.addView(entry);
        }
    }

    /**
     * Adapter for the model list. It reads the outer activity's names, selections, userTextIndex
     * and mode flags, so it is an inner class. Its values field refers to the activity's own list,
     * so additions and removals there change what it shows.
     */
    public class ModelListViewAdapter extends ArrayAdapter<Spanned> {

        private  Context context;
        private List<Spanned> values;

        public ModelListViewAdapter(Context context, List<Spanned> values) {
            super(context, R.layout.listviewrowmodel, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, which is why the
         * ViewHolder lint warning is suppressed. Each row's listeners capture its current
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("ViewHolder")
            View rowView = inflater.inflate(R.layout.listviewrowmodel, parent, false);
            TextView textView = rowView.findViewById(R.id.listViewValueModel);
            ImageView imageViewContext = rowView.findViewById(R.id.listViewCommandModel);
            textView.setText(values.get(position));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside selection mode a tap returns the row's name and the type to the
                    // caller, then closes the activity. The header rows, 1 and userTextIndex, do
                    // nothing, while row 0 (None) returns an empty name.
                    if (!weAreSelecting) {
                        String name = names.get(position);
                        if (position != 1 && position != userTextIndex) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("model_name", name);
                            returnIntent.putExtra("model_type", type);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    } else {
                        if (selections != null && !processing) {
                            // In selection mode only user rows toggle. After each toggle
                            // weAreSelecting is recomputed from all the marks, and clearing the
                            // last mark returns to normal mode with the add button.
                            if (position <= userTextIndex) return;
                            if (selections.get(position) == 1) {
                                selections.set(position, 0);
                            } else {
                                selections.set(position, 1);
                            }
                            weAreSelecting = false;
                            for (int i = 0; i < selections.size(); i++) {
                                if (selections.get(i) == 1 || i > 2000) {
                                    weAreSelecting = true;
                                    break;
                                }
                            }
                            if (!weAreSelecting) activateEditButtons();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // A long press on a user row outside selection mode marks that row and enters
                    // selection mode. Returning true consumes the press, so no tap follows it.
                    if (!weAreSelecting && position > userTextIndex && selections != null
                            && !processing) {
                        selections.set(position, 1);
                        adapter.notifyDataSetChanged();
                        weAreSelecting = true;
                        activateSelButtons();
                    }
                    return true;
                }
            });
            // Only user rows get the overflow menu with Edit and Rename; other rows show a blank
            // image resource.
            if (position > userTextIndex) {
                imageViewContext.setImageResource(menuIcon);
                imageViewContext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(InsertModelActivity.this, v);
                        MenuItem action0 = popup.getMenu().add(getResources().getString(R.string.Edit));
                        // The condensed titles hold fixed keys that the listener compares, while
                        // the visible titles are localized strings.
                        action0.setTitleCondensed("Edit");
                        MenuItem action1 = popup.getMenu().add(getResources().getString(R.string.Rename));
                        action1.setTitleCondensed("Rename");
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                String action = (String) item.getTitleCondensed();
                                if (action != null && action.equals("Edit")) {
                                    // Edit swaps the list view for the editor, built from the file
                                    // or folder at files dir + "/" + type + the row's name, e.g.
                                    // files dir/NPN/user/model2.
                                    activateEditContentButtons();
                                    if (!names.get(position).startsWith("/user/") ||
                                        names.get(position).length() <= 6) {
                                        Toast.makeText(InsertModelActivity.this,
                                                getResources().getString(R.string.Error),
                                                Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                    editFilename = names.get(position).substring(6);
                                    // The swap happens only while the list is attached to
                                    // mainLayout; otherwise a toast is shown and no editor is
                                    // built.
                                    if (myListView != null && myListView.getParent() != null) {
                                        mainLayout.removeView(myListView);
                                        editBoxScroller = createEditBoxLayout(getFilesDir().getPath() +
                                                "/" + type +  names.get(position));
                                        mainLayout.addView(editBoxScroller);
                                    } else {
                                        Toast.makeText(InsertModelActivity.this,
                                                getResources().getString(R.string.Error),
                                                Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                } else if (action != null && action.equals("Rename")) {
                                    if (!names.get(position).startsWith("/user/") ||
                                        names.get(position).length() <= 6) {
                                        Toast.makeText(InsertModelActivity.this,
                                                getResources().getString(R.string.Error),
                                                Toast.LENGTH_SHORT).show();
                                        return true;
                                    }
                                    // Rename hands the current file name and the row index to the
                                    // dialog, which later calls renameItem with the new name.
                                    editFilename = names.get(position).substring(6);
                                    FragmentManager fm = getSupportFragmentManager();
                                    RenameItemDialog dlg = new RenameItemDialog();
                                    dlg.setType(type);
                                    dlg.setSourceFilename(editFilename);
                                    dlg.setPosition(position);
                                    dlg.show(fm, "Text Dialog Tag");
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            } else {
                imageViewContext.setImageResource(R.drawable.ic_menu_empty_wide);
            }
            // Marked rows are drawn light blue and all other rows transparent. Every row sets its
            // colour here, because rows are rebuilt on each call.
            if (selections.get(position) == 0) {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                //Light blue
                rowView.setBackgroundColor(Color.parseColor("#ffadd8e6"));
            }
            return rowView;
        }
    }
}
