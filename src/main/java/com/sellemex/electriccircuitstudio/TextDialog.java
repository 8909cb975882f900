/*
 * Edit dialog for a ValueView, with three modes chosen by the view's unit string: "text" for free
 * text, "-1" for a plain number, and any other unit for a number plus a unit spinner. createDialog
 * builds an EditText and a Spinner inside a RelativeLayout and fills them from the ValueView.
 * onCreateDialog wraps them in an AlertDialog whose OK handler writes changed input back to the
 * ValueView, showing a toast and changing nothing when the input is not a number. The caller must
 * set the value view, title and line count before the dialog is created; without a value view the
 * fragment dismisses itself.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class TextDialog extends DialogFragment
    {
    //**********************************************
    //**********************************************
    private AlertDialog.Builder builder;
    private EditText entry;
    private Spinner spinner;
    private Context context;
    private RelativeLayout mainLayout;
    private String title;
    /**
     * Holds the number computed by the last accepted OK press.
     */
    private double number;
    private ValueView valueView;
    /**
     * Line count of the entry field; in text mode 1 gives a single line with a 200-character
     * limit, and any other count gives a multi-line field.
     */
    private int lines;
    //**********************************************
    //**********************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        // Views in createDialog are built with this context, so it must be set first.
        context = getActivity();
        if(createDialog())
            {
            builder = new AlertDialog.Builder(getActivity());
            //Set the main layout as content view
            builder.setView(mainLayout);
            builder.setTitle(title)
                   .setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener()
                       {
                       public void onClick(DialogInterface dialog, int id)
                           {
                           //In TextMode save text string
                           if(valueView.getUnit().equals("text"))
                               {
                               // The view is only written when the text differs, so pressing OK
                               // without an edit leaves the ValueView untouched.
                               if(!valueView.getText().equals(entry.getText().toString()))
                                   {
                                   valueView.setValueStringForTesting(entry.getText().toString());
                                   valueView.getTextView().setText(entry.getText().toString());
                                   }
                               }
                           //In NumberMode save number string
                           else if(valueView.getUnit().equals("-1"))
                               {
                               if(!valueView.getText().equals(entry.getText().toString()))
                                   {
                                   // Non-numeric input only shows a toast; the ValueView keeps its
                                   // old number and text.
                                   if(Glob.isFloat(entry.getText().toString()))
                                       {
                                       // Parsed as a float and widened to double, so precision is
                                       // limited to float.
                                       number = Float.parseFloat(entry.getText().toString());
                                       valueView.setValueForTesting(number);
                                       valueView.setValueStringForTesting(entry.getText().toString());
                                       valueView.getTextView().setText(entry.getText().toString());
                                       }
                                   else
                                       Toast.makeText(context, context.getResources().getString(R.string.Error_not_a_valid_number), Toast.LENGTH_SHORT).show();
                                   }
                               }
                           //In Unit Mode save units, their order and the valueString
                           else
                               {
                               // Counts as a change when either the number string or the spinner
                               // position differs from what the ValueView holds.
                               if(!valueView.getValueString().equals(entry.getText().toString()) || spinner.getSelectedItemPosition() != valueView.getUnitOrder())
                                   {
                                   if(Glob.isFloat(entry.getText().toString()))
                                       {
                                       // Spinner position i scales the entry by 10^(3i-15). For
                                       // example, entry "4.7" at position 4 gives 1e-15 * 1e12 *
                                       // 4.7 = 0.0047, and position 5 leaves the number unscaled.
                                       number = Math.pow(10, -15) * Math.pow(10, spinner.getSelectedItemPosition()*3) * (double) Float.parseFloat(entry.getText().toString());
                                       valueView.setValueForTesting(number);
                                       valueView.setValueStringForTesting(entry.getText().toString());
                                       valueView.setUnitOrderForTesting(spinner.getSelectedItemPosition());
                                       // The text view gets only the number string; the unit is
                                       // kept separately as the unit order.
                                       valueView.getTextView().setText(entry.getText().toString());
                                       }
                                   else
                                       Toast.makeText(context, context.getResources().getString(R.string.Error_not_a_valid_number), Toast.LENGTH_SHORT).show();
                                   }
                               }
                           }
                       });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int id)
                    {
                    // Cancel writes nothing back; the AlertDialog closes itself.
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
    public void setLines(int l)
        {
        lines = l;
        }
    //**********************************************
    //**********************************************
    public void setTitle(String t)
        {
        title = t;
        }
    //**********************************************
    //**********************************************
    public void setValueView(ValueView vV)
        {
        valueView = vV;
        }
    //**********************************************
    //**********************************************
    private boolean createDialog()
        {
        // Every mode reads its unit and text from the value view, so nothing can be built without
        // one.
        if(valueView == null)
            return false;
        // The spinner is created first so its id exists for the entry's LEFT_OF rule.
        spinner = new Spinner(context);
        spinner.setId(Glob.generateViewId());
        //Create the entry field
        entry = new EditText(context);
        entry.setId(Glob.generateViewId());
        entry.setPadding(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.LEFT_OF, spinner.getId());
        p.addRule(RelativeLayout.ALIGN_BOTTOM);
        p.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        entry.setLayoutParams(p);
        entry.setHorizontallyScrolling(true);
        //Set the layout of the spinner
        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        p2.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.RIGHT_OF, entry.getId());
        p2.addRule(RelativeLayout.ALIGN_BOTTOM);
        spinner.setLayoutParams(p2);
        //Create the mainLayout
        mainLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(p3);
        mainLayout.addView(entry);
        mainLayout.addView(spinner);

        //In NumberMode set the number
        if(valueView.getUnit().equals("-1"))
            {
            // Numeric keyboard that also allows a decimal point and a minus sign.
            entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            entry.setLines(lines);
            entry.setText(valueView.getText());
            // Caps input at 38 characters.
            entry.setFilters(new InputFilter[] { new InputFilter.LengthFilter(38) });
            }
        //In TextMode set the text
        else if(valueView.getUnit().equals("text"))
            {
            if(lines == 1)
                {
                entry.setInputType(InputType.TYPE_CLASS_TEXT);
                entry.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
                }
            else
                {
                entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                // Horizontal scrolling is turned off here so the multi-line text wraps instead.
                entry.setHorizontallyScrolling(false);
                }
            entry.setLines(lines);
            // Setting both lines and max lines fixes the field at exactly that many rows.
            entry.setMaxLines(lines);
            entry.setGravity(Gravity.TOP | Gravity.LEFT);
            entry.setText(valueView.getText());
            }
        //In Unit Mode set the value string and the unit spinner
        else
            {
            entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            entry.setLines(lines);
            //Set the number
            entry.setText(valueView.getValueString());
            entry.setFilters(new InputFilter[] { new InputFilter.LengthFilter(38) });
            //Get unit from the valueView and get the correct SIUnits array
            String[] tempUnits = Glob.getUnitArrayFromUnit(valueView.getUnit());
            //Create list of units from their HTML strings
            List<Spanned> list = new ArrayList<Spanned>();
            for(int i = 0 ; i < tempUnits.length ; i++)
                list.add(Html.fromHtml(tempUnits[i]));
            //Set up the adapter of the spinner
            ArrayAdapter<?> adapter = new ArrayAdapter<Spanned>(context, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The spinner position is the unit order, the same index the OK handler uses as the
            // exponent step.
            spinner.setSelection(valueView.getUnitOrder());
            //Disable spinner if requested by the valueView
            if(valueView.getDisableSpinner())
                spinner.setEnabled(false);
            else
                spinner.setEnabled(true);
            //Adjust widths of spinner
            ViewGroup.LayoutParams params = spinner.getLayoutParams();
            // Replaces the width 0 from the earlier layout params so the unit spinner becomes
            // visible.
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            spinner.setLayoutParams(params);
            }
        return true;
        }
    //**********************************************
    //**********************************************
    }
