package com.sellemex.electriccircuitstudio;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

	/**
	 * Holds the parameter prepared by the last successful fillParamsubOfCustomElement call.
	 */
	private Sub paramSub;

	// MARK: - methods related with subcircuit
	
	// check if paramName is parameter of custom element
	public boolean isParamOfCustomElement(Elem element, String paramName) {
		// Any missing name, parameter, symbol sub or symbol value counts as "not a parameter"
		// rather than an error.
		if (element == null) return false;
		if (element.getName() == null) return false;
		if (paramName == null) return false;
		String elemName = element.getName();
		Sub symbolsub = element.getSubOfType("symbol");
		if (symbolsub == null) return false;
		if (symbolsub.getValue() == null) return false;
		String symbolValue = symbolsub.getValue().toString();
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-diagonal-sym") && paramName.equals("Resistance"))
			return true;
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-iec-diagonal-sym") && paramName.equals("Resistance"))
			return true;
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Inductor-diagonal") && paramName.equals("Inductance"))
			return true;
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Capacitor-diagonal") && paramName.equals("Capacitance"))
			return true;
		// transformers
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Primary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Secondary inductance"))
			return true;
		if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Coupling"))
			return true;
		if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 1"))
			return true;
		if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 2"))
			return true;
		if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 3"))
			return true;
		// opamps
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Positive supply voltage"))
			return true;
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Negative supply voltage"))
			return true;
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Positive supply voltage"))
			return true;
		if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Negative supply voltage"))
			return true;
		// inverter and batteries
		if (elemName.equals("Custom 2-pin") && symbolValue.equals("Inverter-sym") && paramName.equals("Supply voltage"))
			return true;
		if (elemName.equals("Custom 2-pin") && paramName.equals("Voltage") && (symbolValue.equals("Battery-sym") || symbolValue.equals("Battery-cell-sym")))
			return true;
		if (elemName.equals("Custom 2-pin 3") && paramName.equals("Voltage") && (symbolValue.equals("Battery-small-sym") || symbolValue.equals("Battery-cell-small-sym")))
			return true;
		// gates
		if (elemName.equals("Custom 3-pin") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-sym") || symbolValue.equals("NAND-sym") || symbolValue.equals("OR-sym") || symbolValue.equals("NOR-sym") || symbolValue.equals("XOR-sym") || symbolValue.equals("XNOR-sym")))
			return true;
		if (elemName.equals("Custom 4-pin 3") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-3-sym") || symbolValue.equals("NAND-3-sym") || symbolValue.equals("OR-3-sym") || symbolValue.equals("NOR-3-sym") || symbolValue.equals("XOR-3-sym") || symbolValue.equals("XNOR-3-sym")))
			return true;
		if (elemName.equals("Custom 5-pin 2") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-4-sym") || symbolValue.equals("NAND-4-sym") || symbolValue.equals("OR-4-sym") || symbolValue.equals("NOR-4-sym") || symbolValue.equals("XOR-4-sym") || symbolValue.equals("XNOR-4-sym")))
			return true;
		return false;
	}

	// copy paramName into global variable paramsub
	public boolean fillParamsubOfCustomElement(Elem element, String paramName) {
		if (element == null) return false;
		if (element.getName() == null) return false;
		if (paramName == null) return false;
		String elemName = element.getName();
		Sub symbolsub = element.getSubOfType("symbol");
		Sub customSubcircuitsub = element.getSubOfType("subcircuit");
		if (symbolsub == null) return false;
		if (symbolsub.getValue() == null) return false;
		// A custom element without a subcircuit value has nothing to read the parameter from.
		if (customSubcircuitsub == null) return false;
		if (customSubcircuitsub.getValue() == null) return false;
		String symbolValue = symbolsub.getValue().toString();
		String customSubcircuit = customSubcircuitsub.getValue().toString();
		String defName = ""; // name of the parameter in the subcircuit
		String minValue = "";
		String maxValue = "";
		String def = "";
		// Output array filled by getNiceNumber. Only ind[1] is read here, as an index into the
		// unit array.
		int ind[] = new int[2];
		boolean found = false;
		// The branches test disjoint combinations, so at most one of them can match.
		if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-diagonal-sym") && paramName.equals("Resistance")) {
			found = true;
			defName = "R";
			// Resistance has a lower bound of 1E-17, while inductance and capacitance below allow
			// 0.
			minValue = "1E-17";
			maxValue = "1E17";
			// The unit string is later expanded by getUnitArrayFromUnit and then replaced by the
			// entry chosen from that array.
			def = " \u03a9";
		} else if (elemName.equals("Custom diagonal") && symbolValue.equals("Resistor-iec-diagonal-sym") && paramName.equals("Resistance")) {
			found = true;
			defName = "R";
			minValue = "1E-17";
			maxValue = "1E17";
			def = " \u03a9";
		} else if (elemName.equals("Custom diagonal") && symbolValue.equals("Inductor-diagonal") && paramName.equals("Inductance")) {
			found = true;
			defName = "L";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} else if (elemName.equals("Custom diagonal") && symbolValue.equals("Capacitor-diagonal") && paramName.equals("Capacitance")) {
			found = true;
			defName = "C";
			minValue = "0";
			maxValue = "1E17";
			def = " F";
		}
		// transformers
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			// Coupling has no unit, so only the leading space remains.
			def = " ";
		}
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-2-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			def = " ";
		}
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-3-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			def = " ";
		}
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Primary inductance")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Secondary inductance")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 4-pin") && symbolValue.equals("Transformer-4-sym") && paramName.equals("Coupling")) {
			found = true;
			defName = "K1";
			minValue = "0";
			maxValue = "1";
			def = " ";
		}
		else if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 1")) {
			found = true;
			defName = "L1";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 2")) {
			found = true;
			defName = "L2";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		} 
		else if (elemName.equals("Custom 5-pin") && symbolValue.equals("Transformer-tapped-sym") && paramName.equals("Inductance 3")) {
			found = true;
			defName = "L3";
			minValue = "0";
			maxValue = "1E17";
			def = " H";
		}
		// opamps
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Positive supply voltage")) {
			found = true;
			defName = "Vplus";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Default-opamp3-sym") && paramName.equals("Negative supply voltage")) {
			found = true;
			// The negative supply has the mirrored range -1E17 to 0.
			defName = "Vminus";
			minValue = "-1E17";
			maxValue = "0";
			def = " V";
		}
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Positive supply voltage")) {
			found = true;
			defName = "Vplus";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		else if (elemName.equals("Custom opamp 3") && symbolValue.equals("Empty-opamp3-sym") && paramName.equals("Negative supply voltage")) {
			found = true;
			defName = "Vminus";
			minValue = "-1E17";
			maxValue = "0";
			def = " V";
		}
		// inverter, batteries, gates
		else if (elemName.equals("Custom 2-pin") && symbolValue.equals("Inverter-sym") && paramName.equals("Supply voltage")) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		else if (elemName.equals("Custom 2-pin") && paramName.equals("Voltage") && (symbolValue.equals("Battery-sym") || symbolValue.equals("Battery-cell-sym"))) {
			found = true;
			// Battery voltage may take either sign.
			defName = "V1";
			minValue = "-1E17";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 2-pin 3") && paramName.equals("Voltage") && (symbolValue.equals("Battery-small-sym") || symbolValue.equals("Battery-cell-small-sym"))) {
			found = true;
			defName = "V1";
			minValue = "-1E17";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 3-pin") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-sym") || symbolValue.equals("NAND-sym") || symbolValue.equals("OR-sym") || symbolValue.equals("NOR-sym") || symbolValue.equals("XOR-sym") || symbolValue.equals("XNOR-sym"))) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 4-pin 3") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-3-sym") || symbolValue.equals("NAND-3-sym") || symbolValue.equals("OR-3-sym") || symbolValue.equals("NOR-3-sym") || symbolValue.equals("XOR-3-sym") || symbolValue.equals("XNOR-3-sym"))) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		} 
		else if (elemName.equals("Custom 5-pin 2") && paramName.equals("Supply voltage") && (symbolValue.equals("AND-4-sym") || symbolValue.equals("NAND-4-sym") || symbolValue.equals("OR-4-sym") || symbolValue.equals("NOR-4-sym") || symbolValue.equals("XOR-4-sym") || symbolValue.equals("XNOR-4-sym"))) {
			found = true;
			defName = "Vcc";
			minValue = "0";
			maxValue = "1E17";
			def = " V";
		}
		if (found == true) {
			// search for defName field in subcircuit
			String value = getCustomElementParamValue(customSubcircuit, defName);
			// An empty result means the subcircuit has no value for defName. The method then
			// returns false even though a branch matched, and paramSub keeps whatever it held
			// before.
			if (value.equals("")) return false;
			double d = Glob.stringValueToDouble(value);
			String[] units = Glob.getUnitArrayFromUnit(def);
			// getNiceNumber writes into ind, and ind[1] is then used as an index into units. So
			// this call must run before units is indexed below.
			value = Glob.getNiceNumber(ind, d, 14, false, false, false);
			// Swaps the plain unit for the entry of units that matches how the value was just
			// reformatted.
			def = units[ind[1]];
			// if paramName is coupling, scale the value to the unit without prefix
			if ((minValue.equals("0")) && (maxValue.equals("1")) && (ind[1] != 5)) { 
				// Rescales the value by 10^(3*ind[1] - 15) so it is shown with units[5]. For
				// example, ind[1] = 4 with value "500" gives 500 * 10^-3 = 0.5, while ind[1] = 5
				// gives a factor of 1 and is skipped by the check above.
				value = String.valueOf(Glob.atod(value) * Math.pow(10, 3*ind[1] - 15));
				def = units[5];
			}
			// store name, value, unit, minValue and maxValue in paramSub
			paramSub = new Sub(this);
			paramSub.setElem(element);
			paramSub.setType("param");
			paramSub.setName(paramName);
			paramSub.setValue(value);
			paramSub.setUnit(def);
			paramSub.setMinValue(minValue);
			paramSub.setMaxValue(maxValue);
		}
		return found;
	}

}
