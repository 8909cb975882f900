package com.sellemex.electriccircuitstudio;

import android.graphics.Color;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A circuit element that owns a list of Sub parts and tracks whether one of them is its "Refdes"
 * part.
 */
public class Elem {

    private MainActivity context = null;

    private List<Sub> subelements;

    private boolean hasRefdes = false;

    /**
     * Finishes Subs after their string fields are loaded: attaches them to this element and the
     * main canvas, then validates each field, resetting bad input to a default and logging it.
     * preserveRefdes keeps loaded designations, preservePlotColor keeps loaded plot colours,
     * preserveCircuit skips changes to the circuit's output list, colour table and cursors.
     * onlyCustom limits a "Custom element" to its custom-typed Subs.
     */
    public void subsSettingAfterStringsLoading(final boolean preserveRefdes, final boolean preservePlotColor, final boolean preserveCircuit, final boolean onlyCustom) {
        final Sub mainSub = Glob.settings.getSubOfName("Main");

        for (Sub sub : subelements) {
            // Skipped Subs are not attached or added to the canvas at all. A Sub with a null type
            // is never skipped here.
            if (getName().equals("Custom element") && onlyCustom && sub.getType() != null &&
                    !sub.getType().toString().equals("label-custom") && !sub.getType().toString().equals("param-custom") &&
                    !sub.getType().toString().equals("label-param-custom") && !sub.getType().toString().equals("model-param-custom") &&
                    !sub.getType().toString().equals("label-model-param-custom") && !sub.getType().toString().equals("source-param-custom") &&
                    !sub.getType().toString().equals("label-voltage-indicator-custom") && !sub.getType().toString().equals("label-voltage-drop-indicator-custom") &&
                    !sub.getType().toString().equals("label-current-indicator-custom"))
                continue;

            // Later steps rely on this link; assignColor below reads the element back through
            // sub.getElem().
            sub.setElem(this);
            sub.setSelected(false);
            sub.setTimer(0);

            Glob.circuit.getMainCanvas().addView(sub.getMainCanvas());

            if (sub.getType() != null && (sub.getType().toString().equals("label") ||
                    sub.getType().toString().equals("label-param") || sub.getType().toString().equals("label-custom") ||
                    sub.getType().toString().equals("label-param-custom") || sub.getType().toString().equals("label-model-param-custom") ||
                    sub.getType().toString().equals("label-voltage-indicator-custom") || sub.getType().toString().equals("label-voltage-drop-indicator-custom") ||
                    sub.getType().toString().equals("label-current-indicator-custom")))
                sub.setIsLabel(true);

            // Any Sub named "Refdes" also sets this element's own denotation and designation, so
            // those follow the Sub's values.
            if (sub.getName() != null && sub.getName().toString().equals("Refdes")) {
                sub.setIsRefdes(true);
                hasRefdes = true;
                if (!preserveRefdes)
                    sub.setDesignation(Glob.assignRefdesNumber(sub, !preservePlotColor));
                setDenotation(sub.getDenotation().toString());
                setDesignation(sub.getDesignation().toString());
            }

            // Wire Subs named "Main" get a wire number instead of a regular reference number.
            if (isWire() && sub.getName() != null && sub.getName().toString().equals("Main") && !preserveRefdes)
                sub.setDesignation(Glob.assignWireRefdesNumber(sub, !preservePlotColor));

            if (sub.isParam()) {
                // The pattern allows only digits, '-' and '.', so a form such as "1e3" still
                // resets to 0 even though it parses as a float.
                if (sub.getValue() == null || !Glob.isFloat(sub.getValue().toString()) || !sub.getValue().toString().matches("[-0-9.]*")) {
                    sub.setValue("0");
                    Glob.circuit.writeLog("Elem", "Wrong value of a parameter in subsSettingAfterStringsLoading()");
                }

                // Order 5 is the default. It makes the scale factor below exactly 1, so a value
                // with a bad unit is taken as written.
                int unitorder = 5;
                if (sub.getUnit() != null && Glob.checkUnit(sub.getUnit().toString()))
                    unitorder = Glob.getUnitOrderFromUnit(sub.getUnit().toString());
                else {
                    sub.setUnit(" ");
                    Glob.circuit.writeLog("Elem", "Wrong unit of a parameter in subsSettingAfterStringsLoading()");
                }
                // Converts the value to base units: 10^-15 * 10^(3*order) * value. Order 5 gives a
                // factor of 1, order 4 gives 10^-3, and order 6 gives 10^3. For example, "2" at
                // order 4 is 0.002.
                float newvalue = (float) (Math.pow(10.0, -15.0) * Math.pow(10.0, 3 * unitorder) * Float.parseFloat(sub.getValue().toString()));

                float minvalueparam = Glob.MIN_PARAM_VALUE;
                if (sub.getMinValue() != null && Glob.isFloat(sub.getMinValue().toString()))
                    minvalueparam = Float.parseFloat(sub.getMinValue().toString());
                else {
                    Glob.circuit.writeLog("Elem", "Wrong minimum value of a parameter in subsSettingAfterStringsLoading()");
                    minvalueparam = Glob.MIN_PARAM_VALUE;
                    sub.setMinValue(String.format(Locale.ROOT, "%f", minvalueparam));
                }
                float maxvalueparam = Glob.MAX_PARAM_VALUE;
                if (sub.getMaxValue() != null && Glob.isFloat(sub.getMaxValue().toString()))
                    maxvalueparam = Float.parseFloat(sub.getMaxValue().toString());
                else {
                    Glob.circuit.writeLog("Elem", "Wrong maximum value of a parameter in subsSettingAfterStringsLoading()");
                    maxvalueparam = Glob.MAX_PARAM_VALUE;
                    sub.setMaxValue(String.format(Locale.ROOT, "%f", maxvalueparam));
                }

                // The range check uses the scaled value. The limits themselves are compared as
                // written, with no unit applied.
                if (newvalue < minvalueparam || newvalue > maxvalueparam) {
                    Glob.circuit.writeLog("Elem", "The value of " + sub.getName().toString() + " is outside of the range in subsSettingAfterStringsLoading()");
                    // When out of range, the unit becomes entry 5 of that unit's array. The value
                    // becomes 0 if 0 lies inside the range, otherwise the minimum.
                    sub.setUnit(Glob.getUnitArrayFromUnit(sub.getUnit().toString())[5]);
                    if (0.0f >= minvalueparam && 0.0f <= maxvalueparam)
                        sub.setValue("0");
                    else
                        sub.setValue(String.format(Locale.ROOT, "%f", minvalueparam));
                }
            }

            if (sub.isMeasuring()) {
                if (sub.isVdrop()) {
                    // Voltage-drop names carry two pins, as in "pin-2-3-x", which gives pins 2 and
                    // 3. Math.max turns a pin of 0 into 1.
                    Pattern pinPattern6 = Pattern.compile("pin-(\\d+)-(\\d+)-\\S+");
                    Matcher patternMatcher6 = pinPattern6.matcher(sub.getName().toString());
                    if (patternMatcher6.matches()) {
                        sub.setPin1Number(Math.max(Glob.atoi(patternMatcher6.group(1)), 1));
                        sub.setPin2Number(Math.max(Glob.atoi(patternMatcher6.group(2)), 1));
                    } else
                        Glob.circuit.writeLog("Elem", "Wrong measuring label name in subsSettingAfterStringsLoading()");
                } else {
                    // Other measuring names carry one pin, as in "pin-4-x".
                    Pattern pinPattern4 = Pattern.compile("pin-(\\d+)-\\S+");
                    Matcher patternMatcher4 = pinPattern4.matcher(sub.getName().toString());
                    if (patternMatcher4.matches())
                        sub.setPin1Number(Math.max(Glob.atoi(patternMatcher4.group(1)), 1));
                    else
                        Glob.circuit.writeLog("Elem", "Wrong measuring label name in subsSettingAfterStringsLoading()");
                }
            }

            if (sub.isMeasuring()) {
                // Only plot colours 1 to 20 are accepted from the file. Anything else falls
                // through to the fixed colour 19 or to "0".
                if (sub.getPlotColor() != null && sub.getPlotColor().length() > 0 && Glob.isInteger(sub.getPlotColor().toString())) {
                    int pcolor = Integer.parseInt(sub.getPlotColor().toString());
                    if (pcolor >= 1 && pcolor <= 20) {
                        if (preservePlotColor)
                            sub.setPlotColorNumber(pcolor);
                        else {
                            pcolor = Glob.assignColor(sub.getElem());
                            sub.setPlotColorNumber(pcolor);
                            sub.setPlotColor(String.format(Locale.ROOT, "%d", pcolor));
                        }
                        if (!preserveCircuit) {
                            // Inserting at index 0 puts newly loaded outputs at the top. The
                            // indexOf check keeps a Sub from being listed twice.
                            if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                                Glob.circuit.getOutSubelements().add(0, sub); // add elements at the top of the displaying order
                            // Marks this plot colour as used in the shared colour table.
                            Glob.plotColors[pcolor] = 1;
                        }
                    } else if (getName().equals("7-segment display") && (sub.getShowPlot().toString().equals("yes") ||
                            sub.getShowGraph().toString().equals("yes") || sub.getShowText().toString().equals("yes") ||
                            sub.getShowIndicator().toString().equals("yes"))) {
                        // 7-segment displays and the text of the three meters always use colour
                        // 19, whatever the stored number was.
                        pcolor = 19;
                        sub.setPlotColorNumber(pcolor);
                        sub.setPlotColor("19");
                        if (!preserveCircuit) {
                            if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                                Glob.circuit.getOutSubelements().add(0, sub);
                            Glob.plotColors[pcolor] = 1;
                        }
                    } else if ((getName().equals("Ohmmeter") || getName().equals("Voltmeter") || getName().equals("Ammeter")) &&
                            sub.getShowText().toString().equals("yes")) {
                        pcolor = 19;
                        sub.setPlotColorNumber(pcolor);
                        sub.setPlotColor("19");
                        if (!preserveCircuit) {
                            if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                                Glob.circuit.getOutSubelements().add(0, sub);
                            Glob.plotColors[pcolor] = 1;
                        }
                    } else
                        sub.setPlotColor("0");
                } else if (getName().equals("7-segment display") && (sub.getShowPlot().toString().equals("yes") ||
                        sub.getShowGraph().toString().equals("yes") || sub.getShowText().toString().equals("yes") ||
                        sub.getShowIndicator().toString().equals("yes"))) {
                    int pcolor = 19;
                    sub.setPlotColorNumber(pcolor);
                    sub.setPlotColor("19");
                    if (!preserveCircuit) {
                        if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                            Glob.circuit.getOutSubelements().add(0, sub);
                        Glob.plotColors[pcolor] = 1;
                    }
                } else if ((getName().equals("Ohmmeter") || getName().equals("Voltmeter") || getName().equals("Ammeter")) &&
                        sub.getShowText().toString().equals("yes")) {
                    int pcolor = 19;
                    sub.setPlotColorNumber(pcolor);
                    sub.setPlotColor("19");
                    if (!preserveCircuit) {
                        if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                            Glob.circuit.getOutSubelements().add(0, sub);
                        Glob.plotColors[pcolor] = 1;
                    }
                } else
                    sub.setPlotColor("0");
            }

            // Only one Sub may hold each cursor. The earlier holder is cleared and its labels and
            // boxes are rebuilt, so the last Sub loaded with "yes" keeps the cursor.
            if (sub.isMeasuring() && !preserveCircuit) {
                if (sub.getCursor1() != null && sub.getCursor1().toString().equals("yes")) {
                    if (Glob.circuit.getCursor1Sub() != null) {
                        Glob.circuit.getCursor1Sub().setCursor1("no");
                        Glob.circuit.getCursor1Sub().getElem().createLabels(Glob.circuit.getCursor1Sub(), false, true, true, true);
                        Glob.circuit.getCursor1Sub().getElem().createBoundingAndSelectBox();
                    }
                    Glob.circuit.setCursor1Sub(sub);
                }
                if (sub.getCursor2() != null && sub.getCursor2().toString().equals("yes")) {
                    if (Glob.circuit.getCursor2Sub() != null) {
                        Glob.circuit.getCursor2Sub().setCursor2("no");
                        Glob.circuit.getCursor2Sub().getElem().createLabels(Glob.circuit.getCursor2Sub(), false, true, true, true);
                        Glob.circuit.getCursor2Sub().getElem().createBoundingAndSelectBox();
                    }
                    Glob.circuit.setCursor2Sub(sub);
                }
            }

            if (sub.isLabel()) {
                if (sub.getShift() != null && sub.getShift().length() > 0) {
                    // The shift must be "(x y)" with optional minus signs, for example "(-12 5)".
                    // A malformed shift resets to "(0 0)" and is logged; an empty one resets
                    // without a log entry.
                    Pattern parameterPattern1 = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]");
                    Matcher patternMatcher1 = parameterPattern1.matcher(sub.getShift());
                    if (patternMatcher1.matches()) {
                        sub.setXShift(Glob.atoi(patternMatcher1.group(1)));
                        sub.setYShift(Glob.atoi(patternMatcher1.group(2)));
                    } else {
                        sub.setShift("(0 0)");
                        sub.setXShift(0);
                        sub.setYShift(0);
                        Glob.circuit.writeLog("Elem", "Wrong value of shift in subsSettingAfterStringsLoading()");
                    }
                } else {
                    sub.setShift("(0 0)");
                    sub.setXShift(0);
                    sub.setYShift(0);
                }

                if (sub.getScale() != null && sub.getScale().length() > 0) {
                    float scale = 1.0f;
                    boolean nextStep = false;
                    if (Glob.isFloat(sub.getScale().toString())) {
                        scale = Float.parseFloat(sub.getScale().toString());

                        // Accepts a scale from 0.1 to 10 inclusive. Anything else resets to 1.
                        if (scale < 0.1 || scale > 10.0f)
                            nextStep = true;
                    } else
                        nextStep = true;
                    if (nextStep) {
                        sub.setScale("1");
                        Glob.circuit.writeLog("Elem", "Wrong value of scale in subsSettingAfterStringsLoading()");
                        scale = 1.0f;
                    }
                    sub.setScaleNumber(scale);
                } else {
                    sub.setScale("1");
                    sub.setScaleNumber(1.0f);
                }

                if (sub.getRotation() != null && sub.getRotation().length() > 0) {
                    int rot = 0;
                    boolean nextStep = false;
                    if (Glob.isInteger(sub.getRotation().toString())) {
                        rot = Integer.parseInt(sub.getRotation().toString());

                        // Only quarter turns are kept. Any other angle resets to 0.
                        if (rot != 0 && rot != 90 && rot != 180 && rot != 270)
                            nextStep = true;
                    } else
                        nextStep = true;
                    if (nextStep) {
                        sub.setRotation("0");
                        Glob.circuit.writeLog("Elem", "Wrong value of rotation in subsSettingAfterStringsLoading()");
                        rot = 0;
                    }
                    sub.setRotDialog(rot);
                } else {
                    sub.setRotation("0");
                    sub.setRotDialog(0);
                }

                boolean nextStep = false;
                int label_bkg_color = 0;
                if (sub.getBackgroundColor() != null && sub.getBackgroundColor().length() > 0) {
                    if (Glob.isColor(sub.getBackgroundColor().toString())) {
                        label_bkg_color = Color.parseColor(sub.getBackgroundColor().toString());
                        nextStep = true;
                    } else
                        Glob.circuit.writeLog("Elem", "Wrong background color in subsSettingAfterStringsLoading()");
                } else
                    Glob.circuit.writeLog("Elem", "Wrong background color in subsSettingAfterStringsLoading()");

                if (!nextStep)
                    label_bkg_color = Color.parseColor("#ffdddddd");
                sub.setBoxColorNumber(label_bkg_color);

                nextStep = false;
                int label_txt_color = 0;

                // Measuring labels take their text colour from the plot colour table, so this
                // depends on the plot colour number set above.
                if (sub.isMeasuring()) {
                    if (Glob.isColor(Glob.plotColorsRgba[sub.getPlotColorNumber()])) {
                        label_txt_color = Color.parseColor(Glob.plotColorsRgba[sub.getPlotColorNumber()]);
                        nextStep = true;
                    } else
                        Glob.circuit.writeLog("Elem", "Wrong plotColorNumber in subsSettingAfterStringsLoading()");
                }
                if (!nextStep) {
                    // The stored foreground colour is used unless plot colours are preserved while
                    // refdes numbers are not. In that case the text colour of the "Main" settings
                    // Sub is used and written back to this Sub.
                    if (!preservePlotColor || preserveRefdes) {
                        if (sub.getForegroundColor() != null && sub.getForegroundColor().length() > 0) {
                            if (Glob.isColor(sub.getForegroundColor().toString())) {
                                label_txt_color = Color.parseColor(sub.getForegroundColor().toString());
                                nextStep = true;
                            } else
                                Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                        } else
                            Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    } else {
                        if (Glob.isColor(mainSub.getCanvasTextColor().toString())) {
                            label_txt_color = Color.parseColor(mainSub.getCanvasTextColor().toString());
                            sub.setForegroundColor(mainSub.getCanvasTextColor().toString());
                            nextStep = true;
                        } else
                            Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    }
                }

                if (!nextStep)
                    label_txt_color = Color.parseColor("#ff000000");
                sub.setLabelColorNumber(label_txt_color);

                nextStep = false;
                // Only these four alignments are kept. A null or any other value becomes
                // "Default".
                if (sub.getAlignment() != null && (sub.getAlignment().toString().equals("Default") || sub.getAlignment().toString().equals("Center") ||
                        sub.getAlignment().toString().equals("Right") || sub.getAlignment().toString().equals("Left")))
                    nextStep = true;
                if (!nextStep) {
                    sub.setAlignment("Default");
                    Glob.circuit.writeLog("Elem", "Wrong alignment in subsSettingAfterStringsLoading()");
                }

                String font = Glob.TEXT_ITEM_FONT;
                if (sub.getFont() != null && sub.getFont().length() > 0)
                    font = sub.getFont().toString();
                sub.getTextItem().setFont(font);
            }

            // Runs for every processed Sub of a custom element. It also applies the Sub's title as
            // the element's custom parameters.
            if (getName().equals("Custom element")) {
                setCustomParameters(sub.getTitle().toString());
                sub.setCustomSubLibraryConstant();
                if (sub.isParam())
                    context.processCustomElementParamToSubcircuit(sub);
            }

        }
    }

    /**
     * Rebuilds a Sub's labels, then the element's bounding and select boxes, then its absolute
     * bounds. The last argument to createLabels is always true here.
     */
    public void processAndPaintSubelements(final Sub subInput, final boolean resetRotPos, final boolean resetMeasText, final boolean resetGraph) {
        createLabels(subInput, resetRotPos, resetMeasText, resetGraph, true);

        createBoundingAndSelectBox();

        setAbsBoundsFromRel();
    }

}
