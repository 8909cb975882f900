package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import java.util.List;

/**
 * Holds an element's subelements. For an oscilloscope it draws a placeholder bitmap, and for
 * settings it copies and applies values to the Glob fields.
 */
public class Elem {
    /**
     * Callers add to the front of this list. Settings processing walks all of it in order.
     */
    private List<Sub> subelements;
    /**
     * Replaced by createOscilloscopeBitmap and scaleOscilloscopeBitmap, and never drawn into in
     * place after scaling.
     */
    private Bitmap pictureBitmap;
    private MainActivity context;
    private Paint paint;


    // Creates oscilloscope bitmap
    public void createOscilloscopeBitmap() {
        Sub subW = getSubOfName("Width");
        Sub subH = getSubOfName("Height");

        // Width and height
        if ((subW != null) && (subW.getValue() != null) && (subW.getUnit() != null) &&
                (subH != null) && (subH.getValue() != null) && (subH.getUnit() != null)) {
            // Each unit order step is a factor of 1000 because of the *3. An order of 5 gives
            // 10^0, so the value is used as is, and an order of 4 gives 10^-3. Floor drops the
            // fraction, so "250.7" at exponent 0 becomes 250 pixels.
            int subTempInt = Glob.getUnitOrderFromUnit(subW.getUnit().toString()) * 3 - 15;
            float w = (float) Math.floor(Glob.atof(subW.getValue().toString()) * Math.pow(10, subTempInt));
            subTempInt = Glob.getUnitOrderFromUnit(subH.getUnit().toString()) * 3 - 15;
            float h = (float) Math.floor(Glob.atof(subH.getValue().toString()) * Math.pow(10, subTempInt));

            // Each side is at least 200 pixels, which also covers zero or negative input. The
            // smallest bitmap is 200x200 at 4 bytes per pixel, or 160,000 bytes.
            if (w < 200) {
                w = 200;
            }
            if (h < 200) {
                h = 200;
            }

            pictureBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(pictureBitmap);

            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.LTGRAY);
            backgroundPaint.setStyle(Paint.Style.FILL);
            // The gray fill is drawn before the text so the label appears on top.
            myCanvas.drawRect(0, 0, w - 1, h - 1, backgroundPaint);

            TextPaint myTextPaint = new TextPaint();
            myTextPaint.setStyle(Paint.Style.FILL);
            myTextPaint.setFakeBoldText(false); //setBold
            myTextPaint.setColor(Color.BLACK);
            myTextPaint.setTextSize(60f);
            myTextPaint.setAntiAlias(true);

            myTextPaint.setTextAlign(Paint.Align.CENTER);
            // The label is cut with an ellipsis at the end once it is wider than half the bitmap
            // width.
            String stext = (String) TextUtils.ellipsize("Oscilloscope", myTextPaint, w / 2, TextUtils.TruncateAt.END);
            // CENTER alignment centres the text on x. The y value is the baseline, so the text
            // sits just above the vertical middle.
            myCanvas.drawText(stext, w / 2, h / 2f, myTextPaint);
        }
    }


    // Scales oscilloscope bitmap to the current width and height subelements
    public void scaleOscilloscopeBitmap(boolean reset) {
        Sub subW = getSubOfName("Width");
        Sub subH = getSubOfName("Height");

        // Width and height
        if ((subW != null) && (subW.getValue() != null) && (subW.getUnit() != null) &&
                (subH != null) && (subH.getValue() != null) && (subH.getUnit() != null)) {
            // This must stay in step with the size computation in createOscilloscopeBitmap, or
            // scaling and creating give different sizes for the same subelements.
            int subTempInt = Glob.getUnitOrderFromUnit(subW.getUnit().toString()) * 3 - 15;
            float w = (float) Math.floor(Glob.atof(subW.getValue().toString()) * Math.pow(10, subTempInt));
            subTempInt = Glob.getUnitOrderFromUnit(subH.getUnit().toString()) * 3 - 15;
            float h = (float) Math.floor(Glob.atof(subH.getValue().toString()) * Math.pow(10, subTempInt));

            if (w < 200) {
                w = 200;
            }
            if (h < 200) {
                h = 200;
            }

            // This needs a bitmap from createOscilloscopeBitmap first. The old image is stretched,
            // not redrawn, so the label scales with it. With filter set to true the result is
            // smoothed rather than nearest-pixel.
            pictureBitmap = Bitmap.createScaledBitmap(pictureBitmap, (int) w, (int) h, true);

            // If width or height is missing, the method returns before this point, and nothing is
            // repainted even when reset is true.
            if (reset) {
                // The subelements are repainted onto the new bitmap first, and then the main
                // canvas is invalidated so the view redraws with it.
                processAndPaintSubelements(null, false, false, false);
                getMainCanvas().invalidate();
            }
        }
    }


    // Adds copies of the given subelements to the front of the list
    public void setSubelements(List<Sub> inputSub) {
        // Every listed field of each input must be non-null. A null field throws during
        // toString(), and the copies made before it stay in the list. Each field is passed to the
        // new Sub as a String snapshot.
        for (Sub s : inputSub) {
            Sub sub = new Sub(context);
            sub.setName(s.getName().toString());
            sub.setType(s.getType().toString());
            sub.setConstant(s.getConstant().toString());
            sub.setEditable(s.getEditable().toString());
            sub.setText(s.getText().toString());
            sub.setFont(s.getFont().toString());
            sub.setValue(s.getValue().toString());
            sub.setUnit(s.getUnit().toString());
            sub.setMinValue(s.getMinValue().toString());
            sub.setMaxValue(s.getMaxValue().toString());
            sub.setDenotation(s.getDenotation().toString());
            sub.setDesignation(s.getDesignation().toString());
            sub.setModelType(s.getModelType().toString());
            sub.setSubckt(s.getSubckt().toString());
            sub.setShift(s.getShift().toString());
            sub.setScale(s.getScale().toString());
            sub.setRotation(s.getRotation().toString());
            sub.setShowGraph(s.getShowGraph().toString());
            sub.setShowText(s.getShowText().toString());
            sub.setShowIndicator(s.getShowIndicator().toString());
            sub.setShowPlot(s.getShowPlot().toString());
            sub.setShowBox(s.getShowBox().toString());
            sub.setNumType(s.getNumType().toString());
            sub.setCursor1(s.getCursor1().toString());
            sub.setCursor2(s.getCursor2().toString());
            sub.setPoints(s.getPoints().toString());
            sub.setPlotColor(s.getPlotColor().toString());
            sub.setForegroundColor(s.getForegroundColor().toString());
            sub.setBackgroundColor(s.getBackgroundColor().toString());
            sub.setRoundedBox(s.getRoundedBox().toString());
            sub.setAlignment(s.getAlignment().toString());


            // Inserting at index 0 reverses the input and puts it ahead of the existing entries:
            // copying [A, B] onto [X] gives [B, A, X].
            subelements.add(0, sub);
        }
    }


    // Adds copies of the given settings subelements, filling empty values with defaults, and applies the settings
    public void setSettingsSubelements(List<Sub> inputSub) {
        // These defaults are written into the caller's own sub before copying. They match the
        // fallback values in settingsSubsSettingAfterStringsLoading, so change both together.
        for (Sub s : inputSub) {
            if ((s.getLineColor() == null) || (s.getLineColor().length() < 1)) {
                s.getLineColor().delete(0, s.getLineColor().length());
                s.getLineColor().append("#ff000000");
            }
            if ((s.getCanvasBackgroundColor() == null) || (s.getCanvasBackgroundColor().length() < 1)) {
                s.getCanvasBackgroundColor().delete(0, s.getCanvasBackgroundColor().length());
                s.getCanvasBackgroundColor().append("#ffffffff");
            }
            if ((s.getCanvasTextColor() == null) || (s.getCanvasTextColor().length() < 1)) {
                s.getCanvasTextColor().delete(0, s.getCanvasTextColor().length());
                s.getCanvasTextColor().append("#ff000000");
            }
            if ((s.getPlotForegroundColor() == null) || (s.getPlotForegroundColor().length() < 1)) {
                s.getPlotForegroundColor().delete(0, s.getPlotForegroundColor().length());
                s.getPlotForegroundColor().append("#ff555555");
            }
            if ((s.getPlotBackgroundColor() == null) || (s.getPlotBackgroundColor().length() < 1)) {
                s.getPlotBackgroundColor().delete(0, s.getPlotBackgroundColor().length());
                s.getPlotBackgroundColor().append("#ffffffff");
            }
            if ((s.getBoxBorderColor() == null) || (s.getBoxBorderColor().length() < 1)) {
                s.getBoxBorderColor().delete(0, s.getBoxBorderColor().length());
                s.getBoxBorderColor().append("#ffcccccc");
            }
            if ((s.getControlColor() == null) || (s.getControlColor().length() < 1)) {
                s.getControlColor().delete(0, s.getControlColor().length());
                s.getControlColor().append("#cccccccc");
            }
            if ((s.getGraphLineWidth() == null) || (s.getGraphLineWidth().length() < 1)) {
                s.getGraphLineWidth().delete(0, s.getGraphLineWidth().length());
                s.getGraphLineWidth().append("4");
            }

            if ((s.getForcePreserve() == null) || (s.getForcePreserve().length() < 1)) {
                s.getForcePreserve().delete(0, s.getForcePreserve().length());
                s.getForcePreserve().append("no");
            }

            if ((s.getForceGear() == null) || (s.getForceGear().length() < 1)) {
                s.getForceGear().delete(0, s.getForceGear().length());
                s.getForceGear().append("no");
            }

            if ((s.getWireColor() == null) || (s.getWireColor().length() < 1)) {
                s.getWireColor().delete(0, s.getWireColor().length());
                s.getWireColor().append("#ff555555");
            }


            Sub sub = new Sub(context);
            sub.setName(s.getName().toString());
            sub.setTitle(s.getTitle().toString());
            sub.setDescription(s.getDescription().toString());
            sub.setType(s.getType().toString());
            sub.setConstant(s.getConstant().toString());
            sub.setTransStart(s.getTransStart().toString());
            sub.setTransStop(s.getTransStop().toString());
            sub.setTransPointCount(s.getTransPointCount().toString());
            sub.setTransInitCond(s.getTransInitCond().toString());
            sub.setDcStart(s.getDcStart().toString());
            sub.setDcStop(s.getDcStop().toString());
            sub.setDcStep(s.getDcStep().toString());
            sub.setDcSrc(s.getDcSrc().toString());
            sub.setAcStart(s.getAcStart().toString());
            sub.setAcStop(s.getAcStop().toString());
            sub.setAcPointCount(s.getAcPointCount().toString());
            sub.setAcType(s.getAcType().toString());
            sub.setAnalysis(s.getAnalysis().toString());
            sub.setShowGrid(s.getShowGrid().toString());
            sub.setCanvasBackgroundColor(s.getCanvasBackgroundColor().toString());
            sub.setCanvasTextColor(s.getCanvasTextColor().toString());
            sub.setLineWidth(s.getLineWidth().toString());
            sub.setDate(s.getDate().toString());
            sub.setMinSize(s.getMinSize().toString());
            sub.setMaxSize(s.getMaxSize().toString());
            sub.setGridColor(s.getGridColor().toString());
            sub.setBoxMargins(s.getBoxMargins().toString());
            sub.setTextboxMargins(s.getTextboxMargins().toString());
            sub.setShowPins(s.getShowPins().toString());
            sub.setIecSymbols(s.getIecSymbols().toString());
            sub.setVersion(s.getVersion().toString());
            sub.setPrecision(s.getPrecision().toString());
            sub.setAutoTime(s.getAutoTime().toString());
            sub.setLineColor(s.getLineColor().toString());

            sub.setPlotForegroundColor(s.getPlotForegroundColor().toString());
            sub.setPlotBackgroundColor(s.getPlotBackgroundColor().toString());
            sub.setBoxBorderColor(s.getBoxBorderColor().toString());
            sub.setControlColor(s.getControlColor().toString());
            sub.setGraphLineWidth(s.getGraphLineWidth().toString());
            sub.setForcePreserve(s.getForcePreserve().toString());
            sub.setForceGear(s.getForceGear().toString());
            sub.setWireColor(s.getWireColor().toString());


            subelements.add(0, sub);
        }

        // This runs after all inputs are inserted, so the globals come from the final list order.
        settingsSubsSettingAfterStringsLoading();

    }



    // Processing settings subelements after loading
    public void settingsSubsSettingAfterStringsLoading() {

        boolean errorFlag;
        float tempFl;

        // Every sub in the list is checked, not only the ones just added, and each pass overwrites
        // the shared Glob values. So the last sub in the list decides them: the first input sub if
        // the list started empty, otherwise an older entry.
        for (Sub s : subelements) {
            // Each sub gets a back link to this element.
            s.setElem(this);

            int tempInt;

            //acType
            errorFlag = false;
            if (s.getAcType() == null) {
                errorFlag = true;
            } else if ((s.getAcType().toString().equals("DEC")) || (s.getAcType().toString().equals("LIN")) || (s.getAcType().toString().equals("OCT"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            // Matching is case-sensitive, so "dec" is replaced by DEC and logged.
            if (errorFlag == true) {
                s.setAcType("DEC");
                Glob.circuit.writeLog("Elem", "Wrong acType in setSettingsSubelements()");
            }

            //analysis
            errorFlag = false;
            if (s.getAnalysis() == null) {
                errorFlag = true;
            } else if ((s.getAnalysis().toString().equals("AC")) || (s.getAnalysis().toString().equals("DC")) || (s.getAnalysis().toString().equals("Transient"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setAnalysis("Transient");
                Glob.circuit.writeLog("Elem", "Wrong analysis in setSettingsSubelements()");
            }

            //showGrid
            errorFlag = false;
            if ((s.getShowGrid() == null) || (s.getShowGrid().length() <= 0)) {
                errorFlag = true;
            } else if (s.getShowGrid().toString().equals("yes")) {
                // Glob.showGrid is set here for both valid values. Any other value, including
                // empty, turns the grid on and stores "yes".
                Glob.showGrid = true;
                errorFlag = false;
            } else if (s.getShowGrid().toString().equals("no")) {
                Glob.showGrid = false;
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                Glob.showGrid = true;
                s.setShowGrid("yes");
                Glob.circuit.writeLog("Elem", "Wrong value of showGrid in setSettingsSubelements()");
            }

            //canvasBackgroundColor
            errorFlag = false;
            if ((s.getCanvasBackgroundColor() == null) || (s.getCanvasBackgroundColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getCanvasBackgroundColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setCanvasBackgroundColor("#ffffffff");
                Glob.circuit.writeLog("Elem", "Wrong value of canvasBackgroundColor in setSettingsSubelements()");
            }
            // The stored value is valid or the fallback at this point, so the conversion always
            // gets a checked color string.
            Glob.canvas_background_color = Glob.aToColor(s.getCanvasBackgroundColor().toString());

            //canvasTextColor
            errorFlag = false;
            if ((s.getCanvasTextColor() == null) || (s.getCanvasTextColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getCanvasTextColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setCanvasTextColor("#ff000000");
                Glob.circuit.writeLog("Elem", "Wrong value of canvasTextColor in setSettingsSubelements()");
            }
            Glob.canvas_text_color = Glob.aToColor(s.getCanvasTextColor().toString());


            //plotForegroundColor
            errorFlag = false;
            if ((s.getPlotForegroundColor() == null) || (s.getPlotForegroundColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getPlotForegroundColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setPlotForegroundColor("#ff555555");
                Glob.circuit.writeLog("Elem", "Wrong value of plotForegroundColor in setSettingsSubelements()");
            }
            Glob.plot_foreground_color = Glob.aToColor(s.getPlotForegroundColor().toString());


            //plotBackgroundColor
            errorFlag = false;
            if ((s.getPlotBackgroundColor() == null) || (s.getPlotBackgroundColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getPlotBackgroundColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setPlotBackgroundColor("#ffffffff");
                Glob.circuit.writeLog("Elem", "Wrong value of plotBackgroundColor in setSettingsSubelements()");
            }
            Glob.plot_background_color = Glob.aToColor(s.getPlotBackgroundColor().toString());


            //boxBorderColor
            errorFlag = false;
            if ((s.getBoxBorderColor() == null) || (s.getBoxBorderColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getBoxBorderColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setBoxBorderColor("#ffcccccc");
                Glob.circuit.writeLog("Elem", "Wrong value of boxBorderColor in setSettingsSubelements()");
            }
            Glob.box_border_color = Glob.aToColor(s.getBoxBorderColor().toString());


            //controlColor
            errorFlag = false;
            if ((s.getControlColor() == null) || (s.getControlColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getControlColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setControlColor("#cccccccc");
                Glob.circuit.writeLog("Elem", "Wrong value of controlColor in setSettingsSubelements()");
            }
            Glob.control_color = Glob.aToColor(s.getControlColor().toString());
            // The scroll bar paint is rebuilt after Glob.control_color changes, so the new color
            // is used.
            Glob.circuit.setScrollBarsPaint();


            //graphLineWidth
            errorFlag = false;
            if ((s.getGraphLineWidth() == null) || (s.getGraphLineWidth().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getGraphLineWidth().toString())) {
                float tempWidth = Float.parseFloat(s.getGraphLineWidth().toString());
                // The accepted range is 1 to 10 inclusive, and the fallback "4" is stored as text
                // so the parse below succeeds.
                if ((tempWidth < 1) || (tempWidth > 10)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setGraphLineWidth("4");
                Glob.circuit.writeLog("Elem", "Wrong value of graphLineWidth in setSettingsSubelements()");
            }
            Glob.graphLineWidth = Float.parseFloat(s.getGraphLineWidth().toString());


            //lineWidth
            errorFlag = false;
            if ((s.getLineWidth() == null) || (s.getLineWidth().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getLineWidth().toString())) {
                float tempWidth = Float.parseFloat(s.getLineWidth().toString());
                // The range is 0.2 to 20 inclusive. This field has no default in
                // setSettingsSubelements, so an empty value reaches this check and becomes "5".
                if ((tempWidth < 0.2) || (tempWidth > 20)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setLineWidth("5");
                Glob.circuit.writeLog("Elem", "Wrong value of lineWidth in setSettingsSubelements()");
            }
            Glob.lineWidth = Float.parseFloat(s.getLineWidth().toString());


            //minSize
            errorFlag = false;
            if ((s.getMinSize() == null) || (s.getMinSize().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getMinSize().toString())) {
                float tempFl1 = Float.parseFloat(s.getMinSize().toString());
                // minSize must be within 0 to 1 and maxSize within 1 to 100, both inclusive.
                // Nothing here requires minSize to be below maxSize.
                if ((tempFl1 < 0) || (tempFl1 > 1)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setMinSize("0.1");
                Glob.circuit.writeLog("Elem", "Wrong value of minSize in setSettingsSubelements()");
            }
            Glob.minSize = Float.parseFloat(s.getMinSize().toString());


            //maxSize
            errorFlag = false;
            if ((s.getMaxSize() == null) || (s.getMaxSize().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getMaxSize().toString())) {
                float tempFl1 = Float.parseFloat(s.getMaxSize().toString());
                if ((tempFl1 < 1) || (tempFl1 > 100)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setMaxSize("40");
                Glob.circuit.writeLog("Elem", "Wrong value of maxSize in setSettingsSubelements()");
            }
            Glob.maxSize = Float.parseFloat(s.getMaxSize().toString());


            //gridColor
            errorFlag = false;
            if ((s.getGridColor() == null) || (s.getGridColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getGridColor().toString())) {
                // The grid color goes straight to the circuit through Color.parseColor, which
                // reads the #AARRGGBB form, and is not stored in a Glob field.
                Glob.circuit.setGridColor(Color.parseColor(s.getGridColor().toString()));
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                Glob.circuit.setGridColor(Color.parseColor("#22333333"));
                s.setGridColor("#22333333");
                Glob.circuit.writeLog("Elem", "Wrong value of gridColor in setSettingsSubelements()");
            }

            //boxMargins
            errorFlag = false;
            if ((s.getBoxMargins() == null) || (s.getBoxMargins().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getBoxMargins().toString())) {
                tempFl = Float.parseFloat(s.getBoxMargins().toString());
                // Box and textbox margins accept 0 to 100 inclusive, and fall back to 0.
                if ((tempFl < 0) || (tempFl > 100)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setBoxMargins("0");
                Glob.circuit.writeLog("Elem", "Wrong value of box margins in setSettingsSubelements()");
            }
            Glob.boxMargins = Float.parseFloat(s.getBoxMargins().toString());

            //textBoxMargins
            errorFlag = false;
            if ((s.getTextboxMargins() == null) || (s.getTextboxMargins().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getTextboxMargins().toString())) {
                tempFl = Float.parseFloat(s.getTextboxMargins().toString());
                if ((tempFl < 0) || (tempFl > 100)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setTextboxMargins("0");
                Glob.circuit.writeLog("Elem", "Wrong value of textbox margins in setSettingsSubelements()");
            }
            Glob.textBoxMargins = Float.parseFloat(s.getTextboxMargins().toString());

            //showPins
            errorFlag = false;
            if ((s.getShowPins() == null) || (s.getShowPins().length() <= 0)) {
                errorFlag = true;
            } else if ((s.getShowPins().toString().equals("yes")) || (s.getShowPins().toString().equals("no"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setShowPins("yes");
                Glob.circuit.writeLog("Elem", "Wrong value of showPins in setSettingsSubelements()");
            }


            //iecSymbols
            errorFlag = false;
            if ((s.getIecSymbols() == null) || (s.getIecSymbols().length() <= 0)) {
                errorFlag = true;
            } else if ((s.getIecSymbols().toString().equals("yes")) || (s.getIecSymbols().toString().equals("no"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setIecSymbols("no");
                Glob.circuit.writeLog("Elem", "Wrong value of iecSymbols in setSettingsSubelements()");
            }

            //autoTime
            errorFlag = false;
            if ((s.getAutoTime() == null) || (s.getAutoTime().length() <= 0)) {
                errorFlag = true;
            } else if ((s.getAutoTime().toString().equals("yes")) || (s.getAutoTime().toString().equals("no"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setAutoTime("yes");
                Glob.circuit.writeLog("Elem", "Wrong value of autoTime in setSettingsSubelements()");
            }

            //precision
            errorFlag = false;
            if ((s.getPrecision() == null) || (s.getPrecision().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isInteger(s.getPrecision().toString())) {
                tempInt = Integer.parseInt(s.getPrecision().toString());
                // Precision must be a whole number from 2 to 10, and falls back to 2.
                if ((tempInt < 2) || (tempInt > 10)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setPrecision("2");
                Glob.circuit.writeLog("Elem", "Wrong value of precision in setSettingsSubelements()");
            }
            Glob.precision = Integer.parseInt(s.getPrecision().toString());

            //dcOrAcAnalysis
            if ((s.getAnalysis().toString().equals("DC")) || (s.getAnalysis().toString().equals("AC"))) {
                Glob.dcOrAcAnalysis = true;
            } else {
                Glob.dcOrAcAnalysis = false;
            }

            //lineColor
            errorFlag = false;
            if ((s.getLineColor() == null) || (s.getLineColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getLineColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setLineColor("#ff000000");
                Glob.circuit.writeLog("Elem", "Wrong value of lineColor in setSettingsSubelements()");
            }
            // The line color feeds Glob.symbol_color. The wire color is converted next to it in
            // the same pass.
            Glob.symbol_color = Glob.aToColor(s.getLineColor().toString());
            Glob.wire_color = Glob.aToColor(s.getWireColor().toString());

        }
    }


}
