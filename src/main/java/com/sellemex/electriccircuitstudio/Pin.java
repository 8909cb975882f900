/*
 * Plain data holder for one element pin: its offset from the element, the offset of its number
 * label, the pinNr, vdcNr, nodeNr and insideNumber values, a horiz flag and the owning Elem.
 */
package com.sellemex.electriccircuitstudio;

public class Pin {
    /**
     * Both Pos fields start allocated, so setRelPosX/Y and setNumRelPosX/Y work without an earlier
     * setter call.
     */
    private Pos relPos = new Pos();  //position of this pin to element
    private Pos numRelPos = new Pos(); //position of this pin number to element
    private int pinNr;
    private int vdcNr;
    private int nodeNr;
    private Elem elem;
    private boolean horiz;
    private int insideNumber;

    //Getters & Setters

    public Pos getRelPos() {
        return relPos;
    }

    public void setRelPos(Pos relPos) {
        // Stores the caller's Pos object itself, so later setRelPosX/Y calls change that shared
        // object; setNumRelPos behaves the same way.
        this.relPos = relPos;
    }

    public void setRelPosX(int attr) {
        this.relPos.x = attr;
    }

    public void setRelPosY(int attr) {
        this.relPos.y = attr;
    }

    public Pos getNumRelPos() {
        return numRelPos;
    }

    public void setNumRelPos(Pos attr) {
        this.numRelPos = attr;
    }

    public void setNumRelPosX(int attr) {
        this.numRelPos.x = attr;
    }

    public void setNumRelPosY(int attr) {
        this.numRelPos.y = attr;
    }

    public int getPinNr() {
        return pinNr;
    }

    public void setPinNr(int pinNr) {
        this.pinNr = pinNr;
    }

    public int getVdcNr() {
        return vdcNr;
    }

    public void setVdcNr(int vdcNr) {
        this.vdcNr = vdcNr;
    }

    public int getNodeNr() {
        return nodeNr;
    }

    public void setNodeNr(int nodeNr) {
        this.nodeNr = nodeNr;
    }

    public Elem getElem() {
        return elem;
    }

    public void setElem(Elem elem) {
        this.elem = elem;
    }

    public boolean getHoriz() {
        return horiz;
    }

    public void setHoriz(boolean horiz) {
        this.horiz = horiz;
    }

    public int getInsideNumber() {
        return insideNumber;
    }

    public void setInsideNumber(int insideNumber) {
        this.insideNumber = insideNumber;
    }

}
