package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A circuit element whose state is cached between drawing calls so that simulation results can be
 * shown as visual effects: LED and lamp glow, logic levels, meter readings, relay contacts and the
 * switch button.
 */
public class Elem {

    private boolean restartEffects;         // contains information whether the effects need to be restarted
    private int outputValuesCounter;        // counter for outputValues array
    private float outputNumber;             // temporary variable for a voltage/current value to store the result and display it for some time
    private float[] outputValues;           // temporary array for some voltage/current values to store the result and display it for some time (for example a measured mean value from many values)
    private float[] outputArray;            // temporary array for voltage values
    private String outputString;            // temporary value for a text to store the result and display it for some time
    private int rotation;                   // element's rotation
    private boolean flip;                   // element's flip state
    private StringBuffer name;              // name of the element type
    private RectF arcRect;                  // rectangle reused for drawing arcs
    private Paint paintBitmap;              // used for painting an element: for drawing a bitmap
    private Paint paint;                    // used for painting an element: for drawing lines and arcs
    private Paint paintEffects;             // used for painting an element: for painting effects of an element
    private Bitmap pictureBitmap;           // picture drawn in the 'showEffects' method
    private int[][] relBounds;              // rectangle bounds relative to the element

    /**
     * All drawing is done in element-local coordinates with the origin at the element's centre.
     * Each element type has its own branch, and only the first name that matches is handled.
     */
    public boolean showEffects(Canvas canvas) {        // shows effects for specified elements; returns true only for elements with showEffects graphics drawing
        // The "Main" sub of the global settings supplies the analysis type and the IEC-symbol
        // choice used below.
        Sub subMain = Glob.settings.getSubOfName("Main");
        if (subMain.getAnalysis() != null) {
            String analysStr = subMain.getAnalysis().toString();
            // In AC analysis only the switched source and the 7-segment display get past this
            // point. All other elements report false.
            if (analysStr.equals("AC") && !getName().equals("Switched source") && !getName().equals("7-segment display")) {
                return false;   // no effects in ac-analysis
            }
        }
        setStartEffects(true);
        boolean redraw = false;
        // The do-while(false) block lets each element branch leave early with break and still
        // reach the flag reset after the loop. A return inside a branch skips that reset, so the
        // new-effects and start-effects flags stay as they were.
        do {
            if (Glob.ledEffects && name.toString().equals("LED diode")) {
                Sub csdot = getSubOfName("pin-1-D-I");      // subcircuit current dot
                // A restart only clears the cached current and the dot's value and draws nothing.
                // The flag is consumed, so the next call reads fresh values.
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    restartEffects = false;
                    break;
                }
                if (csdot == null) {
                    break;
                }
                // Values are read only when the new-effects flag is set. On other calls the cached
                // outputNumber and outputString from an earlier call are redrawn, which keeps the
                // glow or reading on screen between updates.
                if (getNewEffects()) {
                    if (Glob.automaticLighting) {
                        outputNumber = 0f;
                        if (Glob.pdataOut != null) {
                            if (Glob.pdataOut.varNames != null) {
                                if (Glob.pdataOut.varCount > 0) {
                                    final int varCount = Glob.pdataOut.varCount;
                                    // The LED current is the branch variable named after the Vdc
                                    // number of the dot's pin. getPin1Number() is 1-based, hence
                                    // the - 1.
                                    final String vpName = String.format(Locale.ROOT, "vpterm9%d#branch", csdot.getElem().getPinArray()[csdot.getPin1Number() - 1].getVdcNr());
                                    for (int q = 0; q < varCount; q++) {
                                        if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                            continue;
                                        }
                                        // Only the last sample of the matching vector is used,
                                        // which is the most recent simulated value.
                                        outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // A dot counts as active only when its plot colour number is between 1 and
                        // 19. Outside that range the LED is treated as carrying no current.
                        if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                            outputNumber = csdot.getOutValue();
                        } else {
                            outputNumber = 0f;
                        }
                    }
                    setNewEffects(false);
                }
                // Zero current draws nothing. This also covers the case where no matching variable
                // was found, because outputNumber was reset to 0 before the search.
                if (outputNumber == 0f) {
                    break;
                }

                float cx = 0f;
                float cy = 0f;
                float circle_r = 120f;
                int color;
                Sub cscp = getSubOfName("Picture");     // custom symbol color
                if (Glob.automaticLighting) {       // automatic
                    if (cscp != null && cscp.getValue() != null) {
                        // In automatic mode the colour comes from the "Picture" value when it is
                        // not "Default" and parses as a colour. Otherwise it is red.
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                } else {
                    if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                        // In manual mode the plotted dot's label colour is the base colour, and a
                        // valid "Picture" colour overrides it.
                        color = csdot.getLabelColorNumber();
                        if (cscp != null && cscp.getValue() != null) {
                            if (!cscp.getValue().toString().equals("Default")) {
                                if (Glob.isColor(cscp.getValue().toString())) {
                                    color = Color.parseColor(cscp.getValue().toString());
                                }
                            }
                        }
                    } else {
                        color = Color.RED;
                    }
                }
                float color_alpha = Color.alpha(color);
                boolean draw = false;
                // ledMaxCurrent is clamped to the range 1e-17 to 1e17 before it is used as a
                // divisor, so the alpha scaling below never divides by zero. The clamped value is
                // written back into the global.
                Glob.ledMaxCurrent = Math.max(Glob.ledMaxCurrent, 1e-17f);
                Glob.ledMaxCurrent = Math.min(Glob.ledMaxCurrent, 1e17f);
                if (Math.abs(outputNumber) > 0f && Math.abs(outputNumber) <= Glob.ledMaxCurrent) {
                    draw = true;
                    // Alpha grows linearly with current up to the maximum. For example, alpha 255
                    // with 10 mA against a 20 mA maximum gives 127.5, which is floored to 127.
                    color_alpha = color_alpha * Math.abs(outputNumber) / Glob.ledMaxCurrent;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent &&
                        (Glob.ledDisableBreak || Math.abs(outputNumber) <= Glob.ledMaxCurrent * 2.5)) {
                    // From the maximum up to 2.5 times the maximum, or at any level above the
                    // maximum when ledDisableBreak is set, the full colour alpha is kept at radius
                    // 120.
                    draw = true;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent * 2.5) {
                    // Past 2.5 times the maximum, and only when ledDisableBreak is off, a small
                    // 30-unit circle is drawn at alpha 250.
                    draw = true;
                    circle_r = 30f;
                    color_alpha = 250f;
                }
                if (draw) {
                    int c = Color.argb((int) Math.floor(color_alpha), Color.red(color), Color.green(color), Color.blue(color));
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(c);
                    paintEffects.setStrokeWidth(2f);
                    // The colour stays solid out to 40 % of the radius and then fades to fully
                    // transparent (colour 0) at the rim. The circle is drawn with the same radius,
                    // so the MIRROR tile mode never shows.
                    final float[] positions = {0f, 0.4f, 1f};
                    final int[] colors = {c, c, 0};
                    paintEffects.setShader(new RadialGradient(cx, cy, circle_r, colors, positions, Shader.TileMode.MIRROR));
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                }
            } else if (Glob.ledEffects && name.toString().equals("Custom 2-pin 3")) {
                Sub cs1 = getSubOfType("symbol");   // custom symbol
                if (cs1 == null) {
                    return false;
                }
                // Only the small LED custom symbol gets the glow. Any other symbol, or none,
                // returns false straight away.
                String cssc = cs1.getValue().toString();        // custom symbol name
                if (cssc != null) {
                    if (!cssc.equals("LED-small-sym")) {
                        return false;
                    }
                } else {
                    return false;
                }
                Sub csdot = getSubOfName("pin-1-custom23-I");   // subcircuit current dot
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    restartEffects = false;
                    break;
                }
                if (csdot == null) {
                    break;
                }
                if (getNewEffects()) {
                    if (Glob.automaticLighting) {
                        outputNumber = 0f;
                        if (Glob.pdataOut != null) {
                            final int varCount = Glob.pdataOut.varCount;
                            final String vpName = String.format(Locale.ROOT, "vpterm9%d#branch", csdot.getElem().getPinArray()[csdot.getPin1Number() - 1].getVdcNr());
                            for (int q = 0; q < varCount; q++) {
                                if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                    continue;
                                }
                                outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                break;
                            }
                        }
                    } else {
                        if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                            outputNumber = csdot.getOutValue();
                        } else {
                            outputNumber = 0f;
                        }
                    }
                    setNewEffects(false);
                }
                if (outputNumber == 0f) {
                    break;
                }

                float cx = 0f;
                float cy = 0f;
                float circle_r = 120f;
                int color;
                // This custom symbol takes its colour from the "Color" entry rather than
                // "Picture".
                Sub cscp = getSubOfName("Color");       // custom symbol color
                if (Glob.automaticLighting) {       // automatic
                    if (cscp != null && cscp.getValue() != null) {
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                } else {
                    if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                        color = csdot.getLabelColorNumber();
                        if (cscp != null && cscp.getValue() != null) {
                            if (!cscp.getValue().toString().equals("Default")) {
                                if (Glob.isColor(cscp.getValue().toString())) {
                                    color = Color.parseColor(cscp.getValue().toString());
                                }
                            }
                        }
                    } else {
                        color = Color.RED;
                    }
                }
                float color_alpha = Color.alpha(color);
                boolean draw = false;
                Glob.ledMaxCurrent = Math.max(Glob.ledMaxCurrent, 1e-17f);
                Glob.ledMaxCurrent = Math.min(Glob.ledMaxCurrent, 1e17f);
                if (Math.abs(outputNumber) > 0f && Math.abs(outputNumber) <= Glob.ledMaxCurrent) {
                    draw = true;
                    color_alpha = color_alpha * Math.abs(outputNumber) / Glob.ledMaxCurrent;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent &&
                        (Glob.ledDisableBreak || Math.abs(outputNumber) <= Glob.ledMaxCurrent * 2.5)) {
                    draw = true;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent * 2.5) {
                    draw = true;
                    circle_r = 30f;
                    color_alpha = 250f;
                }
                if (draw) {
                    int c = Color.argb((int) Math.floor(color_alpha), Color.red(color), Color.green(color), Color.blue(color));
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(c);
                    paintEffects.setStrokeWidth(2f);
                    final float[] positions = {0f, 0.4f, 1f};
                    final int[] colors = {c, c, 0};
                    paintEffects.setShader(new RadialGradient(cx, cy, circle_r, colors, positions, Shader.TileMode.MIRROR));
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                }
            } else if (Glob.lampEffects && name.toString().equals("Lamp")) {
                Sub csdot = getSubOfName("pin-1-V-I");      // subcircuit current dot
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    restartEffects = false;
                    break;
                }
                if (csdot == null) {
                    break;
                }
                if (getNewEffects()) {
                    if (Glob.automaticLighting) {
                        outputNumber = 0f;
                        if (Glob.pdataOut != null) {
                            final int varCount = Glob.pdataOut.varCount;
                            final String vpName = String.format(Locale.ROOT, "vpterm9%d#branch", csdot.getElem().getPinArray()[csdot.getPin1Number() - 1].getVdcNr());
                            for (int q = 0; q < varCount; q++) {
                                if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                    continue;
                                }
                                outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                break;
                            }
                        }
                    } else {
                        if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                            outputNumber = csdot.getOutValue();
                        } else {
                            outputNumber = 0f;
                        }
                    }
                    setNewEffects(false);
                }
                if (outputNumber == 0f) {
                    break;
                }

                // The rated voltage and resistance are read from the element the dot belongs to.
                // Both need a value and a unit, or no effect is drawn.
                Sub cscp = csdot.getElem().getSubOfName("Voltage");   // calculating current from the voltage and resistance
                if (cscp != null) {
                    if (cscp.getValue() == null || cscp.getUnit() == null) {
                        return false;
                    }
                } else {
                    return false;
                }
                // Scales the entered number by its unit order. Order 5 gives 10^0, so the value is
                // used unchanged, and each step up or down is a factor of 1000. For example, order
                // 4 with "12" gives 0.012.
                double Value = Math.pow(10, Glob.getUnitOrderFromUnit(cscp.getUnit().toString()) * 3 - 15) * Glob.atof(cscp.getValue().toString());

                cscp = csdot.getElem().getSubOfName("Resistance");
                if (cscp != null) {
                    if (cscp.getValue() == null || cscp.getUnit() == null) {
                        return false;
                    }
                } else {
                    return false;
                }
                double Rlarge = Math.pow(10, Glob.getUnitOrderFromUnit(cscp.getUnit().toString()) * 3 - 15) * Glob.atof(cscp.getValue().toString());

                // A zero voltage or resistance gives no usable rated current, so nothing is drawn
                // and the method returns false.
                if (Value == 0 || Rlarge == 0) {
                    return false;
                }

                // This is the measured current as a fraction of the rated current V/R. For
                // example, 12 V and 24 Ω give a rated 0.5 A, so a measured 0.25 A gives 0.5 and
                // the glow is drawn at half its alpha.
                double current = outputNumber / (Value/Rlarge);

                int color;                              // simulating brightness with alpha color channel
                cscp = getSubOfName("Picture");   // custom symbol color
                if (Glob.automaticLighting) {
                    if (cscp != null) {
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                } else {
                    if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                        color = csdot.getLabelColorNumber();
                        if (cscp != null) {
                            if (!cscp.getValue().toString().equals("Default")) {
                                if (Glob.isColor(cscp.getValue().toString())) {
                                    color = Color.parseColor(cscp.getValue().toString());
                                }
                            }
                        }
                    } else {
                        color = Color.RED;
                    }
                }
                float color_alpha = Color.alpha(color);
                boolean draw = false;
                // Below a fraction of 1 the alpha is scaled by that fraction. At 0.999 and above
                // the full colour alpha is used, and a negative current is treated by its
                // magnitude.
                if (Math.abs(current) > 0 && Math.abs(current) < 1) {
                    draw = true;
                    color_alpha = color_alpha * Math.abs((float) current);
                } else if (Math.abs(current) > 0.999) {
                    draw = true;
                }
                if (draw) {         // draw an effect
                    int c = Color.argb((int) Math.floor(color_alpha), Color.red(color), Color.green(color), Color.blue(color));
                    float cx = 0f;
                    float cy = 0f;
                    float circle_r = 180f;

                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(c);
                    paintEffects.setStrokeWidth(2f);
                    // The lamp glow is larger than the LED's (radius 180) and stays solid out to
                    // 52 % of the radius before fading.
                    final float[] positions = {0f, 0.52f, 1f};
                    final int[] colors = {c, c, 0};
                    paintEffects.setShader(new RadialGradient(cx, cy, circle_r, colors, positions, Shader.TileMode.MIRROR));
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                }
            } else if (getName().equals("7-segment display")) {
                // The display is also skipped in AC analysis, so returning here leaves the flags
                // as they are.
                if (subMain.getAnalysis() != null) {
                    if (subMain.getAnalysis().toString().equals("AC")) {
                        return false;
                    }
                }
                Sub csdot1 = getSubOfName("pin-1-display-V");      // subcircuit voltage dot
                Sub csdot2 = getSubOfName("pin-2-display-V");
                Sub csdot3 = getSubOfName("pin-3-display-V");
                Sub csdot4 = getSubOfName("pin-4-display-V");
                Sub csdot5 = getSubOfName("pin-5-display-V");
                Sub csdot6 = getSubOfName("pin-6-display-V");
                Sub csdot7 = getSubOfName("pin-7-display-V");
                if (restartEffects) {
                    if (outputArray != null) {
                        if (outputArray.length == 7) {
                            for (int j = 0; j < 7; j++) {
                                outputArray[j] = 0f;
                            }
                        }
                    }
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                // All seven segment dots must exist. If any one of them is not plotted (colour
                // number outside 1 to 19), nothing is drawn and redraw stays false.
                if (csdot1 != null && csdot2 != null && csdot3 != null && csdot4 != null && csdot5 != null && csdot6 != null && csdot7 != null) {
                    if ((csdot1.getPlotColorNumber() < 1 || csdot1.getPlotColorNumber() > 19) || (csdot2.getPlotColorNumber() < 1 || csdot2.getPlotColorNumber() > 19) || (csdot3.getPlotColorNumber() < 1 || csdot3.getPlotColorNumber() > 19) || (csdot4.getPlotColorNumber() < 1 || csdot4.getPlotColorNumber() > 19) || (csdot5.getPlotColorNumber() < 1 || csdot5.getPlotColorNumber() > 19) || (csdot6.getPlotColorNumber() < 1 || csdot6.getPlotColorNumber() > 19) || (csdot7.getPlotColorNumber() < 1 || csdot7.getPlotColorNumber() > 19)) {
                        redraw = false;
                        break;
                    }
                    if (getNewEffects()) {
                        if (outputArray != null) {
                            if (outputArray.length == 7) {
                                outputArray[0] = csdot1.getOutValue();
                                outputArray[1] = csdot2.getOutValue();
                                outputArray[2] = csdot3.getOutValue();
                                outputArray[3] = csdot4.getOutValue();
                                outputArray[4] = csdot5.getOutValue();
                                outputArray[5] = csdot6.getOutValue();
                                outputArray[6] = csdot7.getOutValue();
                                // "0" only marks that a fresh set of voltages was stored. The
                                // segment states themselves come from outputArray.
                                outputString = "0";
                            }
                        }
                        setNewEffects(false);
                    }
                    // After a restart outputString is empty, so no segment is lit until the next
                    // update.
                    if (outputString == null || outputString.equals("")) {
                        break;
                    }
                    if (outputArray == null) {
                        break;
                    }
                    if (outputArray.length != 7) {
                        break;
                    }

                    float outputSD0 = outputArray[0];
                    float outputSD1 = outputArray[1];
                    float outputSD2 = outputArray[2];
                    float outputSD3 = outputArray[3];
                    float outputSD4 = outputArray[4];
                    float outputSD5 = outputArray[5];
                    float outputSD6 = outputArray[6];

                    int color;                                              // segment color
                    Sub cscp = getSubOfName("Picture");   // custom symbol color
                    if (cscp != null) {
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                    paintEffects.setStrokeWidth(1f);
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.BUTT);
                    paintEffects.setColor(color);

                    // A segment lights when its pin voltage exceeds 2.5 V. Pins 1 to 7 map to
                    // segments A to G in order, and each bar gets a pointed triangle cap at both
                    // ends.
                    if (outputSD0 > 2.5f) {                         // A
                        canvas.drawRect(-70f, -220f, 70f, -180f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -90f, -200f, -70f, -220f, -70f, -180f);
                        drawTriangle(canvas, paintEffects, color, 90f, -200f, 70f, -220f, 70f, -180f);
                    }
                    if (outputSD1 > 2.5f) {                         // B
                        canvas.drawRect(70f, -170f, 110f, -30f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, 70f, -170f, 90f, -190f, 110f, -170f);
                        drawTriangle(canvas, paintEffects, color, 70f, -30f, 90f, -10f, 110f, -30f);
                    }
                    if (outputSD2 > 2.5f) {                         // C
                        canvas.drawRect(70f, 30f, 110f, 170f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, 70f, 30f, 90f, 10f, 110f, 30f);
                        drawTriangle(canvas, paintEffects, color, 70f, 170f, 90f, 190f, 110f, 170f);
                    }
                    if (outputSD3 > 2.5f) {                         // D
                        canvas.drawRect(-70f, 180f, 70f, 220f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -70f, 180f, -90f, 200f, -70f, 220f);
                        drawTriangle(canvas, paintEffects, color, 70f, 180f, 90f, 200f, 70f, 220f);
                    }
                    if (outputSD4 > 2.5f) {                         // E
                        canvas.drawRect(-110f, 30f, -70f, 170f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -110f, 30f, -90f, 10f, -70f, 30f);
                        drawTriangle(canvas, paintEffects, color, -110f, 170f, -90f, 190f, -70f, 170f);
                    }
                    if (outputSD5 > 2.5f) {                         // F
                        canvas.drawRect(-110f, -170f, -70f, -30f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -110f, -170f, -90f, -190f, -70f, -170f);
                        drawTriangle(canvas, paintEffects, color, -110f, -30f, -90f, -10f, -70f, -30f);
                    }
                    if (outputSD6 > 2.5f) {                         // G
                        canvas.drawRect(-70f, -20f, 70f, 20f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -70f, -20f, -90f, 0f, -70f, 20f);
                        drawTriangle(canvas, paintEffects, color, 70f, -20f, 90f, 0f, 70f, 20f);
                    }
                }
            } else if (Glob.logicEffects && (getName().equals("NOT gate") ||
                    getName().equals("AND gate") || getName().equals("NAND gate") ||
                    getName().equals("OR gate") || getName().equals("NOR gate") ||
                    getName().equals("XOR gate") || getName().equals("XNOR gate") ||
                    getName().equals("SR latch") || getName().equals("D flip-flop") || getName().equals("T flip-flop") ||
                    getName().equals("JK flip-flop"))) {
                Sub csdot = null;                      // pin subcircuit voltage dot
                boolean sobject = false;
                if (getName().equals("NOT gate")) {
                    csdot = getSubOfName("pin-2-NOT-V");
                    sobject = true;
                } else if (getName().equals("AND gate") || getName().equals("NAND gate") ||
                        getName().equals("OR gate") || getName().equals("NOR gate") ||
                        getName().equals("XOR gate") || getName().equals("XNOR gate")) {
                    csdot = getSubOfName("pin-3-AND-V");
                    sobject = true;
                } else if (getName().equals("SR latch") || getName().equals("D flip-flop") || getName().equals("T flip-flop") ||
                        getName().equals("JK flip-flop")) {
                    csdot = getSubOfName("pin-3-SR-V");
                }
                Sub csdot1 = getSubOfName("Threshold voltage");      // threshold voltage
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                if (csdot1 == null) {
                    break;
                }
                if (csdot1.getValue() == null) {
                    break;
                }
                if (subMain == null) {
                    break;
                }
                if (subMain.getIecSymbols() == null) {
                    break;
                }
                if (getNewEffects()) {
                    if (Glob.automaticICEffects) {
                        // pn is a 0-based index into the pin array: 2 selects the third pin for
                        // two-input gates, latches and flip-flops, and 1 selects the second pin of
                        // the NOT gate. These match the pin-3 and pin-2 dot names above.
                        int pn = 2;
                        if (getName().equals("NOT gate")) {
                            pn = 1;
                        }
                        boolean discord = true;
                        // The pin index is checked against the pin count before it is used, and
                        // without output data the old value is kept.
                        if (pn < getPinCount() && Glob.pdataOut != null) {
                            final int varCount = Glob.pdataOut.varCount;
                            final String vpName = String.format(Locale.ROOT, "V(%d)", getPinArray()[pn].getNodeNr());
                            for (int q = 0; q < varCount; q++) {
                                if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                    continue;
                                }
                                discord = false;
                                outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                break;
                            }
                        }
                        // discord stays true when no variable matches. outputString then keeps its
                        // previous value, so a reading that was never found stays undrawn.
                        if (!discord) {
                            outputString = "0";
                        }
                    } else {
                        if (csdot != null && (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19)) {
                            outputNumber = csdot.getOutValue();
                            outputString = "0";
                        } else {
                            outputNumber = 0f;
                            outputString = "";
                        }
                    }
                    setNewEffects(false);
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                // The threshold is read from the element's own "Threshold voltage" value, while
                // the custom logic branches below use the global Glob.thresholdVoltage.
                float val = (float) Glob.atod(csdot1.getValue().toString());
                float cx = 0f;
                float cy = 0f;
                float circle_r = 50f;
                float circle_d_factor = 1.5f;
                float circle_ay = 27f;
                if (getName().equals("NOT gate")) {
                    cx = -40f;
                } else if (getName().equals("OR gate") || getName().equals("NOR gate") ||
                        getName().equals("XOR gate") || getName().equals("XNOR gate")) {
                    cx = 20f;
                }
                // With IEC symbols on, gates (sobject) get their whole body filled in the high or
                // low colour and no H/L circle. Latches and flip-flops always fall through to the
                // circle.
                if (subMain.getIecSymbols() != null) {
                    if (subMain.getIecSymbols().toString().equals("yes")) {
                        if (sobject) {
                            paintEffects.setStyle(Paint.Style.FILL);
                            // A value exactly equal to the threshold counts as low.
                            if (outputNumber > val) {
                                paintEffects.setColor(Glob.logicalHighColor);
                            } else {
                                paintEffects.setColor(Glob.logicalLowColor);
                            }
                            canvas.drawRect(-130f, -170f, 130f, 170f, paintEffects);
                            break;
                        }
                    }
                }
                if (outputNumber > val) {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalHighColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    // The text size is 1.5 times the radius, and the baseline is shifted down by
                    // circle_ay to centre the glyph. For radius 50 this is size 75 and offset 27.
                    canvas.drawText(Glob.logicalNumbers ? "1" : "H", cx, cy + circle_ay, paintEffects);
                } else {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalLowColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "0" : "L", cx, cy + circle_ay, paintEffects);
                }
            } else if (Glob.customLogicEffects && (getName().equals("Custom 2-pin") ||
                    getName().equals("Custom 2-pin 2") || getName().equals("Custom 3-pin") ||
                    getName().equals("Custom 4-pin 3") || getName().equals("Custom 5-pin 2"))) {
                boolean draw = false;
                int pinNumber = 1;
                float cx = 0f;
                float cy = 0f;
                float circle_r = 50f;
                float circle_d_factor = 1.5f;
                float circle_ay = 27f;
                String cssc = null;         // custom symbol
                Sub cs1 = getSubOfType("symbol");
                if (cs1 != null) {
                    if (cs1.getValue() != null) {
                        cssc = cs1.getValue().toString();
                    }
                }
                if (getName().equals("Custom 2-pin 2") && cs1 != null && cssc != null &&
                        (cssc.equals("Buffer-2-sym") || cssc.equals("Inverter-2-sym") ||
                                cssc.equals("Schmitt-trigger-2-sym") || cssc.equals("Schmitt-trigger-inv-2-sym"))) {
                    draw = true;
                    pinNumber = 2;
                    cx = -40f;
                } else if (getName().equals("Custom 2-pin") && cs1 != null && cssc != null && (cssc.equals("Buffer-sym") || cssc.equals("Inverter-sym") || cssc.equals("Schmitt-trigger-sym") || cssc.equals("Schmitt-trigger-inv-sym"))) {
                    draw = true;
                    pinNumber = 2;
                    cx = -20f;
                    circle_r = 25f;
                    circle_ay = 13f;
                } else if (getName().equals("Custom 3-pin") && cs1 != null && cssc != null && (cssc.equals("AND-sym") || cssc.equals("NAND-sym"))) {
                    draw = true;
                    pinNumber = 3;
                } else if (getName().equals("Custom 3-pin") && cs1 != null && cssc != null && (cssc.equals("OR-sym") || cssc.equals("NOR-sym") || cssc.equals("XOR-sym") || cssc.equals("XNOR-sym"))) {
                    draw = true;
                    pinNumber = 3;
                    cx = 20f;
                } else if (getName().equals("Custom 4-pin 3") && cs1 != null && cssc != null && (cssc.equals("AND-3-sym") || cssc.equals("NAND-3-sym")) || getName().equals("Custom 4-pin 3") && cs1 != null && cssc != null && (cssc.equals("OR-3-sym") || cssc.equals("NOR-3-sym") || cssc.equals("XOR-3-sym") || cssc.equals("XNOR-3-sym"))) {
                    draw = true;
                    pinNumber = 4;
                } else if (getName().equals("Custom 5-pin 2") && cs1 != null && cssc != null && (cssc.equals("AND-4-sym") || cssc.equals("NAND-4-sym")) || getName().equals("Custom 5-pin 2") && cs1 != null && cssc != null && (cssc.equals("OR-4-sym") || cssc.equals("NOR-4-sym") || cssc.equals("XOR-4-sym") || cssc.equals("XNOR-4-sym"))) {
                    draw = true;
                    pinNumber = 5;
                }
                if (restartEffects) {
                    outputNumber = 0f;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                if (!draw) {
                    break;
                }
                if (Glob.pdataOut == null) {
                    break;
                }

                float val = Glob.thresholdVoltage;
                if (getNewEffects()) {
                    final int varCount = Glob.pdataOut.varCount;
                    boolean discord = true;
                    // pinNumber is 1-based, so it is reduced by one for the array and must stay
                    // below the pin count.
                    if (pinNumber - 1 < getPinCount()) {
                        final String vpName = String.format(Locale.ROOT, "V(%d)", getPinArray()[pinNumber - 1].getNodeNr());
                        for (int q = 0; q < varCount; q++) {
                            if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                continue;
                            }
                            discord = false;
                            outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                            break;
                        }
                    }
                    if (!discord) {
                        outputString = "0";
                    }
                    setNewEffects(false);
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                if (outputNumber > val) {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalHighColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "1" : "H", cx, cy + circle_ay, paintEffects);
                } else {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalLowColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "0" : "L", cx, cy + circle_ay, paintEffects);
                }
            } else if (getName().equals("Custom element")) {
                String checkStr = getCustomParameterByType("logicEffects", "coordinates");
                if (checkStr == null) {
                    break;
                }
                float cx = 0f;
                float cy = 0f;
                boolean draw = false;
                // The coordinates must match exactly "(x y)" with optional minus signs, for
                // example "(-40 20)". Any other text leaves draw false.
                Matcher matcher = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]").matcher(checkStr);
                if (matcher.matches()) {
                    cx = Glob.atoi(matcher.group(1));
                    cy = Glob.atoi(matcher.group(2));
                    draw = true;
                }

                int pin = Glob.atoi(getCustomParameterByType("logicEffects", "pin"));
                // The pin must be between 1 and 99, and anything else disables drawing. An
                // unparsable value falls outside this range only if Glob.atoi returns something
                // other than 1 to 99.
                if (pin >= 1 && pin <= 99) {
                } else {
                    draw = false;
                }

                float circle_r = Glob.atof(getCustomParameterByType("logicEffects", "size"));
                // The circle radius must lie between 5 and 200 units.
                if (circle_r >= 5f && circle_r <= 200f) {
                } else {
                    draw = false;
                }
                if (restartEffects) {
                    outputNumber = 0f;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                if (!draw) {
                    break;
                }
                if (Glob.pdataOut == null) {
                    break;
                }

                float val = Glob.thresholdVoltage;
                if (getNewEffects()) {
                    final int varCount = Glob.pdataOut.varCount;
                    boolean discord = true;
                    int q;
                    // The 1-based pin is also checked against the actual pin count before it is
                    // used as an index.
                    if (pin - 1 < getPinCount()) {
                        final String vpName = String.format(Locale.ROOT, "V(%d)", getPinArray()[pin - 1].getNodeNr());
                        for (q = 0; q < varCount; q++) {
                            if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                continue;
                            }
                            discord = false;
                            outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                            break;
                        }
                    }
                    if (!discord) {
                        outputString = "0";
                    }
                    setNewEffects(false);
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                if (outputNumber > val) {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalHighColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * 1.5f);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    // The text baseline offset scales with the radius. A radius of 50 gives 27,
                    // the same as the fixed gate offset.
                    canvas.drawText(Glob.logicalNumbers ? "1" : "H", cx, cy + (circle_r * 0.54f), paintEffects);
                } else {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalLowColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * 1.5f);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "0" : "L", cx, cy + (circle_r * 0.54f), paintEffects);
                }
            } else if (getName().equals("Ohmmeter")) {
                Sub csdotA = getSubOfName("pin-1-ohmmeter-I");      // subcircuit current dot for measuring current
                Sub csdotV = getSubOfName("pin-1-2-ohmmeter-Vdiff");// subcircuit voltage dot for measuring voltage between pins 1 and 2
                if (restartEffects) {
                    // The dots are zeroed only when both exist, but the display text is cleared in
                    // either case.
                    if (csdotA != null && csdotV != null) {
                        csdotA.setOutValue(0f);
                        csdotV.setOutValue(0f);
                    }
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.parseColor("#ff0f6f8f"));   // background

                // The meter body is a 240 by 120 rectangle centred on the element origin.
                float x1 = -120f;   // top left
                float y1 = -60f;

                float x2 = -x1;     // bottom right
                float y2 = -y1;
                canvas.save();

                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.BLACK);     // display

                // The black display strip is 240 by 50, centred in the body.
                x1 = -120f;
                y1 = -25f;

                x2 = -x1;
                y2 = -y1;
                canvas.save();
                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setTextAlign(Paint.Align.CENTER);
                paintEffects.setTextSize(45f);
                paintEffects.setAntiAlias(true);
                paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                int color;
                Sub cscp = getSubOfName("Picture");   // custom symbol color
                if (cscp != null) {
                    if (!cscp.getValue().toString().equals("Default")) {
                        if (Glob.isColor(cscp.getValue().toString())) {
                            color = Color.parseColor(cscp.getValue().toString());
                        } else {
                            color = Color.GREEN;
                        }
                    } else {
                        color = Color.GREEN;
                    }
                } else {
                    color = Color.GREEN;
                }
                paintEffects.setColor(color);

                if (getNewEffects()) {
                    // Without both dots, or if either is not plotted, the display reads "Error".
                    if (csdotA == null || csdotV == null || (csdotA.getPlotColorNumber() < 1 || csdotA.getPlotColorNumber() > 19) || (csdotV.getPlotColorNumber() < 1 || csdotV.getPlotColorNumber() > 19)) {
                        outputString = "Error";
                        setNewEffects(false);
                    } else {
                        cscp = getSubOfName("Precision");
                        int precision;
                        // Precision must be between 2 and 4, and anything else falls back to 3.
                        if (cscp != null && (precision = Glob.atoi(cscp.getValue().toString())) >= 2 && precision <= 4) {
                            ;
                        } else {
                            precision = 3;
                        }

                        // Only a precision of 2 sets op0zeros for the number formatting.
                        boolean op0zeros = false;
                        if (precision == 2) {
                            op0zeros = true;
                        }

                        float val = csdotV.getOutValue();
                        float cur = csdotA.getOutValue();

                        // A zero current would make the division infinite, so the fixed text "I =
                        // 0" is shown instead.
                        if (cur == 0) {
                            outputString = "I = 0";
                        } else {
                            // The resistance is shown as -V/I. For example, 5 V with -0.01 A
                            // displays 500 Ω.
                            outputString = Glob.getNiceNumber(new int[2], -val / cur, precision, op0zeros, true, true) + "\u03A9";
                        }
                        setNewEffects(false);
                    }
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                canvas.save();
                // Text is mirrored back when the element is flipped and turned back when it is
                // rotated by 180, so the reading stays readable. With both set, both scales apply.
                if (flip) {
                    canvas.scale(-1f, 1f);
                }
                if (rotation == 180) {
                    canvas.scale(-1f, -1f);
                }
                // The baseline at y 16 roughly centres the 45-unit bold text inside the 50-unit
                // black display strip.
                canvas.drawText(outputString, 0f, 16f, paintEffects);
                canvas.restore();
            } else if (getName().equals("Voltmeter")) {
                if (subMain.getAnalysis() != null) {
                    // Meters show nothing in DC analysis, and the method returns false before any
                    // of the display is drawn.
                    if (subMain.getAnalysis().toString().equals("DC")) {
                        return false;
                    }
                }
                Sub csdot = getSubOfName("pin-1-2-voltmeter-Vdiff");// subcircuit voltage dot for measuring voltage between pins 1 and 2
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                        csdot.setOutTime(0f);
                    }
                    // A restart drops the averaging buffer and zeros the dot's value and time, so
                    // averaging starts over from the next reading.
                    outputValues = null;
                    outputValuesCounter = 0;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.parseColor("#ff0f6f8f"));   // background

                float x1 = -120f;   // top left
                float y1 = -60f;

                float x2 = -x1;     // bottom right
                float y2 = -y1;
                canvas.save();

                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.BLACK);     // display

                x1 = -120f;
                y1 = -25f;

                x2 = -x1;
                y2 = -y1;
                canvas.save();
                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                Sub cscp = getSubOfName("Indicator");
                if (cscp != null) {
                    if (cscp.getValue().toString().equals("On")) {
                        paintEffects.setStyle(Paint.Style.FILL);
                        paintEffects.setTextAlign(Paint.Align.CENTER);
                        paintEffects.setTextSize(28f);
                        paintEffects.setAntiAlias(true);
                        paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                        paintEffects.setColor(Color.GREEN);

                        canvas.save();
                        if (flip) {
                            canvas.scale(-1f, 1f);
                        }
                        if (rotation == 180) {
                            canvas.scale(-1f, -1f);
                        }
                        String slmode = "";
                        cscp = getSubOfName("Mode");         // rms, mean, max, min, instantaneous
                        if (cscp != null) {
                            slmode = cscp.getValue().toString();
                        }
                        if (slmode != null) {
                            if (slmode.equals("Instantaneous")) {
                                // The long mode name is shortened so the label fits left of centre
                                // under the display.
                                slmode = "Ins";
                            }
                        }
                        // The mode label sits at (-75, 52), below the display strip in the lower
                        // part of the body.
                        canvas.drawText(slmode, -75f, 52f, paintEffects);
                        canvas.restore();
                    }
                }

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setTextAlign(Paint.Align.CENTER);
                paintEffects.setTextSize(45f);
                paintEffects.setAntiAlias(true);
                paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                int color;
                cscp = getSubOfName("Picture");   // custom symbol color
                if (cscp != null) {
                    if (!cscp.getValue().toString().equals("Default")) {
                        if (Glob.isColor(cscp.getValue().toString())) {
                            color = Color.parseColor(cscp.getValue().toString());
                        } else {
                            color = Color.GREEN;
                        }
                    } else {
                        color = Color.GREEN;
                    }
                } else {
                    color = Color.GREEN;
                }
                paintEffects.setColor(color);

                if (getNewEffects()) {
                    // The meter needs its dot plotted and both the circuit and the output data
                    // present. Otherwise the display reads "Error".
                    if (csdot == null || (csdot.getPlotColorNumber() < 1 || csdot.getPlotColorNumber() > 19) || Glob.circuit == null || Glob.pdataOut == null) {
                        outputString = "Error";
                        setNewEffects(false);
                    } else {
                        cscp = getSubOfName("Averaging");
                        int averaging;
                        // Averaging must be between 1 and 500 readings, and anything else falls
                        // back to 30.
                        if (cscp != null && (averaging = Glob.atoi(cscp.getValue().toString())) >= 1 && averaging <= 500) {
                            ;
                        } else {
                            averaging = 30;
                        }
                        // The buffer is created lazily on the first update after a restart,
                        // because the restart branch sets it to null.
                        if (outputValues == null) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        // When the Averaging setting changes, the buffer is reallocated and the
                        // counter reset. This keeps every index within the new length.
                        if (averaging != outputValues.length) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        cscp = getSubOfName("Precision");
                        int precision;
                        if (cscp != null && (precision = Glob.atoi(cscp.getValue().toString())) >= 2 && precision <= 4) {
                            ;
                        } else {
                            precision = 3;
                        }

                        boolean op0zeros = false;
                        if (precision == 2) {
                            op0zeros = true;
                        }

                        cscp = getSubOfName("Mode");             // rms, mean, max, min, instantaneous
                        // RMS is the square root of the mean of the squares over the displayed
                        // samples. For example, {3, -3, 3, -3} gives 3.
                        if (cscp != null && cscp.getValue().toString().equals("RMS")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    val += displayArray[i] * displayArray[i];
                                }
                                val /= N;
                                val = (float) Math.sqrt(val);               // rms value

                                // Once outputValuesCounter has reached averaging - 1, this shift
                                // drops the oldest entry and the new value goes in the last slot,
                                // so the buffer holds the most recent averaging results.
                                for (int i = 1; i <= outputValuesCounter; i++) {    // slide values to make space for a new one
                                    outputValues[i - 1] = outputValues[i];
                                }
                                outputValues[outputValuesCounter] = val;            // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                // The display is the mean of the filled slots 0 to
                                // outputValuesCounter. For example, slots {1.0, 2.0, 3.0} with a
                                // counter of 2 give 2.0 V.
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                // The counter stops at averaging - 1, so the index written above
                                // never runs past the array.
                                if (outputValuesCounter < averaging - 1) {
                                    outputValuesCounter++;
                                }

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Mean")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    // The mean of the displayed samples. For example, {1, 2, 3}
                                    // gives 2.
                                    val += displayArray[i];
                                }
                                val /= N;                   // mean value

                                for (int i = 1; i <= outputValuesCounter; i++) {    // slide values to make space for a new one
                                    outputValues[i - 1] = outputValues[i];
                                }
                                outputValues[outputValuesCounter] = val;      // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                if (outputValuesCounter < averaging - 1) {
                                    outputValuesCounter++;
                                }

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Max")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                // Both Max and Min start from the first sample, so an array that
                                // is entirely negative still gives the correct extreme. These two
                                // modes are not averaged over time.
                                float max = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] > max) {
                                        max = displayArray[i];
                                    }
                                }
                                float out = max;                   // max value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Min")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float min = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] < min) {
                                        min = displayArray[i];
                                    }
                                }
                                float out = min;                   // min value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Instantaneous")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                // Instantaneous mode shows the last displayed sample without
                                // averaging.
                                float out = displayArray[N - 1]; // instantaneous value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else {
                            // A missing Mode entry or an unrecognised mode name shows "Error".
                            outputString = "Error";
                            setNewEffects(false);
                        }
                    }
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                canvas.save();
                if (flip) {
                    canvas.scale(-1f, 1f);
                }
                if (rotation == 180) {
                    canvas.scale(-1f, -1f);
                }
                canvas.drawText(outputString, 0f, 16f, paintEffects);
                canvas.restore();
            } else if (getName().equals("Ammeter")) {
                if (subMain.getAnalysis() != null) {
                    if (subMain.getAnalysis().toString().equals("DC")) {
                        return false;
                    }
                }
                Sub csdot = getSubOfName("pin-1-ammeter-I");// subcircuit current dot for measuring current
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                        csdot.setOutTime(0f);
                    }
                    outputValues = null;
                    outputValuesCounter = 0;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.parseColor("#ff0f6f8f"));   // background

                float x1 = -120f;   // top left
                float y1 = -60f;

                float x2 = -x1;     // bottom right
                float y2 = -y1;
                canvas.save();

                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.BLACK);     // display

                x1 = -120f;
                y1 = -25f;

                x2 = -x1;
                y2 = -y1;
                canvas.save();
                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                Sub cscp = getSubOfName("Indicator");
                if (cscp != null) {
                    if (cscp.getValue().toString().equals("On")) {
                        paintEffects.setStyle(Paint.Style.FILL);
                        paintEffects.setTextAlign(Paint.Align.CENTER);
                        paintEffects.setTextSize(28f);
                        paintEffects.setAntiAlias(true);
                        paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                        paintEffects.setColor(Color.GREEN);

                        canvas.save();
                        if (flip) {
                            canvas.scale(-1f, 1f);
                        }
                        if (rotation == 180) {
                            canvas.scale(-1f, -1f);
                        }
                        String slmode = "";
                        cscp = getSubOfName("Mode");         // rms, mean, max, min, instantaneous
                        if (cscp != null) {
                            slmode = cscp.getValue().toString();
                        }
                        if (slmode != null) {
                            if (slmode.equals("Instantaneous")) {
                                slmode = "Ins";
                            }
                        }
                        canvas.drawText(slmode, -75f, 52f, paintEffects);
                        canvas.restore();
                    }
                }

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setTextAlign(Paint.Align.CENTER);
                paintEffects.setTextSize(45f);
                paintEffects.setAntiAlias(true);
                paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                int color;
                cscp = getSubOfName("Picture");   // custom symbol color
                if (cscp != null) {
                    if (!cscp.getValue().toString().equals("Default")) {
                        if (Glob.isColor(cscp.getValue().toString())) {
                            color = Color.parseColor(cscp.getValue().toString());
                        } else {
                            color = Color.GREEN;
                        }
                    } else {
                        color = Color.GREEN;
                    }
                } else {
                    color = Color.GREEN;
                }
                paintEffects.setColor(color);

                if (getNewEffects()) {
                    if (csdot == null || (csdot.getPlotColorNumber() < 1 || csdot.getPlotColorNumber() > 19) || Glob.circuit == null || Glob.pdataOut == null) {
                        outputString = "Error";
                        setNewEffects(false);
                    } else {
                        cscp = getSubOfName("Averaging");
                        int averaging;
                        if (cscp != null && (averaging = Glob.atoi(cscp.getValue().toString())) >= 1 && averaging <= 500) {
                            ;
                        } else {
                            averaging = 30;
                        }
                        if (outputValues == null) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        if (averaging != outputValues.length) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        cscp = getSubOfName("Precision");
                        int precision;
                        if (cscp != null && (precision = Glob.atoi(cscp.getValue().toString())) >= 2 && precision <= 4) {
                            ;
                        } else {
                            precision = 3;
                        }

                        boolean op0zeros = false;
                        if (precision == 2) {
                            op0zeros = true;
                        }

                        cscp = getSubOfName("Mode");             // rms, mean, max, min, instantaneous
                        if (cscp != null && cscp.getValue().toString().equals("RMS")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    val += displayArray[i] * displayArray[i];
                                }
                                val /= N;
                                val = (float) Math.sqrt(val);               // rms value

                                for (int i = 1; i <= outputValuesCounter; i++) {    // slide values to make space for a new one
                                    outputValues[i - 1] = outputValues[i];
                                }
                                outputValues[outputValuesCounter] = val;            // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                if (outputValuesCounter < averaging - 1) {
                                    outputValuesCounter++;
                                }

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Mean")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    val += displayArray[i];
                                }
                                val /= N;                   // mean value

                                for (int i = 1; i <= outputValuesCounter; i++) {    // slide values to make space for a new one
                                    outputValues[i - 1] = outputValues[i];
                                }
                                outputValues[outputValuesCounter] = val;      // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                if (outputValuesCounter < averaging - 1) {
                                    outputValuesCounter++;
                                }

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Max")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float max = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] > max) {
                                        max = displayArray[i];
                                    }
                                }
                                float out = max;                   // max value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Min")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float min = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] < min) {
                                        min = displayArray[i];
                                    }
                                }
                                float out = min;                   // min value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Instantaneous")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float out = displayArray[N - 1]; // instantaneous value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else {
                            outputString = "Error";
                            setNewEffects(false);
                        }
                    }
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                canvas.save();
                if (flip) {
                    canvas.scale(-1f, 1f);
                }
                if (rotation == 180) {
                    canvas.scale(-1f, -1f);
                }
                canvas.drawText(outputString, 0f, 16f, paintEffects);
                canvas.restore();
            } else if (getName().equals("Relay SPST") || getName().equals("Relay SPDT")) {
                Pin[] hiddenPin = getHiddenPinArray();
                if (hiddenPin != null) {
                    // Relays are redrawn here only when they have exactly one hidden pin. This
                    // guarantees that getHiddenPinArray()[0] below exists.
                    if (hiddenPin.length != 1) {
                        redraw = false;
                        break;
                    }
                } else {
                    redraw = false;
                    break;
                }
                if (restartEffects) {
                    restartEffects = false;
                    break;
                }

                if (getNewEffects()) {
                    setNewEffects(false);
                }

                Sub sub = getSubOfType("Main");
                if (sub == null) {
                    redraw = false;
                    break;
                }
                LibraryConstant libraryConstant = sub.getLibraryConstant();
                if (libraryConstant == null) {
                    redraw = false;
                    break;
                }
                float[] objArray;
                canvas.save();
                // Every object of the library symbol is redrawn in its stored order. Unknown
                // object types are ignored.
                for (SymbolObject actSymbolObject : libraryConstant.getSymbolObjects()) {
                    switch (actSymbolObject.getType()) {
                        case LINE_OBJECT:
                            objArray = actSymbolObject.getLine();

                            if (Glob.pdataOut != null) {
                                // The symbol line is recognised by its endpoints, within 0.2 units
                                // of (100, 60)-(160, -90) for SPST or (100, 60)-(35, -90) for
                                // SPDT. Only that line is redrawn according to the node voltage,
                                // and all other lines are drawn as stored.
                                if (getName().equals("Relay SPST") && Math.abs(objArray[0] - 100f) < 0.2 && Math.abs(objArray[1] - 60f) < 0.2 && Math.abs(objArray[2] - 160f) < 0.2 && Math.abs(objArray[3] - (-90f)) < 0.2 ||
                                        getName().equals("Relay SPDT") && Math.abs(objArray[0] - 100f) < 0.2 && Math.abs(objArray[1] - 60f) < 0.2 && Math.abs(objArray[2] - 35f) < 0.2 && Math.abs(objArray[3] - (-90f)) < 0.2) {
                                    final float[] line = {objArray[0], objArray[1], objArray[2], objArray[3]};
                                    boolean discord = true;
                                    boolean con = false;
                                    final int varCount = Glob.pdataOut.varCount;

                                    // The node voltage is looked up by its exact variable name
                                    // "V(n)", built with Locale.ROOT so the digits do not depend
                                    // on the device locale.
                                    final String vpName = String.format(Locale.ROOT, "V(%d)", getHiddenPinArray()[0].getNodeNr());
                                    for (int q = 0; q < varCount; q++) {
                                        if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                            continue;
                                        }
                                        discord = false;
                                        // con is set only when the last sample of the hidden pin's
                                        // node voltage lies strictly between 1e-8 and 0.1. A
                                        // voltage at or outside these bounds leaves con false.
                                        if (Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1] < 0.1 && Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1] > 0.00000001) {
                                            con = true;
                                        }
                                        break;
                                    }
                                    // If the hidden node's voltage is not in the output data, the
                                    // matched line is drawn with its stored coordinates.
                                    if (discord == false) {
                                        if (getName().equals("Relay SPST")) {
                                            if (con == false) {
                                                // With con false the SPST contact ends at x 160, and
                                                // with con true it ends at x 140. SPDT uses 35 and
                                                // 165 in the same way.
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 160f;
                                                line[3] = -90f;
                                            } else {
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 140f;
                                                line[3] = -90f;
                                            }
                                        } else {
                                            if (con == false) {
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 35f;
                                                line[3] = -90f;
                                            } else {
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 165f;
                                                line[3] = -90f;
                                            }
                                        }
                                    }
                                    // Contact lines are drawn with the element's normal paint, not
                                    // paintEffects, so they match the rest of the redrawn symbol.
                                    canvas.drawLines(line, paint);
                                } else {
                                    canvas.drawLines(objArray, paint);
                                }
                            } else {
                                canvas.drawLines(objArray, paint);
                            }
                            break;

                        case ARC_OBJECT:
                            final float[] arcArray = actSymbolObject.getArc();
                            // The arc array holds the bounding rectangle in entries 0 to 3, the
                            // start and sweep angles in 4 and 5, and a fill flag in 6.
                            arcRect.set(arcArray[0], arcArray[1], arcArray[2], arcArray[3]);

                            boolean arcFill = false;   // 0 - means false
                            if (arcArray[6] != 0f) {
                                arcFill = true;
                            }
                            canvas.drawArc(arcRect, arcArray[4], arcArray[5], arcFill, paint);      // start angle, sweep angle, use center (fill)
                            break;

                        case CIRCLE_OBJECT:
                            final float[] circleArray = actSymbolObject.getCircle();

                            canvas.drawCircle(circleArray[0], circleArray[1], circleArray[2], paint);
                            break;

                        case PICTURE_OBJECT:
                            // Pictures are placed at the first pair of relBounds, relative to the
                            // element.
                            canvas.drawBitmap(pictureBitmap, relBounds[0][0], relBounds[0][1], paintBitmap);
                            break;

                        default:
                            break;
                    }
                }
                canvas.restore();
                // The relay symbol has been drawn in full here, which is why redraw is reported as
                // true.
                redraw = true;
            } else if (getName().equals("Switched source")) {
                // An active sub of 1 means the source is switched on. Both states redraw the
                // button body and its stem with the normal paint on top of the effect fill.
                if (getActiveSub() == 1) {      // switched on
                    canvas.save();
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(Color.argb(255, 180, 180, 180));
                    paintEffects.setStrokeWidth(5f);
                    // The button is a rounded rectangle 72 wide spanning y 40 to 122. The stem
                    // line from the origin meets its top edge at y 40.
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paintEffects);
                    paintEffects.setStyle(Paint.Style.STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.BUTT);
                    paintEffects.setColor(Color.argb(255, 255, 255, 255));
                    paintEffects.setStrokeWidth(7f);
                    canvas.drawLine(-22f, 81f, -2f, 81f, paintEffects);
                    canvas.drawLine(22f, 81f, 2f, 81f, paintEffects);
                    canvas.drawLine(0f, 0f, 0f, 40f, paint);
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paint);
                    canvas.restore();
                } else {
                    canvas.save();
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(Color.argb(255, 255, 255, 255));
                    paintEffects.setStrokeWidth(5f);
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paintEffects);
                    paintEffects.setStyle(Paint.Style.STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.BUTT);
                    paintEffects.setColor(Color.argb(255, 80, 80, 80));
                    paintEffects.setStrokeWidth(6f);
                    canvas.drawLine(-17f, 67f, -1f, 67f, paintEffects);
                    canvas.drawLine(17f, 67f, 1f, 67f, paintEffects);
                    canvas.drawLine(-17f, 95f, -1f, 95f, paintEffects);
                    canvas.drawLine(17f, 95f, 1f, 95f, paintEffects);
                    canvas.drawLine(20f, 70f, 20f, 92f, paintEffects);
                    canvas.drawLine(-20f, 70f, -20f, 92f, paintEffects);
                    canvas.drawLine(0f, 0f, 0f, 40f, paint);
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paint);
                    canvas.restore();
                }
                redraw = true;
            }
        } while (false);
        // This runs on every break path, so the next call only re-reads simulation values if the
        // new-effects flag is set again from outside. Branches that return directly never get
        // here.
        setNewEffects(false);
        setStartEffects(false);

        return redraw;
    }

}
