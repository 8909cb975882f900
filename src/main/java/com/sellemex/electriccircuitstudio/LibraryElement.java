/*
 * Holds one placed library element read from text: its name, description, flip text, rotation,
 * position and list of subelements, plus which subelement is active. Text fields are cleared and
 * refilled in place. When their input does not match, the parsing setters log through
 * Glob.circuit.writeLog and change nothing.
 */
package com.sellemex.electriccircuitstudio;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryElement {
    private static final String TAG = "LibraryElement";

    //from class definition
    private StringBuffer name = new StringBuffer();
    private StringBuffer description = new StringBuffer();
    private List<Sub> subelements = new ArrayList<>();
    private StringBuffer flip = new StringBuffer();
    private int rotation;
    private Pos pos = new Pos();
    private int activeSub;
    private String activeSubText = "";

    //Getters & Setters

    public StringBuffer getName() {
        return name;
    }

    public void setName(String name) {
        this.name.delete(0, this.name.length());
        this.name.append(name);
    }

    public StringBuffer getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description.delete(0, this.description.length());
        this.description.append(description);
    }

    public List<Sub> getSubelements() {
        return subelements;
    }

    public void addSub(Sub sub) {
        // New subelements go to the front, so the list runs in reverse of the order they were
        // added.
        this.subelements.add(0, sub);
    }

    public Pos getPosition() {
        return pos;
    }

    public void setPosition(String position) {
        // Position must be exactly '(x y)' with signed integers. It is written into the existing
        // pos object, so a Pos returned earlier by getPosition sees the update.
        Pattern pPosition = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]");
        Matcher mPosition = pPosition.matcher(position);
        if(mPosition.matches()) {
            this.pos.x = Glob.atoi(mPosition.group(1));
            this.pos.y = Glob.atoi(mPosition.group(2));
        } else {
            String errorMessage = "Wrong string in setPosition()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        // Only an unsigned integer with nothing around it matches; '-90' or ' 90' is logged and
        // leaves rotation as it was.
        Pattern pRotation = Pattern.compile("(\\d+)");
        Matcher mRotation = pRotation.matcher(rotation);
        if(mRotation.matches()) {
            this.rotation = Glob.atoi(mRotation.group(1));
        } else {
            String errorMessage = "Wrong string in setRotation()";
            Glob.circuit.writeLog(TAG, errorMessage);
        }
    }

    public StringBuffer getFlip() {
        return flip;
    }

    public void setFlip(String flip) {
        this.flip.delete(0, this.flip.length());
        this.flip.append(flip);
    }

    public int getActiveSub() {
        return activeSub;
    }

    public void setActiveSub(String activeSub) {
        if(activeSub != null && activeSub.length() > 0) {
            // Only the first character is read, so '12' gives 1. Null or empty text resets
            // activeSub to 0.
            this.activeSub = Glob.atoi(activeSub.substring(0, 1));
        } else {
            this.activeSub = 0;
        }
    }

    public String getActiveSubText() {
        return activeSubText;
    }

    public void setActiveSubText(String activeSubText) {
        this.activeSubText = activeSubText;
    }
}
