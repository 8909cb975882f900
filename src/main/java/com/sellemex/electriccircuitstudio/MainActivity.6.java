package com.sellemex.electriccircuitstudio;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.Map;

/**
 * Activity whose createLayout builds the circuit page, toolbars and side windows in code, and
 * shares several of them through Glob.
 */
public class MainActivity extends FragmentActivity {
    private int barColor;
    private LinearLayout elemToolbar;
    private int elementButtonBackground;
    private boolean elementIsPlacing;
    private PopupWindow elementMenu;
    private Button elementMenuButton;
    private Pos endPoint;
    private GestureDetector flingBookGestureDetector;
    private boolean flingIsActive;
    private View horizontalScrollBar;
    /**
     * Last pan position in screen pixels of the active pointer.
     */
    private int lastX;
    private int lastY;
    private RelativeLayout layoutForCanvas;
    private SharedPreferences mainActivityPrefs;
    private FrameLayout mainFrame;
    private RelativeLayout mainLayout;
    /**
     * Last touch position in page units.
     */
    private int mousePosX;
    private int mousePosY;
    private boolean nodeWasSelected;
    private LinearLayout paramWindow;
    private boolean paramWindowHiding;
    private View plotCanvas;
    private ScaleGestureDetector scaleGestureDetector;
    private Paint scrollBarsPaint;
    private HorizontalScrollView scrollForToolbar;
    private LinearLayout speedWindow;
    private Pos startPoint;
    private GestureDetector tapGestureDetector;
    private boolean tapIsActive;
    private LinearLayout toolbar;
    private View verticalScrollBar;
    /**
     * -1 means no pointer is being tracked for panning.
     */
    private int mActivePointerId = -1;
    /**
     * Set during a pinch and cleared by the next move or pointer-up, so panning re-anchors
     * cleanly.
     */
    private boolean scaleIsRunning = false;

    /**
     * Builds the whole view tree in code. Order matters: the cursor layouts and speedWindow must
     * exist before paramWindow and mainFrame refer to their ids in BELOW rules.
     */
    public void createLayout() {

        scaleGestureDetector = new ScaleGestureDetector(this, new OnPinchListener());
        tapGestureDetector = new GestureDetector(this, new GestureTap());
        flingBookGestureDetector = new GestureDetector(this, new FlingBookListener());
        startPoint = new Pos();
        endPoint = new Pos();
        elementIsPlacing = false;
        flingIsActive = false;
        paramWindowHiding = false;

        // minimal placeholder plot bitmap
        Glob.plotBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Kept equal to the 1x1 bitmap made above.
        Glob.plotBitmapWidth = 1;
        Glob.plotBitmapHeight = 1;

        scrollForToolbar = new HorizontalScrollView(this);
        scrollForToolbar.setId(Glob.generateViewId());
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scrollForToolbar.setLayoutParams(param1);

        toolbar = new LinearLayout(this);
        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setLayoutParams(param2);
        toolbar.setBackgroundColor(barColor);

        scrollForToolbar.addView(toolbar);

        HorizontalScrollView scrollForElemToolbar = new HorizontalScrollView(this);
        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        scrollForElemToolbar.setLayoutParams(param3);
        scrollForElemToolbar.setId(Glob.generateViewId());

        elemToolbar = new LinearLayout(this);
        LinearLayout.LayoutParams param4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elemToolbar.setOrientation(LinearLayout.HORIZONTAL);
        elemToolbar.setLayoutParams(param4);
        elemToolbar.setBackgroundColor(barColor);

        scrollForElemToolbar.addView(elemToolbar);

        mainLayout = new RelativeLayout(this);
        FrameLayout.LayoutParams param5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(param5);

        createPlotCanvas();

        createCursorWindow();

        paramWindow = new LinearLayout(this);
        paramWindow.setId(Glob.generateViewId());
        paramWindow.setOrientation(LinearLayout.VERTICAL);
        paramWindow.setBackgroundColor(barColor);
        RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Needs Glob.cursor2SeekLayout, which createCursorWindow above must already have created.
        param6.addRule(RelativeLayout.BELOW, Glob.cursor2SeekLayout.getId());
        paramWindow.setLayoutParams(param6);
        paramWindow.setVisibility(View.GONE);
        Glob.paramWindowIsShown = false;
        // With the preference missing or "no", the wheel window is built. If mainActivityPrefs is
        // null, the native window is built instead.
        if (mainActivityPrefs != null && mainActivityPrefs.getString("Native parameter's scrollbar", "no").toString().equals("no") ) {
            createParamWheelWindow();
        } else {
            createParamWindow();
        }
        createSpeedWindow();

        mainFrame = new FrameLayout(this) {
            // never intercepts touch events
            @Override
            public void onSizeChanged(int width, int height, int oldw, int oldh){
                // resetMainFrame is used once. The first size change after it is set calls
                // updatePageSize(false, false) and may bring back the plot canvas. Every other
                // size change calls updatePageSize(true, true).
                if (Glob.resetMainFrame == true) {
                    Glob.resetMainFrame = false;
                    Glob.circuit.updatePageSize(false, false);
                    if (Glob.showPlotCanvas == true && Glob.circuit.isSomethingToPlot() == true && Glob.plot == true && Glob.continuous == true) {
                        showPlotCanvas(true);
                    }
                }
                else {
                    Glob.circuit.updatePageSize(true, true);
                }
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return false;
            }
        };

        mainFrame.setClipChildren(false);
        mainFrame.setClipToPadding(false);
        RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // mainFrame fills the space between speedWindow and the bottom element toolbar. Both must
        // already have ids.
        param7.addRule(RelativeLayout.BELOW, speedWindow.getId());
        param7.addRule(RelativeLayout.ABOVE, scrollForElemToolbar.getId());
        mainFrame.setLayoutParams(param7);
        Glob.mainFrame = mainFrame;

        Glob.layoutForCanvas = layoutForCanvas = new RelativeLayout(this) {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Selection and manipulation by finger.

                boolean nodeSelected = false;
                boolean wireConnected = false;
                boolean wireConnected2 = false;

                // Node tapping works only when wires use nodes, the page is idle, nothing is
                // plotting and the mode is Normal. Otherwise the event is not intercepted and
                // reaches onTouchEvent.
                if (!Glob.wiresUsingNodes || Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE || Glob.plot || !Glob.mode.equals("Normal")) {
                    return nodeSelected;
                }

                // The state stays PAGE_SELECT_NODE for the whole handler and is set back to
                // PAGE_IDLE at the end. Any early return added after this line would leave the
                // page stuck in node selection.
                Glob.circuit.setState(Circuit.PageState.PAGE_SELECT_NODE);
                nodeWasSelected = false;

                int action = event.getActionMasked();

                if (action == MotionEvent.ACTION_DOWN) {

                    int posX = (int) event.getX();
                    int posY = (int) event.getY();

                    // Screen to page coordinates: page = (screen - shift) / scale. For example, x
                    // 300 with shift -200 and scale 2 gives 250.
                    int posPageX = (int) ((posX - Glob.mShiftX) / Glob.mScaleFactor);
                    int posPageY = (int) ((posY - Glob.mShiftY) / Glob.mScaleFactor);

                    // Snaps to the nearest grid point. With a spacing of 100, page x 230 snaps to
                    // 200 and dX is 30. Math.round rounds halves up, so 250 goes to 300.
                    int nearestPageX = (int) (Math.round((float)posPageX/Glob.GRID_SPACING) * Glob.GRID_SPACING);
                    int nearestPageY = (int) (Math.round((float)posPageY/Glob.GRID_SPACING) * Glob.GRID_SPACING);

                    float dX = Math.abs(nearestPageX - posPageX);
                    float dY = Math.abs(nearestPageY - posPageY);

                    // The 50-unit tolerance is in page units. With a node already selected, a tap
                    // near a junction or a wire draws a wire from that node. Without one, it
                    // toggles the junction's selection.
                    if (dX <= 50 && dY <= 50 && Glob.nodeIsSelected == true) {

                        for (Map.Entry<Pos,Junction> entry : Glob.circuit.getJunctions().entrySet()) {
                            Junction junction = entry.getValue();

                            if (nearestPageX == junction.getKey().x && nearestPageY == junction.getKey().y) {

                                // connect the selected node to this junction with a new wire
                                if (junction.getNodeIsSelected() != true && Glob.selectedNode != null && (Glob.selectedNode.x != nearestPageX || Glob.selectedNode.y != nearestPageY)) {

                                    // A running simulation is stopped before the circuit is
                                    // edited.
                                    if (Glob.plot == true) {
                                        stopSimulation();
                                    }

                                    Pos release = Glob.selectedNode;
                                    Pos press = new Pos();
                                    press.x = junction.getKey().x;
                                    press.y = junction.getKey().y;
                                    Pos offset = new Pos();
                                    Elem wire;
                                    wire = new Elem(MainActivity.this,"Wire");
                                    Glob.circuit.createWireObject(wire, release, offset, offset, press, true, 0, false);

                                    wireConnected = true;

                                    // Same sequence after every wire created by tapping:
                                    // crossings, node update, junction z-order, changed flag, then
                                    // the undo state is saved last of all.
                                    Glob.circuit.findCrossections(wire);
                                    Glob.circuit.programAfterPossibleNodesChange();
                                    Glob.circuit.bringJunctionsToFront();
                                    Glob.circuit.setCircuitChanged(true);
                                    Glob.circuit.undoSavestate();
                                }

                                nodeSelected = true;

                                break;
                            }
                        }

                        if (nodeSelected != true) {

                            // if touched a wire, connect to the nearest point on it

                            Pos pos = new Pos();
                            pos.x = nearestPageX;
                            pos.y = nearestPageY;

                            int nearestSlopeAbsX=0, nearestSlopeAbsY=0;
                            boolean slopeWireFound = false;

                            for (Elem element : Glob.circuit.getCircuitElements()) {

                                if (element.isWire() != true) {
                                    continue;
                                }

                                if (element.isPointOnWire(pos) != 0) {

                                    // Samples each segment of the touched wire every 100 page
                                    // units. It keeps the sample with the smallest Manhattan
                                    // distance to the selected node. A distance of 20001 or more
                                    // is never picked, and the snapped point is used instead.
                                    if (Glob.findNearestPoint && Glob.selectedNode != null) {
                                        // find nearest point (x,y) on nondiagonal wires. Wire will be connected from
                                        // selectedNode to (x,y).
                                        int minDist=20001, distance;

                                        // Points holds x,y pairs. Segment a runs from index
                                        // 2a,2a+1 to 2a+2,2a+3, so nPoints segments need
                                        // 2*(nPoints+1) values.
                                        int[] Points = element.getAbsWirePoints();
                                        int PIndex;
                                        int nPoints = element.getWCount();
                                        for (int a=0; a<nPoints; a++) {
                                            PIndex = 2*a;
                                            // Only an equal x counts as vertical. Any other
                                            // segment, diagonal included, is stepped along x and
                                            // keeps the start point's y.
                                            if (Points[PIndex] == Points[PIndex+2]) {
                                                // vertical, no diagonal
                                                int wireLowY = Math.min(Points[PIndex+1], Points[PIndex+3]);
                                                int wireHighY = Math.max(Points[PIndex+1], Points[PIndex+3]);
                                                // Sampling starts at the low end. If the length is
                                                // not a multiple of 100, the far end is not sampled.
                                                for (int wireY=wireLowY; wireY<= wireHighY; wireY+=100) {
                                                    distance = Math.abs(Points[PIndex] - Glob.selectedNode.x) + Math.abs(wireY - Glob.selectedNode.y);
                                                    if (distance < minDist) {
                                                        minDist = distance;
                                                        slopeWireFound = true;
                                                        nearestSlopeAbsX = Points[PIndex];
                                                        nearestSlopeAbsY = wireY;
                                                    }
                                                }
                                            } else {
                                                // horizontal or diagonal
                                                int wireLowX = Math.min(Points[PIndex], Points[PIndex+2]);
                                                int wireHighX = Math.max(Points[PIndex], Points[PIndex+2]);
                                                for (int wireX=wireLowX; wireX<=wireHighX; wireX+=100) {
                                                    distance = Math.abs(wireX - Glob.selectedNode.x) + Math.abs(Points[PIndex+1] - Glob.selectedNode.y);
                                                    if (distance < minDist) {
                                                        minDist = distance;
                                                        slopeWireFound = true;
                                                        nearestSlopeAbsX = wireX;
                                                        nearestSlopeAbsY = Points[PIndex+1];
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    Pos slopePoint = new Pos();
                                    // Falls back to the snapped touch point when the option is off
                                    // or no sample was found.
                                    if (Glob.findNearestPoint && slopeWireFound == true) {
                                        slopePoint.x = nearestSlopeAbsX;
                                        slopePoint.y = nearestSlopeAbsY;
                                    } else {
                                        slopePoint.x = nearestPageX;
                                        slopePoint.y = nearestPageY;
                                    }

                                    if (Glob.selectedNode != null && (Glob.selectedNode.x != slopePoint.x || Glob.selectedNode.y != slopePoint.y)) {

                                        if (Glob.plot == true) {
                                            stopSimulation();
                                        }

                                        Pos offset = new Pos();
                                        Pos release = Glob.selectedNode;
                                        Elem wire;
                                        wire = new Elem(MainActivity.this,"Wire");
                                        Glob.circuit.createWireObject(wire, release, offset, offset, slopePoint, true, 0, false);

                                        wireConnected2 = true;

                                        Glob.circuit.findCrossections(wire);
                                        Glob.circuit.programAfterPossibleNodesChange();
                                        Glob.circuit.bringJunctionsToFront();
                                        Glob.circuit.setCircuitChanged(true);
                                        Glob.circuit.undoSavestate();
                                    }

                                    nodeSelected = true;
                                    break;
                                }
                            }
                        }

                        // Any hit in this branch clears the selected node, so the next tap starts
                        // a new selection.
                        if (nodeSelected == true || wireConnected2 == true) {
                            Glob.circuit.deselectNode();
                        }

                    // if dX,dY are small and no node is selected, toggle selection of the junction under the finger
                    } else if (dX <= 50 && dY <= 50) {

                        for (Map.Entry<Pos,Junction> entry : Glob.circuit.getJunctions().entrySet()) {

                            Junction junction = entry.getValue();

                            if (nearestPageX == junction.getKey().x && nearestPageY == junction.getKey().y) {

                                if (junction.getNodeIsSelected() == true) {
                                    // deselect
                                    Glob.selectedNode = null;
                                    Glob.nodeIsSelected = false;
                                    junction.setNodeIsSelected(false);
                                    nodeSelected = true;
                                } else {

                                    nodeSelected = true;

                                    // do not select the node when the touch is on a one-grid wire ending at it
                                    for (Elem wire : Glob.circuit.getCircuitElements()) {
                                        if (!wire.isWire()) {
                                            continue;
                                        }

                                        int[] points = wire.getAbsWirePoints();
                                        int nPoints = wire.getWCount();
                                        // Handles a one-segment wire exactly 100 long in x with
                                        // one end on the snapped node. A touch inside its x span
                                        // more than 25 units from the node counts as a touch on
                                        // the wire. For example, node 200, wire 200..300 and touch
                                        // 240 gives 40 > 25, so the node is not selected.
                                        if (nPoints == 1 && Math.abs(points[0] - points[2]) == 100) {
                                            boolean onShortWire = !((points[0] != nearestPageX || points[1] != nearestPageY) && (points[2] != nearestPageX || points[3] != nearestPageY))
                                                    && (posPageX >= points[0] && posPageX <= points[2] || posPageX <= points[0] && posPageX >= points[2]);
                                            if (onShortWire && Math.abs(posPageX - nearestPageX) > 25) {
                                                // the touch is on the wire, not on the node
                                                nodeSelected = false;
                                                break;
                                            }
                                        } else if (nPoints == 1 && Math.abs(points[1] - points[3]) == 100) {
                                            boolean onShortWire = !((points[0] != nearestPageX || points[1] != nearestPageY) && (points[2] != nearestPageX || points[3] != nearestPageY))
                                                    && (posPageY >= points[1] && posPageY <= points[3] || posPageY <= points[1] && posPageY >= points[3]);
                                            if (onShortWire && Math.abs(posPageY - nearestPageY) > 25) {
                                                // the touch is on the wire, not on the node
                                                nodeSelected = false;
                                                break;
                                            }
                                        }

                                    }

                                    if (nodeSelected == true) {
                                        Glob.selectedNode = new Pos();
                                        Glob.selectedNode.x = junction.getKey().x;
                                        Glob.selectedNode.y = junction.getKey().y;
                                        Glob.nodeIsSelected = true;
                                        junction.setNodeIsSelected(true);
                                        nodeWasSelected = true;
                                    }
                                }

                                // Both canvases are redrawn only when the selection changed.
                                if (nodeSelected == true) {
                                    junction.getMainCanvas().invalidate();
                                    Glob.circuit.getMainCanvas().invalidate();
                                }

                                break;
                            }
                        }
                    }

                }

                // Back to idle, whichever branch ran.
                Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);

                // The toolbar state is refreshed only when a wire was added.
                if (wireConnected == true || wireConnected2 == true) {
                    Glob.circuit.setSelectionVariable();
                    Glob.circuit.setEyeIcon();
                    Glob.circuit.setPropertiesIcon();
                }

                // Returning true takes over the gesture. The children get a cancel and the rest of
                // the gesture goes to this layout's onTouchEvent. False lets the touch pass
                // through.
                return nodeSelected;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Selection and manipulation by finger.

                final int action = event.getActionMasked();

                int posX = (int) event.getX();
                int posY = (int) event.getY();

                // mousePosX/Y are kept in page units for the wire and selection callbacks.
                mousePosX = (int) ((posX - Glob.mShiftX) / Glob.mScaleFactor);
                mousePosY = (int) ((posY - Glob.mShiftY) / Glob.mScaleFactor);

                // While drawing a wire or a selection, every event goes to that callback and is
                // consumed.
                if (Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE) {
                    createWireCallback(action);
                    return true;
                } else if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION) {
                    selectionCallback(action);
                    return true;
                } else {
                    // The pinch detector sees every event first. While scaling, panning is
                    // skipped. scaleIsRunning makes the next move only re-anchor lastX/lastY, so
                    // the page does not jump when scaling ends.
                    scaleGestureDetector.onTouchEvent(event);
                    if (Glob.mIsScale) {
                        scaleIsRunning = true;
                        return true;
                    }

                    // && binds tighter than ||. The tap detector runs for (wiresUsingNodes and
                    // tapCancellation) or for elementsByTapping alone.
                    if (Glob.wiresUsingNodes && Glob.tapCancellation == true || Glob.elementsByTapping == true) {
                        tapGestureDetector.onTouchEvent(event);
                    }

                    if (Glob.mode.equals("Book")) {
                        flingBookGestureDetector.onTouchEvent(event);
                    }

                    switch (action) {
                        case MotionEvent.ACTION_DOWN: {

                            // In Book mode a new touch stops the page animation and ends any
                            // fling.
                            if (Glob.mode.equals("Book")) {
                                tapIsActive = true;
                                Glob.circuit.getMainCanvas().stopAnimation();
                                flingIsActive = false;
                            }

                            final int pointerIndex = event.getActionIndex();
                            if (pointerIndex == -1) {
                                mActivePointerId = -1;
                                break;
                            }

                            final int x = (int) event.getX(pointerIndex);
                            final int y = (int) event.getY(pointerIndex);

                            lastX = x;
                            lastY = y;

                            // For ACTION_DOWN the only pointer is at index 0.
                            mActivePointerId = event.getPointerId(0);
                            showScrollBars();
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {

                            // In Book mode, once a fling has started, moves no longer pan the
                            // page.
                            if (Glob.mode.equals("Book") && flingIsActive == true) {
                                break;
                            }

                            // The first move after a pinch only resets the anchor point and does
                            // not pan.
                            if (scaleIsRunning && mActivePointerId !=-1) {
                                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                                if (pointerIndex == -1) {
                                    mActivePointerId = -1;
                                    scaleIsRunning = false;
                                    break;
                                }

                                final int x = (int) event.getX(pointerIndex);
                                final int y = (int) event.getY(pointerIndex);

                                // Remember this touch posiiton for the next move event
                                lastX = x;
                                lastY = y;
                                scaleIsRunning = false;

                            } else if (mActivePointerId != -1) {

                                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                                if (pointerIndex == -1) {
                                    mActivePointerId = -1;
                                    break;
                                }
                                final int x = (int) event.getX(pointerIndex);
                                final int y = (int) event.getY(pointerIndex);

                                // The new shift is the old shift plus the finger's movement since
                                // the last event. For example, shift -100 with lastX 400 and x 430
                                // gives -70.
                                int Shiftx = (int) (x - (lastX - Glob.mShiftX));
                                int Shifty = (int) (y - (lastY - Glob.mShiftY));

                                // Shifts are clamped to zero or less, so the page's top-left
                                // corner never moves right of or below the frame's top-left
                                // corner.
                                if (Shiftx >= 0) {
                                    Shiftx = 0;
                                }

                                if (Shifty >= 0) {
                                    Shifty = 0;
                                }

                                int foneHeight = mainFrame.getHeight();
                                int foneWidth = mainFrame.getWidth();

                                // keep the canvas inside the maximum page area
                                if ((-Shiftx + foneWidth)/Glob.mScaleFactor > Glob.maxPageWidth) {
                                    Shiftx = Math.round(Math.min(foneWidth - Glob.maxPageWidth*Glob.mScaleFactor, 0.0f));
                                }

                                if ((-Shifty + foneHeight)/Glob.mScaleFactor > Glob.maxPageHeight) {
                                    Shifty = Math.round(Math.min(foneHeight - Glob.maxPageHeight*Glob.mScaleFactor, 0.0f));
                                }

                                // Remember this touch position for the next move event
                                lastX = x;
                                lastY = y;

                                Glob.mShiftX = Shiftx;
                                Glob.mShiftY = Shifty;

                                // After the shift changes, the canvases are resized and the scroll
                                // bars moved to match.
                                Glob.circuit.updateCanvasSizes();
                                updateScrollBars();
                            } else {
                                hideScrollBars();
                            }
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            mActivePointerId = -1;
                            hideScrollBars();
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL: {
                            mActivePointerId = -1;
                            break;
                        }

                        case MotionEvent.ACTION_POINTER_UP: {

                            final int pointerIndex = event.getActionIndex();

                            if (pointerIndex == -1) {
                                mActivePointerId = -1;
                                break;
                            }
                            final int pointerId = event.getPointerId(pointerIndex);
                            if (pointerId == mActivePointerId) {
                                // This was our active pointer going up. Choose a new
                                // active pointer and adjust accordingly.
                                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                                lastX = (int) event.getX(newPointerIndex);
                                lastY = (int) event.getY(newPointerIndex);
                                mActivePointerId = event.getPointerId(newPointerIndex);

                                // if still scaling, reset scaleIsRunning
                                if (scaleIsRunning) {
                                    scaleIsRunning = false;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    return true;
                }
            }
        };

        layoutForCanvas.setClipChildren(false);
        layoutForCanvas.setClipToPadding(false);

        FrameLayout.LayoutParams param8 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutForCanvas.setLayoutParams(param8);

        layoutForCanvas.addView(Glob.circuit.getMainCanvas());
        mainFrame.addView(layoutForCanvas);

        verticalScrollBar = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // The bar's size comes from the width and height fields of its
                // FrameLayout.LayoutParams. Code that resizes the bar must set those fields and
                // then redraw it.
                FrameLayout.LayoutParams verticalScrollBarParam = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
                int verticalHeight = verticalScrollBarParam.height;
                int verticalWidth = verticalScrollBarParam.width;

                canvas.save();
                canvas.drawRect(0,0, verticalWidth, verticalHeight, scrollBarsPaint);
                canvas.restore();
            }
        };

        mainFrame.addView(verticalScrollBar);

        horizontalScrollBar = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                FrameLayout.LayoutParams horizontalScrollBarParam = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
                int horizontalHeight = horizontalScrollBarParam.height;
                int horizontalWidth = horizontalScrollBarParam.width;

                canvas.save();
                canvas.drawRect(0,0, horizontalWidth, horizontalHeight, scrollBarsPaint);
                canvas.restore();
            }
        };

        mainFrame.addView(horizontalScrollBar);

        // The tip is built only while the preference is "yes". Tapping it hides it and stores
        // "no", so later layouts skip it. commit() writes synchronously.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        String showActiveMainWindowTips = prefs.getString("Active main windows tips", "yes");
        if (showActiveMainWindowTips != null && showActiveMainWindowTips.equals("yes")) {
            final TextView tipView = new TextView(this);
            // The string resources are joined into HTML markup as they are and parsed by
            // Html.fromHtml.
            String textTip = "<b>" + getResources().getString(R.string.Tips) + ":</b> " + getResources().getString(R.string.The_voltages_and_currents_of_a_circuit_can_be_shown_using_the_EYE_button_on_the_top_toolbar_or_by_labels_located_near_elements_pins) + "<br><br>" + getResources().getString(R.string.All_tips_can_be_disabled_or_enabled_in_the_Menu_Tools) + "<br><br><b><font color=\"#1C99E0\">" + getResources().getString(R.string.Hide) + "</font></b>";
            tipView.setText(Html.fromHtml(textTip));
            tipView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            tipView.setPadding(Glob.dp(10),Glob.dp(10),Glob.dp(5),Glob.dp(10));
            tipView.setBackgroundResource(R.drawable.frametips);
            FrameLayout.LayoutParams tipParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipParam1.gravity = Gravity.CENTER;
            tipParam1.setMargins(Glob.dp(10),Glob.dp(5),Glob.dp(10),Glob.dp(5));
            tipView.setLayoutParams(tipParam1);
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipView.setVisibility(View.INVISIBLE);
                    editor.putString("Active main windows tips", "no");
                    editor.commit();
                }
            });
            mainFrame.addView(tipView);
        }

        elementMenuButton = new Button(this);
        FrameLayout.LayoutParams elemMenuButtonParam = new FrameLayout.LayoutParams(Glob.dp(60), Glob.dp(60));
        elemMenuButtonParam.gravity = Gravity.BOTTOM | Gravity.LEFT;
        elemMenuButtonParam.setMargins(Glob.dp(5),0,0,Glob.dp(5));
        elementMenuButton.setLayoutParams(elemMenuButtonParam);
        String plus = "+";
        elementMenuButton.setText(plus);
        elementMenuButton.setTextColor(Color.parseColor("#ff888888"));
        elementMenuButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
        elementMenuButton.setGravity(Gravity.CENTER);
        elementMenuButton.setPadding(0,0,0,0);
        elementMenuButton.setBackgroundResource(elementButtonBackground);
        elementMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu button does nothing unless the page is idle. Otherwise it opens or
                // closes the element popup.
                if (Glob.circuit.getState() != Circuit.PageState.PAGE_IDLE) {
                    return;
                }

                if (elementMenu != null && elementMenu.isShowing()) {
                    elementMenu.dismiss();
                } else {
                    showElementMenu();
                }
            }
        });

        mainFrame.addView(elementMenuButton);
        elementMenuButton.setVisibility(View.GONE);

        // Later children draw above earlier ones. BELOW and ABOVE rules resolve by id whatever the
        // add order.
        mainLayout.addView(scrollForToolbar);
        mainLayout.addView(plotCanvas);
        mainLayout.addView(Glob.cursor1SeekLayout);
        mainLayout.addView(Glob.cursor2SeekLayout);
        mainLayout.addView(paramWindow);
        mainLayout.addView(speedWindow);
        mainLayout.addView(mainFrame);
        mainLayout.addView(scrollForElemToolbar);

        createButtons();

        createInfoBar();

        // resume plot
        if (Glob.plot && Glob.continuous) {
            Glob.plot = false;
            menuRun();
        }
    }
}
