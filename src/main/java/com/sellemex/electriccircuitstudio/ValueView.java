/*
 * Extends TextView into a holder for a value's unit, its value string, a unit order, a parallel
 * set of ForTesting fields and a spinner-disable flag. It also keeps references to an inner
 * TextView, a label view and a RelativeLayout. Only getters and setters act on this state; nothing
 * here draws it or keeps the paired fields in step.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ValueView extends TextView{

    private TextView textView;
    private TextView labelView;
    private RelativeLayout mainLayout;
    private String unit, valueString;
    private int unitOrder;
    private double valueForTesting;
    private String valueStringForTesting;
    private int unitOrderForTesting;
    private boolean disableSpinner;
    /**
     * The inner TextView is made with the same context at construction. labelView and mainLayout
     * stay null until their setters run, so getLabelView and getMainLayout can return null.
     * Strings start empty and numbers start at zero.
     */
    public ValueView(Context context) {
        super(context);
        textView = new TextView(context);
        unit = "";
        valueString = "";
        unitOrder = 0;
        valueForTesting = 0;
        valueStringForTesting = "";
        unitOrderForTesting = 0;
        disableSpinner = false;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public String getValueString() {
        return valueString;
    }
    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
    public int getUnitOrder() {
        return unitOrder;
    }
    public void setUnitOrder(int unitOrder) {
        this.unitOrder = unitOrder;
    }
    public double getValueForTesting() {
        return valueForTesting;
    }
    public void setValueForTesting(double valueForTesting) {
        this.valueForTesting = valueForTesting;
    }
    public String getValueStringForTesting() {
        return valueStringForTesting;
    }
    public void setValueStringForTesting(String valueStringForTesting) {
        this.valueStringForTesting = valueStringForTesting;
    }
    public int getUnitOrderForTesting() {
        return unitOrderForTesting;
    }
    public void setUnitOrderForTesting(int unitOrderForTesting) {
        this.unitOrderForTesting = unitOrderForTesting;
    }
    /**
     * Only stores the flag; whatever reads getDisableSpinner decides what it means.
     */
    public void setDisableSpinner(boolean disableSpinner) {
        this.disableSpinner = disableSpinner;
    }
    public boolean getDisableSpinner() {
        return this.disableSpinner;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(RelativeLayout mainLayout) {
        this.mainLayout = mainLayout;
    }

    public TextView getTextView() {
        return textView;
    }
    public TextView getLabelView() {
        return labelView;
    }

    public void setLabelView(TextView labelView) {
        this.labelView = labelView;
    }
}
