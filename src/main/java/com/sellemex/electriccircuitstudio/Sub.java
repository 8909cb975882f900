/*
 * Models one sub-element of a circuit element: a set of string properties read and written through
 * paired setters and getters, plus an Android view that draws the sub-element. The view can draw a
 * box, a frame, a selection outline, a cursor line, and either a plot bitmap or a text item. On
 * every draw the view places itself by translating to boxLeft plus the drag shift plus the owning
 * Elem's position, and rotates about the pivot (x, y) by the Elem's rotation plus rotTotal. A
 * touch selects the sub-element and its Elem if it was not already selected. A long press in
 * Normal mode switches the page to PAGE_DRAG_SUB; moves then add to xShift and yShift, and lifting
 * the finger stores the shift and saves an undo state. getLibraryConstant resolves symbol data,
 * and for custom elements it relies on setCustomSubLibraryConstant having parsed the Elem's active
 * sub text first.
 */
package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sub {

    /**
     * Activity used as the Context for the view, the gesture detector and the vibrator service,
     * and used to hide the parameter window on touch-down.
     */
    private MainActivity context;
    /**
     * Parent layout of mainCanvas; rootInvalidate looks it up the first time it is needed.
     */
    private RelativeLayout root;
    /**
     * The view that draws this sub-element and receives its touches; it is created once in the
     * constructor and returned by getMainCanvas.
     */
    private View mainCanvas;

    /**
     * Receives touch events only in Normal mode; its long-press callback is what enables dragging.
     */
    private GestureDetector gestureDetector;
    
    /**
     * String properties of the sub-element. Each buffer is created once in the constructor, and
     * its setter replaces the contents in place, so a buffer obtained from a getter always holds
     * the current value.
     */
    private StringBuffer name;
    private StringBuffer title;
    private StringBuffer description;
    private StringBuffer type;
    private StringBuffer constant;
    private StringBuffer editable;
    private StringBuffer text;
    private StringBuffer font;
    private StringBuffer value;
    private StringBuffer unit;
    private StringBuffer minValue;
    private StringBuffer maxValue;
    private StringBuffer denotation;
    private StringBuffer designation;
    private StringBuffer modelType;
    private StringBuffer subckt;
    private StringBuffer shift;
    private StringBuffer scale;
    private StringBuffer rotation;
    private StringBuffer showGraph;
    private StringBuffer showText;
    private StringBuffer showIndicator;
    private StringBuffer showPlot;
    private StringBuffer showBox;
    private StringBuffer numType;
    private StringBuffer cursor1;
    private StringBuffer cursor2;
    private StringBuffer points;
    private StringBuffer transStart;
    private StringBuffer transStop;
    private StringBuffer transPointCount;
    private StringBuffer transInitCond;
    private StringBuffer dcStart;
    private StringBuffer dcStop;
    private StringBuffer dcStep;
    private StringBuffer dcSrc;
    private StringBuffer acStart;
    private StringBuffer acStop;
    private StringBuffer acPointCount;
    private StringBuffer acType;
    private StringBuffer analysis;
    private StringBuffer showGrid;
    private StringBuffer plotColor;
    private StringBuffer canvasBackgroundColor;
    private StringBuffer canvasTextColor;
    private StringBuffer lineWidth;
    private StringBuffer date;
    private StringBuffer minSize;
    private StringBuffer maxSize;
    private StringBuffer foregroundColor;
    private StringBuffer backgroundColor;
    private StringBuffer roundedBox;
    private StringBuffer gridColor;
    private StringBuffer boxMargins;
    private StringBuffer textboxMargins;
    private StringBuffer showPins;
    private StringBuffer iecSymbols;
    private StringBuffer version;
    private StringBuffer alignment;
    private StringBuffer precision;
    private StringBuffer autoTime;
    private StringBuffer lineColor;
    private StringBuffer plotForegroundColor;
    private StringBuffer plotBackgroundColor;
    private StringBuffer boxBorderColor;
    private StringBuffer controlColor;
    private StringBuffer graphLineWidth;
    private StringBuffer forcePreserve;
    private StringBuffer forceGear;
    private StringBuffer wireColor;

    /**
     * Shared by every drawing step in onDraw; each step sets its own color and style before
     * drawing, and the stroke width of 5 applies to all outlines and to the cursor line.
     */
    private Paint paint;
    
    private float indicatorValue;
    
    private float boxLeft;                      //the left boundary of the bitmap box
    /**
     * Together with boxLeft, this gives the view's base offset in onDraw, before the drag shift
     * and the Elem position are added.
     */
    private float boxTop;
    private float boxWidth;                     //actual width of the bitmap box
    /**
     * boxWidth and boxHeight are rounded up to whole pixels for the view's layout size, and they
     * bound every rectangle drawn.
     */
    private float boxHeight;
    
    private float x;                            //coordinates of the draggable pivot
    /**
     * onDraw turns x and y into view-local pivot coordinates by subtracting boxLeft and boxTop.
     */
    private float y;
    
    private boolean textItemVisibility;
    
    private int xLast;                          //touch-point last coordinates   
    private int yLast;
    
    private int xShift;                         //x and y shifts of the draggable element's pivot
    /**
     * Held in unscaled units: ACTION_MOVE divides screen deltas by Glob.mScaleFactor, and
     * ACTION_UP writes the pair into the shift property.
     */
    private int yShift;
    
    private int anch;
    
    /**
     * Set on the first touch of an unselected sub-element; ACTION_DOWN reads it to decide whether
     * the selection steps run.
     */
    private boolean selected;
    
    /**
     * Visibility flags for the drawing steps. When all of these, the text flag and both cursor
     * flags are false, onDraw shrinks the view to 1x1.
     */
    private boolean rectFrameVisibility;
    private boolean rectSelectVisibility;
    private boolean rectBoxVisibility;

    /**
     * Corner radius of the filled box when roundedBox is "yes"; starts at 20.
     */
    private float boxRadius;

    /**
     * Reused for the rounded box so that onDraw does not allocate a RectF on every draw.
     */
    private RectF rect;
    
    private boolean indicatorVisibility;
    /**
     * Either cursor flag draws the same vertical line at the view's left edge, in the plot color.
     */
    private boolean cursor1Visibility;
    private boolean cursor2Visibility;

    private int timer;

    private float outValue;
    private float outTime;
    
    private float scaleNumber;
    
    /**
     * onDraw adds rotTotal to the Elem's rotation when it rotates the view.
     */
    private int rotTotal;
    private int rotDialog;

    /**
     * Passed straight to Paint.setColor, so it holds a packed color value, not an index.
     */
    private int boxColorNumber;
    private int labelColorNumber;
    /**
     * Index into Glob.plotColorsRgba, used for the cursor line color.
     */
    private int plotColorNumber;
    
    private Vibrator vibe;
    
    private int[] bounds;                       //absolute bounds
    
    private int column;

    private boolean itIsRefdes;
    private boolean itIsLabel;

    private Bitmap graphBitmap;                 //bitmap of a plot, painted onto the custom view
    
    /**
     * Drawn only when textItemVisibility is set and no plot bitmap is being shown.
     */
    private TextDrawable textItem;
    /**
     * Owning element: its position and rotation place the view, and its name and selection are
     * used by the touch handling.
     */
    private Elem elem;
    /**
     * Both pin numbers start at 1.
     */
    private int pin1Number;
    private int pin2Number;

    /**
     * Built by setCustomSubLibraryConstant and returned for sub-elements of a Custom element; it
     * stays null until that parse runs for a matching label type.
     */
    private LibraryConstant customLibraryConstant;
    
    /**
     * Sets up the drawing state, the gesture detector and the view, then creates every string
     * property as an empty buffer. The view's draw and touch code read these buffers, so they must
     * exist before the view is used.
     */
    public Sub(MainActivity con) {
        
        context = con;
           
        paint = new Paint();
        // Square caps extend each line end by half the stroke width, so the outline edges meet
        // fully at the corners.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(5);

        textItem = new TextDrawable();
        textItemVisibility = false;
        
        itIsRefdes = false;
        itIsLabel = false;
        
        pin1Number = 1;
        pin2Number = 1;
        
        graphBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);      //until a graph is painted, it equals 1x1 px
        
        // With opaque graphs, the placeholder takes the canvas background color with alpha forced
        // to 0xff; otherwise it is cleared to transparent.
        if (Glob.nontransparentGraphs) {
            int color = Glob.canvas_background_color;
            graphBitmap.eraseColor(Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            graphBitmap.eraseColor(0);    //fully transparent
        }
        
        indicatorValue = 1;
        
        xShift = 0;
        yShift = 0;
        
        rectFrameVisibility = false;
        rectSelectVisibility = false;
        rectBoxVisibility = false;
        
        indicatorVisibility = false;
        cursor1Visibility = false;
        cursor2Visibility = false;
        
        boxRadius = 20;

        rect = new RectF();

        bounds = new int[4];
        
        scaleNumber = 1;
        
        rotDialog = 0;
        rotTotal = 0;

        boxColorNumber = 0;
        labelColorNumber = 0;
        plotColorNumber = 0;

        timer = 0;
        outValue = 0;
        outTime = 0;
        
        // Used for the 100 ms vibration that confirms a long press.
        vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // This state change is what unlocks dragging, because ACTION_MOVE ignores moves
                // unless the page is in this state.
                Glob.circuit.setState(Circuit.PageState.PAGE_DRAG_SUB);

                vibe.vibrate(100);
            }
        });
        
        mainCanvas = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // save and restore bracket the drawing; the pivot, rotation and translation set
                // below are view properties, not canvas transforms.
                canvas.save();
                
                // The Main sub-element in settings holds the IEC or IEEE symbol choice, which is
                // used to hide the variant not in use.
                Sub sub = Glob.settings.getSubOfName("Main");
      
                // Because && binds tighter than ||, the view is hidden in three cases: nothing is
                // set visible; the name ends in "-iec" while Main's iecSymbols is "no"; or the
                // name ends in "-ieee" while iecSymbols is "yes".
                if (!textItemVisibility && !rectSelectVisibility && !rectFrameVisibility && !rectBoxVisibility && !cursor1Visibility && !cursor2Visibility ||
                    getSub().getName().toString().endsWith("-iec") && sub.getIecSymbols().toString().equals("no") ||
                    getSub().getName().toString().endsWith("-ieee") && sub.getIecSymbols().toString().equals("yes")) {
                    
                    // Hiding works by shrinking the layout size to 1x1 pixel rather than by
                    // changing visibility; setLayoutParams requests a new layout.
                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)getLayoutParams();
                    llp.width = 1;
                    llp.height = 1;
                    setLayoutParams(llp);
                } else {
                    
                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)getLayoutParams();
                    // Sizes are rounded up, so a box of 40.2 by 18.5 gets a 41 by 19 view and its
                    // right and bottom edges are not clipped.
                    llp.width = (int)Math.ceil(boxWidth);
                    llp.height = (int)Math.ceil(boxHeight);
                    setLayoutParams(llp);
                    
                    //frame & box:
                    
                    if (rectBoxVisibility && (getShowGraph() == null || !getShowGraph().toString().equals("yes"))) {
                        // The fill is skipped when showGraph is "yes", which leaves the plot
                        // bitmap on its own background.
                        paint.setColor(boxColorNumber);
                        paint.setStyle(Paint.Style.FILL);
                      
                        // rect is set only for the rounded case, because the square case passes
                        // its coordinates directly.
                        if (roundedBox != null && roundedBox.toString().equals("yes")) {
                            rect.set(0, 0, boxWidth, boxHeight);
                            canvas.drawRoundRect(rect, boxRadius, boxRadius, paint);
                        } else {
                            canvas.drawRect(0, 0, boxWidth, boxHeight, paint);
                        }
                    }
                    
                    if (rectFrameVisibility) {
                        // The frame uses the global border color; the selection outline below is
                        // drawn over the same rectangle in red.
                        paint.setColor(Glob.box_border_color);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(0, 0, boxWidth, boxHeight, paint);
                    }
                    
                    if (rectSelectVisibility) {
                        paint.setColor(Color.RED);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(0, 0, boxWidth, boxHeight, paint);
                    }
                  
                    if (cursor1Visibility || cursor2Visibility) {
                        // plotColorNumber must be a valid index into Glob.plotColorsRgba, and that
                        // entry must be a string that Color.parseColor accepts; otherwise this
                        // call throws.
                        paint.setColor(Color.parseColor(Glob.plotColorsRgba[plotColorNumber]));
                        paint.setStyle(Paint.Style.STROKE);
                        // The cursor is a vertical line along the view's left edge, so the view's
                        // translation decides where it appears.
                        canvas.drawLine(0, 0, 0, boxHeight, paint);
                    }
                    
                    //text or plot:
                    
                    if (getShowGraph() != null && getShowGraph().toString().equals("yes") && graphBitmap.getWidth() > 1) {
                        // A width above 1 separates a painted plot from the 1x1 placeholder; when
                        // only the placeholder exists, the text item is drawn instead if it is
                        // visible.
                        canvas.drawBitmap(graphBitmap, 0, 0, null);
                    } else if (textItemVisibility) {
                        textItem.draw(canvas);
                    }

                    //pivot: 

                    setPivotX(x - boxLeft);
                    // The pivot is made local to the view by subtracting the box origin: for
                    // example, x 120 with boxLeft 100 gives pivot X 20.
                    setPivotY(y - boxTop);

                    // The rotation combines the Elem's rotation with this sub-element's own
                    // rotTotal and turns about the pivot just set.
                    setRotation(elem.getRotation() + rotTotal);

                    // The position is the sum of the box origin, the drag shift and the Elem
                    // position: for example, boxLeft 100, xShift 26 and Elem X 300 give a
                    // translation of 426. Because it is set here, each redraw picks up the shifts
                    // changed by ACTION_MOVE.
                    setTranslationX(boxLeft + xShift + elem.getPosX());
                    setTranslationY(boxTop + yShift + elem.getPosY());
                }
                
                canvas.restore();
            }  
            
            // Handles the select, drag and drop steps of a touch gesture. Every path after the
            // first check returns true, so the MOVE and UP events of the gesture keep coming to
            // this view.
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                
                // Returning false leaves the touch to other views for Textbox elements, for
                // sub-elements whose editable is "no", and in the selection and wire page states.
                if (getSub().getElem().getName().equals("Textbox") || getSub().getEditable().toString().equals("no") ||
                    Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION || Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE) { 
                    return false;  
                }

                // Long-press detection, and therefore dragging, is only possible in Normal mode.
                if (Glob.mode.equals("Normal")) gestureDetector.onTouchEvent(event);

                // Raw screen coordinates are used because this view moves while it is dragged;
                // view-local coordinates would shift under the finger.
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {

                        xLast = X;
                        yLast = Y;
                    
                        // Takes a copy of selected before selectAllElements runs, so the branch
                        // below depends on the state at touch time.
                        boolean sel = selected;
                            
                        // When a different single element was selected, its temporary labels are
                        // turned off before the selection moves to this sub-element.
                        if (!selected && Glob.circuit.getSelectedElements() != null && Glob.circuit.getSelectedElements().size() == 1) {
                            if (!Glob.circuit.getSelectedElements().contains(getElem()))
                                Glob.circuit.getSelectedElements().get(0).setTemporaryDisplayLabels(false);
                        }
                    
                        Glob.circuit.selectAllElements(false, false);

                        // Runs only if this sub-element was not selected at touch time. It gets
                        // the red outline and becomes the circuit's selected sub-element, its Elem
                        // is selected, the parent is redrawn, and the circuit's selection variable
                        // and icons are updated.
                        if (!sel) {
                            selected = true;
                            rectSelectVisibility = true;

                            Glob.circuit.setSelectedSubelement(getSub());
                            
                            getElem().selectElement(true, true);

                            rootInvalidate();

                            Glob.circuit.setSelectionVariable();

                            Glob.circuit.setEyeIcon();
                            Glob.circuit.setPropertiesIcon();
                        }
                    
                        // Any open parameter window is closed on touch-down, whether or not the
                        // selection changed.
                        if (Glob.paramWindowIsShown) {
                            context.hideParamWindow();
                            Glob.paramWindowIsShown = false;
                        }
                            
                        break;    
                    }
                    case MotionEvent.ACTION_MOVE: {

                        // Until a long press switches the page to PAGE_DRAG_SUB, moves are
                        // consumed without shifting the view.
                        if (Glob.circuit.getState() != Circuit.PageState.PAGE_DRAG_SUB) {
                            return true;
                        }
                        
                        //x and y shifts of the draggable element's pivot:

                        xShift = Math.round(xShift + (X - xLast) / Glob.mScaleFactor);
                        // Screen deltas are divided by Glob.mScaleFactor to give unscaled units
                        // and are rounded on each event: for example, xShift 10 with a 31 px move
                        // at scale 2 gives round(25.5) = 26.
                        yShift = Math.round(yShift + (Y - yLast) / Glob.mScaleFactor);
                            
                        //save the previous touch coordinates:

                        xLast = X;
                        // Updating the last point makes each delta relative to the previous event
                        // rather than to the touch-down point.
                        yLast = Y;
                            
                        // Redrawing the parent runs onDraw again, which applies the new shift to
                        // the view's translation.
                        rootInvalidate();
                            
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        
                        // Runs on every lift in Normal mode, whether or not a drag took place.
                        if (Glob.mode.equals("Normal")) {

                            // The shift is stored as text: for example, xShift 26 and yShift -4
                            // become "(26 -4)".
                            setShift("(" + Integer.toString(xShift) + ' ' + Integer.toString(yShift) + ")");

                            // For a Custom element, its custom parameters are also rebuilt from
                            // this sub-element's title.
                            if (getElem().getName().equals("Custom element")) {
                                getElem().setCustomParameters(getTitle().toString());
                            }
                            
                            // Called after the shift property is stored, so the Elem's pass over
                            // its sub-elements sees the new value.
                            elem.processAndPaintSubelements(null, false, false, false);
                            
                            // Leaving the drag state means later moves are ignored until the next
                            // long press; the change is then flagged and an undo state is saved.
                            Glob.circuit.setState(Circuit.PageState.PAGE_IDLE);
                            
                            Glob.circuit.setCircuitChanged(true);
                            Glob.circuit.undoSavestate();
                            Glob.checkProgram("Sub's ACTION_UP");
                        }
                       
                        break;
                    }
                }
                return true;
            }
        };
        
        name = new StringBuffer("");
        title = new StringBuffer("");
        description = new StringBuffer("");
        type = new StringBuffer("");
        constant = new StringBuffer("");
        editable = new StringBuffer("");
        text = new StringBuffer("");
        font = new StringBuffer("");
        value = new StringBuffer("");
        unit = new StringBuffer("");
        minValue = new StringBuffer("");
        maxValue = new StringBuffer("");
        denotation = new StringBuffer("");
        designation = new StringBuffer("");
        modelType = new StringBuffer("");
        subckt = new StringBuffer("");
        shift = new StringBuffer("");
        scale = new StringBuffer("");
        rotation = new StringBuffer("");
        showGraph = new StringBuffer("");
        showText = new StringBuffer("");
        showIndicator = new StringBuffer("");
        showPlot = new StringBuffer("");
        showBox = new StringBuffer("");
        numType = new StringBuffer("");
        cursor1 = new StringBuffer("");
        cursor2 = new StringBuffer("");
        points = new StringBuffer("");
        transStart = new StringBuffer("");
        transStop = new StringBuffer("");
        transPointCount = new StringBuffer("");
        transInitCond = new StringBuffer("");
        dcStart = new StringBuffer("");
        dcStop = new StringBuffer("");
        dcStep = new StringBuffer("");
        dcSrc = new StringBuffer("");
        acStart = new StringBuffer("");
        acStop = new StringBuffer("");
        acPointCount = new StringBuffer("");
        acType = new StringBuffer("");
        analysis = new StringBuffer("");
        showGrid = new StringBuffer("");
        plotColor = new StringBuffer("");
        canvasBackgroundColor = new StringBuffer("");
        canvasTextColor = new StringBuffer("");
        lineWidth = new StringBuffer("");
        date = new StringBuffer("");
        minSize = new StringBuffer("");
        maxSize = new StringBuffer("");
        foregroundColor = new StringBuffer("");
        backgroundColor = new StringBuffer("");
        roundedBox = new StringBuffer("");
        gridColor = new StringBuffer("");
        boxMargins = new StringBuffer("");
        textboxMargins = new StringBuffer("");
        showPins = new StringBuffer("");
        iecSymbols = new StringBuffer("");
        version = new StringBuffer("");
        alignment = new StringBuffer("");
        precision = new StringBuffer("");
        autoTime = new StringBuffer("");
        lineColor = new StringBuffer("");
        plotForegroundColor = new StringBuffer("");
        plotBackgroundColor = new StringBuffer("");
        boxBorderColor = new StringBuffer("");
        controlColor = new StringBuffer("");
        graphLineWidth = new StringBuffer("");
        forcePreserve = new StringBuffer("");
        forceGear = new StringBuffer("");
        wireColor = new StringBuffer("");
    }

    /**
     * Caches the parent on the first call, so mainCanvas must already be attached to a
     * RelativeLayout by then; later calls reuse the cached parent.
     */
    private void rootInvalidate() {
        
        if (root == null) root = (RelativeLayout)mainCanvas.getParent();
        root.invalidate();
    }

    /**
     * Each setter clears and refills its buffer in place instead of replacing it, so references
     * handed out by the getters see the new text. A null argument appends the text "null".
     */
    public void setName(String n) {name.delete(0, name.length()); name.append(n);}          
    public void setTitle(String t) {title.delete(0, title.length()); title.append(t);}
    public void setDescription(String d) {description.delete(0, description.length()); description.append(d);}
    public void setType(String t) {type.delete(0, type.length()); type.append(t);}          
    public void setConstant(String c) {constant.delete(0, constant.length()); constant.append(c);} 
    public void setEditable(String e) {editable.delete(0, editable.length()); editable.append(e);} 
    public void setText(String t) {text.delete(0, text.length()); text.append(t);}          
    public void setFont(String f) {font.delete(0, font.length()); font.append(f);}          
    public void setValue(String v) {value.delete(0, value.length()); value.append(v);}      
    public void setUnit(String u) {unit.delete(0, unit.length()); unit.append(u);}          
    public void setMinValue(String m) {minValue.delete(0, minValue.length()); minValue.append(m);}      
    public void setMaxValue(String M) {maxValue.delete(0, maxValue.length()); maxValue.append(M);}     
    public void setDenotation(String d) {denotation.delete(0, denotation.length()); denotation.append(d);}  
    public void setDesignation(String d) {designation.delete(0, designation.length()); designation.append(d);}  
    public void setModelType(String m) {modelType.delete(0, modelType.length()); modelType.append(m);}    
    public void setSubckt(String s) {subckt.delete(0, subckt.length()); subckt.append(s);}          
    public void setShift(String s) {shift.delete(0, shift.length()); shift.append(s);}      
    public void setScale(String s) {scale.delete(0, scale.length()); scale.append(s);}      
    public void setRotation(String r) {rotation.delete(0, rotation.length()); rotation.append(r);}   
    public void setShowGraph(String s) {showGraph.delete(0, showGraph.length()); showGraph.append(s);}  
    public void setShowText(String s) {showText.delete(0, showText.length()); showText.append(s);}    
    public void setShowIndicator(String s) {showIndicator.delete(0, showIndicator.length()); showIndicator.append(s);} 
    public void setShowPlot(String s) {showPlot.delete(0, showPlot.length()); showPlot.append(s);}  
    public void setShowBox(String s) {showBox.delete(0, showBox.length()); showBox.append(s);}  
    public void setNumType(String n) {numType.delete(0, numType.length()); numType.append(n);}  
    public void setCursor1(String c) {cursor1.delete(0, cursor1.length()); cursor1.append(c);} 
    public void setCursor2(String c) {cursor2.delete(0, cursor2.length()); cursor2.append(c);} 
    public void setPoints(String p) {points.delete(0, points.length()); points.append(p);}    
    public void setTransStart(String t) {transStart.delete(0, transStart.length()); transStart.append(t);}
    public void setTransStop(String t) {transStop.delete(0, transStop.length()); transStop.append(t);}
    public void setTransPointCount(String t) {transPointCount.delete(0, transPointCount.length()); transPointCount.append(t);}
    public void setTransInitCond(String t) {transInitCond.delete(0, transInitCond.length()); transInitCond.append(t);}
    public void setDcStart(String d) {dcStart.delete(0, dcStart.length()); dcStart.append(d);}  
    public void setDcStop(String d) {dcStop.delete(0, dcStop.length()); dcStop.append(d);}  
    public void setDcStep(String d) {dcStep.delete(0, dcStep.length()); dcStep.append(d);}
    public void setDcSrc(String d) {dcSrc.delete(0, dcSrc.length()); dcSrc.append(d);}
    public void setAcStart(String a) {acStart.delete(0, acStart.length()); acStart.append(a);}  
    public void setAcStop(String a) {acStop.delete(0, acStop.length()); acStop.append(a);}  
    public void setAcPointCount(String a) { acPointCount.delete(0, acPointCount.length()); acPointCount.append(a);}  
    public void setAcType(String a) {acType.delete(0, acType.length()); acType.append(a);}  
    public void setAnalysis(String a) {analysis.delete(0, analysis.length()); analysis.append(a);}  
    public void setShowGrid(String s) {showGrid.delete(0, showGrid.length()); showGrid.append(s);}  
    public void setPlotColor(String p) {plotColor.delete(0, plotColor.length()); plotColor.append(p);}  
    public void setCanvasBackgroundColor(String b) {canvasBackgroundColor.delete(0, canvasBackgroundColor.length()); canvasBackgroundColor.append(b);}  
    public void setCanvasTextColor(String t) {canvasTextColor.delete(0, canvasTextColor.length()); canvasTextColor.append(t);}
    public void setLineWidth(String l) {lineWidth.delete(0, lineWidth.length()); lineWidth.append(l);}    
    public void setDate(String d) {date.delete(0, date.length()); date.append(d);}  
    public void setMinSize(String s) {minSize.delete(0, minSize.length()); minSize.append(s);}
    public void setMaxSize(String s) {maxSize.delete(0, maxSize.length()); maxSize.append(s);} 
    public void setForegroundColor(String f) {foregroundColor.delete(0, foregroundColor.length()); foregroundColor.append(f);} 
    public void setBackgroundColor(String b) {backgroundColor.delete(0, backgroundColor.length()); backgroundColor.append(b);} 
    public void setRoundedBox(String s) {roundedBox.delete(0, roundedBox.length()); roundedBox.append(s);}  
    public void setGridColor(String g) {gridColor.delete(0, gridColor.length()); gridColor.append(g);}  
    public void setBoxMargins(String b) {boxMargins.delete(0, boxMargins.length()); boxMargins.append(b);}    
    public void setTextboxMargins(String t) {textboxMargins.delete(0, textboxMargins.length()); textboxMargins.append(t);}
    public void setShowPins(String s) {showPins.delete(0, showPins.length()); showPins.append(s);}    
    public void setIecSymbols(String i) {iecSymbols.delete(0, iecSymbols.length()); iecSymbols.append(i);}
    public void setVersion(String v) {version.delete(0, version.length()); version.append(v);}    
    public void setAlignment(String a) {alignment.delete(0, alignment.length()); alignment.append(a);}      
    public void setPrecision(String p) {precision.delete(0, precision.length()); precision.append(p);}     
    public void setAutoTime(String a) {autoTime.delete(0, autoTime.length()); autoTime.append(a);}     
    public void setLineColor(String l) {lineColor.delete(0, lineColor.length()); lineColor.append(l);} 
    public void setPlotForegroundColor(String p) {plotForegroundColor.delete(0, plotForegroundColor.length()); plotForegroundColor.append(p);}     
    public void setPlotBackgroundColor(String p) {plotBackgroundColor.delete(0, plotBackgroundColor.length()); plotBackgroundColor.append(p);}
    public void setBoxBorderColor(String b) {boxBorderColor.delete(0, boxBorderColor.length()); boxBorderColor.append(b);}     
    public void setControlColor(String c) {controlColor.delete(0, controlColor.length()); controlColor.append(c);}
    public void setGraphLineWidth(String g) {graphLineWidth.delete(0, graphLineWidth.length()); graphLineWidth.append(g);} 
    public void setForcePreserve(String f) {forcePreserve.delete(0, forcePreserve.length()); forcePreserve.append(f);} 
    public void setForceGear(String f) {forceGear.delete(0, forceGear.length()); forceGear.append(f);} 
    public void setWireColor(String w) {wireColor.delete(0, wireColor.length()); wireColor.append(w);}
    
    /**
     * Getters return the live buffers, not copies, so editing a returned buffer changes this
     * sub-element's property directly.
     */
    public StringBuffer getName() {return name;}
    public StringBuffer getTitle() {return title;}
    public StringBuffer getDescription() {return description;}
    public StringBuffer getType() {return type;}
    public StringBuffer getConstant() {return constant;}
    public StringBuffer getEditable() {return editable;}
    public StringBuffer getText() {return text;}
    public StringBuffer getFont() {return font;}
    public StringBuffer getValue() {return value;}
    public StringBuffer getUnit() {return unit;}
    public StringBuffer getMinValue() {return minValue;}
    public StringBuffer getMaxValue() {return maxValue;}
    public StringBuffer getDenotation() {return denotation;}
    public StringBuffer getDesignation() {return designation;}
    public StringBuffer getModelType() {return modelType;}
    public StringBuffer getSubckt() {return subckt;}
    public StringBuffer getShift() {return shift;}
    public StringBuffer getScale() {return scale;}
    public StringBuffer getRotation() {return rotation;}
    public StringBuffer getShowGraph() {return showGraph;}
    public StringBuffer getShowText() {return showText;}
    public StringBuffer getShowIndicator() {return showIndicator;}
    public StringBuffer getShowPlot() {return showPlot;}
    public StringBuffer getShowBox() {return showBox;}
    public StringBuffer getNumType() {return numType;}
    public StringBuffer getCursor1() {return cursor1;}
    public StringBuffer getCursor2() {return cursor2;}
    public StringBuffer getPoints() {return points;}
    public StringBuffer getTransStart() {return transStart;}
    public StringBuffer getTransStop() {return transStop;}
    public StringBuffer getTransPointCount() {return transPointCount;}
    public StringBuffer getTransInitCond() {return transInitCond;}
    public StringBuffer getDcStart() {return dcStart;}
    public StringBuffer getDcStop() {return dcStop;}
    public StringBuffer getDcStep() {return dcStep;}
    public StringBuffer getDcSrc() {return dcSrc;}
    public StringBuffer getAcStart() {return acStart;}
    public StringBuffer getAcStop() {return acStop;}
    public StringBuffer getAcPointCount() {return acPointCount;}
    public StringBuffer getAcType() {return acType;}
    public StringBuffer getAnalysis() {return analysis;}
    public StringBuffer getShowGrid() {return showGrid;}
    public StringBuffer getPlotColor() {return plotColor;}
    public StringBuffer getCanvasBackgroundColor() {return canvasBackgroundColor;}
    public StringBuffer getCanvasTextColor() {return canvasTextColor;}
    public StringBuffer getLineWidth() {return lineWidth;}
    public StringBuffer getDate() {return date;}
    public StringBuffer getMinSize() {return minSize;}
    public StringBuffer getMaxSize() {return maxSize;}
    public StringBuffer getForegroundColor() {return foregroundColor;}
    public StringBuffer getBackgroundColor() {return backgroundColor;}
    public StringBuffer getRoundedBox() {return roundedBox;}
    public StringBuffer getGridColor() {return gridColor;}
    public StringBuffer getBoxMargins() {return boxMargins;}
    public StringBuffer getTextboxMargins() {return textboxMargins;}
    public StringBuffer getShowPins() {return showPins;}
    public StringBuffer getIecSymbols() {return iecSymbols;}
    public StringBuffer getVersion() {return version;}
    public StringBuffer getAlignment() {return alignment;} 
    public StringBuffer getPrecision() {return precision;} 
    public StringBuffer getAutoTime() {return autoTime;} 
    public StringBuffer getLineColor() {return lineColor;} 
    public StringBuffer getPlotForegroundColor() {return plotForegroundColor;} 
    public StringBuffer getPlotBackgroundColor() {return plotBackgroundColor;}
    public StringBuffer getBoxBorderColor() {return boxBorderColor;}
    public StringBuffer getControlColor() {return controlColor;} 
    public StringBuffer getGraphLineWidth() {return graphLineWidth;}
    public StringBuffer getForcePreserve() {return forcePreserve;}
    public StringBuffer getForceGear() {return forceGear;}
    public StringBuffer getWireColor() {return wireColor;} 
    
    /**
     * The returned view must be added to a RelativeLayout before it draws or is touched, because
     * onDraw casts its layout params and rootInvalidate casts its parent.
     */
    public View getMainCanvas() {return mainCanvas;}
    
    /**
     * The measurement kind is read from the name suffix: "-V" for voltage, "-I" for current and
     * "-Vdiff" for a voltage drop. A name ending in "-Vdiff" does not end in "-V", so isVoltage is
     * false for it.
     */
    public boolean isVoltage() {
        if (name != null && name.toString().endsWith("-V")) { return true; }
        return false; 
    }
    public boolean isCurrent() {
        if (name != null && name.toString().endsWith("-I")) { return true; }
        return false; 
    }
    public boolean isVdrop() {
        if (name != null && name.toString().endsWith("-Vdiff")) { return true; }
        return false; 
    }
    public boolean isVoltageOrDrop() {
        if (name != null && (name.toString().endsWith("-V") || name.toString().endsWith("-Vdiff"))) { return true; }
        return false; 
    }
    /**
     * True only for the exact numType "Phase"; the comparison is case-sensitive.
     */
    public boolean isPhase() {
        if (numType != null && numType.toString().equals("Phase")) { return true; }
        return false; 
    }
    public boolean isMeasuring() {
        return isVoltage() || isCurrent() || isVdrop(); 
    }
    /**
     * True for exactly the seven type strings listed, which include the custom and label variants.
     */
    public boolean isParam() {
        if (type != null &&
               (type.toString().equals("param") || type.toString().equals("label-param") ||
                type.toString().equals("param-custom") || type.toString().equals("label-param-custom") ||  
                type.toString().equals("model-param-custom") || type.toString().equals("label-model-param-custom") || 
                type.toString().equals("source-param-custom"))) {
            return true;
        } 
        return false; 
    }
    /**
     * Matches nine exact type strings, none of which appears in the set checked by isParam.
     */
    public boolean isTextParam() {
        if (type != null &&
               (type.toString().equals("extra") || type.toString().equals("model") || type.toString().equals("file") || 
                type.toString().equals("symbol") || type.toString().equals("subcircuit") || type.toString().equals("picture") ||
                type.toString().equals("textparam") || type.toString().equals("color") || type.toString().equals("text"))) {
            return true;
        }
        return false; 
    }
    /**
     * A flag set from outside through setIsRefdes; it is not derived from the properties.
     */
    public boolean isRefdes() {
        if (itIsRefdes) return true;
        return false; 
    }
    public void setIsRefdes(boolean t) {itIsRefdes = t;}
    
    public void setPlotColorNumber(int n) {plotColorNumber = n;}
    public int getPlotColorNumber() {return plotColorNumber;}
    
    public void setIsLabel(boolean t) {itIsLabel = t;}
    
    public boolean isLabel() {
        if (itIsLabel) return true;
        return false; 
    }
    
    /**
     * Only stored and returned; onDraw does not use it.
     */
    public void setScaleNumber(float n) {scaleNumber = n;}
    public float getScaleNumber() {return scaleNumber;}
    
    public void setBoxColorNumber(int n) {boxColorNumber = n;}
    public int getBoxColorNumber() {return boxColorNumber;}
    
    public void setLabelColorNumber(int n) {labelColorNumber = n;}
    public int getLabelColorNumber() {return labelColorNumber;}
    
    public void setBoxRadius(float r) {boxRadius = r;}
    public float getBoxRadius() {return boxRadius;}
    
    /**
     * Must be set before the view draws or is touched, because onDraw and onTouchEvent read the
     * Elem's position, rotation and name.
     */
    public void setElem(Elem e) {elem = e;} 
    public Elem getElem() {return elem;}
    
    public void setPin1Number(int n) {pin1Number = n;} 
    public int getPin1Number() {return pin1Number;}
    
    public void setPin2Number(int n) {pin2Number = n;} 
    public int getPin2Number() {return pin2Number;}

    public TextDrawable getTextItem() {return textItem;} 
    
    public void setSelected(boolean b) {selected = b;} 
    public boolean getSelected() {return selected;}

    public void setColumn(int c) {column = c;} 
    public int getColumn() {return column;}
      
    /**
     * Replacing the placeholder with a bitmap wider than 1 pixel makes onDraw show it when
     * showGraph is "yes"; it is drawn unscaled at the view's top-left corner.
     */
    public void setGraphBitmap(Bitmap bitmap) {graphBitmap = bitmap;} 
    public Bitmap getBitmap() {return graphBitmap;}
    
    public void setIndicatorValue(float d) {indicatorValue = d;}
    public float getIndicatorValue() {return indicatorValue;}
    
    /**
     * Pivot coordinates, in the same frame as boxLeft and boxTop.
     */
    public void setX(float f) {x = f;}
    public float getX() {return x;}
    
    public void setY(float f) {y = f;}
    public float getY() {return y;}
    
    /**
     * Setting the shift directly moves the view on its next draw; the shift property text is
     * updated only on a lift in Normal mode.
     */
    public void setXShift(int i) {xShift = i;}
    public int getXShift() {return xShift;}
    
    public void setYShift(int i) {yShift = i;}
    public int getYShift() {return yShift;}
    
    public void setBoxLeft(float l) {boxLeft = l;}
    public float getBoxLeft() {return boxLeft;}
    
    public void setBoxTop(float t) {boxTop = t;}
    public float getBoxTop() {return boxTop;}
    
    /**
     * Width and height also set the view's layout size in onDraw.
     */
    public void setBoxWidth(float w) {boxWidth = w;} 
    public float getBoxWidth() {return boxWidth;}
    
    public void setBoxHeight(float h) {boxHeight = h;}
    public float getBoxHeight() {return boxHeight;}

    public void setAnch(int a) {anch = a;} 
    public int getAnch() {return anch;}

    /**
     * Added to the Elem's rotation in onDraw.
     */
    public void setRotTotal(int r) {rotTotal = r;} 
    public int getRotTotal() {return rotTotal;}
    
    public void setRotDialog(int r) {rotDialog = r;} 
    public int getRotDialog() {return rotDialog;}

    /**
     * These flags take effect on the next draw; these setters do not invalidate the view.
     */
    public void setTextItemVisibility(boolean t) {textItemVisibility = t;}
    public boolean getTextItemVisibility() {return textItemVisibility;}

    public void setRectSelectVisibility(boolean r) {rectSelectVisibility = r;}
    public boolean getRectSelectVisibility() {return rectSelectVisibility;}

    public void setRectFrameVisibility(boolean r) {rectFrameVisibility = r;}
    public boolean getRectFrameVisibility() {return rectFrameVisibility;}

    public void setRectBoxVisibility(boolean r) {rectBoxVisibility = r;}
    public boolean getRectBoxVisibility() {return rectBoxVisibility;}

    public void setIndicatorVisibility(boolean i) {indicatorVisibility = i;}
    public boolean getIndicatorVisibility() {return indicatorVisibility;}

    public void setCursor1Visibility(boolean c) {cursor1Visibility = c;}
    public boolean getCursor1Visibility() {return cursor1Visibility;}

    public void setCursor2Visibility(boolean c) {cursor2Visibility = c;}
    public boolean getCursor2Visibility() {return cursor2Visibility;}
    
    public void setTimer(int n) {timer = n;}
    public int getTimer() {return timer;}
    
    public void setOutValue(float n) {outValue = n;}
    public float getOutValue() {return outValue;}
    
    public void setOutTime(float n) {outTime = n;}
    public float getOutTime() {return outTime;}
    
    /**
     * Stored in the order left, top, right, bottom; getAbsBounds reads them back in the same
     * order.
     */
    public void setAbsBounds(int left, int top, int right, int bottom) {
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
    }
    
    /**
     * Writes into the caller's Pos objects: p1 gets the top-left corner and p2 the bottom-right.
     * All four values are 0 until setAbsBounds is called.
     */
    public void getAbsBounds(Pos p1, Pos p2) {
        p1.x = bounds[0];
        p1.y = bounds[1];
        p2.x = bounds[2];
        p2.y = bounds[3];
    }
  
    /**
     * Tries the cases in order and the first match wins. A Custom element's Main sub-element uses
     * the Elem's own constant, and its other sub-elements use the one parsed by
     * setCustomSubLibraryConstant. Other elements named "Custom..." with a Main sub-element look
     * up the value of their symbol sub-element. Everything else looks up the constant property,
     * trying the IEC variant first when it is enabled. The result can be null.
     */
    public LibraryConstant getLibraryConstant() {
       
        // The Main sub-element holds the IEC symbol setting checked below.
        Sub sub = Glob.settings.getSubOfName("Main");

        LibraryConstant libCon;
      
        if (getElem().getName().equals("Custom element") && getType().toString().equals("Main")) {
            
            libCon = getElem().getCustomLibraryConstant();
            
        } else if (getElem().getName().equals("Custom element")) {
        
            // Null until setCustomSubLibraryConstant has run with a matching label type.
            libCon = getCustomSubLibraryConstant();
            
        } else if(getElem().getName().startsWith("Custom") && getType().toString().equals("Main")) {
            
            // Requires the Elem to have a sub-element of type symbol; that sub-element's value is
            // the lookup key.
            Sub symbol = getElem().getSubOfType("symbol");
            libCon = Glob.libraryConstants.get(symbol.getValue().toString());
            
        } else if(sub.getIecSymbols().toString().equals("yes")) {
        
            // For example, constant "R" is looked up as "R-iec" first and then as "R".
            libCon = Glob.libraryConstants.get(getConstant().toString() + "-iec");
            
            if (libCon == null) {       //no IEC variant: fall back to the default symbol
                libCon = Glob.libraryConstants.get(getConstant().toString());
            }
        } else {
        
            libCon = Glob.libraryConstants.get(getConstant().toString());
        }
        
        return libCon;
    }
    
    /**
     * Rebuilds customLibraryConstant from the Elem's active sub text. Without its first character,
     * that text holds records separated by backticks, and each record is a run of key~value pairs
     * separated by '|'. The record whose title equals this sub-element's title and whose type is
     * one of six label types supplies the name, positions, rotations, anchors and indicators.
     */
    public void setCustomSubLibraryConstant(){
    
        String customSubString;
        String[] textboxes;
        String titleString;
        String[] parameters;
        String[] keyValue;
        
        LibraryConstant libConstant;
        
        // Only sub-elements of a Custom element with active sub text are handled, and only those
        // of the six label types below; in every other case customLibraryConstant keeps its
        // previous value.
        if (getElem().getName().equals("Custom element") && getElem().getActiveSubText() != null) {

            if ((customSubString = getElem().getActiveSubText().substring(1)) == null) return;
            
            if (getType() != null && getTitle() != null &&
                (getType().toString().equals("label-custom") || getType().toString().equals("label-param-custom") ||
                 getType().toString().equals("label-model-param-custom") || getType().toString().equals("label-voltage-indicator-custom") ||
                 getType().toString().equals("label-voltage-drop-indicator-custom") || 
                 getType().toString().equals("label-current-indicator-custom"))) {
              
                if ((titleString = getTitle().toString()) == null) return;
                
                // A new constant is installed before parsing, so the previous one is replaced even
                // when no record matches, and fields read before an early return stay set.
                libConstant = new LibraryConstant();
                
                customLibraryConstant = libConstant;
                
                textboxes = customSubString.split("\\`");
                
                // split returns an empty array when the text consists only of backticks; the whole
                // text is then used as the single record.
                if (textboxes == null || textboxes.length < 1) textboxes = new String[]{customSubString};
                
                String typeValue = "";
                String titleValue = "";
                
                for ( int q = 0; q < textboxes.length; q++ ) {
                    
                    // The pattern needs a type~ field directly followed by '|', optional
                    // whitespace and a title~ field ending in '|'; both captured values are
                    // trimmed.
                    Pattern pat = Pattern.compile("type~([^|]+)[|]\\s*title~([^|]+)[|]", Pattern.MULTILINE);
                    Matcher mat = pat.matcher(textboxes[q]);
                    
                    if (mat.find()) {
                        typeValue = mat.group(1).trim();
                        titleValue = mat.group(2).trim();
                    }
                    
                    // A record is used only when its title equals this sub-element's title and its
                    // type is one of the six label types.
                    if(titleString.equals(titleValue) &&
                       (typeValue.equals("label-custom") || typeValue.equals("label-param-custom") ||
                        typeValue.equals("label-model-param-custom") || typeValue.equals("label-voltage-indicator-custom") ||
                        typeValue.equals("label-voltage-drop-indicator-custom") || 
                        typeValue.equals("label-current-indicator-custom"))) {
                                   
                        // For example, "type~label-custom| title~Gain| positions~10 20|" splits
                        // into three pairs; the switch ignores the trimmed keys type and title,
                        // and positions sets "10 20". split drops trailing empty parts.
                        parameters = textboxes[q].split("\\|");
              
                        if (parameters == null) return;
                        if (parameters.length < 1) return;
                        
                        for (int p = 0; p < parameters.length; p++) {
                        
                            keyValue = parameters[p].split("\\~");
                        
                            if (keyValue == null) return;
                            // A key with no value is stored as an empty string, but a part with
                            // more than one '~' ends the parse and leaves only the fields read so
                            // far.
                            if ((keyValue.length != 2) && keyValue.length != 1) return;
                        
                            // Unknown keys are skipped, and a repeated key overwrites the earlier
                            // value.
                            switch (keyValue[0].trim()){      //key
                                case "name":
                                    
                                    libConstant.setName(keyValue.length == 1 ? "" : keyValue[1].trim());    
                                    break; 
                        
                                case "positions":
                                    
                                    libConstant.setPosition(keyValue.length == 1 ? "" : keyValue[1].trim());   
                                    break; 
                                
                                case "rotations":
                                    
                                    libConstant.setRotation(keyValue.length == 1 ? "" : keyValue[1].trim());   
                                    break;     
                        
                                case "anchors":
                                    
                                    libConstant.setAnchor(keyValue.length == 1 ? "" : keyValue[1].trim());
                                    break;
                                    
                                case "indicators":
                                    
                                    libConstant.setIndicator(keyValue.length == 1 ? "" : keyValue[1].trim());   
                                    break;
                            }
                        }
                        
                        // Only the first matching record is parsed.
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the constant built by the last parse, or null if none has been built.
     */
    public LibraryConstant getCustomSubLibraryConstant() {
    
        return customLibraryConstant;
    }
    
    /**
     * Restores the 1x1 placeholder so onDraw stops showing a plot; its fill follows
     * Glob.nontransparentGraphs, as in the constructor.
     */
    public void resetGraphBitmap() {
    
        graphBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);    //empty 1x1 bitmap

        if (Glob.nontransparentGraphs) {
            int color = Glob.canvas_background_color;
            graphBitmap.eraseColor(Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            graphBitmap.eraseColor(0);    //fully transparent
        }
    }
      
    /**
     * Inside the anonymous View, this refers to the view, so the drawing and touch code reach the
     * Sub through this method.
     */
    private Sub getSub(){return this;} 
}
