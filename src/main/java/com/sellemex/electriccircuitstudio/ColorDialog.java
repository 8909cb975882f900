/*
 * Lets the user edit the ARGB color of a ColorView with four sliders and a live preview, then
 * writes the chosen color back to that view when OK is pressed. setColorView has to be called
 * before the dialog is created, because onCreateDialog relies on setDialog, which reads the view's
 * current color. setDialog splits that color into the four channel fields, builds the sliders,
 * labels, preview and table, and attaches one listener to all four sliders. The listener keeps the
 * channel fields and the preview in step, and the OK handler reads those same fields. Without a
 * ColorView, the fragment dismisses itself and returns null.
 */
package com.sellemex.electriccircuitstudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ColorDialog extends DialogFragment {
    private Context context;
    private ColorView colorView;
    private TextView showColor;
    private SeekBar seekA, seekR,
            seekG, seekB;
    private LinearLayout mainLayout;
    private TextView labelA, labelR,
        labelG, labelB;
    private LinearLayout.LayoutParams params;
    private GradientDrawable background;
    /**
     * Channel values from 0 to 255, shared by setDialog, the slider listener and the OK handler;
     * they always hold the color that OK will apply.
     */
    private int Alpha, Red, Green, Blue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setDialog creates every view with this context, so it has to be set before setDialog
        // runs.
        context = getActivity();
        // setDialog returns false only when no ColorView was supplied.
        if (setDialog()) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(mainLayout);
            builder.setMessage(context.getResources().getString(R.string.Select_color))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Packs the four channel fields into one int and passes the same value
                            // to all three setters, e.g. Alpha 255, Red 18, Green 52, Blue 86
                            // gives 0xFF123456.
                            colorView.setBackColor(Color.argb(Alpha, Red, Green, Blue));
                            colorView.setTextColor(Color.argb(Alpha, Red, Green, Blue));
                            colorView.setColor(Color.argb(Alpha, Red, Green, Blue));
                            colorView.setText("");
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        // Cancel leaves colorView untouched, even if the sliders changed the
                        // channel fields.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });;
            // Create the AlertDialog object and return it
            return builder.create();
        } else {
            // Turning off showsDialog before dismissing keeps the fragment from treating the null
            // return below as a dialog to display.
            setShowsDialog(false);
            dismiss();
        }
        return null;
    }

    /**
     * Must be called before the fragment is shown; otherwise onCreateDialog finds null here and
     * closes the dialog.
     */
    public void setColorView(ColorView colorView) {
        this.colorView = colorView;
    }

    private boolean setDialog() {
        if (colorView == null) {
            return false;
        }
        int color = colorView.getColor();
        // Each shift moves one byte to the bottom, and & 0xff drops the sign bits that >> copies
        // in when alpha is 128 or more; 0x80FF4000 gives Alpha 128, Red 255, Green 64, Blue 0.
        Alpha = (color >> 24) & 0xff;
        Red = (color >> 16) & 0xff;
        Green = (color >> 8) & 0xff;
        Blue = color & 0xff;
        seekA = new SeekBar(context);
        seekR = new SeekBar(context);
        seekG = new SeekBar(context);
        seekB = new SeekBar(context);
        // A maximum of 255 matches the channel range, so slider progress equals the channel value
        // directly.
        seekA.setMax(255);
        seekA.setProgress(Alpha);
        seekR.setMax(255);
        seekR.setProgress(Red);
        seekG.setMax(255);
        seekG.setProgress(Green);
        seekB.setMax(255);
        seekB.setProgress(Blue);
        labelA = new TextView(context);
        labelA.setText(context.getResources().getString(R.string.Alpha));
        labelA.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        labelR = new TextView(context);
        labelR.setText(context.getResources().getString(R.string.Red));
        labelR.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        labelG = new TextView(context);
        labelG.setText(context.getResources().getString(R.string.Green));
        labelG.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        labelB = new TextView(context);
        labelB.setText(context.getResources().getString(R.string.Blue));
        labelB.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        showColor = new TextView(context);
        showColor.setGravity(Gravity.CENTER);
        showColor.setPadding(Glob.dp(12), Glob.dp(12), Glob.dp(12), Glob.dp(12));
        // %02x pads each channel to two hex digits, so the label always has eight digits, e.g.
        // "0x80ff4000".
        showColor.setText("0x" + String.format("%02x", Alpha) + String.format("%02x", Red)
                + String.format("%02x", Green) + String.format("%02x", Blue));
        showColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Inverted color keeps the hex text readable on the preview background
        showColor.setTextColor(Color.argb(255, 255 - Red, 255 - Green, 255 - Blue));
        // Kept in a field so the slider listener can recolor this same drawable instead of
        // building a new one on each change.
        background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(Glob.dp(5));
        background.setStroke(Glob.dp(2), Color.GRAY);
        showColor.setBackgroundDrawable(background);
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Reads all four sliders whichever one moved, which is why one listener can serve
                // every slider.
                Alpha = seekA.getProgress();
                Red = seekR.getProgress();
                Green = seekG.getProgress();
                Blue = seekB.getProgress();
                background.setColor(Color.argb(Alpha, Red, Green, Blue));
                showColor.setText("0x" + String.format("%02x", Alpha) + String.format("%02x", Red)
                        + String.format("%02x", Green) + String.format("%02x", Blue));
                // Red 200, Green 50, Blue 0 gives text color 55, 205, 255, always fully opaque
                // whatever the chosen alpha.
                showColor.setTextColor(Color.argb(255, 255 - Red, 255 - Green, 255 - Blue));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekA.setOnSeekBarChangeListener(seekListener);
        seekR.setOnSeekBarChangeListener(seekListener);
        seekG.setOnSeekBarChangeListener(seekListener);
        seekB.setOnSeekBarChangeListener(seekListener);
        // One margin object is shared by the outer layout, the preview and the table, so all three
        // get 10 dp margins on every side.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(Glob.dp(10), Glob.dp(10), Glob.dp(10), Glob.dp(10));
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(params);
        showColor.setLayoutParams(params);
        TableLayout.LayoutParams tParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // Adds vertical spacing between the slider rows.
        tParams.setMargins(Glob.dp(0), Glob.dp(10), Glob.dp(0), Glob.dp(10));
        TableRow.LayoutParams trParams01 = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // The right margin on the label column separates each label from its slider.
        trParams01.setMargins(Glob.dp(0), Glob.dp(0), Glob.dp(10), Glob.dp(0));
        TableRow.LayoutParams trParams02 = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableLayout table = new TableLayout(context);
        // Column 1 holds the sliders; stretching lets them fill the leftover width, and shrinking
        // lets them narrow on small screens.
        table.setColumnStretchable(1, true);
        table.setColumnShrinkable(1, true);
        table.setLayoutParams(params);
        // Rows are added top to bottom in the order alpha, red, green, blue.
        TableRow tRowA = new TableRow(context);
        tRowA.setLayoutParams(tParams);
        table.addView(tRowA);
        TableRow tRowR = new TableRow(context);
        tRowR.setLayoutParams(tParams);
        table.addView(tRowR);
        TableRow tRowG = new TableRow(context);
        tRowG.setLayoutParams(tParams);
        table.addView(tRowG);
        TableRow tRowB = new TableRow(context);
        tRowB.setLayoutParams(tParams);
        table.addView(tRowB);
        labelA.setLayoutParams(trParams01);
        tRowA.addView(labelA);
        seekA.setLayoutParams(trParams02);
        tRowA.addView(seekA);
        labelR.setLayoutParams(trParams01);
        tRowR.addView(labelR);
        seekR.setLayoutParams(trParams02);
        tRowR.addView(seekR);
        labelG.setLayoutParams(trParams01);
        tRowG.addView(labelG);
        seekG.setLayoutParams(trParams02);
        tRowG.addView(seekG);
        labelB.setLayoutParams(trParams01);
        tRowB.addView(labelB);
        seekB.setLayoutParams(trParams02);
        tRowB.addView(seekB);
        // The slider table sits above the color preview.
        mainLayout.addView(table);
        mainLayout.addView(showColor);

        // Reached only when colorView exists, so onCreateDialog goes on to build the AlertDialog.
        return true;
    }
}
