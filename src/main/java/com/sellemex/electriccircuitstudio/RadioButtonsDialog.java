/*
 * Shows a scrollable dialog with an optional info text and a radio group built from a string
 * array, and applies the chosen string when OK is pressed. The caller sets the sub element, array,
 * info and type before the dialog is created. onCreateDialog calls setDialog, which works out the
 * preselected string from the type and builds the views; if that fails, the fragment hides and
 * dismisses itself and returns null. The radio group listener keeps the field checked current. The
 * OK handler writes it either into the sub element's value or into the default SharedPreferences
 * plus a Glob flag, pausing plotting while it does so.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class RadioButtonsDialog extends DialogFragment
    {
    //**********************************************
    //**********************************************
    private Context context;
    /**
     * Vertical layout that holds the optional info text and the radio group; it is the only child
     * of the scroll view below.
     */
    private LinearLayout mainLayout;
    private ScrollView scrollForMainLayout;
    /**
     * Option texts, one radio button each; the dialog is only built when this holds between 1 and
     * 999 entries.
     */
    private String[] array;
    private String info;
    /**
     * Text of the selected option: first set in setDialog from the current state, then replaced by
     * the group listener on each change, and read by the OK handler.
     */
    private String checked;
    /**
     * Picks what is edited: "value", "Disable LED break" or "Automatic lighting"; any other type
     * makes setDialog return false.
     */
    private String type;
    private Sub subElement;
    //**********************************************
    //**********************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        // The context must be set before setDialog, because every view built there is created with
        // it.
        context = getActivity();
        // setDialog fails when there is no sub element, when the type is unsupported, when a
        // "value" type has a null value, or when the array is unusable.
        if(setDialog())
            {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            //Set the content view
            builder.setView(scrollForMainLayout);
            builder.setMessage(context.getResources().getString(R.string.Select)).setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int id)
                    {
                    // Nothing is applied without an element to apply it to and a selected text.
                    if(subElement != null && subElement.getElem() != null && checked != null)
                        {
                        //Save plot state and disable plotting of variables
                        boolean plot = Glob.plot;
                        // The old plot flag is kept in the local plot so it can be restored once
                        // the value has been applied.
                        Glob.plot = false;
                        //Set a flag that - if circuit is running - the simulation is paused for editing
                        Glob.plotPause = true;
                        //Apply the selected value
                        if(type != null && type.equals("value"))
                            {
                            // The chosen option text is handed over as the new value, and the
                            // element's canvas is redrawn to show it.
                            subElement.setValue(checked);
                            subElement.getElem().getMainCanvas().invalidate();
                            }
                        else if(type != null && type.equals("Disable LED break"))
                            {
                            // The preference key is the type string itself, and the stored string
                            // is the chosen option text; the Glob flag becomes true only for
                            // exactly "yes", so any other option text means false.
                            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            prefsEditor.putString("Disable LED break", checked);
                            // commit writes synchronously, so the preference is stored before the
                            // flag changes.
                            prefsEditor.commit();
                            if(checked.equals("yes"))
                                Glob.ledDisableBreak = true;
                            else
                                Glob.ledDisableBreak = false;
                            }
                        else if(type != null && type.equals("Automatic lighting"))
                            {
                            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            prefsEditor.putString("Automatic lighting", checked);
                            prefsEditor.commit();
                            if(checked.equals("yes"))
                                Glob.automaticLighting = true;
                            else
                                Glob.automaticLighting = false;
                            }
                        //If a circuit exists
                        if(Glob.circuit != null)
                            {
                            //If in normal mode, save undo state and mark circuit as changed
                            if(Glob.mode != null && Glob.mode.equals("Normal"))
                                {
                                // An undo state is saved, and the circuit marked changed, only in
                                // "Normal" mode; in other modes only the redraw follows.
                                Glob.circuit.undoSavestate();
                                Glob.circuit.setCircuitChanged(true);
                                }
                            //Redraw the canvas
                            Glob.circuit.getMainCanvas().invalidate();
                            }
                        //Reset plot variables and continue simulation
                        Glob.plot = plot;
                        // Clearing the pause flag lets a running simulation continue once editing
                        // is done.
                        Glob.plotPause = false;
                        }
                    }
                });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int id)
                    {
                    // Cancel applies nothing; the AlertDialog closes itself.
                    return;
                    }
                });
            return builder.create();
            }
        else
            {
            // Turning off showsDialog keeps the fragment from trying to show the null dialog
            // returned below.
            setShowsDialog(false);
            dismiss();
            return null;
            }
        }
    //**********************************************
    //**********************************************
    public void setSubElement(Sub sub)
    {
    subElement = sub;
    }
    //**********************************************
    //**********************************************
    public void setArray(String[] newArray) {
        array = newArray;
    }
    //**********************************************
    //**********************************************
    public void setInfo(String i) {
        info = i;
    }
    //**********************************************
    //**********************************************
    public void setType(String t)
    {
    type = t;
    }
    //**********************************************
    //**********************************************
    private boolean setDialog()
        {
        // Without a sub element there is nothing to read or write, so no dialog is built.
        if(subElement == null)
            return false;
        FrameLayout.LayoutParams lp;
        //Set old value if type is "value"
        if(type != null && type.equals("value") && subElement.getValue() != null)
            checked = subElement.getValue().toString();
        else if(type != null && type.equals("Disable LED break"))
            {
            // The boolean flag is turned into "yes" or "no" so it can be matched against the
            // option texts below.
            if(Glob.ledDisableBreak == false)checked = "no";
            else checked = "yes";
            }
        else if(type != null && type.equals("Automatic lighting"))
            {
            if(Glob.automaticLighting == false)checked = "no";
            else checked = "yes";
            }
        else
            return false;
        //Set layout
        lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(lp);
        //Padding remembering the 24 pixels padding of the dialog itself
        mainLayout.setPadding(Glob.dp(0), Glob.dp(5), Glob.dp(0), Glob.dp(10));
        //Wrap the main layout into a scroll view
        scrollForMainLayout = new ScrollView(context);
        scrollForMainLayout.addView(mainLayout);
        // Fill viewport stretches the content to the scroll view's height when it is shorter than
        // the view.
        scrollForMainLayout.setFillViewport(true);
        //Initialize and write info into textview
        if(info != null && !info.equals(""))
            {
            TextView textView = new TextView(context);
            textView.setText(info);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
            textView.setGravity(Gravity.LEFT);
            textView.setPadding(Glob.dp(5), Glob.dp(5), Glob.dp(5), Glob.dp(8));
            mainLayout.addView(textView);
            }
        //If necessary, set up the radio group
        if(array != null && array.length > 0 && array.length < 1000)
            {
            // Defaults to 0, so if no option equals checked the first button is shown selected,
            // while checked keeps its old text until the user picks something; with duplicate
            // texts the last match wins.
            int checkedIndex = 0;
            final RadioButton[] rb = new RadioButton[array.length];
            //Create RadioGroup
            final RadioGroup rg = new RadioGroup(context);
            rg.setOrientation(RadioGroup.VERTICAL);
            for(int i = 0 ; i < array.length ; i++)
                {
                rb[i] = new RadioButton(context);
                rb[i].setText(array[i]);
                // Each button needs a unique id, because RadioGroup.check and the checked state
                // are handled by id.
                rb[i].setId(Glob.generateViewId());
                rg.addView(rb[i]);
                //Get index of checked item
                if(array[i].equals(checked))
                    checkedIndex = i;
                }
            //Check the radio button of the current value
            rg.check(rb[checkedIndex].getId());
            //Remember the text of the checked radio button on every change
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                // Scans every child rather than using checkedId, and stores the text of whichever
                // button is checked at that moment.
                public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                    //Look for the checked radio button
                    for(int i = 0 ; i < rg.getChildCount() ; i++)
                        {
                        RadioButton button = (RadioButton)rg.getChildAt(i);
                        if(button.isChecked())
                            checked = button.getText().toString();
                        }
                    }
                });
            mainLayout.addView(rg);
            // Reaching this point means the views are complete and onCreateDialog can wrap them in
            // an AlertDialog.
            return true;
            }
        else
            return false;
        }
    }
