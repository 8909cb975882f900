/*
 * Builds an editing form for whichever subelement of the circuit is currently selected and writes
 * every edit straight back into that subelement and the shared circuit state. createDialog reads
 * Glob.circuit.getSelectedSubelement(), picks a title and adds only the entries that the
 * subelement's flags, type and element name allow, placing them in a vertical layout inside a
 * scroll view. onCreateDialog and updateDialog wrap that view in an AlertDialog with a single Hide
 * button. Each create*Entry method asks Glob to build a widget and attaches a listener that checks
 * the input, updates the subelement, clears and refills the entry's StringBuffer, and then calls
 * applyChanges. applyChanges repaints the element, can restart the simulation, records undo state
 * in Normal mode and redraws the main canvas.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Iterator;
import java.util.Locale;

/**
 * The fields below are reassigned each time createDialog or onCreateDialog runs, so they always
 * describe the most recently built form.
 */
public class SubEditDialog extends DialogFragment {
    /**
     * Kept from getActivity() so that updateDialog and the listeners can build views and show
     * toasts after onCreateDialog has returned.
     */
    private Context context;
    /**
     * Passed to Glob when building colour, number and text entries.
     */
    private FragmentManager manager;
    /**
     * Starts as null and is set once a dialog is built. Listeners dismiss it when the selection or
     * circuit disappears, so a listener that fires before a dialog exists would fail here.
     */
    private AlertDialog alertDialog;
    /**
     * The root view given to the dialog builder. A new instance replaces it on every createDialog
     * call.
     */
    private ScrollView scrollForMainLayout;
    private LinearLayout mainLayout;
    /**
     * Set by createDialog from the kind of measurement, or from whether the subelement is a
     * parameter.
     */
    private String title;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context = getActivity();
        manager = getFragmentManager();
        // Cleared first so that a failed build does not leave an earlier dialog reference in
        // place.
        alertDialog = null;

        if (createDialog()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setView(scrollForMainLayout);
            alertDialogBuilder
                    .setTitle(title)
                    .setNegativeButton(R.string.Hide,
                            new DialogInterface.OnClickListener() {
                                // The listener is empty because a negative button already closes
                                // an AlertDialog. The edits have been applied by the time it is
                                // pressed.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            alertDialog = alertDialogBuilder.create();
            return alertDialog;
        }
        else {
            // With showsDialog turned off, the fragment does not try to show the null dialog
            // returned below.
            setShowsDialog(false);
            dismiss();
            return null;
        }
    }

    /**
     * Throws away the current dialog and builds a fresh form from the subelement's current state.
     * It is used after Show plot changes, because the Cursor entries are enabled or disabled only
     * while the form is being built. It requires that alertDialog is already non-null. If the
     * selection has gone, nothing new is shown.
     */
    private void updateDialog() {
        alertDialog.dismiss();

        if (createDialog()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(scrollForMainLayout);
            alertDialogBuilder
                    .setTitle(title)
                    .setNegativeButton(R.string.Hide,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            alertDialog = alertDialogBuilder.create();
            // This dialog is not handed back to the fragment as onCreateDialog's is, so it has to
            // be shown explicitly.
            alertDialog.show();
        }
    }

    /**
     * Returns false, without touching any view, when nothing is selected. Otherwise it rebuilds
     * mainLayout, scrollForMainLayout and title from scratch and returns true.
     */
    private boolean createDialog() {

        Sub subelement = Glob.circuit.getSelectedSubelement();
        if (subelement == null) return(false);
        // Node numbers are generated before the titles below read getNodeNr() from the element's
        // pins.
        Glob.circuit.createNodeNumbers();

        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                             ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(layoutParams);
        mainLayout.setPadding(Glob.dp(15), 0, Glob.dp(15), 0);

        scrollForMainLayout = new ScrollView(context);
        scrollForMainLayout.addView(mainLayout);
        scrollForMainLayout.setFillViewport(true);

        // Holds "-1", which createNumberEntry reads as "no unit". It is used as the unit buffer
        // for the unitless Scale and Shift entries.
        StringBuffer rotation = new StringBuffer();
        rotation.append("-1");

        // These are the localized labels for the alignment combo, in the order Default, Center,
        // Right, Left.
        String[] alignments = {context.getResources().getString(R.string.Default), context.getResources().getString(R.string.Center),
                               context.getResources().getString(R.string.Right), context.getResources().getString(R.string.Left)};

        StringBuffer alignment = new StringBuffer();
        String astr = subelement.getAlignment().toString();
        // Maps the stored English key to its localized label so the combo can show the current
        // choice. For example, a stored "Right" becomes R.string.Right, and any unrecognized key
        // falls back to the Default label.
        String aln   = (astr.equals("Center") ? context.getResources().getString(R.string.Center) : (astr.equals("Right") ? context.getResources().getString(R.string.Right) : (astr.equals("Left") ?  context.getResources().getString(R.string.Left) : context.getResources().getString(R.string.Default))));
        alignment.delete(0, alignment.length());
        alignment.append(aln);

        // Pin numbers are 1-based, which is why one is subtracted before indexing the pin array.
        // For example, a voltage difference across pins 1 and 2 on nodes 3 and 0 gives
        // "<Volt_diff>, <Pins> 1-2, <Nodes> 3-0". Locale.ROOT keeps the digits plain. A measuring
        // subelement with no pin array falls through to the Label or Value title.
        if (subelement.isMeasuring() && subelement.getElem().getPinArray() != null) {
            if (subelement.isCurrent()) title = String.format(Locale.ROOT, context.getResources().getString(R.string.Current) + ", " + context.getResources().getString(R.string.Pin) + " %d, " + context.getResources().getString(R.string.Node) + " %d", subelement.getPin1Number(), subelement.getElem().getPinArray()[subelement.getPin1Number() - 1].getNodeNr());
            else if (subelement.isVdrop()) title = String.format(Locale.ROOT, context.getResources().getString(R.string.Volt_diff) + ", " + context.getResources().getString(R.string.Pins) + " %d-%d, " + context.getResources().getString(R.string.Nodes) + " %d-%d", subelement.getPin1Number(), subelement.getPin2Number(), subelement.getElem().getPinArray()[subelement.getPin1Number() - 1].getNodeNr(), subelement.getElem().getPinArray()[subelement.getPin2Number() - 1].getNodeNr());
            else if (subelement.isVoltage()) title = String.format(Locale.ROOT, context.getResources().getString(R.string.Voltage) + ", " + context.getResources().getString(R.string.Pin) + " %d, " + context.getResources().getString(R.string.Node) + " %d", subelement.getPin1Number(), subelement.getElem().getPinArray()[subelement.getPin1Number() - 1].getNodeNr());
        }
        else if (!(subelement.getType().toString().equals("label-param") ||
                   subelement.getType().toString().equals("label-param-custom") ||
                   subelement.getType().toString().equals("label-model-param-custom")))
            title = context.getResources().getString(R.string.Label);
        else title = context.getResources().getString(R.string.Value);

        // Measuring subelements label their text toggle "Show value", and others label it "Show
        // text". The English propName is the key that the toggle listener tests. Textboxes get no
        // such toggle, and this entry is added without a separator at the top.
        if (subelement.isMeasuring()) {
            if (subelement.getShowText() != null && !subelement.getElem().getName().equals("Textbox")) {
                createToggleEntry(context, mainLayout, subelement.getShowText(), "Show value", context.getResources().getString(R.string.Show_value_see_below), true, false);
            }
        }
        else {
            if (subelement.getShowText() != null && !subelement.getElem().getName().equals("Textbox")) {
                createToggleEntry(context, mainLayout, subelement.getShowText(), "Show text", context.getResources().getString(R.string.Show_text), true, false);
            }
        }

        if (subelement.getShowBox() != null) {
            // Every entry after this point passes separate = true, so a divider line is drawn
            // above each one.
            createToggleEntry(context, mainLayout, subelement.getShowBox(), "Show box", context.getResources().getString(R.string.Show_box), true, true);
        }

        if (subelement.isMeasuring()) {
            if (subelement.getShowGraph() != null)
                createToggleEntry(context, mainLayout, subelement.getShowGraph(), "Show graph", context.getResources().getString(R.string.Show_graph_see_below), true, true);
            if (subelement.getShowIndicator() != null)
                createToggleEntry(context, mainLayout, subelement.getShowIndicator(), "Show indicator", context.getResources().getString(R.string.Show_indicator), true, true);

            if (subelement.getShowPlot() != null)
                createToggleEntry(context, mainLayout, subelement.getShowPlot(), "Show plot", context.getResources().getString(R.string.Show_plot), true, true);

            // The cursor toggles are enabled only if Show plot was "yes" when the form was built.
            // The Show plot listener therefore rebuilds the dialog to refresh them.
            boolean showedPlot = (subelement.getShowPlot() != null && subelement.getShowPlot().toString().equals("yes") ? true : false);
            if (subelement.getCursor1() != null)
                createToggleEntry(context, mainLayout, subelement.getCursor1(), "Cursor 1", context.getResources().getString(R.string.Cursor_1), showedPlot, true);
            if (subelement.getCursor2() != null)
                createToggleEntry(context, mainLayout, subelement.getCursor2(), "Cursor 2", context.getResources().getString(R.string.Cursor_2), showedPlot, true);
            if (subelement.getNumType() != null)
                createComboEntry(context, mainLayout, subelement.getNumType(), "Number type", context.getResources().getString(R.string.Number_type), Glob.numberTypes, true);
        }

        // Scale is edited as a bare number using the "-1" unit buffer, and its listener accepts
        // values from 0.1 to 10.
        if (subelement.getScale() != null)
            createNumberEntry(context, mainLayout, subelement.getScale(), "Scale", context.getResources().getString(R.string.Scale), rotation, true);

        // For a Textbox, the shifts are stored in sibling subelements named "Shift in x" and
        // "Shift in y". Their value buffers are edited here, not the selected subelement's own.
        if (subelement.getElem().getName().equals("Textbox")) {
            Sub subShiftX = subelement.getElem().getSubOfName("Shift in x");
            Sub subShiftY = subelement.getElem().getSubOfName("Shift in y");
            if (subShiftX != null && subShiftX.getValue() != null)
                createNumberEntry(context, mainLayout, subShiftX.getValue(), "Shift in x", context.getResources().getString(R.string.Shift_in_x), rotation, true);
            if (subShiftY != null && subShiftY.getValue() != null)
                createNumberEntry(context, mainLayout, subShiftY.getValue(), "Shift in y", context.getResources().getString(R.string.Shift_in_y), rotation, true);
        }

        // Textboxes get no rotation or alignment entries.
        if (!subelement.getElem().getName().equals("Textbox")) {
            if (subelement.getRotation() != null)
                createComboEntry(context, mainLayout, subelement.getRotation(), "Rotation", context.getResources().getString(R.string.Rotation), Glob.rotationsList, true);
            // The alignment entry edits the local localized buffer. The listener writes the stored
            // key through setAlignment.
            if (subelement.getAlignment() != null)
                createComboEntry(context, mainLayout, alignment, "Alignment", context.getResources().getString(R.string.Alignment), alignments, true);
        }

        // The denotation can be edited only for reference designators of elements whose name
        // starts with "Custom".
        if (subelement.isRefdes() && subelement.getElem().getName().startsWith("Custom") && subelement.getDenotation() != null) {
            createTextEntry(context, mainLayout, subelement.getDenotation(), "Denotation", context.getResources().getString(R.string.Denotation), true);
        }

        if (subelement.isRefdes() && subelement.getDesignation() != null) {
            createTextEntry(context, mainLayout, subelement.getDesignation(), "Designation", context.getResources().getString(R.string.Designation), true);
        }

        // Only parameter-type subelements with both a value and a unit get a Value entry. Their
        // unit buffer is passed so the number listener can rewrite it when the user picks another
        // unit prefix.
        if (subelement.getType().toString().equals("label-param") ||
                subelement.getType().toString().equals("label-param-custom") ||
                subelement.getType().toString().equals("label-model-param-custom")) {
            if (subelement.getValue() != null && subelement.getUnit() != null)
                createNumberEntry(context, mainLayout, subelement.getValue(), "Value", context.getResources().getString(R.string.Value), subelement.getUnit(), true);
        }

        // A Textbox always shows its text. Other subelements show text only when they are plain
        // labels, as tested next.
        if (subelement.getElem().getName().equals("Textbox")) {
            if (subelement.getText() != null)
                createTextEntry(context, mainLayout, subelement.getText(), "Text", context.getResources().getString(R.string.Text), true);
        }

        // Measuring, parameter and reference-designator labels are excluded because their text is
        // shown or edited through the other entries.
        if (subelement.isLabel() && !subelement.getElem().getName().equals("Textbox") && !subelement.isMeasuring() && !subelement.isParam() && !subelement.isRefdes()) {
            if (subelement.getText() != null)
                createTextEntry(context, mainLayout, subelement.getText(), "Text", context.getResources().getString(R.string.Text), true);
        }

        // Measuring subelements get no text colour entry, because the toggle listener sets their
        // label colour from the plot colour.
        if (!subelement.isMeasuring()) {
            if (subelement.getForegroundColor() != null)
                createColorEntry(context, mainLayout, subelement.getForegroundColor(), "Text color", context.getResources().getString(R.string.Text_color), true);
        }

        if (subelement.getBackgroundColor() != null)
            createColorEntry(context, mainLayout, subelement.getBackgroundColor(), "Box color", context.getResources().getString(R.string.Box_color), true);

        if (subelement.getRoundedBox() != null)
            createToggleEntry(context, mainLayout, subelement.getRoundedBox(), "Rounded box", context.getResources().getString(R.string.Rounded_box), true, true);

        if (subelement.getFont() != null)
            createFontEntry(context, mainLayout, subelement.getFont(), "Font", context.getResources().getString(R.string.Font), Glob.systemFonts, true);

        // This note is shown under a measuring subelement's Show value toggle.
        if (subelement.isMeasuring() && subelement.getShowText() != null && !subelement.getElem().getName().equals("Textbox")) {
            Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
            TextView label2 = new TextView(context);
            label2.setText(context.getResources().getString(R.string.Can_be_automatically_changed_to_graph_See_App_Settings_Graph_number_switching));
            label2.setGravity(Gravity.LEFT);
            label2.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
            label2.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(label2);
        }

        // This note is shown when a measuring subelement can display a graph.
        if (subelement.isMeasuring() && subelement.getShowGraph() != null) {
            Glob.separator(context, mainLayout, 0.5f, Color.argb(255, 180, 180, 180));
            TextView label2 = new TextView(context);
            label2.setText(context.getResources().getString(R.string.Can_be_automatically_changed_to_value_See_App_Settings_Graph_number_switching));
            label2.setGravity(Gravity.LEFT);
            label2.setPadding(Glob.dp(5), Glob.dp(10), Glob.dp(5), Glob.dp(10));
            label2.setTextColor(Color.argb(255, 150, 150, 150));
            mainLayout.addView(label2);
        }

        return(true);
    }

    /**
     * Adds a font spinner. The init flag skips the first onItemSelected call, which Spinner
     * delivers for the initial selection, so building the form does not count as an edit. A null
     * selection is stored as an empty string. Only the propName "Font" also updates the
     * subelement's text item.
     */
    public void createFontEntry(final Context context, LinearLayout layout, final StringBuffer prop, final String propName, final String title, String[] options, boolean separate) {
        if (separate) Glob.separator(context, layout, 0.5f, Color.argb(255, 180, 180, 180));

        final Spinner spinner = Glob.createFontEntry(context, layout, prop, propName, title, options);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean init = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!init) {
                    Sub subelement = Glob.circuit.getSelectedSubelement();
                    String font = spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();
                    if (propName.equals("Font")) subelement.getTextItem().setFont(font);

                    prop.delete(0, prop.length());
                    prop.append(font);

                    // A font change needs only a repaint, so all reset flags are false.
                    applyChanges(false, false,false);
                }
                if (init) init = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Adds a colour entry and reacts to every text change of the ColorView. It rebuilds the colour
     * as a "#aarrggbb" string, one lowercase hex byte per channel. For example, opaque red
     * 0xFFFF0000 becomes "#ffff0000", which Color.parseColor accepts. Only "Box color" and "Text
     * color" also set a numeric colour on the subelement, but the prop buffer is refilled for any
     * propName.
     */
    public void createColorEntry(final Context context, LinearLayout layout, final StringBuffer prop, final String propName, String title, boolean separate) {
        if (separate) Glob.separator(context, layout, 0.5f, Color.argb(255, 180, 180, 180));

        final ColorView colorView = Glob.createColorEntry(context, manager, layout, prop, propName, title);

        colorView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int color = colorView.getColor();
                String colorString = String.format("#%02x", (color >> 24) & 0xff) +
                                     String.format("%02x", (color >> 16) & 0xff) +
                                     String.format("%02x", (color >> 8) & 0xff) +
                                     String.format("%02x", color & 0xff);

                Sub sub = Glob.circuit.getSelectedSubelement();
                if (propName.equals("Box color")) sub.setBoxColorNumber(Color.parseColor(colorString));
                else if (propName.equals("Text color")) sub.setLabelColorNumber(Color.parseColor(colorString));

                prop.delete(0, prop.length());
                prop.append(colorString);

                applyChanges(false, false,false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Adds a numeric entry and checks each new value before storing it. The unit buffer either
     * holds "-1" for unitless values, or a unit that Glob.getUnitArrayFromUnit expands into
     * prefixed variants. The ValueView's unit order picks one of those variants. A value that
     * fails its range check shows a toast and leaves the prop buffer, the unit buffer and the
     * subelement unchanged.
     */
    public void createNumberEntry(final Context context, LinearLayout layout, final StringBuffer prop, final String propName, String title, final StringBuffer unit, boolean separate) {
        if (separate) Glob.separator(context, layout, 0.5f, Color.argb(255, 180, 180, 180));

        final ValueView valueView = Glob.createNumberEntry(context, manager, layout, prop, propName, title, unit.toString(), false);

        valueView.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Sub subelement = Glob.circuit.getSelectedSubelement();
                // The selection can be cleared while the dialog is open. In that case the dialog
                // is closed instead of editing nothing.
                if (subelement == null) {
                    alertDialog.dismiss();
                    return;
                }

                // For a unitless entry, newUnit is a single space and is never written back.
                String newUnit = unit.toString().equals("-1") ? " " : Glob.getUnitArrayFromUnit(unit.toString())[valueView.getUnitOrderForTesting()];
                String newValue = valueView.getValueStringForTesting();
                double value = valueView.getValueForTesting();
                Boolean exitLoop = false;

                if (propName.equals("Scale")) {
                    // The bounds are inclusive, so 0.1 and 10 are accepted while 12 shows the
                    // toast. An accepted scale is also stored as a number on the subelement.
                    if (value < 0.1 || value > 10) {
                        Toast.makeText(context, context.getResources().getString(R.string.Scale_should_be_between_01_and_10), Toast.LENGTH_SHORT).show();
                        exitLoop = true;
                    }
                    else subelement.setScaleNumber((float) value);
                }
                else if (propName.equals("Value")) {
                    // The limits are parsed from the subelement's min and max strings. This branch
                    // only checks the range. The accepted value reaches the subelement through the
                    // prop buffer below.
                    float minVal = Glob.atof(subelement.getMinValue().toString());
                    float maxVal = Glob.atof(subelement.getMaxValue().toString());
                    if (value < minVal || value > maxVal) {
                        Toast.makeText(context, context.getResources().getString(R.string.The_value_is_outside_the_range) + " (" + minVal + ", " + maxVal + ")", Toast.LENGTH_SHORT).show();
                        exitLoop = true;
                    }
                }
                else if (propName.equals("Shift in x")) {
                    Sub sub = subelement.getElem().getSubOfName("Shift in x");
                    // If the sibling subelement has no minimum, both limits stay 0, so only a
                    // shift of 0 passes. Parsed limits are truncated to int before comparing.
                    int minVal = 0;
                    int maxVal = 0;
                    if (sub != null && sub.getMinValue() != null) {
                        minVal = (int) Glob.atof(sub.getMinValue().toString());
                        maxVal = (int) Glob.atof(sub.getMaxValue().toString());
                    }

                    if (value < minVal || value > maxVal) {
                        Toast.makeText(context, context.getResources().getString(R.string.The_value_is_outside_the_range) + " (" + minVal + ", " + maxVal + ")", Toast.LENGTH_SHORT).show();
                        exitLoop = true;
                    }
                }
                else if (propName.equals("Shift in y")) {
                    Sub sub = subelement.getElem().getSubOfName("Shift in y");
                    int minVal = 0;
                    int maxVal = 0;
                    if (sub != null && sub.getMinValue() != null) {
                        minVal = (int) Glob.atof(sub.getMinValue().toString());
                        maxVal = (int) Glob.atof(sub.getMaxValue().toString());
                    }

                    if (value < minVal || value > maxVal) {
                        Toast.makeText(context, context.getResources().getString(R.string.The_value_is_outside_the_range) + " (" + minVal + ", " + maxVal + ")", Toast.LENGTH_SHORT).show();
                        exitLoop = true;
                    }
                }

                if (!exitLoop) {
                    // A unitless entry just shows the number. Otherwise the chosen prefixed unit
                    // replaces the contents of the unit buffer, so later edits start from that
                    // unit. The unit is trimmed for display.
                    if (unit.toString().equals("-1")) {
                        valueView.setText(newValue);
                    }
                    else {
                        unit.delete(0, unit.length());
                        unit.append(newUnit);

                        valueView.setText(newValue + " " + newUnit.trim());
                        valueView.setValueString(newValue);
                        valueView.setUnitOrder(valueView.getUnitOrderForTesting());
                    }

                    prop.delete(0, prop.length());
                    prop.append(newValue);

                    // resetGraph is true here because a changed value or scale affects what is
                    // plotted.
                    applyChanges(false, true,false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Adds a text entry and attaches a listener. Designation and Denotation are checked before
     * storing, while other text, such as a label's Text, is stored as typed. A rejected value
     * shows a toast and leaves the prop buffer untouched.
     */
    public void createTextEntry(final Context context, LinearLayout layout, final StringBuffer prop, final String propName, String title, boolean separate) {
        if (separate) Glob.separator(context, layout, 0.5f, Color.argb(255, 180, 180, 180));

        final ValueView valueView = Glob.createTextEntry(context, manager, layout, prop, propName, title, false);

        valueView.getTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newValue = valueView.getValueStringForTesting();
                Boolean exitLoop = false;

                if (propName.equals("Designation")) {
                    Sub subelement = Glob.circuit.getSelectedSubelement();
                    // If the selection has gone, this returns without dismissing the dialog,
                    // unlike the number and toggle listeners.
                    if (subelement == null) return;

                    if (newValue.contains(" ")) {
                        Toast.makeText(context, context.getResources().getString(R.string.Spaces_are_not_allowed), Toast.LENGTH_SHORT).show();
                        exitLoop = true;
                    }
                    else {
                        // check if the designation isn't occupied already
                        String refdesString = subelement.getElem().getDenotation() + newValue;
                        // Scans every element that has a reference designator and whose denotation
                        // matches this subelement's denotation, ignoring case. It compares
                        // denotation plus designation case-insensitively. For example, denotation
                        // "R" with a new value "1" collides with an existing "r1".
                        Iterator iterator = Glob.circuit.getCircuitElements().iterator();
                        while (iterator.hasNext()) {
                            Elem element = (Elem) iterator.next();
                            if (!element.getHasRefdes()) continue;

                            if (element.getDenotation().toLowerCase(Locale.ROOT).equals(subelement.getDenotation().toString().toLowerCase(Locale.ROOT))) {
                                String refdesStringCandidate = element.getDenotation() + element.getDesignation();

                                if (refdesString.toLowerCase(Locale.ROOT).equals(refdesStringCandidate.toLowerCase(Locale.ROOT))) {
                                    Toast.makeText(context, context.getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
                                    exitLoop = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!exitLoop) {
                        // The element and the subelement are both given the new designation.
                        subelement.getElem().setDesignation(newValue);
                        subelement.setDesignation(newValue);
                    }
                }

                else if (propName.equals("Denotation")) {
                    Sub subelement = Glob.circuit.getSelectedSubelement();
                    if (subelement == null) return;

                    if (newValue.contains(" ")) {
                        Toast.makeText(context, context.getResources().getString(R.string.Spaces_are_not_allowed), Toast.LENGTH_SHORT).show();
                        exitLoop = true;
                    }
                    else {
                        // A denotation must be 1 to 50 characters long, and an empty value shows
                        // the generic error toast.
                        if (newValue.length() <1 || newValue.length() > 50) {
                            Toast.makeText(context, context.getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
                            exitLoop = true;
                        }
                        else {
                            subelement.setDenotation(newValue);
                            subelement.getElem().setDenotation(subelement.getDenotation().toString());
                            // After the denotation changes, a designation number is assigned again
                            // by Glob.assignRefdesNumber. It is copied to both the subelement and
                            // the element so the reference designator stays consistent with the
                            // new prefix.
                            String refdesNum = Glob.assignRefdesNumber(subelement, false);
                            subelement.setDesignation(refdesNum);
                            subelement.getElem().setDesignation(subelement.getDesignation().toString());
                        }
                    }
                }

                if (!exitLoop) {
                    valueView.setText(newValue);

                    prop.delete(0, prop.length());
                    prop.append(newValue);

                    applyChanges(false, false,false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Adds a yes/no switch that stores "yes" or "no" in its prop buffer. The buffer is written
     * before the selection is checked. Measuring show toggles also keep the circuit's output list
     * and plot colours in step. Cursor toggles give the cursor to at most one subelement in the
     * circuit.
     */
    public void createToggleEntry(final Context context, LinearLayout layout, final StringBuffer prop, final String propName, String title, boolean enabled, boolean separate) {
        if (separate) Glob.separator(context, layout, 0.5f, Color.argb(255, 180, 180, 180));

        Glob.createToggleEntry(context, layout, prop, propName, title, enabled).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                String str = (checked ? "yes" : "no");
                prop.delete(0, prop.length());
                prop.append(str);

                Sub subelement = Glob.circuit.getSelectedSubelement();
                if (subelement == null) {
                    alertDialog.dismiss();
                    return;
                }

                boolean resetGraph = false;

                // Checking Cursor 1 takes it from whichever subelement held it before. That holder
                // is set to "no" and its element is repainted here only if it differs from this
                // element, because applyChanges repaints this one. Unchecking just clears the
                // circuit's cursor holder.
                if (propName.equals("Cursor 1")) {
                    if (checked) {
                        if (Glob.circuit.getCursor1Sub() != null) {
                            Glob.circuit.getCursor1Sub().setCursor1("no");
                            if (Glob.circuit.getCursor1Sub().getElem() != subelement.getElem())
                                Glob.circuit.getCursor1Sub().getElem().processAndPaintSubelements(Glob.circuit.getCursor1Sub(), false, false,false);
                        }
                        Glob.circuit.setCursor1Sub(subelement);
                    }
                    else Glob.circuit.setCursor1Sub(null);
                }

                else if (propName.equals("Cursor 2")) {
                    if (checked) {
                        if (Glob.circuit.getCursor2Sub() != null) {
                            Glob.circuit.getCursor2Sub().setCursor2("no");
                            if (Glob.circuit.getCursor2Sub().getElem() != subelement.getElem())
                                Glob.circuit.getCursor2Sub().getElem().processAndPaintSubelements(Glob.circuit.getCursor2Sub(), false, false, false);
                        }
                        Glob.circuit.setCursor2Sub(subelement);
                    }
                    else Glob.circuit.setCursor2Sub(null);
                }

                else if (subelement.isMeasuring() &&
                        (propName.equals("Show value") || propName.equals("Show graph") || propName.equals("Show indicator") || propName.equals("Show plot"))) {

                    // The value is passed to applyChanges as its resetSimulation argument, so
                    // switching a measuring display restarts the simulation.
                    resetGraph = true;

                    // Plot colour numbers from 1 to 19 are fixed colours. When all four show flags
                    // are "no", the subelement is removed from the output list, its colour is
                    // released with Glob.removeColor, and it is reset to colour 0. This branch
                    // reads all four show buffers, so each must be non-null for a measuring
                    // subelement.
                    if (subelement.getPlotColorNumber() >= 1 && subelement.getPlotColorNumber() <= 19) {
                        if (subelement.getShowGraph().toString().equals("no") && subelement.getShowText().toString().equals("no") &&
                                subelement.getShowIndicator().toString().equals("no") && subelement.getShowPlot().toString().equals("no")) {
                            int index = Glob.circuit.getOutSubelements().indexOf(subelement);
                            Glob.circuit.getOutSubelements().remove(index);
                            Glob.removeColor(subelement.getPlotColorNumber());
                            subelement.setPlotColor("0");
                            subelement.setPlotColorNumber(0);
                            subelement.setLabelColorNumber(Color.parseColor(Glob.plotColorsRgba[0]));
                        }
                    }
                    else if (subelement.getPlotColorNumber() == 20) {       // automatic color
                        // Number 20 means automatic colour. It is replaced either by 0 after
                        // removal from the output list, or by a colour from Glob.assignColor, so
                        // afterwards the subelement no longer holds 20.
                        int colorNumber;
                        if (subelement.getShowGraph().toString().equals("no") && subelement.getShowText().toString().equals("no") &&
                                subelement.getShowIndicator().toString().equals("no") && subelement.getShowPlot().toString().equals("no")) {
                            int index = Glob.circuit.getOutSubelements().indexOf(subelement);
                            Glob.circuit.getOutSubelements().remove(index);
                            colorNumber = 0;
                        }
                        else colorNumber = Glob.assignColor(subelement.getElem());

                        subelement.setPlotColor(String.format(Locale.ROOT, "%d", colorNumber));
                        subelement.setPlotColorNumber(colorNumber);
                        subelement.setLabelColorNumber(Color.parseColor(Glob.plotColorsRgba[subelement.getPlotColorNumber()]));
                    }

                    else {
                        // Any other colour number, such as 0, gets an assigned colour once any
                        // display is switched on. The subelement is also inserted at the front of
                        // the output list unless it is already there.
                        if (subelement.getShowGraph().toString().equals("yes") || subelement.getShowText().toString().equals("yes") ||
                                subelement.getShowIndicator().toString().equals("yes") || subelement.getShowPlot().toString().equals("yes")) {
                            if (Glob.circuit.getOutSubelements().indexOf(subelement) == -1) Glob.circuit.getOutSubelements().add(0, subelement);

                            int colorNumber = Glob.assignColor(subelement.getElem());
                            subelement.setPlotColor(String.format(Locale.ROOT, "%d", colorNumber));
                            subelement.setPlotColorNumber(colorNumber);
                            subelement.setLabelColorNumber(Color.parseColor(Glob.plotColorsRgba[subelement.getPlotColorNumber()]));
                        }
                    }
                }

                if (propName.equals("Show plot")) {

                    // Turning the plot on shows the plot canvas only when plotting is enabled,
                    // continuous and allowed, and the canvas is still hidden.
                    if (subelement.getShowPlot().toString().equals("yes")) {
                        if (Glob.plot && Glob.continuous && Glob.showPlotCanvas && !Glob.plotIsShown) {
                            Glob.circuit.showPlot();
                            Glob.drawPlot = true;
                        }
                    }
                    else {

                        // Turning the plot off hides the canvas and resizes the page only if no
                        // other subelement still has something to plot. Cursors on this subelement
                        // are released because they need a visible plot.
                        if (Glob.plot && Glob.continuous && Glob.showPlotCanvas && Glob.plotIsShown && !Glob.circuit.isSomethingToPlot()) {
                            Glob.drawPlot = false;
                            Glob.circuit.hidePlot();
                            Glob.circuit.updatePageSize(true, true);
                        }
                        if (subelement.getCursor1() != null && subelement.getCursor1().toString().equals("yes")) {
                            subelement.setCursor1("no");
                            Glob.circuit.setCursor1Sub(null);
                        }
                        if (subelement.getCursor2() != null && subelement.getCursor2().toString().equals("yes")) {
                            subelement.setCursor2("no");
                            Glob.circuit.setCursor2Sub(null);
                        }
                    }

                    applyChanges(true, false, resetGraph);
                    // The form is rebuilt so the Cursor toggles pick up the new Show plot state.
                    updateDialog();
                }
                else applyChanges(true, false, resetGraph);
            }
        });
    }

    /**
     * Adds a spinner choice, and the init flag again skips the spinner's initial selection event.
     * The global "Main" settings subelement must exist, because Number type is checked against its
     * analysis. For Alignment the localized option is mapped back to a stored key, while the prop
     * buffer receives the localized text.
     */
    public void createComboEntry(final Context context, LinearLayout layout, final StringBuffer prop, final String propName, final String title, String[] options, boolean separate) {
        if (separate) Glob.separator(context, layout, 0.5f, Color.argb(255, 180, 180, 180));

        final Spinner spinner = Glob.createComboEntry(context, layout, prop, propName, title, options, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean init = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!init) {
                    Sub settings = Glob.settings.getSubOfName("Main");
                    Sub subelement = Glob.circuit.getSelectedSubelement();
                    if (subelement == null || settings == null) {
                        alertDialog.dismiss();
                        return;
                    }

                    String selectedOption = spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();

                    Boolean exitLoop = false;
                    boolean resetSimulation = false;

                    if (propName.equals("Rotation")) {
                        // The option text is parsed as an integer rotation with Glob.atoi.
                        int newRot = Glob.atoi(selectedOption);
                        subelement.setRotDialog(newRot);
                    }

                    else if (propName.equals("Number type")) {
                        // In DC or Transient analysis, any option other than "Real" is refused.
                        // The spinner goes back to its first entry, and the buffer is set to
                        // "Real". An accepted number type restarts the simulation.
                        if (!selectedOption.equals("Real") && (settings.getAnalysis().toString().equals("DC") || settings.getAnalysis().toString().equals("Transient"))) {
                            spinner.setSelection(0);
                            prop.delete(0, prop.length());
                            prop.append("Real");
                            Toast.makeText(context, context.getResources().getString(R.string.In_DC_and_Transient_analyses_the_numbers_should_be_Real), Toast.LENGTH_SHORT).show();
                            exitLoop = true;
                        }
                        else resetSimulation = true;
                    }

                    else if (propName.equals("Alignment")) {
                        if (selectedOption.equals(context.getResources().getString(R.string.Center))) subelement.setAlignment("Center");
                        else if (selectedOption.equals(context.getResources().getString(R.string.Right))) subelement.setAlignment("Right");
                        else if (selectedOption.equals(context.getResources().getString(R.string.Left))) subelement.setAlignment("Left");
                        else subelement.setAlignment("Default");
                    }

                    if (!exitLoop) {
                        prop.delete(0, prop.length());
                        prop.append(selectedOption);
                        applyChanges(false, false, resetSimulation);
                    }
                }
                if (init) init = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Applies the current state of the selected subelement: resetMeasText and resetGraph go to
     * processAndPaintSubelements, and resetSimulation also recompiles the circuit and restarts
     * timing. Without a circuit or a selection it only closes the dialog. It always ends by
     * marking the value as changed.
     */
    public void applyChanges(boolean resetMeasText, boolean resetGraph, boolean resetSimulation) {
        if (Glob.circuit == null) {
            alertDialog.dismiss();
            return;
        }

        Sub subelement = Glob.circuit.getSelectedSubelement();
        if (subelement == null) {
            alertDialog.dismiss();
            return;
        }

        // Custom elements rebuild their parameters from this subelement's title, and a parameter
        // change is also pushed into the custom element's subcircuit.
        if (subelement.getElem().getName().equals("Custom element")) {
            subelement.getElem().setCustomParameters(subelement.getTitle().toString());
            if (subelement.isParam() && Glob.circuit != null)
                Glob.circuit.processCustomElementParamToSubcircuit(subelement);
        }

        subelement.getElem().processAndPaintSubelements(subelement, false, resetMeasText, resetGraph);

        if (resetSimulation) Glob.circuit.programAfterPossibleNodesChange();
        // Undo state is saved and the circuit is marked changed only in Normal mode. Glob.mode is
        // checked for null first.
        if (Glob.mode != null && Glob.mode.equals("Normal")) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }
        Glob.circuit.getMainCanvas().invalidate();

        // The timer is reset and the restart flag is set only after the repaint and undo step.
        if (resetSimulation) {
            subelement.setTimer(0);
            Glob.simulationRestart = true;
        }

        Glob.valueChanged = true;
    }
}
