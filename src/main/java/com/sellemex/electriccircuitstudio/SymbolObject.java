package com.sellemex.electriccircuitstudio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One drawing primitive of a symbol. Only the array matching its type is meaningful; the others
 * stay zero.
 */
public class SymbolObject
    {
    //********************************************************
    //********************************************************
    public enum objectType
        {
        LINE_OBJECT,
        WIRE_OBJECT,
        ARC_OBJECT,
        CIRCLE_OBJECT,
        TEXT_OBJECT,
        INDICATOR_OBJECT,
        PICTURE_OBJECT;
        }
    //********************************************************
    //********************************************************
    private static final String TAG = "SymbolObject";
    //********************************************************
    //********************************************************
    private objectType type;
    //LINE_OBJECT and WIRE_OBJECT: start and end of line (can be negative as well)
    private float[] line;
    //ARC_OBJECT: seven arc values (can be negative as well)
    private float[] arc;
    //CIRCLE_OBJECT
    private float[] circle;
    //********************************************************
    //********************************************************
    public SymbolObject()
        {
        // The arrays are allocated once and filled in place by the setters; the getters return the
        // live arrays.
        line = new float[4];
        arc = new float[7];
        circle = new float[3];
        }
    //********************************************************
    //********************************************************
    public void setType(objectType t)
        {
        type = t;
        }
    public objectType getType()
        {
        return(type);
        }
    //********************************************************
    //********************************************************
    public float[] getLine()
        {
        return(line);
        }
    /**
     * Needs exactly two integer pairs separated by single spaces with no extra text, so "(10
     * -5)(20 0)" gives {10, -5, 20, 0}. On a mismatch the old values are kept and a log entry is
     * written, which needs Glob.circuit to be non-null.
     */
    public void setLine(String output)
        //Read string of form "(x y)(x y)"
        {
        //Check all properties => Pattern.compile() creates a regular expression
        Pattern p = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
        //Create Matcher that compares pattern (p) with input (output)
        Matcher m = p.matcher(output);

        //If match
        if(m.matches())
            {
            //x of start
            line[0] = Glob.atoi(m.group(1));
            //y of start
            line[1] = Glob.atoi(m.group(2));
            //x of end
            line[2] = Glob.atoi(m.group(3));
            //y of end
            line[3] = Glob.atoi(m.group(4));
            }
        else
            Glob.circuit.writeLog(TAG, "Wrong string in setLine()");
        }
    //********************************************************
    //********************************************************
    public float[] getArc()
        {
        return(arc);
        }
    /**
     * Needs seven integers separated by single spaces, the seventh unsigned, for example "(1 -2 3
     * 4 5 6 7)" giving {1, -2, 3, 4, 5, 6, 7}. A mismatch keeps the old values and logs through
     * Glob.circuit.
     */
    public void setArc(String output)
        //Read string of seven numbers in parentheses, the last one not negative
        {
        //Check all properties => Pattern.compile() creates a regular expression
        Pattern p = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (\\d+)[)]");
        //Create Matcher that compares pattern (p) with input (output)
        Matcher m = p.matcher(output);
        //If match
        if(m.matches())
            {
            // Each group goes to the array position of the same order, converted by Glob.atoi and
            // stored as float.
            arc[0] = Glob.atoi(m.group(1));
            arc[1] = Glob.atoi(m.group(2));
            arc[2] = Glob.atoi(m.group(3));
            arc[3] = Glob.atoi(m.group(4));
            arc[4] = Glob.atoi(m.group(5));
            arc[5] = Glob.atoi(m.group(6));
            arc[6] = Glob.atoi(m.group(7));
            }
        else
            Glob.circuit.writeLog(TAG, "Wrong string in setArc()");
        }
    //********************************************************
    //********************************************************
    public float[] getCircle()
        {
        return(circle);
        }
    /**
     * "(5 -5 3)" gives {5, -5, 3}. The pattern also accepts a negative third value. A mismatch
     * keeps the old values and logs.
     */
    public void setCircle(String output)
    //Read string of form "(x y r)"
        {
        //Check all properties => Pattern.compile() creates a regular expression
        Pattern p = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+)[)]");
        //Create Matcher that compares pattern (p) with input (output)
        Matcher m = p.matcher(output);
        //If match
        if(m.matches())
            {
            //x
            circle[0] = Glob.atoi(m.group(1));
            //y
            circle[1] = Glob.atoi(m.group(2));
            //r
            circle[2] = Glob.atoi(m.group(3));
            }
        else
            Glob.circuit.writeLog(TAG, "Wrong string in setCircle()");
        }
    //********************************************************
    //********************************************************
    }
