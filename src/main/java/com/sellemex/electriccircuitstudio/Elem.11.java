package com.sellemex.electriccircuitstudio;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A circuit drawing element whose properties live in its subelements. indicatorPath is reused
 * across draws instead of allocating a new Path each time.
 */
public class Elem {
    private MainActivity context;
    private Path indicatorPath;                                                                     //buffer of path so it can be refreshed
    private List<Sub> subelements;                                                                  //list with subelements of element (IR, name, ...)

    /**
     * Indices 0 to 3 of the array are the line endpoints (x1, y1, x2, y2) and index 4 is the
     * stroke width. The sign of arrowHeadSizeOnLineEnd picks the tip end, and its magnitude is the
     * minimum fraction of the line the arrow spans.
     */
    public void drawEnhancedLineArrow(Canvas c, Paint paint, int indicatorParametersSubArray[], float arrowHeadSizeOnLineEnd){
        int fixedPointSwitch;                                                                       //0 if left point is fixed, 1 if right point is fixed

        if (arrowHeadSizeOnLineEnd < 0) {
            arrowHeadSizeOnLineEnd = Math.abs(arrowHeadSizeOnLineEnd);
            fixedPointSwitch = 0;
        } else {
            fixedPointSwitch = 1;
        }

        double currentLineLength = Math.sqrt(Math.abs(indicatorParametersSubArray[0] - indicatorParametersSubArray[2]) * Math.abs(indicatorParametersSubArray[0] - indicatorParametersSubArray[2]) +
                Math.abs(indicatorParametersSubArray[1] - indicatorParametersSubArray[3]) * Math.abs(indicatorParametersSubArray[1] - indicatorParametersSubArray[3]));

        // 55 px is both the shortest line that gets an arrow and the shortest arrow drawn.
        if (currentLineLength < 55.0) {                                                             //if line is too short for the arrow
            return;
        }

        // Fraction of the full line length that the arrow spans, never under 55 px. Resulting
        // length = factor * currentLineLength, e.g. a 220 px line with size 0.1 gives max(0.25,
        // 0.1) = 0.25, a 55 px arrow centred on the line; with size 0.5 it is 110 px.
        float arrowLineDesiredLengthFactor = (float) Math.max(55.0 / currentLineLength, arrowHeadSizeOnLineEnd);

        float lineCenterPointX = ((float) indicatorParametersSubArray[0] + indicatorParametersSubArray[2]) / 2f;
        float lineCenterPointY = ((float) indicatorParametersSubArray[1] + indicatorParametersSubArray[3]) / 2f;

        // Each end moves toward the centre by (1 - factor) of its half length, so the kept segment
        // stays centred. A factor of 1 keeps the full line and a factor near 0 collapses both ends
        // onto the centre.
        float lineLeftPointX = indicatorParametersSubArray[0] + (lineCenterPointX - indicatorParametersSubArray[0]) * (1f - arrowLineDesiredLengthFactor);
        float lineLeftPointY = indicatorParametersSubArray[1] + (lineCenterPointY - indicatorParametersSubArray[1]) * (1f - arrowLineDesiredLengthFactor);
        float lineRightPointX = indicatorParametersSubArray[2] + (lineCenterPointX - indicatorParametersSubArray[2]) * (1f - arrowLineDesiredLengthFactor);
        float lineRightPointY = indicatorParametersSubArray[3] + (lineCenterPointY - indicatorParametersSubArray[3]) * (1f - arrowLineDesiredLengthFactor);

        // A zero-length result is skipped, since no direction can be derived from it.
        if (lineLeftPointX == lineRightPointX && lineLeftPointY == lineRightPointY) { return; }     //if line has NO length

        float temp;

        // The tip is always drawn at lineLeftPoint. Without this swap the tip sits near the first
        // input point (indices 0,1), so a negative size points the arrow there and a positive size
        // points it toward indices 2,3.
        if (fixedPointSwitch == 1) {                                                                //right point is fixed
            temp = lineLeftPointX;
            lineLeftPointX = lineRightPointX;
            lineRightPointX = temp;
            temp = lineLeftPointY;
            lineLeftPointY = lineRightPointY;
            lineRightPointY = temp;
        }

        float angleOfLine;
        // A vertical line is handled here to avoid dividing by a zero x difference.
        if (lineLeftPointX == lineRightPointX) {                                                    //if line is vertical (90 degrees)
            angleOfLine = (float) Math.PI/2f;                                                       //90 degrees
        } else {
            // atan of the absolute slope gives an angle in [0, PI/2]. The quadrant branches below
            // add the signs, so this angle must stay unsigned.
            angleOfLine = (float) Math.atan(Math.abs((lineLeftPointY - lineRightPointY)/(lineLeftPointX - lineRightPointX)));
        }

        float arrowHeadLineAPointX = 0;
        float arrowHeadLineAPointY = 0;
        float arrowHeadLineBPointX = 0;
        float arrowHeadLineBPointY = 0;
        float arrowHeadMidLineAPointX = 0;
        float arrowHeadMidLineAPointY = 0;
        float arrowHeadMidLineBPointX = 0;
        float arrowHeadMidLineBPointY = 0;

        // The barb points A and B lie 30 px back from the tip along the line, offset 7.5 px to
        // each side. For a horizontal line with the tip at (100,50) and tail at (155,50), the 4th
        // branch applies and gives A = (130,42.5), B = (130,57.5). The mid points sit at the tail
        // with the same 15 px total width. The comparisons cover every ordering of the two points,
        // including equal x or y.
        if (lineLeftPointX >= lineRightPointX && lineLeftPointY >= lineRightPointY) {               //1st quadrant
            //arrow head
            arrowHeadLineAPointX = (float) (lineLeftPointX - 30.0 * Math.cos(angleOfLine) - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineAPointY = (float) (lineLeftPointY - 30.0 * Math.sin(angleOfLine) + (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadLineBPointX = (float) (lineLeftPointX - 30.0 * Math.cos(angleOfLine) + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineBPointY = (float) (lineLeftPointY - 30.0 * Math.sin(angleOfLine) - (15.0 * Math.cos(angleOfLine)) / 2.0);
            //arrow head mid points
            arrowHeadMidLineAPointX = (float) (lineRightPointX - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineAPointY = (float) (lineRightPointY + (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointX = (float) (lineRightPointX + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointY = (float) (lineRightPointY - (15.0 * Math.cos(angleOfLine)) / 2.0);
        } else if (lineLeftPointX >= lineRightPointX && lineLeftPointY <= lineRightPointY) {        //2nd quadrant
            //arrow head
            arrowHeadLineAPointX = (float) (lineLeftPointX - 30.0 * Math.cos(angleOfLine) - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineAPointY = (float) (lineLeftPointY + 30.0 * Math.sin(angleOfLine) - (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadLineBPointX = (float) (lineLeftPointX - 30.0 * Math.cos(angleOfLine) + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineBPointY = (float) (lineLeftPointY + 30.0 * Math.sin(angleOfLine) + (15.0 * Math.cos(angleOfLine)) / 2.0);
            //arrow head mid points
            arrowHeadMidLineAPointX = (float) (lineRightPointX - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineAPointY = (float) (lineRightPointY - (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointX = (float) (lineRightPointX + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointY = (float) (lineRightPointY + (15.0 * Math.cos(angleOfLine)) / 2.0);
        } else if (lineLeftPointX <= lineRightPointX && lineLeftPointY < lineRightPointY) {         //3rd quadrant
            //arrow head
            arrowHeadLineAPointX = (float) (lineLeftPointX + 30.0 * Math.cos(angleOfLine) - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineAPointY = (float) (lineLeftPointY + 30.0 * Math.sin(angleOfLine) + (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadLineBPointX = (float) (lineLeftPointX + 30.0 * Math.cos(angleOfLine) + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineBPointY = (float) (lineLeftPointY + 30.0 * Math.sin(angleOfLine) - (15.0 * Math.cos(angleOfLine)) / 2.0);
            //arrow head mid points
            arrowHeadMidLineAPointX = (float) (lineRightPointX + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineAPointY = (float) (lineRightPointY - (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointX = (float) (lineRightPointX - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointY = (float) (lineRightPointY + (15.0 * Math.cos(angleOfLine)) / 2.0);
        } else if (lineLeftPointX <= lineRightPointX && lineLeftPointY >= lineRightPointY) {        //4th quadrant
            //arrow head
            arrowHeadLineAPointX = (float) (lineLeftPointX + 30.0 * Math.cos(angleOfLine) - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineAPointY = (float) (lineLeftPointY - 30.0 * Math.sin(angleOfLine) - (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadLineBPointX = (float) (lineLeftPointX + 30.0 * Math.cos(angleOfLine) + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadLineBPointY = (float) (lineLeftPointY - 30.0 * Math.sin(angleOfLine) + (15.0 * Math.cos(angleOfLine)) / 2.0);
            //arrow head mid points
            arrowHeadMidLineAPointX = (float) (lineRightPointX - (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineAPointY = (float) (lineRightPointY - (15.0 * Math.cos(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointX = (float) (lineRightPointX + (15.0 * Math.sin(angleOfLine)) / 2.0);
            arrowHeadMidLineBPointY = (float) (lineRightPointY + (15.0 * Math.cos(angleOfLine)) / 2.0);
        }

        //filled arrow head
        paint.setStrokeWidth(indicatorParametersSubArray[4]);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new CornerPathEffect(5f));
        // The filled shape is a thin triangle running from the 15 px wide tail base to the tip,
        // not a separate head.
        indicatorPath.moveTo(arrowHeadMidLineAPointX, arrowHeadMidLineAPointY);
        indicatorPath.lineTo(arrowHeadMidLineBPointX, arrowHeadMidLineBPointY);
        indicatorPath.lineTo(lineLeftPointX, lineLeftPointY);
        indicatorPath.lineTo(arrowHeadMidLineAPointX, arrowHeadMidLineAPointY);
        indicatorPath.close();
        c.drawPath(indicatorPath, paint);
        // indicatorPath is a shared buffer. It must be reset after drawing or the next call would
        // append to this triangle.
        indicatorPath.reset();
        // The paint is reused for the stroked barbs and by later drawing, so the corner rounding
        // is cleared here.
        paint.setPathEffect(null);

        //arrow head lines
        paint.setStrokeWidth(indicatorParametersSubArray[4]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The two barbs are stroked from A and B to the tip on top of the filled triangle.
        c.drawLine(arrowHeadLineAPointX, arrowHeadLineAPointY, lineLeftPointX, lineLeftPointY, paint);
        c.drawLine(arrowHeadLineBPointX, arrowHeadLineBPointY, lineLeftPointX, lineLeftPointY, paint);
    }

    /**
     * This copies position, geometry and subelements from another element, then gives picture
     * files a unique copy. loadingElementFromClipboard picks the direction: true copies temp to
     * clipboard, false copies clipboard to temp.
     */
    public void cloneFromElement(Elem element, boolean disableSettingRefdes, boolean disableSettingPlotColor, boolean loadingElementFromClipboard){
        setName(element.getName());
        setDescription(element.getDescription());
        setPosX(element.getPosX());
        setPosY(element.getPosY());
        setRotation(element.getRotation());
        setFlip(element.getFlip());
        setActiveSub(element.getActiveSub());
        setActiveSubText(element.getActiveSubText());
        setDraggedPointX(element.getDraggedPointX());
        setDraggedPointY(element.getDraggedPointY());
        setNondraggedPointX(element.getNondraggedPointX());
        setNondraggedPointY(element.getNondraggedPointY());
        setSubelements(element.getSubelements());

        // Custom subelements are rebuilt from scratch so the copied list does not keep the source
        // element's custom entries.
        if (getName().toString().equals("Custom element")) {
            deleteCustomSubelements();
            setCustomSubelements();
        }

        setElementParameters();

        // This runs after setElementParameters so the subs are set up from the parameters just
        // derived.
        subsSettingAfterStringsLoading(disableSettingRefdes, disableSettingPlotColor, loadingElementFromClipboard, false);

        // Custom elements carry their picture in the "Picture" sub and Picture elements in the
        // "File" sub.
        if (element.getName().equals("Picture") || element.getName().startsWith("Custom")) {        //special procedure for picture element
            if (loadingElementFromClipboard) {                                                      //picture file is copied into the clipboard directory
                // The bitmap is built while the sub still names the file in the temp pictures
                // directory. The copy below only fills the clipboard directory.
                createPictureBitmap();
                Sub temp = null;
                String pictureFilePath;

                if (element.getName().startsWith("Custom")) {
                    temp = getSubOfName("Picture");
                } else {
                    temp = getSubOfName("File");
                }

                if (temp != null) {
                    pictureFilePath = temp.getValue().toString();
                } else
                    pictureFilePath = "";

                // Only values ending in "/" name a picture file. Other values skip the copy and
                // keep the path unchanged.
                if (pictureFilePath.endsWith("/") && (Glob.internalDirectoryIsWriteable(context, Glob.CLIPBOARD_DIRECTORY))) {
                    File clipboardDirectory = new File(context.getFilesDir(), Glob.CLIPBOARD_DIRECTORY);
                    // This removes the trailing "/" marker to get the bare file name.
                    String oldFileName = pictureFilePath.substring(0, pictureFilePath.length() - 1);
                    File oldFile = new File(context.getFilesDir().getPath() + Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/" + oldFileName);

                    boolean pictureFileNameNumbering = false;
                    String oldStringNumber = "";

                    if (oldFileName.length() > 3) {                                                 //check if file has numbering at the end
                        oldStringNumber = oldFileName.substring(oldFileName.length() - 3);
                        // A trailing three-digit number under 500 is treated as numbering. The cap
                        // keeps incremented names within three digits for all 299 tries, since 499
                        // + 299 = 798.
                        if (Glob.isInteger(oldStringNumber) && Glob.atoi(oldStringNumber) < 500) {
                            pictureFileNameNumbering = true;
                        }
                    }

                    //***COPYING FILE PROCEDURE***
                    //different numbering settings possible
                    int fileNumberingIterator = 0;
                    String newPictureFileName = oldFileName;
                    String oldNewPictureFileName = newPictureFileName;
                    File newFile = null;

                    int i;
                    // Up to 299 names are tried. The loop ends on the first name with no existing
                    // file, and newFile then holds that free target.
                    for (i = 1; i < 300; i++) {                                                     //max number of files
                        newFile = new File(clipboardDirectory, newPictureFileName);                 //check if file is already saved

                        if (!newFile.exists()) {                                                    //file does not exist
                            break;
                        } else {
                            oldNewPictureFileName = newPictureFileName;

                            if (pictureFileNameNumbering == true) {                                 //old file has numbering (we can change filename by referenced incremental value)
                                fileNumberingIterator = Glob.atoi(oldStringNumber) + i;

                                if (fileNumberingIterator > 999 || fileNumberingIterator < 1) {     //is out of max. range
                                    break;
                                }
                                // This keeps the base name and replaces the number, e.g. "img007"
                                // becomes "img008", then "img009", and so on.
                                newPictureFileName = oldFileName.substring(0, oldFileName.length() - 3) + String.format("%03d", fileNumberingIterator);
                            } else {                                                                //old file has no numbering (we must attach numbering)
                                // Without numbering, a suffix is appended to the original name,
                                // e.g. "img" becomes "img-001", then "img-002".
                                newPictureFileName = oldFileName + "-" + String.format("%03d", i);
                            }
                        }
                    }
                    // When the loop runs out, newFile still points at the last existing candidate,
                    // so the copy below replaces that file.
                    if (i >= 300) {                                                                 //no free name found, the last checked file is overwritten
                        newPictureFileName = oldNewPictureFileName;
                    }

                    Glob.copyFile(oldFile, newFile);                                                //copy original file to new file

                    // temp is non-null here, because pictureFilePath ends with "/" only when a sub
                    // was found. The trailing "/" marks the value as a file name and is stripped
                    // again when read back.
                    temp.setValue(newPictureFileName + "/");                                        //set picture file path in element
                }
            } else {                                                                                //picture file is copied from the clipboard directory
                Sub temp = null;
                String pictureFilePath;

                if (element.getName().startsWith("Custom")) {
                    temp = getSubOfName("Picture");
                } else {
                    temp = getSubOfName("File");
                }

                if (temp != null) {
                    pictureFilePath = temp.getValue().toString();
                } else
                    pictureFilePath = "";

                // Pasting copies the clipboard file into the temp pictures directory under a free
                // name, so pasted elements never share one picture file.
                if (pictureFilePath.endsWith("/") && (Glob.internalDirectoryIsWriteable(context, Glob.TEMP_DIRECTORY))) {
                    File historyDirectory = new File(context.getFilesDir(), Glob.CLIPBOARD_DIRECTORY);
                    File imageDirectory = new File(context.getFilesDir().getPath() + Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES);
                    String oldFileName = pictureFilePath.substring(0, pictureFilePath.length() - 1);
                    File oldFile = new File(context.getFilesDir().getPath() + Glob.CLIPBOARD_DIRECTORY + "/" + oldFileName);

                    boolean pictureFileNameNumbering = false;
                    String oldStringNumber = "";
                    if (oldFileName.length() > 3) {                                                     //check if file has numbering at the end
                        oldStringNumber = oldFileName.substring(oldFileName.length() - 3);
                        if (Glob.isInteger(oldStringNumber) && Glob.atoi(oldStringNumber) < 500) {
                            pictureFileNameNumbering = true;
                        }
                    }

                    //***COPYING FILE PROCEDURE***
                    //different numbering settings possible
                    int fileNumberingIterator = 0;
                    String newPictureFileName = oldFileName;
                    String oldNewPictureFileName = newPictureFileName;
                    File newFile = null;

                    int i;
                    for (i = 1; i < 300; i++) {                                                     //max number of files
                        newFile = new File(imageDirectory, newPictureFileName);                     //check if file is already saved

                        if (!newFile.exists()) {                                                    //file does not exist
                            break;
                        } else {
                            oldNewPictureFileName = newPictureFileName;

                            if (pictureFileNameNumbering == true) {                                 //old file has numbering (we can change filename by referenced incremental value)
                                fileNumberingIterator = Glob.atoi(oldStringNumber) + i;

                                if (fileNumberingIterator > 999 || fileNumberingIterator < 1) {     //is out of max. range
                                    break;
                                }
                                newPictureFileName = oldFileName.substring(0, oldFileName.length() - 3) + String.format("%03d", fileNumberingIterator);
                            } else {                                                                //old file has no numbering (we must attach numbering)
                                newPictureFileName = oldFileName + "-" + String.format("%03d", i);
                            }
                        }
                    }
                    if (i >= 300) {                                                                 //no free name found, the last checked file is overwritten
                        newPictureFileName = oldNewPictureFileName;
                    }

                    Glob.copyFile(oldFile, newFile);                                                //copy original file to new file
                    temp.setValue(newPictureFileName + "/");                                        //set picture file path in element
                    // The bitmap must be created after setValue so it loads from the renamed copy.
                    createPictureBitmap();                                                          //load source bitmap again
                }
            }
        } else if (element.getName().equals("Advanced text")) {
            // Text and oscilloscope content is loaded only when the element is placed, not when it
            // goes to the clipboard.
            if (!loadingElementFromClipboard){
                loadAdvancedText();
            }
        } else if (element.getName().equals("Oscilloscope")) {
            if (!loadingElementFromClipboard) {                                                     //load bitmap
                createOscilloscopeBitmap();
            }
        }
    }

    /**
     * This creates a placed element from a menu template. It copies no dragged points, and always
     * reloads pictures, advanced text and oscilloscope content.
     */
    public void cloneFromElementMenu(Elem element){
        setName(element.getName());
        setDescription(element.getDescription());
        setPosX(element.getPosX());
        setPosY(element.getPosY());
        setRotation(element.getRotation());
        setFlip(element.getFlip());
        setActiveSub(element.getActiveSub());
        setActiveSubText(element.getActiveSubText());
        setSubelements(element.getSubelements());
        // The subelement order is flipped before the custom rebuild and parameter setup, so those
        // steps see the final order.
        Collections.reverse(subelements);                                                           //reverse sublist

        if (getName().toString().equals("Custom element")) {
            deleteCustomSubelements();
            setCustomSubelements();
        }

        setElementParameters();

        subsSettingAfterStringsLoading(false, false, false, false);

        if (element.getName().equals("Picture") || element.getName().startsWith("Custom")) {        //special procedure for picture element
            Sub temp = null;
            String pictureFilePath;

            if (element.getName().startsWith("Custom")) {
                temp = getSubOfName("Picture");
            } else {
                temp = getSubOfName("File");
            }

            if (temp != null) {
                pictureFilePath = temp.getValue().toString();
            } else
                pictureFilePath = "";

            if (pictureFilePath.endsWith("/") && (Glob.internalDirectoryIsWriteable(context, Glob.TEMP_DIRECTORY))) {
                File imageDirectory = new File(context.getFilesDir().getPath() + Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES);
                String oldFileName = pictureFilePath.substring(0, pictureFilePath.length() - 1);
                // The template's picture comes from the loaded elements Pictures directory and is
                // copied into temp pictures under a free name.
                File oldFile = new File(context.getFilesDir().getPath() + Glob.LOADED_ELEMENTS_DIRECTORY + "/Pictures/" + oldFileName);

                boolean pictureFileNameNumbering = false;
                String oldStringNumber = "";
                if (oldFileName.length() > 3) {                                                     //check if file has numbering at the end
                    oldStringNumber = oldFileName.substring(oldFileName.length() - 3);
                    if (Glob.isInteger(oldStringNumber) && Glob.atoi(oldStringNumber) < 500) {
                        pictureFileNameNumbering = true;
                    }
                }

                //***COPYING FILE PROCEDURE***
                //different numbering settings possible
                int fileNumberingIterator = 0;
                String newPictureFileName = oldFileName;
                String oldNewPictureFileName = newPictureFileName;
                File newFile = null;

                int i;
                for (i = 1; i < 300; i++) {                                                         //max number of files
                    newFile = new File(imageDirectory, newPictureFileName);                         //check if file is already saved

                    if (!newFile.exists()) {                                                        //file does not exist
                        break;
                    } else {
                        oldNewPictureFileName = newPictureFileName;

                        if (pictureFileNameNumbering == true) {                                     //old file has numbering (we can change filename by referenced incremental value)
                            fileNumberingIterator = Glob.atoi(oldStringNumber) + i;

                            if (fileNumberingIterator > 999 || fileNumberingIterator < 1) {         //is out of max. range
                                break;
                            }
                            newPictureFileName = oldFileName.substring(0, oldFileName.length() - 3) + String.format("%03d", fileNumberingIterator);
                        } else {                                                                    //old file has no numbering (we must attach numbering)
                            newPictureFileName = oldFileName + "-" + String.format("%03d", i);
                        }
                    }
                }
                if (i >= 300) {                                                                     //no free name found, the last checked file is overwritten
                    newPictureFileName = oldNewPictureFileName;
                }

                Glob.copyFile(oldFile, newFile);                                                    //copy original file to new file
                temp.setValue(newPictureFileName + "/");                                            //set picture file path in element
                createPictureBitmap();                                                              //load source bitmap again
            }
        } else if (element.getName().equals("Advanced text")) {
            loadAdvancedText();
        } else if (element.getName().equals("Oscilloscope")) {
            createOscilloscopeBitmap();
        }
    }
}
