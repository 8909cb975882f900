package com.sellemex.electriccircuitstudio;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    private FrameLayout mainFrame;
    private RelativeLayout mainLayout;

    private ProgressBar progressBar;
    private PopupWindow infoBar;
    private TextView infoBarText;
    private ImageButton infoBarButton;

    private Pos freePosition;

    private boolean elementIsPlacing; // allow only one element to place at the same time


    public void showICMenu(final View v) {
        final PopupMenu ICMenu = new PopupMenu(this, v);
        // the display title is localized and the condensed title holds the library key. The
        // listener matches on the display title, so any suffix such as " 2" must be identical in
        // both places.
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_2_pin)).setTitleCondensed("Custom 2-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_2_pin) + " 2").setTitleCondensed("Custom 2-pin 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_2_pin) + " 3").setTitleCondensed("Custom 2-pin 3");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_diagonal)).setTitleCondensed("Custom diagonal");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_3_pin)).setTitleCondensed("Custom 3-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_4_pin)).setTitleCondensed("Custom 4-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_4_pin) + " 2").setTitleCondensed("Custom 4-pin 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_4_pin) + " 3").setTitleCondensed("Custom 4-pin 3");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_5_pin)).setTitleCondensed("Custom 5-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_5_pin) + " 2").setTitleCondensed("Custom 5-pin 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_6_pin)).setTitleCondensed("Custom 6-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_8_pin)).setTitleCondensed("Custom 8-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_10_pin)).setTitleCondensed("Custom 10-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_12_pin)).setTitleCondensed("Custom 12-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_14_pin)).setTitleCondensed("Custom 14-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_16_pin)).setTitleCondensed("Custom 16-pin");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_opamp_1)).setTitleCondensed("Custom opamp 1");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_opamp_2)).setTitleCondensed("Custom opamp 2");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_opamp_3)).setTitleCondensed("Custom opamp 3");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_regulator)).setTitleCondensed("Custom regulator");
        ICMenu.getMenu().add(getResources().getString(R.string.Custom_element)).setTitleCondensed("Custom element");
        ICMenu.getMenu().add(getResources().getString(R.string.Web_Components)).setTitleCondensed("Web Components");

        ICMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                // every title is added as a String above, so the cast holds for items of this
                // menu.
                String title = (String) item.getTitle();
                // in tapping mode nothing is created here; the library key from the condensed
                // title is stored in Glob.elementToPlace and the info bar shows the name. Web
                // Components is excluded so it still opens its own menu.
                if (Glob.elementsByTapping &&
                        !title.equals(getResources().getString(R.string.Web_Components)) &&
                        infoBar != null && infoBarText != null && infoBarButton != null &&
                        item.getTitleCondensed() != null) {
                    Glob.elementToPlace = item.getTitleCondensed().toString();
                    String elemName = elemTranslateName(item.getTitleCondensed().toString());
                    infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    infoBarText.setText(elemName);
                    showInfoBarButton();
                    // the info bar is shown only if hidden, so picking another element just
                    // updates its text.
                    if (!infoBar.isShowing()) infoBar.showAtLocation(mainLayout, Gravity.BOTTOM,0,0);

                    return true;
                }

                // the first matching branch wins, so two resource strings with the same text would
                // both create the first element.
                if (title.equals(getResources().getString(R.string.Custom_2_pin))) newCircuitElement("Custom 2-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_2_pin) + " 2")) newCircuitElement("Custom 2-pin 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_2_pin) + " 3")) newCircuitElement("Custom 2-pin 3", true);
                else if (title.equals(getResources().getString(R.string.Custom_diagonal))) newCircuitElement("Custom diagonal", true);
                else if (title.equals(getResources().getString(R.string.Custom_3_pin))) newCircuitElement("Custom 3-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_4_pin))) newCircuitElement("Custom 4-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_4_pin) + " 2")) newCircuitElement("Custom 4-pin 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_4_pin) + " 3")) newCircuitElement("Custom 4-pin 3", true);
                else if (title.equals(getResources().getString(R.string.Custom_5_pin))) newCircuitElement("Custom 5-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_5_pin) + " 2")) newCircuitElement("Custom 5-pin 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_6_pin))) newCircuitElement("Custom 6-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_8_pin))) newCircuitElement("Custom 8-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_10_pin))) newCircuitElement("Custom 10-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_12_pin))) newCircuitElement("Custom 12-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_14_pin))) newCircuitElement("Custom 14-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_16_pin))) newCircuitElement("Custom 16-pin", true);
                else if (title.equals(getResources().getString(R.string.Custom_opamp_1))) newCircuitElement("Custom opamp 1", true);
                else if (title.equals(getResources().getString(R.string.Custom_opamp_2))) newCircuitElement("Custom opamp 2", true);
                else if (title.equals(getResources().getString(R.string.Custom_opamp_3))) newCircuitElement("Custom opamp 3", true);
                else if (title.equals(getResources().getString(R.string.Custom_regulator))) newCircuitElement("Custom regulator", true);
                else if (title.equals(getResources().getString(R.string.Custom_element))) newCircuitElement("Custom element", true);
                else if (title.equals(getResources().getString(R.string.Web_Components))) menuWebComponents();
                return true;
            }
        });
        ICMenu.show();
    }


    // creates a new circuit element from the library and places it into the circuit
    public Elem newCircuitElement(String elemNameInput, boolean saveCircuit) {

        // while an asynchronous placement is running, a second request is rejected with null;
        // corner placement and placing by tapping skip this guard.
        if (!Glob.cornerPlacement && !Glob.elementsByTapping && elementIsPlacing) return null;

        Pos pos = new Pos();
        Pos labelAbsPos1 = new Pos();
        Pos labelAbsPos2 = new Pos();

        // a running plot is stopped before the circuit changes.
        if (Glob.plot) stopSimulation();
        if (Glob.paramWindowIsShown) {
            hideParamWindow();
            Glob.paramWindowIsShown = false;
        }

        if (elemNameInput == null)  return null;


        // unselect all elements
        Glob.circuit.selectAllElements(false, false);

        // a name missing from the library gives null, and nothing has been created by that point.
        LibraryElement libraryElement = Glob.libraryElements.get(elemNameInput);
        if (libraryElement == null) return null;

        // create new element and its pins
        Elem elem = new Elem(this, elemNameInput);
        elem.newElementFromLibraryTemplate(libraryElement, false);

        // every "Custom…" template except "Custom element" gets setUserOrigin.
        if (elem.getName().startsWith("Custom")) {
            if (!elem.getName().equals("Custom element")) elem.setUserOrigin();
        }

        // set element position
        elem.setPosX(0);
        elem.setPosY(0);

        elem.createPins();
        elem.processAndPaintSubelements(null, false, true, true);


        // calculate the start position of the new element inside the visible scene, rounded to the grid of 100
        elem.getBounds(labelAbsPos1, labelAbsPos2, 1, false);
        float labelBoundLeft = labelAbsPos1.x;
        float labelBoundTop = labelAbsPos1.y;

        elem.getAllLabelsAbsBounds(labelAbsPos1, labelAbsPos2);
        // take the leftmost and topmost of the element bounds and all label bounds, so labels also
        // end up inside the visible scene.
        float labelMinX = (labelAbsPos1.x < labelBoundLeft) ? labelAbsPos1.x : labelBoundLeft;
        float labelMinY = (labelAbsPos1.y < labelBoundTop) ? labelAbsPos1.y : labelBoundTop;

        // Example: mShiftX = -250 and mScaleFactor = 2 give ceil(125) = 125. With labelMinX = -30
        // that is 125 + 30 + 50 = 205, and 205 / 100 = 2.05 rounds up to 3, so pos.x = 300. Only
        // absolute values are used, so a shift of +250 gives the same result.
        pos.x = (int) (100. * Math.ceil((Math.ceil(Math.abs(Glob.mShiftX) / Glob.mScaleFactor)+
                Math.abs(labelMinX) + 50.) / 100.));
        pos.y = (int) (100. * Math.ceil((Math.ceil(Math.abs(Glob.mShiftY) / Glob.mScaleFactor)+
                Math.abs(labelMinY) + 50.) / 100.));

        // in tapping mode the computed scene position is replaced by the gridded tap position.
        if (Glob.elementsByTapping) getGriddedMousePos(pos);

        else if (!Glob.cornerPlacement && !elem.getName().equals("Picture")) {
            // an empty circuit has nothing to overlap, so the element is placed at once at the
            // computed position.
            if (Glob.circuit.getCircuitElements() == null || Glob.circuit.getCircuitElements().size() == 0) {
                Glob.circuit.selectAllElements(false, false);
                elem.selectElement(true, true);
                Glob.circuit.setSelectionVariable();
                Glob.circuit.setEyeIcon();
                Glob.circuit.setPropertiesIcon();
            } else { // if the circuit has elements, look for a free space for the new element
                // the element stays hidden and outside the circuit list until the UI-thread part
                // of findElementPosition places it; the caller gets the element back before that
                // happens.
                elem.getMainCanvas().setVisibility(View.INVISIBLE);
                for (Sub subelem : elem.getSubelements()) {
                    subelem.getMainCanvas().setVisibility(View.INVISIBLE);
                }
                // the element is hidden until findElementPosition has placed it
                findElementPosition(elem, pos, saveCircuit);
                // the steps below (adding to the list, junctions, undo) run later inside
                // findElementPosition, so returning here keeps them from running twice.
                return elem;
            }
        }

        elem.selectElement(true, true);
        Glob.circuit.setSelectionVariable();
        Glob.circuit.setEyeIcon();
        Glob.circuit.setPropertiesIcon();
        elem.setPosition(pos);

        elem.addToCircuitList();
        // add new pins to junctions
        elem.addPinsToJunctions();
        Glob.circuit.findCrossections(elem);

        Glob.circuit.programAfterPossibleNodesChange();

        Glob.circuit.bringJunctionsToFront();
        // the page size is left unchanged for corner placement, pictures and tapping mode.
        if (!Glob.cornerPlacement && !elem.getName().equals("Picture") && !Glob.elementsByTapping) Glob.circuit.updatePageSize(false, false);
        if (saveCircuit) {
            Glob.circuit.undoSavestate();
            Glob.circuit.setCircuitChanged(true);
        }

        return elem;
    }


    // set the new circuit element to the first free space - without overlap with any other element
    public void findElementPosition(final Elem elem, final Pos position, final boolean saveCircuit) {

        // this is cleared only by the UI-thread runnable or the catch below; while it is set,
        // newCircuitElement rejects new elements in the default placement mode.
        elementIsPlacing = true;

        // the progress bar is shown only for circuits with more than 50 elements. Any bar still
        // attached is removed first, so at most one is in the frame.
        if (Glob.circuit.getCircuitElements().size() > 50) {
            // Create a new ProgressBar
            if (progressBar != null && progressBar.getParent() != null) {
                mainFrame.removeView(progressBar);
                progressBar = null;
            }
            progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            // Set layout parameters (width, height, gravity)
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    Glob.dp(100), Glob.dp(100)
            );
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
            mainFrame.addView(progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // a one-element array works as an out parameter that the inner runnable can read.
                // It starts as "" so the equals("yes") checks never meet null.
                String[] freeSpaceIsVisibleOutput = new String[1];
                freeSpaceIsVisibleOutput[0] = "";
                // the search runs off the UI thread. The result goes through the shared field
                // freePosition and is only read inside runOnUiThread.
                freePosition = Glob.circuit.findFreeSpace(elem, freeSpaceIsVisibleOutput);

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null && progressBar.getParent() != null) {
                                mainFrame.removeView(progressBar);
                                progressBar = null;
                            }
                            // when no free space is found, the position computed by the caller is
                            // kept.
                            if (freePosition != null) {
                                position.x = freePosition.x; // new position
                                position.y = freePosition.y;
                            }
                            // unselect all elements
                            Glob.circuit.selectAllElements(false, false);
                            elem.selectElement(true, true);
                            Glob.circuit.setSelectionVariable();
                            Glob.circuit.setEyeIcon();
                            Glob.circuit.setPropertiesIcon();

                            elem.setPosition(position);
                            elem.getMainCanvas().setVisibility(View.VISIBLE);
                            for (Sub subelem : elem.getSubelements()) {
                                subelem.getMainCanvas().setVisibility(View.VISIBLE);
                            }
                            // pictures get their rotation and flip reset and are not added to the
                            // circuit list or junctions. Undo is saved only in "Normal" mode,
                            // whatever saveCircuit says.
                            if (elem.getName().equals("Picture")) {
                                elem.setRotation(0);  // reset rotation for pictures
                                elem.setFlip(false);
                                elem.processAndPaintSubelements(null, false, false,false);

                                Glob.circuit.getMainCanvas().invalidate();

                                if (Glob.mode.equals("Normal")) {
                                    Glob.circuit.undoSavestate();
                                    Glob.circuit.setCircuitChanged(true);
                                }

                                // "yes" from the search selects updatePageSize(true, true); any
                                // other value selects (false, false).
                                if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 &&
                                        freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSize(true, true);
                                else Glob.circuit.updatePageSize(false, false);
                            } else {
                                elem.addToCircuitList();
                                // add new pins to junctions
                                elem.addPinsToJunctions();
                                Glob.circuit.findCrossections(elem);
                                Glob.circuit.programAfterPossibleNodesChange();
                                Glob.circuit.bringJunctionsToFront();
                                if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 &&
                                        freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSize(true, true);
                                else Glob.circuit.updatePageSize(false, false);

                                if (saveCircuit) {
                                    Glob.circuit.undoSavestate();
                                    Glob.circuit.setCircuitChanged(true);
                                }
                            }
                            // placement is complete, so the next element may be placed.
                            elementIsPlacing = false;
                        }
                    });
                } catch (Exception e) {
                    elementIsPlacing = false;
                    if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception 1 in findElementPosition()");
                }
            }
        });
        thread.start();

    }


    // find position for paste from Clipboard
    public void findElementPositionForPaste() {

        elementIsPlacing = true;


        if (Glob.circuit.getCircuitElements().size() > 50) {
            // Create a new ProgressBar
            if (progressBar != null && progressBar.getParent() != null) {
                mainFrame.removeView(progressBar);
                progressBar = null;
            }
            progressBar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);
            // Set layout parameters (width, height, gravity)
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Glob.dp(100), Glob.dp(100));
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
            mainFrame.addView(progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        // the clipboard elements stay hidden while the free space is being searched.
        for (Elem elem : Glob.circuit.getClipboard()) {
            elem.hideCanvases();
            for (Sub subelem : elem.getSubelements()) {
                subelem.getMainCanvas().setVisibility(View.INVISIBLE);
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] freeSpaceIsVisibleOutput = new String[1];
                freeSpaceIsVisibleOutput[0] = "";
                // calculate the free space position for the clipboard elements
                freePosition = Glob.circuit.findFreeSpaceForPaste(freeSpaceIsVisibleOutput, "clipboard");

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null && progressBar.getParent() != null) {
                                mainFrame.removeView(progressBar);
                                progressBar = null;
                            }
                            Pos newPos = new Pos();

                            for (Elem tempElement : Glob.circuit.getClipboard()) {
                                // a new element is built for each clipboard entry, and the entry
                                // is only read from. This lets the same clipboard be pasted again.
                                Elem elem = new Elem(MainActivity.this, tempElement.getName());
                                elem.cloneFromElement(tempElement, false, false, false);
                                if (elem.getName().toString().equals("Custom element")) elem.setCustomLibraryConstant();
                                elem.setPosX(0);
                                elem.setPosY(0);

                                // pins are created and joined to junctions in the base
                                // orientation. The clipboard rotation and flip are applied after
                                // addPinsToJunctions.
                                elem.setRotation(0);  // original rotation and flip of clipboard will set later
                                elem.setFlip(false);
                                if (elem.isWire()) elem.setWirePointsFromSub();
                                elem.createPins();
                                elem.processAndPaintSubelements(null, false,true,true);

                                // freePosition is an offset added to every element, so the pasted
                                // group keeps its layout. Example: an element at (200, 100) with
                                // freePosition (1000, 400) lands at (1200, 500).
                                if (freePosition != null) { // original position plus new free space position
                                    newPos.x = tempElement.getPosX() + freePosition.x;
                                    newPos.y = tempElement.getPosY() + freePosition.y;
                                } else {
                                    // otherwise keep the original position
                                    newPos.x = tempElement.getPosX();
                                    newPos.y = tempElement.getPosY();
                                }
                                elem.setPosition(newPos);
                                elem.addToCircuitList();
                                // add new pins to junctions
                                elem.addPinsToJunctions();
                                elem.rotate(tempElement.getRotation(),false);
                                if (tempElement.getFlip()) elem.flip(false);
                                Glob.circuit.findCrossections(elem);
                                Glob.circuit.bringJunctionsToFront();

                                // only a single pasted element becomes selected; a group is left
                                // unselected.
                                if (Glob.circuit.getClipboard() != null && Glob.circuit.getClipboard().size() == 1) {
                                    elem.selectElement(true, true);
                                    Glob.circuit.setSelectionVariable();
                                    Glob.circuit.setEyeIcon();
                                    Glob.circuit.setPropertiesIcon();
                                }
                            }
                            // the nodes are recomputed once after all elements are added. A paste
                            // always saves an undo state.
                            Glob.circuit.programAfterPossibleNodesChange();
                            Glob.circuit.undoSavestate();
                            Glob.circuit.setCircuitChanged(true);

                            Glob.checkProgram("Menu Paste");

                            // same rule as for one element, but the paste variant of the page size
                            // update is used.
                            if (freeSpaceIsVisibleOutput != null && freeSpaceIsVisibleOutput.length == 1 &&
                                    freeSpaceIsVisibleOutput[0].equals("yes")) Glob.circuit.updatePageSizeForPaste(true, true);
                            else Glob.circuit.updatePageSizeForPaste(false, false);


                            elementIsPlacing = false;
                        }
                    });
                } catch (Exception e) {
                    // if posting to the UI thread fails, the flag is reset so later placements are
                    // not blocked.
                    elementIsPlacing = false;
                    if (Glob.circuit != null) Glob.circuit.writeLog("MainActivity", "Exception 1 in findElementPositionForPaste()");
                }
            }
        });
        thread.start();

    }


}
