package com.sellemex.electriccircuitstudio;

import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    private View paramWheel;
    private int wheelCanvasWidth;
    private int wheelCanvasPos;
    private int wheelIncrease;
    private int wheelDecrease;
    private int wheelSensitivity;
    private boolean wheelDigitIsSelected;
    private TextView digit0, digit1, digit2, digit3, digit4, digit5, digit6, digit7, digit8, digit9;
    private ValueView paramValue;
    private Sub paramSub;
    private Handler delayHandler;
    private boolean savingIsRunning;
    private SeekBar paramSeekBar;
    private Spinner paramSignSpinner, paramUnitSpinner;
    private boolean blockParamSeekSpinners;
    private int paramSeekBarMin;

    /**
     * Horizontal scroll handler for the parameter wheel; it always returns false. Positive
     * distanceX gives direction 2, a decrement, and negative gives direction 1, an increment.
     */
    public boolean scrollWheel (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int direction = 0;
        if (distanceX != 0) {  // store scroll direction
            if (distanceX > 0) {
                direction = 2;
            } else {
                direction = 1;
            }
        }
        if (direction == 0) {  // no horizontal movement
            return false;
        }
        // Sensitivity thins out events: 50 passes every 2nd event, 33 every 3rd, 20 every 5th and
        // 10 every 10th, counted per direction. Reversing direction resets the other counter. 100,
        // or any unlisted value, passes every event.
        if (direction != 0 && wheelSensitivity != 100) {  // check sensitivity
            if (direction == 2) {
                wheelIncrease++;
                wheelDecrease = 0;
            } else {
                wheelDecrease++;
                wheelIncrease = 0;
            }
            if ((wheelSensitivity == 50 && direction==2 && wheelIncrease%2!=0) || (wheelSensitivity == 33 && direction==2 && wheelIncrease%3!=0) ||
                 wheelSensitivity == 20 && direction==2 && wheelIncrease%5!=0) {
                return false;
            } else if ((wheelSensitivity == 50 && direction==1 && wheelDecrease%2!=0) || (wheelSensitivity == 33 && direction==1 && wheelDecrease%3!=0) ||
                        wheelSensitivity == 20 && direction==1 && wheelDecrease%5!=0) {
                return false;
            } else if (wheelSensitivity == 10 && direction == 2 && wheelIncrease % 10 != 0) {
                return false;
            } else if (wheelSensitivity == 10 && direction == 1 && wheelDecrease % 10 != 0) {
                return false;
            }
        }
        // A dropped event also leaves the wheel image still; only this event's distance moves it.
        int shift = Math.abs(Math.round(distanceX));
        if (direction == 2) {
            // wheelCanvasPos stays within [0, wheelCanvasWidth-1] and wraps: passing 0 jumps to
            // the right end, and passing the right end jumps to 0.
            if(wheelCanvasPos-shift > 0) {
                wheelCanvasPos = wheelCanvasPos-shift;
            } else {
                wheelCanvasPos = wheelCanvasWidth-1;
            }
        } else if (direction == 1) {
            if(wheelCanvasPos+shift < wheelCanvasWidth-1) {
                wheelCanvasPos = wheelCanvasPos+shift;
            } else {
                wheelCanvasPos = 0;
            }
        }
        paramWheel.invalidate();
        if (processParamWheelToTextEntry(direction, 0)) {  // process to text entry window
            Glob.paramWheelShifted = true;
            // Only one continuous SPICE run is flagged at a time. While one is pending, shifts
            // just set paramWheelShifted.
            if (Glob.continuous && Glob.plot && !Glob.spiceIsRunningAfterWheelChanged) { // if continuous mode, start SPICE from here
                Glob.paramWheelShifted = false;
                Glob.spiceIsRunningAfterWheelChanged = true;
                Glob.valueChanged = true;
            }
            // The 150 ms latch limits undo snapshots: the first accepted shift saves one, and
            // shifts within the next 150 ms save none. The snapshot is taken after the value has
            // changed. With no delayHandler, no undo state is saved.
            if (delayHandler != null && !savingIsRunning) {
                savingIsRunning = true;
                if (Glob.mode != null && Glob.mode.equals("Normal")) {
                    Glob.circuit.undoSavestate();  // save to undo
                    Glob.circuit.setCircuitChanged(true);
                }
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        savingIsRunning = false;
                    }
                }, 150);  // save with delay
            }
        }
        return false;
    }

    /**
     * Applies one edit to the selected parameter: direction 1 steps up, 2 steps down, 3 multiplies
     * by 10, 4 divides by 10 and 5 replaces the leading digit with number. Returns true only when
     * paramNumberCheckRanges accepts the result and it has been written out; on false nothing is
     * changed.
     */
    public boolean processParamWheelToTextEntry(int direction, int number) {
        if (paramSub == null) {
            return false;
        }
        int[] unitOrderSignificance = new int[2];
        // The stored text is a mantissa in the Sub's unit, scaled by 10^(3*order-15), so order 5
        // gives a factor of 1 and order 4 gives 10^-3. Example: "4.7" at order 4 becomes 0.0047.
        // From here on value is in base units until the final rescale.
        double value = Math.pow(10, -15) * Math.pow(10, Glob.getUnitOrderFromUnit(paramSub.getUnit().toString()) * 3) * Glob.atof(paramSub.getValue().toString());  // convert value
        if(value > Glob.atof (paramSub.getMaxValue().toString())) { // check max range
            value = Glob.atof (paramSub.getMaxValue().toString());
        } else if(value < Glob.atof (paramSub.getMinValue().toString())) { // check min range
            value = Glob.atof (paramSub.getMinValue().toString());
        }
        if (direction == 2) {  // decrement
            double nice = Glob.atod(Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false));
            if (paramSub.getMaxValue().toString().equals("1")) {
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
                // Percent mode moves in steps of .01 within [-1, 1]. A value outside those bands,
                // including 0, jumps to -.01. The rounding above keeps float drift from piling up
                // over repeated steps.
                if (value >= .01 && value <= 1 || value >= -1 && value <= -.01) {
                    value = value - .01;
                } else {
                    value = -.01;
                }
                if (value < .01 && value > -.01) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else if (Math.abs(Glob.atof(paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof(paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                // Band ends are upper-inclusive here and lower-inclusive on the increment side, so
                // one step down then up returns to the start: 100 goes to 99 and back to 100, and
                // 10 goes to 9.9 and back to 10.
                if (value > 100 && value <= 1000) {
                    value = value - 10;
                } else if (value > 10 && value <= 100) {
                    value = value - 1;
                } else if (value >= 1 && value <= 10 || value > -10 && value <= -1) {
                    value = value - .1;
                } else if (value > -100 && value <= -10) {
                    value = value - 1;
                } else if (value >= -1000 && value <= -100) {
                    value = value - 10;
                } else {
                    value = -1;
                }
                // A result inside (-1, 1) becomes 0, so 1 steps down to 0 and 0 steps down to -1.
                if (value < 1 && value > -1) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else {
                // This branch steps the mantissa from getNiceNumber and keeps the unit order held
                // in unitOrderSignificance[1]. A mantissa of exactly 1 steps by .01, so 1 becomes
                // 0.99 of the same unit.
                if (nice > 100 && nice <= 1000) {
                    value = nice - 10;
                } else if (nice > 10 && nice <= 100) {
                    value = nice - 1;
                } else if (nice > 1 && nice <= 10) {
                    value = nice - .1;
                } else if (nice == 1) {
                    value = nice - .01;
                } else if (nice > -10 && nice <= -1) {  // if -10 to -1
                    value = nice - .1;
                } else if (nice > -100 && nice <= -10) {  // if -100 to -10
                    value = nice - 1;
                } else if (nice > -1000 && nice <= -100) {
                    value = nice - 10;
                } else {
                    // Anything outside the bands, including 0, becomes -1 at order 0, which is
                    // -1E-15 in base units.
                    value = -1;
                    unitOrderSignificance[1] = 0;
                }
                // At order 0, a result below 1 in magnitude, such as 1 becoming 0.99, is set to
                // exactly 0 in base units instead of being kept as a fraction of that unit.
                if (value < 1 && value > -1 && unitOrderSignificance[1] == 0) {  // keep from going down to zero base unit
                    value = 0;
                    unitOrderSignificance[1] = 5;
                }
            }
            // Order 5, set by the first two branches, gives 10^-15 * 10^15 = 1, so their value
            // passes through unchanged.
            value = Math.pow(10, -15) * Math.pow(10, unitOrderSignificance[1] * 3) * value;
        } else if (direction == 1) {  // increment
            double nice = Glob.atod(Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false));
            if (paramSub.getMaxValue().toString().equals("1")) {
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
                if (value >= .01 && value <= 1 || value >= -1 && value <= -.01) {
                    value = value + .01;
                } else {
                    value = .01;
                }
                if (value < .01 && value > -.01) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else if(Math.abs(Glob.atof (paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof (paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                if (value >= 100 && value <= 1000) {
                    value = value + 10;
                } else if (value >= 10 && value < 100) {
                    value = value + 1;
                } else if (value >= 1 && value < 10 || value >= -10 && value <= -1) {
                    value = value + .1;
                } else if (value >= -100 && value < -10) {
                    value = value + 1;
                } else if (value >= -1000 && value < -100) {
                    value = value + 10;
                } else {
                    value = 1;
                }
                if (value < 1 && value > -1) {  // if after clicking near or 0
                    value = 0;
                }
                unitOrderSignificance[1] = 5;  // maintain unit
            } else {
                // Lower-inclusive band ends mirror the upper-inclusive ends of the decrement side.
                if (nice >= 100 && nice <= 1000) {
                    value = nice + 10;
                } else if (nice >= 10 && nice < 100) {
                    value = nice + 1;
                } else if (nice >= 1 && nice < 10) {
                    value = nice + .1;
                } else if (nice == -1) {
                    value = nice + .01;
                } else if (nice >= -10 && nice < -1) {  // -10 to -1
                    value = nice + .1;
                } else if (nice >= -100 && nice < -10) {  // -100 to -10
                    value = nice + 1;
                } else if (nice >= -1000 && nice < -100) {
                    value = nice + 10;
                } else {
                    // From 0 or any out-of-band mantissa, the first step up gives +1E-15.
                    value = 1;
                    unitOrderSignificance[1] = 0;
                }
                if (value < 1 && value > -1 && unitOrderSignificance[1] == 0) {  // keep from going down to zero base unit
                    value = 0;
                    unitOrderSignificance[1] = 5;
                }
            }
            value = Math.pow(10, -15) * Math.pow(10, unitOrderSignificance[1] * 3) * value;
        } else if (direction == 3) {  // process left shift
            // Shifts work on the converted base value, so no rescale follows.
            value = 10 * value;
            if (paramSub.getMaxValue().toString().equals("1")) {
                // Zero always fails these minimum checks, so shifting a zero value returns false.
                // After the multiply, this refuses values that started below 0.001.
                if (Math.abs(value) < .01) {  // prevents users from going below minimum allowed range of .01%
                    return false;
                }
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
            } else if(Math.abs(Glob.atof (paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof (paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                if (Math.abs(value) < 1) {  // prevents user from going below minimum allowed range of abs 1 for this magnitude of component
                    return false;
                }
            } else {
                // 1E-15 is one unit at order 0, the smallest the conversion expresses.
                if (Math.abs(value) < 0.000000000000001) {  // prevents users from going below minimum allowed range of abs 1f
                    return false;
                }
            }
        } else if (direction == 4) {  // process right shift
            value = value / 10;
            if (paramSub.getMaxValue().toString().equals("1")) {
                if(Math.abs(value) < .01) {  // prevents users from going below minimum allowed range of .01%
                    return false;
                }
                value = Math.round(value * 100);
                value = value / 100;  // round value to 2 decimal places to avoid odd values
            } else if(Math.abs(Glob.atof (paramSub.getMinValue().toString())) < 1000 && Math.abs(Glob.atof (paramSub.getMaxValue().toString())) < 1000) {  // if value is in range
                // For example, 5 shifted right gives 0.5 and is refused.
                if (Math.abs(value) < 1) {  // prevents user from going below minimum allowed range of abs 1 for this magnitude of component
                    return false;
                }
            } else {
                if (Math.abs(value) < 0.000000000000001) {  // prevents users from going below minimum allowed range of abs 1f
                    return false;
                }
            }
        } else if (direction == 5) {  // process number change
            // Digit entry keeps the sign and band of the current mantissa and puts number times
            // the band's power of ten in the same unit. Examples: -47 with digit 3 gives -30, and
            // 470 with digit 2 gives 200.
            String nice = Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false);
            int sign = 1;
            if (Glob.atod(nice) < 0) {
                sign = -1;
            }
            // Digit 0 always gives exactly 0 in base units, whatever the current value.
            if (number == 0) {  // process zero
                value = number;
                unitOrderSignificance[1] = 5;
            } else if(Math.abs(Glob.atod (nice)) >= 100 && Math.abs(Glob.atod (nice)) <= 1000) {
                value = sign*100*number;
            } else if(Math.abs(Glob.atod (nice)) >= 10) {
                value = sign*10*number;
            } else if(Math.abs(Glob.atod (nice)) >= 1) {
                value = sign*number;
            } else if (Glob.atod(nice) == 0) {
                value = number;
                unitOrderSignificance[1] = 5;
            }
            else {
                // A nonzero mantissa below 1 in magnitude gets no digit replacement.
                return false;
            }
            value = Math.pow(10, -15) * Math.pow(10, unitOrderSignificance[1] * 3) * value;
        }
        // Values beyond 1E17 in magnitude are refused before the range check.
        if (Math.abs(value)>1E17) {
            return false;
        }
        if (paramNumberCheckRanges(value, false)) {
            // Shifts keep any digit highlight. Steps and digit presses clear it, and a digit press
            // then highlights its own key.
            if (direction == 1 || direction == 2 || direction == 5) {
                resetWheelDigitsBackground();
            }
            if (direction == 5) {
                if (number == 0) {
                    digit0.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 1) {
                    digit1.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 2) {
                    digit2.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 3) {
                    digit3.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 4) {
                    digit4.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 5) {
                    digit5.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 6) {
                    digit6.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 7) {
                    digit7.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 8) {
                    digit8.setBackgroundResource(R.drawable.wheeldigitselect);
                } else if (number == 9) {
                    digit9.setBackgroundResource(R.drawable.wheeldigitselect);
                }
                wheelDigitIsSelected = true;  // if digit 0 - 9 is pressed
            }
            String unitArray[] = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString());
            String outputString = "";
            // Percent output forces order 5 and rounds to two decimals, e.g. 0.456 shows as 0.46.
            if(paramSub.getMaxValue().toString().equals("1")) {  // if max range equals 1, put into percent mode
                unitOrderSignificance[1] = 5;
                outputString = outputString + (Math.round(value* 100))/100F;
                // Only zeros after the decimal point go: "1.0" becomes "1." then "1", while "10.0"
                // keeps its 10 because the dot stops the zero strip.
                if (outputString.contains(".")) {  // strip trailing zeros and trailing decimals point
                    outputString = outputString.replaceAll("0*$", "").replaceAll("\\.$", "");
                }
            } else {
                outputString = Glob.getNiceNumber(unitOrderSignificance, value, 2, false, false, false);  // process
            }
            // unitOrderSignificance[1] indexes the unit array, so it must be a valid position in
            // the array returned for this Sub's unit.
            String unit = unitArray[unitOrderSignificance[1]];
            String unitPrefix = Glob.getUnitPrefixFromUnit(unit);
            paramValue.setText(Html.fromHtml(outputString + " " + unit.trim()));
            paramValue.setValueString(outputString);
            paramValue.setUnitOrder(Glob.getUnitOrderFromUnit(unit));
            paramValue.setUnit(unit);
            paramSub.setValue(outputString);
            paramSub.setUnit(unit);  // set value and unit to sub
            // A parameter owned by a custom element goes through
            // processCustomElementParamToSubcircuit instead of the canvas text below. A "Custom
            // element" first gets setCustomParameters with the Sub's title.
            if (paramSub.getElem().getName().equals("Custom element")) {  // if element is a custom element
                paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());  // set the parameters to custom element
                processCustomElementParamToSubcircuit(paramSub);
            }
            if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {  // if parameter belongs to a custom element
                processCustomElementParamToSubcircuit(paramSub);
            }
            else {
                paramSub.getTextItem().setText(outputString + unitPrefix);  // set new value to canvas
                paramSub.getMainCanvas().invalidate();
                paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);  // process and paint attached resources
            }
            if (paramSub.getElem().getName().equals("Advanced text")) {  // if element is advanced text
                paramSub.getElem().loadAdvancedText();  // update the advanced text with new parameter value
            } else if (paramSub.getElem().getName().equals("Oscilloscope") && (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))){  // if oscilloscope
                paramSub.getElem().scaleOscilloscopeBitmap(true);  // if width or height has changed
            }
            return true;
        }
        return false;
    }

    /**
     * Backgrounds are restored only when a digit was highlighted and all ten views exist. The flag
     * is cleared either way.
     */
    public void resetWheelDigitsBackground() {
        if (wheelDigitIsSelected) {
            if (digit0 != null && digit1 != null && digit2 != null && digit3 != null && digit4 != null &&
                    digit5 != null && digit6 != null && digit7 != null && digit8 != null && digit9 != null) {
                digit0.setBackgroundResource(R.drawable.wheeldigit);
                digit1.setBackgroundResource(R.drawable.wheeldigit);
                digit2.setBackgroundResource(R.drawable.wheeldigit);
                digit3.setBackgroundResource(R.drawable.wheeldigit);
                digit4.setBackgroundResource(R.drawable.wheeldigit);
                digit5.setBackgroundResource(R.drawable.wheeldigit);
                digit6.setBackgroundResource(R.drawable.wheeldigit);
                digit7.setBackgroundResource(R.drawable.wheeldigit);
                digit8.setBackgroundResource(R.drawable.wheeldigit);
                digit9.setBackgroundResource(R.drawable.wheeldigit);
            }
        }
        wheelDigitIsSelected = false;
    }

    /**
     * Applies the value staged in paramValue's testing fields if paramNumberCheckRanges accepts
     * it. Unlike the wheel, every accepted call saves an undo state in "Normal" mode and sets
     * valueChanged.
     */
    public void processParamTestingValuesToParamWheelWindow() {
        String valueTestString = paramValue.getValueStringForTesting();
        int unitOrderTest = paramValue.getUnitOrderForTesting();
        String unitArray[] = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString());
        // unitOrderTest must be a valid index into the unit array; it is read before the range
        // check.
        String unit = unitArray[unitOrderTest];
        if (!paramNumberCheckRanges(paramValue.getValueForTesting(), true)) {
            return;
        }
        paramValue.setText(Html.fromHtml(valueTestString + " " + unit.trim()));
        paramValue.setUnitOrder(unitOrderTest);
        paramValue.setValueString(valueTestString);
        paramValue.setUnit(unit);
        paramSub.setValue(valueTestString);
        paramSub.setUnit(unit);  // set value and unit to sub
        if (paramSub.getElem().getName().equals("Custom element")) {  // if element is a custom element
            paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());  // set the parameters to custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {  // if parameter belongs to a custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        else {
            paramSub.getTextItem().setText(valueTestString + Glob.getUnitPrefixFromUnit(unit));  // set new value to canvas
            paramSub.getMainCanvas().invalidate();
            paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);  // process and paint attached resources
        }
        if (paramSub.getElem().getName().equals("Advanced text")) {  // if element is advanced text
            paramSub.getElem().loadAdvancedText();  // update the advanced text with new parameter value
        } else if (paramSub.getElem().getName().equals("Oscilloscope") && (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))){  // if oscilloscope
            paramSub.getElem().scaleOscilloscopeBitmap(true);  // if width or height has changed
        }
        if (Glob.mode != null && Glob.mode.equals("Normal")) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }
        Glob.valueChanged = true;
        resetWheelDigitsBackground();
    }

    /**
     * Rebuilds the base-unit value from the controls. In percent mode, progress 37 gives 0.37.
     * Otherwise the value is progress plus paramSeekBarMin, e.g. 150 + (-100) = 50. Unit position
     * p scales by 10^(3p-15): position 5 keeps 50, and position 4 gives 0.05. Sign position 1
     * negates. The result is a float, so only about seven significant digits survive.
     */
    public float getValueFromSeekAndSpinners() {
        float value;
        if (paramSub.getMaxValue().toString().equals("1")) {
            value = (float) paramSeekBar.getProgress() / 100;
        } else {
            value = paramSeekBar.getProgress() + paramSeekBarMin; // calculate value from min range
        }
        value = (float) (Math.pow(10, -15) * Math.pow(10, paramUnitSpinner.getSelectedItemPosition() * 3) * value);
        if (paramSignSpinner.getSelectedItemPosition()==1) {
            value = -value;
        }
        return value;
    }

    public void processParamSeekBarToTextEntry() {
        // Raised before any control is touched and left set on return.
        blockParamSeekSpinners = true;
        String unitArray[] = Glob.getUnitArrayFromUnit(paramSub.getUnit().toString());
        String unit = unitArray[paramUnitSpinner.getSelectedItemPosition()];
        String unitPrefix = Glob.getUnitPrefixFromUnit(unit);
        String outputString = "";
        if(paramSub.getMaxValue().toString().equals("1")) {  // if max range equals 1, put into percent mode
            outputString = outputString + (float)paramSeekBar.getProgress()/100;
            if (outputString.contains(".")) {
                outputString = outputString.replaceAll("0*$","").replaceAll("\\.$","");
            }
        } else {
            // Same offset as in getValueFromSeekAndSpinners, shown as an integer.
            outputString = outputString + (int) (paramSeekBar.getProgress() + paramSeekBarMin); // calculate value from min range
        }
        int sign = 1; // negative or positive
        // A zero value gets no minus sign, so the text never reads "-0", and sign stays 1.
        if (paramSignSpinner.getSelectedItemPosition()==1 && !outputString.equals("0")) {  // must get processed before values are changed
            sign = -1;
            outputString = "-"+outputString;
        }
        paramSeekBarSetRanges(paramUnitSpinner.getSelectedItemPosition(), sign);  // set new range for next scroll
        paramValue.setText(Html.fromHtml(outputString + " " + unit.trim()));
        paramValue.setValueString(outputString);
        paramValue.setUnitOrder(Glob.getUnitOrderFromUnit(unit));
        paramValue.setUnit(unit);
        paramSub.setValue(outputString);
        paramSub.setUnit(unit);
        if (paramSub.getElem().getName().equals("Custom element")) {  // if element is a custom element
            paramSub.getElem().setCustomParameters(paramSub.getTitle().toString());  // set the parameters to custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        if (isParamOfCustomElement(paramSub.getElem(), paramSub.getName().toString())) {  // if parameter belongs to a custom element
            processCustomElementParamToSubcircuit(paramSub);
        }
        else {
            paramSub.getTextItem().setText(outputString + unitPrefix);
            paramSub.getMainCanvas().invalidate();
            paramSub.getElem().processAndPaintSubelements(paramSub, false, false, false);  // process and paint attached resources
        }
        if (paramSub.getElem().getName().equals("Advanced text")) {  // if element is advanced text
            paramSub.getElem().loadAdvancedText();  // update the advanced text with new parameter value
        } else if (paramSub.getElem().getName().equals("Oscilloscope") && (paramSub.getName().toString().equals("Width") || paramSub.getName().toString().equals("Height"))){  // if oscilloscope
            paramSub.getElem().scaleOscilloscopeBitmap(true);  // if width or height has changed
        }
    }
}
