/*
 * Holds a colour entry's chosen ARGB value apart from the drawable that shows it: setColor only
 * stores the int, while setBackColor repaints the kept GradientDrawable and invalidates the view.
 * setBack must run before setBackColor, because back starts out null.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * The colour swatch of a colour entry. It holds the chosen ARGB colour and the rounded drawable
 * that shows it. setText is not overridden: ColorDialog calls setText("") after setColor so that
 * the TextWatchers of the caller read the new colour.
 */
public class ColorView extends TextView {

    /**
     * Read back by getColor; changing it does not repaint the swatch, which needs setBackColor.
     */
    private int color;
    private GradientDrawable back;

    public ColorView(Context context) {
        super(context);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Keeps the swatch drawable. The caller also sets it as background.
     */
    public void setBack(GradientDrawable back) {
        this.back = back;
    }

    /**
     * Recolours the kept swatch drawable.
     */
    public void setBackColor(int backColor) {
        back.setColor(backColor);
        invalidate();
    }
}
