package com.sellemex.electriccircuitstudio;
import android.widget.ArrayAdapter;
import androidx.fragment.app.FragmentActivity;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetCustomActivity extends FragmentActivity
{
	private String parameterType;
	private String parameterTitle;
	private List<String> namesSymbol;
	private List<String> valuesSymbol;
	private List<String> realValuesSymbol;
	private int parameterPosition;
	private ArrayAdapter<String> adapterSymbol;

	/**
	 * Checks the edited value of row position against the rules for parameterType and that row's
	 * name. If the value passes, it writes the value into realValuesSymbol at parameterPosition,
	 * shows it in the list and returns true. It returns false if the value fails or nothing is
	 * selected. Every return path clears processing.
	 */
	private boolean setTag(int position, String value)
	{
		processing = true;
		boolean valid = true;
		// realValue is what goes into the tag. It differs from value only for indicator name rows,
		// where the whole dash-separated name is rebuilt around the new part.
		String realValue = value;
		if (parameterType != null && (parameterType.equals("label-custom") || parameterType.equals("param-custom") || parameterType.equals("label-param-custom") || parameterType.equals("model-param-custom") || parameterType.equals("label-model-param-custom") || parameterType.equals("source-param-custom") || parameterType.equals("label-voltage-indicator-custom") || parameterType.equals("label-voltage-drop-indicator-custom") || parameterType.equals("label-current-indicator-custom")))
		{
			if (namesSymbol.get(position).equals("positions"))
			{
				Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(value);
				// There must be eight "(x y)" pairs, each coordinate within -2000..2000. isInteger
				// runs before atoi because \d+ allows digit runs too long for an int.
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.isInteger(m.group(6)) && Glob.isInteger(m.group(7)) && Glob.isInteger(m.group(8)) && Glob.isInteger(m.group(9)) && Glob.isInteger(m.group(10)) && Glob.isInteger(m.group(11)) && Glob.isInteger(m.group(12)) && Glob.isInteger(m.group(13)) && Glob.isInteger(m.group(14)) && Glob.isInteger(m.group(15)) && Glob.isInteger(m.group(16)) && Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 && Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 && Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 && Glob.atoi(m.group(5)) >= -2000 && Glob.atoi(m.group(5)) <= 2000 && Glob.atoi(m.group(6)) >= -2000 && Glob.atoi(m.group(6)) <= 2000 && Glob.atoi(m.group(7)) >= -2000 && Glob.atoi(m.group(7)) <= 2000 && Glob.atoi(m.group(8)) >= -2000 && Glob.atoi(m.group(8)) <= 2000 && Glob.atoi(m.group(9)) >= -2000 && Glob.atoi(m.group(9)) <= 2000 && Glob.atoi(m.group(10)) >= -2000 && Glob.atoi(m.group(10)) <= 2000 && Glob.atoi(m.group(11)) >= -2000 && Glob.atoi(m.group(11)) <= 2000 && Glob.atoi(m.group(12)) >= -2000 && Glob.atoi(m.group(12)) <= 2000 && Glob.atoi(m.group(13)) >= -2000 && Glob.atoi(m.group(13)) <= 2000 && Glob.atoi(m.group(14)) >= -2000 && Glob.atoi(m.group(14)) <= 2000 && Glob.atoi(m.group(15)) >= -2000 && Glob.atoi(m.group(15)) <= 2000 && Glob.atoi(m.group(16)) >= -2000 && Glob.atoi(m.group(16)) <= 2000)
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("rotations"))
			{
				// There must be exactly eight angles separated by single spaces.
				Matcher m = Pattern.compile("(0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270) (0|90|180|270)").matcher(value);
				if (m.matches())
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("anchors"))
			{
				// There must be exactly eight single digits from 0 to 8.
				Matcher m = Pattern.compile("([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1}) ([0-8]{1})").matcher(value);
				if (m.matches())
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("text"))
				valid = true;
			else if (namesSymbol.get(position).equals("name") && valuesSymbol.get(position).equals("Refdes"))
				valid = false;
			else if (namesSymbol.get(position).equals("name") && (parameterType.equals("label-voltage-indicator-custom") || parameterType.equals("label-voltage-drop-indicator-custom") || parameterType.equals("label-current-indicator-custom")))
			{
				// The name of an indicator is stored as a dash-separated field of its tag
				if (value.matches("\\S+") && !value.contains("-") && realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
				{
					String Tag = realValuesSymbol.get(parameterPosition);
					// Group 1 is everything up to and including "name~" of this parameter's entry.
					// Group 2 is the current name, which runs to the next '|' or '`'.
					Matcher m = Pattern.compile(String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)([^|`]*)", parameterType, parameterTitle, "name"), Pattern.MULTILINE).matcher(Tag);
					if (m.find())
					{
						String name = m.group(2);
						if (parameterType.equals("label-voltage-indicator-custom"))
						{
							// The voltage indicator name has four dash fields, and only the third
							// is replaced. For example, "a-1-x-b" with "foo" becomes "a-1-foo-b".
							// Because value has no '-' and no whitespace, the rebuilt name keeps
							// exactly four fields.
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 4)
								realValue = fields[0].trim() + "-" + fields[1].trim() + "-" + value + "-" + fields[3].trim();
							else
								valid = false;
						}
						else if (parameterType.equals("label-voltage-drop-indicator-custom"))
						{
							// The voltage drop indicator name has five fields, and the fourth is
							// replaced.
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 5)
								realValue = fields[0].trim() + "-" + fields[1].trim() + "-" + fields[2].trim() + "-" + value + "-" + fields[4].trim();
							else
								valid = false;
						}
						else if (parameterType.equals("label-current-indicator-custom"))
						{
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 4)
								realValue = fields[0].trim() + "-" + fields[1].trim() + "-" + value + "-" + fields[3].trim();
							else
								valid = false;
						}
						else
							valid = false;
					}
					else
						valid = false;
				}
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("name"))
			{
				// A name equal to "Refdes" or ending in "-V", "-I" or "-Vdiff" is refused.
				if (value.equals("Refdes") || value.endsWith("-V") || value.endsWith("-I") || value.endsWith("-Vdiff"))
					valid = false;
				else
					valid = true;
			}
			else if (namesSymbol.get(position).equals("unit"))
			{
				// The unit is kept as two display characters, a prefix and a unit. Three
				// characters are allowed only for "Hz" with a prefix, e.g. "kHz".
				value = value.trim();
				if (value.length() == 0)
				{
					// An empty unit is stored as a single space.
					value = " ";
					valid = true;
				}
				else if (value.length() == 1)
				{
					if (value.matches("[fpn\\u03BCmkMGTP]"))
						valid = true;
					else if (value.matches("[sS\\u03A9HFAV]"))
					{
						valid = true;
						value = " " + value;
					}
					else
						valid = false;
				}
				else if (value.length() == 2)
				{
					String prefix = value.substring(0, 1);
					String unit = value.substring(1, 2);
					if (prefix.matches("[fpn\\u03BCmkMGTP]") && unit.matches("[sS\\u03A9HFAV]"))
						valid = true;
					else if (value.equals("Hz"))
					{
						valid = true;
						// "H" is not a prefix, so "Hz" reaches this branch and becomes " Hz".
						value = " " + value;
					}
					else
						valid = false;
				}
				else if (value.length() == 3)
				{
					String prefix = value.substring(0, 1);
					String unit = value.substring(1, 3);
					if (prefix.matches("[fpn\\u03BCmkMGTP]") && unit.equals("Hz"))
						valid = true;
					else
						valid = false;
				}
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("value") || namesSymbol.get(position).equals("maxValue") || namesSymbol.get(position).equals("minValue"))
			{
				// The character filter refuses forms that isFloat might otherwise accept, such as
				// "+1" or "NaN".
				if (value.matches("[-0-9eE.]+") && Glob.isFloat(value))
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("modelName"))
				valid = true;
			else if (namesSymbol.get(position).equals("position"))
			{
				// Only unsigned digits are allowed.
				if (value.matches("[0-9]+") && Glob.isInteger(value))
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("indicators"))
			{
				// Two points and a size; for a current indicator the points must form a horizontal or vertical segment
				Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](\\d+)[)]").matcher(value);
				// For a current indicator the two points must differ in exactly one coordinate. (0
				// 0)(0 10) passes, while (0 0)(10 10) and (0 0)(0 0) fail. The size must be
				// 0..2000.
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.isInteger(m.group(3)) && Glob.isInteger(m.group(4)) && Glob.isInteger(m.group(5)) && Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000 && Glob.atoi(m.group(3)) >= -2000 && Glob.atoi(m.group(3)) <= 2000 && Glob.atoi(m.group(4)) >= -2000 && Glob.atoi(m.group(4)) <= 2000 && Glob.atoi(m.group(5)) >= 0 && Glob.atoi(m.group(5)) <= 2000 && ((!parameterType.equals("label-current-indicator-custom")) || (Glob.atoi(m.group(1)) == Glob.atoi(m.group(3)) ? Glob.atoi(m.group(2)) != Glob.atoi(m.group(4)) : Glob.atoi(m.group(2)) == Glob.atoi(m.group(4)) && Glob.atoi(m.group(1)) != Glob.atoi(m.group(3)))))
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("pin") && (parameterType.equals("label-voltage-indicator-custom") || parameterType.equals("label-current-indicator-custom")))
			{
				// The row is the pin of the voltage or current indicator
				int pinCount = -1;
				// The pin count is known only when exactly one element is selected. Otherwise it
				// stays -1 and every pin is refused.
				if (Glob.circuit != null && Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1)
					pinCount = Glob.circuit.getSelectedElements().get(0).getPinCount();
				// A pin must lie in 1..pinCount.
				if (value.matches("[0-9]+") && Glob.isInteger(value) && pinCount!= -1 && Glob.atoi(value) <= pinCount && Glob.atoi(value) > 0)
				{
					if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
					{
						String Tag = realValuesSymbol.get(parameterPosition);
						Matcher m = Pattern.compile(String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)([^|`]*)", parameterType, parameterTitle, "name"), Pattern.MULTILINE).matcher(Tag);
						if (m.find())
						{
							String name = m.group(2);
							if (parameterType.equals("label-voltage-indicator-custom"))
							{
								String[] fields = name.split("[-]");
								if (fields != null && fields.length == 4)
								{
									// Only the second field is replaced with the pin number. The
									// tag is rewritten here, before line 360 reads it, so
									// changeCustomParameter then sees the new name.
									name = fields[0].trim() + "-" + Glob.atoi(value) + "-" + fields[2].trim() + "-" + fields[3].trim();
									realValuesSymbol.set(parameterPosition, m.replaceFirst(m.group(1) + name));
								}
								else
									valid = false;
							}
							else if (parameterType.equals("label-current-indicator-custom"))
							{
								String[] fields = name.split("[-]");
								if (fields != null && fields.length == 4)
								{
									name = fields[0].trim() + "-" + Glob.atoi(value) + "-" + fields[2].trim() + "-" + fields[3].trim();
									realValuesSymbol.set(parameterPosition, m.replaceFirst(m.group(1) + name));
								}
								else
									valid = false;
							}
							else
								valid = false;
						}
						else
							valid = false;
					}
					else
						valid = false;
				}
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("pins") && parameterType.equals("label-voltage-drop-indicator-custom"))
			{
				// The row is the pins of the voltage drop indicator
				int pinCount = -1;
				if (Glob.circuit != null && Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1)
					pinCount = Glob.circuit.getSelectedElements().get(0).getPinCount();
				Matcher m = Pattern.compile("(\\d+) (\\d+)").matcher(value);
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && pinCount != -1 && Glob.atoi(m.group(1)) <= pinCount && Glob.atoi(m.group(2)) <= pinCount && Glob.atoi(m.group(1)) > 0 && Glob.atoi(m.group(2)) > 0)
				{
					if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
					{
						String Tag = realValuesSymbol.get(parameterPosition);
						Matcher n = Pattern.compile(String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)([^|`]*)", parameterType, parameterTitle, "name"), Pattern.MULTILINE).matcher(Tag);
						if (n.find())
						{
							String name = n.group(2);
							String[] fields = name.split("[-]");
							if (fields != null && fields.length == 5)
							{
								// atoi normalises the numbers, so "02 3" gives fields "2" and "3".
								// The pins are not checked to differ from each other.
								name = fields[0].trim() + "-" + Glob.atoi(m.group(1)) + "-" + Glob.atoi(m.group(2)) + "-" + fields[3].trim() + "-" + fields[4].trim();
								realValuesSymbol.set(parameterPosition, n.replaceFirst(n.group(1) + name));
							}
							else
								valid = false;
						}
						else
							valid = false;
					}
					else
						valid = false;
				}
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && (parameterType.equals("symbolColor") || parameterType.equals("fillColor")))
		{
			if (namesSymbol.get(position).equals("value"))
			{
				// The colour must be '#' followed by exactly eight hex digits, e.g. "#FF00FF00".
				if (value.matches("#[0-9a-fA-F]{8}"))
					valid = true;
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && parameterType.equals("customName"))
			valid = true;
		else if (parameterType != null && parameterType.equals("forceFilling"))
		{
			if (namesSymbol.get(position).equals("value"))
			{
				if (value.equals("yes") || value.equals("no"))
					valid = true;
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && parameterType.equals("lineWidth"))
		{
			if (namesSymbol.get(position).equals("value"))
			{
				if (value.matches("[0-9.]+") && Glob.isFloat(value))
				{
					float fValue = Glob.atof(value);
					// The line width must lie in the range 0.2..20, so "0.1" fails.
					if (fValue >= 0.2 && fValue <= 20.0)
						valid = true;
					else
						valid = false;
				}
				else
					valid = false;
			}
			else
				valid = false;
		}
		else if (parameterType != null && parameterType.equals("origin"))
			valid = false;
		else if (parameterType != null && (parameterType.equals("diodeModel") || parameterType.equals("zenerModel") || parameterType.equals("ledModel") || parameterType.equals("npnModel") || parameterType.equals("pnpModel") || parameterType.equals("digitalTechnology") || parameterType.equals("nmosModel") || parameterType.equals("pmosModel") || parameterType.equals("njfetModel") || parameterType.equals("pjfetModel")))
			valid = true;
		else if (parameterType != null && parameterType.equals("switchElement"))
			valid = true;
		else if (parameterType != null && parameterType.equals("logicEffects"))
		{
			if (namesSymbol.get(position).equals("coordinates"))
			{
				Matcher m = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]").matcher(value);
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.isInteger(m.group(2)) && Glob.atoi(m.group(1)) >= -2000 && Glob.atoi(m.group(1)) <= 2000 && Glob.atoi(m.group(2)) >= -2000 && Glob.atoi(m.group(2)) <= 2000)
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("pin"))
			{
				Matcher m = Pattern.compile("(\\d+)").matcher(value);
				// The pin must be 1..99. It is not checked against the element's pin count.
				if (m.matches() && Glob.isInteger(m.group(1)) && Glob.atoi(m.group(1)) >= 1 && Glob.atoi(m.group(1)) <= 99)
					valid = true;
				else
					valid = false;
			}
			else if (namesSymbol.get(position).equals("size"))
			{
				if (value.matches("[0-9.]+") && Glob.isFloat(value))
				{
					float fValue = Glob.atof(value);
					// The size must lie in the range 5..200.
					if (fValue >= 5.0 && fValue <= 200.0)
						valid = true;
					else
						valid = false;
				}
				else
					valid = false;
			}
			else
				valid = false;
		}
		else
			valid = false;
		// Don't allow any '~' or '`' or '|' character in value
		if (value.contains("~") || value.contains("`") || value.contains("|"))
			valid = false;
		if (valid)
		{
			// Even a valid value is refused when no element is selected. Only the first selected
			// element is changed.
			if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0)
			{
				processing = false;
				return false;
			}
			Elem selectedElement = Glob.circuit.getSelectedElements().get(0);
			// When parameterPosition is out of range the tag is left as is, but the displayed
			// value below still changes.
			if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
			{
				String Tag = realValuesSymbol.get(parameterPosition);
				String modTag = selectedElement.changeCustomParameter(Tag, parameterTitle, parameterType, namesSymbol.get(position), realValue);
				realValuesSymbol.set(parameterPosition, modTag);
			}
			valuesSymbol.set(position, value);
			adapterSymbol.notifyDataSetChanged();
			processing = false;
			return true;
		}
		else
		{
			processing = false;
			return false;
		}
	}

	/**
	 * This is true only while setTag runs.
	 */
	private boolean processing = false;
}
