/*
 * Drawable that draws one text string at a set point with its own Paint. The constructor sets up
 * blue, anti-aliased, 25-pixel filled text, center-aligned at (0, 0). Setters change the text,
 * position, alignment and typeface, and draw passes these to Canvas.drawText. Alpha and color
 * filter go to the paint, and the opacity is always reported as translucent.
 */
package com.sellemex.electriccircuitstudio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable
    {
    //**********************************************
    //**********************************************
    private static final String TAG = "TextDrawable";
    //**********************************************
    //**********************************************
    private Paint paint;
    //**********************************************
    //**********************************************
    private float xText;
    /**
     * Baseline y of the text, as used by drawText.
     */
    private float yText;
    /**
     * The buffer is reused: setText clears and refills it instead of replacing it.
     */
    private StringBuffer text;
    /**
     * Stays null until setAlign is called, even though the paint starts center-aligned.
     */
    private Paint.Align align;
    //**********************************************
    //**********************************************
    public TextDrawable()
        {
        text = new StringBuffer();
        // Anti-aliasing plus subpixel and linear text flags give smooth text when it is drawn at
        // fractional positions.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.BLUE);
        // Paint text size is in pixels.
        paint.setTextSize(25.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        xText = 0.0f;
        yText = 0.0f;
        }
		//**********************************************
		//**********************************************
        public Paint getPaint()
            {
            return(paint);
            }
		//**********************************************
		//**********************************************
        public void setFont(String font)
            {
            // font must not be null, since equals is called on it; each accepted name pairs one of
            // three families with one of four styles.
            if(font.equals("Sans Normal"))
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			else if(font.equals("Serif Normal"))
                paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            else if(font.equals("Monospace Normal"))
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            else if(font.equals("Sans Bold"))
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            else if(font.equals("Serif Bold"))
                paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            else if(font.equals("Monospace Bold"))
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            else if(font.equals("Sans Italic"))
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
            else if(font.equals("Serif Italic"))
                paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
            else if(font.equals("Monospace Italic"))
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
            else if(font.equals("Sans Bold Italic"))
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
            else if(font.equals("Serif Bold Italic"))
                paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
            else if(font.equals("Monospace Bold Italic"))
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC));
            else
                {
                // Any unknown font name falls back to normal sans serif and is logged.
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                Glob.circuit.writeLog(TAG, "Wrong font of text item");
                }
            }
		//**********************************************
		//**********************************************
        public String getText()
            {
            // Returns a new String, so the caller cannot change the stored text through it.
            return(text.toString());
            }
        public void setText(String txt)
            {
            text.delete(0, text.length());
            text.append(txt);
            }
		//**********************************************
		//**********************************************
        public float getX()
            {
            return(xText);
            }
        public void setX(float x)
        {
        // With center alignment, x is the middle of the text; with left or right alignment it is
        // that edge.
        xText = x;
        }
		//**********************************************
		//**********************************************
        public float getY()
            {
            return(yText);
            }
        public void setY(float y)
        {
        yText = y;
        }
		//**********************************************
		//**********************************************
        public Paint.Align getAlign()
            {
            return(align);
            }
        public void setAlign(Paint.Align a)
            {
            align = a;
            // Alignment is also set on the paint, because draw uses only the paint's alignment.
            paint.setTextAlign(align);
            }
		//**********************************************
		//**********************************************
        public void draw(Canvas canvas)
            {
            // Draws the whole buffer at (xText, yText) using the current paint settings.
            canvas.drawText(text.toString(), xText, yText, paint);
            }
		//**********************************************
		//**********************************************
        public void setAlpha(int alpha) 
            {
            // Alpha runs from 0 to 255 and is applied through the paint.
            paint.setAlpha(alpha);
            }
		//**********************************************
		//**********************************************
        public void setColorFilter(ColorFilter cf)
            {
            paint.setColorFilter(cf);
            }
		//**********************************************
		//**********************************************
        public int getOpacity() 
            {
            // Reports TRANSLUCENT regardless of alpha or color.
            return(PixelFormat.TRANSLUCENT);
            }
		//**********************************************
		//**********************************************
    }
