package com.sellemex.electriccircuitstudio;

import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.List;
import java.util.Locale;

/**
 * Edits a list of symbol parameters held as six parallel lists. Index i of each list describes the
 * same row, so every add, remove or move must touch all six in the same order. Moving, deleting
 * and clearing work only while weAreSelecting is set; adding works only while it is not.
 */
public class SetCustomActivity extends FragmentActivity {

    //layout-ul principal
    private LinearLayout mainLayout;

    //activity parametri generali
    private ListView myListView;
    /**
     * Adapter for the list view; it is null after previousPage.
     */
    private ArrayAdapter<String> adapterSymbol;
    /**
     * Template name of each row, for example "label" or "parameter".
     */
    private List<String> namesSymbol;
    /**
     * Display name of each row, for example "Label name".
     */
    private List<String> valuesSymbol;
    /**
     * Full record of each row, one "key~value|" pair per line.
     */
    private List<String> realValuesSymbol;
    /**
     * 1 marks a checked row, 0 an unchecked one.
     */
    private List<Integer> selections;
    /**
     * Title of each row; new rows take one from findFreeTitle.
     */
    private List<String> titlesSymbol;
    /**
     * Type of each row; it matches the record's "type~" key.
     */
    private List<String> typesSymbol;
    /**
     * Set while rows are being checked.
     */
    private boolean weAreSelecting = false;
    /**
     * Blocks a second edit from starting while one is running. Every path that sets it clears it
     * before returning.
     */
    private boolean processing = false;

    /**
     * Removes the checked rows, leaves selection mode and saves.
     */
    private void deleteItems()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // daca s-a selectat, ne uitam sa stergem (Refdes si originea nu se sterg, doar se debifeaza)
        boolean wereCustomParameters = false;
        // Walk from the end so that removing index i does not shift rows not yet visited.
        for (int i = selections.size() - 1; i >= 0; i--)
        {
            if (selections.get(i) == 1)
            {
                // Rows whose value is "Refdes" or whose type is "origin" are never removed, only
                // unchecked. This means a selection that holds only these rows deletes nothing.
                if (valuesSymbol.get(i).equals("Refdes") || typesSymbol.get(i).equals("origin"))
                    selections.set(i, 0);
                else
                {
                    // The flag is decided from the type before the row is removed, since the type
                    // is gone afterwards.
                    if (typeIsSignificant(typesSymbol.get(i)))
                        wereCustomParameters = true;
                    selections.remove(i);
                    namesSymbol.remove(i);
                    valuesSymbol.remove(i);
                    realValuesSymbol.remove(i);
                    titlesSymbol.remove(i);
                    typesSymbol.remove(i);
                }
            }
        }

        weAreSelecting = false;
        // Restore the normal buttons first, because selection mode ends here whether or not
        // anything was removed.
        activateEditParametersButtons();

        saveParameters(wereCustomParameters);

        processing = false;
        // The list is refreshed only after the lists are final and saved.
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Unchecks every row and leaves selection mode without changing or saving the lists.
     */
    private void clearSelection()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // debifez bifele
        for (int i = 0; i < selections.size(); i++)
            selections.set(i, 0);

        weAreSelecting = false;
        activateEditParametersButtons();

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Moves every checked row up by at most np places. Checked rows stay checked and selection
     * mode stays on, so the move can be repeated.
     */
    private void moveUpParameters(int np)
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // ne uitam la max deplasarea in sus
        int maximumUpShift = 0;
        // The shift comes from the topmost checked row only, so the whole checked group moves by
        // the same amount and keeps its spacing. For example, np = 3 with the first checked row at
        // index 1 gives a shift of 1. If that row is already at index 0 the shift is 0, and the
        // move loop then changes nothing.
        for (int i = 0; i < selections.size(); i++)
            if (selections.get(i) == 1)
        {
            // maxim 'np' pasi in sus, dar nu mai mult decat numarul elementelor de mai sus
            maximumUpShift = Math.min(np, i);
            break;
        }

        // mutam elementele in sus
        boolean wereCustomParameters = false;
        // Walk top-down so a row moved up lands above i and the rows still to visit keep their
        // indices. With selections [0,1,1,0] and a shift of 1, index 1 moves to 0, then index 2
        // moves to 1, giving [1,1,0,0].
        for (int i = 0 ; i < selections.size(); i++)
            if (selections.get(i) == 1)
        {
            // poate fi mutat, isi poate schimba pozitia deasupra
            int newIndex = i - maximumUpShift;
            // A row moves only when its target slot holds an unchecked row. A checked row sitting
            // at the target blocks the move for that row only.
            if (newIndex >= 0 && selections.get(newIndex) == 0)
            {
                // se face mutarea
                // bifa
                int tempSel = selections.get(i);
                // Each of the six lists gets the same remove and insert at the same indices.
                // Skipping one would shift its rows against the others.
                selections.remove(i);
                selections.add(newIndex, tempSel);
                // template-ul
                String temp = namesSymbol.get(i);
                namesSymbol.remove(i);
                namesSymbol.add(newIndex, temp);
                // real values
                temp = realValuesSymbol.get(i);
                realValuesSymbol.remove(i);
                realValuesSymbol.add(newIndex, temp);
                // values
                temp = valuesSymbol.get(i);
                valuesSymbol.remove(i);
                valuesSymbol.add(newIndex, temp);
                // titles
                temp = titlesSymbol.get(i);
                titlesSymbol.remove(i);
                titlesSymbol.add(newIndex, temp);
                // type
                temp = typesSymbol.get(i);
                typesSymbol.remove(i);
                typesSymbol.add(newIndex, temp);

                // Any actual move is reported to saveParameters as a change of custom parameters.
                wereCustomParameters = true;
            }
        }

        saveParameters(wereCustomParameters);

        processing = false;
        adapterSymbol.notifyDataSetChanged();

    }

    /**
     * Moves every checked row down by at most np places. Selection mode stays on.
     */
    private void moveDownParameters(int np)
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (!weAreSelecting)
            return;
        if (processing)
            return;
        processing = true;

        // ne uitam la max deplasarea in jos
        int maximumDownShift = 0;
        // The shift comes from the bottommost checked row, capped by the rows below it. For
        // example, size 4 with the last checked row at index 1 and np = 2 gives min(2, 4 - 1 - 1)
        // = 2.
        for (int i = selections.size() - 1; i >= 0; i--)
            if (selections.get(i) == 1)
            {
                // maxim 'np' pasi in jos, dar nu mai mult decat numarul elementelor de mai jos
                maximumDownShift = Math.min(np, selections.size() - 1 - i);
                break;
            }

        // mutam elementele in jos
        for (int i = selections.size() - 1; i >= 0; i--)
            if (selections.get(i) == 1)
            {
                // poate fi mutat, isi poate schimba pozitia dedesupt
                int newIndex = i + maximumDownShift;
                if (newIndex < selections.size() && selections.get(newIndex) == 0)
                {
                    // se face mutarea
                    // bifa
                    int tempSel = selections.get(i);
                    selections.remove(i);
                    // After remove(i) the list is one shorter, so newIndex can equal its size when
                    // the row goes to the very end. In the example above, newIndex 3 on a list
                    // shrunk to 3 appends, giving [0,0,0,1].
                    if (newIndex == selections.size())
                        selections.add(tempSel);
                    else
                        selections.add(newIndex, tempSel);
                    // template-ul
                    String temp = namesSymbol.get(i);
                    namesSymbol.remove(i);
                    if (newIndex == namesSymbol.size())
                        namesSymbol.add(temp);
                    else
                        namesSymbol.add(newIndex, temp);
                    // real values
                    temp = realValuesSymbol.get(i);
                    realValuesSymbol.remove(i);
                    if (newIndex == realValuesSymbol.size())
                        realValuesSymbol.add(temp);
                    else
                        realValuesSymbol.add(newIndex, temp);
                    // values
                    temp = valuesSymbol.get(i);
                    valuesSymbol.remove(i);
                    if (newIndex == valuesSymbol.size())
                        valuesSymbol.add(temp);
                    else
                        valuesSymbol.add(newIndex, temp);
                    // titles
                    temp = titlesSymbol.get(i);
                    titlesSymbol.remove(i);
                    if (newIndex == titlesSymbol.size())
                        titlesSymbol.add(temp);
                    else
                        titlesSymbol.add(newIndex, temp);
                    // type
                    temp = typesSymbol.get(i);
                    typesSymbol.remove(i);
                    if (newIndex == typesSymbol.size())
                        typesSymbol.add(temp);
                    else
                        typesSymbol.add(newIndex, temp);
                }
            }

        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();

    }

    /**
     * Drops the list page and returns to the files parameters page. Ignored while an edit runs.
     */
    private void previousPage()
    {
        if (processing)
            return;

        // scoatem pagina curenta
        mainLayout.removeView(myListView);
        // The view and adapter are dropped here; the row lists are kept.
        myListView = null;
        adapterSymbol = null;

        // punem butoanele vechi
        activateEditParametersButtons();

        // aratam pagina cu parametrii fisierelor
        showFilesParameters();
    }

    /**
     * Appends a free label row with a new title and saves.
     */
    private void addLabel()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        // The title is looked up before processing is set, so the early return leaves the flag
        // clear.
        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        Sub sub = Glob.settings.getSubOfName("Main");
        String textColor;
        // The Main sub's canvas text color is used when Glob.isColor accepts it; otherwise the
        // fallback is opaque black in ARGB hex.
        if (Glob.isColor(sub.getCanvasTextColor().toString()))
            textColor = sub.getCanvasTextColor().toString();
        else
            textColor = "#ff000000";
        namesSymbol.add("label");
        valuesSymbol.add("Label name");
        // Locale.ROOT keeps the record text independent of the device locale. The positions,
        // rotations and anchors keys each carry eight entries.
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-custom|\n" +
                "title~%s|\n" +
                "name~Label name|\n" +
                "editable~yes|\n" +
                "constant~V-param|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "text~text|\n" +
                "showText~yes|\n" +
                "showBox~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "foregroundColor~%s|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no", newTitle, textColor));
        // Title, type and an unchecked mark are appended last, so all six lists grow by one
        // together.
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a free parameter row with value 1, unit " V" and bounds of ±1E17.
     */
    private void addParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("parameter");
        valuesSymbol.add("Parameter name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~param-custom|\n" +
                "title~%s|\n" +
                "name~Parameter name|\n" +
                "text~text|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a row whose record joins the label keys with the parameter keys.
     */
    private void addLabelAndParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        Sub sub = Glob.settings.getSubOfName("Main");
        String textColor;
        if (Glob.isColor(sub.getCanvasTextColor().toString()))
            textColor = sub.getCanvasTextColor().toString();
        else
            textColor = "#ff000000";
        namesSymbol.add("label + parameter");
        valuesSymbol.add("Label name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-param-custom|\n" +
                "title~%s|\n" +
                "name~Label name|\n" +
                "editable~yes|\n" +
                "constant~V-param|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "text~text|\n" +
                "showText~yes|\n" +
                "showBox~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "foregroundColor~%s|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17", newTitle, textColor));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Like addParameter, with an added modelName key.
     */
    private void addModelParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("modelParameter");
        valuesSymbol.add("Parameter name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~model-param-custom|\n" +
                "title~%s|\n" +
                "name~Parameter name|\n" +
                "text~text|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17|\n" +
                "modelName~model1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("model-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Label keys plus model parameter keys, including modelName.
     */
    private void addLabelAndModelParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        Sub sub = Glob.settings.getSubOfName("Main");
        String textColor;
        if (Glob.isColor(sub.getCanvasTextColor().toString()))
            textColor = sub.getCanvasTextColor().toString();
        else
            textColor = "#ff000000";
        namesSymbol.add("label + model parameter");
        valuesSymbol.add("Label name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-model-param-custom|\n" +
                "title~%s|\n" +
                "name~Label name|\n" +
                "editable~yes|\n" +
                "constant~V-param|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "text~text|\n" +
                "showText~yes|\n" +
                "showBox~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "foregroundColor~%s|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17|\n" +
                "modelName~model1", newTitle, textColor));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-model-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Like addParameter, with an added position key.
     */
    private void addSourceParameter()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("sourceParameter");
        valuesSymbol.add("Parameter name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~source-param-custom|\n" +
                "title~%s|\n" +
                "name~Parameter name|\n" +
                "text~text|\n" +
                "value~1|\n" +
                "unit~ V|\n" +
                "minValue~-1E17|\n" +
                "maxValue~1E17|\n" +
                "position~1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("source-param-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Appends a voltage indicator row tied to pin 1; text, box, graph, indicator and plot start
     * hidden.
     */
    private void addVoltageIndicator()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        namesSymbol.add("voltage indicator");
        valuesSymbol.add("Indicator");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-voltage-indicator-custom|\n" +
                "title~%s|\n" +
                "name~pin-1-Indicator-V|\n" +
                "editable~yes|\n" +
                "constant~pin-1-V|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "indicators~(-200 0)(-200 0)(7)|\n" +
                "text~volt. 1|\n" +
                "showText~no|\n" +
                "showBox~no|\n" +
                "showGraph~no|\n" +
                "showIndicator~no|\n" +
                "showPlot~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "numType~Real|\n" +
                "cursor1~no|\n" +
                "cursor2~no|\n" +
                "plotColor~0|\n" +
                "pin~1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-voltage-indicator-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Like addVoltageIndicator, but the record uses "pins~1 2" and names pins 1 and 2.
     */
    private void addVoltageDropIndicator()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        namesSymbol.add("voltage drop indicator");
        valuesSymbol.add("Indicator");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-voltage-drop-indicator-custom|\n" +
                "title~%s|\n" +
                "name~pin-1-2-Indicator-Vdiff|\n" +
                "editable~yes|\n" +
                "constant~pin-1-2-Vdiff|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "indicators~(-200 70)(200 70)(7)|\n" +
                "text~volt.1-2|\n" +
                "showText~no|\n" +
                "showBox~no|\n" +
                "showGraph~no|\n" +
                "showIndicator~no|\n" +
                "showPlot~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "numType~Real|\n" +
                "cursor1~no|\n" +
                "cursor2~no|\n" +
                "plotColor~0|\n" +
                "pins~1 2", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-voltage-drop-indicator-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * Current indicator row tied to pin 1, in the same layout as the voltage indicator.
     */
    private void addCurrentIndicator()
    {
        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        if (newTitle == null)
        {
            // eroare, titlul este egal cu cel al unui alt element
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_designation_is_not_free), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam labelul, liber
        namesSymbol.add("current indicator");
        valuesSymbol.add("Indicator");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~label-current-indicator-custom|\n" +
                "title~%s|\n" +
                "name~pin-1-Indicator-I|\n" +
                "editable~yes|\n" +
                "constant~pin-1-I|\n" +
                "positions~(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)(0 80)|\n" +
                "rotations~0 270 180 90 0 270 180 90|\n" +
                "anchors~1 8 4 7 1 8 4 7|\n" +
                "indicators~(-200 0)(-120 0)(7)|\n" +
                "text~curr. 1|\n" +
                "showText~no|\n" +
                "showBox~no|\n" +
                "showGraph~no|\n" +
                "showIndicator~no|\n" +
                "showPlot~no|\n" +
                "scale~1|\n" +
                "rotation~0|\n" +
                "shift~(0 0)|\n" +
                "alignment~Default|\n" +
                "font~Sans Normal|\n" +
                "backgroundColor~#ffdddddd|\n" +
                "roundedBox~no|\n" +
                "numType~Real|\n" +
                "cursor1~no|\n" +
                "cursor2~no|\n" +
                "plotColor~0|\n" +
                "pin~1", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("label-current-indicator-custom");
        selections.add(0);

        saveParameters(true);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * At most one symbolColor row may exist; findParameter blocks a second one.
     */
    private void addSymbolColor()
    {
        //    type~symbolColor|
        //    title~%TITLE%|
        //    name~Symbol color|
        //    value~#ff000000

        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        boolean found = findParameter("symbolColor");
        // A missing free title also shows the "already added" message.
        if (newTitle == null || found)
        {
            // eroare, titlul nu este liber sau parametrul exista deja
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("symbolColor");
        valuesSymbol.add("Symbol color");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~symbolColor|\n" +
                "title~%s|\n" +
                "name~Symbol color|\n" +
                "value~#ff000000", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("symbolColor");
        selections.add(0);

        // This row is saved as not being a custom parameter.
        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * At most one fillColor row may exist.
     */
    private void addFillColor()
    {
        //    type~fillColor|
        //    title~%TITLE%|
        //    name~Fill color|
        //    value~#ffbbbbbb

        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        boolean found = findParameter("fillColor");
        if (newTitle == null || found)
        {
            // eroare, titlul nu este liber sau parametrul exista deja
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("fillColor");
        valuesSymbol.add("Fill color");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~fillColor|\n" +
                "title~%s|\n" +
                "name~Fill color|\n" +
                "value~#ffbbbbbb", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("fillColor");
        selections.add(0);

        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

    /**
     * At most one customName row may exist.
     */
    private void addCustomName()
    {
        //    type~customName|
        //    title~%TITLE%|
        //    name~Custom name|
        //    value~Name

        if (selections == null || namesSymbol == null || valuesSymbol == null || realValuesSymbol == null || titlesSymbol == null || typesSymbol == null)
            return;
        if (weAreSelecting)
            return;
        if (processing)
            return;

        String newTitle = findFreeTitle();
        boolean found = findParameter("customName");
        if (newTitle == null || found)
        {
            // eroare, titlul nu este liber sau parametrul exista deja
            Toast.makeText(SetCustomActivity.this, getResources().getString(R.string.The_parameter_is_already_added), Toast.LENGTH_SHORT).show();
            return;
        }

        processing = true;

        // adaugam parametrul, liber
        namesSymbol.add("customName");
        valuesSymbol.add("Custom name");
        realValuesSymbol.add(String.format(Locale.ROOT, "type~customName|\n" +
                "title~%s|\n" +
                "name~Custom name|\n" +
                "value~Name", newTitle));
        titlesSymbol.add(newTitle);
        typesSymbol.add("customName");
        selections.add(0);

        saveParameters(false);

        processing = false;
        adapterSymbol.notifyDataSetChanged();
    }

}
