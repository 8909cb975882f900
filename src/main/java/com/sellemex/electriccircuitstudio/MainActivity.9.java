package com.sellemex.electriccircuitstudio;

import android.content.SharedPreferences;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity {

    // variables related to popup windows
    private PopupWindow infoBar;
    private TextView infoBarText;
    private ImageButton infoBarButton;

    // Layouts variables
    private RelativeLayout mainLayout;
    private FrameLayout mainFrame;
    private View plotCanvas;
    private int barColor;

    // Scroll bars
    private View horizontalScrollBar, verticalScrollBar;

    // Toolbar buttons
    private ImageButton playButton;

    // Touch positions used for wire creation and selection
    private Pos startPoint;
    private Pos endPoint;
    private int mousePosX, mousePosY;

    // Shared preferences
    private SharedPreferences mainActivityPrefs;


    public void startTimer() {
        try {
            // Both counters are reset before scheduling, because the first tick runs with zero
            // delay.
            Glob.spiceTimer = -1;
            Glob.simTimer = 1;
            // Starting a simulation cancels placement of a new element, because its info bar is
            // replaced by the simulation info bar.
            if (infoBar != null && infoBar.isShowing()) {
                if (Glob.elementToPlace != null) {  // for the new elements infoBar is showing and elementToPlace is not null
                    infoBar.dismiss();
                    Glob.elementToPlace = null;
                }
            }

            // Runs simulateAndPlot on the executor thread every 30 ms, starting at once. All view
            // work is posted to the UI thread, where each invalidate flag is cleared only after it
            // is acted on, so a flag set between ticks is kept until the next post.
            Glob.timer = Glob.scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    // While paused for resume the tick does nothing at all, neither simulating nor
                    // posting UI work. A stop-time change made during the stop overrides the
                    // pause.
                    if ((Glob.resumeMode == true) && (Glob.plotPauseForResume == true) &&
                            (Glob.transStopIsChangedDuringStop == false)) {
                        return;
                    }
                    try {
                        Glob.circuit.simulateAndPlot();
                        // Copied to a final local so the posted UI task shows the text from this
                        // tick, even if the next tick changes Glob.infoBarSizeText before the post
                        // runs.
                        final String infoBarSizeText = Glob.infoBarSizeText;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Glob.informationBar && Glob.infoBarInvalidate) {
                                    if (infoBar != null && infoBarText != null && infoBarButton != null && infoBarSizeText != null) {
                                        infoBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                        infoBarText.setText(infoBarSizeText);
                                        hideInfoBarButton();
                                        if (!infoBar.isShowing()) {
                                            infoBar.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
                                        }
                                    }
                                    Glob.infoBarInvalidate = false;
                                }
                                if (Glob.plotCanvasInvalidate) {
                                    plotCanvas.invalidate();
                                    Glob.plotCanvasInvalidate = false;
                                }
                                if (Glob.mainCanvasInvalidate) {
                                    Glob.circuit.getMainCanvas().invalidate();
                                    Glob.mainCanvasInvalidate = false;
                                }


                                //**************************************************************************
                                // Stop the timer once the simulation is no longer running
                                //**************************************************************************
                                if (!Glob.plot && !Glob.plotPause && !Glob.transStopIsChangedDuringStop) {
                                    Glob.indicatorTimer = 1;
                                    stopTimer();
                                    String tmpText = mainActivityPrefs.getString("App theme", "Light");
                                    if (tmpText.equals("Dark")) {
                                        playButton.setImageResource(R.drawable.ic_media_play_black);
                                    } else {
                                        playButton.setImageResource(R.drawable.ic_media_play);
                                    }
                                    if (infoBar != null && infoBar.isShowing()) {  // hide infoBar when the simulation stops
                                        infoBar.dismiss();
                                        Glob.elementToPlace = null;
                                    }
                                }


                                // Reports a simulation error once: it logs the message, repaints
                                // the output subelements, redraws the plot, and then clears both
                                // error fields so later ticks do not repeat the toast.
                                if (Glob.simulationError) {
                                    if (Glob.errorOutput != null) {
                                        Glob.circuit.writeLog("MainActivity", Glob.errorOutput);
                                        Toast Toast_message = Toast.makeText(MainActivity.this, getResources().getString(R.string.Simulation_error) + ":\n\n" + Glob.errorOutput, Toast.LENGTH_SHORT);
                                        Toast_message.setGravity(Gravity.CENTER, 0, 0);
                                        Toast_message.show();
                                    }
                                    else {
                                        Toast Toast_message = Toast.makeText(MainActivity.this, getResources().getString(R.string.Simulation_error), Toast.LENGTH_SHORT);
                                        Toast_message.setGravity(Gravity.CENTER, 0, 0);
                                        Toast_message.show();
                                    }

                                    for (Sub sub : Glob.circuit.getOutSubelements()) {
                                        sub.getElem().processAndPaintSubelements(sub, false, true, true);
                                    }

                                    if (Glob.plotIsShown) {
                                        showPlotCanvas(true);
                                        // The time base is redrawn only for transient plots, not
                                        // for DC or AC analysis.
                                        if (Glob.circuit != null && !Glob.dcOrAcAnalysis) {
                                            Glob.circuit.drawTimeBase();
                                        }
                                    }

                                    // In continuous mode the cursor bars are left visible after an
                                    // error.
                                    if (!Glob.continuous) {
                                        hideCursors1();
                                        hideCursors2();
                                    }

                                    Glob.errorOutput = null;
                                    Glob.simulationError = false;
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Glob.circuit.writeLog("MainActivity", "Exception in startTimer()");
                    }
                }
            }, 0L, 30L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            Glob.circuit.writeLog("MainActivity", "RejectedExecutionException in startTimer()");
            Toast Toast_message = Toast.makeText(this, getResources().getString(R.string.Simulation_error), Toast.LENGTH_SHORT);
            Toast_message.setGravity(Gravity.CENTER, 0, 0);
            Toast_message.show();
        }
    } // end method startTimer


    /**
     * Flags netlist creation to stop and kills any external process before cancelling the timer.
     * cancel(true) also interrupts a tick that is still running. The caller then waits 50 ms, more
     * than one 30 ms period, and any interrupt during that wait is ignored.
     */
    public void stopTimer() {
        Glob.stopCreatingNetlist = true;
        if (Glob.process != null) {
            Glob.process.destroy();
        }
        if (Glob.timer != null && !Glob.timer.isDone()) {
            Glob.timer.cancel(true);
        }
        try { Thread.sleep(50); } catch (InterruptedException ie) {};
    }


    public void stopSimulation() {
        // Clearing plot before stopping means a UI task that is already queued will not treat the
        // simulation as still running.
        Glob.plot = false;

        stopTimer();

        Glob.plotPauseForResume = false;
        String tmpText = mainActivityPrefs.getString("App theme", "Light");
        if (tmpText.equals("Dark")) {
            playButton.setImageResource(R.drawable.ic_media_play_black);
        } else {
            playButton.setImageResource(R.drawable.ic_media_play);
        }
        if (infoBar != null && infoBar.isShowing()) {
            infoBar.dismiss();
        }

        Glob.elementToPlace = null;
    }


    public void updateScrollBars() {

        float mainFrameHeight = mainFrame.getHeight();
        int dy1 = Glob.dp(7);
        // Thumb length is the visible fraction of the page. A 1000 px frame showing a 2000 px
        // scaled page gives 1000 × 0.5 = 500, less 7 dp for the corner, and never less than 7 dp.
        double h = Math.floor(mainFrameHeight * Math.min(mainFrameHeight / (Glob.mScaleFactor * Glob.maxPageHeight), 1));
        double vHeight1 = Math.max(h - dy1, Glob.dp(7));
        int vHeight2 = (int) vHeight1;
        FrameLayout.LayoutParams vBarParams1 = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
        // With top gravity, the top margin alone places the thumb; the horizontal bar works the
        // same way, using the left margin.
        vBarParams1.gravity = Gravity.TOP | Gravity.RIGHT;
        vBarParams1.height = vHeight2;

        float maxShiftY1 = Math.max(Glob.maxPageHeight * Glob.mScaleFactor - mainFrameHeight, 0);
        int maxShiftY2 = Math.round(maxShiftY1);
        // The thumb moves over the free track, which is the frame minus the thumb minus 7 dp. It
        // moves by the size of the shift as a fraction of the largest possible shift, capped at 1.
        double vMargin1 = Math.floor((mainFrameHeight - vHeight2 - dy1) * Math.min(Math.abs(Glob.mShiftY / maxShiftY2), 1));
        int vMargin = (int) vMargin1;
        vBarParams1.setMargins(0, vMargin, 0, 0);
        verticalScrollBar.setLayoutParams(vBarParams1);

        float mainFrameWidth = mainFrame.getWidth();
        int dx1 = Glob.dp(7);
        double w = Math.floor(mainFrameWidth * Math.min(mainFrameWidth / (Glob.mScaleFactor * Glob.maxPageWidth), 1));
        double hWidth1 = Math.max(w - dx1, Glob.dp(7));
        int hWidth2 = (int) hWidth1;
        FrameLayout.LayoutParams hBarParams1 = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
        hBarParams1.gravity = Gravity.BOTTOM | Gravity.LEFT;
        hBarParams1.width = hWidth2;

        float maxShiftX1 = Math.max(Glob.maxPageWidth * Glob.mScaleFactor - mainFrameWidth, 0);
        int maxShiftX2 = Math.round(maxShiftX1);
        double hMargin1 = Math.floor(((float) (mainFrameWidth - hWidth2 - dx1) * (float) Math.min(Math.abs((float) (Glob.mShiftX / maxShiftX2)), 1)));
        int hMargin = (int) hMargin1;
        hBarParams1.setMargins(hMargin, 0, 0, 0);
        horizontalScrollBar.setLayoutParams(hBarParams1);
    }


    /**
     * Hides the bars by setting their thickness to 0. Their length and position stay as
     * updateScrollBars left them.
     */
    public void hideScrollBars() {
        FrameLayout.LayoutParams vBarParams = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
        vBarParams.width = 0;
        verticalScrollBar.setLayoutParams(vBarParams);

        FrameLayout.LayoutParams hBarParams = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
        hBarParams.height = 0;
        horizontalScrollBar.setLayoutParams(hBarParams);
    }


    public void showScrollBars() {
        FrameLayout.LayoutParams vBarParams = (FrameLayout.LayoutParams) verticalScrollBar.getLayoutParams();
        vBarParams.width = Glob.dp(7);
        verticalScrollBar.setLayoutParams(vBarParams);

        FrameLayout.LayoutParams hBarParams = (FrameLayout.LayoutParams) horizontalScrollBar.getLayoutParams();
        hBarParams.height = Glob.dp(7);
        horizontalScrollBar.setLayoutParams(hBarParams);
    }


    /**
     * Snaps the last touch to the nearest grid point and always returns true. With a spacing of
     * 20, x = 37 gives round(1.85) = 2, and 2 × 20 = 40.
     */
    private boolean getGriddedMousePos(Pos pt) {
        float gridSpacing = Glob.GRID_SPACING;
        float x = mousePosX;
        float y = mousePosY;
        pt.x = (int) (Math.round(x / gridSpacing) * gridSpacing);
        pt.y = (int) (Math.round(y / gridSpacing) * gridSpacing);
        return true;
    }


    /**
     * Two-tap state machine: the first ACTION_DOWN records the snapped start point, the second
     * finishes the wire. All other events are ignored, and the method always returns true.
     */
    private boolean createWireCallback(int event) {
        Pos point = new Pos();

        switch (event) {
            case MotionEvent.ACTION_DOWN:
                if (Glob.createState == Glob.CreateState.CREATE_START) {
                    Glob.createState = Glob.CreateState.CREATE_END;
                    getGriddedMousePos(startPoint);
                    Glob.circuit.showWireStart(startPoint.x, startPoint.y);
                }
                else {
                    getGriddedMousePos(endPoint);
                    // A wire whose start and end land on the same grid point is not created, but
                    // the start marker is still hidden and the page still returns to idle.
                    if ((startPoint.x != endPoint.x) || (startPoint.y != endPoint.y))   // check that wire start does not coincide with wire end
                    {
                        // A running simulation is stopped before the circuit is edited.
                        if (Glob.plot) {
                            stopSimulation();
                        }
                        Elem wire = new Elem(MainActivity.this, "Wire");
                        // The order matters: crossing wires are split before nodes are
                        // recalculated, and the undo snapshot is taken last, so that it already
                        // holds the split wires and the new nodes.
                        Glob.circuit.createWireObject(wire, startPoint, point, point, endPoint, true, 0, true);

                        // Check if there are crossing wires that need to be split
                        Glob.circuit.findCrossections(wire);
                        // Recalculate Nodes
                        Glob.circuit.programAfterPossibleNodesChange();
                        Glob.circuit.bringJunctionsToFront();
                        Glob.circuit.setCircuitChanged(true);
                        Glob.circuit.undoSavestate();    // create new savestate
                    }
                    Glob.circuit.hideWireStart(startPoint.x, startPoint.y);
                    Glob.circuit.animateWireEnd(endPoint.x, endPoint.y);
                    Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                    Glob.circuit.setSelectionVariable();
                    Glob.circuit.setEyeIcon();
                    Glob.circuit.setPropertiesIcon();
                }
        }

        return true;
    }

    /**
     * Two-tap rubber-band selection. The first tap clears the current selection and closes the
     * parameter window; the second tap selects the elements inside the rectangle.
     */
    private boolean selectionCallback(int event) {
        Pos tmpPoint1 = new Pos();
        Pos tmpPoint2 = new Pos();
        Pos tlPoint = new Pos();
        Pos brPoint = new Pos();

        switch (event) {
            case MotionEvent.ACTION_DOWN:
                if (Glob.createState == Glob.CreateState.CREATE_START) {
                    Glob.createState = Glob.CreateState.CREATE_END;
                    getGriddedMousePos(startPoint);
                    Glob.circuit.selectAllElements(false, false);
                    Glob.circuit.showSelectionCross(startPoint.x, startPoint.y);
                    if (Glob.paramWindowIsShown) {
                        hideParamWindow();
                        Glob.paramWindowIsShown = false;
                    }
                }
                else {
                    getGriddedMousePos(endPoint);
                    int dx = endPoint.x - startPoint.x;
                    int dy = endPoint.y - startPoint.y;
                    // A zero-size rectangle leaves the selection unchanged.
                    if ((Math.abs(dx) > 0) || (Math.abs(dy) > 0)) {
                        // The corners are normalised, so the rectangle can be dragged in any
                        // direction.
                        tlPoint.x = Math.min(startPoint.x, endPoint.x);
                        tlPoint.y = Math.min(startPoint.y, endPoint.y);
                        brPoint.x = Math.max(startPoint.x, endPoint.x);
                        brPoint.y = Math.max(startPoint.y, endPoint.y);
                        Glob.circuit.animateSelectionRect(tlPoint.x, tlPoint.y, brPoint.x, brPoint.y);

                        for (Elem elem : Glob.circuit.getCircuitElements()) {
                            elem.getAllCanvasesAbsBounds(tmpPoint1, tmpPoint2);
                            // An element is selected only if all of its canvas bounds lie inside
                            // the rectangle, edges included; every other element is deselected.
                            if ((tlPoint.x <= tmpPoint1.x) && (brPoint.x >= tmpPoint2.x) && (tlPoint.y <= tmpPoint1.y) && (brPoint.y >= tmpPoint2.y)) {
                                elem.selectElement(true, false);
                            } else
                                elem.selectElement(false, false);
                        }
                        Glob.circuit.setSelectionVariable();
                        Glob.circuit.setEyeIcon();
                        Glob.circuit.setPropertiesIcon();
                    }
                    Glob.circuit.hideSelectionCross();
                    Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                }
        }

        return true;
    }


    //************************************************* Cursors
    private void createCursorWindow() {
        // Generated ids let cursor bar 1 sit below the plot and cursor bar 2 sit below bar 1. Both
        // start hidden, with a maximum of 0, until showCursor sizes them.
        Glob.cursor1SeekLayout = new LinearLayout(this);
        Glob.cursor1SeekLayout.setId(Glob.generateViewId());
        Glob.cursor2SeekLayout = new LinearLayout(this);
        Glob.cursor2SeekLayout.setId(Glob.generateViewId());

        RelativeLayout.LayoutParams cursor1Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        cursor1Params.addRule(RelativeLayout.BELOW, plotCanvas.getId());
        Glob.cursor1SeekLayout.setLayoutParams(cursor1Params);
        Glob.cursor1SeekLayout.setOrientation(LinearLayout.HORIZONTAL);
        Glob.cursor1SeekLayout.setBackgroundColor(barColor);
        Glob.cursor1SeekLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams cursor2Params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        cursor2Params.addRule(RelativeLayout.BELOW, Glob.cursor1SeekLayout.getId());
        Glob.cursor2SeekLayout.setOrientation(LinearLayout.HORIZONTAL);
        Glob.cursor2SeekLayout.setLayoutParams(cursor2Params);
        Glob.cursor2SeekLayout.setBackgroundColor(barColor);
        Glob.cursor2SeekLayout.setVisibility(View.GONE);

        Glob.cursor1Label = new TextView(this);
        Glob.cursor1Label.setText("C1");
        Glob.cursor1Label.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        Glob.cursor1Label.setGravity(Gravity.CENTER);
        Glob.cursor2Label = new TextView(this);
        Glob.cursor2Label.setText("C2");
        Glob.cursor2Label.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        Glob.cursor2Label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(Glob.dp(35), LinearLayout.LayoutParams.MATCH_PARENT);
        Glob.cursor1Label.setLayoutParams(tvParams);
        Glob.cursor2Label.setLayoutParams(tvParams);

        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        Glob.cursor1Seek = new SeekBar(this);
        Glob.cursor1Seek.setMax(0);
        Glob.cursor1Seek.setProgress(0);
        Glob.cursor1Seek.setLayoutParams(sbParams);
        Glob.cursor2Seek = new SeekBar(this);
        Glob.cursor2Seek.setMax(0);
        Glob.cursor2Seek.setProgress(0);
        Glob.cursor2Seek.setLayoutParams(sbParams);

        Glob.cursor1SeekLayout.addView(Glob.cursor1Label);
        Glob.cursor1SeekLayout.addView(Glob.cursor1Seek);
        Glob.cursor2SeekLayout.addView(Glob.cursor2Label);
        Glob.cursor2SeekLayout.addView(Glob.cursor2Seek);

        SeekBar.OnSeekBarChangeListener seekBarCursor1Changed = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int cursor1ProgressValue, boolean fromUser) {
                int cursor1ProgressValue1 = seekBar.getProgress();
                Glob.cursor1Value = cursor1ProgressValue1;
                Glob.circuit.drawPlot();
                plotCanvas.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        Glob.cursor1Seek.setOnSeekBarChangeListener(seekBarCursor1Changed);

        SeekBar.OnSeekBarChangeListener seekBarCursor2Changed = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int cursor2ProgressValue, boolean fromUser) {
                int cursor2ProgressValue1 = seekBar.getProgress();
                Glob.cursor2Value = cursor2ProgressValue1;
                Glob.circuit.drawPlot();
                plotCanvas.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        Glob.cursor2Seek.setOnSeekBarChangeListener(seekBarCursor2Changed);
    }


    public void showCursor1() {
        float width = mainLayout.getWidth();
        int height = calculatePlotHeight();
        float scale = Glob.calculatePlotFontScale();
        // Text size follows the plot height. A 580 px plot gives round(580 / 5.8) = 100, so the
        // size is scale × 100 / 2.586, about 38.7 × scale.
        long roundedHeight = Math.round(height / 5.8);
        TextPaint tp = Glob.createPlotTextPaint(scale * roundedHeight / 2.586f);
        float leftBoundary  = Glob.calculatePlotBorders(true,  width, tp);   // values in px
        float rightBoundary = Glob.calculatePlotBorders(false, width, tp);   // values in px

        if (leftBoundary > Glob.dp(40)) {
            Glob.cursor1Label.setTextAppearance(this,android.R.style.TextAppearance_Medium);
        }
        else {
            Glob.cursor1Label.setTextAppearance(this,android.R.style.TextAppearance_Small);
        }

        // The label takes up the plot's left border and the bar spans the plot width between the
        // borders. The maximum is that length in px, so one progress step equals one pixel, and
        // the cursor restarts at 0 every time it is shown.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams((int) leftBoundary, LinearLayout.LayoutParams.MATCH_PARENT);
        float barLength = width - leftBoundary - rightBoundary;
        int barLength1 = (int) barLength;
        Glob.cursor1Label.setLayoutParams(tvParams);
        Glob.cursor1Seek.setMax(barLength1);
        Glob.cursor1Seek.setProgress(0);

        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(barLength1, LinearLayout.LayoutParams.WRAP_CONTENT);
        Glob.cursor1Seek.setLayoutParams(sbParams);

        Glob.cursor1SeekLayout.setVisibility(LinearLayout.VISIBLE);
    }


    public void showCursor2() {
        float width = mainLayout.getWidth();
        int height = calculatePlotHeight();
        float scale = Glob.calculatePlotFontScale();
        long roundedHeight = Math.round(height / 5.8);
        TextPaint tp = Glob.createPlotTextPaint(scale * roundedHeight / 2.586f);
        float leftBoundary  = Glob.calculatePlotBorders(true,  width, tp);   // values in px
        float rightBoundary = Glob.calculatePlotBorders(false, width, tp);   // values in px

        if (leftBoundary > Glob.dp(40)) {
            Glob.cursor2Label.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
        else {
            Glob.cursor2Label.setTextAppearance(this, android.R.style.TextAppearance_Small);
        }

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams((int) leftBoundary, LinearLayout.LayoutParams.MATCH_PARENT);
        float barLength = width - leftBoundary - rightBoundary;
        int barLength1 = (int) barLength;
        Glob.cursor2Label.setLayoutParams(tvParams);
        Glob.cursor2Seek.setMax(barLength1);
        Glob.cursor2Seek.setProgress(0);

        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(barLength1, LinearLayout.LayoutParams.WRAP_CONTENT);
        Glob.cursor2Seek.setLayoutParams(sbParams);

        Glob.cursor2SeekLayout.setVisibility(LinearLayout.VISIBLE);
    }


    public void hideCursors1() {
        Glob.cursor1SeekLayout.setVisibility(LinearLayout.GONE);
    }
    public void hideCursors2() {
        Glob.cursor2SeekLayout.setVisibility(LinearLayout.GONE);
    }
}
