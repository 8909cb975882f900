package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends FragmentActivity {

    private SharedPreferences mainActivityPrefs;

    private RelativeLayout mainLayout;
    private PopupWindow infoBar;
    private ImageButton infoBarButton;
    private TextView infoBarText;
    private PopupWindow elementMenu;
    private Button elementMenuButton;
    private CustomListViewAdapter menuAdapter = null;
    private List<String> menuDates;
    private List<String> menuGroups;
    private List<String> menuGroupIdentifiers;
    private List<String> menuHiddenList;
    private List<String> menuTypes;
    private List<String> menuTitles;
    private List<String> menuIdentifiers;
    private LinearLayout toolbar;
    private LinearLayout elemToolbar;
    private int barColor;
    private String HTTP_ROOT_MENU = "https://downloads.example/components/";
    private String webComponentAddresses [];
    private String webComponentDownloadedFiles [];
    private String webComponentType;
    private String webComponentFilename;
    private String webComponentTitle;

    private String buttonBackground;
    private String buttonPressedBackground;

    // Information bar
    public void createInfoBar() {
        infoBar = new PopupWindow(this);

        // Create the close button
        infoBarButton = new ImageButton(this);
        // The id is set before the text's layout rules are built, because LEFT_OF below refers to
        // it.
        infoBarButton.setId(Glob.generateViewId());

        // Create layout
        RelativeLayout lp = new RelativeLayout(this);
        lp.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lp.setBackgroundColor(barColor);

        infoBarText = new TextView(this);
        infoBarText.setText("");
        infoBarText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        infoBarText.setPadding(Glob.dp(10.0F), Glob.dp(10.0F),
                Glob.dp(10.0F), Glob.dp(10.0F));
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rp.addRule(RelativeLayout.LEFT_OF, infoBarButton.getId());
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        infoBarText.setLayoutParams(rp);
        infoBarText.setGravity(Gravity.CENTER);
        lp.addView(infoBarText);

        // The button starts at zero width, so the bar shows only text until showInfoBarButton()
        // widens it. It stays in the layout, so the text's LEFT_OF rule still has an anchor.
        rp = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        infoBarButton.setLayoutParams(rp);
        // mainActivityPrefs must be assigned before createInfoBar() is called.
        String infomsg = mainActivityPrefs.getString("App theme", "Light");
        if(infomsg.equals("Dark"))
            infoBarButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        else
            infoBarButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        infoBarButton.setPadding(Glob.dp(12.0F), Glob.dp(8.0F), Glob.dp(12.0F), Glob.dp(8.0F));
        infoBarButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Both colour strings must be set before this runs. Color.parseColor throws
        // IllegalArgumentException on an unparseable string.
        infoBarButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonBackground),Color.parseColor(buttonPressedBackground)));
        infoBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing elementToPlace cancels tap placement, so a later tap on the page places
                // nothing.
                infoBar.dismiss();
                Glob.elementToPlace = null;
            }
        });
        lp.addView(infoBarButton);

        infoBar.setContentView(lp);
        infoBar.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        infoBar.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // Menu commands
    public void showAppLog() {
        // Log and data screens open only while the page is idle. In any other state the call does
        // nothing.
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","applog");
        startActivity(intent);
    }

    public void showSimulatorLog() {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","simulatorlog");
        startActivity(intent);
    }

    public void showOutputData() {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","outputData");
        startActivity(intent);
    }

    public void showOscilloscopeData() {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.ViewTextActivity.class);
        intent.putExtra("TYPE","oscilloscopeData");
        startActivity(intent);
    }

    public void showVariableSetting(String caller) {
        if(Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;

        Intent intent = new Intent(MainActivity.this, com.sellemex.electriccircuitstudio.VariableActivity.class);
        intent.putExtra("TYPE", caller);
        startActivity(intent);
    }

    // Element menu
    public String elemTranslateName(String name) {
        String translatedName = "";
        String nameForResources = name;

        // If name starts with a digit (number), add IC_ at the beginning
        if((nameForResources.length() > 0) && Character.isDigit(nameForResources.charAt(0)))
            nameForResources = "IC_" + nameForResources;

        // Replace invalid characters like spaces or dashes with low dashes
        nameForResources = nameForResources.replaceAll(" ", "_");
        // Only spaces and dashes are replaced. Any other character stays, finds no resource, and
        // the name falls back to itself.
        nameForResources = nameForResources.replaceAll("-", "_");

        // Finally, translate using resources
        Resources res = getResources();
        int intTemp = res.getIdentifier(nameForResources, "string", this.getPackageName());
        if(intTemp != 0) {
            try {
                translatedName = getString(intTemp);
            }
            catch(Resources.NotFoundException nfe) {
                translatedName = name;
            }
        }
        else
            translatedName = name;

        return translatedName;
    }

    public void showInfoBarButton() {
        // Needs createInfoBar() to have run first, otherwise infoBarButton is null.
        ViewGroup.LayoutParams layoutParams = infoBarButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        infoBarButton.setLayoutParams(layoutParams);
    }

    public void hideInfoBarButton() {
        ViewGroup.LayoutParams layoutParams = infoBarButton.getLayoutParams();
        // Width 0 instead of GONE keeps the view in the layout, so the text's LEFT_OF rule still
        // resolves.
        layoutParams.width = 0;
        infoBarButton.setLayoutParams(layoutParams);
    }

    public void setEditMode() {
        // Does nothing without a circuit and a file name, since the title is built from
        // Glob.filename.
        if((Glob.circuit == null) || (Glob.filename == null)) return;

        Glob.mode = "Normal";
        Glob.circuit.setActivityTitleFromFileName("",Glob.filename,false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        Glob.changeOptionsMenu = true;
        invalidateOptionsMenu();
        // Both toolbars are emptied before createButtons() so the buttons are not added twice.
        toolbar.removeAllViews();
        elemToolbar.removeAllViews();
        createButtons();
        resetPlotAndParamWindows();
        Glob.circuit.updatePageSize(false,false);
        updateScrollBars();
    }

    public void hideCustomMenuButton() {
        if(elementMenuButton != null) {
            elementMenuButton.setVisibility(View.GONE);
        }
    }

    public void showCustomMenuButton() {
        if(elementMenuButton != null) {
            elementMenuButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every menu list (types, groups, group identifiers, hidden flags, titles, identifiers) is
     * indexed by the same position as titles, so all must have the same length. Flags are the
     * strings "yes"/"no". Types are "group", "app", "web" or "local".
     */
    public class CustomListViewAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final List<String> titles;
        private boolean processing;

        public CustomListViewAdapter(Context context, List<String> titles) {
            super(context, R.layout.listviewrowmenu, titles);
            this.context = context;
            this.titles = titles;
            this.processing = false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is never reused.
            View rowView = inflater.inflate(R.layout.listviewrowmenu, parent, false);

            // If this is a hidden item, return an empty row
            if((menuHiddenList.get(position).equals("yes")) && (!menuTypes.get(position).equals("group"))) {
                View rowViewEmpty = inflater.inflate(R.layout.null_item, parent, false);
                return rowViewEmpty;
            }

            rowView.setVisibility(View.VISIBLE);
            rowView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Set texts
            String title = titles.get(position);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.listViewTextMenu);
            txtTitle.setText(title);
            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage if this is a group header
                    if(menuTypes.get(position).equals("group")) {
                        // A header flagged "no" is expanded, so the tap collapses it. Otherwise
                        // the tap expands it.
                        if (menuHiddenList.get(position).equals("no"))
                            hideGroup(menuGroupIdentifiers.get(position));
                        else
                            showGroup(menuGroupIdentifiers.get(position));
                    }
                    // Manage if this is an application element. In this case, we place an element
                    else if(menuTypes.get(position).equals("app")) {
                        // In tap mode the title is stored and the element is placed on the next
                        // tap. Otherwise it is created at once from its identifier.
                        if(Glob.elementsByTapping) {
                            Glob.elementToPlace = menuTitles.get(position);
                            String infotxt = Glob.elementToPlace;
                            showInfoBarButton();
                            infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                            infoBarText.setText(infotxt);
                            if(!infoBar.isShowing())
                                infoBar.showAtLocation(mainLayout, Gravity.BOTTOM,0,0);  //location is relative to window (not screen)
                        }
                        else {
                            String elemNameInput = menuIdentifiers.get(position);
                            MainActivity.this.newCircuitElement(elemNameInput, true);
                        }

                        if((elementMenu != null) && elementMenu.isShowing()) {
                            elementMenu.dismiss();
                        }
                    }
                    // Manage if this is a web element. In this case, we download the file first
                    else if(menuTypes.get(position).equals("web")) {
                        // Delete current loaded elements directory and create it again
                        if(!Glob.internalDirectoryIsWriteable(MainActivity.this,Glob.LOADED_ELEMENTS_DIRECTORY)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File loadedElementsDirectory = new File(getFilesDir(),Glob.LOADED_ELEMENTS_DIRECTORY);
                        if(!Glob.deleteDirectoryRecursively(loadedElementsDirectory)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(!loadedElementsDirectory.mkdirs()) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Set variables for downloading the file and placing it
                        webComponentType = "Insert";
                        webComponentFilename = menuIdentifiers.get(position) + ".elst";
                        webComponentTitle = menuTitles.get(position);
                        webComponentAddresses = new String[1];
                        webComponentAddresses[0] = HTTP_ROOT_MENU + webComponentFilename;
                        webComponentDownloadedFiles = new String[1];
                        // LOADED_ELEMENTS_DIRECTORY is joined here without a separator, so it must
                        // start with a slash for this path to fall inside the directory recreated
                        // above.
                        webComponentDownloadedFiles[0] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/" + webComponentFilename;

                        // Download file in background
                        MainActivity.DownloadElementTask task = new MainActivity.DownloadElementTask(MainActivity.this);
                        String args [] = new String[1];
                        args[0] = "not_used";
                        task.execute(args);

                        // Dismiss the menu window
                        if((elementMenu != null) && elementMenu.isShowing()) {
                            elementMenu.dismiss();
                        }
                    }
                    // Manage if this is a local element
                    else if(menuTypes.get(position).equals("local")) {
                        // Check circuit exists. If not, leave
                        if (Glob.circuit == null) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Set circuit to the element placing state while the element loads
                        Glob.circuit.setState(Circuit.PageState.PAGE_PLACE_ELEM);

                        // Delete current loaded elements directory and create it again
                        if(!Glob.internalDirectoryIsWriteable(MainActivity.this,Glob.LOADED_ELEMENTS_DIRECTORY)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }
                        File loadedElementsDirectory = new File(getFilesDir(),Glob.LOADED_ELEMENTS_DIRECTORY);
                        if(!Glob.deleteDirectoryRecursively(loadedElementsDirectory)) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }
                        if(!loadedElementsDirectory.mkdirs()) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Build the path of the local element file
                        String directory = getFilesDir().getPath() + Glob.LOCAL_ELEMENTS_DIRECTORY;
                        String filename = menuIdentifiers.get(position) + ".elst";
                        File elemFile;
                        try {
                            elemFile = new File(directory, filename);
                        }
                        catch(NullPointerException npe) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            Glob.circuit.writeLog("MainActivity","NullPointerException in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Check if element file is type Circuit or Element (zip vs elst). If Circuit, unzip it first
                        if(Glob.isZip(elemFile)) {
                            // Unzip circuit file
                            File circuitFile = new File(directory, filename);
                            if(!Glob.circuit.unzipCircuit(circuitFile,Glob.LOADED_ELEMENTS_DIRECTORY,false)) {
                                Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                                Glob.circuit.writeLog("MainActivity","Error unzipping file in CustomListViewAdapter");
                                Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                                return;
                            }

                            // Set the filename to the extracted elst file
                            directory = new File(context.getFilesDir(), Glob.LOADED_ELEMENTS_DIRECTORY).toString() + "/";
                            filename = Glob.circuitElstName;
                            elemFile = new File(directory + filename);
                        }

                        // Check that the file was set
                        if(elemFile == null) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            Glob.circuit.writeLog("MainActivity","Error of loadElements() in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }
                        // Open the file
                        InputStream is;
                        try {
                            is = new FileInputStream(elemFile);
                        } catch (FileNotFoundException fnfe) {
                            Glob.circuit.writeLog("MainActivity", "FileNotFoundException in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Load the file
                        Glob.elementIsNotInLibrary = false;
                        Glob.subelementIsNotInLibrary = false;
                        if(!Glob.circuit.loadElements(is, Circuit.WhereToLoad.TO_LIST)) {
                            // Manage case when circuit or subelement are not found in library
                            if(Glob.elementIsNotInLibrary || Glob.subelementIsNotInLibrary) {
                                Toast.makeText(context, context.getResources().getString(R.string.Error_An_unknown_element_please_upgrade_the_app_to_the_latest_version), Toast.LENGTH_SHORT).show();
                                Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                                return;
                            }

                            Toast.makeText(context, context.getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Close file
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            Glob.circuit.writeLog("MainActivity", "IOException in CustomListViewAdapter");
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            return;
                        }

                        // Place the element when the user taps, if this option is selected, or else find a position for it
                        if (Glob.elementsByTapping) {
                            // The bar shows the menu title, but elementToPlace holds the fixed key
                            // "Loaded elements", which marks the element already loaded into the
                            // list.
                            Glob.elementToPlace = "Loaded elements";
                            showInfoBarButton();
                            infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                            infoBarText.setText(menuTitles.get(position));
                            if (!infoBar.isShowing())
                                infoBar.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);  //location is relative to window (not screen)
                        } else
                            findElementPositionForMenu();

                        // Set circuit to idle
                        Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);

                        // Dismiss the menu window
                        if((elementMenu != null) && elementMenu.isShowing()) {
                            elementMenu.dismiss();
                        }
                    }
                }
            });
            ImageView icon1 = (ImageView) rowView.findViewById(R.id.listViewIcon1Menu);
            // Members of a group get a wider blank icon, which indents them under their header.
            if ((!menuTypes.get(position).equals("group")) && menuGroups.get(position).equals("yes"))
                icon1.setImageResource(R.drawable.ic_menu_empty_wide);
            else
                icon1.setImageResource(R.drawable.ic_menu_empty);
            ImageView icon2 = (ImageView) rowView.findViewById(R.id.listViewIcon2Menu);
            if (menuTypes.get(position).equals("group"))
                icon2.setImageResource(R.drawable.ic_menu_group);
            else if (menuTypes.get(position).equals("local")) {
                icon2.setImageResource(R.drawable.ic_menu_saved);
            }
            else if (menuTypes.get(position).equals("web")) {
                icon2.setImageResource(R.drawable.ic_menu_internet);
            }
            else
                icon2.setImageResource(R.drawable.ic_menu_app);
            // The command icon is always blank.
            ImageView icon3 = (ImageView) rowView.findViewById(R.id.listViewCommandMenu);
            icon3.setImageResource(R.drawable.ic_menu_empty);

            return rowView;
        }

        /**
         * Every row sharing the identifier is flagged hidden, the header included. The header
         * still shows, now as collapsed.
         */
        public void hideGroup(String identifier) {
            if((menuAdapter == null) || (menuTypes == null) || (menuTitles == null) ||
                    (menuIdentifiers == null) || (menuGroups == null) || (menuGroupIdentifiers == null) || (identifier == null) || (menuHiddenList == null) || (menuDates == null)) return;

            // While a group change is in progress, further hide or show calls return without
            // changing anything.
            if(processing) return;
            processing = true;

            int i;

            for(i = 0; i < menuGroupIdentifiers.size(); i++){
                if(menuGroupIdentifiers.get(i).equals(identifier))
                    menuHiddenList.set(i, "yes");
            }

            processing = false;
            // The list is refreshed only after the flags are final, so getView sees a consistent
            // state.
            menuAdapter.notifyDataSetChanged();
        }

        public void showGroup(String identifier) {
            if((menuAdapter == null) || (menuTypes == null) || (menuTitles == null) ||
                    (menuIdentifiers == null) || (menuGroups == null) || (menuGroupIdentifiers == null) || (identifier == null) || (menuHiddenList == null) || (menuDates == null)) return;

            if(processing) return;
            processing = true;

            int i;

            // All groups are collapsed first, so at most one group is open after the call.
            for(i = 0; i < menuTypes.size(); i++) {
                if (itIsGroupMember(i) || menuTypes.get(i).equals("group")){
                    menuHiddenList.set(i, "yes");
                }
            }
            // Every row with the identifier is then unhidden, the header included, which marks the
            // group as expanded.
            for(i = 0; i < menuGroupIdentifiers.size(); i++){
                if(menuGroupIdentifiers.get(i).equals(identifier))
                    menuHiddenList.set(i, "no");
            }

            processing = false;
            menuAdapter.notifyDataSetChanged();
        }

        /**
         * True for a non-header row whose group flag is "yes". Headers are never members.
         */
        public boolean itIsGroupMember(int position) {
            return (!menuTypes.get(position).equals("group")) && menuGroups.get(position).equals("yes");
        }
    }
}
