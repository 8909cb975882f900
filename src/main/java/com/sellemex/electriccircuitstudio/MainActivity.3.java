package com.sellemex.electriccircuitstudio;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends FragmentActivity  {

    private SharedPreferences mainActivityPrefs;

    private int wheelSensitivity;
    private int wheelIncrease;
    private int wheelDecrease;

    private LinearLayout toolbar;
    private LinearLayout elemToolbar;
    private PopupWindow elementMenu;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Writes the wheel sensitivity back with a default of "100", so the preference exists after
     * the first run. It also clears the wheel step counters. commit writes synchronously.
     */
    public void resetLocals() {
        SharedPreferences.Editor ed = mainActivityPrefs.edit();
        String value = mainActivityPrefs.getString("Wheel sensitivity", "100");
        ed.putString("Wheel sensitivity", value);
        wheelSensitivity = Glob.atoi(value);
        wheelIncrease = 0;
        wheelDecrease = 0;
        ed.commit();
    }

    /**
     * Handles results from the activities started with request codes 5 to 17. Most cases change
     * the first selected element and save an undo state in Normal mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmap1;
        String fileName, type, filePath, imageName, subCircuitName, advText, codeName;

        InputStream is;
        int height, width, i;
        File file = null;
        String pictFile;
        Elem elem;

        // Only RESULT_OK is handled. A cancelled or failed result leaves the circuit unchanged.
        if (resultCode == android.app.Activity.RESULT_OK) {

            switch (requestCode) {

                // Request 5 adds a new Picture element. Request 6 replaces the picture of the
                // selected Picture element.
                case 5:
                case 6:
                    imageName = intent.getStringExtra("image_name");
                    Uri uri = Uri.parse(intent.getStringExtra("image_uri"));

                    // Take only these file extensions that are supported
                    if (imageName != null && (imageName.endsWith("png") ||
                            imageName.endsWith("jpg") || imageName.endsWith("jpeg"))) {

                        // The stream is opened twice. The bounds decode reads from this one and it
                        // is then closed, so the copy below needs a fresh stream from the same
                        // uri.
                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Take dimensions of the picture
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // Only the header is read. No pixels are allocated, and outWidth and
                        // outHeight are filled in for the size checks.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, o);
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                            }
                        }

                        // Picture is too large - reject it

                        height = o.outHeight;
                        width = o.outWidth;
                        // Each side is limited to 1600 pixels. A picture that is 1601 wide is
                        // rejected even if it is only 1 high.
                        if (height > 1600 || width > 1600) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Maximum_size_of_picture_is_1600_1600),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // outWidth and outHeight stay below 1 when the data cannot be decoded, so
                        // this also rejects files that are not readable images.
                        if (height < 1 || width < 1) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Wrong_size_of_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Replacing a picture needs a selection whose first element is named
                        // "Picture". Only that first element is changed.
                        if (requestCode == 6) {
                            if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                                    Glob.circuit.getSelectedElements().size() == 0)   {
                                Toast toast = Toast.makeText(this,
                                        getResources().getString(R.string.No_selected_element),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            elem = Glob.circuit.getSelectedElements().get(0);
                            if (!elem.getName().equals("Picture"))    {
                                Toast toast = Toast.makeText(this,
                                        getResources().getString(R.string.No_selected_picture),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            pictFile = elem.getSubOfName("File").getValue().toString();
                            // delete the old file from the temp directory
                            if (pictFile.endsWith("/")) {
                                File picFile = new File(getFilesDir().getPath()+
                                        Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/" +
                                        pictFile.substring(0, pictFile.length()-1));
                                if (picFile.exists()) picFile.delete();
                            }
                        }

                        // Find an unused file name in the temp pictures directory
                        File tempDir = new File(getFilesDir(), Glob.TEMP_DIRECTORY);
                        File tempPictDir = new File(tempDir, Glob.TEMP_PICTURES);
                        fileName = imageName;
                        String prevName = fileName;
                        // Tries imageName first, then imageName-001 up to imageName-298. The
                        // suffix goes after the extension, so with photo.png already present the
                        // copy is saved as photo.png-001.
                        for (i = 1; i < 300; i++) {
                            file = new File(tempPictDir, fileName);
                            if (!file.exists()) break;
                            else    {
                                prevName = fileName;
                                fileName = imageName + "-" + String.format("%03d", i);
                            }
                        }
                        // No free name found - keep the name of the last checked file
                        if (i >= 300) fileName = prevName;

                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Copy the picture file from the picked location to the local temp directory
                        if (!Glob.copyFileFromStream(is, file)) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_copying_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e1) {
                                }
                            }
                            return;
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                           }
                        }


                        if (requestCode == 6) {
                            elem = Glob.circuit.getSelectedElements().get(0);
                        }   else    {
                            elem = newCircuitElement("Picture", false);
                        }
                        // The trailing "/" marks the value as a file in the temp pictures
                        // directory. This is the form the deletion code strips off.
                        elem.getSubOfName("File").setValue(fileName + "/");

                        // createPictureBitmap returns true on failure. In that case the element
                        // keeps its new file value but is not positioned.
                        if (elem.createPictureBitmap())    {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_creating_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }   else    {
                            Pos pos = new Pos();

                            float pictWidth = elem.getPictureBitmap().getWidth();
                            float pictHeight = elem.getPictureBitmap().getHeight();
                            // Snaps the position to a multiple of 100 that is at least half the
                            // picture plus 50. For a 320-wide bitmap: (160 + 50) / 100 = 2.1, ceil
                            // gives 3, so x = 300.
                            int posx = (int)(Math.ceil((pictWidth / 2.0F + 50.0F) / 100.0F) * 100.0);
                            int posy = (int)(Math.ceil((pictHeight / 2.0F + 50.0F) / 100.0F) * 100.0);
                            pos.x = posx;
                            pos.y = posy;

                            if (Glob.cornerPlacement || Glob.elementsByTapping)  {
                                elem.setPosition(pos);
                                elem.setRotation(0);
                                elem.setFlip(false);
                                elem.processAndPaintSubelements(null, false, false, false);
                                Glob.circuit.getMainCanvas().invalidate();
                            }   else    {
                                // Find a position for the picture
                                findElementPosition(elem, pos, true);
                                // This break leaves the switch, so on this path the undo state,
                                // the change flag and the page size update below are not run.
                                break;
                            }
                        }

                        // Undo state and the change flag are saved only in Normal mode.
                        if (Glob.mode.equals("Normal"))  {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }

                        // The page size is only updated here for a newly added picture. A replaced
                        // picture keeps the current page size.
                        if (requestCode == 5) Glob.circuit.updatePageSize(true, false);

                    }   else    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Only_jpg_and_png_images_are_supported),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    break;

                // Request 10 stores the chosen subcircuit name in the "Subcircuit" sub of the
                // first selected element.
                case 10:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    subCircuitName = intent.getStringExtra("subcircuit");
                    if (subCircuitName == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Sub sub = elem.getSubOfName("Subcircuit");
                    if (sub == null)    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    sub.setValue(subCircuitName);

                    // Called after the value changes so the element origin matches the new
                    // content.
                    elem.setUserOrigin();

                    if (Glob.mode != null && Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);
                    }

                    break;

                // Request 8 loads a circuit downloaded to the web temp file. It is logged to
                // analytics with item id "300".
                case 8:
                    filePath = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT;
                    fileName = intent.getStringExtra("circuit_name");
                    if (fileName == null || fileName.equals("")) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Error_loading_circuit),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Firebase Analytics
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "300");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fileName);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Open Web File");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                    // The plot and parameter windows are reset after loading, because they belong
                    // to the previous circuit.
                    Glob.circuit.loadFileToCircuit(filePath, fileName, false, false);

                    resetPlotAndParamWindows();
                    Glob.circuit.updatePageSize(false, false);

                    // If mode is "books" or "rescalcs, enter "Restricted" mode
                    String startCircuitMode = intent.getStringExtra("circuit_mode");

                    // The circuit modes "books" and "rescalcs" switch the app to Restricted mode.
                    // The options menu and the toolbars are rebuilt for it.
                    if (startCircuitMode != null && (startCircuitMode.equals("books") ||
                            startCircuitMode.equals("rescalcs")))   {
                        Glob.mode = "Restricted";
                        // The flag together with invalidateOptionsMenu makes the menu get rebuilt
                        // for the new mode.
                        Glob.changeOptionsMenu = true;
                        invalidateOptionsMenu();

                        // Set up the toolbar.
                        toolbar.removeAllViews();
                        elemToolbar.removeAllViews();
                        createButtons();
                        // The page size and scroll bars are recomputed after the toolbars are
                        // rebuilt.
                        Glob.circuit.updatePageSize(false, false);
                        updateScrollBars();
                    }

                    break;

                case 7:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    codeName = intent.getStringExtra("model_name");
                    if (codeName == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_model_name),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // For Custom elements the model name must start with "/". The text after it is
                    // written to the parameter chosen by model_type. An empty name, or a type not
                    // listed, changes nothing. This branch does not save an undo state.
                    if (elem.getName().startsWith("Custom"))    {
                        if (!codeName.equals(""))   {
                            if (codeName.startsWith("/"))   {
                                type = intent.getStringExtra("model_type");
                                if (type.equals("Diode"))   {
                                    elem.changeCustomParameterByType("diodeModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("Zener"))   {
                                    elem.changeCustomParameterByType("zenerModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("LED"))   {
                                    elem.changeCustomParameterByType("ledModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("NPN"))   {
                                    elem.changeCustomParameterByType("npnModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("PNP"))   {
                                    elem.changeCustomParameterByType("pnpModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("Digital"))   {
                                    elem.changeCustomParameterByType("digitalTechnology",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("NMOS"))   {
                                    elem.changeCustomParameterByType("nmosModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("PMOS"))   {
                                    elem.changeCustomParameterByType("pmosModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("NJFET"))   {
                                    elem.changeCustomParameterByType("njfetModel",
                                            "value", codeName.substring(1));
                                }   else if (type.equals("PJFET"))   {
                                    elem.changeCustomParameterByType("pjfetModel",
                                            "value", codeName.substring(1));
                                }

                            }   else    {
                                Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Wrong_model_name),
                                    Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }   else    {

                        sub = elem.getSubOfName("Model");
                        if (sub == null)    {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Model_variable_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }
                        // Other elements store the model name unchanged in their "Model" sub,
                        // including an empty name.
                        sub.setValue(codeName);

                        if (Glob.mode.equals("Normal"))  {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                    }

                    break;

                // Request 9 sets the symbol of the first selected element and rebuilds its pins.
                case 9:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    subCircuitName = intent.getStringExtra("symbol_name");
                    if (subCircuitName == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    sub = elem.getSubOfName("Symbol");
                    if (sub == null)    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    sub.setValue(subCircuitName);

                    // The order matters. Pins are removed from the junctions before they are
                    // recreated for the new symbol, so no stale pins stay in the junctions.
                    // Relative positions come before absolute ones, and the pins rejoin the
                    // junctions before crossings and nodes are recomputed.
                    elem.setUserOrigin();
                    elem.removePinsFromJunctions();
                    elem.createPins();
                    elem.setRelPinsPos();
                    elem.setAbsPinsPosFromRel();
                    elem.processAndPaintSubelements(null, false, false, false);
                    elem.addPinsToJunctions();
                    // Crossings are found after the new pins are in the junctions, so the node
                    // update below sees the connections of the new symbol.
                    Glob.circuit.findCrossections(elem);
                    Glob.circuit.programAfterPossibleNodesChange();
                    Glob.circuit.bringJunctionsToFront();
                    Glob.circuit.getMainCanvas().invalidate();

                    if (Glob.mode != null && Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);
                    }
                    break;

                // Request 13 stores the advanced text and reloads it, so the element shows the new
                // text.
                case 13:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    advText = intent.getStringExtra("advanced_text");
                    if (advText == null) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    sub = elem.getSubOfName("Text");
                    if (sub == null)    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Wrong_value),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    sub.setValue(advText);

                    elem.loadAdvancedText();
                    Glob.circuit.getMainCanvas().invalidate();

                    if (Glob.mode != null && Glob.mode.equals("Normal")) {
                        Glob.circuit.undoSavestate();
                        Glob.circuit.setCircuitChanged(true);
                    }
                    break;

                // Request 11 sets or clears the picture of a selected Custom element. Any other
                // element is rejected.
                case 11:
                    if (Glob.circuit == null || Glob.circuit.getSelectedElements() == null ||
                            Glob.circuit.getSelectedElements().size() == 0)   {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_element),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    elem = Glob.circuit.getSelectedElements().get(0);
                    if (!elem.getName().startsWith("Custom"))    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.No_selected_picture),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    sub = elem.getSubOfName("Picture");

                    imageName = intent.getStringExtra("image_name");
                    uri = Uri.parse(intent.getStringExtra("image_uri"));
                    // An image name and uri both equal to "Empty" clear the picture. The stored
                    // file is deleted, the value is emptied and a 1x1 bitmap is set, so the
                    // element still has a bitmap to paint.
                    if (imageName.equals("Empty") && intent.getStringExtra("image_uri").equals("Empty"))    {
                        if (sub != null)    {
                            pictFile = sub.getValue().toString();
                        }   else    {
                            pictFile = "";
                        }
                        if (pictFile != null && !pictFile.equals("")) {
                            if (pictFile.endsWith("/")) {
                                fileName = pictFile.substring(0, pictFile.length()-1);
                                filePath = getFilesDir().getPath()+
                                        Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES +"/"+ fileName;
                                file = new File(filePath);
                                if (file.exists()) file.delete();
                            }
                        }
                        sub.setValue("");
                        elem.setUserOrigin();

                        // A 1x1 ARGB bitmap stands in for the removed picture, so painting and
                        // page sizing still have a bitmap.
                        bitmap1 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        elem.setPictureBitmap(bitmap1);
                        elem.processAndPaintSubelements(null, false, false, false);
                        Glob.circuit.getMainCanvas().invalidate();
                        Glob.circuit.updatePageSize(true, true);
                        if (Glob.mode != null && Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }
                        return;
                    }

                    // Take only these file extensions that are supported
                    if (imageName != null && (imageName.endsWith("png") ||
                            imageName.endsWith("jpg") || imageName.endsWith("jpeg"))) {
                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Take dimensions of the picture
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, o);
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                            }
                        }

                        // Picture is too large - reject it

                        height = o.outHeight;
                        width = o.outWidth;
                        if (height > 1600 || width > 1600) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Maximum_size_of_picture_is_1600_1600),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        if (height < 1 || width < 1) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Wrong_size_of_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Find an unused file name in the temp pictures directory
                        File tempDir = new File(getFilesDir(), Glob.TEMP_DIRECTORY);
                        File tempPictDir = new File(tempDir, Glob.TEMP_PICTURES);
                        fileName = imageName;
                        String prevName = fileName;
                        for (i = 1; i < 300; i++) {
                            file = new File(tempPictDir, fileName);
                            if (!file.exists()) break;
                            else    {
                                prevName = fileName;
                                fileName = imageName + "-" + String.format("%03d", i);
                            }
                        }
                        // No free name found - keep the name of the last checked file
                        if (i >= 300) fileName = prevName;

                        try {
                            is = getContentResolver().openInputStream(uri);
                        } catch (FileNotFoundException e) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.File_not_found),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            return;
                        }

                        // Copy the picture file from the picked location to the local temp directory
                        if (!Glob.copyFileFromStream(is, file)) {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_copying_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e1) {
                                }
                            }
                            return;
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e1) {
                            }
                        }

                        // The old picture value is read after the copy succeeds. A failed copy
                        // therefore leaves both the old file and the value in place.
                        if (sub != null)    {
                            pictFile = sub.getValue().toString();
                        }   else    {
                            pictFile = "";
                        }
                        // Here the old file is deleted after the copy, not before the search. The
                        // search only returns a name that did not exist, so the new file can never
                        // have the old file's name and this delete cannot remove it.
                        if (pictFile != null && !pictFile.equals("")) {
                            if (pictFile.endsWith("/")) {
                                String oldName = pictFile.substring(0, pictFile.length()-1);
                                filePath = getFilesDir().getPath()+
                                        Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES +"/"+ oldName;
                                file = new File(filePath);
                                if (file.exists()) file.delete();
                            }
                        }
                        sub.setValue(fileName + "/");
                        elem.setUserOrigin();

                        if (elem.createPictureBitmap())    {
                            Toast toast = Toast.makeText(this,
                                    getResources().getString(R.string.Error_creating_picture),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }   else    {
                            elem.processAndPaintSubelements(null, false, false, false);
                            Glob.circuit.getMainCanvas().invalidate();
                        }
                        // The page size is updated even when the bitmap could not be created.
                        Glob.circuit.updatePageSize(true, true);
                        if (Glob.mode != null && Glob.mode.equals("Normal")) {
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);
                        }

                    }   else    {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Only_jpg_and_png_images_are_supported),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;

                // Request 12 loads a web component from the same temp file as request 8. It is
                // logged with item id "700".
                case 12:
                    filePath = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT;
                    fileName = intent.getStringExtra("component_name");
                    if (fileName == null || fileName.equals("")) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Error_loading_circuit),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // Firebase Analytics
                    bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "700");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fileName);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Load Web Component");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                    Glob.circuit.loadFileToCircuit(filePath, fileName, false, false);

                    resetPlotAndParamWindows();
                    Glob.circuit.updatePageSize(false, false);

                    break;

                // Request 14 loads a web circuit like request 8, but without analytics or any mode
                // change.
                case 14:
                    filePath = getFilesDir().getPath() + Glob.TEMP_FOR_WEB_CIRCUIT;
                    fileName = intent.getStringExtra("circuit_name");
                    if (fileName == null || fileName.equals("")) {
                        Toast toast = Toast.makeText(this,
                                getResources().getString(R.string.Error_loading_circuit),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    Glob.circuit.loadFileToCircuit(filePath, fileName, false, false);

                    resetPlotAndParamWindows();
                    Glob.circuit.updatePageSize(false, false);
                    break;

                // Request 17 dismisses a menu that is already showing before showing the element
                // menu again, so only one popup is open.
                case 17:
                    if (elementMenu != null && elementMenu.isShowing()) elementMenu.dismiss();
                    showElementMenu();
                    break;

                default:
                    break;
            }
        }
    }
}
