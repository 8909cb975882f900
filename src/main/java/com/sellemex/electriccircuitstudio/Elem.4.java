package com.sellemex.electriccircuitstudio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Elem {

	// Pins of the element and their absolute positions
	private Pin[] pinArray;
	private int pinCount;
	private int[] pinPosX;
	private int[] pinPosY;

	private MainActivity context;

	// Parameters
	private List<Sub> subelements;

	// End points of a dragged wire
	private Pos draggedPoint;
	private Pos nondraggedPoint;

	// Element's name (type description)
	private StringBuffer name;

	// Selection variables //
	private boolean selected;
	private boolean revertSelection;
	private boolean rectSelectVisibility;

	// Touch positions
	private Pos mousePos;
	private Pos currentPos;
	private Pos lastPos;
	private Pos currentGriddedPos;
	private Pos lastGriddedPos;

	private boolean temporaryDisplayLabels;

	// Advanced text element's WebView
	private WebView advancedText;
	// Bitmap of a picture or custom element
	private Bitmap pictureBitmap;
	// Advanced text element's internal canvas, including the WebView
	private RelativeLayout mainCanvasWebView;
	private View mainCanvas;
	private View mainCanvas2;
	private View mainCanvas3;


	/*****************************************************************************************/
	/**
	 * Selects or deselects the element.
	 * - true adds the element to the list of selected elements.
	 * - false removes the element from the list of selected elements.
	 * showLabels decides whether the editable labels are shown or set back to their own visibility settings.
	 */
	public void selectElement(boolean select, boolean showLabels) {

		if (!select) {

			// Deselects the element and removes it from the selection set.
			selected = false;
			Glob.circuit.getSelectedElements().remove(this);

			// Deselects symbol.
			rectSelectVisibility = false;

		} else {

			// Selects the element by adding it to the selection set (if not there yet).
			selected = true;
			// Inserted at the front only if absent, so the list has no duplicates and the newest
			// selection comes first.
			if (!Glob.circuit.getSelectedElements().contains(this)) Glob.circuit.getSelectedElements().add(0, this);

			// Selects symbol.
			rectSelectVisibility = true;

			// Selecting a textbox also selects its labels; the last one becomes the circuit's
			// selected subelement.
			if (name.toString().equals("Textbox")) {
				// Selects all labels of the textbox
				for (Sub current : subelements) if (current.isLabel()) {
					current.setRectSelectVisibility(true);
					current.setSelected(true);
					Glob.circuit.setSelectedSubelement(current);
				}
			}

		}

		if (!showLabels) {

			// Editable labels get back their own visibility settings
			for (Sub current : subelements) {

				if (current.isLabel() && current.getEditable().toString().equals("yes")) {

					// Visibility is first cleared and then rebuilt from the flags. Later rules
					// override earlier ones, and the measurement rule below wins over all of them.
					current.setTextItemVisibility(false);
					current.setRectFrameVisibility(false);

					if (current.getShowText() != null && current.getShowText().toString().equals("yes")) {
						current.setTextItemVisibility(true);
					}

					if (name.toString().equals("Textbox")) {
						// Always visible.
						current.setTextItemVisibility(true);
					}

					if (current.getShowGraph() != null && current.getShowGraph().toString().equals("yes")) {
						current.setTextItemVisibility(true);
						current.setRectFrameVisibility(true);
					}

					if (current.getShowPlot() != null && current.getShowPlot().toString().equals("yes")) {
						// A plot label shows its text and frame only when its indicator is
						// explicitly "no".
						if (current.getShowIndicator() != null && current.getShowIndicator().toString().equals("no")) {
							current.setTextItemVisibility(true);
							current.setRectFrameVisibility(true);
						}
					}

					// A selected label loses its selection, and the circuit's selected subelement
					// is cleared.
					if (current.getSelected()) {
						current.setRectSelectVisibility(false);
						current.setSelected(false);
						Glob.circuit.setSelectedSubelement(null);
					}

					// These labels of the measurement elements stay hidden
					if (name.toString().equals("Ohmmeter") && (current.getName().toString().equals("pin-1-ohmmeter-I") || current.getName().toString().equals("pin-1-2-ohmmeter-Vdiff"))) {
						current.setTextItemVisibility(false);
						current.setRectFrameVisibility(false);
					} else if (name.toString().equals("Voltmeter") && current.getName().toString().equals("pin-1-2-voltmeter-Vdiff")) {
						current.setTextItemVisibility(false);
						current.setRectFrameVisibility(false);
					} else if (name.toString().equals("Ammeter") && current.getName().toString().equals("pin-1-ammeter-I")) {
						current.setTextItemVisibility(false);
						current.setRectFrameVisibility(false);
					}

					current.getMainCanvas().invalidate();
				}
			}

		} else {

			// Shows the editable labels
			for (Sub current : subelements) {
				if (current.isLabel() && current.getEditable().toString().equals("yes")) {

					// Non-measuring labels are always shown. Measuring labels are shown when the
					// global switches allow it or when any of their show flags is "yes".
					if (
							!current.isMeasuring() ||
									(!Glob.disableNonactiveLabels && (!Glob.disableLabelsInRestricted || Glob.mode.equals("Normal"))) ||
									(current.getShowText() != null && current.getShowText().toString().equals("yes")) ||
									(current.getShowIndicator() != null && current.getShowIndicator().toString().equals("yes")) ||
									(current.getShowGraph() != null && current.getShowGraph().toString().equals("yes")) ||
									(current.getShowPlot() != null && current.getShowPlot().toString().equals("yes"))
					) {

						current.setTextItemVisibility(true);
						current.setRectFrameVisibility(true);

						// These labels of the measurement elements stay hidden
						if (name.toString().equals("Ohmmeter") && (current.getName().toString().equals("pin-1-ohmmeter-I") || current.getName().toString().equals("pin-1-2-ohmmeter-Vdiff"))) {
							current.setTextItemVisibility(false);
							current.setRectFrameVisibility(false);
						} else if (name.toString().equals("Voltmeter") && current.getName().toString().equals("pin-1-2-voltmeter-Vdiff")) {
							current.setTextItemVisibility(false);
							current.setRectFrameVisibility(false);
						} else if (name.toString().equals("Ammeter") && current.getName().toString().equals("pin-1-ammeter-I")) {
							current.setTextItemVisibility(false);
							current.setRectFrameVisibility(false);
						}

						current.getMainCanvas().invalidate();
					}
				}

				// Temporarily displayed labels are shown regardless of their settings
				if (temporaryDisplayLabels) {
					current.setTextItemVisibility(true);
					current.setRectFrameVisibility(true);
					current.getMainCanvas().invalidate();
				}
			}
		}


		/* **************************************************
		 Canvas visual elements                              *
		 ************************************************** */

		if (!getName().equals("Advanced text")) {
			// The advanced text element is drawn by its WebView layout rather than by mainCanvas.
			if (mainCanvas != null) mainCanvas.invalidate();
		} else {
			if (mainCanvasWebView != null) mainCanvasWebView.invalidate();
		}

		// Wires draw on two additional canvases, which need redrawing as well.
		if (isWire()) if (mainCanvas2 != null && mainCanvas3 != null) {
			mainCanvas2.invalidate();
			mainCanvas3.invalidate();
		}

		circuitMainCanvasInvalidate();

	}

	/*****************************************************************************************/
	/**
	 * Adds this element's pins to the junctions at the pins' absolute positions, creating missing junctions.
	 * - Absolute pin positions must be set before this is called.
	 */
	public void addPinsToJunctions() {

		Pos posKey = new Pos();
		Junction newJunction;
		Junction connectedJunction;

		for (int i = 0; i < pinCount; i++) {

			// Gets pin's current absolute position
			posKey.x = pinPosX[i];
			posKey.y = pinPosY[i];

			// Gets the junction at this pin's position (if any).
			connectedJunction = Glob.circuit.getJunctions().get(posKey);

			// Creates a new junction if there was none
			if (connectedJunction == null) {
				newJunction = new Junction(context, posKey);
				connectedJunction = newJunction;
				Glob.circuit.getJunctions().put(connectedJunction.getKey(), connectedJunction);
			}

			// Adds pin to junction's list of pins and increments counter
			if (connectedJunction.getPinList().indexOf(pinArray[i]) == -1) {
				connectedJunction.getPinList().add(0, pinArray[i]);
				connectedJunction.setPinCount(connectedJunction.getPinCount() + 1);
			}

			// Draws a dot if 3 or more pins are connected to the junction
			if (connectedJunction.getPinCount() > 2) {
				connectedJunction.setHasDot(true);
				connectedJunction.getMainCanvas().invalidate();
			}

		}

	}

	/*****************************************************************************************/

	/**
	 * Removes this element's pins from their junctions. A junction left without pins is removed from the list of junctions and from the main canvas.
	 * - Absolute pin positions must still be the old ones when this is called, otherwise the junctions are not found.
	 */
	public boolean removePinsFromJunctions() {

		Pos posKey = new Pos();
		Junction connectedJunction;

		for (int i = 0; i < pinCount; i++) {

			// Gets pin's current absolute position
			posKey.x = pinPosX[i];
			posKey.y = pinPosY[i];

			// Gets the junction at this pin's position (if any).
			connectedJunction = Glob.circuit.getJunctions().get(posKey);

			// Returns at the first pin without a junction. Pins before it have already been
			// removed and pins after it are untouched.
			if (connectedJunction == null) {
				Glob.circuit.writeLog("Elem", "Pin is not in Glob.circuit's junction list in removePinsFromJunctions()");
				return false;
			}

			// Removes pin from junction's list of pins and decrements counter
			connectedJunction.getPinList().remove(pinArray[i]);
			connectedJunction.setPinCount(connectedJunction.getPinCount() - 1);
			// No dot for less than 3 pins
			if (connectedJunction.getPinCount() < 3) connectedJunction.setHasDot(false);

			// Destroys junction without pins
			if (connectedJunction.getPinCount() == 0) {
				Glob.circuit.getJunctions().remove(posKey);
				Glob.circuit.getMainCanvas().removeView(connectedJunction.getMainCanvas());
				Glob.circuit.getMainCanvas().invalidate();
				connectedJunction.setMainCanvas(null);
			}

		}

		return true;

	}

	/*****************************************************************************************/
	/**
	 * Touch-down on the element: updates the selection and prepares the selected elements for dragging.
	 */
	private boolean touchDown() {

		// Touches outside the idle state are consumed without effect.
		if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) return true;

		Glob.circuit.freeFloatingElementsList();

		// Read before the window may be hidden below, so the later check still sees the state at
		// touch-down.
		boolean paramWindowWasShownBeforeClickingInsideElem = Glob.paramWindowIsShown;

		// Outside the Normal mode the parameter window is hidden, except for pictures, textboxes and advanced texts
		if (Glob.paramWindowIsShown && !Glob.mode.equals("Normal") && !getName().equals("Picture")
				&& !getName().equals("Textbox") && !getName().equals("Advanced text")) {
			context.hideParamWindow();
			Glob.paramWindowIsShown = false;
		}

		if (!Glob.mode.equals("Normal") && (getName().equals("Picture") || getName().equals("Textbox") || getName().equals("Advanced text"))) {
			if (Glob.circuit.getSelectedElements().contains(this)) {
				// Deselect this element
				temporaryDisplayLabels = false;
				selectElement(false, false);
			}
		} else if (!Glob.mode.equals("Normal") && Glob.circuit.getSelectedElements().contains(this)) {
			// Deselect this element
			temporaryDisplayLabels = false;
			selectElement(false, false);
		} else if (Glob.circuit.getSelectedElements().contains(this)) {
			// Deselected on touch-up unless the element gets dragged
			revertSelection = true;

		} else if (Glob.circuit.getSelectedElements().size() > 1) {
			// Adds the element to the existing selection
			selectElement(true, false);
		} else {
			// Starts a new selection with this element
			if (Glob.circuit.getSelectedElements().size() == 1) Glob.circuit.getSelectedElements().get(0).setTemporaryDisplayLabels(false);

			// The other elements are deselected first so that this element becomes the only
			// selection, shown with its labels.
			Glob.circuit.selectAllElements(false, false);
			selectElement(true, true);

		}


		if (!Glob.mode.equals("Normal") && paramWindowWasShownBeforeClickingInsideElem && Glob.circuit.getSelectedElements().size() == 1) {
			Glob.circuit.showWindowOfImportantParam();
		}


		// The selected elements become the floating (dragged) elements.
		Glob.circuit.setFloatingElements(new ArrayList<>(Glob.circuit.getSelectedElements()));

		// Sets both the gridded and the plain start positions of the drag.
		getGriddedMousePos(lastGriddedPos);
		// Both the gridded and the plain reference points are reset, so the first touchMove
		// measures from the touch-down point.
		lastPos.x = mousePos.x;
		lastPos.y = mousePos.y;


		Glob.circuit.setSelectionVariable();
		Glob.circuit.setEyeIcon();
		Glob.circuit.setPropertiesIcon();

		return true;

	}

	/*****************************************************************************************/
	/**
	 * Touch-up on the element: finishes the selection or drops the dragged elements.
	 */
	private boolean touchUp() {

		Glob.checkProgram("Floating elements drop - start");

		// The state is PAGE_DRAG_START only if touchMove actually moved the elements.
		if (Glob.circuit.getState() != Circuit.PageState.PAGE_DRAG_START) {

			// No dragging happened.
			if (Glob.paramWindowIsShown) {
				context.hideParamWindow();
				Glob.paramWindowIsShown = false;
				if (!revertSelection) Glob.circuit.showWindowOfImportantParam();
			}

			if (revertSelection) {

				// Deselects element
				temporaryDisplayLabels = false;
				selectElement(false, false);

				revertSelection = false;

				context.hideParamWindow();
				Glob.paramWindowIsShown = false;

				Glob.circuit.setSelectionVariable();
				Glob.circuit.setEyeIcon();
				Glob.circuit.setPropertiesIcon();

			}


		} else {
			// * * // Dragging event.

			if (Glob.paramWindowIsShown && !revertSelection) {
				context.hideParamWindow();
				Glob.paramWindowIsShown = false;
				Glob.circuit.showWindowOfImportantParam();
			}

			if (revertSelection) revertSelection = false;


			// Deletes dragged wires of zero length. Works with a copy of the list, since the list is changed in the loop.
			List<Elem> draggedWires = new ArrayList<>(Glob.circuit.getDraggedWires());
			for (Elem current : draggedWires) {
				// A dragged wire end placed back on the other end leaves a zero-length wire.
				if (current.nondraggedPoint.x == current.draggedPoint.x && current.nondraggedPoint.y == current.draggedPoint.y) {
					Glob.circuit.getDraggedWires().remove(Glob.circuit.getDraggedWires().indexOf(current));
					Glob.circuit.deleteElement(current);
				}
			}
			draggedWires.clear();


			/* *********************
			 Actual dropping job: *
			 ********************* */

			List<Elem> floatingElements = new ArrayList<>(Glob.circuit.getFloatingElements());
			for (Elem current : floatingElements) {
				// Pins rejoin the junctions at their new positions, reversing the removal done at
				// drag start.
				current.addPinsToJunctions();
				// Finds wire crossections after the element's drop.
				Glob.circuit.findCrossections(current);
			}
			floatingElements.clear();

			// Also the crossections of the dragged wires are searched.
			for (Elem current : Glob.circuit.getDraggedWires()) {
				Glob.circuit.findCrossections(current);
			}

			Glob.circuit.getDraggedWires().clear();
			Glob.circuit.getFloatingElements().clear();


			Glob.circuit.programAfterPossibleNodesChange();
			Glob.circuit.bringJunctionsToFront();

			// The state returns to idle before the undo snapshot is taken.
			Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
			Glob.circuit.setCircuitChanged(true);

			Glob.circuit.undoSavestate();

			Glob.circuit.setSelectionVariable();
			Glob.circuit.setEyeIcon();
			Glob.circuit.setPropertiesIcon();

			Glob.checkProgram("Floating elements drop - end");

		}

		return true;

	}

	/*****************************************************************************************/
	/**
	 * Touch-move on the element: drags the floating elements by whole grid steps, as long as they stay inside the page.
	 */
	private boolean touchMove() {

		if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE && Glob.circuit.getState() != Circuit.PageState.PAGE_DRAG_START) return true;


		// Gets current positions
		getGriddedMousePos(currentGriddedPos);
		currentPos.x = mousePos.x;
		currentPos.y = mousePos.y;


		// Gridded offset since the last move
		Pos offset = Glob.subtractPositions(currentGriddedPos, lastGriddedPos);


		// Needed positions
		Pos min = new Pos();
		Pos max = new Pos();
		Pos directedAbsDraggedPoint = new Pos();

		// Plain offset since the last move; it has to exceed half of the grid spacing.
		Pos offset2;
		offset2 = Glob.subtractPositions(currentPos, lastPos);
		// Both tests must pass. A small jitter across a rounding boundary changes the gridded
		// offset but not the plain distance, so it does not move anything.
		if ((Math.abs(offset2.x) > (Glob.GRID_SPACING / 2) || Math.abs(offset2.y) > (Glob.GRID_SPACING / 2))
				&& (offset.x != 0 || offset.y != 0)) {

			// Starts dragging
			if (Glob.circuit.getState() == Circuit.PageState.PAGE_IDLE) {
				// This branch runs once per drag. Pins leave their junctions here, while the
				// positions are still the old ones that removePinsFromJunctions needs; touchUp
				// adds them back at the dropped positions.
				Glob.circuit.setState(Circuit.PageState.PAGE_DRAG_START);
				setNewEffects(false);
				setRestartEffects(true);
				if (Glob.plot) context.stopSimulation();

				// Prepares temporary set of dragged wires
				Glob.circuit.initDraggedWires();
				for (Elem current : Glob.circuit.getFloatingElements()) {
					current.removePinsFromJunctions();
				}
			}


			// Checks if all elements and their labels stay inside the page area.
			boolean moveForbidden;
			moveForbidden = false;
			int max_limit = Glob.MAX_PAGE_SIZE;
			for (Elem element : Glob.circuit.getFloatingElements()) {

				// Bounds of the canvases
				element.getAllCanvasesAbsBounds(min, max);
				int minX = min.x;
				int minY = min.y;
				int maxX = max.x;
				int maxY = max.y;

				// Bounds extended by the labels
				element.getAllLabelsAbsBounds(min, max);
				minX = Math.min(min.x, minX);
				minY = Math.min(min.y, minY);
				maxX = Math.max(max.x, maxX);
				maxY = Math.max(max.y, maxY);

				minX = minX + offset.x;
				minY = minY + offset.y;
				maxX = maxX + offset.x;
				maxY = maxY + offset.y;
				// One element or label leaving the range 0 to MAX_PAGE_SIZE blocks the move of the
				// whole group, so the floating elements keep their relative layout.
				if (minX < 0 || minY < 0 || maxX < 0 || maxY < 0 || minX > max_limit || minY > max_limit || maxX > max_limit || maxY > max_limit) moveForbidden = true;

			}


			if (!moveForbidden) {

				// The reference positions advance only on an accepted move. After a rejected move,
				// the next offset is measured from the last accepted point, and the group catches
				// up once the move fits.
				lastPos.x = currentPos.x;
				lastPos.y = currentPos.y;
				lastGriddedPos.x = currentGriddedPos.x;
				lastGriddedPos.y = currentGriddedPos.y;

				for (Elem element : Glob.circuit.getFloatingElements()) {

					// Moves the element by the offset
					directedAbsDraggedPoint.x = offset.x + element.getPosX();
					directedAbsDraggedPoint.y = offset.y + element.getPosY();
					element.setPosition(directedAbsDraggedPoint);

				}

				Glob.circuit.moveDraggedWires(offset);
				Glob.circuit.bringJunctionsToFront();

			}

		}
		return true;

	}

	/*****************************************************************************************/

	/**
	 * Gets the mouse position snapped to the grid.
	 */
	public boolean getGriddedMousePos(Pos griddedPos) {

		float scaling;
		float xInPixels;
		float yInPixels;

		// Rounds to the nearest grid point
		scaling = Glob.GRID_SPACING;
		xInPixels = mousePos.x;
		yInPixels = mousePos.y;
		// Math.round rounds halves upward. With a spacing of 20, x = 29 gives 1.45, which rounds
		// to 1 and snaps to 20; x = 30 gives 1.5, which rounds to 2 and snaps to 40.
		griddedPos.x = (int) (Math.round(xInPixels / scaling) * scaling);
		griddedPos.y = (int) (Math.round(yInPixels / scaling) * scaling);

		return true;

	}
	/*****************************************************************************************/

	/**
	 * Sets this element up from a library element.
	 */
	public void newElementFromLibraryTemplate(LibraryElement currentElement, boolean preserveRefdes) {

		setName(currentElement.getName().toString());
		setDescription(currentElement.getDescription().toString());
		setActiveSub(currentElement.getActiveSub());
		setActiveSubText(currentElement.getActiveSubText());

		// Settings elements get only their settings subelements and skip parameter setup.
		if (currentElement.getName().toString().equals("Settings")) {
			setSettingsSubelements(currentElement.getSubelements());
		} else {
			setSubelements(currentElement.getSubelements());


			// The custom subelements are set before the post-load pass so that the pass covers
			// them.
			if (currentElement.getName().toString().equals("Custom element")) setCustomSubelements();


			subsSettingAfterStringsLoading(preserveRefdes, true, false, false);
			setElementParameters();

		}


		// Any name starting with "Custom" gets a bitmap, while the library constant below is set
		// only for exactly "Custom element".
		if (currentElement.getName().toString().equals("Picture") || currentElement.getName().toString().startsWith("Custom")) {
			createPictureBitmap();

		} else if (currentElement.getName().toString().equals("Advanced text")) {
			loadAdvancedText();

		} else if (currentElement.getName().toString().equals("Oscilloscope")) {
			createOscilloscopeBitmap();
		}


		if (currentElement.getName().toString().equals("Custom element")) {
			setCustomLibraryConstant();
		}

	}

	/*****************************************************************************************/
	/**
	 * Sets this element up as a floating element from a library element, including its position, rotation and flip.
	 */
	public void newFloatingElementFromLibraryTemplate(LibraryElement currentElement) {

		setName(currentElement.getName().toString());
		setDescription(currentElement.getDescription().toString());
		setPosX(currentElement.getPosition().x);
		setPosY(currentElement.getPosition().y);
		setRotation(currentElement.getRotation());
		// Only the exact string "true" sets the flip.
		if (currentElement.getFlip().toString().equals("true")) setFlip(true);
		else setFlip(false);
		setActiveSub(currentElement.getActiveSub());
		setActiveSubText(currentElement.getActiveSubText());

		setSubelements(currentElement.getSubelements());


		if (currentElement.getName().toString().equals("Custom element")) setCustomSubelements();


		subsSettingAfterStringsLoading(true, true, true, false);
		setElementParameters();

	}

	/*****************************************************************************************/


	/**
	 * Loads the bitmap of a picture or custom element from the file named in its subelements.
	 * Returns true if no bitmap was loaded.
	 */
	public boolean createPictureBitmap() {

		String filePath = "";
		String fullPath = "";

		// 1. Gets the file name from the subelements
		if (getName().startsWith("Custom")) {
			// CUSTOM ELEMENTS
			Sub current = getSubOfType("picture");
			if (current != null) filePath = current.getValue().toString();
			else filePath = "";

		} else {
			// PICTURES
			for (Sub current : subelements) {
				if (current.getType() != null && current.getValue() != null) {
					if (current.getType().toString().equals("file")) filePath = current.getValue().toString();
				}
			}

		}


		// 2. Loads the bitmap from the file
		boolean filePathNotFoundOrProblem;
		filePathNotFoundOrProblem = true;
		// An empty file name skips loading and returns true.
		if (!filePath.equals("")) {

			// A trailing "/" marks a picture in the temporary pictures directory
			if (filePath.endsWith("/")) {
				String image = filePath.substring(0, filePath.length() - 1);
				fullPath = context.getFilesDir().getPath() + Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/" + image;
			} else {
				// A leading "/" marks a picture in the internal pictures directory
				if (filePath.startsWith("/")) {
					fullPath = Glob.pictureFileInternalDirectory.toString() + "/" + filePath.substring(1);
				}

				else if (Glob.pictureFileDirectory != null) {
					fullPath = Glob.pictureFileDirectory.toString() + "/" + filePath;
				}
			}

			File pictureFile = new File(fullPath);
			if (pictureFile.exists()) {
				try {

					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					// This first pass reads only the original dimensions.
					BitmapFactory.decodeFile(fullPath, o);

					// The new size we want to scale to
					final int REQUIRED_LONG_SIDE_SIZE = 801;

					// Find the correct scale value. It should be the power of 2.
					int w = o.outWidth, h = o.outHeight;
					int scale;

					// Images that fit within 801x801 are decoded at full size.
					if (h <= REQUIRED_LONG_SIDE_SIZE && w <= REQUIRED_LONG_SIDE_SIZE) {
						scale = 1;
					} else {
						int halfHeight = h / 2;
						int halfWidth = w / 2;
						scale = 1;
						// Halving continues only while both halves still reach 801, so only the
						// shorter side limits the sampling. For 4000x3000 the halves are 2000 and
						// 1500; scale becomes 2, then 1500/2 = 750 stops it, and the image decodes
						// at 2000x1500. For 4000x1000 the half height of 500 keeps scale at 1, so
						// the long side is not reduced.
						while (halfHeight / scale >= REQUIRED_LONG_SIDE_SIZE && halfWidth / scale >= REQUIRED_LONG_SIDE_SIZE) {
							scale *= 2;
						}
					}

					// Reads the bounds of the sampled bitmap
					o.inSampleSize = scale;
					// inJustDecodeBounds is still true, so this decode reads only the sampled
					// dimensions for the memory check and loads no pixels.
					BitmapFactory.decodeFile(fullPath, o);

					// The bitmap (4 bytes per pixel, in KB) may take less than a quarter of the maximum memory.
					float bytesPerPixel = 4;
					// The size is in KB. For 2000x1500: 2000 * 1500 * 4 / 1024 = 11718.75 KB.
					float bitmapSize = (float) o.outWidth * o.outHeight * bytesPerPixel / 1024;
					// maxMemory is converted to KB and quartered with integer division. For a 256
					// MB limit: 262144 KB / 4 = 65536 KB.
					float availableMemoryByApp = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 4;
					if (bitmapSize < availableMemoryByApp) {

						// Decodes the bitmap with inSampleSize
						o.inJustDecodeBounds = false;
						Bitmap bitmap = BitmapFactory.decodeFile(fullPath, o);

						// decodeFile returns null when the file cannot be decoded.
						if (bitmap != null) {
							// pictureBitmap is assigned only on success; every failure path keeps
							// the previous bitmap and returns true.
							pictureBitmap = bitmap;
							filePathNotFoundOrProblem = false;
						} else Glob.circuit.writeLog("Elem", "Bitmap is null in createPictureBitmap()");

					} else Glob.circuit.writeLog("Elem", "Not enough memory in createPictureBitmap()");


				} catch (IllegalArgumentException e) {
					Glob.circuit.writeLog("Elem", "IllegalArgumentException in createPictureBitmap()");
				}

			} else Glob.circuit.writeLog("Elem", "File does not exist in createPictureBitmap()");

		}
		return filePathNotFoundOrProblem;

	}

	/*****************************************************************************************/
	/**
	 * Sets up the WebView of the advanced text element (background color, font size, settings) and loads its text.
	 */
	public void loadAdvancedText() {


		// Without a WebView nothing is set up or loaded.
		if (advancedText == null) {
			return;
		}

		advancedText.setPadding(0, 0, 0, 0);
		int defaultTextBackgroundColor;
		defaultTextBackgroundColor = Color.WHITE;

		// Background
		Sub current = getSubOfName("Background color");
		int tiColor = defaultTextBackgroundColor;
		// parseColor is reached only after isColor accepts the string; otherwise the background
		// stays white.
		if (current != null && current.getValue() != null) if (Glob.isColor(current.getValue().toString())) tiColor = Color.parseColor(current.getValue().toString());
		advancedText.setBackgroundColor(tiColor);

		advancedText.setInitialScale(100);
		advancedText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		advancedText.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


		// Font size
		int fontSizeInPixels = 42;
		current = getSubOfName("Font size");
		if (current != null && current.getValue() != null && current.getUnit() != null) {
			int order = Glob.getUnitOrderFromUnit(current.getUnit().toString());
			// The factor is 10^(3 * order - 15). Order 5 gives 10^0 = 1, so a value of 12 yields
			// 12 pixels; order 4 gives 10^-3.
			double fontSizeConverter = Math.pow(10, 3 * order - 15);
			int fontSizeInGUIUnits = (int) Math.round(fontSizeConverter * Glob.atof(current.getValue().toString()));
			fontSizeInPixels = fontSizeInGUIUnits;
		}


		// Settings
		WebSettings wsts = advancedText.getSettings();
		wsts.setDefaultFontSize(fontSizeInPixels);
		wsts.setDefaultFixedFontSize(fontSizeInPixels);
		wsts.setRenderPriority(WebSettings.RenderPriority.HIGH);
		wsts.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Images fetched over the network are blocked, while other images still load
		// automatically.
		wsts.setBlockNetworkImage(true);
		wsts.setLoadsImagesAutomatically(true);
		wsts.setGeolocationEnabled(false);
		wsts.setNeedInitialFocus(false);
		wsts.setSaveFormData(false);
		wsts.setBuiltInZoomControls(true);
		// Hides the zoom control buttons
		wsts.setDisplayZoomControls(false);
		wsts.setLoadWithOverviewMode(false);
		wsts.setUseWideViewPort(false);

		// Text
		current = getSubOfName("Text");
		// "Text" is shown when the text subelement or its value is missing.
		String inp = "Text";
		if (current != null && current.getValue() != null) inp = current.getValue().toString();

		advancedText.loadData(inp, "text/html; charset=utf-8", "utf-8");

		advancedText.scrollTo(0, 0);
	}

/*****************************************************************************************/

}
