package com.sellemex.electriccircuitstudio;

import android.view.View;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A circuit element whose custom description lives in the active sub text. The first character of
 * that text is never parsed and every writer puts it back unchanged; only the rest, the body, is
 * read and rewritten here.
 */
public class Elem {

    /**
     * Custom sub-elements are kept in the same order as their entries in the body text.
     */
    private List<Sub> subelements;

    private RelativeLayout root;

    private MainActivity context;

    private boolean itIsWire;
    private LibraryConstant customLibraryConstant;
    /**
     * Set only by setElementParameters. Null, 0 or false means no override was given.
     */
    private String localSymbolColor, localFillColor ;
    private boolean forceFilling;
    private float localLineWidth;
    private RelativeLayout mainCanvasWebView;
    private View mainCanvas, mainCanvas2, mainCanvas3;


    /**
     * Builds Sub objects from the body text of a "Custom element". The active sub text must be at
     * least one character long, since the first character is skipped.
     */
    public void setCustomSubelements() {
        if(getName().equals("Custom element") && (getActiveSubText() != null)) {

            String elementBodyText = "";
            String description = getActiveSubText();
            Sub subelem;
            String[] subelemTitles;


            elementBodyText = description.substring(1);

            if(elementBodyText == null) return ;


            // Sub-elements are separated by '`', their parameters by '|', each parameter is "name~value"
            subelemTitles = elementBodyText.split("\\`");
            // A body made only of separators, such as "``", splits into zero pieces, so the whole
            // body is then used as a single entry.
            if(subelemTitles == null || subelemTitles.length < 1) {
                subelemTitles = new String[1];
                subelemTitles[0] = elementBodyText;
            }


            // Walking backwards while inserting at index 0 leaves the new sub-elements in text
            // order, ahead of any already in the list.
            for(int i = subelemTitles.length-1; i >= 0; i--) {
                String[] specificSubparams;
                subelem = null;



                specificSubparams = subelemTitles[i].split("\\|");
                // Returning here ends the whole parse, and sub-elements already added from later
                // entries stay in the list. This happens for an entry made only of '|'.
                if(specificSubparams == null || specificSubparams.length < 1)
                    return ;


                for(int k = 0; k < specificSubparams.length; k++) {
                    String thisSubParamTitle, thisSubParamValue;
                    String[] subparams;

                    subparams = specificSubparams[k].split("\\~");
                    if(subparams == null) return ;
                    // A value that itself contains '~', such as "text~a~b", splits into three
                    // parts and stops the whole parse. "title~" splits into one part and gives an
                    // empty value.
                    if((subparams.length != 2) && (subparams.length != 1)) return ;

                    // Keys are trimmed because writers put a newline after each '|'. Values are
                    // not trimmed, so "type~ param-custom" is not recognised.
                    thisSubParamTitle = subparams[0].trim();
                    if(subparams.length == 1) {
                        thisSubParamValue = "";
                    }
                    else {
                        thisSubParamValue = subparams[1];
                    }

                    // The first parameter must be "type" with one of these custom kinds. Otherwise
                    // the break leaves the parameter loop with subelem still null, and the entry
                    // is skipped.
                    if(k == 0) {
                        if (thisSubParamTitle.equals("type")) {
                            if(thisSubParamValue.equals("label-custom") ||
                                    thisSubParamValue.equals("label-param-custom") ||
                                    thisSubParamValue.equals("param-custom") ||
                                    thisSubParamValue.equals("model-param-custom") ||
                                    thisSubParamValue.equals("label-model-param-custom") ||
                                    thisSubParamValue.equals("source-param-custom") ||
                                    thisSubParamValue.equals("label-voltage-indicator-custom") ||
                                    thisSubParamValue.equals("label-voltage-drop-indicator-custom") ||
                                    thisSubParamValue.equals("label-current-indicator-custom")
                            ) {
                                subelem = new Sub(context);
                            }
                            else
                                break;
                        }
                        else
                            break;
                    }

                    // Keys not listed here are ignored without error.
                    switch(thisSubParamTitle) {

                        case "type":
                            subelem.setType(thisSubParamValue);
                            break;

                        case "title":
                            subelem.setTitle(thisSubParamValue);
                            break;

                        case "text":
                            subelem.setText(thisSubParamValue);
                            break;

                        case "showIndicator":
                            subelem.setShowIndicator(thisSubParamValue);
                            break;

                        case "editable":
                            subelem.setEditable(thisSubParamValue);
                            break;

                        case "modelType":
                            subelem.setModelType(thisSubParamValue);
                            break;

                        case "constant":
                            subelem.setConstant(thisSubParamValue);
                            break;

                        case "modelName":
                            subelem.setModelType(thisSubParamValue);
                            break;

                        case "name":
                            subelem.setName(thisSubParamValue);
                            break;

                        case "designation":
                            subelem.setDesignation(thisSubParamValue);
                            break;

                        case "shift":
                            subelem.setShift(thisSubParamValue);
                            break;

                        case "rotation":
                            subelem.setRotation(thisSubParamValue);
                            break;

                        case "value":
                            subelem.setValue(thisSubParamValue);
                            break;

                        case "minValue":
                            subelem.setMinValue(thisSubParamValue);
                            break;

                        case "maxValue":
                            subelem.setMaxValue(thisSubParamValue);
                            break;

                        case "unit":
                            subelem.setUnit(thisSubParamValue);
                            break;

                        case "position":
                            subelem.setModelType(thisSubParamValue);
                            break;

                        case "showGraph":
                            subelem.setShowGraph(thisSubParamValue);
                            break;

                        case "showPlot":
                            subelem.setShowPlot(thisSubParamValue);
                            break;

                        case "font":
                            subelem.setFont(thisSubParamValue);
                            break;

                        case "foregroundColor":
                            subelem.setForegroundColor(thisSubParamValue);
                            break;

                        case "backgroundColor":
                            subelem.setBackgroundColor(thisSubParamValue);
                            break;

                        case "alignment":
                            subelem.setAlignment(thisSubParamValue);
                            break;

                        case "scale":
                            subelem.setScale(thisSubParamValue);
                            break;

                        case "denotation":
                            subelem.setDenotation(thisSubParamValue);
                            break;

                        case "cursor1":
                            subelem.setCursor1(thisSubParamValue);
                            break;

                        case "cursor2":
                            subelem.setCursor2(thisSubParamValue);
                            break;

                        case "numType":
                            subelem.setNumType(thisSubParamValue);
                            break;

                        case "plotColor":
                            subelem.setPlotColor(thisSubParamValue);
                            break;

                        case "subckt":
                            subelem.setSubckt(thisSubParamValue);
                            break;

                        case "points":
                            subelem.setPoints(thisSubParamValue);
                            break;

                        case "showText":
                            subelem.setShowText(thisSubParamValue);
                            break;

                        case "showBox":
                            subelem.setShowBox(thisSubParamValue);
                            break;

                        case "roundedBox":
                            subelem.setRoundedBox(thisSubParamValue);
                            break;
                    }
                }



                if(subelem == null)
                    continue;

                subelements.add(0, subelem);

            }
        }
    }




    /**
     * Iterates over a copy because entries are removed from the live list during the loop.
     * Indicator sub-elements are also taken out of the circuit's output list. Each removal drops
     * only the first occurrence.
     */
    public void deleteCustomSubelements() {
        if(getSubelements() != null) {
            if(getSubelements().size() > 0) {
                List<Sub> clonedElements = new ArrayList<Sub>(getSubelements());
                for(Sub subel : clonedElements) {

                    // Delete output signal of voltage indicator
                    if((subel != null) && ((subel.getType().toString().equals("label-voltage-indicator-custom")) || (subel.getType().toString().equals("label-voltage-drop-indicator-custom")) || (subel.getType().toString().equals("label-current-indicator-custom")))) {
                        if (Glob.circuit.getOutSubelements().indexOf(subel) != -1)
                            Glob.circuit.
                                    getOutSubelements().remove(Glob.circuit.getOutSubelements().indexOf(subel));
                    }

                    if((subel != null) && ((subel.getType().toString().equals("label-custom")) ||
                                                    (subel.getType().toString().equals("param-custom")) ||
                                                    (subel.getType().toString().equals("label-param-custom")) ||
                                                    (subel.getType().toString().equals("model-param-custom")) ||
                                                    (subel.getType().toString().equals("label-model-param-custom")) ||
                                                    (subel.getType().toString().equals("source-param-custom")) ||
                                                    (subel.getType().toString().equals("label-voltage-indicator-custom")) ||
                                                    (subel.getType().toString().equals("label-voltage-drop-indicator-custom")) ||
                                                    (subel.getType().toString().equals("label-current-indicator-custom"))
                                    )) {
                        // The sub-element's view is detached from the circuit canvas before the
                        // Sub itself is dropped from the list.
                        Glob.circuit.getMainCanvas().removeView(subel.getMainCanvas());
                        if(getSubelements().indexOf(subel) != -1)
                            getSubelements().remove(getSubelements().indexOf(subel));
                    }
                }
            }
        }
    }




    /**
     * Copies every non-null property of the first custom sub-element titled `title` back into the
     * body text. Only parameters already present in that entry are changed; missing ones are not
     * added, because changeCustomParameter only replaces on a match.
     */
    public void setCustomParameters(String title) {
        String resultText;

        if(title == null) return;

        if(getName().equals("Custom element") && (getActiveSubText() != null)) {

            String description, elementBodyText;
            Sub subelem;


            description = getActiveSubText();
            elementBodyText = description.substring(1);

            if(elementBodyText == null)return;


            subelem = null;
            for(Sub sub: getSubelements()) {
                if((sub != null) && (sub.getType() != null) &&
                        (sub.getType().toString().equals("label-custom") ||
                         sub.getType().toString().equals("label-param-custom") ||
                         sub.getType().toString().equals("param-custom") ||
                         sub.getType().toString().equals("model-param-custom") ||
                         sub.getType().toString().equals("label-model-param-custom") ||
                         sub.getType().toString().equals("source-param-custom") ||
                         sub.getType().toString().equals("label-voltage-indicator-custom") ||
                         sub.getType().toString().equals("label-voltage-drop-indicator-custom") ||
                         sub.getType().toString().equals("label-current-indicator-custom")) &&
                        (sub.getTitle() != null) && (sub.getTitle().toString().equals(title))) {
                    subelem = sub;
                    break;
                }
            }

            if(subelem != null) {
                String type = subelem.getType().toString();
                resultText = elementBodyText;

                if (subelem.getName() != null)
                    resultText = changeCustomParameter(resultText, title, type, "name", subelem.getName().toString());
                if (subelem.getEditable() != null)
                    resultText = changeCustomParameter(resultText, title, type, "editable", subelem.getEditable().toString());
                if (subelem.getConstant() != null)
                    resultText = changeCustomParameter(resultText, title, type, "constant", subelem.getConstant().toString());
                if (subelem.getText() != null)
                    resultText = changeCustomParameter(resultText, title, type, "text", subelem.getText().toString());
                if (subelem.getShowText() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showText", subelem.getShowText().toString());
                if (subelem.getShowBox() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showBox", subelem.getShowBox().toString());
                if (subelem.getScale() != null)
                    resultText = changeCustomParameter(resultText, title, type, "scale", subelem.getScale().toString());
                if (subelem.getRotation() != null)
                    resultText = changeCustomParameter(resultText, title, type, "rotation", subelem.getRotation().toString());
                if (subelem.getShift() != null)
                    resultText = changeCustomParameter(resultText, title, type, "shift", subelem.getShift().toString());
                if (subelem.getAlignment() != null)
                    resultText = changeCustomParameter(resultText, title, type, "alignment", subelem.getAlignment().toString());
                if (subelem.getFont() != null)
                    resultText = changeCustomParameter(resultText, title, type, "font", subelem.getFont().toString());
                if (subelem.getForegroundColor() != null)
                    resultText = changeCustomParameter(resultText, title, type, "foregroundColor", subelem.getForegroundColor().toString());
                if (subelem.getBackgroundColor() != null)
                    resultText = changeCustomParameter(resultText, title, type, "backgroundColor", subelem.getBackgroundColor().toString());
                if (subelem.getRoundedBox() != null)
                    resultText = changeCustomParameter(resultText, title, type, "roundedBox", subelem.getRoundedBox().toString());
                if (subelem.getDenotation() != null)
                    resultText = changeCustomParameter(resultText, title, type, "denotation", subelem.getDenotation().toString());
                if (subelem.getDesignation() != null)
                    resultText = changeCustomParameter(resultText, title, type, "designation", subelem.getDesignation().toString());
                if (subelem.getValue() != null)
                    resultText = changeCustomParameter(resultText, title, type, "value", subelem.getValue().toString());
                if (subelem.getUnit() != null)
                    resultText = changeCustomParameter(resultText, title, type, "unit", subelem.getUnit().toString());
                if (subelem.getMinValue() != null)
                    resultText = changeCustomParameter(resultText, title, type, "minValue", subelem.getMinValue().toString());
                if (subelem.getMaxValue() != null)
                    resultText = changeCustomParameter(resultText, title, type, "maxValue", subelem.getMaxValue().toString());
                if (subelem.getShowPlot() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showPlot", subelem.getShowPlot().toString());
                if (subelem.getShowGraph() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showGraph", subelem.getShowGraph().toString());
                if (subelem.getShowIndicator() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showIndicator", subelem.getShowIndicator().toString());
                if (subelem.getNumType() != null)
                    resultText = changeCustomParameter(resultText, title, type, "numType", subelem.getNumType().toString());
                if (subelem.getCursor1() != null)
                    resultText = changeCustomParameter(resultText, title, type, "cursor1", subelem.getCursor1().toString());
                if (subelem.getCursor2() != null)
                    resultText = changeCustomParameter(resultText, title, type, "cursor2", subelem.getCursor2().toString());
                if (subelem.getPlotColor() != null)
                    resultText = changeCustomParameter(resultText, title, type, "plotColor", subelem.getPlotColor().toString());

                if (resultText != null) {
                    // Puts the untouched first character back in front of the rewritten body.
                    setActiveSubText(getActiveSubText().substring(0, 1) + resultText);
                }
            }
        }
    }



    /**
     * Rewrites one parameter inside the first body entry whose type and title match, for example
     * "type~param-custom|\ntitle~R1|\nvalue~10" with "value" and "22" gives "...value~22". The
     * type, title and name are placed into the pattern as regex text, not literal text, so they
     * must hold no regex metacharacters. The title must follow the type directly, with only '|'
     * and whitespace between them.
     */
    public String changeCustomParameter(String subelemsInfo, String subTitle, String eltype, String paramName, String paramValue) {

        if((subelemsInfo != null) && (subTitle != null) && (eltype != null) && (paramName != null) && (paramValue != null)) {

            // [^`]* keeps the match inside one entry and is greedy. So the last key in that entry
            // that ends with paramName is the one rewritten.
            Pattern pattern = Pattern.compile(
                    String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)[^|`]*",
                            eltype, subTitle, paramName), Pattern.MULTILINE);

            Matcher matcher = pattern.matcher(subelemsInfo);
            if(matcher.find())
            {
                // The old value runs up to the next '|' or '`'. A new value holding either
                // character splits the entry differently on the next parse. quoteReplacement makes
                // '$' and '\' in the value literal.
                subelemsInfo = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)
                        + paramValue));
            }
        }
        return subelemsInfo;
    }


    /**
     * Same rewrite as changeCustomParameter, but it takes the first entry of the given type
     * whatever its title. When nothing matches, the text is left as it was and nothing is added.
     */
    public void changeCustomParameterByType(String eltype, String paramName, String paramValue) {

        if(getActiveSubText() != null) {

            String elementBodyText;
            String description;
            description = getActiveSubText();
            elementBodyText = description.substring(1);

            if (((elementBodyText != null) && (eltype != null) && (paramName != null) && (paramValue != null))) {

                Pattern pattern = Pattern.compile(
                        String.format("(type~%s[|]\\s*[^`]*%s~)[^|`]*",
                                eltype, paramName), Pattern.MULTILINE);

                Matcher matcher = pattern.matcher(elementBodyText);
                if (matcher.find()) {
                    elementBodyText = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)
                            + paramValue));
                    description = getActiveSubText();
                    setActiveSubText(description.substring(0, 1) + elementBodyText);
                }
            }
        }
    }


    /**
     * Like changeCustomParameterByType, but adds a new entry when no entry of this type has the
     * parameter. In that case paramValue is not written; emptyString supplies everything after the
     * title line.
     */
    public void setCustomParameterByType(String eltype, String paramName, String paramValue, String emptyString) {

        if(getActiveSubText() != null) {

            String elementBodyText;
            String description;
            description = getActiveSubText();
            elementBodyText = description.substring(1);

            if(((elementBodyText != null) && (eltype != null) && (paramName != null) && (paramValue != null))) {

                Pattern pattern = Pattern.compile(
                        String.format("(type~%s[|]\\s*[^`]*%s~)[^|`]*",
                                eltype, paramName), Pattern.MULTILINE);

                Matcher matcher = pattern.matcher(elementBodyText);
                if (matcher.find()) {
                    elementBodyText = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)
                            + paramValue));
                    description = getActiveSubText();
                    setActiveSubText(description.substring(0, 1) + elementBodyText);

                } else {
                    // The separator is added only after existing text, so an empty body gets no
                    // leading empty entry. For example, "" becomes "type~lineWidth|\ntitle~T|\n"
                    // followed by emptyString, where T comes from findFreeTitle.
                    if (!elementBodyText.equals("")) {
                        elementBodyText = elementBodyText + "`\n";
                    }
                    String titleOfParam = findFreeTitle();
                    elementBodyText = elementBodyText + String.format(Locale.ROOT, "type~%s|\ntitle~%s|\n%s",
                            eltype, titleOfParam, emptyString);
                    description = getActiveSubText();
                    setActiveSubText(description.substring(0, 1) + elementBodyText);
                }
            }
        }
    }

    /**
     * Returns the raw text after "paramName~" in the first entry of this type, up to the next '|'
     * or '`'. The result is "" for "name~" with nothing after it, and null when the body is empty,
     * an argument is null or nothing matches.
     */
    public String getCustomParameterByType(String eltype, String paramName) {

        String resultParamValue;
        String elementBodyText;
        String description;
        Matcher matcher;

        description = getActiveSubText();
        elementBodyText = description.substring(1);

        if((elementBodyText == null) || (elementBodyText.length() == 0) || (eltype == null) || (paramName == null)) return null;

        Pattern pattern = Pattern.compile(
                String.format("type~%s[|]\\s*[^`]*%s~([^|`]*)",
                        eltype, paramName), Pattern.MULTILINE);

        matcher = pattern.matcher(elementBodyText);
        if(matcher.find()) {
            resultParamValue = matcher.group(1);
            return resultParamValue;
        }
        else
            return null;
    }





    /**
     * Resets the four local drawing settings first, so that an entry missing from the text falls
     * back to null, 0 or false. The kind of each entry is the value of its first parameter,
     * whatever that parameter's key is. Within each entry only the "value" key is used, and a
     * later entry of the same kind overrides an earlier one.
     */
    public void setElementParameters() {

        localSymbolColor = null;
        localFillColor = null;
        forceFilling = false;
        localLineWidth = 0;


        if(getActiveSubText() != null) {

            String elementBodyText = "";
            String description = getActiveSubText();
            String[] subelemTitles;


            elementBodyText = description.substring(1);

            if(elementBodyText == null) return ;


            subelemTitles = elementBodyText.split("\\`");
            if(subelemTitles == null || subelemTitles.length < 1) {
                subelemTitles = new String[1];
                subelemTitles[0] = elementBodyText;
            }


            for(int i = 0; i < subelemTitles.length; i++) {
                String[] specificSubparams;
                String subType = "";



                specificSubparams = subelemTitles[i].split("\\|");
                if(specificSubparams == null || specificSubparams.length < 1)
                    return ;


                for(int k = 0; k < specificSubparams.length; k++) {
                    String thisSubParamTitle, thisSubParamValue;
                    String[] subparams;

                    subparams = specificSubparams[k].split("\\~");
                    if(subparams == null) return ;
                    if((subparams.length != 2) && (subparams.length != 1)) return ;

                    thisSubParamTitle = subparams[0].trim();
                    if(subparams.length == 1) {
                        thisSubParamValue = "";
                    }
                    else {
                        thisSubParamValue = subparams[1];
                    }

                    if(k == 0) {
                        subType = thisSubParamValue;
                    }


                    switch(subType) {

                        case "symbolColor":
                            if(thisSubParamTitle.equals("value")) {
                                if(Glob.isColor(thisSubParamValue))
                                    localSymbolColor = thisSubParamValue;
                            }
                            break;

                        case "lineWidth":
                            if(thisSubParamTitle.equals("value")) {
                                // The accepted range is 0.2 to 20; anything else, such as "25" or
                                // "abc", gives 0. "1.5" gives 1.5.
                                if(Glob.isFloat(thisSubParamValue) && (Glob.atof(thisSubParamValue) >= 0.2) && (Glob.atof(thisSubParamValue) <= 20f))
                                    localLineWidth = Glob.atof(thisSubParamValue);
                                else
                                    localLineWidth = 0f;
                            }
                            break;

                        case "fillColor":
                            if(thisSubParamTitle.equals("value")) {
                                if(Glob.isColor(thisSubParamValue))
                                    localFillColor = thisSubParamValue;
                            }
                            break;

                        case "forceFilling":
                            if(thisSubParamTitle.equals("value")) {
                                // Any value other than exactly "yes", including "Yes" or "yes "
                                // with a space, turns filling off.
                                if(thisSubParamValue.equals("yes"))
                                    forceFilling = true;
                                else
                                    forceFilling = false;
                            }
                            break;

                    }
                }
            }
        }
    }



    /**
     * Checks that every entry begins with a type parameter of a known kind. A missing body, or
     * text that is only the first character, counts as valid. Unlike the parser, this check trims
     * the type value.
     */
    public boolean testActiveSub() {


        String elementBodyText = "";
        String description = getActiveSubText();

        if((description == null) || (description.length() <= 1))
            return true;

        elementBodyText = description.substring(1);

        if(elementBodyText == null) return true;

        String[] subelemTitles;



        subelemTitles = elementBodyText.split("\\`");
        if(subelemTitles == null || subelemTitles.length < 1) {
            subelemTitles = new String[1];
            subelemTitles[0] = elementBodyText;
        }


        for(int i = 0; i < subelemTitles.length; i++) {
            String[] specificSubparams;



            specificSubparams = subelemTitles[i].split("\\|");
            // An empty entry, as between the separators in "a``b", splits into one empty key and
            // fails the check.
            if(specificSubparams == null || specificSubparams.length < 1)
                return false;


            // Only the first parameter of each sub-element (its type) is checked
            String thisSubParamTitle, thisSubParamValue;
            String[] subparams;

            subparams = specificSubparams[0].split("\\~");
            if(subparams == null) return false;
            if((subparams.length != 2) && (subparams.length != 1)) return false;

            thisSubParamTitle = subparams[0].trim();
            if(subparams.length == 1) {
                thisSubParamValue = "";
            }
            else {
                thisSubParamValue = subparams[1].trim();
            }

            if((thisSubParamTitle.equals("type") && (
                    thisSubParamValue.equals("label-custom") ||
                            thisSubParamValue.equals("label-param-custom") ||
                            thisSubParamValue.equals("param-custom") ||
                            thisSubParamValue.equals("symbolColor") ||
                            thisSubParamValue.equals("fillColor") ||
                            thisSubParamValue.equals("customName") ||
                            thisSubParamValue.equals("forceFilling") ||
                            thisSubParamValue.equals("lineWidth") ||
                            thisSubParamValue.equals("origin") ||
                            thisSubParamValue.equals("diodeModel") ||
                            thisSubParamValue.equals("zenerModel") ||
                            thisSubParamValue.equals("ledModel") ||
                            thisSubParamValue.equals("npnModel") ||
                            thisSubParamValue.equals("pnpModel") ||
                            thisSubParamValue.equals("digitalTechnology") ||
                            thisSubParamValue.equals("model-param-custom") ||
                            thisSubParamValue.equals("label-model-param-custom") ||
                            thisSubParamValue.equals("source-param-custom") ||
                            thisSubParamValue.equals("nmosModel") ||
                            thisSubParamValue.equals("pmosModel") ||
                            thisSubParamValue.equals("njfetModel") ||
                            thisSubParamValue.equals("pjfetModel") ||
                            thisSubParamValue.equals("switchElement") ||
                            thisSubParamValue.equals("logicEffects") ||
                            thisSubParamValue.equals("label-voltage-indicator-custom") ||
                            thisSubParamValue.equals("label-voltage-drop-indicator-custom") ||
                            thisSubParamValue.equals("label-current-indicator-custom")
            ))
                    ) {

            }
            else
                return false;
        }

        return true;
    }





    /**
     * Checks the '|'-separated items of the symbol sub-element's value of a "Custom element". Only
     * the part before '~' of each item is checked against the allowed shape names. Elements with
     * any other name always pass.
     */
    public boolean testSymbols() {

        Sub symSub;
        String body, text;
        String[] symbolElems;

        if(getName().equals("Custom element")) {

            symSub = getSubOfType("symbol");
            text = symSub.getValue().toString();


            symbolElems = text.split("\\|");
            // "|" splits into zero items and passes. An empty value splits into one empty item,
            // which has no allowed shape name and fails.
            if(symbolElems == null || symbolElems.length < 1) {
                return true;
            }

            for(int i = 0; i < symbolElems.length; i++) {
                String[] specificSymbolParams;
                String type;


                specificSymbolParams = symbolElems[i].split("\\~");
                if(specificSymbolParams == null) return false;

                // An item with more than one '~', such as "line~1~2", fails.
                if((specificSymbolParams.length != 2) && specificSymbolParams.length != 1) return false;

                type = specificSymbolParams[0].trim();
                if(specificSymbolParams.length != 1) body = specificSymbolParams[1].trim();


                if(!type.equals("line") &&
                        !type.equals("arc") &&
                        !type.equals("circle") &&
                        !type.equals("pin") &&
                        !type.equals("filledCircle") &&
                        !type.equals("filledRectangle") &&
                        !type.equals("filledTriangle") &&
                        !type.equals("filledArc") &&
                        !type.equals("picture") ) {

                    return false;
                }
            }
        }
        return true;
    }





    public LibraryConstant getCustomLibraryConstant() {
        return customLibraryConstant;
    }


    public boolean isWire() {
        if(itIsWire)
            return true;
        else
            return false;
    }


    /**
     * The parent layout is looked up once and cached. Later calls reuse it even if the view has
     * been moved. The parent must be a RelativeLayout for the cast to work.
     */
    public void circuitMainCanvasInvalidate() {
        if(root == null) {
            if(getName().equals("Advanced text"))
                root = (RelativeLayout) mainCanvasWebView.getParent();
            else
                root = (RelativeLayout) mainCanvas.getParent();
        }
        root.invalidate();
    }



    /**
     * Adds without checking for duplicates, so calling this twice lists the element twice.
     */
    public void addToCircuitList() {
        Glob.circuit.getCircuitElements().add(this);
    }

    /**
     * Detaches this element's views from the circuit canvas and drops the references. Wires also
     * own the two extra canvases.
     */
    public void deleteMainCanvas() {
        if(getName().equals("Advanced text")) {
            Glob.circuit.getMainCanvas().removeView(mainCanvasWebView);
            mainCanvasWebView = null;
        }
        else {
            Glob.circuit.getMainCanvas().removeView(mainCanvas);
            mainCanvas = null;
        }
        if(isWire()) {
            Glob.circuit.getMainCanvas().removeView(mainCanvas2);
            Glob.circuit.getMainCanvas().removeView(mainCanvas3);
            mainCanvas2 = null;
            mainCanvas3 = null;
        }
    }

}
