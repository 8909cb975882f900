package com.sellemex.electriccircuitstudio;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;

/**
 * Activity whose whole screen is built in code. A toolbar of action buttons runs along the top,
 * with a popup menu button at its right end, and mainLayout sits below it for the content. Which
 * toolbar buttons appear depends on type.
 */
public class SetCustomActivity extends FragmentActivity {
	
	private FrameLayout mainFrame;
	private LinearLayout mainLayout;
	private ImageButton deleteButton;
	private ImageButton clearSelectionButton;
	private ImageButton backButton;
	private Button labelButton, paramButton, labelParamButton;
	private Button modelParamButton, labelModelParamButton, sourceParamButton;
	
	private ImageButton symbolColorButton;
	private ImageButton fillColorButton;
	private ImageButton customNameButton;
	private ImageButton forceFillingButton;
	private ImageButton lineWidthButton;
	private ImageButton voltageIndicatorButton;
	private ImageButton voltageDropIndicatorButton;
	private ImageButton currentIndicatorButton;
	
	private ImageButton diodeModelButton, zenerModelButton, ledModelButton;
	private ImageButton npnModelButton, pnpModelButton, nmosModelButton, pmosModelButton;
	private ImageButton njfetModelButton, pjfetModelButton;
	private ImageButton digitalTechnologyButton;
	private ImageButton switchElementButton;
	private ImageButton logicEffectsButton;
	private ImageButton moveUpButton;
	private ImageButton moveUpTenButton;
	private ImageButton moveDownButton;
	private ImageButton moveDownTenButton;
	
	
	/**
	 * Both strings go through Color.parseColor, so they must hold a form it accepts, such as
	 * "#RRGGBB". A value it cannot parse throws while the layout is built.
	 */
	private String buttonColor;
	private String buttonPressedColor;
	
	/**
	 * barColor and toolbarMenuImage are read during createLayoutParameters, so they must be set
	 * before it runs.
	 */
	private int barColor;
	private int toolbarMenuImage;
	private String type = ""; // decides which of the special toolbar buttons are shown
	
	
	
	/**
	 * Builds the view tree outlined below and stores the buttons and mainLayout in fields. It
	 * reads type, barColor, toolbarMenuImage, buttonColor and buttonPressedColor, so those must be
	 * set first. This method itself does not attach mainFrame to the activity.
	 */
	private void createLayoutParameters()
	{
		// - - - - - - - - - - - - - - - - - - - - - - - -
		// The following code sections are dynamically generated:
		// mainFrame (FrameLayout)
		// 		backgroundView (RelativeLayout)
		//			layout_1 (LinearLayout) // will contain the toolbar
		//				hscrollView_1 (HorizontalScrollView)
		//					layout_2 (LinearLayout)
		//						clearSelectionButton
		//						backButton
		//				menuButton (ImageButton)
		//			mainLayout (LinearLayout) // everything else...
		// - - - - - - - - - - - - - - - - - - - - - - - -
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme string defaults to "Light" when the preference is missing. It is passed to
		// createImageButton together with each pair of drawables.
		String theme = sharedPref.getString("App theme", "Light");
		
		// Create the mainFrame
		mainFrame = new FrameLayout(this);
		FrameLayout.LayoutParams mainParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainFrame.setLayoutParams(mainParam);
		
		// Add the background view
		RelativeLayout backgroundView = new RelativeLayout(this);
		FrameLayout.LayoutParams backgroundViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backgroundView.setLayoutParams(backgroundViewParams);
		// The background is painted with barColor so the area behind the toolbar and mainLayout
		// shares the bar color.
		backgroundView.setBackgroundColor(barColor);
		mainFrame.addView(backgroundView);
		
		// Create the first layout_1 (for the toolbar)
		final LinearLayout layout_1 = new LinearLayout(this);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(0), Glob.dp(0));
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout_1.setLayoutParams(params1);
		// The generated id is needed by the BELOW rule on mainLayout, because a RelativeLayout
		// rule refers to its anchor only by id.
		layout_1.setId(Glob.generateViewId());
		backgroundView.addView(layout_1);
		
		// Create a HorizontalScrollView for the buttons
		final HorizontalScrollView hscrollView_1 = new HorizontalScrollView(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f); // width = 0 and weight = 1.0f means width = all remaining space
		hscrollView_1.setLayoutParams(params2);
		hscrollView_1.setId(Glob.generateViewId());
		layout_1.addView(hscrollView_1);
		
		// Create the second layout_2 (horizontal, for the buttons)
		final LinearLayout layout_2 = new LinearLayout(this);
		// HorizontalScrollView is a FrameLayout, so its child takes FrameLayout parameters.
		// WRAP_CONTENT width lets the row grow past the screen and scroll instead of squeezing the
		// buttons.
		FrameLayout.LayoutParams params2b = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout_2.setOrientation(LinearLayout.HORIZONTAL);
		layout_2.setLayoutParams(params2b);
		// layout_2 repeats barColor so the row of buttons matches the bar around it.
		layout_2.setBackgroundColor(barColor);
		hscrollView_1.addView(layout_2);
		
		// Add the menu button (Popup menu)
		final ImageButton menuButton = new ImageButton(this);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params5.setMargins(0, 0, 0, 0);
		menuButton.setLayoutParams(params5);
		menuButton.setId(Glob.generateViewId());
		menuButton.setImageResource(toolbarMenuImage);
		menuButton.setPadding(Glob.dp(12), Glob.dp(8), Glob.dp(12), Glob.dp(8));
		menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The selector shows barColor at rest and buttonPressedColor while pressed.
		menuButton.setBackground(Glob.makeColorSelector(barColor, Color.parseColor(buttonPressedColor)));
		
		// Show the Popup menu when pressing the menuButton
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The popup is anchored to the tapped menu button, passed in as view.
				PopupMenu popup = new PopupMenu(SetCustomActivity.this, view); 
				
				// Add the menu items depending on which buttons are visible
				if (symbolColorButton != null  &&	symbolColorButton.getVisibility() == View.VISIBLE) {
					SpannableString spanString = new SpannableString(getResources().getString(R.string.Add));
		        	spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// This bold entry acts as a heading for the add actions and uses the same
					// visibility test as symbolColorButton. Its key "Add" matches no branch in the
					// listener, so tapping it only closes the menu.
					popup.getMenu().add(spanString).setTitleCondensed("Add");
				}
				if (deleteButton != null  &&	deleteButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Delete)).setTitleCondensed("Delete");
				if (clearSelectionButton != null  && clearSelectionButton.getVisibility() == View.VISIBLE) 
					popup.getMenu().add(getResources().getString(R.string.Cancel_selection)).setTitleCondensed("Cancel selection");
				if (backButton != null && backButton.getVisibility() == View.VISIBLE) 
					popup.getMenu().add(getResources().getString(R.string.Back)).setTitleCondensed("Back");
				if (labelButton != null  &&	labelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Label)).setTitleCondensed("Label");
				if (paramButton != null  &&	paramButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Parameter)).setTitleCondensed("Parameter");
				if (labelParamButton != null  &&	labelParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Label_and_parameter)).setTitleCondensed("Label and parameter");
				if (modelParamButton != null  &&	modelParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Model_parameter)).setTitleCondensed("Model parameter");
				if (labelModelParamButton != null  &&	labelModelParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Label_and_model_parameter)).setTitleCondensed("Label and model parameter");
				if (sourceParamButton != null  &&	sourceParamButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Source_parameter)).setTitleCondensed("Source parameter");
				
				if (symbolColorButton != null  &&	symbolColorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Symbol_color)).setTitleCondensed("Symbol color");
				if (fillColorButton != null  &&	fillColorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Fill_color)).setTitleCondensed("Fill color");
				if (customNameButton != null  &&	customNameButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Custom_name)).setTitleCondensed("Custom name");
				if (forceFillingButton != null  &&	forceFillingButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Force_filling)).setTitleCondensed("Force filling");
				if (lineWidthButton != null  &&	lineWidthButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Line_width)).setTitleCondensed("Line width");
				if (voltageIndicatorButton != null  &&	voltageIndicatorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Voltage_indicator)).setTitleCondensed("Voltage indicator");
				if (voltageDropIndicatorButton != null  &&	voltageDropIndicatorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Voltage_drop_indicator)).setTitleCondensed("Voltage drop indicator");
				if (currentIndicatorButton != null  &&	currentIndicatorButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Current_indicator)).setTitleCondensed("Current indicator");
				if (diodeModelButton != null  &&	diodeModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Diode_model)).setTitleCondensed("Diode model");
				if (zenerModelButton != null  &&	zenerModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Zener_diode_model)).setTitleCondensed("Zener diode model");
				if (ledModelButton != null  &&	ledModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.LED_model)).setTitleCondensed("LED model");
				if (npnModelButton != null  &&	npnModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.NPN_transistor_model)).setTitleCondensed("NPN transistor model");
				if (pnpModelButton != null  &&	pnpModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.PNP_transistor_model)).setTitleCondensed("PNP transistor model");
				if (njfetModelButton != null  &&	njfetModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.NJFET_model)).setTitleCondensed("NJFET model");
				if (pjfetModelButton != null  &&	pjfetModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.PJFET_model)).setTitleCondensed("PJFET model");
				// In the menu the JFET entries come before the MOS entries, and move down comes
				// before move up. In the toolbar the order is MOS then JFET, and move up then move
				// down.
				if (nmosModelButton != null  &&	nmosModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.NMOS_transistor_model)).setTitleCondensed("NMOS transistor model");
				if (pmosModelButton != null  &&	pmosModelButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.PMOS_transistor_model)).setTitleCondensed("PMOS transistor model");
				if (digitalTechnologyButton != null  &&	digitalTechnologyButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Digital_technology)).setTitleCondensed("Digital technology");
				if (switchElementButton != null  &&	switchElementButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Switch_element)).setTitleCondensed("Switch element");
				if (logicEffectsButton != null  &&	logicEffectsButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Logic_IC_effects)).setTitleCondensed("Logic effects");
				if (moveDownButton != null  &&	moveDownButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_downwards)).setTitleCondensed("Move downwards");
				if (moveDownTenButton != null  &&	moveDownTenButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_down_10_positions)).setTitleCondensed("Move down 10 positions");
				if (moveUpButton != null  &&	moveUpButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_upwards)).setTitleCondensed("Move upwards");
				if (moveUpTenButton != null  &&	moveUpTenButton.getVisibility() == View.VISIBLE)
					popup.getMenu().add(getResources().getString(R.string.Move_up_10_positions)).setTitleCondensed("Move up 10 positions");

				// Register the click listener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// The condensed title is the key that ties a menu item to its action. The
						// shown title comes from string resources and may be translated, so
						// matching on it would fail in other languages. Each literal here must
						// equal the one passed to setTitleCondensed above, character for
						// character, or the item silently does nothing. The String cast holds
						// because every condensed title set in this class is a String literal.
						String menuItemTitle = (String) item.getTitleCondensed();
						
						// Each branch calls the same method, with the same step count, as the
						// matching toolbar button, so the menu and the toolbar trigger identical
						// actions.
						if (menuItemTitle != null && menuItemTitle.equals("Delete")) {
							deleteItems();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Cancel selection")) {
							clearSelection();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Back")) {
							previousPage();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Label")) {
							addLabel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Parameter")) {
							addParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Label and parameter")) {
							addLabelAndParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Model parameter")) {
							addModelParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Label and model parameter")) {
							addLabelAndModelParameter();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Source parameter")) {
							addSourceParameter();
						}
						
						else if (menuItemTitle != null && menuItemTitle.equals("Symbol color")) {
							addSymbolColor();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Fill color")) {
							addFillColor();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Custom name")) {
							addCustomName();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Force filling")) {
							addForceFilling();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Line width")) {
							addLineWidth();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Diode model")) {
							addDiodeModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Zener diode model")) {
							addZenerModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("LED model")) {
							addLedModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("NPN transistor model")) {
							addNpnModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("PNP transistor model")) {
							addPnpModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Digital technology")) {
							addDigitalTechnology();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("NJFET model")) {
							addNjfetModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("PJFET model")) {
							addPjfetModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("NMOS transistor model")) {
							addNmosModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("PMOS transistor model")) {
							addPmosModel();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Switch element")) {
							addSwitchElement();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Logic effects")) {
							addLogicEffects();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Voltage indicator")) {
							addVoltageIndicator();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Voltage drop indicator")) {
							addVoltageDropIndicator();
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Current indicator")) {
							addCurrentIndicator();
						}
						
						else if (menuItemTitle != null && menuItemTitle.equals("Move downwards")) {
							moveDownParameters(1);
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Move down 10 positions")) {
							moveDownParameters(10);
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Move upwards")) {
							moveUpParameters(1);
						}
						else if (menuItemTitle != null && menuItemTitle.equals("Move up 10 positions")) {
							moveUpParameters(10);
						}

						// Returning true marks the click as handled even when no branch matched,
						// such as for the "Add" heading.
						return true;
					}
				});
				
				// Show the created popup menu
				popup.show();
			}
		});
		// The menu button is added after the scroll view, so it sits at the right end of layout_1.
		// The scroll view's weight of 1 gives it all the width the menu button leaves, so the menu
		// stays reachable however many buttons the toolbar holds.
		layout_1.addView(menuButton);
		
		
		/* Create secondary layout for the rest of the elements... */
		
		// Create the second linear layout (mainLayout); everything will be placed here
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// mainLayout takes MATCH_PARENT height below the toolbar, so it fills the rest of the
		// screen. Its 5 dp bottom padding keeps content off the bottom edge.
		mainLayout.setPadding(0, Glob.dp(0), 0, Glob.dp(5));
		
		// Add mainLayout into the background view, below the toolbar (layout_1)
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// getId() must already return the generated id here. It is set above when layout_1 is
		// created; moving that call below this line would break the rule.
		params4.addRule(RelativeLayout.BELOW, layout_1.getId());
		mainLayout.setLayoutParams(params4);
		backgroundView.addView(mainLayout);
		
		
		/* Customized: add static buttons... */
		// Add delete button 
		deleteButton = createImageButton(theme, R.drawable.ic_menu_delete, R.drawable.ic_menu_delete_black, getResources().getString(R.string.Delete));
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				deleteItems();
			}
		});
		layout_2.addView(deleteButton);
		// Delete, clear selection and back start hidden, and nothing in this method makes them
		// visible. A GONE view takes no space, so hidden buttons leave no gap in the row.
		deleteButton.setVisibility(View.GONE);
		
		// Add clear selection button
		clearSelectionButton = createImageButton(theme, R.drawable.ic_menu_close_clear_cancel, R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.Cancel_selection));
		clearSelectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clearSelection();
			}
		});
		layout_2.addView(clearSelectionButton);
		clearSelectionButton.setVisibility(View.GONE);
		
		// Add back button 
		backButton = createImageButton(theme, R.drawable.ic_menu_back, R.drawable.ic_menu_back_black, getResources().getString(R.string.Previous_Page));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				previousPage();
			}
		});
		layout_2.addView(backButton);
		backButton.setVisibility(View.GONE);
		
		
		
		/* Label and parameter (ident) buttons */
		labelButton = new Button(this);	
		LinearLayout.LayoutParams params_button1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button1.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button1.gravity = Gravity.CENTER_HORIZONTAL;
		labelButton.setLayoutParams(params_button1);
		labelButton.setText("L");
		labelButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		// A Button carries both a TextView minimum (setMinHeight/setMinWidth) and a View minimum
		// (setMinimumHeight/setMinimumWidth). Both are lowered to 15 dp so that neither keeps the
		// button larger than its padding and text need.
		labelButton.setMinHeight(Glob.dp(15));
		labelButton.setMinimumHeight(Glob.dp(15));
		labelButton.setMinWidth(Glob.dp(15));
		labelButton.setMinimumWidth(Glob.dp(15));
		labelButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		// The text color is set after setTextAppearance because applying a text appearance
		// replaces the color with the style's own.
		labelButton.setTextColor(Color.argb(255, 80, 80, 80));
		labelButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		labelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addLabel();
			}
		});
		layout_2.addView(labelButton);
		labelButton.setVisibility(View.GONE);
		
		
		paramButton = new Button(this);	
		LinearLayout.LayoutParams params_button2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button2.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button2.gravity = Gravity.CENTER_HORIZONTAL;
		paramButton.setLayoutParams(params_button2);
		paramButton.setText("P");
		paramButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		paramButton.setMinHeight(Glob.dp(15));
		paramButton.setMinimumHeight(Glob.dp(15));
		paramButton.setMinWidth(Glob.dp(15));
		paramButton.setMinimumWidth(Glob.dp(15));
		paramButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		paramButton.setTextColor(Color.argb(255, 80, 80, 80));
		paramButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		paramButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addParameter();
			}
		});
		layout_2.addView(paramButton);
		paramButton.setVisibility(View.GONE);
		
		
		labelParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button3.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button3.gravity = Gravity.CENTER_HORIZONTAL;
		labelParamButton.setLayoutParams(params_button3);
		labelParamButton.setText("L+P");
		labelParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		labelParamButton.setMinHeight(Glob.dp(15));
		labelParamButton.setMinimumHeight(Glob.dp(15));
		labelParamButton.setMinWidth(Glob.dp(15));
		labelParamButton.setMinimumWidth(Glob.dp(15));
		labelParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		labelParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		labelParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		labelParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addLabelAndParameter();
			}
		});
		layout_2.addView(labelParamButton);
		labelParamButton.setVisibility(View.GONE);
		
		
		modelParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button4.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button4.gravity = Gravity.CENTER_HORIZONTAL;
		modelParamButton.setLayoutParams(params_button4);
		modelParamButton.setText("MP");
		modelParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		modelParamButton.setMinHeight(Glob.dp(15));
		modelParamButton.setMinimumHeight(Glob.dp(15));
		modelParamButton.setMinWidth(Glob.dp(15));
		modelParamButton.setMinimumWidth(Glob.dp(15));
		modelParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		modelParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		modelParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		modelParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addModelParameter();
			}
		});
		layout_2.addView(modelParamButton);
		modelParamButton.setVisibility(View.GONE);
		
		
		labelModelParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button5.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button5.gravity = Gravity.CENTER_HORIZONTAL;
		labelModelParamButton.setLayoutParams(params_button5);
		labelModelParamButton.setText("L+MP");
		labelModelParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		labelModelParamButton.setMinHeight(Glob.dp(15));
		labelModelParamButton.setMinimumHeight(Glob.dp(15));
		labelModelParamButton.setMinWidth(Glob.dp(15));
		labelModelParamButton.setMinimumWidth(Glob.dp(15));
		labelModelParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		labelModelParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		labelModelParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		labelModelParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addLabelAndModelParameter();
			}
		});
		layout_2.addView(labelModelParamButton);
		labelModelParamButton.setVisibility(View.GONE);
		
		
		sourceParamButton = new Button(this);	
		LinearLayout.LayoutParams params_button6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_button6.setMargins(Glob.dp(3), Glob.dp(3), Glob.dp(3), Glob.dp(3));
		params_button6.gravity = Gravity.CENTER_HORIZONTAL;
		sourceParamButton.setLayoutParams(params_button6);
		sourceParamButton.setText("SP");
		sourceParamButton.setPadding(Glob.dp(15), Glob.dp(12), Glob.dp(15), Glob.dp(12));
		sourceParamButton.setMinHeight(Glob.dp(15));
		sourceParamButton.setMinimumHeight(Glob.dp(15));
		sourceParamButton.setMinWidth(Glob.dp(15));
		sourceParamButton.setMinimumWidth(Glob.dp(15));
		sourceParamButton.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		sourceParamButton.setTextColor(Color.argb(255, 80, 80, 80));
		sourceParamButton.setBackground(Glob.makeColorSelector(Color.parseColor(buttonColor), Color.parseColor(buttonPressedColor)));
		sourceParamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addSourceParameter();
			}
		});
		layout_2.addView(sourceParamButton);
		sourceParamButton.setVisibility(View.GONE);
		
		
		// Add set symbol color button
		symbolColorButton = createImageButton(theme, R.drawable.ic_menu_symbol_color, R.drawable.ic_menu_symbol_color_black, getResources().getString(R.string.Symbol_color));
		symbolColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addSymbolColor();
			}
		});
		// Symbol color, fill color, custom name, force filling and line width are never hidden in
		// this method, so they show for every type.
		layout_2.addView(symbolColorButton);
		
		// Add set fill color button
		fillColorButton = createImageButton(theme, R.drawable.ic_menu_fill_color, R.drawable.ic_menu_fill_color_black, getResources().getString(R.string.Fill_color));
		fillColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addFillColor();
			}
		});
		layout_2.addView(fillColorButton);
		
		// Add set custom name button
		customNameButton = createImageButton(theme, R.drawable.ic_menu_custom_name, R.drawable.ic_menu_custom_name_black, getResources().getString(R.string.Custom_name));
		customNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addCustomName();
			}
		});
		layout_2.addView(customNameButton);
		
		// Add set force filling button
		forceFillingButton = createImageButton(theme, R.drawable.ic_menu_force_filling, R.drawable.ic_menu_force_filling_black, getResources().getString(R.string.Force_filling));
		forceFillingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addForceFilling();
			}
		});
		layout_2.addView(forceFillingButton);
		
		// Add set line width button
		lineWidthButton = createImageButton(theme, R.drawable.ic_menu_line_width, R.drawable.ic_menu_line_width_black, getResources().getString(R.string.Line_width));
		lineWidthButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addLineWidth();
			}
		});
		layout_2.addView(lineWidthButton);
		
		// Add voltage indicator button
		voltageIndicatorButton = createImageButton(theme, R.drawable.ic_menu_volt_indicator, R.drawable.ic_menu_volt_indicator_black, getResources().getString(R.string.Voltage_indicator));
		voltageIndicatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addVoltageIndicator();
			}
		});
		layout_2.addView(voltageIndicatorButton);
		voltageIndicatorButton.setVisibility(View.GONE);
		// type is read once, here, while the toolbar is built, so it must be assigned before this
		// method runs. With the default empty string none of the type-dependent buttons become
		// visible. Changing type afterwards does not change them.
		if (type != null && type.equals("Custom element"))
			voltageIndicatorButton.setVisibility(View.VISIBLE);
		
		// Add voltage drop indicator button
		voltageDropIndicatorButton = createImageButton(theme, R.drawable.ic_menu_volt_drop_indicator, R.drawable.ic_menu_volt_drop_indicator_black, getResources().getString(R.string.Voltage_drop_indicator));
		voltageDropIndicatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addVoltageDropIndicator();
			}
		});
		layout_2.addView(voltageDropIndicatorButton);
		voltageDropIndicatorButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			voltageDropIndicatorButton.setVisibility(View.VISIBLE);
		
		// Add current indicator button
		currentIndicatorButton = createImageButton(theme, R.drawable.ic_menu_current_indicator, R.drawable.ic_menu_current_indicator_black, getResources().getString(R.string.Current_indicator));
		currentIndicatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addCurrentIndicator();
			}
		});
		layout_2.addView(currentIndicatorButton);
		currentIndicatorButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			currentIndicatorButton.setVisibility(View.VISIBLE);
		
		// Add diode model button
		diodeModelButton = createImageButton(theme, R.drawable.ic_elem_diode, R.drawable.ic_elem_diode_black, getResources().getString(R.string.Diode_model));
		diodeModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addDiodeModel();
			}
		});
		layout_2.addView(diodeModelButton);
		diodeModelButton.setVisibility(View.GONE);
		// The model buttons use startsWith("Custom"), so they appear for any type beginning with
		// that word. The indicator, switch, logic and label/parameter buttons need the exact value
		// "Custom element". Keep the two tests apart when adding a type.
		if (type != null && type.startsWith("Custom"))
			diodeModelButton.setVisibility(View.VISIBLE);
		
		// Add Zener diode model button
		zenerModelButton = createImageButton(theme, R.drawable.ic_elem_zener, R.drawable.ic_elem_zener_black, getResources().getString(R.string.Zener_diode_model));
		zenerModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addZenerModel();
			}
		});
		layout_2.addView(zenerModelButton);
		zenerModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			zenerModelButton.setVisibility(View.VISIBLE);
		
		// Add LED model button
		ledModelButton = createImageButton(theme, R.drawable.ic_elem_led, R.drawable.ic_elem_led_black, getResources().getString(R.string.LED_model));
		ledModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addLedModel();
			}
		});
		layout_2.addView(ledModelButton);
		ledModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			ledModelButton.setVisibility(View.VISIBLE);
		
		// Add NPN model button
		npnModelButton = createImageButton(theme, R.drawable.ic_elem_npn, R.drawable.ic_elem_npn_black, getResources().getString(R.string.NPN_transistor_model));
		npnModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNpnModel();
			}
		});
		layout_2.addView(npnModelButton);
		npnModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			npnModelButton.setVisibility(View.VISIBLE);
		
		// Add PNP model button
		pnpModelButton = createImageButton(theme, R.drawable.ic_elem_pnp, R.drawable.ic_elem_pnp_black, getResources().getString(R.string.PNP_transistor_model));
		pnpModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPnpModel();
			}
		});
		layout_2.addView(pnpModelButton);
		pnpModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			pnpModelButton.setVisibility(View.VISIBLE);
		
		// Add NMOS model button
		nmosModelButton = createImageButton(theme, R.drawable.ic_elem_nmos, R.drawable.ic_elem_nmos_black, getResources().getString(R.string.NMOS_transistor_model));
		nmosModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNmosModel();
			}
		});
		layout_2.addView(nmosModelButton);
		nmosModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			nmosModelButton.setVisibility(View.VISIBLE);
		
		// Add PMOS model button
		pmosModelButton = createImageButton(theme, R.drawable.ic_elem_pmos, R.drawable.ic_elem_pmos_black, getResources().getString(R.string.PMOS_transistor_model));
		pmosModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPmosModel();
			}
		});
		layout_2.addView(pmosModelButton);
		pmosModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			pmosModelButton.setVisibility(View.VISIBLE);
		
		// Add NJFET model button
		njfetModelButton = createImageButton(theme, R.drawable.ic_elem_njfet, R.drawable.ic_elem_njfet_black, getResources().getString(R.string.NJFET_model));
		njfetModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addNjfetModel();
			}
		});
		layout_2.addView(njfetModelButton);
		njfetModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			njfetModelButton.setVisibility(View.VISIBLE);
		
		// Add PJFET model button
		pjfetModelButton = createImageButton(theme, R.drawable.ic_elem_pjfet, R.drawable.ic_elem_pjfet_black, getResources().getString(R.string.PJFET_model));
		pjfetModelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addPjfetModel();
			}
		});
		layout_2.addView(pjfetModelButton);
		pjfetModelButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			pjfetModelButton.setVisibility(View.VISIBLE);
		
		// Add digital technology button
		digitalTechnologyButton = createImageButton(theme, R.drawable.ic_elem_nand, R.drawable.ic_elem_nand_black, getResources().getString(R.string.Digital_technology));
		digitalTechnologyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addDigitalTechnology();
			}
		});
		layout_2.addView(digitalTechnologyButton);
		digitalTechnologyButton.setVisibility(View.GONE);
		if (type != null && type.startsWith("Custom"))
			digitalTechnologyButton.setVisibility(View.VISIBLE);
		
		// Add switch element button
		switchElementButton = createImageButton(theme, R.drawable.ic_menu_pointing, R.drawable.ic_menu_pointing_black, getResources().getString(R.string.Switch_element));
		switchElementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addSwitchElement();
			}
		});
		layout_2.addView(switchElementButton);
		switchElementButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			switchElementButton.setVisibility(View.VISIBLE);
		
		// Add logic effects button
		logicEffectsButton = createImageButton(theme, R.drawable.ic_menu_states, R.drawable.ic_menu_states, getResources().getString(R.string.Logic_IC_effects));
		logicEffectsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				addLogicEffects();
			}
		});
		layout_2.addView(logicEffectsButton);
		logicEffectsButton.setVisibility(View.GONE);
		if (type != null && type.equals("Custom element"))
			logicEffectsButton.setVisibility(View.VISIBLE);
		
		// Add move up button
		moveUpButton = createImageButton(theme, R.drawable.ic_menu_up, R.drawable.ic_menu_up_black, getResources().getString(R.string.Move_upwards));
		moveUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveUpParameters(1);
			}
		});
		layout_2.addView(moveUpButton);
		// The four move buttons also start hidden and are not shown here. They pass a step count
		// of 1 or 10, the same values the menu entries use.
		moveUpButton.setVisibility(View.GONE);
		
		// Add move up 10 button
		moveUpTenButton = createImageButton(theme, R.drawable.ic_menu_up_ten, R.drawable.ic_menu_up_ten_black, getResources().getString(R.string.Move_up_10_positions));
		moveUpTenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveUpParameters(10);
			}
		});
		layout_2.addView(moveUpTenButton);
		moveUpTenButton.setVisibility(View.GONE);
		
		// Add move down button
		moveDownButton = createImageButton(theme, R.drawable.ic_menu_down, R.drawable.ic_menu_down_black, getResources().getString(R.string.Move_downwards));
		moveDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveDownParameters(1);
			}
		});
		layout_2.addView(moveDownButton);
		moveDownButton.setVisibility(View.GONE);
		
		// Add move down 10 button
		moveDownTenButton = createImageButton(theme, R.drawable.ic_menu_down_ten, R.drawable.ic_menu_down_ten_black, getResources().getString(R.string.Move_down_10_positions));
		moveDownTenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				moveDownParameters(10);
			}
		});
		layout_2.addView(moveDownTenButton);
		moveDownTenButton.setVisibility(View.GONE);
		
		// These six text buttons are shown only for the exact type "Custom element". Unlike the
		// model buttons, they stay hidden for other types that merely start with "Custom".
		if (type != null && type.equals("Custom element")) {
			labelButton.setVisibility(View.VISIBLE);
			paramButton.setVisibility(View.VISIBLE);
			labelParamButton.setVisibility(View.VISIBLE);
			modelParamButton.setVisibility(View.VISIBLE);
			labelModelParamButton.setVisibility(View.VISIBLE);
			sourceParamButton.setVisibility(View.VISIBLE);
		}
		
		
		
	}

}
