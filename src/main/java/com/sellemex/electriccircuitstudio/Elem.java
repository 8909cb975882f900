package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// A circuit element made up of subelements (Subs), drawn on up to three views
public class Elem {
    private final static String TAG = "Elem"; // for debugging purposes

    private MainActivity context;
    private Paint paint;
    private Paint paintEffects;
    private Paint paintFill;
    private Paint paintBitmap;
    private Path indicatorPath;
    private Path fillPath;
    private List<Sub> subelements; // subelements of the element
    private Pos pos; // position of the element
    private Pos draggedPoint;
    private Pos nondraggedPoint;
    private StringBuffer name; // name of the element
    private StringBuffer description; // description of the element
    private StringBuffer denotation;
    private StringBuffer designation;
    private int rotation; // rotation of the element
    private boolean flip; // mirror flip of the element
    /**
     * Subelements are counted from 1, so any value above 0 marks an active one.
     */
    private int activeSub; // the active subelement (0 when none is active)
    private String activeSubText;
    private int[][] relBounds; // up to 3 rectangles relative to the element position: xr1, yr1, xr2, yr2
    private int[][] absBounds; // absolute bounds on the page
    private boolean selected; // boolean for selected elements
    private boolean revertSelection;
    private boolean rectSelectVisibility; // under rectangle selection this can be set or unset
    private boolean itIsWire; // saves whether the element is a wire
    private boolean hasRefdes;
    private boolean showLabels; // show labels flag
    private int[] wp; // coordinates of wire points
    private int[] absWp; // coordinates of absolute wire points
    private int wCount; // count of wire points
    private Pos mousePos;
    private Pos currentPos;
    private Pos lastPos;
    private Pos currentGriddedPos;
    private Pos lastGriddedPos;
    private RectF arcRect; // rectangle used for drawing arcs
    // Electrical
    private float delay; // gate delay of the element
    private float delayDisplayed; // displayed gate delay of the element
    private float frequency;
    private float frequencyDisplayed;
    private float startTime;
    private float startTimeDisplayed;
    private LibraryConstant customLibraryConstant;
    private String localSymbolColor; // an optional locally defined symbol color
    private String localFillColor; // an optional locally defined fill color
    private boolean forceFilling;
    private float localLineWidth; // an optional locally defined line width, superior to the global one
    private HashMap<String, Double[]> sourcesParameters;
    private boolean valueChanged;
    private boolean temporaryDisplayLabels;
    private Pin[] hiddenPinArray; // only created for relays
    private WebView advancedText; // WebView of the "Advanced text" element
    private Bitmap pictureBitmap; // bitmap drawn for picture-like elements
    private Vibrator vibe;
    private GestureDetector gestureDetector;
    private Pin[] pinArray;
    private Pin[] pinArrayStatic;
    private int pinCount; // the number of pins
    private int[] pinPosX;
    private int[] pinPosY;

    // Output value
    private float outputValue;
    private float[] outputArray = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    private float outputNumber;
    private String outputString;
    private float[] outputValues;
    private int outputValuesCounter;
    private boolean startEffects;
    private boolean restartEffects;
    private boolean newEffects;
    private RelativeLayout root;
    private View mainCanvas;
    private View mainCanvas2; // second wire segment
    private View mainCanvas3; // third wire segment
    private RelativeLayout mainCanvasWebView; // container of the advanced text WebView

    /**
     * Builds the paints and state, then the views. Advanced text gets a WebView inside a
     * RelativeLayout, every other element a single custom View, and wires two more segment views.
     * All of them are added to Glob.circuit's main canvas, which must already exist.
     */
    public Elem(MainActivity context, String elemName) {
        this.context = context;
        paint = new Paint();
        paintEffects = new Paint();
        paintFill = new Paint();
        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
        paintBitmap.setDither(true);
        indicatorPath = new Path();
        fillPath = new Path();
        subelements = new ArrayList<Sub>();
        pos = new Pos();
        draggedPoint = new Pos();
        nondraggedPoint = new Pos();
        name = new StringBuffer();
        // The name must be set before the wire and element-type checks below, because they read
        // getName().
        setName(elemName);
        description = new StringBuffer();
        denotation = new StringBuffer();
        designation = new StringBuffer();
        rotation = 0;
        flip = false; // mirror image flip: true or false
        activeSub = 0; // no subelement is active by default
        activeSubText = "";
        // Rectangle 0 belongs to the main view, and rectangles 1 and 2 to the second and third
        // wire segment views.
        relBounds = new int[3][4]; // first index: which rectangle, second index: xr1, yr1, xr2, yr2
        absBounds = new int[3][4];
        selected = false;
        revertSelection = false;
        rectSelectVisibility = false;
        // The wire flag is set once here from the name.
        if (getName() != null && getName().equals("Wire"))
            itIsWire = true;
        else
            itIsWire = false;
        hasRefdes = false;
        showLabels = false; // show labels flag
        // Eight ints hold four (x, y) points, giving three segments: point 0 to 1, 1 to 2 and 2 to
        // 3, one per view.
        wp = new int[8]; // coordinates of wire points
        absWp = new int[8]; // coordinates of absolute wire points
        wCount = 0; // no wire points by default
        mousePos = new Pos();
        currentPos = new Pos();
        lastPos = new Pos();
        currentGriddedPos = new Pos();
        lastGriddedPos = new Pos();
        arcRect = new RectF(); // element for drawing arcs this way
        // Electrical
        delay = 0.0f; // gate delay of the element
        delayDisplayed = 0.0f; // gate delay displayed
        frequency = 0.0f;
        frequencyDisplayed = 0.0f;
        startTime = 0.0f;
        startTimeDisplayed = 0.0f;
        customLibraryConstant = null;
        localSymbolColor = null; // no local color assigned
        localFillColor = null; // no local color assigned
        forceFilling = false;
        localLineWidth = 0.0f; // no local width specified
        sourcesParameters = new HashMap<String, Double[]>();
        valueChanged = false;
        temporaryDisplayLabels = false;
        // Relays get exactly one hidden pin. Every other element leaves the array null.
        if (getName().equals("Relay SPST") || getName().equals("Relay SPDT")) {
            hiddenPinArray = new Pin[1];
            hiddenPinArray[0] = new Pin();
        } else
            hiddenPinArray = null;
        if (getName().equals("Advanced text"))
            advancedText = new WebView(context) {
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    // The WebView handles its own touches (e.g. scrolling) only in Normal mode
                    if (Glob.mode.equals("Normal"))
                        return super.onTouchEvent(ev);
                    return false;
                }
            };
        else
            advancedText = null;
        if (elemName.equals("Picture")) {
            // The stroke is centered on the bitmap edges, so only half of the 6-pixel border (3
            // pixels) falls inside the 100x100 bitmap.
            pictureBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // sets initial size
            Canvas cv = new Canvas(pictureBitmap);
            Paint pt = new Paint();
            pt.setStyle(Paint.Style.STROKE);
            pt.setStrokeWidth(6.0f);
            pt.setColor(Glob.canvas_text_color);
            cv.drawRect(0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), pt);
        } else
            pictureBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // tiny placeholder bitmap
        // vibrator
        vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // a long press toggles the switch of the element
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                toggleSwitch();
            }
        });
        if (getName().equals("Advanced text")) {
            // WebView layout
            mainCanvasWebView = new RelativeLayout(context) {
                // A ViewGroup skips onDraw by default, so the border and the sizing are done in
                // dispatchDraw instead.
                @Override
                protected void dispatchDraw(Canvas c) {
                    // Bounds count as empty only when both width and height are zero. The
                    // container is then collapsed to 0x0 and nothing is drawn.
                    if (relBounds[0][2] == relBounds[0][0] && relBounds[0][3] == relBounds[0][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    c.save();
                    // The children, including the WebView, are drawn before the translate, so they
                    // are neither shifted nor mirrored. Only the selection rectangle below uses
                    // the element coordinates.
                    super.dispatchDraw(c);
                    if (flip) {
                        // Mirrored case: translate by (x2, -y1), then mirror, so local x becomes
                        // x2 - x. With x1 = -50 and x2 = 30, x = 30 lands at 0 and x = -50 lands
                        // at 80, the view width.
                        c.translate(relBounds[0][2], -relBounds[0][1]);
                        c.scale(-1.0f, 1.0f); // mirror around the x axis
                    } else
                        c.translate(-relBounds[0][0], -relBounds[0][1]);
                    if (rectSelectVisibility) {
                        paint.setStrokeCap(Paint.Cap.SQUARE);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(7.0f);
                        paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                        c.drawRect(relBounds[0][0], relBounds[0][1], relBounds[0][2], relBounds[0][3], paint);
                    }
                    c.restore();
                    // size the container to the element bounds
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    // Margins and padding are zeroed so the position comes only from the
                    // translation set below.
                    params.setMargins(0, 0, 0, 0);
                    params.width = Math.abs(relBounds[0][2] - relBounds[0][0]);
                    params.height = Math.abs(relBounds[0][3] - relBounds[0][1]);
                    this.setLayoutParams(params);
                    this.setPadding(0, 0, 0, 0);
                    // size the WebView the same way
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) advancedText.getLayoutParams();
                    params1.setMargins(0, 0, 0, 0);
                    params1.width = Math.abs(relBounds[0][2] - relBounds[0][0]);
                    params1.height = Math.abs(relBounds[0][3] - relBounds[0][1]);
                    advancedText.setLayoutParams(params1);
                    // rotate around the element position and move the view there
                    if (flip) {
                        // When mirrored, local x is x2 - x, so the origin sits at local x2. With
                        // pos.x = 200 and x2 = 30, the left edge is at 170 and local 30 lands on
                        // 200.
                        this.setPivotX(relBounds[0][2]);
                        this.setPivotY(-relBounds[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(pos.x - relBounds[0][2]);
                        this.setTranslationY(pos.y + relBounds[0][1]);
                    } else {
                        // The pivot is where the element origin (0, 0) sits inside the view, so
                        // the rotation turns the element about its own position. With pos.x = 200
                        // and x1 = -50, the view's left edge is at 150 and local 50 lands on 200.
                        this.setPivotX(-relBounds[0][0]);
                        this.setPivotY(-relBounds[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(pos.x + relBounds[0][0]);
                        this.setTranslationY(pos.y + relBounds[0][1]);
                    }
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // In page selection or wire mode the events are intercepted
                    if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION || Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE)
                        return true;
                    int X = (int) ev.getRawX();
                    int Y = (int) ev.getRawY();
                    // Raw screen pixels are divided by the zoom factor to get page units, and the
                    // int cast truncates. A raw x of 301 at scale 1.5 gives 200.
                    mousePos.x = (int) (X / Glob.mScaleFactor);
                    mousePos.y = (int) (Y / Glob.mScaleFactor);
                    // Masking strips the pointer index. Secondary-pointer events become codes that
                    // match none of these cases and are ignored.
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchDown();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Glob.mode.equals("Normal")) {
                                touchMove();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (Glob.mode.equals("Normal")) {
                                touchUp();
                                performClick();
                            }
                            break;
                    }
                    // Not intercepting keeps the WebView receiving the events. This method only
                    // mirrors them into the element's drag handling.
                    return false; // the WebView still gets the events
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION || Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE)
                        return false;
                    // Consuming the event in Normal mode keeps later MOVE and UP events coming to
                    // this container.
                    if (Glob.mode.equals("Normal"))
                        return true;
                    else
                        return false;
                }

                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }
            };
            // The WebView goes into its container before the container is added to the page.
            mainCanvasWebView.addView(advancedText);
            Glob.circuit.getMainCanvas().addView(mainCanvasWebView);
        } else {
            mainCanvas = new View(context) {
                @Override
                protected void onDraw(Canvas c) {
                    super.onDraw(c);
                    // Empty bounds: shrink the view and draw nothing
                    if (relBounds[0][2] == relBounds[0][0] && relBounds[0][3] == relBounds[0][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    c.save();
                    if (flip) {
                        c.translate(relBounds[0][2], -relBounds[0][1]);
                        c.scale(-1.0f, 1.0f); // mirror around the x axis
                    } else
                        c.translate(-relBounds[0][0], -relBounds[0][1]);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.SQUARE);
                    // custom elements with a picture are not drawn in the selection color
                    boolean hasPic = false;
                    if (getName().startsWith("Custom")) {
                        Sub subelement = getSubOfName("Picture");
                        if (subelement != null && subelement.getValue() != null && !subelement.getValue().toString().equals("")) {
                            hasPic = true;
                        }
                    }
                    // Selection color is used only outside rectangle selection. Custom elements
                    // with a picture are marked by the rectangle drawn below instead.
                    if (!Glob.rectangleSelection && selected && !hasPic) {
                        paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                        paint.setStrokeWidth(8.0f);
                    } else if (Glob.highlightWires && isWire()) {
                        String wireColor = null;
                        if (Glob.highlightAdjacentWires)
                            wireColor = findAdjacentColoredWire();
                        // Every wire must carry a "pin-1-W-V" subelement, because it is
                        // dereferenced here without a check. If any of its plot, indicator, text
                        // or graph flags is "yes", the wire takes that label's color.
                        if (getSubOfName("pin-1-W-V").getShowPlot().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowIndicator().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowText().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowGraph().toString().equals("yes")) {
                            // wires with labels take the label color
                            paint.setColor(getSubOfName("pin-1-W-V").getLabelColorNumber());
                            // A local width below 0.2 counts as unset, and the default 0.0 falls
                            // back to the global width.
                            if (localLineWidth >= 0.2)
                                paint.setStrokeWidth(localLineWidth);
                            else
                                paint.setStrokeWidth(Glob.lineWidth);
                        } else {
                            if (Glob.highlightAdjacentWires && (wireColor != null)) {
                                paint.setColor(Glob.atoi(wireColor));
                                if (localLineWidth >= 0.2)
                                    paint.setStrokeWidth(localLineWidth);
                                else
                                    paint.setStrokeWidth(Glob.lineWidth);
                            } else {
                                // The local color reaches Color.parseColor only after Glob.isColor
                                // accepts it.
                                if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                                    paint.setColor(Color.parseColor(localSymbolColor));
                                else if (Glob.activateWireColor)
                                    paint.setColor(Glob.wireColor);
                                else
                                    paint.setColor(Glob.wire_color);
                                if (localLineWidth >= 0.2)
                                    paint.setStrokeWidth(localLineWidth);
                                else
                                    paint.setStrokeWidth(Glob.lineWidth);
                            }
                        }
                    } else {
                        // Color priority: local color, then the enabled global wire or symbol
                        // color, then the default wire or symbol color.
                        if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                            paint.setColor(Color.parseColor(localSymbolColor));
                        else if (isWire() && Glob.activateWireColor)
                            paint.setColor(Glob.wireColor);
                        else if (!isWire() && Glob.activateSymbolColor)
                            paint.setColor(Glob.symbolColor);
                        else if (isWire())
                            paint.setColor(Glob.wire_color);
                        else
                            paint.setColor(Glob.symbol_color);
                        if (localLineWidth >= 0.2)
                            paint.setStrokeWidth(localLineWidth);
                        else
                            paint.setStrokeWidth(Glob.lineWidth);
                    }
                    // Fill is drawn first so that the effects and the symbol strokes land on top
                    // of it.
                    fillElements(c, paint);
                    boolean gotTrueEffects = showEffects(c);
                    Sub subelement = getSubOfType("Main");
                    // if we have effects, we display that instead of the default symbol
                    if (subelement != null && !gotTrueEffects) {
                        LibraryConstant lc = subelement.getLibraryConstant();
                        if (lc != null) {
                            for (SymbolObject sObject : lc.getSymbolObjects()) {
                                switch (sObject.getType()) {
                                    case LINE_OBJECT:
                                        // segments of a 7-segment display are drawn in a light off-state color
                                        if (getName().equals("7-segment display") && !selected) {
                                            float[] coordinates = sObject.getLine();
                                            if (coordinates.length == 4 && Math.abs(coordinates[0]) < 150)
                                                paint.setColor(Color.argb(255, 230, 230, 230));
                                            else if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                                                paint.setColor(Color.parseColor(localSymbolColor));
                                            else if (Glob.activateSymbolColor)
                                                paint.setColor(Glob.symbolColor);
                                            else
                                                paint.setColor(Glob.symbol_color);
                                            c.drawLines(coordinates, paint);
                                        } else
                                            c.drawLines(sObject.getLine(), paint);
                                        break;
                                    case ARC_OBJECT:
                                        // Arc layout: [0..3] are the oval bounds, [4] the start
                                        // angle and [5] the sweep angle in degrees. A nonzero [6]
                                        // draws a wedge through the center.
                                        float[] coordinates = sObject.getArc();
                                        arcRect.set(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
                                        boolean useCenter = false;
                                        if (coordinates[6] != 0)
                                            useCenter = true;
                                        c.drawArc(arcRect, coordinates[4], coordinates[5], useCenter, paint);
                                        break;
                                    case CIRCLE_OBJECT:
                                        // Circle layout: center x, center y, radius.
                                        float[] circleArr = sObject.getCircle();
                                        c.drawCircle(circleArr[0], circleArr[1], circleArr[2], paint);
                                        break;
                                    case PICTURE_OBJECT:
                                        if (getName().startsWith("Custom")) {
                                            subelement = getSubOfName("Picture");
                                            if (subelement != null && !subelement.getValue().toString().equals("")) {
                                                // the picture is centered on the element position
                                                c.drawBitmap(pictureBitmap, -pictureBitmap.getWidth() / 2.0f, -pictureBitmap.getHeight() / 2.0f, paintBitmap);
                                            }
                                        } else if (getName().equals("Oscilloscope")) {
                                            // rescale the bitmap when its size no longer matches Width and Height
                                            Sub widthSub = getSubOfName("Width");
                                            Sub heightSub = getSubOfName("Height");
                                            if (widthSub != null && widthSub.getValue() != null && widthSub.getUnit() != null
                                                    && heightSub != null && heightSub.getValue() != null && heightSub.getUnit() != null) {
                                                // The factor is 10^(3*order - 15). An order of 5
                                                // gives 1, so 320 stays 320, while an order of 4
                                                // gives 10^-3 and floor then truncates.
                                                float plotWidth = (float) Math.floor(Glob.atof(widthSub.getValue().toString()) * Math.pow(10, 3 * Glob.getUnitOrderFromUnit(widthSub.getUnit().toString()) - 15));
                                                float plotHeight = (float) Math.floor(Glob.atof(heightSub.getValue().toString()) * Math.pow(10, 3 * Glob.getUnitOrderFromUnit(heightSub.getUnit().toString()) - 15));
                                                // The bitmap is rescaled only when its pixel size
                                                // differs from the computed plot size, not on every
                                                // draw.
                                                if (plotWidth != pictureBitmap.getWidth() || plotHeight != pictureBitmap.getHeight()) {
                                                    scaleOscilloscopeBitmap(false); // the bitmap is drawn just below
                                                }
                                            }
                                            // Oscilloscope and other pictures are drawn from the
                                            // top-left corner of the bounds, not centered.
                                            c.drawBitmap(pictureBitmap, relBounds[0][0], relBounds[0][1], paintBitmap);
                                        } else {
                                            c.drawBitmap(pictureBitmap, relBounds[0][0], relBounds[0][1], paintBitmap);
                                        }
                                        break;
                                    case WIRE_OBJECT:
                                        // first wire segment
                                        if (isWire())
                                            c.drawLine(wp[0], wp[1], wp[2], wp[3], paint);
                                        break;
                                }
                            }
                        }
                    }
                    // Plot indicators
                    plotIndicators(c, 1);
                    // Draw rectangle
                    if (rectSelectVisibility) {
                        // The outline is drawn for picture-like elements and text elements in any
                        // mode, and for all other elements only under rectangle selection.
                        if (hasPic || getName().equals("Picture") || getName().equals("Textbox") || getName().equals("Advanced text") || getName().equals("Oscilloscope") || Glob.rectangleSelection) {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(7.0f);
                            paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                            c.drawRect(relBounds[0][0], relBounds[0][1], relBounds[0][2], relBounds[0][3], paint);
                        }
                    }
                    // Draw pins only when selected
                    if (selected) plotPins(c, 1);
                    c.restore();
                    // size the view to the element bounds
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    // Layout params are reapplied on every draw, so the view size follows
                    // relBounds[0] after any change of bounds.
                    params.width = Math.abs(relBounds[0][2] - relBounds[0][0]);
                    params.height = Math.abs(relBounds[0][3] - relBounds[0][1]);
                    this.setLayoutParams(params);
                    // rotate around the element position and move the view there
                    if (flip) {
                        // Same rule as the WebView container: the pivot is the element origin
                        // inside the view, and the translation puts that origin on pos. With pos.y
                        // = 100 and y1 = -20, the top edge is at 80 and local 20 lands on 100.
                        this.setPivotX(relBounds[0][2]);
                        this.setPivotY(-relBounds[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(pos.x - relBounds[0][2]);
                        this.setTranslationY(pos.y + relBounds[0][1]);
                    } else {
                        this.setPivotX(-relBounds[0][0]);
                        this.setPivotY(-relBounds[0][1]);
                        this.setRotation(rotation);
                        this.setTranslationX(pos.x + relBounds[0][0]);
                        this.setTranslationY(pos.y + relBounds[0][1]);
                    }
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    // No touch handling in page selection or wire mode
                    if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION || Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE)
                        return false;
                    // The long-press detector is fed only when a subelement is active, and never
                    // for a Fuse. Only then can a long press call toggleSwitch.
                    if (activeSub > 0 && !getName().equals("Fuse"))
                        gestureDetector.onTouchEvent(ev);
                    int X = (int) ev.getRawX();
                    int Y = (int) ev.getRawY();
                    mousePos.x = (int) (X / Glob.mScaleFactor);
                    mousePos.y = (int) (Y / Glob.mScaleFactor);
                    int action = ev.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchDown();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Glob.mode.equals("Normal"))
                                touchMove();
                            break;
                        case MotionEvent.ACTION_UP:
                            // touchUp runs in every mode, while touchMove runs only in Normal
                            // mode. The WebView container calls touchUp only in Normal mode.
                            touchUp();
                            performClick();
                            break;
                    }
                    // Returning false on ACTION_DOWN means Android sends no more events of that
                    // gesture to this view. Outside Normal mode, only touchDown runs here.
                    if (Glob.mode.equals("Normal"))
                        return true;
                    return false;
                }

                // performClick is called from ACTION_UP so that click listeners and accessibility
                // clicks follow the touch path.
                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }
            };
            Glob.circuit.getMainCanvas().addView(mainCanvas);
        }
        // Wires get two more views for their second and third segments
        if (isWire()) {
            mainCanvas2 = new View(context) {
                @Override
                protected void onDraw(Canvas c) {
                    super.onDraw(c);
                    // Empty bounds: shrink the view and draw nothing
                    if (relBounds[1][2] == relBounds[1][0] && relBounds[1][3] == relBounds[1][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    c.save();
                    // Segment views are never mirrored: flip is applied only by the main view.
                    c.translate(-relBounds[1][0], -relBounds[1][1]);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.SQUARE);
                    if (!Glob.rectangleSelection && selected) {
                        paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                        paint.setStrokeWidth(8.0f);
                    } else if (Glob.highlightWires && isWire()) {
                        String wireColor = null;
                        if (Glob.highlightAdjacentWires)
                            wireColor = findAdjacentColoredWire();
                        if (getSubOfName("pin-1-W-V").getShowPlot().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowIndicator().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowText().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowGraph().toString().equals("yes")) {
                            paint.setColor(getSubOfName("pin-1-W-V").getLabelColorNumber());
                            if (localLineWidth >= 0.2)
                                paint.setStrokeWidth(localLineWidth);
                            else
                                paint.setStrokeWidth(Glob.lineWidth);
                        } else {
                            if (Glob.highlightAdjacentWires && (wireColor != null)) {
                                paint.setColor(Glob.atoi(wireColor));
                                if (localLineWidth >= 0.2)
                                    paint.setStrokeWidth(localLineWidth);
                                else
                                    paint.setStrokeWidth(Glob.lineWidth);
                            } else {
                                if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                                    paint.setColor(Color.parseColor(localSymbolColor));
                                else if (Glob.activateWireColor)
                                    paint.setColor(Glob.wireColor);
                                else
                                    paint.setColor(Glob.wire_color);
                                if (localLineWidth >= 0.2)
                                    paint.setStrokeWidth(localLineWidth);
                                else
                                    paint.setStrokeWidth(Glob.lineWidth);
                            }
                        }
                    } else {
                        if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                            paint.setColor(Color.parseColor(localSymbolColor));
                        else if (isWire() && Glob.activateWireColor)
                            paint.setColor(Glob.wireColor);
                        else if (!isWire() && Glob.activateSymbolColor)
                            paint.setColor(Glob.symbolColor);
                        else if (isWire())
                            paint.setColor(Glob.wire_color);
                        else
                            paint.setColor(Glob.symbol_color);
                        if (localLineWidth >= 0.2)
                            paint.setStrokeWidth(localLineWidth);
                        else
                            paint.setStrokeWidth(Glob.lineWidth);
                    }
                    // This view draws only the second segment, wp points 1 to 2, for each wire
                    // object of the symbol.
                    Sub subelement = getSubOfType("Main");
                    if (subelement != null) {
                        LibraryConstant lc = subelement.getLibraryConstant();
                        if (lc != null) {
                            for (SymbolObject sObject : lc.getSymbolObjects()) {
                                switch (sObject.getType()) {
                                    case WIRE_OBJECT:
                                        // second wire segment
                                        c.drawLine(wp[2], wp[3], wp[4], wp[5], paint);
                                        break;
                                }
                            }
                        }
                    }
                    // Plot indicators
                    plotIndicators(c, 2);
                    // Draw rectangle
                    if (Glob.rectangleSelection && rectSelectVisibility) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(7.0f);
                        paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                        c.drawRect(relBounds[1][0], relBounds[1][1], relBounds[1][2], relBounds[1][3], paint);
                    }
                    // Draw pins only when selected
                    if (selected && wCount == 2) plotPins(c, 2);
                    c.restore();
                    // size the view to the segment bounds
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.width = Math.abs(relBounds[1][2] - relBounds[1][0]);
                    params.height = Math.abs(relBounds[1][3] - relBounds[1][1]);
                    this.setLayoutParams(params);
                    // rotate around the element position and move the view there
                    this.setPivotX(-relBounds[1][0]);
                    this.setPivotY(-relBounds[1][1]);
                    this.setRotation(rotation);
                    this.setTranslationX(pos.x + relBounds[1][0]);
                    this.setTranslationY(pos.y + relBounds[1][1]);
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    // No touch handling in page selection or wire mode
                    if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION || Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE)
                        return false;
                    int X = (int) ev.getRawX();
                    int Y = (int) ev.getRawY();
                    mousePos.x = (int) (X / Glob.mScaleFactor);
                    mousePos.y = (int) (Y / Glob.mScaleFactor);
                    int action = ev.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchDown();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Glob.mode.equals("Normal"))
                                touchMove();
                            break;
                        case MotionEvent.ACTION_UP:
                            touchUp();
                            performClick();
                            break;
                    }
                    if (Glob.mode.equals("Normal"))
                        return true;
                    return false;
                }

                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }
            };
            // Views added later draw above earlier ones, so the segment views sit over the main
            // view.
            Glob.circuit.getMainCanvas().addView(mainCanvas2);
            mainCanvas3 = new View(context) {
                @Override
                protected void onDraw(Canvas c) {
                    super.onDraw(c);
                    // Empty bounds: shrink the view and draw nothing
                    if (relBounds[2][2] == relBounds[2][0] && relBounds[2][3] == relBounds[2][1]) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        params.width = 0;
                        params.height = 0;
                        this.setLayoutParams(params);
                        return;
                    }
                    c.save();
                    c.translate(-relBounds[2][0], -relBounds[2][1]);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.SQUARE);
                    if (!Glob.rectangleSelection && selected) {
                        paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                        paint.setStrokeWidth(8.0f);
                    } else if (Glob.highlightWires && isWire()) {
                        String wireColor = null;
                        if (Glob.highlightAdjacentWires)
                            wireColor = findAdjacentColoredWire();
                        if (getSubOfName("pin-1-W-V").getShowPlot().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowIndicator().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowText().toString().equals("yes") || getSubOfName("pin-1-W-V").getShowGraph().toString().equals("yes")) {
                            paint.setColor(getSubOfName("pin-1-W-V").getLabelColorNumber());
                            if (localLineWidth >= 0.2)
                                paint.setStrokeWidth(localLineWidth);
                            else
                                paint.setStrokeWidth(Glob.lineWidth);
                        } else {
                            if (Glob.highlightAdjacentWires && (wireColor != null)) {
                                paint.setColor(Glob.atoi(wireColor));
                                if (localLineWidth >= 0.2)
                                    paint.setStrokeWidth(localLineWidth);
                                else
                                    paint.setStrokeWidth(Glob.lineWidth);
                            } else {
                                if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                                    paint.setColor(Color.parseColor(localSymbolColor));
                                else if (Glob.activateWireColor)
                                    paint.setColor(Glob.wireColor);
                                else
                                    paint.setColor(Glob.wire_color);
                                if (localLineWidth >= 0.2)
                                    paint.setStrokeWidth(localLineWidth);
                                else
                                    paint.setStrokeWidth(Glob.lineWidth);
                            }
                        }
                    } else {
                        if (localSymbolColor != null && Glob.isColor(localSymbolColor))
                            paint.setColor(Color.parseColor(localSymbolColor));
                        else if (isWire() && Glob.activateWireColor)
                            paint.setColor(Glob.wireColor);
                        else if (!isWire() && Glob.activateSymbolColor)
                            paint.setColor(Glob.symbolColor);
                        else if (isWire())
                            paint.setColor(Glob.wire_color);
                        else
                            paint.setColor(Glob.symbol_color);
                        if (localLineWidth >= 0.2)
                            paint.setStrokeWidth(localLineWidth);
                        else
                            paint.setStrokeWidth(Glob.lineWidth);
                    }
                    Sub subelement = getSubOfType("Main");
                    if (subelement != null) {
                        LibraryConstant lc = subelement.getLibraryConstant();
                        if (lc != null) {
                            for (SymbolObject sObject : lc.getSymbolObjects()) {
                                switch (sObject.getType()) {
                                    case WIRE_OBJECT:
                                        // third wire segment
                                        c.drawLine(wp[4], wp[5], wp[6], wp[7], paint);
                                        break;
                                }
                            }
                        }
                    }
                    // Plot indicators
                    plotIndicators(c, 3);
                    // Draw rectangle
                    if (Glob.rectangleSelection && rectSelectVisibility) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(7.0f);
                        paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                        c.drawRect(relBounds[2][0], relBounds[2][1], relBounds[2][2], relBounds[2][3], paint);
                    }
                    // Pins go on the third segment view only when wCount is 3.
                    if (selected && wCount == 3) plotPins(c, 3);
                    c.restore();
                    // size the view to the segment bounds
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
                    params.width = Math.abs(relBounds[2][2] - relBounds[2][0]);
                    params.height = Math.abs(relBounds[2][3] - relBounds[2][1]);
                    this.setLayoutParams(params);
                    // rotate around the element position and move the view there
                    this.setPivotX(-relBounds[2][0]);
                    this.setPivotY(-relBounds[2][1]);
                    this.setRotation(rotation);
                    this.setTranslationX(pos.x + relBounds[2][0]);
                    this.setTranslationY(pos.y + relBounds[2][1]);
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    // No touch handling in page selection or wire mode
                    if (Glob.circuit.getState() == Circuit.PageState.PAGE_SELECTION || Glob.circuit.getState() == Circuit.PageState.PAGE_WIRE)
                        return false;
                    int X = (int) ev.getRawX();
                    int Y = (int) ev.getRawY();
                    mousePos.x = (int) (X / Glob.mScaleFactor);
                    mousePos.y = (int) (Y / Glob.mScaleFactor);
                    int action = ev.getAction();
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            touchDown();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Glob.mode.equals("Normal"))
                                touchMove();
                            break;
                        case MotionEvent.ACTION_UP:
                            touchUp();
                            performClick();
                            break;
                    }
                    if (Glob.mode.equals("Normal"))
                        return true;
                    return false;
                }

                @Override
                public boolean performClick() {
                    super.performClick();
                    return true;
                }
            };
            Glob.circuit.getMainCanvas().addView(mainCanvas3);
        }
    }
}
