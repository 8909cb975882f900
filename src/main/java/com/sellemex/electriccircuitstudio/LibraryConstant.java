/*
 * Collects the geometry of a library symbol parsed from text attributes: a name, eight rotation,
 * position and anchor entries, a five-value indicator, its pins and its drawing objects. Each
 * parsing setter matches its whole input against a fixed pattern. On a match it writes the parsed
 * integers into the fixed-size arrays; on a mismatch it logs through Glob.circuit.writeLog and
 * leaves the earlier values untouched. The list setters insert at index 0, so pins and symbol
 * objects end up in the reverse of the order they were read.
 */
package com.sellemex.electriccircuitstudio;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryConstant {
    /**
     * Tag passed with every parse error to Glob.circuit.writeLog.
     */
    private static final String TAG = "LibraryConstant";

    //from class definition
    private StringBuffer name = new StringBuffer();
    private List<SymbolObject> symbolObjects = new ArrayList<>();
    private List<ConstantPin> libraryElementPins = new ArrayList<>();
    /**
     * The r, x, y and anch arrays share an index, with the k-th parsed group filling slot k. The
     * getters return these arrays themselves, so callers see and may change the stored values.
     */
    private int[] r = new int[8];
    private int[] x = new int[8];
    private int[] y = new int[8];

    private int[] anch = new int[8];

    private int[] indicator = new int[5];

    //Getters & Setters

    public StringBuffer getName() {
        return name;
    }

    /**
     * Clears and refills the same StringBuffer rather than replacing it, so a reference obtained
     * earlier from getName reflects the new name.
     */
    public void setName(String name) {
        this.name.delete(0, this.name.length());
        this. name.append(name);
    }

    public List<ConstantPin> getLibraryElementPins() {
        return libraryElementPins;
    }

    public void setPin(String pin) {
        // Expects '(x1 y1)(x2 y2)(flag)' with no extra spaces, because matches() must cover the
        // whole string. For example, '(0 -10)(5 -10)(1)' gives setPin(0, -10, 5, -10, true), and
        // only the flag '1' yields true.
        Pattern pPin = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](\\d+)[)]");
        Matcher mPin = pPin.matcher(pin);
        if(mPin.matches()) {
            ConstantPin constantPin = new ConstantPin();
            constantPin.setPin(Glob.atoi(mPin.group(1)), Glob.atoi(mPin.group(2)), Glob.atoi(mPin.group(3)),
                    Glob.atoi(mPin.group(4)), mPin.group(5).equals("1"));
            this.libraryElementPins.add(0, constantPin);
        } else {
            String errorMessage = "Wrong string in setPin()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public int[] getR() {
        return r;
    }

    public void setRotation(String rotation) {
        // Rotation values are unsigned: a minus sign, or any count other than eight numbers
        // separated by single spaces, fails the match and only logs.
        Pattern pRotation = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+)");
        Matcher mRotation = pRotation.matcher(rotation);
        if(mRotation.matches()) {
            this.r[0] = Glob.atoi(mRotation.group(1));
            this.r[1] = Glob.atoi(mRotation.group(2));
            this.r[2] = Glob.atoi(mRotation.group(3));
            this.r[3] = Glob.atoi(mRotation.group(4));
            this.r[4] = Glob.atoi(mRotation.group(5));
            this.r[5] = Glob.atoi(mRotation.group(6));
            this.r[6] = Glob.atoi(mRotation.group(7));
            this.r[7] = Glob.atoi(mRotation.group(8));
        } else {
            String errorMessage = "Wrong string in setRotation()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public int[] getX() {
        return x;
    }

    public int[] getY() {
        return y;
    }

    public void setPosition(String position) {
        // Eight '(x y)' pairs with no separator between them. Pair k fills x[k] and y[k], so '(3
        // -4)' as the first pair gives x[0] = 3 and y[0] = -4.
        Pattern pPosition = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(]" +
                "(-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
        Matcher mPosition = pPosition.matcher(position);
        if(mPosition.matches()) {
            this.x[0] = Glob.atoi(mPosition.group(1));
            this.y[0] = Glob.atoi(mPosition.group(2));
            this.x[1] = Glob.atoi(mPosition.group(3));
            this.y[1] = Glob.atoi(mPosition.group(4));
            this.x[2] = Glob.atoi(mPosition.group(5));
            this.y[2] = Glob.atoi(mPosition.group(6));
            this.x[3] = Glob.atoi(mPosition.group(7));
            this.y[3] = Glob.atoi(mPosition.group(8));
            this.x[4] = Glob.atoi(mPosition.group(9));
            this.y[4] = Glob.atoi(mPosition.group(10));
            this.x[5] = Glob.atoi(mPosition.group(11));
            this.y[5] = Glob.atoi(mPosition.group(12));
            this.x[6] = Glob.atoi(mPosition.group(13));
            this.y[6] = Glob.atoi(mPosition.group(14));
            this.x[7] = Glob.atoi(mPosition.group(15));
            this.y[7] = Glob.atoi(mPosition.group(16));
        } else {
            String errorMessage = "Wrong string in setPosition()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public int[] getAnch() {
        return anch;
    }

    public void setAnchor(String anchor) {
        // Same unsigned eight-number format as setRotation.
        Pattern pAnchor = Pattern.compile("(\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+)");
        Matcher mAnchor = pAnchor.matcher(anchor);
        if (mAnchor.matches()) {
            this.anch[0] = Glob.atoi(mAnchor.group(1));
            this.anch[1] = Glob.atoi(mAnchor.group(2));
            this.anch[2] = Glob.atoi(mAnchor.group(3));
            this.anch[3] = Glob.atoi(mAnchor.group(4));
            this.anch[4] = Glob.atoi(mAnchor.group(5));
            this.anch[5] = Glob.atoi(mAnchor.group(6));
            this.anch[6] = Glob.atoi(mAnchor.group(7));
            this.anch[7] = Glob.atoi(mAnchor.group(8));
        } else {
            String errorMessage = "Wrong string in setAnchor()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public int[] getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        // Two signed '(a b)' pairs followed by one signed '(c)' fill indicator[0..4] in reading
        // order; '(1 2)(3 4)(5)' gives {1, 2, 3, 4, 5}.
        Pattern pIndicator = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+)[)]");
        Matcher mIndicator = pIndicator.matcher(indicator);
        if(mIndicator.matches()) {
            this.indicator[0] = Glob.atoi(mIndicator.group(1));
            this.indicator[1] = Glob.atoi(mIndicator.group(2));
            this.indicator[2] = Glob.atoi(mIndicator.group(3));
            this.indicator[3] = Glob.atoi(mIndicator.group(4));
            this.indicator[4] = Glob.atoi(mIndicator.group(5));
        } else {
            String errorMessage = "Wrong string in setIndicator()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public List<SymbolObject> getSymbolObjects() {
        return symbolObjects;
    }

    public void setTextbox(String attr) {
        // Text boxes only record their type; attr is not parsed here.
        SymbolObject symbolObject = new SymbolObject();
        symbolObject.setType(SymbolObject.objectType.TEXT_OBJECT);
        this.symbolObjects.add(0, symbolObject);
    }

    public void setCircle(String attr) {
        SymbolObject symbolObject = new SymbolObject();
        symbolObject.setType(SymbolObject.objectType.CIRCLE_OBJECT);
        // Circle, arc and line objects get their type first and then hand attr to SymbolObject for
        // parsing.
        symbolObject.setCircle(attr);
        this.symbolObjects.add(0, symbolObject);
    }

    public void setArc(String attr) {
        SymbolObject symbolObject = new SymbolObject();
        symbolObject.setType(SymbolObject.objectType.ARC_OBJECT);
        symbolObject.setArc(attr);
        this.symbolObjects.add(0, symbolObject);
    }

    public void setLine(String attr) {
        SymbolObject symbolObject = new SymbolObject();
        symbolObject.setType(SymbolObject.objectType.LINE_OBJECT);
        symbolObject.setLine(attr);
        this.symbolObjects.add(0, symbolObject);
    }

    public void setWire(String attr) {
        // Wire and picture objects, like text boxes, keep only their type and ignore attr.
        SymbolObject symbolObject = new SymbolObject();
        symbolObject.setType(SymbolObject.objectType.WIRE_OBJECT);
        this.symbolObjects.add(0, symbolObject);
    }

    public void setPicture(String attr) {
        SymbolObject symbolObject = new SymbolObject();
        symbolObject.setType(SymbolObject.objectType.PICTURE_OBJECT);
        this.symbolObjects.add(0, symbolObject);
    }
}
