package com.sellemex.electriccircuitstudio;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

    private int barColor;
    private LinearLayout paramWindow;
    private LinearLayout paramWindowContainer;
    private LinearLayout paramBottomLayout;
    private TextView paramName;
    private ValueView paramValue;
    private ArrayAdapter<Spanned> paramUnitAdapter;
    private ArrayAdapter<String> paramSignAdapter;
    private Spinner paramSignSpinner;
    private Spinner paramUnitSpinner;
    private SeekBar paramSeekBar;
    private int paramSeekBarMin;

    private Sub paramSub;
    // Set while the spinners and seek bar are changed by code; a user touch clears it
    private boolean blockParamSeekSpinners;

    /**
     * Builds the parameter window: name/value line, sign spinner, seek bar and unit spinner
     */
    public void createParamWindow() {


        // Starts blocked so that the spinner selections and seek bar progress set while building
        // the window run no value handlers. Only a touch on one of the three controls clears the
        // flag.
        blockParamSeekSpinners = true;

        paramWindowContainer = new LinearLayout(this);
        paramWindowContainer.setOrientation(LinearLayout.VERTICAL);
        paramWindowContainer.setBackgroundColor(barColor);
        LinearLayout.LayoutParams param_w = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramWindowContainer.setLayoutParams(param_w);
        paramSeekBarMin = 0;


        paramSeekBar = new SeekBar(this);
        String[] items = {"+", "-"};

        paramSignSpinner = new Spinner(this);
        paramSignAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        paramSignAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paramSignSpinner.setAdapter(paramSignAdapter);
        RelativeLayout.LayoutParams param_s = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_s.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param_s.addRule(RelativeLayout.CENTER_VERTICAL);
        paramSignSpinner.setLayoutParams(param_s);
        // The seek bar's RIGHT_OF rule refers to this id, so it must be set before param_b is
        // built.
        paramSignSpinner.setId(Glob.generateViewId());
        paramSignSpinner.setOnTouchListener(new View.OnTouchListener() {

            // Returning false leaves the touch unconsumed, so the spinner still opens normally.
            // The only side effect is clearing the block.
            public boolean onTouch(View v, MotionEvent event) {
                blockParamSeekSpinners = false;
                return false;
            }
        });
        paramSignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                if (!blockParamSeekSpinners) {
                    if (!paramNumberCheckRanges(getValueFromSeekAndSpinners(), true)) {
                        // out of range: revert the sign
                        blockParamSeekSpinners = true;
                        if (paramSignSpinner.getSelectedItemPosition() == 1) {
                            paramSignSpinner.setSelection(0);
                        } else {
                            paramSignSpinner.setSelection(1);
                        }
                    } else {
                        processParamSeekBarToTextEntry();
                        // Undo state and the circuit-changed flag are recorded only in "Normal"
                        // mode. Glob.valueChanged is set in every mode.
                        if (Glob.mode.equals("Normal")){
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                        Glob.valueChanged = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each unit label is parsed as HTML so markup in Glob.no_units is rendered in the spinner.
        List<Spanned> unitList = new ArrayList<>();
        for (int i = 0; i < Glob.no_units.length; i++) {
            unitList.add(Html.fromHtml(Glob.no_units[i]));
        }
        paramUnitSpinner = new Spinner(this);
        paramUnitAdapter = new ArrayAdapter<Spanned>(this, android.R.layout.simple_spinner_item, unitList);
        paramUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paramUnitSpinner.setAdapter(paramUnitAdapter);
        RelativeLayout.LayoutParams param_u = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_u.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param_u.addRule(RelativeLayout.CENTER_VERTICAL);
        paramUnitSpinner.setLayoutParams(param_u);
        // The seek bar's LEFT_OF rule refers to this id, so it must be set before param_b is
        // built.
        paramUnitSpinner.setId(Glob.generateViewId());
        paramUnitSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                blockParamSeekSpinners = false;
                return false;
            }
        });
        paramUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                if (!blockParamSeekSpinners) {
                    if (!paramNumberCheckRanges(getValueFromSeekAndSpinners(), true)) {
                        // out of range: revert to the value's current unit
                        blockParamSeekSpinners = true;
                        // The unit spinner's positions follow the order of Glob.no_units, so
                        // getUnitOrder() must return an index into that same list.
                        paramUnitSpinner.setSelection(paramValue.getUnitOrder());
                    } else {
                        processParamSeekBarToTextEntry();
                        if (Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                        Glob.valueChanged = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Progress runs from 0 to 999, giving 1000 positions, with paramSeekBarMin as the lower
        // bound.
        paramSeekBar.setMax(999);
        paramSeekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                blockParamSeekSpinners = false;
                return false;
            }
        });
        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                if (Glob.mode.equals("Normal")) {
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                }
                Glob.valueChanged = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onProgressChanged(SeekBar seek, int progressSeek, boolean fromUser) {
                // A drag only refreshes the shown value here. Programmatic progress changes are
                // ignored while the flag is set.
                if (!blockParamSeekSpinners) {
                    processParamSeekBarToTextEntry();
                }
            }
        };
        paramSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        RelativeLayout.LayoutParams param_b = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The seek bar fills the space between the two spinners. This relies on both ids having
        // been set above.
        param_b.addRule(RelativeLayout.RIGHT_OF, paramSignSpinner.getId());
        param_b.addRule(RelativeLayout.LEFT_OF, paramUnitSpinner.getId());
        param_b.addRule(RelativeLayout.CENTER_VERTICAL);
        paramSeekBar.setLayoutParams(param_b);

        paramName = new TextView(this);
        paramName.setText("");
        paramName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        paramName.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));

        LinearLayout.LayoutParams param_text1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This single params object is shared by paramName and paramValue, so changing it affects
        // both views.
        param_text1.setMargins(Glob.dp(0), 0, 0, 0);
        paramName.setLayoutParams(param_text1);

        paramValue = new ValueView(this);
        paramValue.setText("");
        paramValue.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        paramValue.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
        paramValue.setLayoutParams(param_text1);
        paramValue.setUnit("-1");
        paramValue.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A "text" unit stores the entered string as it is and takes no numeric
                // processing. Every other unit sends the entry back through the range and seek bar
                // sync.
                if(paramValue.getUnit().equals("text"))
                {
                    String valueString = paramValue.getValueStringForTesting();
                    paramSub.setValue(valueString);
                    paramValue.setText(valueString);
                    if (paramSub.getType().toString().equals("file")){

                        // A true result means the picture could not be loaded. The toast is shown
                        // and nothing is repainted.
                        if(paramSub.getElem().createPictureBitmap())
                        {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_loading_file), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The canvas is invalidated only after the sub-elements are
                            // reprocessed, so the redraw shows the new picture.
                            paramSub.getElem().processAndPaintSubelements(null, false, false, false);
                            Glob.circuit.getMainCanvas().invalidate();
                        }
                    }
                    if (Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);                    }
                    Glob.valueChanged = true;
                }
                else
                {
                    processParamTestingValuesToParamWindow(true, true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final LinearLayout layout_lineaTouchable = new LinearLayout(this);
        LinearLayout.LayoutParams param_mainparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_lineaTouchable.setOrientation(LinearLayout.HORIZONTAL);
        layout_lineaTouchable.setLayoutParams(param_mainparam);
        layout_lineaTouchable.setBackgroundResource(R.drawable.mylayout);
        // Tapping the name/value row opens a one-line text dialog that writes straight into
        // paramValue. Its text watcher then applies the new entry.
        layout_lineaTouchable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextDialog textDialog = new TextDialog();
                textDialog.setLines(1);
                textDialog.setTitle(getResources().getString(R.string.Enter_value));
                textDialog.setValueView(paramValue);

                textDialog.show(getSupportFragmentManager(), "Text Dialog Tag");

            }
        });

        final TextView text2 = new TextView(this);
        text2.setText("<-" + getResources().getString(R.string.Tap_to_change));
        text2.setTextAppearance(this, android.R.style.TextAppearance_Small);
        text2.setTextColor(Color.GRAY);
        text2.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(5), Glob.dp(10));
        text2.setMaxLines(1);
        LinearLayout.LayoutParams param_text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_text.setMargins(Glob.dp(0), 0, 0, 0);
        text2.setLayoutParams(param_text);

        layout_lineaTouchable.addView(paramName);
        layout_lineaTouchable.addView(paramValue);
        layout_lineaTouchable.addView(text2);

        paramBottomLayout = new LinearLayout(this);
        paramBottomLayout.setLayoutParams(param_mainparam);

        RelativeLayout relativesSlider = new RelativeLayout(this);
        LinearLayout.LayoutParams param_relativesSlider = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param_relativesSlider.setMargins(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
        relativesSlider.setLayoutParams(param_relativesSlider);
        paramBottomLayout.addView(relativesSlider);
        relativesSlider.addView(paramSignSpinner);
        relativesSlider.addView(paramSeekBar);
        relativesSlider.addView(paramUnitSpinner);
        paramWindowContainer.addView(layout_lineaTouchable);
        paramWindowContainer.addView(paramBottomLayout);
        // Clearing the window first keeps exactly one container in it when this method is called
        // again. paramWindow must already exist before the first call.
        paramWindow.removeAllViews();
        paramWindow.addView(paramWindowContainer);
    }
}
