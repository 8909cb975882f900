/*
 * Screen for editing one formula-valued sub-entry of the single selected circuit element, whose
 * name arrives in the TYPE extra. createLayout stops the simulation when Glob.plot is set, builds
 * the netlist, and turns each output sub-element of the circuit into a choice: a node voltage, a
 * voltage drop or a current. These choices follow fixed operator entries in three index-aligned
 * lists. Five spinner-plus-EditText rows from createSpinnerAndEditText write their choice into the
 * subs named TYPE-1 to TYPE-5. After a change, the five stored values pass through
 * processFormulaText and are joined into the base sub named TYPE, which is shown in a scrollable
 * text view that can be resized by pinching. In Normal mode, each change also saves an undo state
 * and marks the circuit as changed.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableActivity extends FragmentActivity {
    private static final String TAG = "VariableActivity";

    /**
     * Sub-entry name taken from the TYPE extra, e.g. "X". It becomes the action bar title, adds
     * the extra "Default" choice only when it equals "X", and prefixes the five row names "X-1" to
     * "X-5".
     */
    private String type = "";
    private FrameLayout mainFrame;
    private LinearLayout mainLayout;
    private TextView viewText;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Counts onScale callbacks so that the font changes only on every fifth one. It is reset to 0
     * in createLayout and after each change.
     */
    private int pinchCounter;
    /**
     * Stored value for each spinner index, aligned with the display list built in createLayout.
     * Fixed entries store their own text. Sub-element entries store a designation such as "R1 : V
     * : 2" instead of the "V(n)" text shown.
     */
    private List<String> designationArrayList;
    /**
     * Label colour for each spinner index, in the same order and with the same length as
     * designationArrayList. It is 0 for the fixed entries, which TextColorAdapter draws without a
     * visible marker.
     */
    private List<Integer> colorList;
    /**
     * Fill colours in "#AARRGGBB" form for the EditText boxes and the formula area. onCreate sets
     * them from the theme setting before createLayout parses them.
     */
    private String editBoxColor;
    private String textBackgroundColor;

    /**
     * Diese Funktion wird aufgerufen, wenn die Aktivität erstellt wird.
     * @param savedInstanceState
     *    Aktivitätsdaten von der vorherigen Instanz.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Falls die Schaltung noch nicht existiert, werden die Variablen zurückgesetzt und das MainActivity
        // wird gestartet.
        if (Glob.circuit == null) {
            // super.onCreate must run even on this early exit, because an Activity that leaves
            // onCreate without calling it fails with an exception.
            super.onCreate(savedInstanceState);

            // Setzt den Modus auf "Normal"
            Glob.mode = "Normal";

            // Setzt das Optionsmenu und die Toolbars auf den normalen Modus.
            Glob.changeOptionsMenu = true;
            Glob.changeToolbars = true;

            // Kehrt zum MainActivity zurück.
            Intent activityClass;
            activityClass = new Intent(this, MainActivity.class);

            // Entfernt die über dem MainActivity liegenden Activities vom Stack
            activityClass.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(activityClass);
            // finish and return keep the rest of onCreate, which dereferences Glob.circuit, from
            // running.
            finish();
            return;
        }

        // sharedPreferences laden
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // App Thema aus den Einstellungen
        String applicationTheme = sharedPreferences.getString("App theme", "Light");
        // Theme and colours are picked before super.onCreate, because setTheme only affects views
        // created after it. Any setting other than "Dark", including a missing one that is read as
        // "Light", gives the light theme.
        if (applicationTheme.equals("Dark")) {
            editBoxColor = "#ff888888";
            textBackgroundColor = "#ff888888";
            setTheme(R.style.DarkTheme);
        }
        else {
            editBoxColor = "#ffffffff";
            textBackgroundColor = "#ffffffff";
            setTheme(R.style.MainTheme);
        }

        super.onCreate(savedInstanceState);

        // ActionBar einrichten
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The TYPE extra names the sub group edited here and must be read before createLayout,
        // which builds the rows and lookups from it.
        type = intent.getStringExtra("TYPE");

        getActionBar().setTitle(type);

        // create layout
        createLayout();

        // mainFrame exists only after createLayout, so the content view is set last.
        setContentView(mainFrame);
    }

    /**
     * Diese Funktion wird aufgerufen, wenn Aktivität zerstört.
	 */	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}

	/**
     *  Damit die richtige Sprache angewendet wird, muss diese Funktion überschrieben werden.
 	 */

	@Override
	protected void attachBaseContext(Context base) {
		// Every resource lookup of this activity goes through the context returned by
		// Glob.setLocale, so it has to be applied here, before onCreate.
		super.attachBaseContext(Glob.setLocale(base));
	}

	/**
     * Diese Funktion wird aufgerufen, wenn ein Optionsitem ausgewählt wird.
     * @param item
     *    MenuItem, das ausgewählt wurde.
	 */	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The Up arrow returns to MainActivity. REORDER_TO_FRONT brings an already running
		// instance forward instead of stacking a new one, and finish removes this screen. All
		// other items get the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent activityClass;

			activityClass = new Intent(this, MainActivity.class);
			activityClass.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	startActivity(activityClass);
        	
        	finish();
			
			return true;
		default:
			return super.onOptionsItemSelected(item);			
		}
	}

    /**
     * Builds the view tree and the choice lists. It needs a non-null Glob.circuit and the type
     * field, and it must run before setContentView in onCreate.
     */
    private void createLayout() {


        // create main text
        viewText = new TextView(this);

        // create main frame
        mainFrame = new FrameLayout(this);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainFrame.setLayoutParams(layout);

        // create main layout
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(0, Glob.dp(5),0, Glob.dp(5));
        FrameLayout.LayoutParams layoutMain = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(layoutMain);
        mainFrame.addView(mainLayout);

        Glob.plotPause = false;
        Glob.plotPauseForResume = false;

        // Falls die Stromkreis simuliert wird, wird die Simulation gestoppt, um den Netzlist zu erstellen.
        if (Glob.plot) {
            // The netlist built next comes before the loop below, which reads node numbers from
            // the element pins.
            Glob.circuit.stopSimulation();
        }
        // Erstellt den Netzlist.
        Glob.circuit.createNetlist(Glob.NETLISTFILE);

        ArrayList<Sub> outSubelements;

        // Display texts for the spinners. The fixed part is "", then "Default" only for type "X",
        // then "*", "/", "+", "-", "Number". That is 7 entries for "X" and 6 otherwise, so the
        // first sub-element lands at index 7 or 6.
        List<String> arrayList = new ArrayList<>();

        // Erstellt die Einträge für die Spinner
        arrayList.add("");

        // Für den Typ X gibt es zusätzlich einen Eintrag Default.
        if (type.equals("X")) {
            arrayList.add("Default");
        }
        arrayList.add("*");
        arrayList.add("/");
        arrayList.add("+");
        arrayList.add("-");
        arrayList.add("Number");

        // Built in the same order as arrayList, so a spinner position maps to the value stored for
        // it.
        designationArrayList = new ArrayList<>();
        designationArrayList.add("");

        // Für den Typ X gibt es zusätzlich einen Eintrag Default.
        if (type.equals("X")) {
            designationArrayList.add("Default");
        }
        designationArrayList.add("*");
        designationArrayList.add("/");
        designationArrayList.add("+");
        designationArrayList.add("-");
        designationArrayList.add("Number");

        // One colour per fixed entry, again with the extra slot for "X", so that colorList.get(n)
        // in createSpinnerAndEditText matches arrayList.get(n).
        colorList = new ArrayList<>();
        colorList.add(0);

        // Für den Typ X gibt es zusätzlich einen Eintrag Default.
        if (type.equals("X")) {
            colorList.add(0);
        }
        colorList.add(0);
        colorList.add(0);
        colorList.add(0);
        colorList.add(0);
        colorList.add(0);

        // creates a safe copy of the outSubelements.
        outSubelements = new ArrayList<>(Glob.circuit.getOutSubelements());

        // damit alle Pin Namen der Elemente gelistet werden.
        for (Sub sub : outSubelements) {
            // Each output sub-element yields a display text built from node numbers and a
            // designation built from the element designation and 1-based pin numbers, hence the
            // pin - 1 array index.
            String s;
            String designation;
            // Example: for element R1, a drop between pins 1 and 2 lying on nodes 3 and 4 shows
            // "V(3)-V(4)" and stores "R1 : Vdrop : 1-2".
            if (sub.isVdrop()) {
                int pin1 = sub.getPin1Number();
                int pin2 = sub.getPin2Number();
                s = String.format("%s-%s",
                        String.format(Locale.ROOT, "V(%d)", sub.getElem().getPinArray()[pin1 - 1].getNodeNr()),
                        String.format(Locale.ROOT, "V(%d)", sub.getElem().getPinArray()[pin2 - 1].getNodeNr()));
                designation = String.format("%s : Vdrop : %s-%s",
                        Glob.getElementDesignation(sub.getElem()),
                        pin1,
                        pin2);
            }
            else if (sub.isVoltage()) {
                // Voltage at the sub's first pin. Pin 2 on node 5 of element R1 gives "V(5)" and
                // "R1 : V : 2".
                s = String.format(Locale.ROOT, "V(%d)", sub.getElem().getPinArray()[sub.getPin1Number() - 1].getNodeNr());
                designation = String.format("%s : V : %s",
                        Glob.getElementDesignation(sub.getElem()),
                        sub.getPin1Number());
            }
            else {
                // Every sub that is neither a voltage drop nor a voltage is listed as a current at
                // the node of its first pin, e.g. "I(10)".
                int pin = sub.getElem().getPinArray()[sub.getPin1Number() - 1].getNodeNr();
                s = String.format(Locale.ROOT, "I(%d)", pin);
                designation = String.format("%s : I : %s",
                        Glob.getElementDesignation(sub.getElem()),
                        sub.getPin1Number());
            }

            // All three lists grow together here. A missed add would shift every later spinner
            // position against its stored value and colour.
            arrayList.add(s);
            designationArrayList.add(designation);
            colorList.add(sub.getLabelColorNumber());
        }

        // Erstellt jetzt Spinner und EditText
        mainLayout.addView(createSpinnerAndEditText(type + "-1", arrayList));
        // As with the first row, each of the five rows gets the same arrayList and so offers
        // identical choices. The suffixes -1 to -5 name the operator subs the rows write.
        mainLayout.addView(createSpinnerAndEditText(type + "-2", arrayList));
        mainLayout.addView(createSpinnerAndEditText(type + "-3", arrayList));
        mainLayout.addView(createSpinnerAndEditText(type + "-4", arrayList));
        mainLayout.addView(createSpinnerAndEditText(type + "-5", arrayList));

        // Keeps the soft keyboard hidden when the screen opens, since only a row set to "Number"
        // needs typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The detector feeds PinchToZoomGestureListener, whose counter starts at zero for each new
        // layout.
        scaleGestureDetector = new ScaleGestureDetector(this, new PinchToZoomGestureListener());
        pinchCounter = 0;

        viewText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View ignoredView, MotionEvent motionEvent) {
                // Bei mehreren Fingern wird die Geste an den ScaleGestureDetector weitergegeben.
                if (motionEvent.getPointerCount() != 1) {
                    // Only multi-finger events reach the detector. While they do, the enclosing
                    // scroll views are told not to intercept the gesture, and an up event allows
                    // interception again.
                    switch (motionEvent.getAction()) {
                        case (MotionEvent.ACTION_DOWN):
                            ignoredView.getParent().requestDisallowInterceptTouchEvent(true);
                            scaleGestureDetector.onTouchEvent(motionEvent);
                            break;
                        case (MotionEvent.ACTION_MOVE):
                            ignoredView.getParent().requestDisallowInterceptTouchEvent(true);
                            scaleGestureDetector.onTouchEvent(motionEvent);
                            break;
                        case (MotionEvent.ACTION_UP):
                            ignoredView.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning true for every event, single-finger ones included, makes the text view
                // consume all touches it receives.
                return true;
            }
        });

        // 15 sp is only the starting size; pinch gestures later change it in pixels.
        viewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        viewText.setPadding(Glob.dp(8), Glob.dp(8), Glob.dp(8), Glob.dp(8));

        viewText.setMinLines(3);
        viewText.setGravity(Gravity.TOP | Gravity.LEFT);

        // Transparent, so the background colour comes from the surrounding scroll views.
        viewText.setBackgroundColor(0);
        FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewText.setLayoutParams(layout2);

        // get Element when one is selected
        Elem tempE = null;
        // Values are prefilled only when exactly one element is selected. With none or several
        // selected, the view starts empty and the rows have no subs to write.
        if (Glob.circuit.getSelectedElements().size() == 1) {
            tempE = Glob.circuit.getSelectedElements().get(0);
        }

        // Preselect the text when an element is selected
        if (tempE != null) {
            // The base sub, named exactly type, holds the assembled formula that the rows rebuild.
            Sub selectedSub = tempE.getSubOfName(type);

            if (selectedSub != null && selectedSub.getValue() != null) {
                viewText.setText(selectedSub.getValue().toString());
            }
        }

        // A vertical ScrollView around a HorizontalScrollView lets the formula text scroll both
        // ways, which matters once pinching enlarges it.
        ScrollView scrollView = new ScrollView(this);
        LinearLayout.LayoutParams layout4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(layout4);
        scrollView.setBackgroundColor(Color.parseColor(textBackgroundColor));

        HorizontalScrollView scrollViewSub = new HorizontalScrollView(this);

        FrameLayout.LayoutParams layoutMainSub = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollViewSub.setLayoutParams(layout4);
        scrollViewSub.setBackgroundColor(Color.parseColor(textBackgroundColor));
        scrollViewSub.addView(viewText);

        scrollView.addView(scrollViewSub);
        mainLayout.addView(scrollView);
    }

    /**
     * Builds one row for the operator sub named by type, e.g. "X-3": a spinner over arrayList and
     * an EditText that can be edited only while "Number" is chosen. Its listeners write the row's
     * choice into that sub, rebuild the base sub from all five operator subs with
     * processFormulaText, and show the result in viewText.
     */
    public RelativeLayout createSpinnerAndEditText(String type, List<String> arrayList) {
        Sub subSpinner = null;
        Sub subOperator1 = null, subOperator2 = null, subOperator3 = null, subOperator4 = null, subOperator5 = null;
        Sub subBase = null;

        EditText editText = new EditText(this);
        // Strips the last two characters, so "X-3" gives "X". This relies on a one-digit suffix
        // and a name of at least two characters.
        String typeCollection = type.substring(0, type.length() - 2);  // Entfernt die Endung "-n", z.B. X-1 -> X.

        // Nun die Subelement heraussuchen.
        Elem tempE = null;
        if (Glob.circuit.getSelectedElements().size() == 1) {
            tempE = Glob.circuit.getSelectedElements().get(0);
        }
        if (tempE != null) {
            // All these lookups leave null when there is no single selected element. The listeners
            // then update no sub, and the base is rebuilt only when all six base and operator subs
            // exist.
            subBase = tempE.getSubOfName(typeCollection);
            subOperator1 = tempE.getSubOfName(typeCollection + "-1");
            subOperator2 = tempE.getSubOfName(typeCollection + "-2");
            subOperator3 = tempE.getSubOfName(typeCollection + "-3");
            subOperator4 = tempE.getSubOfName(typeCollection + "-4");
            subOperator5 = tempE.getSubOfName(typeCollection + "-5");
            subSpinner = tempE.getSubOfName(type);
        }

        Spinner spinner = new Spinner(this);
        ArrayList<TextColor> textColorList = new ArrayList<>();

        // Pairs each display text with the colour at the same index. colorList must be at least as
        // long as arrayList, or get(n) throws.
        for (int n = 0; n < arrayList.size(); n++) {
            textColorList.add(new TextColor(arrayList.get(n), colorList.get(n)));
        }
        TextColorAdapter textColorAdapter = new TextColorAdapter(this, textColorList);
        textColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(textColorAdapter);

        // Preselect element when exists.

        int position = 0;
        // wenn ein Eintrag ausgewählt ist.
        if (subSpinner != null) {
            // ob der Wert vielleicht ein Number ist.
            if (Glob.isFloat(subSpinner.getValue().toString()) && designationArrayList != null) {
                // dann wird automatisch der String "Number" ausgewählt.
                position = designationArrayList.indexOf("Number");
            }
            // oder ob der Wert enthält ":", dann handelt es sich um ein Element, das aus der Netzlist ausgelesen wurde.
            else if (subSpinner.getValue().toString().contains(" : ") && designationArrayList != null) {
                // dann muss überprüft werden, wo sich diese Position in der designationArrayList befindet.
                position = designationArrayList.indexOf(subSpinner.getValue().toString());
            }
            // ansonsten kann der value zum Teil aus der arrayList entnommen werden.
            else {
                // Values that are neither numbers nor designations, such as "", "Default" or an
                // operator like "*", are found by their display text, which equals their stored
                // value.
                if (arrayList != null) {
                    position = arrayList.indexOf(subSpinner.getValue().toString());
                }
            }
        }

        // Falls nun keine Position gefunden wurde (-1), dann wird diese eingetragene Operation einfach entfernt.
        if (position < 0) {
            // A stored value missing from every list gives -1, e.g. "R1 : V : 2" once R1 is no
            // longer among the output sub-elements. The row's sub is then cleared and the base
            // formula is rebuilt.
            if (subSpinner != null) {
                subSpinner.setValue("");
            }

            // Hier zusätzlich, um Sicherzustellen, dass der Text generiert wird.
            if (subBase != null && subOperator1 != null && subOperator2 != null && subOperator3 != null && subOperator4 != null && subOperator5 != null) {
                String text1 = subOperator1.getValue().toString();
                String text2 = subOperator2.getValue().toString();
                String text3 = subOperator3.getValue().toString();
                String text4 = subOperator4.getValue().toString();
                String text5 = subOperator5.getValue().toString();

                // Uses the operator values after the clear above, so the base agrees with the
                // cleared row.
                subBase.setValue(processFormulaText(text1) + processFormulaText(text2) + processFormulaText(text3) + processFormulaText(text4) + processFormulaText(text5));
            }

            // make safe state
            if (Glob.circuit != null && Glob.mode != null &&  Glob.mode.equals("Normal")) {
                // In Normal mode the change is recorded as an undo state and the circuit is
                // flagged as changed.
                Glob.circuit.undoSavestate();
                Glob.circuit.setCircuitChanged(true);
            }

            // Falls back to the blank first entry.
            position = 0;
        }

        spinner.setSelection(position);

        final Spinner spinnerObject = spinner;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(10), Glob.dp(0));
        spinner.setLayoutParams(params);
        // The spinner needs an id because the EditText's RIGHT_OF layout rule refers to it.
        spinner.setId(Glob.generateViewId());

        // The anonymous listeners below can only capture final or effectively final locals, hence
        // these copies.
        final Sub tempSubBase = subBase;
        final EditText fieldObject = editText;
        final Sub tempSubSpinner = subSpinner;
        final Sub tempSubOperator1 = subOperator1;
        final Sub tempSubOperator2 = subOperator2;
        final Sub tempSubOperator3 = subOperator3;
        final Sub tempSubOperator4 = subOperator4;
        final Sub tempSubOperator5 = subOperator5;

        // Hinzufügen, damit die Spinner Events aufgerufen werden, um das Resultat anzuzeigen.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner reports its initial selection once through onItemSelected. This flag
            // swallows that first call, so opening the screen neither rewrites the stored value
            // nor saves an undo state.
            private boolean init = true;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // select / deselect EditText
				if (!init) {
                    // Only "Number" makes the EditText editable. Every other choice disables it
                    // and shows the chosen text read-only.
                    if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size() && arrayList.get(spinnerObject.getSelectedItemPosition()).equals("Number")) {
                        fieldObject.setFocusableInTouchMode(true);
                        fieldObject.setEnabled(true);
                    } else {
                        fieldObject.setFocusable(false);
                        fieldObject.setEnabled(false);
                    }

                    String tempString = "";
                    String designation = "";
                    // For "Number", the shown and stored value is the typed text when Glob.isFloat
                    // accepts it, otherwise "". For other choices the field shows the display
                    // text, e.g. "V(5)", while the sub stores the designation, e.g. "R1 : V : 2".
                    if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size() && arrayList.get(spinnerObject.getSelectedItemPosition()).equals("Number")) {
                        // Hier sicher stellen, dass die eingegebene Zahl ein float wert ist.
                        tempString = Glob.isFloat(fieldObject.getText().toString()) ? fieldObject.getText().toString() : "";
                        designation = tempString;
                    }
                    else {
                        if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size()) {
                            tempString = arrayList.get(spinnerObject.getSelectedItemPosition());
                        }
                        if (designationArrayList != null && spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < designationArrayList.size()) {
                            designation = designationArrayList.get(spinnerObject.getSelectedItemPosition());
                        }
                    }
                    // setText also fires the TextWatcher added below. For "Number", that watcher
                    // already stores the text and rebuilds the base before the lines that follow
                    // do it again.
                    fieldObject.setText(tempString);

                    if (tempSubSpinner != null) {
                        tempSubSpinner.setValue(designation);
                    }

                    // The formula needs all six subs; if any is missing, only this row's sub is
                    // updated.
                    if (tempSubBase != null && tempSubOperator1 != null && tempSubOperator2 != null && tempSubOperator3 != null && tempSubOperator4 != null && tempSubOperator5 != null) {
                        String text1 = tempSubOperator1.getValue().toString();
                        String text2 = tempSubOperator2.getValue().toString();
                        String text3 = tempSubOperator3.getValue().toString();
                        String text4 = tempSubOperator4.getValue().toString();
                        String text5 = tempSubOperator5.getValue().toString();

                        // Example: with R1 found and its pin 2 on node 5, the operators "R1 : V :
                        // 2", "*" and "3" start the formula as "V(5)" + "*" + "3" = "V(5)*3".
                        String dummyText = processFormulaText(text1) + processFormulaText(text2) + processFormulaText(text3) + processFormulaText(text4) + processFormulaText(text5);
                        tempSubBase.setValue(dummyText);

                        viewText.setText(dummyText);
                    }

                    // make safe state
                    if (Glob.circuit != null && Glob.mode != null &&  Glob.mode.equals("Normal")) {
                        // Runs on every selection after the first, so each pick becomes its own
                        // undo step.
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);

                    }
                }
                if (init) {
                    init = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Sets the starting text before the TextWatcher is attached, so this prefill stores
        // nothing and saves no undo state. For "Number" it shows the stored number, otherwise the
        // display text.
        if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size() && arrayList.get(spinnerObject.getSelectedItemPosition()).equals("Number")) {
            if (tempSubSpinner != null) {
                editText.setText(tempSubSpinner.getValue().toString());
            }
            else {
                editText.setText("");
            }
        }
        else {
            if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size()) {
                editText.setText(arrayList.get(spinnerObject.getSelectedItemPosition()));
            }
        }
        editText.setTextAppearance(this, android.R.style.TextAppearance_Medium);

        // Rechts ausrichten und bis Parent Ende
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Together with ALIGN_PARENT_RIGHT, this stretches the field from the spinner's right edge
        // to the row's right edge.
        params.addRule(RelativeLayout.RIGHT_OF, spinnerObject.getId());
        editText.setLayoutParams(params);
        editText.setPadding(Glob.dp(7), Glob.dp(7), Glob.dp(7), Glob.dp(7));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(1);
        editText.setGravity(Gravity.RIGHT);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Glob.dp(5));
        gd.setStroke(Glob.dp(1), 0xFFDDDDDD);
        gd.setColor(Color.parseColor(editBoxColor));
        editText.setBackground(gd);
        if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size() && arrayList.get(spinnerObject.getSelectedItemPosition()).equals("Number")) {
            editText.setFocusableInTouchMode(true);
            editText.setEnabled(true);
        } else {
            editText.setFocusable(false);
            editText.setEnabled(false);
        }
        // This input type replaces the text type set above, giving a keyboard for signed decimal
        // numbers. The filter below caps input at 20 characters.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

        final EditText editObject = editText;

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Hier nichts implementieren
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typed text is stored in the row's sub as it is, without the Glob.isFloat check
                // that onItemSelected applies.
                if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size() && arrayList.get(spinnerObject.getSelectedItemPosition()).equals("Number")) {
                    if (tempSubSpinner != null) {
                        tempSubSpinner.setValue(editObject.getText().toString());
                    }
                }

                // Each keystroke while "Number" is chosen rebuilds the base and refreshes
                // viewText. In Normal mode it also saves its own undo state.
                if (spinnerObject.getSelectedItemPosition() > -1 && spinnerObject.getSelectedItemPosition() < arrayList.size() && arrayList.get(spinnerObject.getSelectedItemPosition()).equals("Number")) {
                    if (tempSubBase != null && tempSubOperator1 != null && tempSubOperator2 != null && tempSubOperator3 != null && tempSubOperator4 != null && tempSubOperator5 != null) {
                        String text1 = tempSubOperator1.getValue().toString();
                        String text2 = tempSubOperator2.getValue().toString();
                        String text3 = tempSubOperator3.getValue().toString();
                        String text4 = tempSubOperator4.getValue().toString();
                        String text5 = tempSubOperator5.getValue().toString();

                        String dummyText = processFormulaText(text1) + processFormulaText(text2) + processFormulaText(text3) + processFormulaText(text4) + processFormulaText(text5);
                        tempSubBase.setValue(dummyText);
                        viewText.setText(dummyText);

                        // make safe state
                        if (Glob.circuit != null && Glob.mode != null && Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);

                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hier nichts implementieren
            }
        });

        // The row container fills the width; its bottom margin of 10 dp separates it from the next
        // row.
        RelativeLayout offsetAreaRelative = new RelativeLayout(this);
        LinearLayout.LayoutParams areaLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        areaLayout.setMargins(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(10));
        offsetAreaRelative.setLayoutParams(areaLayout);

        // The spinner is added first, and the EditText's RIGHT_OF rule resolves against its id.
        offsetAreaRelative.addView(spinnerObject);
        offsetAreaRelative.addView(editObject);

        return offsetAreaRelative;
    }

    /**
     * Turns one stored operator value into its piece of the formula. Designations are resolved
     * again through Glob.searchElementsByDesignation and the pin's node number at call time. A
     * designation whose element is not found, or whose pin is 0 or beyond the pin array, yields
     * "".
     */
    public String processFormulaText(String text) {
        // Text könnte in einem der drei Formen sein:
        // 1. OpAmp1 : V : 3                        -> V(5)
        // 2. OpAmp1 : Vdrop : 3-4                  -> [V(1)-V(2)]
        // 3. OpAmp : I : 6                         -> I(10)
        // 4. V(4)-V(5)                             -> [V(4)-V(5)]
        // 5. -2.2                                  -> [-2.2]
        // 6. xyz
        Pattern voltageTextPattern = Pattern.compile("^(.*)\\s:\\sV\\s:\\s([0-9]+)$"); // OpAmp1 : V : 3
        // Each pattern must match the whole string and needs exactly one whitespace character on
        // both sides of every colon. Group 1 is greedy and may itself contain spaces: "Op Amp1 : V
        // : 3" gives "Op Amp1".
        Pattern vdropTextPattern = Pattern.compile("^(.*)\\s:\\sVdrop\\s:\\s([0-9]+)-([0-9]+)$"); // OpAmp1 : Vdrop : 3-4
        Pattern currentTextPattern = Pattern.compile("^(.*)\\s:\\sI\\s:\\s([0-9]+)$"); // OpAmp : I : 6

        Matcher matcher = voltageTextPattern.matcher(text);
        if (matcher.matches()) {
            String element = matcher.group(1);
            // The pattern admits only digits. The check below rejects 0 and numbers above the pin
            // count before pin - 1 is used as an index.
            int pin = Glob.atoi(matcher.group(2));

            Elem elem = Glob.searchElementsByDesignation(element);

            if (elem != null && pin > 0 && elem.getPinArray() != null && pin <= elem.getPinArray().length) {
                return String.format(Locale.ROOT, "V(%d)", elem.getPinArray()[pin-1].getNodeNr());
            }
        }
        else {
            matcher = vdropTextPattern.matcher(text);
            if (matcher.matches()) {
                String element = matcher.group(1);
                int pin1 = Glob.atoi(matcher.group(2));
                int pin2 = Glob.atoi(matcher.group(3));

                Elem elem = Glob.searchElementsByDesignation(element);

                if (elem != null && pin1 > 0 && pin2 > 0 && elem.getPinArray() != null && pin1 <= elem.getPinArray().length && pin2 <= elem.getPinArray().length) {
                    String textVdrop1 = String.format(Locale.ROOT, "V(%d)", elem.getPinArray()[pin1 - 1].getNodeNr());
                    String textVdrop2 = String.format(Locale.ROOT, "V(%d)", elem.getPinArray()[pin2 - 1].getNodeNr());

                    // The drop is bracketed: pins 3 and 4 lying on nodes 1 and 2 give
                    // "[V(1)-V(2)]".
                    return "[" + textVdrop1 + "-" + textVdrop2 + "]";
                }
            }
            else {
                matcher = currentTextPattern.matcher(text);

                if (matcher.matches()) {
                    String element = matcher.group(1);
                    int pin = Glob.atoi(matcher.group(2));

                    Elem elem = Glob.searchElementsByDesignation(element);

                    if (elem != null && pin > 0 && elem.getPinArray() != null && pin <= elem.getPinArray().length) {
                        int node = elem.getPinArray()[pin - 1].getNodeNr();
                        return String.format(Locale.ROOT, "I(%d)", node);
                    }
                }
                else {
                    // Überprüft, ob es einen Vdrop eingetragen wurde
                    if (text.startsWith("V") && text.contains("-")) {
                        // Text starting with V and containing a minus, e.g. "V(4)-V(5)", is
                        // bracketed like a resolved drop.
                        text = "[" + text + "]";
                    }
                    // oder ob einfach eine negative Zahl eingetragen wurde
                    else if (Glob.isFloat(text)) {
                        // Negative numbers are bracketed, so "-2.2" becomes "[-2.2]". Non-negative
                        // numbers and operators such as "*" pass through unchanged.
                        if (Glob.atof(text) < 0) {
                            text = "[" + text + "]";
                        }
                    }

                    return text;
                }
            }
        }
        // Reached only when a designation pattern matched but its element or pin check failed.
        return "";
    }

    /**
     * Pair of spinner text and label colour for one adapter position.
     */
    private class TextColor {
        private String text;
        private int color;

        public TextColor(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Draws each spinner entry as a TextView with a square colour marker on its left. The closed
     * spinner and the drop-down list differ only in vertical padding.
     */
    private class TextColorAdapter extends ArrayAdapter<TextColor> {
        private List<TextColor> textColorList;

        public TextColorAdapter(Context context, ArrayList<TextColor> arrayList) {
            // Resource id 0 is passed because getView and getDropDownView build their views in
            // code and never inflate a layout.
            super(context, 0, arrayList);
            textColorList = arrayList;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getViewForPosition(position, 15);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getViewForPosition(position, 3);
        }

        private TextView getViewForPosition(int position, int topBottomPadding) {
            TextColor textColor = textColorList.get(position);

            // A new TextView is built on each call; convertView is not reused.
            TextView textView = new TextView(getContext());

            int color = textColor.getColor();
            // A non-zero colour gets two leading spaces to separate the text from the marker.
            // Colour 0 is fully transparent, so its marker is invisible but still takes up its 20
            // dp.
            if (color == 0) {
                textView.setText(textColor.getText());
            }
            else {
                textView.setText("  " + textColor.getText());
            }
            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            textView.setPadding(Glob.dp(5), Glob.dp(topBottomPadding), Glob.dp(5), Glob.dp(topBottomPadding));
            textView.setGravity(Gravity.LEFT);

            GradientDrawable redDrawable = new GradientDrawable();
            redDrawable.setColor(color);
            redDrawable.setCornerRadius(0); // Keine abgerundeten Ecken
            redDrawable.setShape(GradientDrawable.RECTANGLE);
            redDrawable.setSize(Glob.dp(20), Glob.dp(20)); // Quadratische Farbmarkierung

            textView.setCompoundDrawablesWithIntrinsicBounds(redDrawable, null, null,null);

            return textView;
        }
    }

    // Dies benötigt man um zu bestimmen, ob zwei Finger auf dem Screen gedrückt werden und diese sich entweder
    // öffnen oder zusammenziehen.
    public class PinchToZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Only every fifth onScale callback changes the size. Returning true on the skipped
            // ones counts them as handled, so their movement is not carried into the next scale
            // factor.
            pinchCounter++;
            if (pinchCounter < 5) {
                return true;
            }
            pinchCounter = 0;
            float viewSize = viewText.getTextSize();

            // Der scaleFactor ändert sich nur in kleinen Schritten (z.B. 1.05). Daher wird die Textgröße bei jeder Vergrößerung bzw. Verkleinerung um einen festen Wert geändert.
            int upDown = scaleGestureDetector.getScaleFactor() > 1 ? 2 : scaleGestureDetector.getScaleFactor() < 1 ? -2 : 0;

            // getTextSize is in pixels, so the new size is set in COMPLEX_UNIT_PX. At 40 px, a
            // factor of 1.05 gives 42 px, 0.95 gives 38 px, and exactly 1 leaves the size
            // unchanged.
            viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewSize + upDown);

            return true;
        }
    }
}
