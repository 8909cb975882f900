/*
 * Holds one table of simulation results and derives from it the axis ranges used to draw plots.
 * The constructor allocates four parallel varCount by pointCount arrays: real values plus
 * imaginary, magnitude and phase. In these arrays data[0] serves as the x axis, and the other
 * columns are indexed by Sub.getColumn. calcMinMax reads the circuit's output subelements and
 * global analysis flags and fills xMin/xMax and separate voltage, current and phase ranges. It
 * then copies those ranges into the Indicator fields.
 */
package com.sellemex.electriccircuitstudio;

public class PlotData {

    public int varCount = 0;
    public int pointCount = 0;
    public int inputVarCount = 0;
    public int inputPointCount = 0;
    public float inputStartX = 0;
    public float inputEndX = 0;

    public String[] varNames;
    public String[] varUnits;
    public float[][] data;    // real data
    public float[][] dataImag;
    public float[][] dataMagn;
    public float[][] dataPhase;

    public float xMin;
    public float xMax;
    public float yMinV;
    public float yMaxV;
    public float yMinI;
    public float yMaxI;
    public float yMinP;
    public float yMaxP;
    public float yMinVIndicator;
    public float yMaxVIndicator;
    public float yMinIIndicator;
    public float yMaxIIndicator;
    public float yMinPIndicator;
    public float yMaxPIndicator;

    /**
     * varNames and varUnits start with null entries. varNames[col] must be filled for every output
     * column before calcMinMax, since that method calls startsWith on it.
     */
    public PlotData(int varCount, int pointCount) {
        this.varCount = varCount;
        this.pointCount = pointCount;
        this.data = new float[varCount][pointCount];
        this.dataImag = new float[varCount][pointCount];
        this.dataMagn = new float[varCount][pointCount];
        this.dataPhase = new float[varCount][pointCount];
        this.varNames = new String[varCount];
        this.varUnits = new String[varCount];
    }

    //Calculates maximum and minimum x- & y-axes of a data array for a drawing of plots
    public void calcMinMax(boolean isComplex, boolean newXAxis) {
        int col = 0;                //column of array data
        int row = 0;                //row of array data

        // mainSub is null when no sub is named 'Main'; the row-0 test treats null as no forced
        // preservation.
        Sub mainSub = Glob.settings.getSubOfName("Main");

        //Calculate min-max for x-axis and data columns according to calc. type
        if(newXAxis) {
            // Starting at +MAX and -MAX makes the first value replace both bounds; Float.MIN_VALUE
            // would not work here, as it is the smallest positive float. For data[0] = {0, 0.5, 1}
            // this yields xMin 0 and xMax 1. With newXAxis false, the previous x range is kept.
            xMin = Float.MAX_VALUE;
            xMax = -Float.MAX_VALUE;
            for (row = 0; row < pointCount; row++) {
                if (data[0][row] < xMin) xMin = data[0][row];
                if (data[0][row] > xMax) xMax = data[0][row];
            }
        }

        // If no column adds to a range, as with pointCount 0 or only meters as outputs, that range
        // stays inverted: min at Float.MAX_VALUE and max at -Float.MAX_VALUE.
        yMinP = Float.MAX_VALUE;
        yMinI = Float.MAX_VALUE;
        yMinV = Float.MAX_VALUE;
        yMaxP = -Float.MAX_VALUE;
        yMaxI = -Float.MAX_VALUE;
        yMaxV = -Float.MAX_VALUE;
        // With isComplex false only data is read, never the imag, magnitude or phase arrays, so
        // yMinP and yMaxP stay at their starting values.
        if(!isComplex) {
            for (Sub elem : Glob.circuit.getOutSubelements()) {
                col = elem.getColumn();
                // Outputs whose Elem is named Ohmmeter, Voltmeter or Ammeter take no part in any
                // range.
                if (elem.getElem() != null && (elem.getElem().getName().equals("Ohmmeter") ||
                        elem.getElem().getName().equals("Voltmeter") || elem.getElem().getName().equals("Ammeter"))) {
                    //Ohmmeter, Voltmeter and Ammeter outputs are skipped
                } else {
                    // Columns are sorted by name: any name starting with 'V(' feeds the voltage
                    // range, and every other name feeds the current range.
                    if (varNames[col].startsWith("V(")) {
                        for (row = 0; row < pointCount; row++) {
                            // Row 0 is left out only when all of these hold: a preservation mode
                            // is on (preserveSwitches(), preserveVoltages, or the Main sub's
                            // forcePreserve equal to 'yes'), Glob.continuous is set,
                            // Glob.dcOrAcAnalysis is not, and Glob.pdataOut is non-null. For
                            // example, a 'V(' column {5, 2, 3} gives the range 2 to 3 in that case
                            // and 2 to 5 otherwise.
                            if ((row != 0 || !Glob.preserveSwitches() && !Glob.preserveVoltages &&
                                    (mainSub == null || !mainSub.getForcePreserve().toString().equals("yes")))
                                    || !Glob.continuous || Glob.dcOrAcAnalysis || Glob.pdataOut == null) {
                                //if it is "preserve Switches" or "preserve Voltages" mode or sub settings forces preservation
                                //skip the 0-row (i.e. do not calculate the min-max for row 0 at continuous
                                //calculation)
                                if (data[col][row] < yMinV) yMinV = data[col][row];
                                if (data[col][row] > yMaxV) yMaxV = data[col][row];
                            }
                        }
                    } else {
                        for (row = 0; row < pointCount; row++) {
                            if ((row != 0 || !Glob.preserveSwitches() && !Glob.preserveVoltages &&
                                    (mainSub == null || !mainSub.getForcePreserve().toString().equals("yes")))
                                    || !Glob.continuous || Glob.dcOrAcAnalysis || Glob.pdataOut == null) {
                                //if it is "preserve Switches" or "preserve Voltages" mode or sub settings forces preservation
                                //skip the 0-row (i.e. do not calculate the min-max for row 0 at continuous
                                //calculation)
                                if (data[col][row] < yMinI) yMinI = data[col][row];
                                if (data[col][row] > yMaxI) yMaxI = data[col][row];
                            }
                        }
                    }
                }
            }
        } else { // complex calculation
            for (Sub elem : Glob.circuit.getOutSubelements()) {
                col = elem.getColumn();
                if (elem.getElem() != null && (elem.getElem().getName().equals("Ohmmeter") ||
                        elem.getElem().getName().equals("Voltmeter") || elem.getElem().getName().equals("Ammeter"))) {
                    //Ohmmeter, Voltmeter and Ammeter outputs are skipped
                } else {
                    // In complex mode the Sub's numType chooses the source array. 'Real' reads
                    // data with the same row-0 rule; 'Imag' and 'Mag' read dataImag and dataMagn
                    // over every row; 'Phase' reads dataPhase. Any other numType adds nothing.
                    if (elem.getNumType().toString().equals("Real")) {
                        if (varNames[col].startsWith("V(")) {
                            for (row = 0; row < pointCount; row++) {
                                if ((row != 0 || !Glob.preserveSwitches() && !Glob.preserveVoltages &&
                                        (mainSub == null || !mainSub.getForcePreserve().toString().equals("yes")))
                                        || !Glob.continuous || Glob.dcOrAcAnalysis || Glob.pdataOut == null) {
                                    //if it is "preserve Switches" or "preserve Voltages" mode or sub settings forces preservation
                                    //skip the 0-row (i.e. do not calculate the min-max for row 0 at continuous
                                    //calculation)
                                    if (data[col][row] < yMinV) yMinV = data[col][row];
                                    if (data[col][row] > yMaxV) yMaxV = data[col][row];
                                }
                            }
                        } else {
                            for (row = 0; row < pointCount; row++) {
                                if ((row != 0 || !Glob.preserveSwitches() && !Glob.preserveVoltages &&
                                        (mainSub == null || !mainSub.getForcePreserve().toString().equals("yes")))
                                        || !Glob.continuous || Glob.dcOrAcAnalysis || Glob.pdataOut == null) {
                                    //if it is "preserve Switches" or "preserve Voltages" mode or sub settings
                                    //forces preservation
                                    //skip the 0-row (i.e. do not calculate the min-max for row 0 at continuous
                                    //calculation)
                                    if (data[col][row] < yMinI) yMinI = data[col][row];
                                    if (data[col][row] > yMaxI) yMaxI = data[col][row];
                                }
                            }
                        }
                    } else if (elem.getNumType().toString().equals("Imag")) {
                        if (varNames[col].startsWith("V(")) {
                            for (row = 0; row < pointCount; row++) {
                                if (dataImag[col][row] < yMinV) yMinV = dataImag[col][row];
                                if (dataImag[col][row] > yMaxV) yMaxV = dataImag[col][row];
                            }
                        } else {
                            for (row = 0; row < pointCount; row++) {
                                if (dataImag[col][row] < yMinI) yMinI = dataImag[col][row];
                                if (dataImag[col][row] > yMaxI) yMaxI = dataImag[col][row];
                            }
                        }
                    } else if (elem.getNumType().toString().equals("Mag")) {
                        if (varNames[col].startsWith("V(")) {
                            for (row = 0; row < pointCount; row++) {
                                if (dataMagn[col][row] < yMinV) yMinV = dataMagn[col][row];
                                if (dataMagn[col][row] > yMaxV) yMaxV = dataMagn[col][row];
                            }
                        } else {
                            for (row = 0; row < pointCount; row++) {
                                if (dataMagn[col][row] < yMinI) yMinI = dataMagn[col][row];
                                if (dataMagn[col][row] > yMaxI) yMaxI = dataMagn[col][row];
                            }
                        }
                    } else if (elem.getNumType().toString().equals("Phase")) {
                        // Phase columns feed yMinP/yMaxP whatever their name, so voltage and
                        // current phases share one range.
                        for (row = 0; row < pointCount; row++) {
                            if (dataPhase[col][row] < yMinP) yMinP = dataPhase[col][row];
                            if (dataPhase[col][row] > yMaxP) yMaxP = dataPhase[col][row];
                        }
                    }
                }
            }
        }

        // The Indicator copies hold the ranges from this call; a later call overwrites both sets
        // together.
        yMinVIndicator = yMinV;
        yMaxVIndicator = yMaxV;
        yMinIIndicator = yMinI;
        yMaxIIndicator = yMaxI;
        yMinPIndicator = yMinP;
        yMaxPIndicator = yMaxP;
    }

}
