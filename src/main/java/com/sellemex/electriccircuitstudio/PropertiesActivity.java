/*
 * Builds a scrolling form for the current circuit's "Main" settings, made of text, number, toggle,
 * combo and color rows. Each row's listener rewrites that setting's StringBuffer, updates the
 * matching Glob field and then calls applyChanges, which repaints elements, redraws canvases or
 * records an undo state. onCreate must set the fragment manager before createDialog runs, because
 * the entry builders receive it. Four reset buttons open ConfirmDialog with a named preset;
 * confirming resets the circuit properties and relaunches this screen. With no circuit or
 * settings, control goes back to MainActivity instead.
 */
package com.sellemex.electriccircuitstudio;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hosts the form as its only content view. It extends FragmentActivity so ConfirmDialog and the
 * Glob entry builders can use getSupportFragmentManager().
 */
public class PropertiesActivity extends FragmentActivity {
	/**
	 * Support fragment manager handed to Glob's color, number and text entry builders; onCreate
	 * assigns it before calling createDialog, so on that path the builders receive a set manager.
	 */
	private  FragmentManager manager;
	/**
	 * Root view of the form; it stays null when createDialog finds no settings or circuit, which
	 * is why onCreate checks it before setContentView.
	 */
	private  ScrollView scrollForMainLayout;
	/**
	 * Holds "yes" or "no" for the toggle that decides whether a reset keeps the simulation
	 * settings; createDialog fills it from shared preferences.
	 */
	private  StringBuffer resetSimSettings;	
	/**
	 * Vertical column that receives every row, in the order createDialog adds them; it is wrapped
	 * by scrollForMainLayout at the end.
	 */
	private LinearLayout mainLayout;
	/**
	 * Default shared preferences, assigned in createDialog and read later by the resetSimSettings
	 * toggle listener to persist its state; the local prefs variable in onCreate shadows this
	 * field and does not set it.
	 */
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// With no loaded circuit there is nothing to edit, so super.onCreate still runs as the
		// framework requires, Glob is put back into Normal mode with its menu and toolbar flags
		// set, and control redirects to MainActivity.
		if (Glob.circuit == null) {
			super.onCreate(savedInstanceState);
			Glob.mode = "Normal";
			Glob.changeOptionsMenu = true;
			Glob.changeToolbars = true;
			Intent i = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and drops activities
			// above it, and finish removes this one from the back stack.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Theme comes from the "App theme" preference, default "Light"; any value other than
			// exactly "Dark" gives MainTheme. setTheme has to run before super.onCreate so the
			// views built afterwards use it.
			String theme = prefs.getString("App theme", "Light");
			if (theme.equals("Dark")){
				setTheme(R.style.DarkTheme);
			}
			else{
				setTheme(R.style.MainTheme);
			}

			super.onCreate(savedInstanceState);
			// Enables the Up arrow, whose press reaches onOptionsItemSelected as android.R.id.home
			// and just finishes this activity.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.Current_Circuit_Properties));
			manager = getSupportFragmentManager();
			createDialog();
			if (scrollForMainLayout != null) setContentView(scrollForMainLayout);
	    }
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		// Passes the base context through Glob.setLocale before attaching it, so every
		// getResources() lookup in this activity goes through the context it returns.
		super.attachBaseContext(Glob.setLocale(base));
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * Builds the whole form in a fixed order: title and description, the transient, DC and AC
	 * sections, display options, the reset block, four reset buttons and a help row. Each row is
	 * bound to a StringBuffer obtained from the "Main" sub of Glob.settings, and its listener
	 * rewrites that buffer. If settings or circuit are missing, it brings MainActivity to the
	 * front and leaves scrollForMainLayout unset.
	 */
	public void createDialog(){
		if (Glob.settings != null && Glob.circuit != null){
			Sub sub;
			// Every row below reads and writes buffers of this one sub.
			sub = Glob.settings.getSubOfName("Main");

	        mainLayout = new LinearLayout(this);
	        mainLayout.setOrientation(LinearLayout.VERTICAL);
	        mainLayout.setPadding(0, 0, 0, Glob.dp(25));
			// These FrameLayout params take effect because the parent is the ScrollView created
			// below, which is itself a FrameLayout.
			FrameLayout.LayoutParams mainLayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			mainLayParams.setMargins(Glob.dp(9), 0, Glob.dp(9), Glob.dp(10));
			mainLayout.setLayoutParams(mainLayParams);

			// The title row gets no separator because it comes first; the last boolean of every
			// create*Entry call decides whether a thin rule is drawn above the row.
			createTextEntry(this, mainLayout, sub.getTitle(), "title", getResources().getString(R.string.Title), false);
			createTextEntry(this, mainLayout, sub.getDescription(), "description", getResources().getString(R.string.Description), true);
			
	        TextView transTitle = new TextView(this);
	        transTitle.setText(getResources().getString(R.string.TRANSIENT_ANALYSIS));
	        transTitle.setGravity(Gravity.LEFT);
	        transTitle.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(5));
	        mainLayout.addView(transTitle);
	        // A 2-thick dark rule marks a section heading, against the 0.5-thick light rules drawn
	        // between rows.
	        Glob.separator(this, mainLayout, 2, Color.argb(255, 70, 70, 70));
	        TextView transTitle2 = new TextView(this);
	        transTitle2.setText(getResources().getString(R.string.The_Transient_analysis_settings_can_be_changed_by_a_horizontal_pinch_gesture_on_the_Plot_window_in_the_Continuous_mode_of_simulation));
	        transTitle2.setGravity(Gravity.LEFT);
	        transTitle2.setPadding(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(1));
	        transTitle2.setTextColor(Color.argb(255, 150, 150, 150));
	        mainLayout.addView(transTitle2);
	        // A real unit such as " s" makes createNumberEntry store the value with an exponent
	        // suffix; the string "-1" instead marks a plain unitless number.
	        createNumberEntry(this, mainLayout, sub.getTransStart(), "transStart", getResources().getString(R.string.Start), false, " s");
	        createNumberEntry(this, mainLayout, sub.getTransStop(), "transStop", getResources().getString(R.string.Stop), true, " s");
	        // Point counts are unitless, so they pass "-1" and are stored exactly as typed.
	        createNumberEntry(this, mainLayout, sub.getTransPointCount(), "transPointCount", getResources().getString(R.string.Points), true, "-1");
	        createToggleEntry(this, mainLayout, sub.getTransInitCond(), "conditions", getResources().getString(R.string.Use_initial_conditions), true);
	        createToggleEntry(this, mainLayout, sub.getAutoTime(), "autoTime", getResources().getString(R.string.Automatic_times), true);
	        
	        TextView dcTitle = new TextView(this);
	        dcTitle.setText(getResources().getString(R.string.DC_ANALYSIS));
	        dcTitle.setGravity(Gravity.LEFT);
	        dcTitle.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(5));
	        mainLayout.addView(dcTitle);
	        Glob.separator(this, mainLayout, 2, Color.argb(255, 70, 70, 70));
	        createNumberEntry(this, mainLayout, sub.getDcStart(), "dcStart", getResources().getString(R.string.Start), false, " V");
	        createNumberEntry(this, mainLayout, sub.getDcStop(), "dcStop", getResources().getString(R.string.Stop), true, " V");
	        createNumberEntry(this, mainLayout, sub.getDcStep(), "dcStep", getResources().getString(R.string.Step), true, " V");

	        boolean foundOne = false;
	        boolean foundPrev = false;
	        String firstFound = "";
	        List<String> labelList = new ArrayList<String>();
	        // Collects a label for every element that has a reference designator and whose
	        // denotation starts with "V"; for example, denotation "V" with designation "2" gives
	        // "V2". The loop also keeps the first such label and notes whether the stored DC
	        // source is still among them.
	        for (Elem elem : Glob.circuit.getCircuitElements()){
	        	if (elem.getHasRefdes() && elem.getDenotation().startsWith("V")){
	        		String label;
	        		label = String.format("%s%s", elem.getDenotation(), elem.getDesignation());
	        		labelList.add(label);
	        		if (!foundOne){
	        			foundOne = true;
	        			firstFound = label;
	        		}
	        		if (sub.getDcSrc().toString().equals(label)){
	        			foundPrev = true;
	        		}
	        	}
	        }
	        // The array keeps the circuit's element order, so whenever it is non-empty, firstFound
	        // equals arr[0].
	        String[] arr = new String[labelList.size()];
	        int i = 0;
	        for (String l : labelList){
	        	arr[i] = l;
	        	i++;
	        }
	        // A blank or stale source, such as "V3" after V3 was removed, is replaced by the first
	        // voltage source found; with none in the circuit, firstFound is still "" and the
	        // source is set to that.
	        if (sub.getDcSrc().toString().equals("") || !foundPrev){
	        	sub.setDcSrc(firstFound);
	        }
	        createComboEntry(this, mainLayout, sub.getDcSrc(), "dcSource", getResources().getString(R.string.Source), arr, true);
	        
	        TextView acTitle = new TextView(this);
	        acTitle.setText(getResources().getString(R.string.AC_ANALYSIS));
	        acTitle.setGravity(Gravity.LEFT);
	        acTitle.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(5));
	        mainLayout.addView(acTitle);
	        Glob.separator(this, mainLayout, 2, Color.argb(255, 70, 70, 70));
	        createNumberEntry(this, mainLayout, sub.getAcStart(), "acStart", getResources().getString(R.string.Start), false, " Hz");
	        createNumberEntry(this, mainLayout, sub.getAcStop(), "acStop", getResources().getString(R.string.Stop), true, " Hz");
	        createNumberEntry(this, mainLayout, sub.getAcPointCount(), "acPointCount", getResources().getString(R.string.Points), true, "-1");
	        // Spinner choices come from Glob.sweepTypes; the combo listener stores the selected
	        // item's text itself.
	        createComboEntry(this, mainLayout, sub.getAcType(), "acType", getResources().getString(R.string.Type), Glob.sweepTypes, true);
	        
	        Glob.separator(this, mainLayout, 2, Color.argb(255, 70, 70, 70));
	        // Changing this combo also updates Glob.dcOrAcAnalysis in the createComboEntry
	        // listener.
	        createComboEntry(this, mainLayout, sub.getAnalysis(), "Analysis", getResources().getString(R.string.Analysis), Glob.analysisList, false);
	        createToggleEntry(this, mainLayout, sub.getForcePreserve(), "forcePreserve", getResources().getString(R.string.Force_preserving_voltages), true);
	        createToggleEntry(this, mainLayout, sub.getForceGear(), "forceGear", getResources().getString(R.string.Force_Gear_integration), true);
			createToggleEntry(this, mainLayout, sub.getShowGrid(), "showGrid", getResources().getString(R.string.Show_grid), true);
	        createColorEntry(this, mainLayout, sub.getGridColor(), "gridColor", getResources().getString(R.string.Grid_color), true);
			createToggleEntry(this, mainLayout, sub.getShowPins(), "showPins", getResources().getString(R.string.Show_pin_numbers), true);
	        createColorEntry(this, mainLayout, sub.getCanvasTextColor(), "canvasTextColor", getResources().getString(R.string.Canvas_text_color), true);
	        createColorEntry(this, mainLayout, sub.getCanvasBackgroundColor(), "canvasBackgroundColor", getResources().getString(R.string.Canvas_background_color), true);
	        createColorEntry(this, mainLayout, sub.getPlotForegroundColor(), "plotForegroundColor", getResources().getString(R.string.Plot_foreground_color), true);
	        createColorEntry(this, mainLayout, sub.getPlotBackgroundColor(), "plotBackgroundColor", getResources().getString(R.string.Plot_background_color), true);
	        createColorEntry(this, mainLayout, sub.getBoxBorderColor(), "boxBorderColor", getResources().getString(R.string.Box_border_color), true);
	        createColorEntry(this, mainLayout, sub.getControlColor(), "controlColor", getResources().getString(R.string.Controls_color), true);
	        createColorEntry(this, mainLayout, sub.getWireColor(), "wireColor", getResources().getString(R.string.Wire_color), true);
	        createNumberEntry(this, mainLayout, sub.getLineWidth(), "lineWidth", getResources().getString(R.string.Symbol_line_width), true, "-1");
	        createColorEntry(this, mainLayout, sub.getLineColor(), "lineColor", getResources().getString(R.string.Symbol_line_color), true);
	        createNumberEntry(this, mainLayout, sub.getGraphLineWidth(), "graphLineWidth", getResources().getString(R.string.Graph_line_width), true, "-1");
	        createNumberEntry(this, mainLayout, sub.getMinSize(), "minSize", getResources().getString(R.string.Minimum_size_of_indicators), true, "-1");
	        createNumberEntry(this, mainLayout, sub.getMaxSize(), "maxSize", getResources().getString(R.string.Maximum_size_of_indicators), true, "-1");
	        createNumberEntry(this, mainLayout, sub.getBoxMargins(), "boxMargins", getResources().getString(R.string.Box_margins), true, "-1");
	        createNumberEntry(this, mainLayout, sub.getTextboxMargins(), "textboxMargins", getResources().getString(R.string.Textbox_margins), true, "-1");
	        createToggleEntry(this, mainLayout, sub.getIecSymbols(), "iecSymbols", getResources().getString(R.string.IEC_style_symbols), true);
			createNumberEntry(this, mainLayout, sub.getPrecision(), "Precision", getResources().getString(R.string.Precision), true, "-1");
			Glob.separatorBottom(this, mainLayout, 2, Color.argb(255, 70, 70, 70));
			TextView confirmReset = new TextView(this);
			confirmReset.setText(getResources().getString(R.string.Resetting_the_current_circuit_properties_shown_above_except_for_the_title_and_description_without_affecting_individual_element_label_properties_such_as_label_colors));
			confirmReset.setGravity(Gravity.LEFT);
			confirmReset.setPadding(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(5));
			confirmReset.setTextColor(Color.argb(255, 150, 150, 150));
			mainLayout.addView(confirmReset);
			
			// The flag lives in app preferences rather than in the circuit's sub; it is read here
			// under the same key that the toggle listener writes back, with "no" as the default.
			resetSimSettings = new StringBuffer();
	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        String resetSim = prefs.getString("Don't reset simulation settings", "no");
	        resetSimSettings.delete(0, resetSimSettings.length());
	        resetSimSettings.append(resetSim);
			createToggleEntry(this, mainLayout, resetSimSettings, "resetSimSettings", getResources().getString(R.string.Dont_reset_simulation_settings), false);
			TextView confirmReset2 = new TextView(this);
			confirmReset2.setText(getResources().getString(R.string.If_checked_the_Analysis_type_and_Transient_DC_and_AC_analyses_settings_will_not_be_resetted_using_the_buttons_below));
			confirmReset2.setGravity(Gravity.LEFT);
			confirmReset2.setPadding(Glob.dp(5), Glob.dp(0), Glob.dp(5), Glob.dp(20));
			confirmReset2.setTextColor(Color.argb(255, 150, 150, 150));
			mainLayout.addView(confirmReset2);
        	// The four reset buttons differ only in label, in bottom margin and in the preset name
        	// handed to ConfirmDialog: "Settings", "Settings-white-no-borders", "Settings-black"
        	// and "Settings-black-no-borders". Nothing is reset until the dialog's OK is pressed.
        	Button bp = new Button(this);
        	LinearLayout.LayoutParams bpparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	bpparams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(10));
        	bpparams.gravity = Gravity.CENTER_HORIZONTAL;
        	bp.setLayoutParams(bpparams);
        	bp.setBackgroundDrawable(Glob.makeGreySelector(Color.parseColor("#ff00ccff")));
        	bp.setPadding(Glob.dp(15), Glob.dp(8), Glob.dp(15), Glob.dp(8));
        	bp.setText(getResources().getString(R.string.Reset_properties_white_theme));
        	bp.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        	bp.setTextColor(Color.argb(255, 80, 80, 80));
        	bp.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			// A fresh dialog is built on each click; its private setters are reachable
        			// here because ConfirmDialog is nested in this class.
        			ConfirmDialog dlg = new ConfirmDialog();
        			dlg.setTitle(getResources().getString(R.string.Really_reset_properties));
    	    		dlg.setSettingsName("Settings");
        			dlg.show(getSupportFragmentManager(), "Text Dialog Tag");
        		}
        	});
        	mainLayout.addView(bp);  
        	
        	Button bnob = new Button(this);
        	LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	bparams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(10));
        	bparams.gravity = Gravity.CENTER_HORIZONTAL;
        	bnob.setLayoutParams(bparams);
        	bnob.setBackgroundDrawable(Glob.makeGreySelector(Color.parseColor("#ff00ccff")));
        	bnob.setPadding(Glob.dp(15), Glob.dp(8), Glob.dp(15), Glob.dp(8));
        	bnob.setText(getResources().getString(R.string.Reset_properties_white_theme_no_label_borders));
        	bnob.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        	bnob.setTextColor(Color.argb(255, 80, 80, 80));
        	bnob.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			ConfirmDialog dlg = new ConfirmDialog();
        			dlg.setTitle(getResources().getString(R.string.Really_reset_properties));
    	    		dlg.setSettingsName("Settings-white-no-borders");
        			dlg.show(getSupportFragmentManager(), "Text Dialog Tag");
        		}
        	});
        	mainLayout.addView(bnob); 

        	Button bb = new Button(this);
        	LinearLayout.LayoutParams bparams0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	bparams0.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(10));
        	bparams0.gravity = Gravity.CENTER_HORIZONTAL;
        	bb.setLayoutParams(bparams0);
        	bb.setBackgroundDrawable(Glob.makeGreySelector(Color.parseColor("#ff00ccff")));
        	bb.setPadding(Glob.dp(15), Glob.dp(8), Glob.dp(15), Glob.dp(8));
        	bb.setText(getResources().getString(R.string.Reset_properties_black_theme));
        	bb.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        	bb.setTextColor(Color.argb(255, 80, 80, 80));
        	bb.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			ConfirmDialog dlg = new ConfirmDialog();
        			dlg.setTitle(getResources().getString(R.string.Really_reset_properties));
    	    		dlg.setSettingsName("Settings-black");
        			dlg.show(getSupportFragmentManager(), "Text Dialog Tag");
        		}
        	});
        	mainLayout.addView(bb); 
        	
        	Button bnobb = new Button(this);
        	LinearLayout.LayoutParams bbparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	// A smaller bottom margin than the other three, since this button sits directly above
        	// the help row.
        	bbparams.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
        	bbparams.gravity = Gravity.CENTER_HORIZONTAL;
        	bnobb.setLayoutParams(bbparams);
        	bnobb.setBackgroundDrawable(Glob.makeGreySelector(Color.parseColor("#ff00ccff")));
        	bnobb.setPadding(Glob.dp(15), Glob.dp(8), Glob.dp(15), Glob.dp(8));
        	bnobb.setText(getResources().getString(R.string.Reset_properties_black_theme_no_label_borders));
        	bnobb.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        	bnobb.setTextColor(Color.argb(255, 80, 80, 80));
        	bnobb.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			ConfirmDialog dlg = new ConfirmDialog();
        			dlg.setTitle(getResources().getString(R.string.Really_reset_properties));
    	    		dlg.setSettingsName("Settings-black-no-borders");
        			dlg.show(getSupportFragmentManager(), "Text Dialog Tag");
        		}
        	});
        	mainLayout.addView(bnobb); 
        	
	        // Help row: a label plus an HTML anchor parsed by Html.fromHtml; LinkMovementMethod
	        // lets a tap on the anchor open its target.
	        LinearLayout helpLay = new LinearLayout(this);
			helpLay.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams helpLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			helpLayoutParams.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
			helpLay.setLayoutParams(helpLayoutParams);
			TextView helpText = new TextView(this);
			helpText.setText(getResources().getString(R.string.Help) + ": ");
			helpText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			helpLay.addView(helpText);
	        TextView helpLink = new TextView(this);
	        helpLink.setClickable(true);
	        helpLink.setMovementMethod(LinkMovementMethod.getInstance());
	        String helpUrl = "<a href='https://app-docs.example/help#properties'>app-docs.example/help#properties</a>";
	        helpLink.setText(Html.fromHtml(helpUrl));
	        helpLink.setTextAppearance(this, android.R.style.TextAppearance_Small);
	        helpLay.addView(helpLink);
	        mainLayout.addView(helpLay);
	        
	        // setFillViewport stretches the column to the screen height when the form is shorter
	        // than the screen.
	        scrollForMainLayout = new ScrollView(this);
	        scrollForMainLayout.addView(mainLayout);
	        scrollForMainLayout.setFillViewport(true);
		}
		else{
			// REORDER_TO_FRONT brings an existing MainActivity instance forward without clearing
			// the stack; onCreate then finds scrollForMainLayout null and sets no content view.
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);					
		}
	}

	/**
	 * Shared tail of every listener, where each flag turns on one independent step. setPaintAnew
	 * re-processes every element's subelements and passes calculateLabelSizes through.
	 * invalidateAll recolors junctions and redraws them along with the main canvas.
	 * saveSettingsToDisk records an undo state and marks the circuit changed. With all flags
	 * false, the call does nothing.
	 */
	private void applyChanges(boolean saveSettingsToDisk, boolean setPaintAnew, boolean calculateLabelSizes, boolean invalidateAll, boolean resetOp){
		if (setPaintAnew){
			for (Elem elem : Glob.circuit.getCircuitElements()){
				elem.processAndPaintSubelements(null, false, false, calculateLabelSizes);
			}
		}
		
		if (invalidateAll)
		{
	        for (Map.Entry<Pos, Junction> mapEntry : Glob.circuit.getJunctions().entrySet()){
	        	Junction junc = mapEntry.getValue();
				// Junction dots take Glob.nodeColor when node coloring is active and the current
				// wire color otherwise, so a wire color edit reaches junctions only through this
				// step.
				if (Glob.activateNodeColor){
					junc.getPaint().setColor(Glob.nodeColor);
				}
				else {
					junc.getPaint().setColor(Glob.wire_color);
				}
				junc.getMainCanvas().invalidate();
	        }
	        Glob.circuit.getMainCanvas().invalidate();			
		}
		
	    // Glob.mode is null-checked before equals; in any mode other than "Normal", edits still
	    // show on screen, but no undo state is recorded and the circuit is not marked changed.
	    if (saveSettingsToDisk && Glob.mode != null && Glob.mode.equals("Normal")){
        	Glob.circuit.undoSavestate();
        	Glob.circuit.setCircuitChanged(true);
        }
	}
	
	/**
	 * Adds a color row through Glob.createColorEntry and listens for text changes on the returned
	 * ColorView. Each change turns the chosen color into an eight-digit hex string, stores it in
	 * target, copies it into the Glob color that matches the row's tag and then refreshes the
	 * display.
	 */
	public void createColorEntry(final Context context, LinearLayout mainLayout, final StringBuffer target, String tag, final String desc, boolean separator){
		if (separator) Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
		final ColorView cv = Glob.createColorEntry(context, manager, mainLayout, target, tag, desc);

    	cv.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override 
            public void onTextChanged(CharSequence s, int start,  int before, int count) {

	    		int clr = cv.getColor();
		    	String tag = cv.getTag().toString();
				// Formats alpha, red, green and blue in that order, two lowercase hex digits each;
				// for example, clr 0xFF2080C0 gives "#ff2080c0". The & 0xFF masks strip the sign
				// bits that the shift carries in for an opaque color.
				String hex = String.format("#%02x", ((clr >> 24) & 0xFF)) + String.format("%02x", ((clr >> 16) & 0xFF)) + String.format("%02x", ((clr >> 8) & 0xFF)) + String.format("%02x", ((clr >> 0) & 0xFF));

	            boolean setPaintAnewOption = false;
	            boolean resetOp = false;
	            boolean invalidateAll = false;
                // The buffer is rewritten in place, so the object createDialog passed in now holds
                // the new hex.
                target.delete(0, target.length());
            	target.append(hex);
		    	if (tag.equals("canvasBackgroundColor")){
			    	Glob.canvas_background_color = Glob.aToColor(hex);
		    	}
		    	else if (tag.equals("canvasTextColor")){
			    	Glob.canvas_text_color = Glob.aToColor(hex);
		    	}
		    	else if (tag.equals("plotForegroundColor")){
			    	Glob.plot_foreground_color = Glob.aToColor(hex);
		    	}
		    	else if (tag.equals("plotBackgroundColor")){
			    	Glob.plot_background_color = Glob.aToColor(hex);
		    	}
		    	else if (tag.equals("boxBorderColor")){
			    	Glob.box_border_color = Glob.aToColor(hex);
		    	}
		    	else if (tag.equals("controlColor")){
			    	Glob.control_color = Glob.aToColor(hex);
			    	// The scroll bar paint is rebuilt from Glob.control_color, so the color has to
			    	// be assigned first.
			    	Glob.circuit.setScrollBarsPaint();
		    	}
		    	else if (tag.equals("gridColor")){
		    		// Grid color goes to the circuit as the raw int rather than through
		    		// Glob.aToColor. It needs only a redraw and an undo save, not element
		    		// repainting, hence the early return.
		    		Glob.circuit.setGridColor(clr);
	                resetOp = true;
	                invalidateAll = true;
                	applyChanges(resetOp, setPaintAnewOption, false, invalidateAll, false);
		    		return;
		    	}
		    	else if (tag.equals("lineColor")){
			    	Glob.symbol_color = Glob.aToColor(hex);
		    	}
		    	else if (tag.equals("wireColor")){
			    	Glob.wire_color = Glob.aToColor(hex);
		    	}
		    	else {
		    		// An unrecognized tag still has its hex stored, but applyChanges gets every
		    		// flag false, so nothing is redrawn or saved.
		    		applyChanges(false, false, false, false, false);
		    		return;
		    	}
                // Every other color tag changes how elements or wires are drawn, so all elements
                // are repainted, the canvases redrawn and an undo state recorded.
                resetOp = true;
                setPaintAnewOption = true;
                invalidateAll = true;
            	applyChanges(resetOp, setPaintAnewOption, false, invalidateAll, false);
            }
        });		
	}
	
	/**
	 * Adds a spinner row. On a user selection, the chosen item's text replaces target and an undo
	 * state is recorded; Analysis, dcSource and acType changes also set resetOp.
	 */
	public void createComboEntry(final Context context, LinearLayout mainLayout, final StringBuffer target, final String tag, final String desc, String[] content, boolean separator){
		if (separator) Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
		final Spinner sp = Glob.createComboEntry(context, mainLayout, target, tag, desc, content, false);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// skips the selection event fired when the spinner is first populated
			private boolean init = true;

			@Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Because the first callback is swallowed by the init flag, opening the form never
				// records an undo state or touches Glob.dcOrAcAnalysis.
				if (init == false){
					String val = tag;
					String selected = "";
                    String choice = "";
                    boolean setPaintAnewOption = false;
                    boolean resetOp = false;
	        			// A null selection, as with an empty source list, stores an empty string.
	        			if (sp.getSelectedItem() != null) selected = sp.getSelectedItem().toString();
	        			target.delete(0, target.length());
	        			target.append(selected);
		        		choice = selected;

		                if (val.equals("Analysis")){
	                		// Glob.dcOrAcAnalysis is true only for the exact names "DC" and "AC";
	                		// every other analysis choice clears it.
	                		if (choice.equals("DC") || choice.equals("AC")) Glob.dcOrAcAnalysis = true;
	                		else Glob.dcOrAcAnalysis = false;
	                		resetOp = true;
		                }
		                else if (val.equals("dcSource") || val.equals("acType")){
		                	resetOp = true;
		                }
	                	applyChanges(true, setPaintAnewOption, false, false, resetOp);
				}
				if (init){
					init = false;
				}
            }
         
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });		
	}

	/**
	 * Adds a checkbox row. Its listener stores "yes" or "no" in target and then, depending on the
	 * tag, updates Glob state and chooses which applyChanges steps run.
	 */
	public void createToggleEntry(final Context context, LinearLayout mainLayout, final StringBuffer target, String tag, final String desc, boolean separator){
		if (separator) Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
		final CheckBox cb = Glob.createToggleEntry(context, mainLayout, target, tag, desc, true);

		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// The tag is read back from the checkbox, which Glob.createToggleEntry received
		    	// along with the row's tag.
		    	String val = cb.getTag().toString();
				String yesno;
	            boolean save = false;
	            boolean resetOp = false;
	            boolean invalidateAll = false;
		        if (isChecked){
		        	yesno = "yes";
		        } else{
		        	yesno = "no";
		        }

                target.delete(0, target.length());
            	target.append(yesno);
	        	
	        	// Grid visibility is mirrored into Glob.showGrid and then needs a redraw and an
	        	// undo save.
	        	if (val.equals("showGrid"))
	            {
	                if(yesno.equals("yes")) {
	                	Glob.showGrid = true;
	                } else{               
	                	Glob.showGrid = false;
	                }
	                save = true;
	                invalidateAll = true;
	            }
	            else if (val.equals("showPins") || val.equals("iecSymbols")){
	            	// Pin numbers and IEC symbols need only a redraw and an undo save; elements
	            	// are not re-processed.
	            	save = true;
	                invalidateAll = true;
	            }
	            else if (val.equals("conditions"))
	            {
	            	save = true;
	                resetOp = true;
	            }
	            else if (val.equals("autoTime"))
	            {
	                save = true;
	                resetOp = true;
	            }
                else if (val.equals("resetSimSettings")){
                	SharedPreferences.Editor editor = prefs.edit();
                	editor.putString("Don't reset simulation settings", yesno);
        	        editor.commit();
                	if (yesno.equals("yes")) {
    					Glob.dontResetSimulationSettings = true;
                	}
                	else {
    					Glob.dontResetSimulationSettings = false;
                	}
	            }
	            else if (val.equals("forcePreserve") || val.equals("forceGear")){
                	save = true;
	                resetOp = true;
	            }
    		    // Tags with no branch above reach this call with all flags false.
    		    applyChanges(save, false, false, invalidateAll, resetOp);
	       }
	    });
	}

	/**
	 * Adds a numeric row with an optional unit. On each text change, the listener checks the
	 * entered value against the range for its tag; on failure it only shows a toast, leaving
	 * target and the Glob fields untouched. On success it stores the value, either as typed or
	 * with an exponent, and calls applyChanges with saving on plus whatever steps the tag needs.
	 */
	public void createNumberEntry(final Context context, LinearLayout mainLayout, final StringBuffer target, String tag, final String desc, boolean separator, final String unit){
		if (separator) Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
		final ValueView v = Glob.createNumberEntry(context, manager, mainLayout, target, tag, desc, unit, false);
    	v.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override 
            public void onTextChanged(CharSequence s, int start,  int before, int count) {
            	String tag = v.getTag().toString();
            	boolean setPaintAnewOption = false;
            	boolean calculateLabelSizes = false;
            	boolean invalidateAll = false;
            	boolean resetOp = false;
            	boolean error = false;
            	String errorMessage = "";
            	
	    		// valString is what gets stored; doubleVal only drives the range checks and the
	    		// Glob fields.
	    		String valString = v.getValueStringForTesting();
	    		double doubleVal = v.getValueForTesting();
	    		    	
		    	// Ranges by tag: transient times 0 to 1E17 inclusive, DC values -1E17 to 1E17, AC
		    	// frequencies strictly between 0 and 1E17.
		    	if (tag.equals("transStart")){
	    			if (doubleVal < 0 || doubleVal > 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_start_time_should_be_between_0_and) + " 1E17";}
	    		}
		    	else if (tag.equals("transStop")){
	    			if (doubleVal < 0 || doubleVal > 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_stop_time_should_be_between_0_and) + " 1E17";}
	    		}
		    	else if (tag.equals("transPointCount")){
	    			// The count must also be integer text, so "100" passes while "100.5" fails,
	    			// and "10" fails for being under 20.
	    			if (!Glob.isAnyLengthInteger(valString) || doubleVal < 20 || doubleVal > 5000) {error = true; errorMessage = context.getResources().getString(R.string.Error_point_count_should_be_an_integer_between_20_and_5000);}
	    		}
		    	else if (tag.equals("dcStart")){
		    		if (doubleVal < -1e17f || doubleVal > 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_DC_start_voltage_should_be_between) + "1E17 " + context.getResources().getString(R.string.and) + " 1E17";}
	    		}
		    	else if (tag.equals("dcStop")){
		    		if (doubleVal < -1e17f || doubleVal > 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_DC_stop_time_should_be_between) + "1E17 " + context.getResources().getString(R.string.and) + " 1E17";}
	    		}
		    	else if (tag.equals("dcStep")){
	    			if (doubleVal < -1e17f || doubleVal > 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_DC_step_should_be_between) + "1E17 " + context.getResources().getString(R.string.and) + " 1E17";}
	    		}
		    	else if (tag.equals("acStart")){
	    			// The strict bounds make 0 itself an error for AC frequencies, whereas
	    			// transStart accepts 0.
	    			if (doubleVal <= 0 || doubleVal >= 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_AC_start_frequency_should_be_above_0_and_below) + " 1E17";}
	    		}
		    	else if (tag.equals("acStop")){
	    			if (doubleVal <= 0 || doubleVal >= 1e17f) {error = true; errorMessage = context.getResources().getString(R.string.Error_AC_stop_frequency_should_be_above_0_and_below) + " 1E17";}
	    		}
		    	else if (tag.equals("acPointCount")){
	    			if (!Glob.isAnyLengthInteger(valString) || doubleVal < 1 || doubleVal > 10000) {error = true; errorMessage = context.getResources().getString(R.string.Error_AC_point_count_should_be_an_integer_between_1_and_10000);}
	    		}
		    	else if (tag.equals("lineWidth")){
					if (doubleVal < 0.2 || doubleVal > 20)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_Line_width_should_be_between_02_and_20);
					}
					else {
	                	Glob.lineWidth = (float)doubleVal;
	                	invalidateAll = true;
					}
					
	            }
		    	else if (tag.equals("graphLineWidth")){
					if (doubleVal < 1 || doubleVal > 10)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_Graph_line_width_should_be_between_1_and_10);
					}
					else {
						Glob.graphLineWidth = (float)doubleVal;
	                	invalidateAll = true;
					}
	            }
		    	else if (tag.equals("minSize")){
					// minSize and maxSize update Glob only and set no repaint or redraw flag; the
					// undo save below is the only step that runs.
					if (doubleVal < 0 || doubleVal > 1)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_minimum_size_of_indicator_should_be_between_0_and_1);
					}
					else {
						Glob.minSize = (float)doubleVal;
					}
	            }

		    	else if (tag.equals("maxSize")){
					if (doubleVal < 1 || doubleVal > 100)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_maximum_size_of_indicator_should_be_between_1_and_100);
					}
					else {
						Glob.maxSize = (float)doubleVal;
					}
	            }

		    	else if (tag.equals("boxMargins")){
					if (doubleVal < 0 || doubleVal > 100)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_box_margins_should_be_between_0_and_100);
					}
					else {
						Glob.boxMargins = (float)doubleVal;
	                	setPaintAnewOption = true;
	                	calculateLabelSizes = true;
	                	invalidateAll = true;
					}
	            }
		    	else if (tag.equals("textboxMargins")){
					if (doubleVal < 0 || doubleVal > 100)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_textbox_margins_should_be_between_0_and_100);
					}
					else {
						Glob.textBoxMargins = (float)doubleVal;
	                	setPaintAnewOption = true;
	                	invalidateAll = true;
					}
	            }
			         
		        else if (tag.equals("Precision")){
		        	// Precision must be integer text from 2 to 10. If the text contains a point,
		        	// trailing zeros and then a bare trailing point are stripped from it; for
		        	// example, "6.00" becomes "6." and then "6".
		        	if (!Glob.isAnyLengthInteger(valString) || doubleVal < 2 || doubleVal > 10)
					{
						error = true;
						errorMessage = context.getResources().getString(R.string.Error_precision_should_be_an_integer_between_2_and_10);
					}
					else
					{
						Glob.precision = (int)doubleVal;
						if (valString.contains(".")){
							valString = valString.replaceAll("0*$", "").replaceAll("\\.$", "");
				        }
	                	setPaintAnewOption = true;
	                	calculateLabelSizes = true;
	                	invalidateAll = true;
					}
                }
	    		
	    		// On error, target and the Glob field keep their previous values.
	    		if (error == true) Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
	    		else {
	            	// Unit "-1" marks a unitless field, whose text is written back and stored with
	            	// no exponent.
	            	if (unit.equals("-1")) {
                		v.setText(valString);
                    	target.delete(0, target.length());
                    	target.append(valString);
	            	}
	            	else{
	            		// the unit prefix is stored as a power-of-ten exponent
		            	String valWithExponent = valString + "E" + (v.getUnitOrderForTesting()*3-15);
                		target.delete(0, target.length());
                        target.append(valWithExponent);
	            		String[] unitArray = Glob.getUnitArrayFromUnit(unit);
                    	String unitString = unitArray[v.getUnitOrderForTesting()];
	                	v.setText(valString + " " + unitString.trim());  
		        		v.setValueString(valString);
		        		v.setUnitOrder(v.getUnitOrderForTesting());
	            	}
                    // Second pass over the flags once the value is valid: line widths skip element
                    // repainting, margins and precision force repainting (box margins and
                    // precision also recompute label sizes), and the analysis fields set resetOp.
                    if (tag.equals("lineWidth") || tag.equals("graphLineWidth")){
	                    setPaintAnewOption = false;
                    }
                    else if (tag.equals("boxMargins") || tag.equals("Precision")){
                    	setPaintAnewOption = true;
                    	calculateLabelSizes = true;
                    	invalidateAll = true;
                    }
                    else if (tag.equals("textboxMargins")){
                    	setPaintAnewOption = true;
                    	invalidateAll = true;
                    }
		        	else if (tag.equals("transStart") || tag.equals("transStop") || tag.equals("transPointCount")
		        			|| tag.equals("dcStart") || tag.equals("dcStop") || tag.equals("dcStep")
		        			|| tag.equals("acStart") || tag.equals("acStop") || tag.equals("acPointCount")){
		        		resetOp = true;
	                }
	            	// Every valid numeric edit records an undo state when in Normal mode.
	            	applyChanges(true, setPaintAnewOption, calculateLabelSizes, invalidateAll, resetOp);
            	}
	    	}
        });		
	}
	
	/**
	 * Adds a free-text row, used for the title and description, with no validation. Each change
	 * writes the ValueView's value string back into the view and into target, then records an undo
	 * state without any redraw.
	 */
	public void createTextEntry(final Context context, LinearLayout mainLayout, final StringBuffer target, String tag, final String desc, boolean separator){
		if (separator) Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
		final ValueView v = Glob.createTextEntry(context, manager, mainLayout, target, tag, desc, false);

    	v.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override 
            public void onTextChanged(CharSequence s, int start,  int before, int count) {

	    		String valString = v.getValueStringForTesting();    	
                v.setText(valString);
            	target.delete(0, target.length());
            	target.append(valString);
            	applyChanges(true, false, false, false, false);
	    	}
        });
	}
	
	/**
	 * Confirmation dialog for one reset preset. title and settingsName are set through the private
	 * setters before show, and onCreateDialog reads them while building the AlertDialog;
	 * settingsName is "" if never set.
	 */
	public static class ConfirmDialog extends DialogFragment {
		private AlertDialog.Builder builder;
	    private String title;
	    private String settingsName = "";

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        builder = new AlertDialog.Builder(getActivity());
	        
	        builder.setTitle(title)
	        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                       	// OK resets the circuit to the named preset, keeping the simulation
	                       	// settings when Glob.dontResetSimulationSettings is set. It then
	                       	// finishes the activity and starts it again with its own intent, so
	                       	// the form is rebuilt from the reset values.
	                       	Glob.circuit.resetProperties(settingsName, Glob.dontResetSimulationSettings, false);
	                       	((PropertiesActivity) getActivity()).finish();
	                       	startActivity(((PropertiesActivity) getActivity()).getIntent());
	            }
	        })
	        
	        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	        	// Cancel does nothing beyond closing the dialog.
	        	public void onClick(DialogInterface dialog, int which) {}
	        });

	        return builder.create();
	    }

	    private void setTitle(String _title){
	    	title = _title;
	    }

	    private void setSettingsName(String name){
	    	settingsName = name;
	    }
	}
}
