package com.sellemex.electriccircuitstudio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Edits the `-separated parameter entries held in the active sub text of the first selected
 * element. Each entry and each of its '|' tags is shown as a list row.
 */
public class SetCustomActivity extends FragmentActivity {
    private LinearLayout mainLayout;

    private Button sourceParamButton;
    private Button labelParamButton;
    private Button paramButton;
    private Button labelModelParamButton;
    private Button modelParamButton;
    private Button labelButton;

    private ListView myListView;
    private ArrayAdapter<String> adapterSymbol;

    private int parameterPosition;
    private String parameterType;
    private String parameterTitle;

    /**
     * namesSymbol, valuesSymbol and selections are parallel and indexed by list row.
     * realValuesSymbol, titlesSymbol and typesSymbol are parallel and indexed by entry.
     */
    private List<String> namesSymbol;
    private List<String> valuesSymbol;
    private List<String> realValuesSymbol;
    private List<String> typesSymbol;
    private List<Integer> selections;
    private List<String> titlesSymbol;
    private boolean dataChanged;
    private boolean weAreSelecting = false;
    private ImageButton switchElementButton;
    private ImageButton logicEffectsButton;
    private ImageButton diodeModelButton;
    private ImageButton zenerModelButton;
    private ImageButton ledModelButton;
    private ImageButton npnModelButton;
    private ImageButton pnpModelButton;
    private ImageButton digitalTechnologyButton;
    private ImageButton pmosModelButton;
    private ImageButton nmosModelButton;
    private ImageButton njfetModelButton;
    private ImageButton pjfetModelButton;
    private ImageButton currentIndicatorButton;
    private ImageButton voltageDropIndicatorButton;

    private boolean processing = false;
    private ImageButton symbolColorButton;
    private ImageButton fillColorButton;
    private ImageButton customNameButton;
    private ImageButton forceFillingButton;
    private ImageButton lineWidthButton;

    private ImageButton backButton;
    private ImageButton clearSelectionButton;
    private ImageButton voltageIndicatorButton;
    private ImageButton deleteButton;
    private ImageButton moveDownButton;
    private ImageButton moveDownTenButton;
    private ImageButton moveUpButton;
    private ImageButton moveUpTenButton;

    /**
     * Of the buttons handled here, only back is left visible.
     */
    public void activateParameterTagsButtons() {
        deleteButton.setVisibility(View.GONE);
        clearSelectionButton.setVisibility(View.GONE);
        labelButton.setVisibility(View.GONE);
        labelParamButton.setVisibility(View.GONE);
        paramButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        symbolColorButton.setVisibility(View.GONE);
        fillColorButton.setVisibility(View.GONE);
        customNameButton.setVisibility(View.GONE);
        forceFillingButton.setVisibility(View.GONE);
        lineWidthButton.setVisibility(View.GONE);
        diodeModelButton.setVisibility(View.GONE);
        zenerModelButton.setVisibility(View.GONE);
        ledModelButton.setVisibility(View.GONE);
        npnModelButton.setVisibility(View.GONE);
        pnpModelButton.setVisibility(View.GONE);
        digitalTechnologyButton.setVisibility(View.GONE);
        modelParamButton.setVisibility(View.GONE);
        labelModelParamButton.setVisibility(View.GONE);
        sourceParamButton.setVisibility(View.GONE);
        nmosModelButton.setVisibility(View.GONE);
        pmosModelButton.setVisibility(View.GONE);
        njfetModelButton.setVisibility(View.GONE);
        pjfetModelButton.setVisibility(View.GONE);
        switchElementButton.setVisibility(View.GONE);
        logicEffectsButton.setVisibility(View.GONE);
        voltageIndicatorButton.setVisibility(View.GONE);
        voltageDropIndicatorButton.setVisibility(View.GONE);
        currentIndicatorButton.setVisibility(View.GONE);
        moveDownButton.setVisibility(View.GONE);
        moveDownTenButton.setVisibility(View.GONE);
        moveUpButton.setVisibility(View.GONE);
        moveUpTenButton.setVisibility(View.GONE);
    }

    private void saveParameters(boolean setOrigin) {
        Elem elem;
        String result = "", totalResult ;
        String origin;

        if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                Glob.circuit.getSelectedElements().size() == 0) {
            return;
        }

        elem = Glob.circuit.getSelectedElements().get(0);

        if (elem == null) {
            return;
        }

        if (elem.getActiveSubText() == null) {
            return;
        }

        totalResult = "";

        // Entries are joined with a backquote and get no trailing separator. An empty list leaves
        // only the marker character.
        for (int k = 0; k < realValuesSymbol.size(); k++) {

            if (k == realValuesSymbol.size() - 1)
                result = result + realValuesSymbol.get(k);
            else
                result = result + realValuesSymbol.get(k) + '`';

        }

        // The first character of the active sub text is a marker that is kept ahead of the joined
        // entries, so the text must hold at least one character. With marker "X" and entries "a|b"
        // and "c|d", the stored text becomes "Xa|b`c|d".
        origin = elem.getActiveSubText().substring(0, 1);
        totalResult = origin + result;

        elem.setActiveSubText(totalResult);

        if (setOrigin) {
            elem.setUserOrigin();
        }

        // Parameters are read only after the new text is stored, so they reflect the edited
        // entries.
        elem.setElementParameters();

        // Custom elements rebuild their subelements from the new text. The old ones are deleted
        // before the new ones are set up, and paint comes last.
        if (elem.getName().equals("Custom element")) {
            elem.deleteCustomSubelements();
            elem.setCustomSubelements();
            elem.subsSettingAfterStringsLoading(true, true, false, true);
            elem.processAndPaintSubelements(null, false, true, false);
        }

        Glob.circuit.getMainCanvas().invalidate();

        // An undo state and the changed flag are recorded only in "Normal" mode.
        if (Glob.mode != null && Glob.mode.equals("Normal")) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }
    }

    public void addItemsParameters() {
        Elem elem;
        String activeSubText, realValues;

        if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                Glob.circuit.getSelectedElements().size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
            return;
        }

        // dataChanged is raised before parsing, so it is true even when no entry ends up added.
        dataChanged = true;

        elem = Glob.circuit.getSelectedElements().get(0);
        if (elem == null) {
            return;
        }

        if (elem.getActiveSubText() == null) {
            return;
        }

        activeSubText = elem.getActiveSubText();
        realValues = activeSubText.substring(1);
        if (realValues == null)
            return;

        String [] tokens1, tokens2, tokens3 ;
        String firstToken, paramType = "", title = "", firstTokenLabel = "" ;

        // Splitting "``" gives an empty array because Java drops trailing empty strings, so the
        // whole text then becomes the only entry.
        tokens1 = realValues.split("\\`");

        if (tokens1 == null || tokens1.length < 1) {
            tokens1 = new String [1] ;
            tokens1[0] = realValues ;
        }

        for (int i = 0; i < tokens1.length; i++) {
            // First, we analyze the tags items
            tokens2 = tokens1[i].split("\\|");
            // An entry with fewer than three '|' fields ends the parse, and entries added before
            // it remain.
            if (tokens2 == null || tokens2.length < 3)
                return;

            // The first three items hold the type, the title and the value
            for (int j = 0; j < 3; j++) {
                // Each field is "key~value". "type~R" gives R and "type~" gives an empty value.
                // "a~b~c" has three parts and ends the whole parse, but entries already added stay
                // in the lists.
                tokens3 = tokens2[j].split("\\~");

                if (tokens3 == null || (tokens3.length != 2 && tokens3.length != 1))
                    return;
                else {
                    // Keys are not checked. The first field is read as the type, the second as the
                    // title and the third as the value, by position alone.
                    if (j == 0) {
                        if (tokens3.length == 1)
                            paramType = "";
                        else
                            paramType = tokens3[1].trim();
                    }
                    else if (j == 1) {
                        if (tokens3.length == 1)
                            title = "";
                        else
                            title = tokens3[1].trim();
                    }
                    else {
                        if (tokens3.length == 1)
                            firstToken = "";
                        else
                            firstToken = tokens3[1];

                        if (paramType.equals("label-custom"))
                            firstTokenLabel = "label" ;
                        else if (paramType.equals("label-param-custom"))
                            firstTokenLabel = "label + parameter" ;
                        else if (paramType.equals("param-custom"))
                            firstTokenLabel = "parameter" ;
                        else if (paramType.equals("model-param-custom"))
                            firstTokenLabel = "model parameter" ;
                        else if (paramType.equals("label-model-param-custom"))
                            firstTokenLabel = "label + model parameter" ;
                        else if (paramType.equals("source-param-custom"))
                            firstTokenLabel = "source parameter" ;
                        else if (paramType.equals("label-voltage-indicator-custom"))
                            firstTokenLabel = "voltage indicator" ;
                        else if (paramType.equals("label-voltage-drop-indicator-custom"))
                            firstTokenLabel = "voltage drop indicator" ;
                        else if (paramType.equals("label-current-indicator-custom"))
                            firstTokenLabel = "current indicator" ;
                        else
                            firstTokenLabel = paramType ;

                        // For indicator types the shown value is one '-' separated part. "a-b-c-d"
                        // shows "c", and for the drop indicator "a-b-c-d-e" shows "d". Any other
                        // part count leaves the value unchanged.
                        if (paramType.equals("label-voltage-indicator-custom")) {
                            String[] tokens4 = firstToken.split("[-]");
                            if (tokens4 != null && tokens4.length == 4) {
                                firstToken = tokens4[2].trim();
                            }
                        }
                        else if (paramType.equals("label-voltage-drop-indicator-custom")) {
                            String[] tokens4 = firstToken.split("[-]");
                            if (tokens4 != null && tokens4.length == 5) {
                                firstToken = tokens4[3].trim();
                            }
                        }
                        else if (paramType.equals("label-current-indicator-custom")) {
                            String[] tokens4 = firstToken.split("[-]");
                            if (tokens4 != null && tokens4.length == 4) {
                                firstToken = tokens4[2].trim();
                            }
                        }

                        // These six lists grow together by one item per entry, so index k in each
                        // refers to the same entry. saveParameters writes realValuesSymbol back in
                        // this order.
                        namesSymbol.add(firstTokenLabel);
                        valuesSymbol.add(firstToken);
                        realValuesSymbol.add(tokens1[i]);
                        titlesSymbol.add(title);
                        typesSymbol.add(paramType);
                        selections.add(0);
                        break;
                    }
                }

            }

        }
    }

    /**
     * Returns the smallest free name "subelementN" with N in 1..999. Titles subelement1 and
     * subelement3 give "subelement2". Returns null when all 999 are taken. Locale.ROOT keeps the
     * digits ASCII whatever the device locale.
     */
    public String findFreeTitle() {
        int [] vector ;
        int itemSubelement ;

        vector = new int [1000] ;

        for (int i = 0; i < 1000; i++)
            vector[i] = 0 ;

        for (String element : titlesSymbol) {
            // substring(10) is the part after the ten-character prefix "subelement". Numbers
            // outside 1..999 are ignored.
            if (element.startsWith("subelement") && element.length() > 10 &&
                Glob.isInteger(element.substring(10))) {
                itemSubelement = Integer.parseInt(element.substring(10)) ;
                if (itemSubelement >= 1 && itemSubelement <= 999)
                    vector[itemSubelement] = 1 ;
            }
        }

        for (int i = 1; i < 1000; i++) {
            if (vector[i] == 0) {
                return String.format(Locale.ROOT, "subelement%d", i);
            }
        }

        return null ;
    }

    /**
     * Reports whether the first '|' field of any entry reads "type~paramType", with key and value
     * trimmed. Every early exit returns true, so a missing selection, element, text or paramType
     * reads the same as a match.
     */
    public boolean findParameter(String paramType) {
        Elem elem;
        String activeSubText, realValues ;

        if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                Glob.circuit.getSelectedElements().size() == 0) {
            Toast.makeText(this, getResources().getString(R.string.No_selected_element), Toast.LENGTH_SHORT).show();
            return true ;
        }

        elem = Glob.circuit.getSelectedElements().get(0);
        if (elem == null) {
            return true ;
        }

        if (elem.getActiveSubText() == null) {
            return true ;
        }

        activeSubText = elem.getActiveSubText();
        realValues = activeSubText.substring(1);
        if (realValues == null || paramType == null)
            return true ;

        String [] tokens1, tokens2 ;
        String token, value ;

        tokens1 = realValues.split("\\`");

        if (tokens1 == null || tokens1.length < 1) {
            tokens1 = new String [1] ;
            tokens1[0] = realValues ;
        }

        for (int i = 0; i < tokens1.length; i++) {
            // First, we analyze the tags items
            tokens2 = tokens1[i].split("\\|");
            if (tokens2 == null || tokens2.length < 1)
                continue;

            tokens2 = tokens2[0].split("\\~");

            if (tokens2 != null && (tokens2.length == 2 || tokens2.length == 1)) {
                token = tokens2[0].trim();

                if (tokens2.length == 1)
                    value = "";
                else
                    value = tokens2[1].trim();

                if (token.equals("type") && value.equals(paramType))
                    return true ;
            }
        }

        return false ;
    }

    /**
     * Only the row lists are renewed. realValuesSymbol, titlesSymbol and typesSymbol are kept
     * because addItemsParameterTags reads the entry at parameterPosition from realValuesSymbol.
     */
    private void showFilesParameterTags() {
        dataChanged = false;

        activateParameterTagsButtons();

        namesSymbol = new ArrayList<>();
        valuesSymbol = new ArrayList<>();
        selections = new ArrayList<>();

        // Next, we create the listAdapter and bind it to the ListView
        myListView = new ListView(this);

        // The adapter holds these same list objects, so rows added afterwards show once
        // notifyDataSetChanged is called.
        adapterSymbol = new CustomSymbolListViewAdapter(this, valuesSymbol,
                namesSymbol) ;
        myListView.setAdapter(adapterSymbol);

        // Listener added to the ListView items
        weAreSelecting = false;
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String type;
                FragmentManager fm;
                EditTagDialog editTagDialog;
                String text;

                // The row lists are parallel, so one position yields both the tag name and its
                // current text.
                text = valuesSymbol.get(position);
                type = namesSymbol.get(position);

                editTagDialog = new EditTagDialog();
                // The dialog title is chosen first by the parameter type group, then by tag name.
                // An unknown tag name falls back to the name itself.
                if (parameterType != null && (parameterType.equals("label-custom") ||
                        parameterType.equals("param-custom") ||
                        parameterType.equals("label-param-custom") ||
                        parameterType.equals("model-param-custom") ||
                        parameterType.equals("label-model-param-custom") ||
                        parameterType.equals("source-param-custom") ||
                        parameterType.equals("label-voltage-indicator-custom") ||
                        parameterType.equals("label-voltage-drop-indicator-custom") ||
                        parameterType.equals("label-current-indicator-custom"))) {
                    if (type.equals("name"))
                        editTagDialog.setTitle(getResources().getString(R.string.Name));
                    else if (type.equals("positions"))
                        editTagDialog.setTitle("(X0\u00B0 Y0\u00B0)(X90\u00B0 Y90\u00B0)(X180\u00B0 Y180\u00B0)(X270\u00B0 Y270\u00B0)" +
                                "(XFlip0\u00B0 YFlip0\u00B0)(XFlip90\u00B0 YFlip90\u00B0)(XFlip180\u00B0 YFlip180\u00B0)(XFlip270\u00B0 YFlip270\u00B0)");
                    else if (type.equals("rotations"))
                        editTagDialog.setTitle("Angle0\u00B0 Angle90\u00B0 Angle180\u00B0 Angle270\u00B0" +
                                " AngleFlip0\u00B0 AngleFlip90\u00B0 AngleFlip180\u00B0 AngleFlip270\u00B0");
                    else if (type.equals("anchors"))
                        editTagDialog.setTitle("Anchor0\u00B0 Anchor90\u00B0 Anchor180\u00B0 Anchor270\u00B0" +
                                " AnchorFlip0\u00B0 AnchorFlip90\u00B0 AnchorFlip180\u00B0 AnchorFlip270\u00B0");
                    else if (type.equals("text"))
                        editTagDialog.setTitle(getResources().getString(R.string.Text));
                    else if (type.equals("value"))
                        editTagDialog.setTitle(getResources().getString(R.string.Value));
                    else if (type.equals("minValue"))
                        editTagDialog.setTitle(getResources().getString(R.string.Minimum_value));
                    else if (type.equals("maxValue"))
                        editTagDialog.setTitle(getResources().getString(R.string.Maximum_value));
                    else if (type.equals("unit"))
                        editTagDialog.setTitle(getResources().getString(R.string.Unit));
                    else if (type.equals("modelName"))
                        editTagDialog.setTitle(getResources().getString(R.string.Model));
                    else if (type.equals("position"))
                        editTagDialog.setTitle(getResources().getString(R.string.Position));
                    else if (type.equals("indicators"))
                        editTagDialog.setTitle("(X1 Y1)(X2 Y2)(size)");
                    else if (type.equals("pins"))
                        editTagDialog.setTitle("pin1Number pin2Number");
                    else if (type.equals("pin"))
                        editTagDialog.setTitle("pinNumber");
                    else
                        editTagDialog.setTitle(type);
                }
                else if (parameterType != null && (parameterType.equals("symbolColor") ||
                        parameterType.equals("fillColor"))) {
                    // Both color types show the expected hex layout as the title.
                    editTagDialog.setTitle("#aarrggbb");
                }
                else if (parameterType != null && parameterType.equals("customName")) {
                    editTagDialog.setTitle(getResources().getString(R.string.Custom_name));
                }
                else if (parameterType != null && parameterType.equals("forceFilling")) {
                    editTagDialog.setTitle("yes | no");
                }
                else if (parameterType != null && parameterType.equals("lineWidth")) {
                    editTagDialog.setTitle(getResources().getString(R.string.Line_width));
                }
                else if (parameterType != null && (parameterType.equals("origin") ||
                        parameterType.equals("diodeModel") ||
                        parameterType.equals("zenerModel") ||
                        parameterType.equals("ledModel") ||
                        parameterType.equals("npnModel") ||
                        parameterType.equals("pnpModel") ||
                        parameterType.equals("digitalTechnology") ||
                        parameterType.equals("nmosModel") ||
                        parameterType.equals("pmosModel") ||
                        parameterType.equals("njfetModel") ||
                        parameterType.equals("pjfetModel") ||
                        parameterType.equals("switchElement"))) {
                    editTagDialog.setTitle(getResources().getString(R.string.Value));
                }
                else if (parameterType != null && parameterType.equals("logicEffects")) {
                    if (type.equals("coordinates"))
                        editTagDialog.setTitle("(x y)");
                    else
                        editTagDialog.setTitle(type);
                }
                else
                    editTagDialog.setTitle(type);

                editTagDialog.setName(type);
                editTagDialog.setValue(text);
                editTagDialog.setPosition(position);
                editTagDialog.setParamType(parameterType);
                fm = getSupportFragmentManager();
                editTagDialog.show(fm, "Text Dialog Tag");
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        myListView.setLayoutParams(params);
        mainLayout.addView(myListView);

        addItemsParameterTags();

        if (dataChanged)
            adapterSymbol.notifyDataSetChanged();
    }

    public void addItemsParameterTags() {
        String parameterList;

        // A missing list or an out-of-range position leaves the rows empty and dataChanged false.
        if (realValuesSymbol != null && parameterPosition >= 0 && parameterPosition < realValuesSymbol.size())
            parameterList = realValuesSymbol.get(parameterPosition);
        else
            parameterList = null;

        if (parameterList == null) {
            return;
        }

        String[] tokens1 = parameterList.split("\\|");

        if (tokens1 == null || tokens1.length < 1) {
            return;
        }

        dataChanged = true;

        for (int i = 0; i < tokens1.length; i++) {
            String[] tokens2;
            String token, firstToken;
            boolean condition;

            tokens2 = tokens1[i].split("\\~");

            // A field with more than one '~' stops the parse, and the tags listed before it stay.
            if (tokens2 == null || (tokens2.length != 2 && tokens2.length != 1))
                return;
            else {
                token = tokens2[0].trim();
                if (tokens2.length == 1)
                    firstToken = "";
                else
                    firstToken = tokens2[1] ;
                condition = false ;

                // Each group lists only the tags it allows for that type. parameterTitle must be
                // non-null, because the later groups compare it whenever a tag matches.
                if (parameterType != null && (parameterType.equals("label-custom") ||
                        parameterType.equals("param-custom")) ||
                        parameterType.equals("label-param-custom") ||
                        parameterType.equals("model-param-custom") ||
                        parameterType.equals("label-model-param-custom") ||
                        parameterType.equals("source-param-custom")) {
                    if (token.equals("name") || token.equals("positions") ||
                            token.equals("rotations") || token.equals("anchors") || token.equals("value") ||
                            token.equals("unit") || token.equals("minValue") || token.equals("maxValue") ||
                            token.equals("modelName") || token.equals("position") ||
                            (token.equals("text") && !parameterTitle.equals("subelement1"))) {
                        condition = true;
                    }
                } else if (parameterType != null && (parameterType.equals("symbolColor") ||
                        parameterType.equals("fillColor") || parameterType.equals("customName") ||
                        parameterType.equals("forceFilling") || parameterType.equals("lineWidth") ||
                        parameterType.equals("origin") || parameterType.equals("diodeModel") ||
                        parameterType.equals("zenerModel") || parameterType.equals("ledModel") ||
                        parameterType.equals("npnModel") || parameterType.equals("pnpModel") ||
                        parameterType.equals("digitalTechnology") || parameterType.equals("nmosModel") ||
                        parameterType.equals("pmosModel") || parameterType.equals("njfetModel") ||
                        parameterType.equals("pjfetModel") || parameterType.equals("switchElement"))) {
                    if (token.equals("value")) {
                        condition = true;
                    }
                } else if (parameterType != null && parameterType.equals("logicEffects")) {
                    // For title subelement1 no logic tag is listed. The same holds for every
                    // indicator tag and for the text tag of the first group.
                    if ((token.equals("coordinates") || token.equals("pin") ||
                            token.equals("size")) && !parameterTitle.equals("subelement1")) {
                        condition = true;
                    }
                } else if (parameterType != null && (parameterType.equals("label-voltage-indicator-custom") ||
                        parameterType.equals("label-voltage-drop-indicator-custom") ||
                        parameterType.equals("label-current-indicator-custom"))) {
                    if ((token.equals("positions") || token.equals("rotations") || token.equals("anchors") ||
                            token.equals("indicators") || token.equals("text") || token.equals("pin") ||
                            token.equals("pins")) && !parameterTitle.equals("subelement1")) {
                        condition = true;
                    }
                    else if (token.equals("name") && !parameterTitle.equals("subelement1")) {
                        // The name is shown as the same '-' separated part that addItemsParameters
                        // uses. A name with any other part count is not listed at all.
                        String auxLabel, auxFirstToken ;
                        auxFirstToken = firstToken ;
                        boolean endSearch = false ;
                        while (!endSearch) {
                            if (parameterType.equals("label-voltage-indicator-custom")) {
                                String[] tokens3 = auxFirstToken.split("[-]");
                                if (tokens3 != null && tokens3.length == 4) {
                                    auxLabel = tokens3[2].trim();
                                    auxFirstToken = auxLabel;
                                    condition = true;
                                    firstToken = auxFirstToken ;
                                    endSearch = true ;
                                }
                                else
                                    endSearch = true ;
                            }
                            else if (parameterType.equals("label-voltage-drop-indicator-custom")) {
                                String[] tokens3 = auxFirstToken.split("[-]");
                                if (tokens3 != null && tokens3.length == 5) {
                                    auxLabel = tokens3[3].trim();
                                    auxFirstToken = auxLabel;
                                    condition = true;
                                    firstToken = auxFirstToken ;
                                    endSearch = true ;
                                }
                                else
                                    endSearch = true ;
                            }
                            else if (parameterType.equals("label-current-indicator-custom")) {
                                String[] tokens3 = auxFirstToken.split("[-]");
                                if (tokens3 != null && tokens3.length == 4) {
                                    auxLabel = tokens3[2].trim();
                                    auxFirstToken = auxLabel;
                                    condition = true;
                                    firstToken = auxFirstToken ;
                                    endSearch = true ;
                                }
                                else
                                    endSearch = true ;
                            }
                        }
                    }
                }

                if (condition) {
                    namesSymbol.add(token);
                    // Rows here carry the raw tag key as their name, while addItemsParameters
                    // shows a readable label instead.
                    valuesSymbol.add(firstToken);
                    selections.add(0);
                }
            }
        }
    }

    // Option to save a tag
    private void saveTag() {
        // processing stays raised for the whole save. The result of typeIsSignificant decides
        // whether the user origin is set.
        processing = true;

        if (typeIsSignificant(parameterType)) {
            saveParameters(true);
        }
        else {
            saveParameters(false) ;
        }

        processing = false;
    }

}
