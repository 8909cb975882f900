package com.sellemex.electriccircuitstudio;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Elem {
    private Vibrator vibe;
    private List<Sub> subelements;
    private Pos pos;
    private String localFillColor;

    // Draw a triangle
    public void drawTriangle(Canvas canvas, Paint paint, int color,
                      float x1, float y1, float x2, float y2, float x3, float y3) {
        paint.setStrokeWidth(1f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // This method builds its own Path and ignores localFillColor, unlike the filled-shape
        // methods below.
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
    }

    // Draw a filled triangle
    public void drawFilledTriangleShape(Canvas canvas, Paint paint, Path path,
                                 int color, float x1, float y1, float x2, float y2, float x3, float y3) {
        paint.setStrokeWidth(1f);
        // localFillColor overrides the colour argument only when Glob.isColor accepts it. This
        // check runs before Color.parseColor, which throws on strings it cannot parse.
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        // The caller's Path is reset after drawing, so the same Path object can be passed to the
        // next shape. The Paint is left with this colour, fill style and stroke width.
        path.reset();
    }

    // Draw a filled rectangle
    public void drawFilledRectangleShape(Canvas canvas, Paint paint, Path path,
                                  int color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a filled circle
    public void drawFilledCircleShape(Canvas canvas, Paint paint, int color, float cx, float cy, float radius) {
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    // Draw a filled arc loop
    public void drawFilledArcShape(Canvas canvas, Paint paint, Path path,
                                   int color, float x1, float y1, float x2, float y2, float startAngle, float sweepAngle) {
        RectF rect = new RectF();
        rect.set(x1, y1, x2, y2);
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // forceMoveTo = true starts a new contour at the arc start. close() then joins the arc end
        // back to its start with a straight chord. Angles are in degrees, measured clockwise from
        // the positive x axis.
        path.arcTo(rect, startAngle, sweepAngle, true);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a filled shape with one rounded side
    public void drawFilledANDShape(Canvas canvas, Paint paint, Path path,
                                    int color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        RectF rect = new RectF();
        // The oval is symmetric about x = 0 (from x1 to -x1). Example: x1 = -100 gives a width of
        // 200, so the arc's right edge is at x = 100.
        rect.set(x1, y1, -x1, y3);
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        // With a start of 270 and a sweep of 180, the arc runs from the top of the oval through
        // its right edge to the bottom. forceMoveTo = false draws a straight line from (x2, y2) to
        // the arc start.
        path.arcTo(rect, 270, 180, false);
        path.lineTo(x4, y4);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a filled shape with two rounded sides
    public void drawFilledORShape(Canvas canvas, Paint paint, Path path, int color) {
        RectF rect = new RectF();
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(-130, -150);
        path.lineTo(20, -128);
        rect.set(-130, -130, 130, 130);
        // The front arc runs from 280 to 440 (that is, 80) degrees on a 260 x 260 oval centred at
        // the origin.
        path.arcTo(rect, 280, 160, false);
        path.lineTo(-130, 150);
        rect.set(-170, -150, -90, 150);
        // A negative sweep from 90 to -90 runs through 0 degrees: the right edge of the oval
        // centred at x = -130. This cuts a concave back that ends at (-130, -150), the start
        // point.
        path.arcTo(rect, 90, -180, false);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a custom filled shape with two rounded sides
    public void drawFilledORCustomShape(Canvas canvas, Paint paint, Path path, int color) {
        RectF rect = new RectF();
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        path.moveTo(-170, -150);
        path.lineTo(10, -129);
        rect.set(-170, -130, 145, 130);
        path.arcTo(rect, 280, 160, false);
        path.lineTo(-170, 150);
        rect.set(-210, -150, -130, 150);
        // The back arc's oval is centred at x = -170 and ends at (-170, -150), which is where the
        // outline started.
        path.arcTo(rect, 90, -180, false);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a custom filled shape with two rounded sides (5-pin variant)
    public void drawFilledORCustom5pinShape(Canvas canvas, Paint paint, Path path, int color) {
        RectF rect = new RectF();
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(-125, -249);
        path.lineTo(20, -228);
        rect.set(-130, -231, 130, 231);
        path.arcTo(rect, 280, 160, false);
        path.lineTo(-125, 249);
        rect.set(-150, -248, -90, 248);
        path.arcTo(rect, 90, -180, false);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a 5-point filled shape
    public void drawFilled5pointShape(Canvas canvas, Paint paint, Path path, int color,
                                      float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float x5, float y5) {
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x5, y5);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Find the lowest label color number among the wires connected (directly or through other wires) to the current element
    // whose "pin-1-W-V" subelement is shown as plot, indicator, text or graph.
    // If no such wire is found, return null
    public String findAdjacentColoredWire() {
        Pos pin = new Pos();
        Pos adjacent1 = new Pos();
        Pos adjacent2 = new Pos();
        List<Elem> coloredWires = new ArrayList<>();
        List<Elem> wiresToProcess = new ArrayList<>();
        List<Elem> wiresProcessed = new ArrayList<>();

        if (Glob.circuit.getCircuitElements() == null || Glob.circuit.getCircuitElements().size() == 0) {
            // Circuit has not been created yet: exit
            return null;
        }

		// Get circuit elements and initialize previouslyProcessed[] array
		List<Elem> circuitElements = new ArrayList<>(Glob.circuit.getCircuitElements());
        // The elements are copied into an array once, so indexes into previouslyProcessed stay
        // aligned with the same elements for the whole search.
        int max = circuitElements.size();
        Elem[] circuitElementsArray = new Elem[max];
        circuitElements.toArray(circuitElementsArray);
        max = circuitElements.size();
        Integer[] previouslyProcessed = new Integer[max];
        for (int i=0; i<max; i++) {
            previouslyProcessed[i] = 0;
        }

        // Set the current element
        wiresToProcess.add(this);
        Elem[] wiresToProcessArray = new Elem[wiresToProcess.size()];
        wiresToProcess.toArray(wiresToProcessArray);

        int i = 0;
        do {
            wiresProcessed.clear();

			// Search all circuit elements for wires connected to the wires to be processed
            for (int j=0; j<circuitElementsArray.length; j++) {
                Elem circuitElement = circuitElementsArray[j];
                // Each wire is taken at most once: previouslyProcessed[j] is set when it joins the
                // frontier and is never cleared. This element itself is always skipped, even when
                // it is a wire.
                if (circuitElement.isWire() && circuitElement != this && previouslyProcessed[j] == 0) {
                    // Check if any of the current wires to be processed are connected to this circuit element
                    for (int k=0; k<circuitElement.getPinCount(); k++) {
                        pin.x = circuitElement.getPinPosX(k);
                        pin.y = circuitElement.getPinPosY(k);
                        for (int h=0; h<wiresToProcessArray.length; h++) {
                            Elem elem = wiresToProcessArray[h];
                            if (elem.getPinCount() == 2) {
                                adjacent1.x = elem.getPinPosX(0);
                                adjacent1.y = elem.getPinPosY(0);
                                adjacent2.x = elem.getPinPosX(1);
                                adjacent2.y = elem.getPinPosY(1);
                                // A wire matches when any of its pins sits on either end of a
                                // frontier wire. The contains() check stops a wire that touches
                                // two frontier wires from being added twice in one round.
                                if (((pin.x == adjacent1.x && pin.y == adjacent1.y) || (pin.x == adjacent2.x && pin.y == adjacent2.y)) &&
                                    !wiresProcessed.contains(circuitElement)) {
                                    wiresProcessed.add(circuitElement);
                                    previouslyProcessed[j] = 1;
                                    // Remember the wire if its voltage subelement is shown
                                    Sub currentSub = circuitElement.getSubOfName("pin-1-W-V");
                                    // Only wires whose "pin-1-W-V" subelement has at least one of
                                    // plot, indicator, text or graph set to "yes" are collected.
                                    // Wires that fail this check still extend the search.
                                    if (currentSub != null && (currentSub.getShowPlot().toString().equals("yes") ||
                                        currentSub.getShowIndicator().toString().equals("yes") ||
                                        currentSub.getShowText().toString().equals("yes") ||
                                        currentSub.getShowGraph().toString().equals("yes"))) {
                                        coloredWires.add(circuitElement);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Store elements just added in order to be used in the next iteration
            if (wiresProcessed.size() > 0) {
                wiresToProcessArray = new Elem[wiresProcessed.size()];
                wiresProcessed.toArray(wiresToProcessArray);
            }

            i++;
        }
		while (i < circuitElements.size() * 5 && wiresProcessed.size() > 0);  // exit if cannot find more connected wires or after too many iterations

        // Find the lowest label color of the colored wires found
        if (coloredWires.size() > 0) {
            max = coloredWires.size();
            Elem[] coloredWiresArray = new Elem[max];
            coloredWires.toArray(coloredWiresArray);
            boolean validWireFound = false;
            int lowest = 0;
            for (i=0; i<max; i++) {
                Elem adjacentElem = coloredWiresArray[i];
                Sub currentSub = adjacentElem.getSubOfName("pin-1-W-V");
                // The display flags are checked again here. lowest starts from the first entry (i
                // == 0), and any smaller label colour number replaces it. Example: colours 4, 2, 7
                // give "2".
                if (currentSub != null && (currentSub.getShowPlot().toString().equals("yes") ||
                    currentSub.getShowIndicator().toString().equals("yes") ||
                    currentSub.getShowText().toString().equals("yes") ||
                    currentSub.getShowGraph().toString().equals("yes"))) {
                    validWireFound = true;
                    int currentColor = currentSub.getLabelColorNumber();
                    if (i == 0 || currentColor < lowest) {
                        lowest = currentColor;
                    }
                }
            }
            if (validWireFound == true) {
                // The result is returned as a decimal string, not a colour value.
                return String.valueOf(lowest);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Advances the active subelement through 1..max, where max is the highest N among the
     * "switched-N" subelements. Example: with switched-1..switched-3 and active 3, the next active
     * is 1.
     */
    public void toggleSwitch() {
        // Toggle switch: toggle the active Sub number
        int max = 1;
        int j = 1;
        boolean switchedError = true;  // stays set if no valid switched-XX subelement is found
        // The vibration fires before the names are checked, so it also happens when nothing is
        // toggled.
        vibe.vibrate(100); // milliseconds

        // Compute the maximum number of switched-XX subelements of the current element
        for (Sub currentSubelement : subelements) {
            if (currentSubelement != null && currentSubelement.getName() != null && currentSubelement.getName().toString().startsWith("switched-")) {
                String stringSubNumber;
                String stringSubName = currentSubelement.getName().toString();
                int subCounter = 0;
                // \d* also matches an empty number ("switched-"), so Glob.isInteger decides
                // whether the name is valid.
                Pattern p = Pattern.compile("switched-(\\d*)");

                // Obtain subelement number in stringSubName
                Matcher matcher = p.matcher(stringSubName);
                if (matcher.matches()) {
                    stringSubNumber = matcher.group(1);
                    if (Glob.isInteger(stringSubNumber)) {
                        subCounter = Integer.parseInt(stringSubNumber);
                        switchedError = false;
                    } else {
                        switchedError = true;
                        Glob.circuit.writeLog("Elem", "Wrong label name in GestureDetector");
                        // One malformed "switched-" name stops the scan and leaves switchedError
                        // set, so the switch is not toggled even if valid names were seen before
                        // it.
                        break;
                    }
                } else {
                    switchedError = true;
                    Glob.circuit.writeLog("Elem", "Wrong label name in GestureDetector");
                    break;
                }

                // Obtain maximum subelement number
                if (subCounter > max) {
                    max = subCounter;
                }
            }
        }

        // max starts at 1, so an element whose only subelement is switched-1 keeps active sub 1.
        if (switchedError == false) {
            // Compute the next switched-XX subelement index
            if (max > getActiveSub()) {
                j = getActiveSub() + 1;
            } else {
                j = 1;
            }

            // Set the new active sub
            setActiveSub(j);

            // Update, process and paint subelements
            processAndPaintSubelements(null, false, false, false);
            circuitMainCanvasInvalidate();
            Glob.valueChanged = true;  // switch toggled, set "value changed" flag
        }
    }

    // Set the user-defined coordinate system origin (origin type subelement)
    public void setUserOrigin() {
        String text;
        String newSubText;
        String freeTitle;

        if (getActiveSubText() != null) {
            // The first character of the active subelement text is set aside here and put back
            // unchanged before saving (see below).
            text = getActiveSubText().substring(1);
        } else {
            text = "";
        }

		// Set origin type subelement value field to "User"
        // Use below Pattern to search only for the "type~origin" subelement together with its "value" field; 8 = Pattern.MULTILINE
        newSubText = text;
        // group(1) spans from "type~origin|" to "value~" inside one subelement, because [^`]
        // cannot cross the backtick separator. Only the value text up to the next | or ` is
        // replaced. Example: "type~origin|\ntitle~subelement1|\nname~Origin|\nvalue~Auto" becomes
        // "...value~User".
        Pattern p = Pattern.compile(String.format("(type~%s[|]\\s*[^`]*%s~)[^|`]*", "origin", "value"), 8);
        Matcher matcher = p.matcher(newSubText);
        if (matcher.find()) {
            newSubText = matcher.replaceFirst(matcher.group(1) + "User");
        } else {
            if (!text.equals("")) {
                // Subelements are separated by "`\n". No separator is added when the text is
                // empty, so the new subelement does not start with a blank entry.
                newSubText += "`\n";
            }
            freeTitle = findFreeTitle();
            newSubText += String.format(Locale.ROOT, "type~origin|\ntitle~%s|\nname~Origin|\nvalue~User", freeTitle);
        }

        // Update subelement text
        newSubText = getActiveSubText().substring(0, 1) + newSubText;  // reinsert the first character
        setActiveSubText(newSubText);
    }

    // find a free title to be assigned to an origin type subelement of the current element (e.g. subelement1, subelement2, ...)
    public String findFreeTitle() {
        String text;
        String[] splitStr1;
        String[] splitStr2;
        // Titles subelement1..subelement999 map to indexes 1..999. Numbers outside that range are
        // ignored.
        int[] takenTitle = new int[1000];  // index 0 is not used

        // create the array of taken titles
        for (int i=0; i<takenTitle.length; i++) {
            takenTitle[i] = 0;
        }
        text = getActiveSubText().substring(1);
        if (text != null && !text.equals("")) {
            splitStr1 = text.split("\\`");
            if (splitStr1 != null && splitStr1.length >= 1) {
                for (int i=0; i<splitStr1.length; i++) {
                    splitStr2 = splitStr1[i].split("\\|");
                    if (splitStr2 != null && splitStr2.length >= 2) {
                        // Only the second "|" field of each subelement is examined for
                        // "title~...". A title placed in any other field is not counted.
                        splitStr2 = splitStr2[1].split("\\~");
                        if (splitStr2 != null && splitStr2.length == 2) {
                            String subKey = splitStr2[0].trim();
                            String subValue = splitStr2[1].trim();
                            // Check the "title" subelement field
                            if (subKey.equals("title") && subValue.startsWith("subelement") && subValue.length() > 10) {
                                if (Glob.isInteger(subValue.substring(10))) {
                                    int number = Integer.parseInt(subValue.substring(10));
                                    if (number >= 1 && number <= 999) {
                                        takenTitle[number] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                // Returns the lowest free number. Example: with subelement1 and subelement3 taken,
                // the result is subelement2.
                for (int i=1; i<takenTitle.length; i++) {
                    if (takenTitle[i] == 0) {
                        return String.format(Locale.ROOT, "subelement%d", i);
                    }
                }
                // When 1..999 are all taken, this returns a title that is already in use.
                return "subelement999";  // all titles from 1 to 999 are taken
            } else {
                return "subelement1";
            }
        } else {
            return "subelement1";
        }
    }

    /**
     * Digital elements are recognised by exact name match. A "Custom element" is digital when its
     * digitalTechnology value parameter is non-null.
     */
    public boolean isDigitalElement() {
        if (getName().equals("NOT gate") ||
            getName().equals("AND gate") ||
            getName().equals("NAND gate") ||
            getName().equals("OR gate") ||
            getName().equals("NOR gate") ||
            getName().equals("XOR gate") ||
            getName().equals("XNOR gate") ||
            getName().equals("SR latch") ||
            getName().equals("D flip-flop") ||
            getName().equals("T flip-flop") ||
            getName().equals("JK flip-flop") ||
            getName().equals("7-segment display") ||
            getName().equals("7-segment decoder")) {
            return true;
        } else if (getName().equals("Custom element")) {
            if (getCustomParameterByType("digitalTechnology", "value") != null) {  // customParameter parameter exists and is not null
                return true;
            } else {
                return false;
            }
        } else if (getName().startsWith("Custom")) {
            // For other "Custom..." names, the symbol subelement's value decides. Each pin-count
            // name accepts only its own symbol set.
            String symbolValue = null;
            Sub tmpSub = getSubOfType("symbol");
            if (tmpSub != null && tmpSub.getValue() != null) {
                symbolValue = tmpSub.getValue().toString();
            }
            if (tmpSub != null && symbolValue != null &&
                ((getName().equals("Custom 2-pin 2") && (symbolValue.equals("Buffer-2-sym") ||
                                                         symbolValue.equals("Inverter-2-sym") ||
                                                         symbolValue.equals("Schmitt-trigger-2-sym") ||
                                                         symbolValue.equals("Schmitt-trigger-inv-2-sym"))) ||
                 (getName().equals("Custom 2-pin") && (symbolValue.equals("Buffer-sym") ||
                                                       symbolValue.equals("Inverter-sym") ||
                                                       symbolValue.equals("Schmitt-trigger-sym") ||
                                                       symbolValue.equals("Schmitt-trigger-inv-sym"))) ||
                 (getName().equals("Custom 3-pin") && (symbolValue.equals("AND-sym") ||
                                                       symbolValue.equals("NAND-sym"))) ||
                 (getName().equals("Custom 3-pin") && (symbolValue.equals("OR-sym") ||
                                                       symbolValue.equals("NOR-sym") ||
                                                       symbolValue.equals("XOR-sym") ||
                                                       symbolValue.equals("XNOR-sym"))) ||
                 (getName().equals("Custom 4-pin 3") && (symbolValue.equals("AND-3-sym") ||
                                                         symbolValue.equals("NAND-3-sym"))) ||
                 (getName().equals("Custom 4-pin 3") && (symbolValue.equals("OR-3-sym") ||
                                                         symbolValue.equals("NOR-3-sym") ||
                                                         symbolValue.equals("XOR-3-sym") ||
                                                         symbolValue.equals("XNOR-3-sym"))) ||
                 (getName().equals("Custom 5-pin 2") && (symbolValue.equals("AND-4-sym") ||
                                                         symbolValue.equals("NAND-4-sym"))) ||
                 (getName().equals("Custom 5-pin 2") && (symbolValue.equals("OR-4-sym") ||
                                                         symbolValue.equals("NOR-4-sym") ||
                                                         symbolValue.equals("XOR-4-sym") ||
                                                         symbolValue.equals("XNOR-4-sym"))))) {
                return true;
            }
        }
        return false;
    }
}
