package com.sellemex.electriccircuitstudio;

import android.content.res.Resources;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.util.Iterator;

/**
 * Activity hosting the circuit editor. This part builds the element parameter popup and handles
 * its clicks.
 */
public class MainActivity extends FragmentActivity {

        /**
         * State of the current web component download, filled in just before the download task
         * starts.
         */
        private String[] webComponentAddresses;
        private String[] webComponentDownloadedFiles;
        private String webComponentFilename;
        private String webComponentTitle;
        private String webComponentType;
        /**
         * Menu file names are appended directly to this root, so it must end with a slash.
         */
        private String HTTP_ROOT_MENU = "https://downloads.example/components/";

        // *********************** ELEMENT PROPERTIES **********************************************************************

        // Method for showing element's parameters menu
        public void showElementParametersMenu(Elem elem, View v) {
            // Check for oscilloscope reassignment
            if( elem != null && elem.getName() != null && elem.getName().equals("Oscilloscope") && Glob.mode != null && Glob.mode.equals("Normal") &&
                Glob.circuit != null && Glob.checkForElement("Oscilloscope") && !Glob.circuit.oscilloscopesAreValid() ) {
                // When an oscilloscope's node assignments no longer match the circuit, only the
                // repair dialog is shown and the parameter menu is not built.
                OscilloscopesRepairDialog dialog = new OscilloscopesRepairDialog();
                dialog.setTitle(getResources().getString(R.string.Oscilloscope));
                dialog.setMessage(getResources().getString(R.string.The_assignments_of_circuit_nodes_changed_Do_you_want_to_repair_the_node_assignment_in_the_oscilloscopes));
                dialog.show(getSupportFragmentManager(), "Text Dialog Tag");
            return;
            }

            PopupMenu menu = new PopupMenu(MainActivity.this, v);

            // Translate the menu item
            String translated_name = elem.getName();
            // Resource names cannot begin with a digit, so such element names get an "IC_" prefix
            // before lookup. An empty name skips the prefix test.
            if( translated_name.length()>0 && Character.isDigit( translated_name.charAt(0) ) ) {
                translated_name = "IC_" + translated_name; // IC names cannot begin with a digit
            }
            // Resource identifiers allow only letters, digits and underscores. For example
            // "7-segment display" becomes "IC_7_segment_display" and "LED diode" becomes
            // "LED_diode".
            translated_name = translated_name.replaceAll(" ", "_");
            translated_name = translated_name.replaceAll("-", "_");
            // getIdentifier returns 0 when no string resource has this name; the element's own
            // name is then shown untranslated.
            int resource_id = getResources().getIdentifier(translated_name, "string", getPackageName());
            if( resource_id != 0 ) {
                try {
                    translated_name = getString(resource_id);
                }
                catch ( Resources.NotFoundException e) {
                    translated_name = elem.getName();
                }
            }
            else {
                translated_name = elem.getName();
            }
            // A custom name replaces the translated title only when the active sub text is longer
            // than one character and a customName value exists.
            if( elem != null && elem.getActiveSubText()!=null && elem.getActiveSubText().length()>1 ) { // Use the custom name if one is set
                String custom_name = elem.getCustomParameterByType("customName", "value");
                if( custom_name != null ) {
                    translated_name = custom_name;
                }
            }
            // The first item is the element title. It gets no condensed title, unlike all the
            // items added after it.
            menu.getMenu().add(translated_name);

            Sub sub = null;
            String text = "";
            // The main settings sub may be missing. The Vpulse check below then relies only on the
            // global flags.
            Sub settings_sub = Glob.settings.getSubOfName("Main");

            // Create an element menu
            Iterator<Sub> it = elem.getSubelements().iterator();
            while( it.hasNext() ) {
                sub = it.next();
                // Only numeric and text parameters become menu items; other sub elements are
                // skipped.
                if( sub.isParam() || sub.isTextParam() ) {

                    // Set the parameter name
                    // Sub name can be translated into other languages here:
                    String translated_sub_name = sub.getName().toString();
                    // Only the visible label changes. The condensed title still holds "Picture",
                    // which is what the click handler matches.
                    if( translated_sub_name != null && translated_sub_name.equals("Picture") && ( elem.getName().equals("LED diode") || elem.getName().equals("Lamp") ) ) {
                        translated_sub_name = "Color of effects";
                    }
                    else if( translated_sub_name != null && translated_sub_name.equals("Picture")  && ( elem.getName().equals("Ohmmeter") || elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") || elem.getName().equals("7-segment display") ) ) {
                        translated_sub_name = "Digit color";
                    }
                    else if( translated_sub_name != null && translated_sub_name.equals("Color") && elem.getName().equals("Custom 2-pin 3") ) {
                        Sub tmp_sub = elem.getSubOfType("symbol");
                        if( tmp_sub == null ) {
                            continue;
                        }
                        String symbol = tmp_sub.getValue().toString();
                        if( symbol != null && symbol.equals("LED-small-sym") ) {
                            translated_sub_name = "Color of effects";
                        }
                        else {
                            continue;
                        }
                    }

                    // Translate
                    translated_sub_name = subTranslateName(translated_sub_name);
                    // Two spaces separate the parameter label from its value, the same as in the
                    // setting items added further down.
                    text = translated_sub_name + "  ";

                    // Add parameter to the menu
                    if( sub.isParam() ) {
                        // Rise and fall of a pulse source are greyed while switches or voltages
                        // are preserved or preservation is forced in the main settings. The item
                        // is still added with its condensed title, so it stays clickable.
                        if( ( Glob.preserveSwitches() || (Glob.preserveVoltages==true)  || (settings_sub != null && settings_sub.getForcePreserve().toString().equals("yes"))  ) &&
                                (elem.getName().equals("Vpulse") && (sub.getName().toString().equals("Rise") || sub.getName().toString().equals("Fall")) )  ) {
                            menu.getMenu().add( Html.fromHtml("<font color=\"#aaaaaa\">" + text  +  sub.getValue().toString() + " " + sub.getUnit().toString().trim() + "</font>") )
                                    .setTitleCondensed(sub.getName().toString());
                        }
                        else {
                            menu.getMenu().add( Html.fromHtml(text  +  sub.getValue().toString() + " " + sub.getUnit().toString().trim()) )
                                    .setTitleCondensed(sub.getName().toString());
                        }
                    }
                    else if( sub.isTextParam() ) {
                        String param_text = sub.getValue().toString();
                        if( elem.getName().startsWith("Custom") && sub.getName().toString().equals("Subcircuit") ) {
                            // Long values are cut to 12 characters plus an ellipsis. For example
                            // "ABCDEFGHIJKLMNOP" becomes "ABCDEFGHIJKL...".
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Advanced text") && sub.getName().toString().equals("Text") ) {
                            if( param_text!=null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0,12) + "...";
                                // Line breaks are removed only from text that was cut. Shorter
                                // text keeps its line breaks.
                                param_text = param_text.replace("\n","").replace("\r","");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") &&
                                (   sub.getName().toString().equals("X") ||
                                    sub.getName().toString().equals("Y1") ||
                                    sub.getName().toString().equals("Y2") ||
                                    sub.getName().toString().equals("Y3")
                                )   ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") &&
                                (   sub.getName().toString().equals("X label") ||
                                        sub.getName().toString().equals("Y label") ||
                                        sub.getName().toString().equals("X unit") ||
                                        sub.getName().toString().equals("Y unit")
                                )   ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") &&  sub.getName().toString().equals("Data") ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                        }
                        else if( elem.getName().equals("Custom element") && sub.getName().toString().equals("Symbol") ) {
                            if( param_text != null && param_text.length() > 12 ) {
                                param_text = param_text.substring(0, 12) + "...";
                            }
                            // The symbol string uses "~" and "|" as separators; they are shown as
                            // spaces.
                            param_text = param_text.replace("~"," ").replace("|"," ");
                        }
                        // At most one slash is stripped: a leading one, or otherwise a trailing
                        // one. For example "/lib/x" becomes "lib/x", "x/" becomes "x", and "/x/"
                        // becomes "x/".
                        if( param_text != null && param_text.startsWith("/") ) {
                            param_text = param_text.substring(1);
                        }
                        else if( param_text != null && param_text.endsWith("/") ) {
                            param_text = param_text.substring(0, param_text.length()-1 );
                        }
                        // The X scale of the oscilloscope is never offered in this menu.
                        if( elem.getName().equals("Oscilloscope") && sub.getName().toString().equals("X scale") ) {
                            continue; // Don't add to menu
                        }
                        menu.getMenu().add( text + param_text ).setTitleCondensed(sub.getName().toString());
                    }
                }
            }

            // Add other menu items
            String temp_string = "";
            // The LED setting items are shown for LED diodes and for the custom two-pin element
            // drawn with the small LED symbol, matching the "Color" rule above.
            if( elem.getName().equals("LED diode") || elem.getName().equals("Custom 2-pin 3") ) {
                boolean show_led_menu_items = false;
                if( elem.getName().equals("LED diode") ) {
                    show_led_menu_items = true;
                }
                else {
                    Sub tmp_sub = elem.getSubOfType("symbol");
                    if( tmp_sub != null ) {
                        String symbol = tmp_sub.getValue().toString();
                        if( symbol != null && symbol.equals("LED-small-sym") ) {
                            show_led_menu_items = true;
                        }
                    }
                }
                if( show_led_menu_items ) {
                    // These items display the current global flags as "yes" or "no". Their
                    // condensed titles are the fixed keys the click handler checks.
                    temp_string = "no";
                    if (Glob.ledDisableBreak == true) {
                        temp_string = "yes";
                    }
                    menu.getMenu().add(getResources().getString(R.string.Disable_LED_break) + "  " + temp_string)
                            .setTitleCondensed("Disable LED break");

                    temp_string = "no";
                    if (Glob.automaticLighting == true) {
                        temp_string = "yes";
                    }
                    menu.getMenu().add(getResources().getString(R.string.Automatic_lighting) + "  " + temp_string)
                            .setTitleCondensed("Automatic lighting");
                }
            }

            if( elem.getName().equals("Lamp") ) {
                    temp_string = "no";
                    if (Glob.automaticLighting == true) {
                        temp_string = "yes";
                    }
                    menu.getMenu().add(getResources().getString(R.string.Automatic_lighting) + "  " + temp_string)
                            .setTitleCondensed("Automatic lighting");
            }

            if( elem.getName().equals("Switch SPST") ||
                elem.getName().equals("Switch SPDT") ||
                elem.getName().equals("Open push-button") ||
                elem.getName().equals("Closed push-button") ||
                elem.getName().equals("Switched source") ) {

                menu.getMenu().add( getResources().getString( R.string.Switch_toggle ) ).setTitleCondensed( "Switch toggle" );

            }
            // Custom element parameters come after the per-element items and before "Edit" and
            // "Add to menu", which always close the menu.
            addCustomElementParamsToMenu(elem, menu);
            menu.getMenu().add( getResources().getString(R.string.Edit) ).setTitleCondensed("Edit");
            menu.getMenu().add( getResources().getString(R.string.Add_to_menu) ).setTitleCondensed("Add to menu");

            menu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The listener works on the first selected element at click time, not on
                        // the element the menu was built for. With no circuit or an empty
                        // selection the click is consumed and nothing happens.
                        if( Glob.circuit == null || Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0 ) {
                            return true;
                        }
                        Elem elem = null;
                        elem = Glob.circuit.getSelectedElements().get(0);
                        // Every item except the header carries the untranslated parameter or
                        // action name as its condensed title, so the branches below match on
                        // stable English keys while the visible title may be translated, truncated
                        // or greyed.
                        String param_name = (String)item.getTitleCondensed();

                        // Order matters in this chain: the first matching branch wins. "Custom
                        // element" with "Symbol" must stay above the general "Custom" prefix test,
                        // or it would open dialog 9 instead of 15.
                        if( elem.getName().equals("Picture") && param_name!=null && param_name.equals("File") ) {
                            showImageDialog(6);
                        }
                        else if( elem.getName().equals("Diode") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "Diode");
                        }
                        else if( elem.getName().equals("LED diode") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "LED");
                        }
                        else if( elem.getName().equals("Zener diode") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "Zener");
                        }
                        else if( elem.getName().equals("NPN") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "NPN");
                        }
                        else if( elem.getName().equals("PNP") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "PNP");
                        }
                        else if( elem.getName().equals("NMOS") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "NMOS");
                        }
                        else if( elem.getName().equals("PMOS") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "PMOS");
                        }
                        else if( elem.getName().equals("NJFET") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "NJFET");
                        }
                        else if( elem.getName().equals("PJFET") && param_name!=null && param_name.equals("Model") ) {
                            showModelDialog(7, "PJFET");
                        }
                        else if( elem.getName().equals("Custom element") && param_name!=null && param_name.equals("Symbol") ) {
                            showCustomDialog(15, elem.getName());
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Symbol") ) {
                            showCustomDialog(9, elem.getName());
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Subcircuit") ) {
                            showCustomDialog(10, elem.getName());
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Picture") ) {
                            showCustomDialog(11, elem.getName());
                        }
                        else if( elem.getName().equals("LED diode") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Lamp") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("7-segment display") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Ohmmeter") && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( (elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter")) && param_name!=null && param_name.equals("Picture") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") ) && param_name!=null && param_name.equals("Mode") ) {
                            Sub sub = elem.getSubOfName("Mode");
                            if( sub != null ) {
                                // The radio dialog writes the chosen entry into the given sub as
                                // its value. The array sets the only values the user can pick.
                                String[] array = new String[]{"RMS", "Mean", "Min", "Max", "Instantaneous"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") ) && param_name!=null && param_name.equals("Averaging") ) {
                            Sub sub = elem.getSubOfName("Averaging");
                            if( sub != null ) {
                                String[] array = new String[]{"1", "5", "10", "15", "20", "30", "50", "100", "500"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") ) && param_name!=null && param_name.equals("Indicator") ) {
                            Sub sub = elem.getSubOfName("Indicator");
                            if( sub != null ) {
                                String[] array = new String[]{"On", "Off"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Voltmeter") || elem.getName().equals("Ammeter") || elem.getName().equals("Ohmmeter") ) && param_name!=null && param_name.equals("Precision") ) {
                            Sub sub = elem.getSubOfName("Precision");
                            if( sub != null ) {
                                String[] array = new String[]{"2", "3", "4"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Custom 2-pin 3") && param_name!=null && param_name.equals("Color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Advanced text") && param_name!=null && param_name.equals("Text") ) {
                            showAdvancedObjectDialog();
                        }
                        else if( elem.getName().equals("Advanced text") && param_name!=null && param_name.equals("Background color") ) { // Background color
                            ColorSubDialog dialog = new ColorSubDialog();
                            dialog.setElement(elem);
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y1") ) {
                            showVariableSetting("Y1");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y2") ) {
                            showVariableSetting("Y2");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y3") ) {
                            showVariableSetting("Y3");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("X") ) {
                            showVariableSetting("X");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y scale") ) {
                            Sub sub = elem.getSubOfName("Y scale");
                            if( sub != null ) {
                                String[] array = new String[]{"Linear", "Logarithmic"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Grid lines") ) {
                            Sub sub = elem.getSubOfName("Grid lines");
                            if( sub != null ) {
                                String[] array = new String[]{"On", "Off"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Line style") ) {
                            Sub sub = elem.getSubOfName("Line style");
                            if( sub != null ) {
                                String[] array = new String[]{"Solid", "Dotted"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Data") ) {
                            showOscilloscopeData();
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Grid line color") ) {
                            // Oscilloscope colors pass their own sub so the color dialog edits
                            // that color rather than the element's default one.
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Grid line color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Numeric precision") ) {
                            Sub sub = elem.getSubOfName("Numeric precision");
                            if( sub != null ) {
                                String[] array = new String[]{"2", "3", "4", "5", "6", "7"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Axes") ) {
                            Sub sub = elem.getSubOfName("Axes");
                            if( sub != null ) {
                                String[] array = new String[]{"On", "Off"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("value");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Axis line color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Axis line color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y1 color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Y1 color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y2 color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Y2 color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( elem.getName().equals("Oscilloscope") && param_name!=null && param_name.equals("Y3 color") ) {
                            ColorSubDialog dialog = new ColorSubDialog();
                            Sub sub = elem.getSubOfName("Y3 color");
                            dialog.setElement(elem);
                            dialog.setSubElement( sub );
                            dialog.show(getSupportFragmentManager(),"Select color tag");
                        }
                        else if( ( elem.getName().equals("LED diode") || elem.getName().equals("Custom 2-pin 3") ) && param_name!=null && param_name.equals("Disable LED break") ) {
                            // The LED break and lighting choices edit the global "Main" settings
                            // sub. The dialog type, not the sub, selects which setting is written.
                            Sub sub = Glob.settings.getSubOfName("Main");
                            if( sub != null ) {
                                String[] array = new String[]{"yes", "no"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("Disable LED break");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("LED diode") || elem.getName().equals("Custom 2-pin 3") ) && param_name!=null && param_name.equals("Automatic lighting") ) {
                            Sub sub = Glob.settings.getSubOfName("Main");
                            if( sub != null ) {
                                String[] array = new String[]{"yes", "no"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("Automatic lighting");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Lamp") ) && param_name!=null && param_name.equals("Automatic lighting") ) {
                            Sub sub = Glob.settings.getSubOfName("Main");
                            if( sub != null ) {
                                String[] array = new String[]{"yes", "no"};
                                RadioButtonsDialog dialog = new RadioButtonsDialog();
                                dialog.setSubElement( sub );
                                dialog.setArray( array );
                                dialog.setInfo("");
                                dialog.setType("Automatic lighting");
                                dialog.show(getSupportFragmentManager(), "Select tag");
                            }
                        }
                        else if( ( elem.getName().equals("Switch SPST") ||
                                   elem.getName().equals("Switch SPDT") ||
                                   elem.getName().equals("Open push-button") ||
                                   elem.getName().equals("Closed push-button") ||
                                   elem.getName().equals("Switched source")
                                ) && param_name!=null && param_name.equals("Switch toggle") ) {
                            elem.toggleSwitch();
                        }
                        else if( param_name!=null && param_name.equals("Edit") ) {
                            showCustomDialog(16, elem.getName());
                        }
                        else if( param_name!=null && param_name.equals("Add to menu") ) {
                            addElementToMenu(elem);
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Diode model") ) {
                            showModelDialog(7, "Diode");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Zener diode model") ) {
                            showModelDialog(7, "Zener");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("LED model") ) {
                            showModelDialog(7, "LED");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("NPN transistor model") ) {
                            showModelDialog(7, "NPN");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("PNP transistor model") ) {
                            showModelDialog(7, "PNP");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("Digital technology") ) {
                            showModelDialog(7, "Digital");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("NMOS transistor model") ) {
                            showModelDialog(7, "NMOS");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("PMOS transistor model") ) {
                            showModelDialog(7, "PMOS");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("NJFET model") ) {
                            showModelDialog(7, "NJFET");
                        }
                        else if( elem.getName().startsWith("Custom") && param_name!=null && param_name.equals("PJFET model") ) {
                            showModelDialog(7, "PJFET");
                        }
                        else if( elem.getName().equals("Custom element") && param_name!=null && param_name.startsWith("Switch element")
                            && Glob.mode.equals("Normal") ) {
                            // Replacing an element is only allowed when the page is idle and
                            // something is still selected; otherwise the click is consumed without
                            // effect.
                            if( Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE ||
                                Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0
                                ) {
                                return true;
                            }
                            // A running simulation is stopped before the element is swapped, so
                            // the plot does not keep stepping the old circuit.
                            if( Glob.plot == true ) {
                                stopSimulation();
                            }

                            // Title of the element that follows the "Switch element" prefix
                            String menu_item_name = param_name.substring(14).trim();
                            if( menu_item_name.equals("") ) {
                                return true;
                            }
                            if( Glob.internalDirectoryIsWriteable(MainActivity.this, Glob.LOADED_ELEMENTS_DIRECTORY) == false ) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // The download directory is wiped and recreated, in that order, so
                            // only files from this download are in it. Each failure shows a
                            // message and ends the click without starting a download.
                            File fdel = new File(MainActivity.this.getFilesDir(), Glob.LOADED_ELEMENTS_DIRECTORY);
                            if( Glob.deleteDirectoryRecursively(fdel) == false ) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_deleting_internal_directory), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            if( fdel.mkdirs() == false ) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.Error_creating_internal_directory), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            // These fields are the inputs of the download task started below and
                            // must all be set before it runs.
                            webComponentType = "Switch";
                            webComponentFilename = "";
                            webComponentTitle = menu_item_name;
                            webComponentAddresses = new String[2];
                            // The component list file is always the first address and the first
                            // local file.
                            webComponentAddresses[0] = HTTP_ROOT_MENU + "listcomponentsmenu.txt";
                            webComponentAddresses[1] = HTTP_ROOT_MENU +  webComponentFilename;
                            webComponentDownloadedFiles = new String[2];
                            // No separator is inserted here, so these local paths match the
                            // directory recreated above only when the directory constant starts
                            // with one.
                            webComponentDownloadedFiles[0] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/listcomponentsmenu.txt";
                            webComponentDownloadedFiles[1] = getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/" + webComponentFilename;
                            // The task is given this activity, which holds the fields set just
                            // above.
                            new DownloadElementTask(MainActivity.this).execute("not_used");
                        }
                        else {
                            // Any key not handled above, including plain numeric and text
                            // parameters, opens the generic parameter window.
                            showWindowOfParamName(elem, param_name);
                        }

                        return true;

                    }
                });

            // All items and the listener are in place before the menu is shown.
            menu.show();

        }

    }
