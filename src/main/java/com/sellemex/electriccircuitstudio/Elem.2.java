package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One circuit element: its placement, pins, wire points, subelements and the drawing of pins and
 * indicators. Wires also own two node canvases, and "Advanced text" elements draw into a layout
 * instead of a plain view.
 */
public class Elem {
    private int pinCount;									// number of pins of the element
    private int[] pinPosX;             						// array with X positions of pins of the element
    private int[] pinPosY;									// array with Y positions of pins of the element
    private List<Sub> subelements;							// list of subelements of the element
    private Pos pos;										// position of the element
    private Pos draggedPoint;								// position of moved point of the element (first point of wires)
    private Pos nondraggedPoint;							// position of not moved point of the wire (second point of wires)
    private int rotation;									// the element rotation in degrees
    private boolean flip;									// is the element flipped horizontally?
    private int activeSub;									// number of active sub-element (if type of element is switch)
    private String activeSubText;							// name of active sub-element (if type of element is switch)
    private boolean selected;								// is the element selected?
    private int[] wp;										// array of wire points
    private int wCount;										// number of wires actually used in wp array
    private float delay;									// delay value of signal block
    private float delayDisplayed;							// delay value of signal block displayed on the screen
    private float frequency;								// frequency value of signal block
    private float frequencyDisplayed;						// frequency value of signal block displayed on the screen
    private float startTime;								// start time value of signal block
    private float startTimeDisplayed;						// start time value of signal block displayed on the screen
    private LibraryConstant customLibraryConstant;			// parameters of custom elements defined by user (read from the symbol sub-element)
    private HashMap<String, Double[]> sourcesParameters;	// parameters of internal sources
    private boolean valueChanged;							// is the value changed?
    private Pin[] pinArray;									// array of actual pins of the element displayed on the screen
    private Pin[] pinArrayStatic;							// array of pins of the element to be plotted on the screen (stays unchanged during node moving)
    private Pin[] hiddenPinArray;							// array of hidden pins of the element
    private Bitmap pictureBitmap;							// picture of the element
    private Paint paint;									// paint object for element drawing / editing
    private RelativeLayout mainCanvasWebView;				// canvas used for Advanced text elements

    private StringBuffer name;								// StringBuffer object with the name of the element
    private StringBuffer description;						// StringBuffer object with the description of the element
    private StringBuffer designation;						// StringBuffer object with the designation of the element
    private StringBuffer denotation;						// StringBuffer object with the denotation of the element

    private boolean hasRefdes;								// does the element have a reference designator?
    private boolean showLabels;								// show elements name, designation and value?
    private boolean temporaryDisplayLabels;					// are the labels temporarily displayed?
    private boolean restartEffects;							// restart effects?
    private boolean newEffects;								// new effects?
    private boolean startEffects;							// start effects?
    private float outputNumber;								// output value
    private View mainCanvas, mainCanvas2, mainCanvas3;
        /**
         * Plot all pins of the element.
         * @param canvas  Canvas object with the drawing area.
         * @param canvas_number  Number of canvas: 1 = main, 2 = start_node, 3 = end_node.
         */
        public void plotPins(Canvas canvas, int canvas_number) {
            float x, y;
            Pin pin;
            Sub sub;
            String s;

            sub = Glob.settings.getSubOfName("Main");

            // pins
            canvas.save();   // flip the element
            // This is paired with the restore after the loop, so the mirror never leaks into later
            // drawing on the same canvas.
            if (flip)  canvas.scale(-1,1);
            for (int i=0; i<pinCount; i++) {
                // On the main canvas, a wire with 2 or 3 wire points skips pin index 1, and its
                // node canvases (2 and 3) skip pin index 0, so each pin dot is drawn only once
                // across the three canvases.
                if (isWire() && canvas_number == 1 && (wCount == 2 || wCount == 3) && i == 1) continue;  // skip the second pin
                if ( isWire() && (canvas_number == 2 || canvas_number == 3) && i == 0) continue;  // skip the first pin on node canvases

                // those pins that follow stayed unchanged during node moving:
                pin = pinArrayStatic[i];
                x = pin.getRelPos().x;
                float xNum = pin.getNumRelPos().x;
                y = pin.getRelPos().y;
                float yNum = pin.getNumRelPos().y;
                // Because the canvas is mirrored, negating x makes each dot and number land at the
                // stored relative x itself.
                if (flip) { x = -x; xNum = -xNum; }
                // The paint state is set again for every pin because the pin-number branch below
                // switches the style to FILL and changes the color.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(6);  // used with .STROKE and .FILL_AND_STROKE styles
                paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                canvas.drawCircle(x, y, Glob.NODE_DOT_RADIUS, paint);

                // show pin numbers:
                if (sub.getShowPins() != null  &&  sub.getShowPins().toString().equals("yes")) {
                    // Pins are numbered from 1 (index 0 shows "1"). Locale.ROOT keeps plain ASCII
                    // digits whatever the device locale.
                    s = String.format(Locale.ROOT, "%d", i+1);
                    paint.setColor(Glob.canvas_text_color);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(40);
                    paint.setAntiAlias(true);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    Rect text_bounds = new Rect();
                    paint.getTextBounds(s, 0, s.length(), text_bounds);

                    canvas.save();
                    // This rotates back by the element's rotation around the number's own anchor,
                    // so the digits stay upright however the element is turned.
                    canvas.rotate(-rotation, xNum, yNum);  // to correct text orientation
                    // Adding half the text height centres the glyphs vertically on the anchor. For
                    // a bounds height of 30, the baseline is 15 below yNum.
                    canvas.drawText(s, xNum, yNum + (text_bounds.height() / 2.0f), paint);
                    canvas.restore();
                }

            }
            // This undoes the flip scale from the save above.
            canvas.restore();
        }


    /**
     * Plot indicators of the element to the Canvas object.
     * @param canvas  Canvas object to plot to.
     * @param canvas_number  Number of canvas: 1 = main, 2 = start_node, 3 = end_node.
     */
    public void plotIndicators(Canvas canvas, int canvas_number) {
        int[] ind;
        float abs_voltage, voltage;
        int tmp, step;

        // no indicators are drawn here for these elements:
        if (
                name.toString().equals("Crossover")  ||
                name.toString().equals("Custom diagonal")
        )  return;

        // Global switches hide every indicator, or only LED ones. A "Custom 2-pin 3" counts as an
        // LED only when its symbol value is "LED-small-sym".
        if (Glob.hideIndicators) return;
        if (Glob.hideLedIndicators  &&  name.toString().equals("LED diode")) return;
        if (Glob.hideLedIndicators  &&  name.toString().equals("Custom 2-pin 3")) {
            Sub sub = getSubOfType("symbol");
            if (sub != null  &&  sub.getValue() != null  &&  sub.getValue().toString().equals("LED-small-sym")) {
                return;
            }
        }

        float indicator_size = Glob.maxSize;

        // Only subelements that have a library constant and a visible indicator are drawn.
        // ind[0..3] are two points, and ind[4] is the stroke width.
        for (Sub sub: subelements) {
            LibraryConstant libraryConstant = sub.getLibraryConstant();
            if (libraryConstant == null) continue;
            if (!sub.getIndicatorVisibility()) continue;

            voltage = sub.getIndicatorValue();

            // select color
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(sub.getLabelColorNumber());

            ind = libraryConstant.getIndicator();
            if (sub.isVoltage()) {
                // The radius is |value| * Glob.maxSize, so the sign is dropped. A value of -0.5
                // with maxSize 40 gives radius 20.
                abs_voltage = Math.abs(voltage);
                paint.setStrokeWidth(ind[4]);
                if (isWire()) {
                    // A wire's voltage circle sits on its first wire point and is drawn only on
                    // the main canvas.
                    if (canvas_number == 1)
                        canvas.drawCircle(wp[0], wp[1], abs_voltage * indicator_size, paint);
                } else {
                    canvas.drawCircle(ind[0], ind[1], abs_voltage * indicator_size, paint);
                }
            }
            else if (sub.isCurrent()) // draw moving arrow(s)
            {
                boolean forward;
                // A negative current is drawn with its magnitude. tmp 3 and step -1 make the
                // animation run backwards, and forward=false points the arrows back.
                if (voltage < 0) {
                    voltage = Math.abs(voltage);
                    tmp = 3; step = -1; forward = false;
                } else {
                    tmp = 5; step = 1; forward = true;
                }

                // Each arrow occupies one step of a quarter grid spacing. With GRID_SPACING 40,
                // the offset is 10, and a segment of length 35 holds floor(3.5) = 3 steps.
                float offset = Glob.GRID_SPACING / 4.0f;
                float start_x, stop_x, start_y, stop_y;

                // get wire node:
                if (isWire()) {  // current through a wire
                    // select correct start and end points of the wire:
                    int wpIndex = (canvas_number-1)*2;

                    // Each canvas draws one wire segment. Canvas 1 uses wp[0..3], canvas 2 uses
                    // wp[2..5] and canvas 3 uses wp[4..7]. wp must therefore hold at least
                    // canvas_number*2+2 values.
                    start_x = wp[wpIndex+0]; start_y = wp[wpIndex+1];
                    stop_x = wp[wpIndex+2];  stop_y = wp[wpIndex+3];

                    // plot:
                    paint.setStrokeWidth(7);
                } else {  // current through element
                    start_x = ind[0]; start_y = ind[1];
                    stop_x = ind[2];  stop_y = ind[3];

                    // plot:
                    paint.setStrokeWidth(ind[4]);
                }

                // plot arrow(s):
                if (start_x == stop_x) {  // vertical arrow
                    // Only equal x values count as vertical. Every other segment is drawn as
                    // horizontal, so segments are assumed to be axis-aligned. For length -35 and
                    // offset 10, shift is -10.
                    float length = stop_y - start_y;
                    // offset is always positive, therefore the step gets the sign of the length:
                    float shift = Math.abs(length) * offset / length;
                    int j, counter;  // offset counter & number of visible arrows
                    // "Moving single" animates at most 4 steps, while the default mode animates
                    // the whole length. For a wire, both it and the static modes draw nothing on
                    // the node canvases.
                    if (Glob.currentIndicatorType.equals("Moving single")) {
                        j = Glob.indicatorTimer;
                        if (isWire() && canvas_number != 1) counter = 0;
                        else counter = Math.min(4, (int) Math.floor( Math.abs(length) / offset) );
                    }
                    else if (Glob.currentIndicatorType.equals("Static")) {
                        if (isWire() && canvas_number != 1) { counter = 0; }
                        else { counter = 1; }
                        j = 1;
                    }
                    else if (Glob.currentIndicatorType.equals("Static shifted")) {
                        // The shifted static arrow moves its start by min(offset, max(0, |length|
                        // - offset)) toward the end. With offset 10, lengths of 35, 15 and 8 shift
                        // by 10, 5 and 0.
                        if (isWire() && canvas_number != 1) {
                            counter = 0;
                        } else {
                            // static arrow (shifted):
                            start_y += Math.abs(length) / length * Math.min(offset, Math.max(0, Math.abs(length) - offset));
                            counter = 1;
                        }
                        j = 1;
                    }
                    else {
                        // In the default mode, node canvases draw too, so a wire shows arrows on
                        // all of its segments.
                        j = Glob.indicatorTimer;
                        counter = (int) Math.floor(Math.abs(length) / offset);
                    }
                    // plot:
                    for (int i = 0; i < counter; i++) {
                        // This draws every 4th step, and the pattern moves one step per timer
                        // tick. Going forward (tmp 5, step 1), j=1 draws i=0,4 and j=2 draws
                        // i=1,5. With j=1 in the static modes, i=0 is drawn in both directions. A
                        // negative multiple of 4 still leaves remainder 0, so the pattern holds as
                        // the timer grows.
                        if ((i+tmp - step*j) % 4 == 0) {
                            // The style codes are 1 simple arrow, 2 square, 3 triangle and 4
                            // second square. Any other value draws the default arrow. The last
                            // argument marks a vertical segment, and the size scales with the
                            // current's magnitude.
                            if (Glob.currentIndicators == 1) {
                                drawSimpleArrow(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else if (Glob.currentIndicators == 3) {
                                drawTriangle(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else if (Glob.currentIndicators == 2) {
                                drawSquare(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else if (Glob.currentIndicators == 4) {
                                drawSquare2(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else {
                                drawArrow(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            }
                        }
                    }
                } else {  // horizontal arrow
                    // This mirrors the vertical branch along x.
                    float length = stop_x - start_x;
                    // offset is always positive, therefore the step gets the sign of the length:
                    float shift = Math.abs(length) * offset / length;
                    int j, counter;  // offset counter & number of visible arrows
                    if (Glob.currentIndicatorType.equals("Moving single")) {
                        j = Glob.indicatorTimer;
                        if (isWire() && canvas_number != 1) counter = 0;
                        else counter = Math.min(4, (int) Math.floor(Math.abs(length) / offset));
                    }
                    else if (Glob.currentIndicatorType.equals("Static")) {
                        if (isWire() && canvas_number != 1) { counter = 0; }
                        else { counter = 1; }
                        j = 1;
                    }
                    else if (Glob.currentIndicatorType.equals("Static shifted")) {
                        if (isWire() && canvas_number != 1) {
                            counter = 0;
                        } else {
                            // static arrow (shifted):
                            start_x += Math.abs(length) / length * Math.min(offset, Math.max(0, Math.abs(length) - offset));
                            counter = 1;
                        }
                        j = 1;
                    }
                    else {
                        j = Glob.indicatorTimer;
                        counter = (int) Math.floor(Math.abs(length) / offset);
                    }
                    // plot:
                    for (int i = 0; i < counter; i++) {
                        if ((i+tmp - step*j) % 4 == 0) {
                            if (Glob.currentIndicators == 1) {
                                drawSimpleArrow(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else if (Glob.currentIndicators == 3) {
                                drawTriangle(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else if (Glob.currentIndicators == 2) {
                                drawSquare(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else if (Glob.currentIndicators == 4) {
                                drawSquare2(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else {
                                drawArrow(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            }
                        }
                    }
                }
            }
            else if (sub.isVdrop()) {
                // Both ends are pulled toward the midpoint by (1 - value). With ind x values 0 and
                // 100 and a value of 0.4, the line runs from 30 to 70. A value of 1 gives the full
                // length, and 0 collapses the line to the midpoint. tmp selects the arrow
                // direction from the sign.
                if (Glob.voltageDropIndicator.equals("Simple")) {
                    // voltage:
                    if (voltage < 0) { voltage = Math.abs(voltage); tmp = 0; }
                    else tmp = 1;
                    paint.setStrokeWidth(ind[4]);
                    drawLineArrow(canvas, paint,
                            ind[0] + (((float) ind[0] + ind[2]) / 2 - ind[0]) * (1 - voltage),
                            ind[1] + (((float) ind[1] + ind[3]) / 2 - ind[1]) * (1 - voltage),
                            ind[2] + (((float) ind[0] + ind[2]) / 2 - ind[2]) * (1 - voltage),
                            ind[3] + (((float) ind[1] + ind[3]) / 2 - ind[3]) * (1 - voltage),
                            tmp > 0);
                } else {
                    drawEnhancedLineArrow(canvas, paint, ind, voltage);
                }
            }
        }
    }

    /**
     * "Advanced text" elements use the layout instead of mainCanvas. Wires also move their two
     * node canvases, which are brought up after the main one so they end up above it.
     */
    public void bringCanvasesToFront() {
        if (getName().equals("Advanced text")) mainCanvasWebView.bringToFront();
        else mainCanvas.bringToFront();
        if (isWire()) { mainCanvas2.bringToFront(); mainCanvas3.bringToFront(); }
    }
    public void bringCanvasesToBack() {
        if (getName().equals("Advanced text")) Glob.sendViewToBack(mainCanvasWebView);
        else Glob.sendViewToBack(mainCanvas);
        if (isWire()) { Glob.sendViewToBack(mainCanvas2); Glob.sendViewToBack(mainCanvas3); }
    }
    public void hideCanvases() {
        if (getName().equals("Advanced text")) mainCanvasWebView.setVisibility(View.INVISIBLE);
        else mainCanvas.setVisibility(View.INVISIBLE);
        if (isWire()) { mainCanvas2.setVisibility(View.INVISIBLE); mainCanvas3.setVisibility(View.INVISIBLE); }
    }

//-----------------------------------------------------------------------------
// functions for accessing private Elem's values
//-----------------------------------------------------------------------------

    public List<Sub> getSubelements() { return subelements; }
    /**
     * These setters change the shared Pos objects in place.
     */
    public int getPosX() { return pos.x; }
    public int getPosY() { return pos.y; }
    public void setPosX(int x) { pos.x = x; }
    public void setPosY(int y) { pos.y = y; }
    public int getDraggedPointX() { return draggedPoint.x; }
    public int getDraggedPointY() { return draggedPoint.y; }
    public int getNondraggedPointX() { return nondraggedPoint.x; }
    public int getNondraggedPointY() { return nondraggedPoint.y; }
    public void setDraggedPointX(int x) { draggedPoint.x = x; }
    public void setDraggedPointY(int y) { draggedPoint.y = y; }
    public void setNondraggedPointX(int x) { nondraggedPoint.x = x; }
    public void setNondraggedPointY(int y) { nondraggedPoint.y = y; }
    public int getPinCount() { return pinCount; }
    public Pin[] getPinArray() { return pinArray; }
    public Pin[] getPinArrayStatic() { return pinArrayStatic; }
    public Pin[] getHiddenPinArray() { return hiddenPinArray; }
    public void setTemporaryDisplayLabels(boolean b) { temporaryDisplayLabels = b; }
    public boolean getTemporaryDisplayLabels() { return temporaryDisplayLabels; }
    /**
     * Only an index above the last one is redirected to pin 0 and logged. A negative index still
     * throws.
     */
    public int getPinPosX(int i) {
        if (i > pinPosX.length-1) {
            i = 0;   // avoids an ArrayIndexOutOfBoundsException
            Glob.circuit.writeLog("Elem", "Index of pinPosX array is out of the range in getPinPosX()");
        }
        return pinPosX[i];
    }
    public int getPinPosY(int i) {
        if (i > pinPosY.length-1) {
            i = 0;   // avoids an ArrayIndexOutOfBoundsException
            Glob.circuit.writeLog("Elem", "Index of pinPosY array is out of the range in getPinPosY()");
        }
        return pinPosY[i];
    }
    public String getName() { return name.toString(); }
    /**
     * The name is cleared and refilled in the same StringBuffer, so any holder of that buffer sees
     * the new text.
     */
    public void setName(String s) { name.delete(0, name.length()); name.append(s); }
    public String getDescription() { return description.toString(); }
    public void setDescription(String s) { description.delete(0, description.length()); description.append(s); }
    public String getDesignation() { return designation.toString(); }
    public void setDesignation(String s) { designation.delete(0, designation.length()); designation.append(s); }
    public String getDenotation() { return denotation.toString(); }
    public void setDenotation(String s) { denotation.delete(0, denotation.length()); denotation.append(s); }

    public int getRotation() { return rotation; }
    public void setRotation(int value) { rotation = value; }
    public boolean getFlip() { return flip; }
    public void setFlip(boolean f) { flip = f; }
    public int getActiveSub() { return activeSub; }
    public void setActiveSub(int value) { activeSub = value; }
    public String getActiveSubText() { return activeSubText; }
    public void setActiveSubText(String s) { activeSubText = s; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean s) { selected = s; }

    public boolean getHasRefdes() { return hasRefdes; }
    public boolean getShowLabels() { return showLabels; }
    public void setShowLabels(boolean s) { showLabels = s; }
    public int[] getWp() { return wp; }
    public int getWCount() { return wCount; }
    public Bitmap getPictureBitmap() { return pictureBitmap; }
    public void setPictureBitmap(Bitmap bitmap) { pictureBitmap = bitmap; }
    public float getDelay() { return delay; }
    public void setDelay(float value) { delay = value; }
    public float getDelayDisplayed() { return delayDisplayed; }
    public void setDelayDisplayed(float value) { delayDisplayed = value; }
    public float getFrequency() { return frequency; }
    public void setFrequency(float value) { frequency = value; }
    public float getFrequencyDisplayed() { return frequencyDisplayed; }
    public void setFrequencyDisplayed(float value) { frequencyDisplayed = value; }
    public float getStartTime() { return startTime; }
    public void setStartTime(float value) { startTime = value; }
    public float getStartTimeDisplayed() { return startTimeDisplayed; }
    public void setStartTimeDisplayed(float  value) { startTimeDisplayed = value; }
    public boolean getRestartEffects() { return restartEffects; }
    public void setRestartEffects(boolean value) { restartEffects = value; }
    public boolean getNewEffects() { return newEffects; }
    public void setNewEffects(boolean value) { newEffects = value; }
    public float getOutputNumber() { return outputNumber; }
    public void setOutputNumber(float value) { outputNumber = value; }
    public boolean getStartEffects() { return startEffects; }
    public void setStartEffects(boolean value) { startEffects = value; }
    public void setSourcesParameters(HashMap<String, Double[]> hashMap) { sourcesParameters = hashMap; }
    public HashMap<String, Double[]> getSourcesParameters() { return sourcesParameters; }
    public void setValueChanged(boolean b) { valueChanged = b; }
    public boolean getValueChanged() { return valueChanged; }
    public View getMainCanvas() {
        if (getName().equals("Advanced text")) return mainCanvasWebView;
        return mainCanvas;
    }


//-----------------------------------------------------------------------------
// getSubOfName, getSubOfType, setCustomLibraryConstant
//-----------------------------------------------------------------------------

    public Sub getSubOfName(String nameKey) {
        Sub subelement;

        // The first subelement with a matching name wins, and null means no match.
        for (Sub tmpSub: subelements) {
            subelement = tmpSub;
            if (subelement.getName() != null  &&  subelement.getName().toString().equals(nameKey)) {
                return subelement;
            }
        }
        return null;
    }

    public Sub getSubOfType(String typeKey) {
        Sub subelement;

        // While a switch position is active, a lookup of type "Main" returns the subelement named
        // "switched-N" instead of searching by type. For example, activeSub 2 looks up
        // "switched-2", and the result is null if no such subelement exists.
        if (activeSub > 0  &&  typeKey != null  &&  typeKey.equals("Main")) {
            return getSubOfName(String.format(Locale.ROOT, "switched-%d", activeSub));
        }

        for (Sub tmpSub: subelements) {
            subelement = tmpSub;
            if (subelement.getType() != null  &&  subelement.getType().toString().equals(typeKey)) {
                return subelement;
            }
        }
        return null;
    }

    /**
     * Set parameters of custom elements defined by user (read from the symbol sub).
     */
    public void setCustomLibraryConstant() {
        Sub sub;

        LibraryConstant librarycustomLibraryConstant = new LibraryConstant();

        // Only "Custom element" elements are parsed. For all others, customLibraryConstant is left
        // untouched.
        if (getName().equals("Custom element")) {

            String[] elementsArray;
            String[] customArray;
            String key, value;

            sub = getSubOfType("symbol");
            // The symbol value is a list of "key~value" entries separated by "|". The bar is
            // escaped because split takes a regex.
            elementsArray = sub.getValue().toString().split("\\|");
            if (elementsArray != null  &&  elementsArray.length >= 1)
            {   // set customLibraryConstant for each entry:
                for (int i=0; i<elementsArray.length; i++)
                {   // reads the entry string ("key~value"):
                    customArray = elementsArray[i].split("\\~");
                    if (customArray == null) return;
                    // An entry with more than one "~" aborts the whole parse before the assignment
                    // below, so the previous customLibraryConstant stays in place. Because split
                    // drops trailing empty parts, "anchor~" yields a single part.
                    if (customArray.length != 2  &&  customArray.length != 1) return;
                    key = customArray[0].trim();
                    // for entries like "anchor" there may be no "value" - empty:
                    if (customArray.length == 1) { value = ""; }
                    else { value = customArray[1].trim(); }
                    // Unknown or empty keys are skipped without error.
                    switch (key) {
                        case "name":      librarycustomLibraryConstant.setName(value);           break;
                        case "pin":       librarycustomLibraryConstant.setPin(value);            break;
                        case "wire":      librarycustomLibraryConstant.setWire(value);           break;
                        case "anchor":    librarycustomLibraryConstant.setAnchor(value);         break;
                        case "indicator": librarycustomLibraryConstant.setIndicator(value);   break;
                        case "position":  librarycustomLibraryConstant.setPosition(value);     break;
                        case "rotation":  librarycustomLibraryConstant.setRotation(value);     break;
                        case "line":      librarycustomLibraryConstant.setLine(value);           break;
                        case "circle":    librarycustomLibraryConstant.setCircle(value);       break;
                        case "arc":       librarycustomLibraryConstant.setArc(value);             break;
                        case "textbox":   librarycustomLibraryConstant.setTextbox(value);     break;
                        case "picture":   librarycustomLibraryConstant.setPicture(value);     break;
                    }
                }
                // This is assigned only after every entry has parsed, so a partly filled constant
                // is never stored.
                customLibraryConstant = librarycustomLibraryConstant;
            }
        }
    }

	}
