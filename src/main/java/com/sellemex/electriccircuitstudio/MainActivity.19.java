package com.sellemex.electriccircuitstudio;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends FragmentActivity
{
    private Menu actionMenu;
    private SharedPreferences mainActivityPrefs;
    private boolean elementIsPlacing = false;
    private RelativeLayout mainLayout;
    private ImageButton playButton;



    public void menuRunOnce()
    {
        // While a run is active (Glob.plot), the check is skipped, so stopping is never blocked by
        // the repair dialog. When the dialog is shown, no simulation state is touched.
        if ((Glob.mode != null) && Glob.mode.equals("Normal") && !Glob.plot && (Glob.circuit != null)
                && (Glob.checkForElement("Oscilloscope")) && !Glob.circuit.oscilloscopesAreValid()) {
            // If there are oscilloscopes in the Schematic, check if they have valid node numbers assigned.
            // If there is something to repair, ask the user!
            final MainActivity.OscilloscopesRepairDialog myDialog = new MainActivity.OscilloscopesRepairDialog();
            myDialog.setTitle(getResources().getString(R.string.Oscilloscope));
            myDialog.setMessage(getResources().getString(R.string.The_assignments_of_circuit_nodes_changed_Do_you_want_to_repair_the_node_assignment_in_the_oscilloscopes));
            myDialog.show(getSupportFragmentManager(), "Text Dialog Tag");
        }
        else {
            Glob.plotPause = false;
            Glob.plotPauseForResume = false;

            // The same menu action starts a run when none is active and stops the running one
            // otherwise.
            if (!Glob.plot) {
                stopTimer();
                Glob.circuit.deselectNode();

                Sub mainSimSub = Glob.settings.getSubOfName("Main");
                // Single run: continuous stays false. This differs from menuRun, which sets it
                // before the branch.
                Glob.continuous = false;
                Glob.simulationError = false;
                Glob.errorOutput = null;
                Glob.plotBitmapHasGraphs = false;
                Glob.valueChanged = false;
                Glob.simulationRestart = false;
                Glob.endCycle = true;
                Glob.endLoadingCycle = true;
                Glob.runSpice = true;
                Glob.spiceFinished = true;   // Only when Spice is finished, an other start is valid.
                Glob.stopCreatingNetlist = false;
                Glob.plotCanvasInvalidate = false;
                Glob.mainCanvasInvalidate = false;
                Glob.autoTimesWereSet = false;
                Glob.autoStopTime = 0.0f;
                // A single run always starts at time 0, even without auto timing. menuRun uses the
                // configured start time instead.
                Glob.transTimer = 0.0f;
                Glob.transStopIsChanged = false;
                Glob.transStopIsChangedDuringStop = false;
                Glob.spiceIsRunningAfterTransStopChanged = false;
                Glob.spiceStartedAfterTransStopChanged = false;
                Glob.spiceIsRunningAfterWheelChanged = false;
                Glob.spiceStartedAfterWheelChanged = false;
                Glob.paramWheelShifted = false;
                Glob.effectsTimer = 0;

                for (Elem el : Glob.circuit.getCircuitElements()) {
                    el.setRestartEffects(true);
                    el.setNewEffects(false);

                    // Fuses are returned to sub 1 with output 0 and redrawn, so a state from the
                    // previous run does not carry over into the new one.
                    if (el.getName().equals("Fuse")) {
                        el.setActiveSub(1);
                        el.setOutputNumber(0.0f);
                        el.getMainCanvas().invalidate();
                    }
                }

                // Set the stopping time for transient simulation if auto timing is active.
                if (mainSimSub.getAutoTime().toString().equals("yes")) {
                    // A non-positive period means no sine source was found. Auto timing is then
                    // switched off for this run and the configured stop time applies.
                    float maxperiod = Glob.circuit.getMaxPeriod();
                    if (maxperiod > 0.0f) {
                        // Worked example: a largest period of 0.02 s gives an automatic stop time
                        // of 0.04 s.
                        Glob.autoStopTime = 2.0f * maxperiod;  // Simulate for two AC periods.
                        Glob.autoTimesWereSet = true;
                    } else {  // The circuit has no sine inputs!
                        Glob.autoStopTime = 0.0f;
                        Glob.autoTimesWereSet = false;
                    }
                }

                // Both timers start at 1, not 0.
                Glob.plotTimer = 1;
                Glob.indicatorTimer = 1;
                Glob.pdataBuf = null;    // Clear data buffer
                Glob.pdataIn = null;
                Glob.pdataOut = null;
                Glob.pdataCopy = null;
                Glob.resetMainFrame = false;

                // Both conditions are read only at start. Toggling the plot menu item during a run
                // has no effect until the next start.
                if (Glob.circuit.isSomethingToPlot() && Glob.showPlotCanvas) {
                    if (Glob.circuit.isActiveCursor1()) {
                        showCursor1();
                    } else {
                        hideCursors1();
                    }
                    if (Glob.circuit.isActiveCursor2()) {
                        showCursor2();
                    } else {
                        hideCursors2();
                    }
                    showPlotCanvas(true);
                    Glob.drawPlot = true;
                } else {  // Plot canvas should not be shown and then also not cursors
                    hidePlotCanvas();
                    hideCursors1();
                    hideCursors2();
                    Glob.drawPlot = false;
                }

                Glob.plot = true; // Set this later! Because of Plotcanvas.
                startTimer(); // Start plot timer

                if (mainActivityPrefs.getString("App theme","Light").equals("Dark")) {
                    playButton.setImageResource(R.drawable.ic_media_pause_black);
                } else {
                    playButton.setImageResource(R.drawable.ic_media_pause);
                }

            } else {
                stopSimulation();
            }

            // Runs on both start and stop.
            Glob.circuit.updatePageSize(true, true);

        }

    }



    public void menuRun()
    {
        if ((Glob.mode != null) && Glob.mode.equals("Normal") && !Glob.plot && (Glob.circuit != null)
                && (Glob.checkForElement("Oscilloscope")) && !Glob.circuit.oscilloscopesAreValid()) {
            // If there are oscilloscopes in the Schematic, check if they have valid node numbers assigned.
            // If there is something to repair, ask the user!
            final MainActivity.OscilloscopesRepairDialog myDialog = new MainActivity.OscilloscopesRepairDialog();
            myDialog.setTitle(getResources().getString(R.string.Oscilloscope));
            myDialog.setMessage(getResources().getString(R.string.The_assignments_of_circuit_nodes_changed_Do_you_want_to_repair_the_node_assignment_in_the_oscilloscopes));
            myDialog.show(getSupportFragmentManager(), "Text Dialog Tag");
        }
        else {
            Glob.plotPause = false;
            Glob.plotPauseForResume = false;
            // Set before the branch, so it is also true when this call stops a running simulation.
            Glob.continuous = true;

            if (!Glob.plot) {
                stopTimer();
                Glob.circuit.deselectNode();

                Sub mainSimSub = Glob.settings.getSubOfName("Main");
                Glob.simulationError = false;
                Glob.errorOutput = null;
                Glob.plotBitmapHasGraphs = false;
                Glob.valueChanged = false;
                Glob.simulationRestart = false;
                Glob.endCycle = true;
                Glob.endLoadingCycle = true;
                Glob.runSpice = true;
                Glob.spiceFinished = true;  // Only when Spice is finished, an other start is valid.
                Glob.stopCreatingNetlist = false;
                Glob.plotCanvasInvalidate = false;
                Glob.mainCanvasInvalidate = false;
                Glob.autoTimesWereSet = false;
                Glob.autoStopTime = 0.0f;
                Glob.transStopIsChanged = false;
                Glob.transStopIsChangedDuringStop = false;
                Glob.spiceIsRunningAfterTransStopChanged = false;
                Glob.spiceStartedAfterTransStopChanged = false;
                Glob.spiceIsRunningAfterWheelChanged = false;
                Glob.spiceStartedAfterWheelChanged = false;
                Glob.paramWheelShifted = false;
                Glob.effectsTimer = 0;

                for (Elem el : Glob.circuit.getCircuitElements()) {
                    el.setRestartEffects(true);
                    el.setNewEffects(false);

                    if (el.getName().equals("Fuse")) {
                        el.setActiveSub(1);
                        el.setOutputNumber(0.0f);
                        el.getMainCanvas().invalidate();
                    }
                }


                // If no auto timing set the start and stopping time for transient simulation.
                if (mainSimSub.getAutoTime().toString().equals("no")) {
                    Glob.transTimer = Glob.atof(mainSimSub.getTransStart().toString());
                } else {  // Perform auto timing
                    float maxperiod = Glob.circuit.getMaxPeriod();
                    if (maxperiod > 0.0f) {
                        // Auto timing with a sine source always starts at 0 and stops after two
                        // periods of the largest one.
                        Glob.transTimer = 0.0f;
                        Glob.autoStopTime = 2.0f * maxperiod;  // Simulate for two AC periods.
                        Glob.autoTimesWereSet = true;
                    } else {  // The circuit has no sine inputs! So the configured start time is used.
                        Glob.transTimer = Glob.atof(mainSimSub.getTransStart().toString());
                        Glob.autoStopTime = 0.0f;
                        Glob.autoTimesWereSet = false;
                    }
                }

                Glob.plotTimer = 1;
                Glob.indicatorTimer = 1;
                Glob.pdataBuf = null;    // Clear data buffer
                Glob.pdataIn = null;
                Glob.pdataOut = null;
                Glob.pdataCopy = null;
                Glob.resetMainFrame = false;

                // In continuous mode, the cursors are hidden whatever their active state, in both
                // branches below.
                hideCursors1();
                hideCursors2();

                if (Glob.circuit.isSomethingToPlot() && Glob.showPlotCanvas) {
                    showPlotCanvas(true);
                    hideCursors1();
                    hideCursors2();
                    Glob.drawPlot = true;
                } else {  // Plot canvas should not be shown and then also not cursors
                    hidePlotCanvas();
                    hideCursors1();
                    hideCursors2();
                    Glob.drawPlot = false;
                }

                Glob.plot = true;  // Set this later! Because of Plotcanvas.

                startTimer(); // Start plot timer

                if (mainActivityPrefs.getString("App theme","Light").equals("Dark")) {
                    playButton.setImageResource(R.drawable.ic_media_pause_black);
                } else {
                    playButton.setImageResource(R.drawable.ic_media_pause);
                }

            } else {
                stopSimulation();
            }

            Glob.circuit.updatePageSize(true, true);

        }

    }



    public void menuShowHidePlot()
    {
        // Menu item 8 is both the checkbox and the stored state. This only flips
        // Glob.showPlotCanvas; the canvas itself is shown or hidden at the next start.
        if (actionMenu.findItem(8).isChecked()) {    // The Plotcanvas should be hidden.
            Glob.showPlotCanvas = false;
            actionMenu.findItem(8).setChecked(false);
        } else {
            Glob.showPlotCanvas = true;
            actionMenu.findItem(8).setChecked(true);
        }
    }



    public void menuSendToBack()
    {
        // Reordering is allowed only when the page is idle and something is selected. A running
        // simulation is stopped first.
        if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
            if ((Glob.circuit.getSelectedElements() != null) && (Glob.circuit.getSelectedElements().size() != 0)) {
                if (Glob.plot) stopSimulation();

                for (Elem el : Glob.circuit.getSelectedElements()) {
                    el.bringCanvasesToBack();

                    if (Glob.circuit.getCircuitElements().contains(el)) {
                        // The contains() guard matters because indexOf() returns -1 for an absent
                        // element, and remove(-1) would throw. An element not in the list is still
                        // inserted at index 0.
                        int elindex = Glob.circuit.getCircuitElements().indexOf(el);
                        Glob.circuit.getCircuitElements().remove(elindex);
                    }
                    // The loop inserts each selected element at index 0, so the last element of
                    // the selection ends up backmost. The relative order of the selection is
                    // reversed.
                    Glob.circuit.getCircuitElements().add(0, el); // Send elements to back in array of elements.
                    for (Sub su : el.getSubelements()) Glob.sendViewToBack(su.getMainCanvas());
                }
                Glob.circuit.getMainCanvas().invalidate();

                // The element order changed, so this is treated as a possible change of nodes.
                Glob.circuit.programAfterPossibleNodesChange();

                // Undo state and the changed flag are recorded only in "Normal" mode.
                if ((Glob.mode != null) && Glob.mode.equals("Normal")){
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                }

                Glob.circuit.deselectNode();
            }
        }
    }



    public void menuBringToFront()
    {
        if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
            if ((Glob.circuit.getSelectedElements() != null) && (Glob.circuit.getSelectedElements().size() != 0)) {
                if (Glob.plot) stopSimulation();

                for (Elem el : Glob.circuit.getSelectedElements()) {
                    el.bringCanvasesToFront();

                    if (Glob.circuit.getCircuitElements().contains(el)) {
                        int elindex = Glob.circuit.getCircuitElements().indexOf(el);
                        Glob.circuit.getCircuitElements().remove(elindex);
                    }
                    // Appending keeps the selection order, so the last selected element ends up
                    // frontmost.
                    Glob.circuit.getCircuitElements().add(el); // Send elements to front in array of elements.
                    for (Sub su : el.getSubelements()) su.getMainCanvas().bringToFront();  // Send all subelements of an element to front, independently of their canvases.
                }

                Glob.circuit.programAfterPossibleNodesChange();

                // Junctions are raised after the elements, so they stay drawn above the elements
                // just brought to front.
                Glob.circuit.bringJunctionsToFront();
                Glob.circuit.getMainCanvas().invalidate();

                // Unlike menuSendToBack, there is no null check here; Glob.mode must be set before
                // this runs.
                if (Glob.mode.equals("Normal")) {
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                }
            }
        }
    }



    public void menuCut()
    {
        if ((Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) && (Glob.circuit.getSelectedElements() != null)
                && (Glob.circuit.getSelectedElements().size() != 0)) {
            if (Glob.plot) stopSimulation();

            if (Glob.paramWindowIsShown) {
                hideParamWindow();
                Glob.paramWindowIsShown = false;
            }

            // The selection is copied before it is deleted, so the clipboard holds the cut
            // elements.
            Glob.circuit.copySelectedElementsToClipboard();
            Glob.circuit.deleteSelectedElements();

            Glob.circuit.programAfterPossibleNodesChange();

            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);

            Glob.circuit.deselectNode();

            Glob.checkProgram("Menu Cut");
        }
    }



    public void menuCopy()
    {
        if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
            Glob.circuit.copySelectedElementsToClipboard();
        } else {
            // Nothing is checked when the page is not idle.
            return;
        }

        Glob.checkProgram("Menu Copy");
    }



    public void menuPaste()
    {
        if ((Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) && (Glob.circuit.getClipboard().size() != 0)) {
            // A second paste cannot start while an element is still being placed.
            if ((Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) && !elementIsPlacing) {

                if (Glob.plot) stopSimulation();

                if (Glob.paramWindowIsShown) {
                    hideParamWindow();
                    Glob.paramWindowIsShown = false;
                }

                Pos dropPos = new Pos();
                Glob.circuit.freeFloatingElementsList();
                // Deselecting first leaves only the pasted elements selected by the placing loop.
                Glob.circuit.selectAllElements(false, false); // Deselect all elements

                findElementPositionForPaste();  // Start the repetition loop for a paste process.
            }
        }
    }






    public void menuShowNames()
    {
        Glob.circuit.showHideNames(true);
    }



    public void menuHideNames()
    {
        Glob.circuit.showHideNames(false);
    }



    public void menuShowValues()
    {
        Glob.circuit.showHideValues(true);
    }



    public void menuHideValues()
    {
        Glob.circuit.showHideValues(false);
    }



    public void menuResetView()
    {
        Glob.circuit.updatePageSize(false, false);
    }



    public void menuResCalc()
    {
        final Intent resItent =  new Intent(MainActivity.this, ResCalcActivity.class);
        // REORDER_TO_FRONT brings an already open calculator to the front instead of stacking a
        // second instance.
        resItent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(resItent);
    }



    public void menuAlwaysDownloadBook()
    {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Menu item 26 mirrors the stored "yes"/"no" string. commit() writes synchronously, so the
        // value is stored before the method returns.
        if (!actionMenu.findItem(26).isChecked()) {
            editor.putString("Always download web book", "yes");
            actionMenu.findItem(26).setChecked(true);
        } else {
            editor.putString("Always download web book", "no");
            actionMenu.findItem(26).setChecked(false);
        }

        editor.commit();
    }



    public void copyFileFromAssets(File path, String copyName, String assetName)
    {
        final AssetManager assetManager = getAssets();
        final File copyFile = new File(path, copyName);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Copies when the file is missing or the version string is numerically higher than the
        // stored "LastInstalledVersion". The default 0.0 makes a first run always copy. The
        // comparison is on floats, so "2.10" parses as 2.1 and counts as lower than "2.9".
        // R.string.version must parse as a float, or parseFloat throws.
        if (!copyFile.exists() || (Float.parseFloat(getString(R.string.version)) >
                                   sharedPreferences.getFloat("LastInstalledVersion", 0.0f)))
        {
            InputStream stream = null;

            try {
                stream = assetManager.open(assetName);
                // The buffer is sized from available() and filled by a single read(), so the asset
                // is written out in one piece.
                final byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                final FileOutputStream dataStream = new FileOutputStream(copyFile);
                dataStream.write(buffer);
                dataStream.close();
            }
            catch (IOException e) {
                // Failures are only logged; the caller gets no result and cannot tell whether the
                // copy happened.
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
            catch (SecurityException e) {
                Glob.circuit.writeLog("MainActivity", "SecurityException in copyFileFromAssets()");
            }

            // The input stream is closed outside the first try, so it is also closed after a
            // caught IOException or SecurityException.
            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
        }
    }



    public void copyFileFromAssetsOnlyNonexistent(File path, String copyName, String assetName, boolean alwaysCopy)
    {
        final AssetManager assetManager = getAssets();
        final File copyFile = new File(path, copyName);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // alwaysCopy overwrites an existing file; without it, an existing file is never replaced.
        // The version check of copyFileFromAssets does not apply here.
        if (!copyFile.exists() || alwaysCopy) {
            InputStream stream = null;

            try {
                stream = assetManager.open(assetName);
                final byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                final FileOutputStream dataStream = new FileOutputStream(copyFile);
                dataStream.write(buffer);
                dataStream.close();
            }
            catch (IOException e) {
                // The log texts name copyFileFromAssets(), so log lines from both copy methods
                // look the same.
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
            catch (SecurityException e) {
                Glob.circuit.writeLog("MainActivity", "SecurityException in copyFileFromAssets()");
            }

            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
                Glob.circuit.writeLog("MainActivity", "IOException in copyFileFromAssets()");
            }
        }
    }





    public void menuTakeScreenshot()
    {
        // Below API 23 permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT < 23) {
            Glob.externalStorageIsPermitted = true;
            menuTakeScreenshotAfterPermissions();
        } else if (Build.VERSION.SDK_INT >= 33) {  // Since Android 13 there are more granular media permissions.
            int permission1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_IMAGES);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                // All three branches use request code 900. The screenshot continues from
                // onRequestPermissionsResult() only if it handles that code.
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.READ_MEDIA_IMAGES}, 900);
                // This goes on in onRequestPermissionsResult().
            } else {
                Glob.externalStorageIsPermitted = true;  // The permission is already granted.
                menuTakeScreenshotAfterPermissions();
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            int permission1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE}, 900);
                // This goes on in onRequestPermissionsResult().
            } else {
                Glob.externalStorageIsPermitted = true;  // The permission is already granted.
                menuTakeScreenshotAfterPermissions();
            }
        } else {  // Below Android 10 (API 29) the writing permission is needed.
            int permission1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission1 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 900);
                // This goes on in onRequestPermissionsResult().
            } else {
                Glob.externalStorageIsPermitted = true;  // The permission is already granted.
                menuTakeScreenshotAfterPermissions();
            }
        }
    }



    public void menuTakeScreenshotAfterPermissions()
    {
        mainLayout.setDrawingCacheEnabled(true);
        mainLayout.buildDrawingCache(true);
        // The drawing cache is copied into a new bitmap before the cache is switched off.
        final Bitmap bitmap = Bitmap.createBitmap(mainLayout.getDrawingCache());
        final Canvas canvas =  new Canvas(bitmap);
        // The background colour is filled first and the layout drawn over it, so transparent areas
        // get the canvas background.
        canvas.drawColor(Glob.canvas_background_color);
        mainLayout.draw(canvas);
        mainLayout.setDrawingCacheEnabled(false);

        final Calendar calendar = Calendar.getInstance();
        // "kk" gives hours 1 to 24, so midnight reads as 24. The name has one-second resolution,
        // so two screenshots in the same second get the same display name.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
        final String strDate = sdfDate.format(calendar.getTime());
        final String screenshotName = "screenshot-" + strDate + ".jpg";

        if (bitmap != null) {
            // From API 29 on, Glob.externalStorageIsPermitted is not checked; only the older path
            // below needs it.
            if (Build.VERSION.SDK_INT >= 29) {   // We need to use MediaStore since Android 10 (API 29).
                ContentValues values = new ContentValues();
                // Set file type to JPEG.
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                // Set file name to original name.
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, screenshotName);
                // DATE_ADDED is in seconds, DATE_TAKEN in milliseconds: 1700000000123 ms becomes
                // 1700000000 s.
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis()/1000);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                // Set folder where the file should be stored.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                        + "/ElectricCircuitStudio");
                // Set the file to pending.
                values.put(MediaStore.MediaColumns.IS_PENDING, true);
                // Get URI to jpg in MediaStore.
                Uri imageContentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // The output stream for writing data to the .jpg file in MediaStore.
                OutputStream ops = null;
                Uri uri = getContentResolver().insert(imageContentUri, values);
                boolean mediaException = false;

                if (uri != null) {
                    try {
                        ops = getContentResolver().openOutputStream(uri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ops);
                        // IS_PENDING is cleared only after the JPEG is written, so other apps do
                        // not see a half-written file.
                        values.put(MediaStore.MediaColumns.IS_PENDING, false);
                        // The file is no longer pending.
                        getContentResolver().update(uri, values, null, null);
                    }
                    catch (FileNotFoundException exe) {
                        if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity",
                                "Exception 1 in menuTakeScreenshot()");
                        mediaException = true;
                    }
                } else {
                    mediaException = true;
                    if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity",
                            "Exception 2 in menuTakeScreenshot()");
                }

                // A null insert URI and a FileNotFoundException both end in the same toast.
                if (mediaException) {   // If our MediaStore method fails, we have a problem.
                    Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                            Toast.LENGTH_SHORT).show();
                }
            } else {  // Up to Android 9 the file is written directly and then added to the MediaStore.
                if (Glob.externalStorageIsPermitted
                        && Glob.externalStorageIsWriteable(Glob.PROGRAM_EXTDIRECTORY)) {
                    File directory = new File(Environment.getExternalStorageDirectory(),
                            Glob.PROGRAM_EXTDIRECTORY);
                    File pictureFile = new File(directory.getAbsolutePath(), screenshotName);

                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(pictureFile));

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis()/1000);
                        values.put(MediaStore.Images.ImageColumns.DATA, pictureFile.getAbsolutePath());
                        this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    } catch (Exception e) {
                        Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                                Toast.LENGTH_SHORT).show();
                        Glob.circuit.writeLog("MainActivity", "Exception in menuTakeScreenshot()");
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                            Toast.LENGTH_SHORT).show();
                    Glob.circuit.writeLog("MainActivity", "Error taking screenshot in menuTakeScreenshot()");
                }
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.Error_in_taking_screenshot),
                    Toast.LENGTH_SHORT).show();
            Glob.circuit.writeLog("MainActivity", "Error taking screenshot in menuTakeScreenshot()");
        }
    }






    public void reallySaveFile(String inputText)
    {
        // ".elst" is always appended, so a name that already ends in ".elst" gets it twice.
        inputText = inputText + ".elst";

        File fpath = new File(Glob.circuitFileDirectory, inputText);
        // Title, file name and directory are updated only when saving succeeds, and the
        // advertisement is shown only in that case.
        if (Glob.circuit.saveFile(fpath, false, false, null)) {  // Successfully saved!
            Glob.circuit.setTitle(inputText);
            Glob.circuit.setFilename(inputText);
            Glob.circuit.setDirectory(Glob.circuitFileDirectory.toString());
            // Drops the 5 characters of ".elst": "amp" becomes "amp.elst" for the file and "amp"
            // for the activity title.
            Glob.circuit.setActivityTitle(inputText.substring(0, inputText.length() - 5));
            Glob.circuit.setCircuitChanged(false);
            showInterstitialAd();    // Show an advertisement after successful saving.
        } else {
            Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.Error_during_saving_circuit_file) + " %s", inputText), Toast.LENGTH_SHORT).show();
        }
    }





}
