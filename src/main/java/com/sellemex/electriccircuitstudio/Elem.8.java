package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Elem class represents one placed circuit element.
 * It holds the element's position, rotation, subelements, pins and bounding boxes.
 * */

public class Elem
{

    private Pos pos;		// absolute (in canvas coordinates)
    private int rotation;   // in degrees: 0, 90, 180 or 270
    private View mainCanvas;
    private View mainCanvas2;
    private View mainCanvas3;
    private RelativeLayout mainCanvasWebView;		// Advanced text only
    private Bitmap pictureBitmap;

    private List<Sub> subelements;

    private int[][] relBounds;	// x1, y1, x2, y2; [0] = body, [1] and [2] = further wire segments
    private int[][] absBounds;

    private int pinCount;
    private Pin[] pinArray;
    private Pin[] pinArrayStatic;
    private int[] pinPosX;		// helper arrays for pin coordinates
    private int[] pinPosY;

    // wires
    private int[] wp;			// wire points: (x1, y1, x2, y2, x3, y3, ...)
    private int wCount;			// number of wire segments


    /**
     * Builds the bounding boxes from the symbol objects of the "Main" subelement's library
     * constant: slot 0 is the body, and slots 1 and 2 are the second and third wire segments. All
     * values are relative to the element origin, and absBounds receives the same values here.
     */
    public void createBoundingAndSelectBox() {
        // element and subelement coordinates are relative to the element coordinate origin

        Pos min1 = new Pos();		// body
        Pos max1 = new Pos();
        Pos min2 = new Pos();		// second wire segment
        Pos max2 = new Pos();
        Pos min3 = new Pos();		// third wire segment
        Pos max3 = new Pos();
        // These sentinels stay in relBounds[0] and absBounds[0] if there is no "Main" subelement,
        // no library constant or no contributing symbol object, leaving min above max.
        min1.y = Integer.MAX_VALUE;
        min1.x = Integer.MAX_VALUE;
        max1.y = Integer.MIN_VALUE;
        max1.x = Integer.MIN_VALUE;

        // Only the "Main" subelement supplies shapes. Other subelements are read only for sizes
        // and shifts.
        Sub s = getSubOfType("Main");

        if (s != null) {

            LibraryConstant libraryConstant = s.getLibraryConstant();
            if (libraryConstant != null) {

                SymbolObject symbolObject;
                float[] symbolLine;
                float[] symbolArc;
                float[] symbolCircle;

                double pictureShiftX;
                double pictureShiftY;

                List<SymbolObject> symbolObjects = libraryConstant.getSymbolObjects();
                for (SymbolObject it : symbolObjects) {
                    pictureShiftX = 0.0d;		// default for shiftX when no Shift in x subelement exists
                    pictureShiftY = 0.0d;		// default for shiftY when no Shift in y subelement exists
                    symbolObject = it;

                    switch (symbolObject.getType()) {	// largest / smallest x / y of each symbol object
                        case LINE_OBJECT:

                            symbolLine = symbolObject.getLine();
                            // Math.min of a float and an int yields a float, and the cast
                            // truncates toward zero, so 12.9 becomes 12 and -3.5 becomes -3.
                            min1.x = (int)Math.min(symbolLine[0], min1.x);
                            min1.y = (int)Math.min(symbolLine[1], min1.y);
                            min1.x = (int)Math.min(symbolLine[2], min1.x);
                            min1.y = (int)Math.min(symbolLine[3], min1.y);
                            max1.x = (int)Math.max(symbolLine[0], max1.x);
                            max1.y = (int)Math.max(symbolLine[1], max1.y);
                            max1.x = (int)Math.max(symbolLine[2], max1.x);
                            max1.y = (int)Math.max(symbolLine[3], max1.y);

                            break;

                        case ARC_OBJECT:

                            symbolArc = symbolObject.getArc();
                            // Only the first four values enter the box, taken as two points.
                            min1.x = (int)Math.min(Math.min(symbolArc[0], symbolArc[2]), min1.x);
                            min1.y = (int)Math.min(Math.min(symbolArc[1], symbolArc[3]), min1.y);
                            max1.x = (int)Math.max(Math.max(symbolArc[0], symbolArc[2]), max1.x);
                            max1.y = (int)Math.max(Math.max(symbolArc[1], symbolArc[3]), max1.y);

                            break;

                        case CIRCLE_OBJECT:

                            symbolCircle = symbolObject.getCircle();
                            // The box is the first two values plus or minus the third. For
                            // example, (10, 20, 5) gives x 5..15 and y 15..25.
                            min1.x = (int)Math.min(symbolCircle[0] - symbolCircle[2], min1.x);
                            min1.y = (int)Math.min(symbolCircle[1] - symbolCircle[2], min1.y);
                            max1.x = (int)Math.max(symbolCircle[0] + symbolCircle[2], max1.x);
                            max1.y = (int)Math.max(symbolCircle[1] + symbolCircle[2], max1.y);

                            break;

                        case TEXT_OBJECT: {

                            Sub shiftXSub = getSubOfName("Shift in x");
                            Sub shiftYSub = getSubOfName("Shift in y");

                            if(     shiftXSub != null && shiftXSub.getValue() != null && shiftXSub.getUnit() != null &&		// subelement may be missing or have no value
                                    shiftYSub != null && shiftYSub.getValue() != null && shiftYSub.getUnit() != null) {

                                // The factor is 10^(order*3 - 15): an order of 5 gives 1, so the
                                // value is used as is, and an order of 4 gives 0.001.
                                pictureShiftX = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftXSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftXSub.getValue().toString());
                                pictureShiftY = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftYSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftYSub.getValue().toString());
                            }

                            Sub textboxSub = getSubOfName("Textbox");

                            // The shift is truncated to int before the float arithmetic. For
                            // example, a shift of 12.7 and a box width of 40 give x from 12 - 20 -
                            // 10 = -18 to 12 + 20 + 10 = 42.
                            min1.x = (int)Math.min((int)pictureShiftX - textboxSub.getBoxWidth() / 2.0f - 10.0f, min1.x);
                            min1.y = (int)Math.min((int)pictureShiftY - textboxSub.getBoxHeight() / 2.0f - 10.0f, min1.y);
                            max1.x = (int)Math.max((int)pictureShiftX + textboxSub.getBoxWidth() / 2.0f + 10.0f, max1.x);
                            max1.y = (int)Math.max((int)pictureShiftY + textboxSub.getBoxHeight() / 2.0f + 10.0f, max1.y);

                            break;
                        }

                        case PICTURE_OBJECT:

                            if(getName().equals("Advanced text")) {

                                Sub widthSub = getSubOfName("Width");
                                Sub heightSub = getSubOfName("Height");
                                Sub shiftXSub = getSubOfName("Shift in x");
                                Sub shiftYSub = getSubOfName("Shift in y");

                                if(widthSub != null && widthSub.getValue() != null && widthSub.getUnit() != null &&		// subelement may be missing or have no value
                                        heightSub != null && heightSub.getValue() != null && heightSub.getUnit() != null &&
                                        shiftXSub != null && shiftXSub.getValue() != null && shiftXSub.getUnit() != null &&
                                        shiftYSub != null && shiftYSub.getValue() != null && shiftYSub.getUnit() != null) {

                                    double calcWidth = Math.pow(10.0d, Glob.getUnitOrderFromUnit(widthSub.getUnit().toString()) * 3 - 15) * Glob.atof(widthSub.getValue().toString());
                                    double calcHeight = Math.pow(10.0d, Glob.getUnitOrderFromUnit(heightSub.getUnit().toString()) * 3 - 15) * Glob.atof(heightSub.getValue().toString());
                                    double calcShiftX = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftXSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftXSub.getValue().toString());
                                    double calcShiftY = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftYSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftYSub.getValue().toString());

                                    // Half the size is rounded, so a width of 75 gives 38. With a
                                    // shift of 10, x runs from -28 to 48.
                                    min1.x = Math.min((int)(calcShiftX - Math.round(calcWidth / 2.0d)), min1.x);
                                    min1.y = Math.min((int)(calcShiftY - Math.round(calcHeight / 2.0d)), min1.y);
                                    max1.x = Math.max((int)(calcShiftX + Math.round(calcWidth / 2.0d)), max1.x);
                                    max1.y = Math.max((int)(calcShiftY + Math.round(calcHeight / 2.0d)), max1.y);

                                }
                                // Advanced text and Oscilloscope leave the switch here, so the
                                // Custom minimum below never applies to them. If any of their size
                                // or shift subelements is missing, they add nothing to the box.
                                break;

                            } else if(getName().equals("Oscilloscope")) {

                                Sub widthSub = getSubOfName("Width");
                                Sub heightSub = getSubOfName("Height");

                                if(widthSub != null && widthSub.getValue() != null && widthSub.getUnit() != null &&
                                        heightSub != null && heightSub.getValue() != null && heightSub.getUnit() != null) {

                                    // The Oscilloscope box ignores any shift and is always
                                    // symmetric about the origin.
                                    double halfWidth = Math.pow(10.0d, Glob.getUnitOrderFromUnit(widthSub.getUnit().toString()) * 3 - 15) * Glob.atof(widthSub.getValue().toString()) / 2.0d;
                                    double halfHeight = Math.pow(10.0d, Glob.getUnitOrderFromUnit(heightSub.getUnit().toString()) * 3 - 15) * Glob.atof(heightSub.getValue().toString()) / 2.0d;

                                    // centered on the element origin
                                    min1.x = Math.min((int)-Math.round(halfWidth), min1.x);
                                    min1.y = Math.min((int)-Math.round(halfHeight), min1.y);
                                    max1.x = Math.max((int)Math.round(halfWidth), max1.x);
                                    max1.y = Math.max((int)Math.round(halfHeight), max1.y);
                                }
                                break;
                            }

                            if(getName().equals("Picture")) {		// only for the picture element

                                Sub shiftXSub = getSubOfName("Shift in x");
                                Sub shiftYSub = getSubOfName("Shift in y");

                                if(shiftXSub != null && shiftXSub.getValue() != null && shiftXSub.getUnit() != null &&		// subelement may be missing or have no value
                                        shiftYSub != null && shiftYSub.getValue() != null && shiftYSub.getUnit() != null) {

                                    pictureShiftX = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftXSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftXSub.getValue().toString());
                                    pictureShiftY = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftYSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftYSub.getValue().toString());
                                }

                                // Here half the bitmap size is rounded. A width of 101 gives 50.5,
                                // which rounds to 51, so x spans -51 to 51 around the shift.
                                min1.x = Math.min((int)(pictureShiftX - Math.round((double)pictureBitmap.getWidth() / 2.0d)), min1.x);
                                min1.y = Math.min((int)(pictureShiftY - Math.round((double)pictureBitmap.getHeight() / 2.0d)), min1.y);
                                max1.x = Math.max((int)(pictureShiftX + Math.round((double)pictureBitmap.getWidth() / 2.0d)), max1.x);
                                max1.y = Math.max((int)(pictureShiftY + Math.round((double)pictureBitmap.getHeight() / 2.0d)), max1.y);

                            } else {

                                // Here integer division truncates instead. A width of 101 gives x
                                // from -50 to 50.
                                min1.x = Math.min(-pictureBitmap.getWidth() / 2, min1.x);
                                min1.y = Math.min(-pictureBitmap.getHeight() / 2, min1.y);
                                max1.x = Math.max(pictureBitmap.getWidth() / 2, max1.x);
                                max1.y = Math.max(pictureBitmap.getHeight() / 2, max1.y);
                            }

                            // custom elements get a box of at least 100 x 100

                            if(getName().startsWith("Custom"))
                            {
                                min1.x = Math.min(min1.x, -50);
                                min1.y = Math.min(min1.y, -50);
                                max1.x = Math.max(max1.x, 50);
                                max1.y = Math.max(max1.y, 50);
                            }

                            break;

                        case WIRE_OBJECT:

                            int line_thickness_div_2 = Glob.WIRE_BOX_THICKNESS / 2;

                            // Slots 1 and 2 are cleared first, so a wire that loses segments does
                            // not keep stale boxes from its earlier shape.
                            relBounds[1][0] = relBounds[1][1] = relBounds[1][2] = relBounds[1][3] = 0;		// no second relBoundingBox by default
                            relBounds[2][0] = relBounds[2][1] = relBounds[2][2] = relBounds[2][3] = 0;		// no third relBoundingBox by default
                            absBounds[1][0] = absBounds[1][1] = absBounds[1][2] = absBounds[1][3] = 0;		// no second absBoundingBox by default
                            absBounds[2][0] = absBounds[2][1] = absBounds[2][2] = absBounds[2][3] = 0;		// no third absBoundingBox by default


                            // These are assignments, not min/max, so a wire object replaces
                            // whatever earlier symbol objects put into the body box. Each segment
                            // box is padded by half of WIRE_BOX_THICKNESS on every side.
                            min1.x = Math.min(wp[0], wp[2]) - line_thickness_div_2;
                            min1.y = Math.min(wp[1], wp[3]) - line_thickness_div_2;
                            max1.x = Math.max(wp[0], wp[2]) + line_thickness_div_2;
                            max1.y = Math.max(wp[1], wp[3]) + line_thickness_div_2;

                            // Segment k uses wp[2k] to wp[2k+3], so wCount 2 needs wp[0..5] and
                            // wCount 3 needs wp[0..7]. No segment beyond the third gets a box.
                            if (wCount == 2 || wCount == 3) {		// second wire segment

                                min2.x = Math.min(wp[2], wp[4]) - line_thickness_div_2;
                                min2.y = Math.min(wp[3], wp[5]) - line_thickness_div_2;
                                max2.x = Math.max(wp[2], wp[4]) + line_thickness_div_2;
                                max2.y = Math.max(wp[3], wp[5]) + line_thickness_div_2;
                                relBounds[1][0] = min2.x;
                                relBounds[1][1] = min2.y;
                                relBounds[1][2] = max2.x;
                                relBounds[1][3] = max2.y;
                                absBounds[1][0] = min2.x;
                                absBounds[1][1] = min2.y;
                                absBounds[1][2] = max2.x;
                                absBounds[1][3] = max2.y;
                            }


                            if (wCount == 3) {		// third wire segment

                                min3.x = Math.min(wp[4], wp[6]) - line_thickness_div_2;
                                min3.y = Math.min(wp[5], wp[7]) - line_thickness_div_2;
                                max3.x = Math.max(wp[4], wp[6]) + line_thickness_div_2;
                                max3.y = Math.max(wp[5], wp[7]) + line_thickness_div_2;
                                relBounds[2][0] = min3.x;
                                relBounds[2][1] = min3.y;
                                relBounds[2][2] = max3.x;
                                relBounds[2][3] = max3.y;
                                absBounds[2][0] = min3.x;
                                absBounds[2][1] = min3.y;
                                absBounds[2][2] = max3.x;
                                absBounds[2][3] = max3.y;
                            }

                            break;

                        case INDICATOR_OBJECT:		// not part of the bounding box

                            break;

                        default:

                            Glob.circuit.writeLog("Elem", "Warning: unknown constant object in createBoundingAndSelectBox()");
                            break;
                    }
                }
            }
        }

        // for all object types

        relBounds[0][0] = min1.x;
        relBounds[0][1] = min1.y;
        relBounds[0][2] = max1.x;
        relBounds[0][3] = max1.y;
        absBounds[0][0] = min1.x;
        absBounds[0][1] = min1.y;
        absBounds[0][2] = max1.x;
        absBounds[0][3] = max1.y;
    }






    public void createPins()		// builds the pin arrays; pinCount is 0 if the element has no pins
    {
        ConstantPin cp1 = new ConstantPin();
        ConstantPin cp2 = new ConstantPin();

        List<ConstantPin> constantPinsList = new ArrayList<>();

        int wp_diff;	// index of the first point of the last wire segment

        // A wire gets exactly two pins, one at its start point and one at its end point.
        if(this.isWire()) {

            // one pin at each end of the wire, 40 units long
            int direction;

            // direction is +1 or -1, the sign of the start minus the end, so the pin points away
            // from the segment. A zero-length segment uses +1.
            if(wp[0] == wp[2]) { // first segment is vertical

                if(wp[1] == wp[3]) direction = 1;
                else direction = Math.abs(wp[1] - wp[3]) / (wp[1] - wp[3]);

                cp1.setPin(wp[0], wp[1], wp[0] + direction * 40, wp[1] + direction * 40, false);

            } else {

                if(wp[0] == wp[2]) direction = 1;
                else direction = Math.abs(wp[0] - wp[2]) / (wp[0] - wp[2]);

                cp1.setPin(wp[0], wp[1], wp[0] + direction * 40, wp[1] + direction * 40, true);
            }


            // wp_diff is the index of the last segment's start point. For example, wCount 3 gives
            // wp[4], wp[5] to wp[6], wp[7]. Any wCount other than 1 or 2 is treated as 3.
            if(this.wCount == 1) wp_diff = 0;
            else if(this.wCount == 2) wp_diff = 2;
            else wp_diff = 4;


            if(wp[wp_diff] == wp[2 + wp_diff]) {	// last segment is vertical

                if(wp[3 + wp_diff] == wp[1 + wp_diff]) direction = 1;
                else direction = Math.abs(wp[3 + wp_diff] - wp[1 + wp_diff]) / (wp[3 + wp_diff] - wp[1 + wp_diff]);

                cp2.setPin(wp[2 + wp_diff], wp[3 + wp_diff], wp[2 + wp_diff] + direction * 40, wp[3 + wp_diff] + direction * 40, false);

            } else {

                if(wp[2 + wp_diff] == wp[wp_diff]) direction = 1;
                else direction = Math.abs(wp[2 + wp_diff] - wp[wp_diff]) / (wp[2 + wp_diff] - wp[wp_diff]);

                cp2.setPin(wp[2 + wp_diff], wp[3 + wp_diff], wp[2 + wp_diff] + direction * 40, wp[3 + wp_diff] + direction * 40, true);
            }

            // Inserting cp2 first and then cp1 at index 0 leaves the start pin as pin 0 and the
            // end pin as pin 1.
            constantPinsList.add(0, cp2);	// add the pins to the list, start pin first
            constantPinsList.add(0, cp1);

        } else {		// component or library element

            Sub s = getSubOfType("Main");

            if (s != null) {

                LibraryConstant libraryConstant = s.getLibraryConstant();
                if (libraryConstant != null) {

                    List<ConstantPin> libraryElementPins = libraryConstant.getLibraryElementPins();
                    for (ConstantPin pin : libraryElementPins) {
                        // Pin numbers are assigned from list position below, so the library's last
                        // pin becomes pin 0. Switching to a plain add() would renumber every pin
                        // of every library element.
                        constantPinsList.add(0, pin);	// inserted at the front, so the list is in reverse order
                    }
                }
            }
        }


        if(constantPinsList.size() != 0) {

            this.pinCount = constantPinsList.size();

            this.pinArray = null;
            this.pinArrayStatic = null;
            // pinArray and pinArrayStatic start with identical values but hold separate Pin
            // objects, so changing one does not change the other.
            this.pinArray = new Pin[this.pinCount];
            this.pinArrayStatic = new Pin[this.pinCount];
            this.pinPosX = new int[this.pinCount];
            this.pinPosY = new int[this.pinCount];

            int pCount = 0;

            Iterator<ConstantPin> it = constantPinsList.iterator();

            while (it.hasNext()) {
                // cp1 is reused as the loop variable. The wire's start pin is already stored in
                // the list, so reassigning it loses nothing.
                cp1 = it.next();

                this.pinArray[pCount] = new Pin();
                this.pinArrayStatic[pCount] = new Pin();

                this.pinArray[pCount].setPinNr(pCount);
                this.pinArrayStatic[pCount].setPinNr(pCount);
                // New Pin objects are created every time, so node and Vdc numbers from any earlier
                // pins are reset to 0.
                this.pinArray[pCount].setNodeNr(0);
                this.pinArrayStatic[pCount].setNodeNr(0);
                this.pinArray[pCount].setVdcNr(0);
                this.pinArrayStatic[pCount].setVdcNr(0);

                this.pinArray[pCount].setRelPosX(cp1.getX());
                this.pinArrayStatic[pCount].setRelPosX(cp1.getX());
                this.pinArray[pCount].setRelPosY(cp1.getY());
                this.pinArrayStatic[pCount].setRelPosY(cp1.getY());
                this.pinArray[pCount].setNumRelPosX(cp1.getNumX());
                this.pinArrayStatic[pCount].setNumRelPosX(cp1.getNumX());
                this.pinArray[pCount].setNumRelPosY(cp1.getNumY());
                this.pinArrayStatic[pCount].setNumRelPosY(cp1.getNumY());

                this.pinArray[pCount].setHoriz(cp1.getHoriz());
                this.pinArrayStatic[pCount].setHoriz(cp1.getHoriz());
                this.pinArray[pCount].setElem(this);
                this.pinArrayStatic[pCount].setElem(this);

                pCount++;
            }

            // set absolute pin positions only after all relative values are assigned
            setAbsPinsPosFromRel();

        } else {
            this.pinCount = 0;
        }
    }

    /** Moves the element and its label subelements to the given position.
     * @param posNew new absolute position; negative coordinates are rejected
     */
    public void setPosition(Pos posNew) {

        Pos subRelPos1 = new Pos();
        Pos subRelPos2 = new Pos();

        // Zero is accepted. A negative coordinate only writes a log entry and leaves the element,
        // its labels and its pins unchanged.
        if(posNew.x >= 0  && posNew.y >= 0) {

            // Only label subelements carry their own absolute bounds here. They are shifted by the
            // move delta: moving from (100, 100) to (150, 80) shifts them by (+50, -20).
            for(Sub it : subelements) {

                if(it.isLabel()) {

                    it.getAbsBounds(subRelPos1, subRelPos2);
                    subRelPos1.x += posNew.x - this.pos.x;
                    subRelPos1.y += posNew.y - this.pos.y;
                    subRelPos2.x += posNew.x - this.pos.x;
                    subRelPos2.y += posNew.y - this.pos.y;
                    it.setAbsBounds(subRelPos1.x, subRelPos1.y, subRelPos2.x, subRelPos2.y);
                }
            }

            // This must come after the label loop, because the delta there is computed from the
            // old pos.
            this.pos.x = posNew.x;
            this.pos.y = posNew.y;

                // The absolute pins, bounds and wire points are derived from the new pos, so they
                // are recomputed only after it is stored.
                setAbsPinsPosFromRel();
                setAbsBoundsFromRel();    // pos has changed -> so also absBounds

                if (this.isWire()) {
                    setAbsWirePointsFromRel();
                }

            circuitMainCanvasInvalidate();
            Glob.checkProgram("Set position");

        } else Glob.circuit.writeLog("Elem", "Wrong position in setPosition()");
    }


    /**
     * Adds newRotation to the current rotation. Only 90, 180 and 270 are applied; 0 is ignored,
     * and any other angle is logged and ignored. Wires are never rotated.
     */
    public void rotate(int newRotation, boolean actRecalculate) {
        // newRotation is added to the current rotation

        if(isWire()) return;	// wires are not rotated
        if(newRotation == 0) return;
        if(newRotation == 90 || newRotation == 180 || newRotation == 270) {}
        else {
            Glob.circuit.writeLog("Elem", "Warning: bad rotation angle in rotate()");
            return;
        }

        // The sum wraps: for example, 270 + 180 gives 90.
        rotation = (rotation + newRotation) % 360;

        // Pins are removed from their junctions while they still hold their old positions, and
        // added back only after the new relative and absolute positions are set.
        this.removePinsFromJunctions();
        setRelPinsPos();
        setAbsPinsPosFromRel();		// set absolute from relative ones
        addPinsToJunctions();

        processAndPaintSubelements(null, actRecalculate, false, false);

        // Advanced text is drawn in mainCanvasWebView, so that view is invalidated instead of
        // mainCanvas.
        if(this.getName().equals("Advanced text")) {
            mainCanvasWebView.invalidate();
        } else
            mainCanvas.invalidate();
        if(isWire()) {
            mainCanvas2.invalidate();
            mainCanvas3.invalidate();
        }
        circuitMainCanvasInvalidate();
        Glob.checkProgram("Rotate");
    }

}
