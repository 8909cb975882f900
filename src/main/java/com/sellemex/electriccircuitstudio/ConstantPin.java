/*
 * A plain holder of one pin's fixed geometry: setPin writes all five values together and the
 * getters read them back. Nothing is computed or checked, so the coordinates keep whatever sign
 * and range the library or wire gave.
 */
package com.sellemex.electriccircuitstudio;

/**
 * A pin as the library or a wire defines it: its position relative to the unrotated element,
 * the position of its pin number, and whether it points horizontally. Elem copies these values
 * into its Pin objects.
 */
public class ConstantPin {
    private int x;      //position of this pin to element
    private int y;
    private int numX;   //position of this pin number to element
    private int numY;
    /**
     * True when the pin points horizontally; false otherwise, and also before setPin is called.
     */
    private boolean horiz;

    /**
     * Sets all values at once.
     */
    public void setPin(int x, int y, int numX, int numY, boolean horiz) {
        this.x = x;
        this.y = y;
        this.numX = numX;
        this.numY = numY;
        this.horiz = horiz;
    }

    //Getters

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getNumX() {
        return numX;
    }

    public int getNumY() {
        return numY;
    }

    public boolean getHoriz() {
        return horiz;
    }
}
