package com.sellemex.electriccircuitstudio;

import android.text.Html;
import android.view.SubMenu;
import android.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends FragmentActivity {

    //************************************************************************************************
    // Add custom element parameters and models, with values and units, to popup menu
    public void addCustomElementParamsToMenu(Elem elem, PopupMenu popup) {
	// With no element, name or popup, nothing is added.
	if (elem != null && elem.getName() != null && popup != null) {
	    String elemName = elem.getName();

	    Sub symbolSub = elem.getSubOfType("symbol");
	    Sub subcircuitSub = elem.getSubOfType("subcircuit");

	    // Both the symbol and the subcircuit sub must exist with values. Otherwise no items are
	    // added at all, including the model items.
	    if (symbolSub != null && symbolSub.getValue() != null && subcircuitSub != null && subcircuitSub.getValue() != null) {
		String symbolName = symbolSub.getValue().toString();
		String subcircuitText = subcircuitSub.getValue().toString();

		// Each element name and symbol pair chosen here has a matching branch in
		// processCustomElementParamToSubcircuit. The parameter names passed here (R, L1, Vcc, ...)
		// must equal the valueName set there.
		if (elemName.equals("Custom diagonal")) {
		    if (symbolName.equals("Resistor-diagonal-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Resistance", "R", " \u03A9");
		    else if (symbolName.equals("Resistor-iec-diagonal-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Resistance", "R", " \u03A9");
		    else if (symbolName.equals("Inductor-diagonal"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance", "L", " H");
		    else if (symbolName.equals("Capacitor-diagonal"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Capacitance", "C", " F");
		} else if (elemName.equals("Custom 2-pin")) {
		    if (symbolName.equals("Inverter-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		    else if (symbolName.equals("Battery-sym") || symbolName.equals("Battery-cell-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Voltage", "V1", " V");
		} else if (elemName.equals("Custom 2-pin 3")) {
		    if (symbolName.equals("Battery-small-sym") || symbolName.equals("Battery-cell-small-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Voltage", "V1", " V");
		} else if (elemName.equals("Custom 3-pin")) {
		    // Every two-input gate symbol edits only the Vcc line.
		    if (symbolName.equals("AND-sym") || symbolName.equals("NAND-sym") || symbolName.equals("OR-sym") || symbolName.equals("NOR-sym") ||
			    symbolName.equals("XOR-sym") || symbolName.equals("XNOR-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		} else if (elemName.equals("Custom 4-pin")) {
		    // All four transformer symbols expose the same three lines: L1, L2 and the coupling
		    // K1.
		    if (symbolName.equals("Transformer-2-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    } else if (symbolName.equals("Transformer-3-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    } else if (symbolName.equals("Transformer-4-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    } else if (symbolName.equals("Transformer-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Primary inductance", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Secondary inductance", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Coupling", "K1", " ");
		    }
		} else if (elemName.equals("Custom 4-pin 3")) {
		    if (symbolName.equals("AND-3-sym") || symbolName.equals("NAND-3-sym") || symbolName.equals("OR-3-sym") || symbolName.equals("NOR-3-sym") ||
			    symbolName.equals("XOR-3-sym") || symbolName.equals("XNOR-3-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		} else if (elemName.equals("Custom 5-pin")) {
		    // The tapped transformer shows three inductances and no coupling line.
		    if (symbolName.equals("Transformer-tapped-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance 1", "L1", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance 2", "L2", " H");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Inductance 3", "L3", " H");
		    }
		} else if (elemName.equals("Custom 5-pin 2")) {
		    if (symbolName.equals("AND-4-sym") || symbolName.equals("NAND-4-sym") || symbolName.equals("OR-4-sym") || symbolName.equals("NOR-4-sym") ||
			    symbolName.equals("XOR-4-sym") || symbolName.equals("XNOR-4-sym"))
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Supply voltage", "Vcc", " V");
		} else if (elemName.equals("Custom opamp 3")) {
		    if (symbolName.equals("Default-opamp3-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Positive supply voltage", "Vplus", " V");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Negative supply voltage", "Vminus", " V");
		    } else if (symbolName.equals("Empty-opamp3-sym")) {
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Positive supply voltage", "Vplus", " V");
			addOneCustomElementParamToMenu(elem, popup, subcircuitText, "Negative supply voltage", "Vminus", " V");
		    }
		} else if (elemName.equals("Custom element") && Glob.mode.equals("Normal")) {
		    // Comma separated switchElement custom string gives the items of the switch submenu
		    String value = elem.getCustomParameterByType("switchElement", "value");
		    if (value != null && !value.equals("")) {
			android.view.SubMenu switchElementParamsSubmenu = popup.getMenu().addSubMenu(getResources().getString(R.string.Switch_element));
			// String.split drops trailing empty items, so "a,b," gives two items. An empty middle
			// item remains, so "a,,b" gives three, the middle one blank.
			String[] neededValues = value.split("\\,");
			if (neededValues != null && neededValues.length >= 1)
			    for (int ii = 0; ii < neededValues.length; ii++)
				switchElementParamsSubmenu.add(neededValues[ii].trim()).setTitleCondensed("Switch element " + neededValues[ii].trim());
		    }
		}

		// Here can be custom elements models
		if (elemName.startsWith("Custom")) {
		    // There can be one diodeModel custom string (param-string) in any custom element
		    String model = elem.getCustomParameterByType("diodeModel", "value");
		    // Only null is skipped, so an empty model string still adds an item showing just the
		    // label.
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.Diode_model)) + " " + model).setTitleCondensed("Diode model");

		    // There can be one zenerModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("zenerModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.Zener_diode_model)) + " " + model).setTitleCondensed("Zener diode model");

		    // There can be one ledModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("ledModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.LED_model)) + " " + model).setTitleCondensed("LED model");


		    // There can be one npnModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("npnModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.NPN_transistor_model)) + " " + model).setTitleCondensed("NPN transistor model");


		    // There can be one pnpModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("pnpModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.PNP_transistor_model)) + " " + model).setTitleCondensed("PNP transistor model");

		    // There can be one digitalTechnology custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("digitalTechnology", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.Digital_technology)) + " " + model).setTitleCondensed("Digital technology");


		    // There can be one nmosModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("nmosModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.NMOS_transistor_model)) + " " + model).setTitleCondensed("NMOS transistor model");


		    // There can be one pmosModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("pmosModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.PMOS_transistor_model)) + " " + model).setTitleCondensed("PMOS transistor model");


		    // There can be one njfetModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("njfetModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.NJFET_model)) + " " + model).setTitleCondensed("NJFET model");


		    // There can be one pjfetModel custom string (param-string) in any custom element
		    model = elem.getCustomParameterByType("pjfetModel", "value");
		    if (model != null)
			popup.getMenu().add(Html.fromHtml(getResources().getString(R.string.PJFET_model)) + " " + model).setTitleCondensed("PJFET model");
		}
	    }
	}
    }

    //************************************************************************************************
    // Add one custom element parameter menu item with value and unit to popup menu
    public void addOneCustomElementParamToMenu(Elem elem, PopupMenu popup, String subcircText, String paramDescr,
					       String paramName, String fullUnit) {
	String unit = "";

	if (elem != null && popup != null && subcircText != null && paramDescr != null && paramName != null && fullUnit != null) {
	    String valueStr = getCustomElementParamValue(subcircText, paramName);
	    // An empty string means no line matched, so no menu item is added for this parameter.
	    if (valueStr.equals(""))
		return;

	    double value = Glob.stringValueToDouble(valueStr);
	    int[] rangeOrder = new int[2];

	    String[] unitString = Glob.getUnitArrayFromUnit(fullUnit);

	    String valueString = Glob.getNiceNumber(rangeOrder, value, 14,
		    false, false, false);

	    // rangeOrder[1] selects the prefixed unit
	    unit = unitString[rangeOrder[1]];

	    String niceValue = subTranslateName(paramDescr);

	    // The condensed title keeps the untranslated description.
	    // processCustomElementParamToSubcircuit compares sub names against the same English
	    // strings ("Resistance", "Coupling", ...), so the two lists must stay in step.
	    popup.getMenu().add(Html.fromHtml(niceValue + " " + paramName + "  " + valueString + " " + unit)).setTitleCondensed(paramDescr);
	}
    }

    //************************************************************************************************
    // Write edited custom element parameter value back into subcircuit text
    public void processCustomElementParamToSubcircuit(Sub sub) {
	// Name, value and unit are all required, because the unit gives the exponent and the name
	// selects the parameter.
	if (sub != null && sub.getElem() != null && sub.getName() != null && sub.getValue() != null && sub.getUnit() != null) {
	    Matcher m;

	    Sub symbolSub = sub.getElem().getSubOfType("symbol");
	    Sub subcircuitSub = sub.getElem().getSubOfType("subcircuit");

	    if (symbolSub != null && subcircuitSub != null && symbolSub.getValue() != null && subcircuitSub.getValue() != null) {
		String oldSubcircText = subcircuitSub.getValue().toString();
		String symbolName = symbolSub.getValue().toString();

		String textStr = sub.getName().toString();

		String elemName = sub.getElem().getName();

		// Only branches that set process use the generic last-token rewrite at the end. The .model
		// and source branches return on their own.
		boolean process = false;
		// This default is always overwritten before process can be true. The final else clears it
		// and leaves process false.
		String valueName = "Vcc";

		if (elemName.equals("Custom diagonal") && symbolName.equals("Resistor-diagonal-sym") && textStr.equals("Resistance")) {
		    process = true;
		    valueName = "R";
		} else if (elemName.equals("Custom diagonal") && symbolName.equals("Resistor-iec-diagonal-sym") && textStr.equals("Resistance")) {
		    process = true;
		    valueName = "R";
		} else if (elemName.equals("Custom diagonal") && symbolName.equals("Inductor-diagonal") && textStr.equals("Inductance")) {
		    process = true;
		    valueName = "L";
		} else if (elemName.equals("Custom diagonal") && symbolName.equals("Capacitor-diagonal") && textStr.equals("Capacitance")) {
		    process = true;
		    valueName = "C";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-2-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-2-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-2-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-3-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-3-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-3-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-4-sym") && textStr.equals("Primary inductance")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-4-sym") && textStr.equals("Secondary inductance")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 4-pin") && symbolName.equals("Transformer-4-sym") && textStr.equals("Coupling")) {
		    process = true;
		    valueName = "K1";
		} else if (elemName.equals("Custom 5-pin") && symbolName.equals("Transformer-tapped-sym") && textStr.equals("Inductance 1")) {
		    process = true;
		    valueName = "L1";
		} else if (elemName.equals("Custom 5-pin") && symbolName.equals("Transformer-tapped-sym") && textStr.equals("Inductance 2")) {
		    process = true;
		    valueName = "L2";
		} else if (elemName.equals("Custom 5-pin") && symbolName.equals("Transformer-tapped-sym") && textStr.equals("Inductance 3")) {
		    process = true;
		    valueName = "L3";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Default-opamp3-sym") && textStr.equals("Positive supply voltage")) {
		    process = true;
		    valueName = "Vplus";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Default-opamp3-sym") && textStr.equals("Negative supply voltage")) {
		    process = true;
		    valueName = "Vminus";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Empty-opamp3-sym") && textStr.equals("Positive supply voltage")) {
		    process = true;
		    valueName = "Vplus";
		} else if (elemName.equals("Custom opamp 3") && symbolName.equals("Empty-opamp3-sym") && textStr.equals("Negative supply voltage")) {
		    process = true;
		    valueName = "Vminus";
		} else if (elemName.equals("Custom 2-pin") && symbolName.equals("Inverter-sym") && textStr.equals("Supply voltage")) {
		    process = true;
		    valueName = "Vcc";
		} else if (elemName.equals("Custom 2-pin") && (symbolName.equals("Battery-sym") || symbolName.equals("Battery-cell-sym")) && textStr.equals("Voltage")) {
		    process = true;
		    valueName = "V1";
		} else if (elemName.equals("Custom 2-pin 3") && (symbolName.equals("Battery-small-sym") || symbolName.equals("Battery-cell-small-sym")) && textStr.equals("Voltage")) {
		    process = true;
		    valueName = "V1";
		} else if ((elemName.equals("Custom 3-pin") && textStr.equals("Supply voltage") && (symbolName.equals("AND-sym") || symbolName.equals("NAND-sym") || symbolName.equals("OR-sym") || symbolName.equals("NOR-sym") ||
			symbolName.equals("XOR-sym") || symbolName.equals("XNOR-sym"))) ||
			(elemName.equals("Custom 4-pin 3") && textStr.equals("Supply voltage") && (symbolName.equals("AND-3-sym") || symbolName.equals("NAND-3-sym") || symbolName.equals("OR-3-sym") || symbolName.equals("NOR-3-sym") ||
				symbolName.equals("XOR-3-sym") || symbolName.equals("XNOR-3-sym"))) ||
			(elemName.equals("Custom 5-pin 2") && textStr.equals("Supply voltage") && (symbolName.equals("AND-4-sym") || symbolName.equals("NAND-4-sym") || symbolName.equals("OR-4-sym") || symbolName.equals("NOR-4-sym") ||
				symbolName.equals("XOR-4-sym") || symbolName.equals("XNOR-4-sym")))) {
		    process = true;
		    valueName = "Vcc";
		} else if (elemName.equals("Custom element") && sub.getType() != null && (sub.getType().toString().equals("param-custom") ||
			sub.getType().toString().equals("label-param-custom")) && sub.getText() != null) {
		    process = true;
		    valueName = sub.getText().toString();
		} else if (elemName.equals("Custom element") && sub.getType() != null && (sub.getType().toString().equals("model-param-custom") ||
			sub.getType().toString().equals("label-model-param-custom")) && sub.getText() != null && sub.getModelType() != null) {

		    // This branch never sets process and always returns, whether or not a .model line
		    // matched.
		    valueName = sub.getText().toString();

		    // Process param of .model command

		    Pattern p = Pattern.compile(String.format("^(\\s*\\.model\\s+%s\\s+\\S+.*%s\\s*=\\s*)([^\\s\\)]+)(.*)$",
			    sub.getModelType().toString(), valueName), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		    m = p.matcher(oldSubcircText);

		    // The exponent is the unit order times 3, minus 15. Order 5 gives E0, order 4 gives
		    // E-3 and order 6 gives E3, so a value of 4.7 at order 4 is written as "4.7E-3".
		    int powerValue = Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15;
		    String newValueName = sub.getValue().toString() + "E" + powerValue;

		    if (m.find()) {
			// The rebuilt line is used as a replacement string, so any '$' or '\' in the old text
			// or in the new value is read as replacement syntax.
			oldSubcircText = m.replaceFirst(m.group(1) + newValueName + m.group(3));

			// The subcircuit value is written back only when a line matched. With no match the
			// text is left unchanged.
			subcircuitSub.setValue(oldSubcircText);
		    }

		    return;
		} else if (elemName.equals("Custom element") && sub.getType() != null && sub.getType().toString().equals("source-param-custom") &&
			sub.getText() != null && sub.getModelType() != null) {

		    valueName = sub.getText().toString();
		    // paramNumber is 1-based, so 1 replaces the first value inside the parentheses.
		    int paramNumber = Glob.atoi(sub.getModelType().toString());

		    // Replace the paramNumber-th (1-based) value inside the parentheses of a source command

		    Pattern p = Pattern.compile(String.format("^(\\s*%s\\s+.*[(])(.+)([)]\\s*)$", valueName), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		    m = p.matcher(oldSubcircText);

		    int powerValue = Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15;
		    String newValueName = sub.getValue().toString() + "E" + powerValue;

		    if (m.find()) {
			// A paramNumber of zero or less leaves the subcircuit text unchanged.
			if (paramNumber > 0) {
			    String newParams = "";
			    // The values are trimmed and split on runs of whitespace, then joined with single
			    // spaces. The original spacing inside the parentheses is therefore lost, even when
			    // paramNumber is past the last value and nothing is replaced.
			    String[] paramArray = m.group(2).trim().split("\\s+");
			    if (paramArray != null && paramArray.length > 0) {
				for (int i = 0; i < paramArray.length; i++) {
				    String v = paramArray[i];

				    // Only the value at paramNumber - 1 is replaced, and the rest are copied as
				    // they are.
				    if (i == paramNumber - 1)
					v = newValueName;

				    if (i == paramArray.length - 1)
					newParams = newParams + v;
				    else
					newParams = newParams + v + " ";
				}
			    }

			    oldSubcircText = m.replaceFirst(m.group(1) + newParams + m.group(3));

			    subcircuitSub.setValue(oldSubcircText);
			}
		    }

		    return;
		} else
		    valueName = "";

		if (process) {
		    // This is the same pattern as in getCustomElementParamValue, but it is case-sensitive.
		    // Only the first matching line gets its last token replaced, and trailing spaces are
		    // kept in group 3. valueName is inserted as regex text, so characters such as '.' or
		    // '(' in it act as pattern syntax.
		    Pattern p = Pattern.compile(String.format("^(\\s*%s\\b.*\\s)(\\S+)(\\s*)$", valueName), Pattern.MULTILINE);

		    m = p.matcher(oldSubcircText);

		    int powerValue = Glob.getUnitOrderFromUnit(sub.getUnit().toString()) * 3 - 15;
		    String newValueName = sub.getValue().toString() + "E" + powerValue;

		    if (m.find()) {
			oldSubcircText = m.replaceFirst(m.group(1) + newValueName + m.group(3));

			subcircuitSub.setValue(oldSubcircText);
		    }
		}
	    }
	}
    }

    //************************************************************************************************
    // Get value string of parameter with paramName from subcircText
    public String getCustomElementParamValue(String subcircText, String paramName) {
	if (subcircText != null && paramName != null) {
	    // Last token of the first line starting with paramName
	    Pattern p = Pattern.compile(String.format("^(\\s*%s\\b.*\\s)(\\S+)(\\s*)$", paramName), Pattern.MULTILINE);

	    Matcher m = p.matcher(subcircText);

	    // Only the first matching line is used, even when several lines start with the same name.
	    if (m.find()) {
		return m.group(2);
	    }
	}

	return "";
    }

}
