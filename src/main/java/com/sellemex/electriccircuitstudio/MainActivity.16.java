package com.sellemex.electriccircuitstudio;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    private LinearLayout elemToolbar;
    private Pos freePosition;
    private FrameLayout mainFrame;
    private RelativeLayout mainLayout;
    private ImageButton playButton;
    private ProgressBar progressBar;
    private String pictureRequestType = "";
    private SharedPreferences mainActivityPrefs;

    
    private boolean elementIsPlacing = false;
    /**
     * Places copies of the loaded elements into the circuit. The free spot is found on a
     * background thread, and all element and view work then runs on the UI thread. Nothing happens
     * when no elements are loaded or when a placement is still running.
     */
    public void findElementPositionForMenu() {
        if (Glob.circuit.getLoadedElements().size() == 0) return;
        if (elementIsPlacing) return;
        if (Glob.plot) stopSimulation();
        if (Glob.paramWindowIsShown) { hideParamWindow(); Glob.paramWindowIsShown = false; }

        Glob.circuit.freeFloatingElementsList();

        Glob.circuit.selectAllElements(false, false); // deselect all first
        // This flag is cleared only at the end of the UI-thread block or in the catch below. Until
        // one of them runs, every later call returns at the check above.
        elementIsPlacing = true; // prevent doing this again while in progress
        
        // if many elements, show progress bar in center of screen
        if (Glob.circuit.getCircuitElements().size() > 50) {
            if (progressBar != null && progressBar.getParent() != null) { mainFrame.removeView(progressBar); progressBar = null; } // just in case
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge); 
            progressBar.setIndeterminate(true);            
            FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(Glob.dp(100.0F), Glob.dp(100.0F));
            par.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(par);
            mainFrame.addView(progressBar); // need to remove later!
            progressBar.setVisibility(View.VISIBLE);
        }
        
        // hide all canvases
        for (Elem el : Glob.circuit.getLoadedElements()) {
            el.hideCanvases(); // hides canvases in Elem
            for (Sub sub : el.getSubelements()) sub.getMainCanvas().setVisibility(View.INVISIBLE);
        }
                
        final Thread t = new Thread(new Runnable() { public void run() {            
            // A one-element array lets the inner Runnable hand it to findFreeSpaceForPaste as an
            // out value and read it afterwards. Only an exact "yes" extends the page size below.
            String[] freeSpaceIsVisibleOutput = {""}; //empty
            
            // The offset puts the first loaded element on the gridded tap point. For example, a
            // tap at (300, 200) with the first element at (20, 40) gives an offset of (280, 160),
            // so that element lands at (300, 200).
            if (Glob.elementsByTapping) { // check exceptional cases
                freePosition = new Pos();
                Pos tapPos = new Pos(); getGriddedMousePos(tapPos);    
                Pos zeroPos = Glob.circuit.firstElementPosition(Glob.circuit.getLoadedElements());
                if (zeroPos != null) { freePosition.x = tapPos.x - zeroPos.x; freePosition.y = tapPos.y - zeroPos.y; } // shift by position of first element
                else freePosition = tapPos;
            }

            else if (Glob.cornerPlacement) { // check exceptional cases
                freePosition = new Pos();
                // The elements go 100 past the corner on each axis, so a corner at (500, 80) gives
                // an offset of (600, 180). With no corner the offset is zero and the loaded
                // positions are kept.
                Pos corner = Glob.circuit.findCornerPosition(Glob.circuit.getLoadedElements());
                if (corner != null) { freePosition.x = corner.x + 100; freePosition.y = corner.y + 100; }
                else { freePosition.x = 0; freePosition.y = 0; }
            }
            
            else {
                // If this returns null, the loop below places each element at its loaded position
                // unchanged.
                freePosition = Glob.circuit.findFreeSpaceForPaste(freeSpaceIsVisibleOutput, "loaded");
            }
            
            try {
                runOnUiThread(new Runnable() { public void run() {                    
                    
                    // get rid of progress bar
                    if (progressBar != null && progressBar.getParent() != null) { mainFrame.removeView(progressBar); progressBar = null; } // just in case                    
                    
                    // One Pos is reused, and its coordinates are overwritten for each element.
                    Pos p = new Pos();
                    for (Elem orig : Glob.circuit.getLoadedElements()) {
                        Elem el = new Elem(MainActivity.this, orig.getName());

                        el.cloneFromElementMenu(orig); // clone settings from the loaded element

                        if (el.getName().toString().equals("Custom element")) el.setCustomLibraryConstant();

                        // Pins are created at the origin, unrotated and unflipped. The element's
                        // own rotation and flip are applied only after it is positioned, listed
                        // and joined to junctions. Keep this order so that orientation is applied
                        // once, at the final position.
                        el.setPosX(0); el.setPosY(0); // temp pos while creating pins, will set later
                        el.setRotation(0); // temporarily, to create pins in right orientation
                        el.setFlip(false); // temporary flip, in case paste was flipped
                        
                        if (el.isWire()) el.setWirePointsFromSub();
                        el.createPins();
                        el.processAndPaintSubelements(null, false, true, true);

                        if (freePosition != null) {
                            // For example, a loaded position of (40, 60) with an offset of (200,
                            // 100) gives (240, 160).
                            p.x = orig.getPosX() + freePosition.x; // shift by the found free position
                            p.y = orig.getPosY() + freePosition.y;
                        }
                        else { p.x = orig.getPosX(); p.y = orig.getPosY(); }
                        el.setPosition(p); // recalculate pin positions with position
                        el.addToCircuitList();
                        
                        el.addPinsToJunctions();
                        
                        el.rotate(orig.getRotation(), false); // rotate to actual rotation
                                                                        
                        // now flip if needed
                        if (orig.getFlip()) el.flip(false);
                        
                        // This runs per element, after its pins are joined, so each crossing check
                        // sees every element placed so far.
                        Glob.circuit.findCrossections(el); // find if element is crossing a wire
                        
                        Glob.circuit.bringJunctionsToFront(); // to bring them above wires
                        
                        // Only a single loaded element is left selected. A multi-element placement
                        // stays deselected, as it was set before the thread started.
                        if (Glob.circuit.getLoadedElements() != null && Glob.circuit.getLoadedElements().size() == 1) {
                            el.selectElement(true, true);
                            Glob.circuit.setSelectionVariable(); Glob.circuit.setEyeIcon(); Glob.circuit.setPropertiesIcon(); // to update hints
                        }
                    }
                    // The node update, the undo state and the changed flag run once after all
                    // elements are placed, not once per element.
                    Glob.circuit.programAfterPossibleNodesChange();
                    Glob.circuit.undoSavestate();
                    Glob.circuit.setCircuitChanged(true);
                    Glob.checkProgram("Menu Paste");
                    
                    // check if need to extend page size
                    if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 && freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSizeForPaste(true, true);
                    else Glob.circuit.updatePageSizeForPaste(false, false);
                                        
                    elementIsPlacing = false;
                }});
            } catch (Exception e) { elementIsPlacing = false; if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception 1 in findElementPositionForMenu()"); }
        }}); t.start();
    }


    // after showing or hiding elem or sim bar, must update canvases and refresh
    public void showElemBar() {
        // GONE releases the bar's layout space, so canvas sizes must be recomputed.
        elemToolbar.setVisibility(View.VISIBLE);
        Glob.circuit.updateCanvasSizes();
        mainLayout.invalidate();
     }
    
    public void hideElemBar() {
        elemToolbar.setVisibility(View.GONE);
        Glob.circuit.updateCanvasSizes();
        mainLayout.invalidate();
    }
    
    /**
     * Wire creation starts only from the idle page, and it always begins at CREATE_START.
     */
    public void menuCreateWire() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.setState(Circuit.PageState.PAGE_WIRE);
        Glob.createState = Glob.CreateState.CREATE_START;
    }

    public void menuSelect() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.setState(Circuit.PageState.PAGE_SELECTION);
        Glob.createState = Glob.CreateState.CREATE_START;
    }
    
    public void menuSelectAll() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.selectAllElements(true, false);
        hideParamWindow();
    }
    
    public void menuAbout() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }    

    //
    // Props and Settings    
    //

    public void menuProperties() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, PropertiesActivity.class);
        startActivity(intent);
    }    

    public void menuTools() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, ToolsActivity.class);
        startActivity(intent);
    }
 
    public void menuAppSettings() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(this, AppSettingsActivity.class);
        startActivity(intent);
    }
    
    public void menuExport() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        menuExportPermissions();
    }
    
    /**
     * The permission depends on the API level: none before M, READ_MEDIA_IMAGES from 33,
     * READ_EXTERNAL_STORAGE from 29, and WRITE_EXTERNAL_STORAGE otherwise. Export starts here only
     * when the permission is already granted. Otherwise only the request with code 910 is made.
     */
    public void menuExportPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // before Marshmallow no runtime permission
            Glob.externalStorageIsPermitted = true;
            Intent intent = new Intent(MainActivity.this, ExportActivity.class);
            startActivityForResult(intent, 14);
        }
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission is named by a string literal, not a Manifest constant.
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_MEDIA_IMAGES"}, 910);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, ExportActivity.class);
                startActivityForResult(intent, 14);
            }
        }            
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 910);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, ExportActivity.class);
                startActivityForResult(intent, 14);
            }
        }            

        else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 910);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, ExportActivity.class);
                startActivityForResult(intent, 14);
            }
        }  
    }    
    
    public void menuGraphElements() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Glob.circuit.graphElements();
    }
    
    public void showImageDialog(int requestCode) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        // permissions first
        showImageDialogPermissions(requestCode);       
    }
    
    /**
     * The same requestCode is used for the permission request and for the image activity result.
     */
    public void showImageDialogPermissions(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // before Marshmallow no runtime permission
            Glob.externalStorageIsPermitted = true;
            Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
            startActivityForResult(intent, requestCode);
        }
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_MEDIA_IMAGES"}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }            
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }            

        else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, InsertImageActivity.class);
                startActivityForResult(intent, requestCode);
            }
        }  
    }
    
    
    /**
     * The intent is built before the selection check. With nothing selected, no activity starts.
     * Only the first selected element decides the type, and any name starting with "Custom" counts
     * as Custom.
     */
    public void showModelDialog(int requestCode, String model) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent intent = new Intent(MainActivity.this, InsertModelActivity.class);
        intent.putExtra("TYPE", model);
        if (Glob.circuit.getSelectedElements() == null || Glob.circuit.getSelectedElements().size() == 0) return;
        Elem el = (Elem) Glob.circuit.getSelectedElements().get(0);
        if (el != null && el.getName().startsWith("Custom")) intent.putExtra("ELEMTYPE", "Custom");
        else intent.putExtra("ELEMTYPE", "Native");
        startActivityForResult(intent, requestCode); 
    }
    
    public void showCustomDialog(int requestCode, String model) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        // Code 11 is the picture path, which needs storage permission first.
        if (requestCode == 11) { showCustomDialogPermissions(requestCode, model); return; }
        
        Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
        intent.putExtra("TYPE", model);
        // Codes 9, 10, 15 and 16 map to named requests. Every other code falls through to
        // "Picture".
        if (requestCode == 9) intent.putExtra("REQUESTCODE", "Symbol");
        else if (requestCode == 10) intent.putExtra("REQUESTCODE", "Subcircuit");
        else if (requestCode == 15) intent.putExtra("REQUESTCODE", "CustomSymbol");
        else if (requestCode == 16) intent.putExtra("REQUESTCODE", "Parameters");
        else intent.putExtra("REQUESTCODE", "Picture");
        startActivityForResult(intent, requestCode);
    }

    public void showCustomDialogPermissions(int requestCode, String model) {
        // The model is kept in a field, since the permission request carries only the request
        // code.
        pictureRequestType = model;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // before Marshmallow no runtime permission
            Glob.externalStorageIsPermitted = true;
            Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
            intent.putExtra("TYPE", model);
            intent.putExtra("REQUESTCODE", "Picture");
            startActivityForResult(intent, requestCode);
        }

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_MEDIA_IMAGES"}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                intent.putExtra("TYPE", model);
                intent.putExtra("REQUESTCODE", "Picture");
                startActivityForResult(intent, requestCode);
            }
        }            
        
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                intent.putExtra("TYPE", model);
                intent.putExtra("REQUESTCODE", "Picture");
                startActivityForResult(intent, requestCode);
            }
        }            

        else {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            else {
                Glob.externalStorageIsPermitted = true;
                Intent intent = new Intent(MainActivity.this, SetCustomActivity.class);
                intent.putExtra("TYPE", model);
                intent.putExtra("REQUESTCODE", "Picture");
                startActivityForResult(intent, requestCode);
            }
        }  
    }

    
    public void showAdvancedObjectDialog() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent i = new Intent(MainActivity.this, AdvancedObjectActivity.class);
        startActivityForResult(i, 13); 
    }
    
    public void menuWebComponents() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent i = new Intent(MainActivity.this, WebComponentsActivity.class);
        startActivityForResult(i, 12); 
    }

    public void menuWebDatabase() {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        Intent i = new Intent(MainActivity.this, WebDatabaseActivity.class);
        startActivityForResult(i, 8); 
    }
    
    //
    // Simulation
    //
    
    public boolean checkForGround() {
        // This matches the exact name "Gnd" only.
        boolean grd = false;
        for (Elem el : Glob.circuit.getCircuitElements()) if (el.getName().equals("Gnd")) { grd = true; break; }
        return grd;
    }

    public void menuSimulation(View v) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        // Only Book mode refuses to run without a ground.
        if (Glob.mode.equals("Book") && !checkForGround()) { // no ground
            Toast.makeText(MainActivity.this, getResources().getString(R.string.Nothing_to_simulate), Toast.LENGTH_SHORT).show();
        }
        else {
            // Continuous plotting toggles pause or offers resume when resume mode is on, and
            // otherwise runs directly. Continuous alone shows the run menu, plot alone runs once,
            // and neither shows the run menu.
            if (Glob.continuous && Glob.plot) {
                if (Glob.resumeMode) {
                    if (!Glob.plotPauseForResume) {
                        // While paused the button shows the misc icon, using the black variant for
                        // the Dark theme. A missing theme setting counts as Light.
                        Glob.plotPauseForResume = true; //pause
                        if (mainActivityPrefs.getString("App theme", "Light").equals("Dark")) playButton.setImageResource(R.drawable.ic_elem_misc_black);
                        else playButton.setImageResource(R.drawable.ic_elem_misc);
                    }
                    else showResumeMenu(v); //ask to resume
                } else menuRun();
            } else if (Glob.continuous) showSimulationMenu(v); // Run, Run/Show All
            else if (Glob.plot) menuRunOnce();
            else showSimulationMenu(v); // Run, Run/Show All
        }
    }

    public void showSimulationMenu(View v) { 
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
        popupMenu.getMenu().add(getResources().getString(R.string.Run));
        popupMenu.getMenu().add(getResources().getString(R.string.Run_and_Show_All));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {                
                String title = (String) item.getTitle();
                // Any title other than Run means Run and Show All.
                if (title.equals(getResources().getString(R.string.Run))) { menuRun(); }
                else { menuRunOnce(); }
                return true;
            }
        });
        popupMenu.show();
    }

    public void showResumeMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
        popupMenu.getMenu().add(getResources().getString(R.string.Run));
        popupMenu.getMenu().add(getResources().getString(R.string.Stop));
        popupMenu.getMenu().add(getResources().getString(R.string.Run_and_Show_All));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                final String title = (String)item.getTitle();
                if (title.equals(getResources().getString(R.string.Run))) {
                    // Clearing the pause flag resumes plotting, and the button goes back to the
                    // pause icon.
                    Glob.plotPauseForResume = false;
                    if (mainActivityPrefs.getString("App theme", "Light").equals("Dark")) playButton.setImageResource(R.drawable.ic_media_pause_black);
                    else playButton.setImageResource(R.drawable.ic_media_pause);                    
                }
                else if (title.equals(getResources().getString(R.string.Stop))) stopSimulation();
                else { stopSimulation(); menuRunOnce(); }
                return true;
            }
        });

        popupMenu.show();
        
    }


    public void menuEditSubelement(View v) {
        if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return;
        
        // A press while either window is open only closes it. The edit dialog needs another press.
        if (Glob.paramWindowIsShown || Glob.speedWindowIsShown) { // hide one or the other
            if (Glob.paramWindowIsShown) { hideParamWindow(); Glob.paramWindowIsShown = false; }
            if (Glob.speedWindowIsShown) { hideSpeedWindow(); Glob.speedWindowIsShown = false; }
        }
        else {
            if (Glob.circuit.getSelectedSubelement() != null) {
                SubEditDialog editParameters = new SubEditDialog();
                editParameters.show(getSupportFragmentManager(), "Label properties"); //subelements
            }
            else {
                // With zero or several elements selected, the speed window is shown instead.
                if (Glob.circuit.getSelectedElements().size() == 1) showElementParametersMenu((Elem) Glob.circuit.getSelectedElements().get(0), v);
                else { showSpeedWindow(); Glob.speedWindowIsShown = true; }
            }
        }
    }
}
