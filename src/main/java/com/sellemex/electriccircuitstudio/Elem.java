package com.sellemex.electriccircuitstudio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A circuit element made up of subelements (Subs), drawn on up to three views
public class Elem {
    private final static String TAG = "Elem"; // for debugging purposes

    private MainActivity context = null;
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
    private boolean hasRefdes = false;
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
                                                plotWidth = Math.max(plotWidth, 200);    // the bitmap is at least 200 x 200
                                                plotHeight = Math.max(plotHeight, 200);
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

/**
 * One circuit element: its placement, pins, wire points, subelements and the drawing of pins and
 * indicators. Wires also own two node canvases, and "Advanced text" elements draw into a layout
 * instead of a plain view.
 */
        /**
         * Plot all pins of the element.
         * @param canvas  Canvas object with the drawing area.
         * @param canvas_number  Number of canvas: 1 = main, 2 = start_node, 3 = end_node.
         */
        public void plotPins(Canvas canvas, int canvas_number) {
            float x, y;
            Pin pin;
            Sub sub;
            String s;

            sub = Glob.settings.getSubOfName("Main");

            // pins
            canvas.save();   // flip the element
            // This is paired with the restore after the loop, so the mirror never leaks into later
            // drawing on the same canvas.
            if (flip)  canvas.scale(-1,1);
            for (int i=0; i<pinCount; i++) {
                // On the main canvas, a wire with 2 or 3 wire points skips pin index 1, and its
                // node canvases (2 and 3) skip pin index 0, so each pin dot is drawn only once
                // across the three canvases.
                if (isWire() && canvas_number == 1 && (wCount == 2 || wCount == 3) && i == 1) continue;  // skip the second pin
                if ( isWire() && (canvas_number == 2 || canvas_number == 3) && i == 0) continue;  // skip the first pin on node canvases

                // those pins that follow stayed unchanged during node moving:
                pin = pinArrayStatic[i];
                x = pin.getRelPos().x;
                float xNum = pin.getNumRelPos().x;
                y = pin.getRelPos().y;
                float yNum = pin.getNumRelPos().y;
                // Because the canvas is mirrored, negating x makes each dot and number land at the
                // stored relative x itself.
                if (flip) { x = -x; xNum = -xNum; }
                // The paint state is set again for every pin because the pin-number branch below
                // switches the style to FILL and changes the color.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(6);  // used with .STROKE and .FILL_AND_STROKE styles
                paint.setColor(Glob.SELECTED_ELEMENT_COLOR);
                canvas.drawCircle(x, y, Glob.NODE_DOT_RADIUS, paint);

                // show pin numbers:
                if (sub.getShowPins() != null  &&  sub.getShowPins().toString().equals("yes")) {
                    // Pins are numbered from 1 (index 0 shows "1"). Locale.ROOT keeps plain ASCII
                    // digits whatever the device locale.
                    s = String.format(Locale.ROOT, "%d", i+1);
                    paint.setColor(Glob.canvas_text_color);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(40);
                    paint.setAntiAlias(true);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    Rect text_bounds = new Rect();
                    paint.getTextBounds(s, 0, s.length(), text_bounds);

                    canvas.save();
                    // This rotates back by the element's rotation around the number's own anchor,
                    // so the digits stay upright however the element is turned.
                    canvas.rotate(-rotation, xNum, yNum);  // to correct text orientation
                    // Adding half the text height centres the glyphs vertically on the anchor. For
                    // a bounds height of 30, the baseline is 15 below yNum.
                    canvas.drawText(s, xNum, yNum + (text_bounds.height() / 2.0f), paint);
                    canvas.restore();
                }

            }
            // This undoes the flip scale from the save above.
            canvas.restore();
        }


    /**
     * Plot indicators of the element to the Canvas object.
     * @param canvas  Canvas object to plot to.
     * @param canvas_number  Number of canvas: 1 = main, 2 = start_node, 3 = end_node.
     */
    public void plotIndicators(Canvas canvas, int canvas_number) {
        int[] ind;
        float abs_voltage, voltage;
        int tmp, step;

        // no indicators are drawn here for these elements:
        if (
                name.toString().equals("Crossover")  ||
                name.toString().equals("Custom diagonal")
        )  return;

        // Global switches hide every indicator, or only LED ones. A "Custom 2-pin 3" counts as an
        // LED only when its symbol value is "LED-small-sym".
        if (Glob.hideIndicators) return;
        if (Glob.hideLedIndicators  &&  name.toString().equals("LED diode")) return;
        if (Glob.hideLedIndicators  &&  name.toString().equals("Custom 2-pin 3")) {
            Sub sub = getSubOfType("symbol");
            if (sub != null  &&  sub.getValue() != null  &&  sub.getValue().toString().equals("LED-small-sym")) {
                return;
            }
        }

        float indicator_size = Glob.maxSize;

        // Only subelements that have a library constant and a visible indicator are drawn.
        // ind[0..3] are two points, and ind[4] is the stroke width.
        for (Sub sub: subelements) {
            LibraryConstant libraryConstant = sub.getLibraryConstant();
            if (libraryConstant == null) continue;
            if (!sub.getIndicatorVisibility()) continue;

            voltage = sub.getIndicatorValue();

            // select color
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(sub.getLabelColorNumber());

            ind = libraryConstant.getIndicator();
            if (sub.isVoltage()) {
                // The radius is |value| * Glob.maxSize, so the sign is dropped. A value of -0.5
                // with maxSize 40 gives radius 20.
                abs_voltage = Math.abs(voltage);
                paint.setStrokeWidth(ind[4]);
                if (isWire()) {
                    // A wire's voltage circle sits on its first wire point and is drawn only on
                    // the main canvas.
                    if (canvas_number == 1)
                        canvas.drawCircle(wp[0], wp[1], abs_voltage * indicator_size, paint);
                } else {
                    canvas.drawCircle(ind[0], ind[1], abs_voltage * indicator_size, paint);
                }
            }
            else if (sub.isCurrent()) // draw moving arrow(s)
            {
                boolean forward;
                // A negative current is drawn with its magnitude. tmp 3 and step -1 make the
                // animation run backwards, and forward=false points the arrows back.
                if (voltage < 0) {
                    voltage = Math.abs(voltage);
                    tmp = 3; step = -1; forward = false;
                } else {
                    tmp = 5; step = 1; forward = true;
                }

                // Each arrow occupies one step of a quarter grid spacing. With GRID_SPACING 40,
                // the offset is 10, and a segment of length 35 holds floor(3.5) = 3 steps.
                float offset = Glob.GRID_SPACING / 4.0f;
                float start_x, stop_x, start_y, stop_y;

                // get wire node:
                if (isWire()) {  // current through a wire
                    // select correct start and end points of the wire:
                    int wpIndex = (canvas_number-1)*2;

                    // Each canvas draws one wire segment. Canvas 1 uses wp[0..3], canvas 2 uses
                    // wp[2..5] and canvas 3 uses wp[4..7]. wp must therefore hold at least
                    // canvas_number*2+2 values.
                    start_x = wp[wpIndex+0]; start_y = wp[wpIndex+1];
                    stop_x = wp[wpIndex+2];  stop_y = wp[wpIndex+3];

                    // plot:
                    paint.setStrokeWidth(7);
                } else {  // current through element
                    start_x = ind[0]; start_y = ind[1];
                    stop_x = ind[2];  stop_y = ind[3];

                    // plot:
                    paint.setStrokeWidth(ind[4]);
                }

                // plot arrow(s):
                if (start_x == stop_x) {  // vertical arrow
                    // Only equal x values count as vertical. Every other segment is drawn as
                    // horizontal, so segments are assumed to be axis-aligned. For length -35 and
                    // offset 10, shift is -10.
                    float length = stop_y - start_y;
                    // offset is always positive, therefore the step gets the sign of the length:
                    float shift = Math.abs(length) * offset / length;
                    int j, counter;  // offset counter & number of visible arrows
                    // "Moving single" animates at most 4 steps, while the default mode animates
                    // the whole length. For a wire, both it and the static modes draw nothing on
                    // the node canvases.
                    if (Glob.currentIndicatorType.equals("Moving single")) {
                        j = Glob.indicatorTimer;
                        if (isWire() && canvas_number != 1) counter = 0;
                        else counter = Math.min(4, (int) Math.floor( Math.abs(length) / offset) );
                    }
                    else if (Glob.currentIndicatorType.equals("Static")) {
                        if (isWire() && canvas_number != 1) { counter = 0; }
                        else { counter = 1; }
                        j = 1;
                    }
                    else if (Glob.currentIndicatorType.equals("Static shifted")) {
                        // The shifted static arrow moves its start by min(offset, max(0, |length|
                        // - offset)) toward the end. With offset 10, lengths of 35, 15 and 8 shift
                        // by 10, 5 and 0.
                        if (isWire() && canvas_number != 1) {
                            counter = 0;
                        } else {
                            // static arrow (shifted):
                            start_y += Math.abs(length) / length * Math.min(offset, Math.max(0, Math.abs(length) - offset));
                            counter = 1;
                        }
                        j = 1;
                    }
                    else {
                        // In the default mode, node canvases draw too, so a wire shows arrows on
                        // all of its segments.
                        j = Glob.indicatorTimer;
                        counter = (int) Math.floor(Math.abs(length) / offset);
                    }
                    // plot:
                    for (int i = 0; i < counter; i++) {
                        // This draws every 4th step, and the pattern moves one step per timer
                        // tick. Going forward (tmp 5, step 1), j=1 draws i=0,4 and j=2 draws
                        // i=1,5. With j=1 in the static modes, i=0 is drawn in both directions. A
                        // negative multiple of 4 still leaves remainder 0, so the pattern holds as
                        // the timer grows.
                        if ((i+tmp - step*j) % 4 == 0) {
                            // The style codes are 1 simple arrow, 2 square, 3 triangle and 4
                            // second square. Any other value draws the default arrow. The last
                            // argument marks a vertical segment, and the size scales with the
                            // current's magnitude.
                            if (Glob.currentIndicators == 1) {
                                drawSimpleArrow(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else if (Glob.currentIndicators == 3) {
                                drawTriangle(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else if (Glob.currentIndicators == 2) {
                                drawSquare(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else if (Glob.currentIndicators == 4) {
                                drawSquare2(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            } else {
                                drawArrow(canvas, paint, start_x, start_y + shift * i, stop_x, start_y + shift * (i + 1), indicator_size * voltage, forward, true);
                            }
                        }
                    }
                } else {  // horizontal arrow
                    // This mirrors the vertical branch along x.
                    float length = stop_x - start_x;
                    // offset is always positive, therefore the step gets the sign of the length:
                    float shift = Math.abs(length) * offset / length;
                    int j, counter;  // offset counter & number of visible arrows
                    if (Glob.currentIndicatorType.equals("Moving single")) {
                        j = Glob.indicatorTimer;
                        if (isWire() && canvas_number != 1) counter = 0;
                        else counter = Math.min(4, (int) Math.floor(Math.abs(length) / offset));
                    }
                    else if (Glob.currentIndicatorType.equals("Static")) {
                        if (isWire() && canvas_number != 1) { counter = 0; }
                        else { counter = 1; }
                        j = 1;
                    }
                    else if (Glob.currentIndicatorType.equals("Static shifted")) {
                        if (isWire() && canvas_number != 1) {
                            counter = 0;
                        } else {
                            // static arrow (shifted):
                            start_x += Math.abs(length) / length * Math.min(offset, Math.max(0, Math.abs(length) - offset));
                            counter = 1;
                        }
                        j = 1;
                    }
                    else {
                        j = Glob.indicatorTimer;
                        counter = (int) Math.floor(Math.abs(length) / offset);
                    }
                    // plot:
                    for (int i = 0; i < counter; i++) {
                        if ((i+tmp - step*j) % 4 == 0) {
                            if (Glob.currentIndicators == 1) {
                                drawSimpleArrow(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else if (Glob.currentIndicators == 3) {
                                drawTriangle(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else if (Glob.currentIndicators == 2) {
                                drawSquare(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else if (Glob.currentIndicators == 4) {
                                drawSquare2(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            } else {
                                drawArrow(canvas, paint, start_x + shift * i, start_y, start_x + shift * (i + 1), stop_y, indicator_size * voltage, forward, false);
                            }
                        }
                    }
                }
            }
            else if (sub.isVdrop()) {
                // Both ends are pulled toward the midpoint by (1 - value). With ind x values 0 and
                // 100 and a value of 0.4, the line runs from 30 to 70. A value of 1 gives the full
                // length, and 0 collapses the line to the midpoint. tmp selects the arrow
                // direction from the sign.
                if (Glob.voltageDropIndicator.equals("Simple")) {
                    // voltage:
                    if (voltage < 0) { voltage = Math.abs(voltage); tmp = 0; }
                    else tmp = 1;
                    paint.setStrokeWidth(ind[4]);
                    drawLineArrow(canvas, paint,
                            ind[0] + (((float) ind[0] + ind[2]) / 2 - ind[0]) * (1 - voltage),
                            ind[1] + (((float) ind[1] + ind[3]) / 2 - ind[1]) * (1 - voltage),
                            ind[2] + (((float) ind[0] + ind[2]) / 2 - ind[2]) * (1 - voltage),
                            ind[3] + (((float) ind[1] + ind[3]) / 2 - ind[3]) * (1 - voltage),
                            tmp > 0);
                } else {
                    drawEnhancedLineArrow(canvas, paint, ind, voltage);
                }
            }
        }
    }

    /**
     * "Advanced text" elements use the layout instead of mainCanvas. Wires also move their two
     * node canvases, which are brought up after the main one so they end up above it.
     */
    public void bringCanvasesToFront() {
        if (getName().equals("Advanced text")) mainCanvasWebView.bringToFront();
        else mainCanvas.bringToFront();
        if (isWire()) { mainCanvas2.bringToFront(); mainCanvas3.bringToFront(); }
    }
    public void bringCanvasesToBack() {
        if (getName().equals("Advanced text")) Glob.sendViewToBack(mainCanvasWebView);
        else Glob.sendViewToBack(mainCanvas);
        if (isWire()) { Glob.sendViewToBack(mainCanvas2); Glob.sendViewToBack(mainCanvas3); }
    }
    public void hideCanvases() {
        if (getName().equals("Advanced text")) mainCanvasWebView.setVisibility(View.INVISIBLE);
        else mainCanvas.setVisibility(View.INVISIBLE);
        if (isWire()) { mainCanvas2.setVisibility(View.INVISIBLE); mainCanvas3.setVisibility(View.INVISIBLE); }
    }

//-----------------------------------------------------------------------------
// functions for accessing private Elem's values
//-----------------------------------------------------------------------------

    public List<Sub> getSubelements() { return subelements; }
    /**
     * These setters change the shared Pos objects in place.
     */
    public int getPosX() { return pos.x; }
    public int getPosY() { return pos.y; }
    public void setPosX(int x) { pos.x = x; }
    public void setPosY(int y) { pos.y = y; }
    public int getDraggedPointX() { return draggedPoint.x; }
    public int getDraggedPointY() { return draggedPoint.y; }
    public int getNondraggedPointX() { return nondraggedPoint.x; }
    public int getNondraggedPointY() { return nondraggedPoint.y; }
    public void setDraggedPointX(int x) { draggedPoint.x = x; }
    public void setDraggedPointY(int y) { draggedPoint.y = y; }
    public void setNondraggedPointX(int x) { nondraggedPoint.x = x; }
    public void setNondraggedPointY(int y) { nondraggedPoint.y = y; }
    public int getPinCount() { return pinCount; }
    public Pin[] getPinArray() { return pinArray; }
    public Pin[] getPinArrayStatic() { return pinArrayStatic; }
    public Pin[] getHiddenPinArray() { return hiddenPinArray; }
    public void setTemporaryDisplayLabels(boolean b) { temporaryDisplayLabels = b; }
    public boolean getTemporaryDisplayLabels() { return temporaryDisplayLabels; }
    /**
     * Only an index above the last one is redirected to pin 0 and logged. A negative index still
     * throws.
     */
    public int getPinPosX(int i) {
        if (i > pinPosX.length-1) {
            i = 0;   // avoids an ArrayIndexOutOfBoundsException
            Glob.circuit.writeLog("Elem", "Index of pinPosX array is out of the range in getPinPosX()");
        }
        return pinPosX[i];
    }
    public int getPinPosY(int i) {
        if (i > pinPosY.length-1) {
            i = 0;   // avoids an ArrayIndexOutOfBoundsException
            Glob.circuit.writeLog("Elem", "Index of pinPosY array is out of the range in getPinPosY()");
        }
        return pinPosY[i];
    }
    public String getName() { return name.toString(); }
    /**
     * The name is cleared and refilled in the same StringBuffer, so any holder of that buffer sees
     * the new text.
     */
    public void setName(String s) { name.delete(0, name.length()); name.append(s); }
    public String getDescription() { return description.toString(); }
    public void setDescription(String s) { description.delete(0, description.length()); description.append(s); }
    public String getDesignation() { return designation.toString(); }
    public void setDesignation(String s) { designation.delete(0, designation.length()); designation.append(s); }
    public String getDenotation() { return denotation.toString(); }
    public void setDenotation(String s) { denotation.delete(0, denotation.length()); denotation.append(s); }

    public int getRotation() { return rotation; }
    public void setRotation(int value) { rotation = value; }
    public boolean getFlip() { return flip; }
    public void setFlip(boolean f) { flip = f; }
    public int getActiveSub() { return activeSub; }
    public void setActiveSub(int value) { activeSub = value; }
    public String getActiveSubText() { return activeSubText; }
    public void setActiveSubText(String s) { activeSubText = s; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean s) { selected = s; }

    public boolean getHasRefdes() { return hasRefdes; }
    public boolean getShowLabels() { return showLabels; }
    public void setShowLabels(boolean s) { showLabels = s; }
    public int[] getWp() { return wp; }
    public int getWCount() { return wCount; }
    public Bitmap getPictureBitmap() { return pictureBitmap; }
    public void setPictureBitmap(Bitmap bitmap) { pictureBitmap = bitmap; }
    public float getDelay() { return delay; }
    public void setDelay(float value) { delay = value; }
    public float getDelayDisplayed() { return delayDisplayed; }
    public void setDelayDisplayed(float value) { delayDisplayed = value; }
    public float getFrequency() { return frequency; }
    public void setFrequency(float value) { frequency = value; }
    public float getFrequencyDisplayed() { return frequencyDisplayed; }
    public void setFrequencyDisplayed(float value) { frequencyDisplayed = value; }
    public float getStartTime() { return startTime; }
    public void setStartTime(float value) { startTime = value; }
    public float getStartTimeDisplayed() { return startTimeDisplayed; }
    public void setStartTimeDisplayed(float  value) { startTimeDisplayed = value; }
    public boolean getRestartEffects() { return restartEffects; }
    public void setRestartEffects(boolean value) { restartEffects = value; }
    public boolean getNewEffects() { return newEffects; }
    public void setNewEffects(boolean value) { newEffects = value; }
    public float getOutputNumber() { return outputNumber; }
    public void setOutputNumber(float value) { outputNumber = value; }
    public boolean getStartEffects() { return startEffects; }
    public void setStartEffects(boolean value) { startEffects = value; }
    public void setSourcesParameters(HashMap<String, Double[]> hashMap) { sourcesParameters = hashMap; }
    public HashMap<String, Double[]> getSourcesParameters() { return sourcesParameters; }
    public void setValueChanged(boolean b) { valueChanged = b; }
    public boolean getValueChanged() { return valueChanged; }
    public View getMainCanvas() {
        if (getName().equals("Advanced text")) return mainCanvasWebView;
        return mainCanvas;
    }


//-----------------------------------------------------------------------------
// getSubOfName, getSubOfType, setCustomLibraryConstant
//-----------------------------------------------------------------------------

    public Sub getSubOfName(String nameKey) {
        Sub subelement;

        // The first subelement with a matching name wins, and null means no match.
        for (Sub tmpSub: subelements) {
            subelement = tmpSub;
            if (subelement.getName() != null  &&  subelement.getName().toString().equals(nameKey)) {
                return subelement;
            }
        }
        return null;
    }

    public Sub getSubOfType(String typeKey) {
        Sub subelement;

        // While a switch position is active, a lookup of type "Main" returns the subelement named
        // "switched-N" instead of searching by type. For example, activeSub 2 looks up
        // "switched-2", and the result is null if no such subelement exists.
        if (activeSub > 0  &&  typeKey != null  &&  typeKey.equals("Main")) {
            return getSubOfName(String.format(Locale.ROOT, "switched-%d", activeSub));
        }

        for (Sub tmpSub: subelements) {
            subelement = tmpSub;
            if (subelement.getType() != null  &&  subelement.getType().toString().equals(typeKey)) {
                return subelement;
            }
        }
        return null;
    }

    /**
     * Set parameters of custom elements defined by user (read from the symbol sub).
     */
    public void setCustomLibraryConstant() {
        Sub sub;

        LibraryConstant librarycustomLibraryConstant = new LibraryConstant();

        // Only "Custom element" elements are parsed. For all others, customLibraryConstant is left
        // untouched.
        if (getName().equals("Custom element")) {

            String[] elementsArray;
            String[] customArray;
            String key, value;

            sub = getSubOfType("symbol");
            // The symbol value is a list of "key~value" entries separated by "|". The bar is
            // escaped because split takes a regex.
            elementsArray = sub.getValue().toString().split("\\|");
            if (elementsArray != null  &&  elementsArray.length >= 1)
            {   // set customLibraryConstant for each entry:
                for (int i=0; i<elementsArray.length; i++)
                {   // reads the entry string ("key~value"):
                    customArray = elementsArray[i].split("\\~");
                    if (customArray == null) return;
                    // An entry with more than one "~" aborts the whole parse before the assignment
                    // below, so the previous customLibraryConstant stays in place. Because split
                    // drops trailing empty parts, "anchor~" yields a single part.
                    if (customArray.length != 2  &&  customArray.length != 1) return;
                    key = customArray[0].trim();
                    // for entries like "anchor" there may be no "value" - empty:
                    if (customArray.length == 1) { value = ""; }
                    else { value = customArray[1].trim(); }
                    // Unknown or empty keys are skipped without error.
                    switch (key) {
                        case "name":      librarycustomLibraryConstant.setName(value);           break;
                        case "pin":       librarycustomLibraryConstant.setPin(value);            break;
                        case "wire":      librarycustomLibraryConstant.setWire(value);           break;
                        case "anchor":    librarycustomLibraryConstant.setAnchor(value);         break;
                        case "indicator": librarycustomLibraryConstant.setIndicator(value);   break;
                        case "position":  librarycustomLibraryConstant.setPosition(value);     break;
                        case "rotation":  librarycustomLibraryConstant.setRotation(value);     break;
                        case "line":      librarycustomLibraryConstant.setLine(value);           break;
                        case "circle":    librarycustomLibraryConstant.setCircle(value);       break;
                        case "arc":       librarycustomLibraryConstant.setArc(value);             break;
                        case "textbox":   librarycustomLibraryConstant.setTextbox(value);     break;
                        case "picture":   librarycustomLibraryConstant.setPicture(value);     break;
                    }
                }
                // This is assigned only after every entry has parsed, so a partly filled constant
                // is never stored.
                customLibraryConstant = librarycustomLibraryConstant;
            }
        }
    }

/**
 * A circuit element whose custom description lives in the active sub text. The first character of
 * that text is never parsed and every writer puts it back unchanged; only the rest, the body, is
 * read and rewritten here.
 */
    /**
     * Builds Sub objects from the body text of a "Custom element". The active sub text must be at
     * least one character long, since the first character is skipped.
     */
    public void setCustomSubelements() {
        if(getName().equals("Custom element") && (getActiveSubText() != null)) {

            String elementBodyText = "";
            String description = getActiveSubText();
            Sub subelem;
            String[] subelemTitles;


            elementBodyText = description.substring(1);

            if(elementBodyText == null) return ;


            // Sub-elements are separated by '`', their parameters by '|', each parameter is "name~value"
            subelemTitles = elementBodyText.split("\\`");
            // A body made only of separators, such as "``", splits into zero pieces, so the whole
            // body is then used as a single entry.
            if(subelemTitles == null || subelemTitles.length < 1) {
                subelemTitles = new String[1];
                subelemTitles[0] = elementBodyText;
            }


            // Walking backwards while inserting at index 0 leaves the new sub-elements in text
            // order, ahead of any already in the list.
            for(int i = subelemTitles.length-1; i >= 0; i--) {
                String[] specificSubparams;
                subelem = null;



                specificSubparams = subelemTitles[i].split("\\|");
                // Returning here ends the whole parse, and sub-elements already added from later
                // entries stay in the list. This happens for an entry made only of '|'.
                if(specificSubparams == null || specificSubparams.length < 1)
                    return ;


                for(int k = 0; k < specificSubparams.length; k++) {
                    String thisSubParamTitle, thisSubParamValue;
                    String[] subparams;

                    subparams = specificSubparams[k].split("\\~");
                    if(subparams == null) return ;
                    // A value that itself contains '~', such as "text~a~b", splits into three
                    // parts and stops the whole parse. "title~" splits into one part and gives an
                    // empty value.
                    if((subparams.length != 2) && (subparams.length != 1)) return ;

                    // Keys are trimmed because writers put a newline after each '|'. Values are
                    // not trimmed, so "type~ param-custom" is not recognised.
                    thisSubParamTitle = subparams[0].trim();
                    if(subparams.length == 1) {
                        thisSubParamValue = "";
                    }
                    else {
                        thisSubParamValue = subparams[1];
                    }

                    // The first parameter must be "type" with one of these custom kinds. Otherwise
                    // the break leaves the parameter loop with subelem still null, and the entry
                    // is skipped.
                    if(k == 0) {
                        if (thisSubParamTitle.equals("type")) {
                            if(thisSubParamValue.equals("label-custom") ||
                                    thisSubParamValue.equals("label-param-custom") ||
                                    thisSubParamValue.equals("param-custom") ||
                                    thisSubParamValue.equals("model-param-custom") ||
                                    thisSubParamValue.equals("label-model-param-custom") ||
                                    thisSubParamValue.equals("source-param-custom") ||
                                    thisSubParamValue.equals("label-voltage-indicator-custom") ||
                                    thisSubParamValue.equals("label-voltage-drop-indicator-custom") ||
                                    thisSubParamValue.equals("label-current-indicator-custom")
                            ) {
                                subelem = new Sub(context);
                            }
                            else
                                break;
                        }
                        else
                            break;
                    }

                    // Keys not listed here are ignored without error.
                    switch(thisSubParamTitle) {

                        case "type":
                            subelem.setType(thisSubParamValue);
                            break;

                        case "title":
                            subelem.setTitle(thisSubParamValue);
                            break;

                        case "text":
                            subelem.setText(thisSubParamValue);
                            break;

                        case "showIndicator":
                            subelem.setShowIndicator(thisSubParamValue);
                            break;

                        case "editable":
                            subelem.setEditable(thisSubParamValue);
                            break;

                        case "modelType":
                            subelem.setModelType(thisSubParamValue);
                            break;

                        case "constant":
                            subelem.setConstant(thisSubParamValue);
                            break;

                        case "modelName":
                            subelem.setModelType(thisSubParamValue);
                            break;

                        case "name":
                            subelem.setName(thisSubParamValue);
                            break;

                        case "designation":
                            subelem.setDesignation(thisSubParamValue);
                            break;

                        case "shift":
                            subelem.setShift(thisSubParamValue);
                            break;

                        case "rotation":
                            subelem.setRotation(thisSubParamValue);
                            break;

                        case "value":
                            subelem.setValue(thisSubParamValue);
                            break;

                        case "minValue":
                            subelem.setMinValue(thisSubParamValue);
                            break;

                        case "maxValue":
                            subelem.setMaxValue(thisSubParamValue);
                            break;

                        case "unit":
                            subelem.setUnit(thisSubParamValue);
                            break;

                        case "position":
                            subelem.setModelType(thisSubParamValue);
                            break;

                        case "showGraph":
                            subelem.setShowGraph(thisSubParamValue);
                            break;

                        case "showPlot":
                            subelem.setShowPlot(thisSubParamValue);
                            break;

                        case "font":
                            subelem.setFont(thisSubParamValue);
                            break;

                        case "foregroundColor":
                            subelem.setForegroundColor(thisSubParamValue);
                            break;

                        case "backgroundColor":
                            subelem.setBackgroundColor(thisSubParamValue);
                            break;

                        case "alignment":
                            subelem.setAlignment(thisSubParamValue);
                            break;

                        case "scale":
                            subelem.setScale(thisSubParamValue);
                            break;

                        case "denotation":
                            subelem.setDenotation(thisSubParamValue);
                            break;

                        case "cursor1":
                            subelem.setCursor1(thisSubParamValue);
                            break;

                        case "cursor2":
                            subelem.setCursor2(thisSubParamValue);
                            break;

                        case "numType":
                            subelem.setNumType(thisSubParamValue);
                            break;

                        case "plotColor":
                            subelem.setPlotColor(thisSubParamValue);
                            break;

                        case "subckt":
                            subelem.setSubckt(thisSubParamValue);
                            break;

                        case "points":
                            subelem.setPoints(thisSubParamValue);
                            break;

                        case "showText":
                            subelem.setShowText(thisSubParamValue);
                            break;

                        case "showBox":
                            subelem.setShowBox(thisSubParamValue);
                            break;

                        case "roundedBox":
                            subelem.setRoundedBox(thisSubParamValue);
                            break;
                    }
                }



                if(subelem == null)
                    continue;

                subelements.add(0, subelem);

            }
        }
    }




    /**
     * Iterates over a copy because entries are removed from the live list during the loop.
     * Indicator sub-elements are also taken out of the circuit's output list. Each removal drops
     * only the first occurrence.
     */
    public void deleteCustomSubelements() {
        if(getSubelements() != null) {
            if(getSubelements().size() > 0) {
                List<Sub> clonedElements = new ArrayList<Sub>(getSubelements());
                for(Sub subel : clonedElements) {

                    // Delete output signal of voltage indicator
                    if((subel != null) && ((subel.getType().toString().equals("label-voltage-indicator-custom")) || (subel.getType().toString().equals("label-voltage-drop-indicator-custom")) || (subel.getType().toString().equals("label-current-indicator-custom")))) {
                        if (Glob.circuit.getOutSubelements().indexOf(subel) != -1)
                            Glob.circuit.
                                    getOutSubelements().remove(Glob.circuit.getOutSubelements().indexOf(subel));
                    }

                    if((subel != null) && ((subel.getType().toString().equals("label-custom")) ||
                                                    (subel.getType().toString().equals("param-custom")) ||
                                                    (subel.getType().toString().equals("label-param-custom")) ||
                                                    (subel.getType().toString().equals("model-param-custom")) ||
                                                    (subel.getType().toString().equals("label-model-param-custom")) ||
                                                    (subel.getType().toString().equals("source-param-custom")) ||
                                                    (subel.getType().toString().equals("label-voltage-indicator-custom")) ||
                                                    (subel.getType().toString().equals("label-voltage-drop-indicator-custom")) ||
                                                    (subel.getType().toString().equals("label-current-indicator-custom"))
                                    )) {
                        // The sub-element's view is detached from the circuit canvas before the
                        // Sub itself is dropped from the list.
                        Glob.circuit.getMainCanvas().removeView(subel.getMainCanvas());
                        if(getSubelements().indexOf(subel) != -1)
                            getSubelements().remove(getSubelements().indexOf(subel));
                    }
                }
            }
        }
    }




    /**
     * Copies every non-null property of the first custom sub-element titled `title` back into the
     * body text. Only parameters already present in that entry are changed; missing ones are not
     * added, because changeCustomParameter only replaces on a match.
     */
    public void setCustomParameters(String title) {
        String resultText;

        if(title == null) return;

        if(getName().equals("Custom element") && (getActiveSubText() != null)) {

            String description, elementBodyText;
            Sub subelem;


            description = getActiveSubText();
            elementBodyText = description.substring(1);

            if(elementBodyText == null)return;


            subelem = null;
            for(Sub sub: getSubelements()) {
                if((sub != null) && (sub.getType() != null) &&
                        (sub.getType().toString().equals("label-custom") ||
                         sub.getType().toString().equals("label-param-custom") ||
                         sub.getType().toString().equals("param-custom") ||
                         sub.getType().toString().equals("model-param-custom") ||
                         sub.getType().toString().equals("label-model-param-custom") ||
                         sub.getType().toString().equals("source-param-custom") ||
                         sub.getType().toString().equals("label-voltage-indicator-custom") ||
                         sub.getType().toString().equals("label-voltage-drop-indicator-custom") ||
                         sub.getType().toString().equals("label-current-indicator-custom")) &&
                        (sub.getTitle() != null) && (sub.getTitle().toString().equals(title))) {
                    subelem = sub;
                    break;
                }
            }

            if(subelem != null) {
                String type = subelem.getType().toString();
                resultText = elementBodyText;

                if (subelem.getName() != null)
                    resultText = changeCustomParameter(resultText, title, type, "name", subelem.getName().toString());
                if (subelem.getEditable() != null)
                    resultText = changeCustomParameter(resultText, title, type, "editable", subelem.getEditable().toString());
                if (subelem.getConstant() != null)
                    resultText = changeCustomParameter(resultText, title, type, "constant", subelem.getConstant().toString());
                if (subelem.getText() != null)
                    resultText = changeCustomParameter(resultText, title, type, "text", subelem.getText().toString());
                if (subelem.getShowText() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showText", subelem.getShowText().toString());
                if (subelem.getShowBox() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showBox", subelem.getShowBox().toString());
                if (subelem.getScale() != null)
                    resultText = changeCustomParameter(resultText, title, type, "scale", subelem.getScale().toString());
                if (subelem.getRotation() != null)
                    resultText = changeCustomParameter(resultText, title, type, "rotation", subelem.getRotation().toString());
                if (subelem.getShift() != null)
                    resultText = changeCustomParameter(resultText, title, type, "shift", subelem.getShift().toString());
                if (subelem.getAlignment() != null)
                    resultText = changeCustomParameter(resultText, title, type, "alignment", subelem.getAlignment().toString());
                if (subelem.getFont() != null)
                    resultText = changeCustomParameter(resultText, title, type, "font", subelem.getFont().toString());
                if (subelem.getForegroundColor() != null)
                    resultText = changeCustomParameter(resultText, title, type, "foregroundColor", subelem.getForegroundColor().toString());
                if (subelem.getBackgroundColor() != null)
                    resultText = changeCustomParameter(resultText, title, type, "backgroundColor", subelem.getBackgroundColor().toString());
                if (subelem.getRoundedBox() != null)
                    resultText = changeCustomParameter(resultText, title, type, "roundedBox", subelem.getRoundedBox().toString());
                if (subelem.getDenotation() != null)
                    resultText = changeCustomParameter(resultText, title, type, "denotation", subelem.getDenotation().toString());
                if (subelem.getDesignation() != null)
                    resultText = changeCustomParameter(resultText, title, type, "designation", subelem.getDesignation().toString());
                if (subelem.getValue() != null)
                    resultText = changeCustomParameter(resultText, title, type, "value", subelem.getValue().toString());
                if (subelem.getUnit() != null)
                    resultText = changeCustomParameter(resultText, title, type, "unit", subelem.getUnit().toString());
                if (subelem.getMinValue() != null)
                    resultText = changeCustomParameter(resultText, title, type, "minValue", subelem.getMinValue().toString());
                if (subelem.getMaxValue() != null)
                    resultText = changeCustomParameter(resultText, title, type, "maxValue", subelem.getMaxValue().toString());
                if (subelem.getShowPlot() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showPlot", subelem.getShowPlot().toString());
                if (subelem.getShowGraph() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showGraph", subelem.getShowGraph().toString());
                if (subelem.getShowIndicator() != null)
                    resultText = changeCustomParameter(resultText, title, type, "showIndicator", subelem.getShowIndicator().toString());
                if (subelem.getNumType() != null)
                    resultText = changeCustomParameter(resultText, title, type, "numType", subelem.getNumType().toString());
                if (subelem.getCursor1() != null)
                    resultText = changeCustomParameter(resultText, title, type, "cursor1", subelem.getCursor1().toString());
                if (subelem.getCursor2() != null)
                    resultText = changeCustomParameter(resultText, title, type, "cursor2", subelem.getCursor2().toString());
                if (subelem.getPlotColor() != null)
                    resultText = changeCustomParameter(resultText, title, type, "plotColor", subelem.getPlotColor().toString());

                if (resultText != null) {
                    // Puts the untouched first character back in front of the rewritten body.
                    setActiveSubText(getActiveSubText().substring(0, 1) + resultText);
                }
            }
        }
    }



    /**
     * Rewrites one parameter inside the first body entry whose type and title match, for example
     * "type~param-custom|\ntitle~R1|\nvalue~10" with "value" and "22" gives "...value~22". The
     * type, title and name are placed into the pattern as regex text, not literal text, so they
     * must hold no regex metacharacters. The title must follow the type directly, with only '|'
     * and whitespace between them.
     */
    public String changeCustomParameter(String subelemsInfo, String subTitle, String eltype, String paramName, String paramValue) {

        if((subelemsInfo != null) && (subTitle != null) && (eltype != null) && (paramName != null) && (paramValue != null)) {

            // [^`]* keeps the match inside one entry and is greedy. So the last key in that entry
            // that ends with paramName is the one rewritten.
            Pattern pattern = Pattern.compile(
                    String.format("(type~%s[|]\\s*title~%s[|]\\s*[^`]*%s~)[^|`]*",
                            eltype, subTitle, paramName), Pattern.MULTILINE);

            Matcher matcher = pattern.matcher(subelemsInfo);
            if(matcher.find())
            {
                // The old value runs up to the next '|' or '`'. A new value holding either
                // character splits the entry differently on the next parse. quoteReplacement makes
                // '$' and '\' in the value literal.
                subelemsInfo = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)
                        + paramValue));
            }
        }
        return subelemsInfo;
    }


    /**
     * Same rewrite as changeCustomParameter, but it takes the first entry of the given type
     * whatever its title. When nothing matches, the text is left as it was and nothing is added.
     */
    public void changeCustomParameterByType(String eltype, String paramName, String paramValue) {

        if(getActiveSubText() != null) {

            String elementBodyText;
            String description;
            description = getActiveSubText();
            elementBodyText = description.substring(1);

            if (((elementBodyText != null) && (eltype != null) && (paramName != null) && (paramValue != null))) {

                Pattern pattern = Pattern.compile(
                        String.format("(type~%s[|]\\s*[^`]*%s~)[^|`]*",
                                eltype, paramName), Pattern.MULTILINE);

                Matcher matcher = pattern.matcher(elementBodyText);
                if (matcher.find()) {
                    elementBodyText = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)
                            + paramValue));
                    description = getActiveSubText();
                    setActiveSubText(description.substring(0, 1) + elementBodyText);
                }
            }
        }
    }


    /**
     * Like changeCustomParameterByType, but adds a new entry when no entry of this type has the
     * parameter. In that case paramValue is not written; emptyString supplies everything after the
     * title line.
     */
    public void setCustomParameterByType(String eltype, String paramName, String paramValue, String emptyString) {

        if(getActiveSubText() != null) {

            String elementBodyText;
            String description;
            description = getActiveSubText();
            elementBodyText = description.substring(1);

            if(((elementBodyText != null) && (eltype != null) && (paramName != null) && (paramValue != null))) {

                Pattern pattern = Pattern.compile(
                        String.format("(type~%s[|]\\s*[^`]*%s~)[^|`]*",
                                eltype, paramName), Pattern.MULTILINE);

                Matcher matcher = pattern.matcher(elementBodyText);
                if (matcher.find()) {
                    elementBodyText = matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)
                            + paramValue));
                    description = getActiveSubText();
                    setActiveSubText(description.substring(0, 1) + elementBodyText);

                } else {
                    // The separator is added only after existing text, so an empty body gets no
                    // leading empty entry. For example, "" becomes "type~lineWidth|\ntitle~T|\n"
                    // followed by emptyString, where T comes from findFreeTitle.
                    if (!elementBodyText.equals("")) {
                        elementBodyText = elementBodyText + "`\n";
                    }
                    String titleOfParam = findFreeTitle();
                    elementBodyText = elementBodyText + String.format(Locale.ROOT, "type~%s|\ntitle~%s|\n%s",
                            eltype, titleOfParam, emptyString);
                    description = getActiveSubText();
                    setActiveSubText(description.substring(0, 1) + elementBodyText);
                }
            }
        }
    }

    /**
     * Returns the raw text after "paramName~" in the first entry of this type, up to the next '|'
     * or '`'. The result is "" for "name~" with nothing after it, and null when the body is empty,
     * an argument is null or nothing matches.
     */
    public String getCustomParameterByType(String eltype, String paramName) {

        String resultParamValue;
        String elementBodyText;
        String description;
        Matcher matcher;

        description = getActiveSubText();
        elementBodyText = description.substring(1);

        if((elementBodyText == null) || (elementBodyText.length() == 0) || (eltype == null) || (paramName == null)) return null;

        Pattern pattern = Pattern.compile(
                String.format("type~%s[|]\\s*[^`]*%s~([^|`]*)",
                        eltype, paramName), Pattern.MULTILINE);

        matcher = pattern.matcher(elementBodyText);
        if(matcher.find()) {
            resultParamValue = matcher.group(1);
            return resultParamValue;
        }
        else
            return null;
    }





    /**
     * Resets the four local drawing settings first, so that an entry missing from the text falls
     * back to null, 0 or false. The kind of each entry is the value of its first parameter,
     * whatever that parameter's key is. Within each entry only the "value" key is used, and a
     * later entry of the same kind overrides an earlier one.
     */
    public void setElementParameters() {

        localSymbolColor = null;
        localFillColor = null;
        forceFilling = false;
        localLineWidth = 0;


        if(getActiveSubText() != null) {

            String elementBodyText = "";
            String description = getActiveSubText();
            String[] subelemTitles;


            elementBodyText = description.substring(1);

            if(elementBodyText == null) return ;


            subelemTitles = elementBodyText.split("\\`");
            if(subelemTitles == null || subelemTitles.length < 1) {
                subelemTitles = new String[1];
                subelemTitles[0] = elementBodyText;
            }


            for(int i = 0; i < subelemTitles.length; i++) {
                String[] specificSubparams;
                String subType = "";



                specificSubparams = subelemTitles[i].split("\\|");
                if(specificSubparams == null || specificSubparams.length < 1)
                    return ;


                for(int k = 0; k < specificSubparams.length; k++) {
                    String thisSubParamTitle, thisSubParamValue;
                    String[] subparams;

                    subparams = specificSubparams[k].split("\\~");
                    if(subparams == null) return ;
                    if((subparams.length != 2) && (subparams.length != 1)) return ;

                    thisSubParamTitle = subparams[0].trim();
                    if(subparams.length == 1) {
                        thisSubParamValue = "";
                    }
                    else {
                        thisSubParamValue = subparams[1];
                    }

                    if(k == 0) {
                        subType = thisSubParamValue;
                    }


                    switch(subType) {

                        case "symbolColor":
                            if(thisSubParamTitle.equals("value")) {
                                if(Glob.isColor(thisSubParamValue))
                                    localSymbolColor = thisSubParamValue;
                            }
                            break;

                        case "lineWidth":
                            if(thisSubParamTitle.equals("value")) {
                                // The accepted range is 0.2 to 20; anything else, such as "25" or
                                // "abc", gives 0. "1.5" gives 1.5.
                                if(Glob.isFloat(thisSubParamValue) && (Glob.atof(thisSubParamValue) >= 0.2) && (Glob.atof(thisSubParamValue) <= 20f))
                                    localLineWidth = Glob.atof(thisSubParamValue);
                                else
                                    localLineWidth = 0f;
                            }
                            break;

                        case "fillColor":
                            if(thisSubParamTitle.equals("value")) {
                                if(Glob.isColor(thisSubParamValue))
                                    localFillColor = thisSubParamValue;
                            }
                            break;

                        case "forceFilling":
                            if(thisSubParamTitle.equals("value")) {
                                // Any value other than exactly "yes", including "Yes" or "yes "
                                // with a space, turns filling off.
                                if(thisSubParamValue.equals("yes"))
                                    forceFilling = true;
                                else
                                    forceFilling = false;
                            }
                            break;

                    }
                }
            }
        }
    }



    /**
     * Checks that every entry begins with a type parameter of a known kind. A missing body, or
     * text that is only the first character, counts as valid. Unlike the parser, this check trims
     * the type value.
     */
    public boolean testActiveSub() {


        String elementBodyText = "";
        String description = getActiveSubText();

        if((description == null) || (description.length() <= 1))
            return true;

        elementBodyText = description.substring(1);

        if(elementBodyText == null) return true;

        String[] subelemTitles;



        subelemTitles = elementBodyText.split("\\`");
        if(subelemTitles == null || subelemTitles.length < 1) {
            subelemTitles = new String[1];
            subelemTitles[0] = elementBodyText;
        }


        for(int i = 0; i < subelemTitles.length; i++) {
            String[] specificSubparams;



            specificSubparams = subelemTitles[i].split("\\|");
            // An empty entry, as between the separators in "a``b", splits into one empty key and
            // fails the check.
            if(specificSubparams == null || specificSubparams.length < 1)
                return false;


            // Only the first parameter of each sub-element (its type) is checked
            String thisSubParamTitle, thisSubParamValue;
            String[] subparams;

            subparams = specificSubparams[0].split("\\~");
            if(subparams == null) return false;
            if((subparams.length != 2) && (subparams.length != 1)) return false;

            thisSubParamTitle = subparams[0].trim();
            if(subparams.length == 1) {
                thisSubParamValue = "";
            }
            else {
                thisSubParamValue = subparams[1].trim();
            }

            if((thisSubParamTitle.equals("type") && (
                    thisSubParamValue.equals("label-custom") ||
                            thisSubParamValue.equals("label-param-custom") ||
                            thisSubParamValue.equals("param-custom") ||
                            thisSubParamValue.equals("symbolColor") ||
                            thisSubParamValue.equals("fillColor") ||
                            thisSubParamValue.equals("customName") ||
                            thisSubParamValue.equals("forceFilling") ||
                            thisSubParamValue.equals("lineWidth") ||
                            thisSubParamValue.equals("origin") ||
                            thisSubParamValue.equals("diodeModel") ||
                            thisSubParamValue.equals("zenerModel") ||
                            thisSubParamValue.equals("ledModel") ||
                            thisSubParamValue.equals("npnModel") ||
                            thisSubParamValue.equals("pnpModel") ||
                            thisSubParamValue.equals("digitalTechnology") ||
                            thisSubParamValue.equals("model-param-custom") ||
                            thisSubParamValue.equals("label-model-param-custom") ||
                            thisSubParamValue.equals("source-param-custom") ||
                            thisSubParamValue.equals("nmosModel") ||
                            thisSubParamValue.equals("pmosModel") ||
                            thisSubParamValue.equals("njfetModel") ||
                            thisSubParamValue.equals("pjfetModel") ||
                            thisSubParamValue.equals("switchElement") ||
                            thisSubParamValue.equals("logicEffects") ||
                            thisSubParamValue.equals("label-voltage-indicator-custom") ||
                            thisSubParamValue.equals("label-voltage-drop-indicator-custom") ||
                            thisSubParamValue.equals("label-current-indicator-custom")
            ))
                    ) {

            }
            else
                return false;
        }

        return true;
    }





    /**
     * Checks the '|'-separated items of the symbol sub-element's value of a "Custom element". Only
     * the part before '~' of each item is checked against the allowed shape names. Elements with
     * any other name always pass.
     */
    public boolean testSymbols() {

        Sub symSub;
        String body, text;
        String[] symbolElems;

        if(getName().equals("Custom element")) {

            symSub = getSubOfType("symbol");
            text = symSub.getValue().toString();


            symbolElems = text.split("\\|");
            // "|" splits into zero items and passes. An empty value splits into one empty item,
            // which has no allowed shape name and fails.
            if(symbolElems == null || symbolElems.length < 1) {
                return true;
            }

            for(int i = 0; i < symbolElems.length; i++) {
                String[] specificSymbolParams;
                String type;


                specificSymbolParams = symbolElems[i].split("\\~");
                if(specificSymbolParams == null) return false;

                // An item with more than one '~', such as "line~1~2", fails.
                if((specificSymbolParams.length != 2) && specificSymbolParams.length != 1) return false;

                type = specificSymbolParams[0].trim();
                if(specificSymbolParams.length != 1) body = specificSymbolParams[1].trim();


                if(!type.equals("line") &&
                        !type.equals("arc") &&
                        !type.equals("circle") &&
                        !type.equals("pin") &&
                        !type.equals("filledCircle") &&
                        !type.equals("filledRectangle") &&
                        !type.equals("filledTriangle") &&
                        !type.equals("filledArc") &&
                        !type.equals("picture") ) {

                    return false;
                }
            }
        }
        return true;
    }





    public LibraryConstant getCustomLibraryConstant() {
        return customLibraryConstant;
    }


    public boolean isWire() {
        if(itIsWire)
            return true;
        else
            return false;
    }


    /**
     * The parent layout is looked up once and cached. Later calls reuse it even if the view has
     * been moved. The parent must be a RelativeLayout for the cast to work.
     */
    public void circuitMainCanvasInvalidate() {
        if(root == null) {
            if(getName().equals("Advanced text"))
                root = (RelativeLayout) mainCanvasWebView.getParent();
            else
                root = (RelativeLayout) mainCanvas.getParent();
        }
        root.invalidate();
    }



    /**
     * Adds without checking for duplicates, so calling this twice lists the element twice.
     */
    public void addToCircuitList() {
        Glob.circuit.getCircuitElements().add(this);
    }

    /**
     * Detaches this element's views from the circuit canvas and drops the references. Wires also
     * own the two extra canvases.
     */
    public void deleteMainCanvas() {
        if(getName().equals("Advanced text")) {
            Glob.circuit.getMainCanvas().removeView(mainCanvasWebView);
            mainCanvasWebView = null;
        }
        else {
            Glob.circuit.getMainCanvas().removeView(mainCanvas);
            mainCanvas = null;
        }
        if(isWire()) {
            Glob.circuit.getMainCanvas().removeView(mainCanvas2);
            Glob.circuit.getMainCanvas().removeView(mainCanvas3);
            mainCanvas2 = null;
            mainCanvas3 = null;
        }
    }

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

/**
 * Holds an element's subelements. For an oscilloscope it draws a placeholder bitmap, and for
 * settings it copies and applies values to the Glob fields.
 */
    // Creates oscilloscope bitmap
    public void createOscilloscopeBitmap() {
        Sub subW = getSubOfName("Width");
        Sub subH = getSubOfName("Height");

        // Width and height
        if ((subW != null) && (subW.getValue() != null) && (subW.getUnit() != null) &&
                (subH != null) && (subH.getValue() != null) && (subH.getUnit() != null)) {
            // Each unit order step is a factor of 1000 because of the *3. An order of 5 gives
            // 10^0, so the value is used as is, and an order of 4 gives 10^-3. Floor drops the
            // fraction, so "250.7" at exponent 0 becomes 250 pixels.
            int subTempInt = Glob.getUnitOrderFromUnit(subW.getUnit().toString()) * 3 - 15;
            float w = (float) Math.floor(Glob.atof(subW.getValue().toString()) * Math.pow(10, subTempInt));
            subTempInt = Glob.getUnitOrderFromUnit(subH.getUnit().toString()) * 3 - 15;
            float h = (float) Math.floor(Glob.atof(subH.getValue().toString()) * Math.pow(10, subTempInt));

            // Each side is at least 200 pixels, which also covers zero or negative input. The
            // smallest bitmap is 200x200 at 4 bytes per pixel, or 160,000 bytes.
            if (w < 200) {
                w = 200;
            }
            if (h < 200) {
                h = 200;
            }

            pictureBitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(pictureBitmap);

            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.LTGRAY);
            backgroundPaint.setStyle(Paint.Style.FILL);
            // The gray fill is drawn before the text so the label appears on top.
            myCanvas.drawRect(0, 0, w - 1, h - 1, backgroundPaint);

            TextPaint myTextPaint = new TextPaint();
            myTextPaint.setStyle(Paint.Style.FILL);
            myTextPaint.setFakeBoldText(false); //setBold
            myTextPaint.setColor(Color.BLACK);
            myTextPaint.setTextSize(60f);
            myTextPaint.setAntiAlias(true);

            myTextPaint.setTextAlign(Paint.Align.CENTER);
            // The label is cut with an ellipsis at the end once it is wider than half the bitmap
            // width.
            String stext = (String) TextUtils.ellipsize("Oscilloscope", myTextPaint, w / 2, TextUtils.TruncateAt.END);
            // CENTER alignment centres the text on x. The y value is the baseline, so the text
            // sits just above the vertical middle.
            myCanvas.drawText(stext, w / 2, h / 2f, myTextPaint);
        }
    }


    // Scales oscilloscope bitmap to the current width and height subelements
    public void scaleOscilloscopeBitmap(boolean reset) {
        Sub subW = getSubOfName("Width");
        Sub subH = getSubOfName("Height");

        // Width and height
        if ((subW != null) && (subW.getValue() != null) && (subW.getUnit() != null) &&
                (subH != null) && (subH.getValue() != null) && (subH.getUnit() != null)) {
            // This must stay in step with the size computation in createOscilloscopeBitmap, or
            // scaling and creating give different sizes for the same subelements.
            int subTempInt = Glob.getUnitOrderFromUnit(subW.getUnit().toString()) * 3 - 15;
            float w = (float) Math.floor(Glob.atof(subW.getValue().toString()) * Math.pow(10, subTempInt));
            subTempInt = Glob.getUnitOrderFromUnit(subH.getUnit().toString()) * 3 - 15;
            float h = (float) Math.floor(Glob.atof(subH.getValue().toString()) * Math.pow(10, subTempInt));

            if (w < 200) {
                w = 200;
            }
            if (h < 200) {
                h = 200;
            }

            // This needs a bitmap from createOscilloscopeBitmap first. The old image is stretched,
            // not redrawn, so the label scales with it. With filter set to true the result is
            // smoothed rather than nearest-pixel.
            pictureBitmap = Bitmap.createScaledBitmap(pictureBitmap, (int) w, (int) h, true);

            // If width or height is missing, the method returns before this point, and nothing is
            // repainted even when reset is true.
            if (reset) {
                // The subelements are repainted onto the new bitmap first, and then the main
                // canvas is invalidated so the view redraws with it.
                processAndPaintSubelements(null, false, false, false);
                getMainCanvas().invalidate();
            }
        }
    }


    // Adds copies of the given subelements to the front of the list
    public void setSubelements(List<Sub> inputSub) {
        // Every listed field of each input must be non-null. A null field throws during
        // toString(), and the copies made before it stay in the list. Each field is passed to the
        // new Sub as a String snapshot.
        for (Sub s : inputSub) {
            Sub sub = new Sub(context);
            sub.setName(s.getName().toString());
            sub.setType(s.getType().toString());
            sub.setConstant(s.getConstant().toString());
            sub.setEditable(s.getEditable().toString());
            sub.setText(s.getText().toString());
            sub.setFont(s.getFont().toString());
            sub.setValue(s.getValue().toString());
            sub.setUnit(s.getUnit().toString());
            sub.setMinValue(s.getMinValue().toString());
            sub.setMaxValue(s.getMaxValue().toString());
            sub.setDenotation(s.getDenotation().toString());
            sub.setDesignation(s.getDesignation().toString());
            sub.setModelType(s.getModelType().toString());
            sub.setSubckt(s.getSubckt().toString());
            sub.setShift(s.getShift().toString());
            sub.setScale(s.getScale().toString());
            sub.setRotation(s.getRotation().toString());
            sub.setShowGraph(s.getShowGraph().toString());
            sub.setShowText(s.getShowText().toString());
            sub.setShowIndicator(s.getShowIndicator().toString());
            sub.setShowPlot(s.getShowPlot().toString());
            sub.setShowBox(s.getShowBox().toString());
            sub.setNumType(s.getNumType().toString());
            sub.setCursor1(s.getCursor1().toString());
            sub.setCursor2(s.getCursor2().toString());
            sub.setPoints(s.getPoints().toString());
            sub.setPlotColor(s.getPlotColor().toString());
            sub.setForegroundColor(s.getForegroundColor().toString());
            sub.setBackgroundColor(s.getBackgroundColor().toString());
            sub.setRoundedBox(s.getRoundedBox().toString());
            sub.setAlignment(s.getAlignment().toString());


            // Inserting at index 0 reverses the input and puts it ahead of the existing entries:
            // copying [A, B] onto [X] gives [B, A, X].
            subelements.add(0, sub);
        }
    }


    // Adds copies of the given settings subelements, filling empty values with defaults, and applies the settings
    public void setSettingsSubelements(List<Sub> inputSub) {
        // These defaults are written into the caller's own sub before copying. They match the
        // fallback values in settingsSubsSettingAfterStringsLoading, so change both together.
        for (Sub s : inputSub) {
            if ((s.getLineColor() == null) || (s.getLineColor().length() < 1)) {
                s.getLineColor().delete(0, s.getLineColor().length());
                s.getLineColor().append("#ff000000");
            }
            if ((s.getCanvasBackgroundColor() == null) || (s.getCanvasBackgroundColor().length() < 1)) {
                s.getCanvasBackgroundColor().delete(0, s.getCanvasBackgroundColor().length());
                s.getCanvasBackgroundColor().append("#ffffffff");
            }
            if ((s.getCanvasTextColor() == null) || (s.getCanvasTextColor().length() < 1)) {
                s.getCanvasTextColor().delete(0, s.getCanvasTextColor().length());
                s.getCanvasTextColor().append("#ff000000");
            }
            if ((s.getPlotForegroundColor() == null) || (s.getPlotForegroundColor().length() < 1)) {
                s.getPlotForegroundColor().delete(0, s.getPlotForegroundColor().length());
                s.getPlotForegroundColor().append("#ff555555");
            }
            if ((s.getPlotBackgroundColor() == null) || (s.getPlotBackgroundColor().length() < 1)) {
                s.getPlotBackgroundColor().delete(0, s.getPlotBackgroundColor().length());
                s.getPlotBackgroundColor().append("#ffffffff");
            }
            if ((s.getBoxBorderColor() == null) || (s.getBoxBorderColor().length() < 1)) {
                s.getBoxBorderColor().delete(0, s.getBoxBorderColor().length());
                s.getBoxBorderColor().append("#ffcccccc");
            }
            if ((s.getControlColor() == null) || (s.getControlColor().length() < 1)) {
                s.getControlColor().delete(0, s.getControlColor().length());
                s.getControlColor().append("#cccccccc");
            }
            if ((s.getGraphLineWidth() == null) || (s.getGraphLineWidth().length() < 1)) {
                s.getGraphLineWidth().delete(0, s.getGraphLineWidth().length());
                s.getGraphLineWidth().append("4");
            }

            if ((s.getForcePreserve() == null) || (s.getForcePreserve().length() < 1)) {
                s.getForcePreserve().delete(0, s.getForcePreserve().length());
                s.getForcePreserve().append("no");
            }

            if ((s.getForceGear() == null) || (s.getForceGear().length() < 1)) {
                s.getForceGear().delete(0, s.getForceGear().length());
                s.getForceGear().append("no");
            }

            if ((s.getWireColor() == null) || (s.getWireColor().length() < 1)) {
                s.getWireColor().delete(0, s.getWireColor().length());
                s.getWireColor().append("#ff555555");
            }


            Sub sub = new Sub(context);
            sub.setName(s.getName().toString());
            sub.setTitle(s.getTitle().toString());
            sub.setDescription(s.getDescription().toString());
            sub.setType(s.getType().toString());
            sub.setConstant(s.getConstant().toString());
            sub.setTransStart(s.getTransStart().toString());
            sub.setTransStop(s.getTransStop().toString());
            sub.setTransPointCount(s.getTransPointCount().toString());
            sub.setTransInitCond(s.getTransInitCond().toString());
            sub.setDcStart(s.getDcStart().toString());
            sub.setDcStop(s.getDcStop().toString());
            sub.setDcStep(s.getDcStep().toString());
            sub.setDcSrc(s.getDcSrc().toString());
            sub.setAcStart(s.getAcStart().toString());
            sub.setAcStop(s.getAcStop().toString());
            sub.setAcPointCount(s.getAcPointCount().toString());
            sub.setAcType(s.getAcType().toString());
            sub.setAnalysis(s.getAnalysis().toString());
            sub.setShowGrid(s.getShowGrid().toString());
            sub.setCanvasBackgroundColor(s.getCanvasBackgroundColor().toString());
            sub.setCanvasTextColor(s.getCanvasTextColor().toString());
            sub.setLineWidth(s.getLineWidth().toString());
            sub.setDate(s.getDate().toString());
            sub.setMinSize(s.getMinSize().toString());
            sub.setMaxSize(s.getMaxSize().toString());
            sub.setGridColor(s.getGridColor().toString());
            sub.setBoxMargins(s.getBoxMargins().toString());
            sub.setTextboxMargins(s.getTextboxMargins().toString());
            sub.setShowPins(s.getShowPins().toString());
            sub.setIecSymbols(s.getIecSymbols().toString());
            sub.setVersion(s.getVersion().toString());
            sub.setPrecision(s.getPrecision().toString());
            sub.setAutoTime(s.getAutoTime().toString());
            sub.setLineColor(s.getLineColor().toString());

            sub.setPlotForegroundColor(s.getPlotForegroundColor().toString());
            sub.setPlotBackgroundColor(s.getPlotBackgroundColor().toString());
            sub.setBoxBorderColor(s.getBoxBorderColor().toString());
            sub.setControlColor(s.getControlColor().toString());
            sub.setGraphLineWidth(s.getGraphLineWidth().toString());
            sub.setForcePreserve(s.getForcePreserve().toString());
            sub.setForceGear(s.getForceGear().toString());
            sub.setWireColor(s.getWireColor().toString());


            subelements.add(0, sub);
        }

        // This runs after all inputs are inserted, so the globals come from the final list order.
        settingsSubsSettingAfterStringsLoading();

    }



    // Processing settings subelements after loading
    public void settingsSubsSettingAfterStringsLoading() {

        boolean errorFlag;
        float tempFl;

        // Every sub in the list is checked, not only the ones just added, and each pass overwrites
        // the shared Glob values. So the last sub in the list decides them: the first input sub if
        // the list started empty, otherwise an older entry.
        for (Sub s : subelements) {
            // Each sub gets a back link to this element.
            s.setElem(this);

            int tempInt;

            //acType
            errorFlag = false;
            if (s.getAcType() == null) {
                errorFlag = true;
            } else if ((s.getAcType().toString().equals("DEC")) || (s.getAcType().toString().equals("LIN")) || (s.getAcType().toString().equals("OCT"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            // Matching is case-sensitive, so "dec" is replaced by DEC and logged.
            if (errorFlag == true) {
                s.setAcType("DEC");
                Glob.circuit.writeLog("Elem", "Wrong acType in setSettingsSubelements()");
            }

            //analysis
            errorFlag = false;
            if (s.getAnalysis() == null) {
                errorFlag = true;
            } else if ((s.getAnalysis().toString().equals("AC")) || (s.getAnalysis().toString().equals("DC")) || (s.getAnalysis().toString().equals("Transient"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setAnalysis("Transient");
                Glob.circuit.writeLog("Elem", "Wrong analysis in setSettingsSubelements()");
            }

            //showGrid
            errorFlag = false;
            if ((s.getShowGrid() == null) || (s.getShowGrid().length() <= 0)) {
                errorFlag = true;
            } else if (s.getShowGrid().toString().equals("yes")) {
                // Glob.showGrid is set here for both valid values. Any other value, including
                // empty, turns the grid on and stores "yes".
                Glob.showGrid = true;
                errorFlag = false;
            } else if (s.getShowGrid().toString().equals("no")) {
                Glob.showGrid = false;
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                Glob.showGrid = true;
                s.setShowGrid("yes");
                Glob.circuit.writeLog("Elem", "Wrong value of showGrid in setSettingsSubelements()");
            }

            //canvasBackgroundColor
            errorFlag = false;
            if ((s.getCanvasBackgroundColor() == null) || (s.getCanvasBackgroundColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getCanvasBackgroundColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setCanvasBackgroundColor("#ffffffff");
                Glob.circuit.writeLog("Elem", "Wrong value of canvasBackgroundColor in setSettingsSubelements()");
            }
            // The stored value is valid or the fallback at this point, so the conversion always
            // gets a checked color string.
            Glob.canvas_background_color = Glob.aToColor(s.getCanvasBackgroundColor().toString());

            //canvasTextColor
            errorFlag = false;
            if ((s.getCanvasTextColor() == null) || (s.getCanvasTextColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getCanvasTextColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setCanvasTextColor("#ff000000");
                Glob.circuit.writeLog("Elem", "Wrong value of canvasTextColor in setSettingsSubelements()");
            }
            Glob.canvas_text_color = Glob.aToColor(s.getCanvasTextColor().toString());


            //plotForegroundColor
            errorFlag = false;
            if ((s.getPlotForegroundColor() == null) || (s.getPlotForegroundColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getPlotForegroundColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setPlotForegroundColor("#ff555555");
                Glob.circuit.writeLog("Elem", "Wrong value of plotForegroundColor in setSettingsSubelements()");
            }
            Glob.plot_foreground_color = Glob.aToColor(s.getPlotForegroundColor().toString());


            //plotBackgroundColor
            errorFlag = false;
            if ((s.getPlotBackgroundColor() == null) || (s.getPlotBackgroundColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getPlotBackgroundColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setPlotBackgroundColor("#ffffffff");
                Glob.circuit.writeLog("Elem", "Wrong value of plotBackgroundColor in setSettingsSubelements()");
            }
            Glob.plot_background_color = Glob.aToColor(s.getPlotBackgroundColor().toString());


            //boxBorderColor
            errorFlag = false;
            if ((s.getBoxBorderColor() == null) || (s.getBoxBorderColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getBoxBorderColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setBoxBorderColor("#ffcccccc");
                Glob.circuit.writeLog("Elem", "Wrong value of boxBorderColor in setSettingsSubelements()");
            }
            Glob.box_border_color = Glob.aToColor(s.getBoxBorderColor().toString());


            //controlColor
            errorFlag = false;
            if ((s.getControlColor() == null) || (s.getControlColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getControlColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setControlColor("#cccccccc");
                Glob.circuit.writeLog("Elem", "Wrong value of controlColor in setSettingsSubelements()");
            }
            Glob.control_color = Glob.aToColor(s.getControlColor().toString());
            // The scroll bar paint is rebuilt after Glob.control_color changes, so the new color
            // is used.
            Glob.circuit.setScrollBarsPaint();


            //graphLineWidth
            errorFlag = false;
            if ((s.getGraphLineWidth() == null) || (s.getGraphLineWidth().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getGraphLineWidth().toString())) {
                float tempWidth = Float.parseFloat(s.getGraphLineWidth().toString());
                // The accepted range is 1 to 10 inclusive, and the fallback "4" is stored as text
                // so the parse below succeeds.
                if ((tempWidth < 1) || (tempWidth > 10)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setGraphLineWidth("4");
                Glob.circuit.writeLog("Elem", "Wrong value of graphLineWidth in setSettingsSubelements()");
            }
            Glob.graphLineWidth = Float.parseFloat(s.getGraphLineWidth().toString());


            //lineWidth
            errorFlag = false;
            if ((s.getLineWidth() == null) || (s.getLineWidth().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getLineWidth().toString())) {
                float tempWidth = Float.parseFloat(s.getLineWidth().toString());
                // The range is 0.2 to 20 inclusive. This field has no default in
                // setSettingsSubelements, so an empty value reaches this check and becomes "5".
                if ((tempWidth < 0.2) || (tempWidth > 20)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setLineWidth("5");
                Glob.circuit.writeLog("Elem", "Wrong value of lineWidth in setSettingsSubelements()");
            }
            Glob.lineWidth = Float.parseFloat(s.getLineWidth().toString());


            //minSize
            errorFlag = false;
            if ((s.getMinSize() == null) || (s.getMinSize().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getMinSize().toString())) {
                float tempFl1 = Float.parseFloat(s.getMinSize().toString());
                // minSize must be within 0 to 1 and maxSize within 1 to 100, both inclusive.
                // Nothing here requires minSize to be below maxSize.
                if ((tempFl1 < 0) || (tempFl1 > 1)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setMinSize("0.1");
                Glob.circuit.writeLog("Elem", "Wrong value of minSize in setSettingsSubelements()");
            }
            Glob.minSize = Float.parseFloat(s.getMinSize().toString());


            //maxSize
            errorFlag = false;
            if ((s.getMaxSize() == null) || (s.getMaxSize().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getMaxSize().toString())) {
                float tempFl1 = Float.parseFloat(s.getMaxSize().toString());
                if ((tempFl1 < 1) || (tempFl1 > 100)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setMaxSize("40");
                Glob.circuit.writeLog("Elem", "Wrong value of maxSize in setSettingsSubelements()");
            }
            Glob.maxSize = Float.parseFloat(s.getMaxSize().toString());


            //gridColor
            errorFlag = false;
            if ((s.getGridColor() == null) || (s.getGridColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getGridColor().toString())) {
                // The grid color goes straight to the circuit through Color.parseColor, which
                // reads the #AARRGGBB form, and is not stored in a Glob field.
                Glob.circuit.setGridColor(Color.parseColor(s.getGridColor().toString()));
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                Glob.circuit.setGridColor(Color.parseColor("#22333333"));
                s.setGridColor("#22333333");
                Glob.circuit.writeLog("Elem", "Wrong value of gridColor in setSettingsSubelements()");
            }

            //boxMargins
            errorFlag = false;
            if ((s.getBoxMargins() == null) || (s.getBoxMargins().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getBoxMargins().toString())) {
                tempFl = Float.parseFloat(s.getBoxMargins().toString());
                // Box and textbox margins accept 0 to 100 inclusive, and fall back to 0.
                if ((tempFl < 0) || (tempFl > 100)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setBoxMargins("0");
                Glob.circuit.writeLog("Elem", "Wrong value of box margins in setSettingsSubelements()");
            }
            Glob.boxMargins = Float.parseFloat(s.getBoxMargins().toString());

            //textBoxMargins
            errorFlag = false;
            if ((s.getTextboxMargins() == null) || (s.getTextboxMargins().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isFloat(s.getTextboxMargins().toString())) {
                tempFl = Float.parseFloat(s.getTextboxMargins().toString());
                if ((tempFl < 0) || (tempFl > 100)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setTextboxMargins("0");
                Glob.circuit.writeLog("Elem", "Wrong value of textbox margins in setSettingsSubelements()");
            }
            Glob.textBoxMargins = Float.parseFloat(s.getTextboxMargins().toString());

            //showPins
            errorFlag = false;
            if ((s.getShowPins() == null) || (s.getShowPins().length() <= 0)) {
                errorFlag = true;
            } else if ((s.getShowPins().toString().equals("yes")) || (s.getShowPins().toString().equals("no"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setShowPins("yes");
                Glob.circuit.writeLog("Elem", "Wrong value of showPins in setSettingsSubelements()");
            }


            //iecSymbols
            errorFlag = false;
            if ((s.getIecSymbols() == null) || (s.getIecSymbols().length() <= 0)) {
                errorFlag = true;
            } else if ((s.getIecSymbols().toString().equals("yes")) || (s.getIecSymbols().toString().equals("no"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setIecSymbols("no");
                Glob.circuit.writeLog("Elem", "Wrong value of iecSymbols in setSettingsSubelements()");
            }

            //autoTime
            errorFlag = false;
            if ((s.getAutoTime() == null) || (s.getAutoTime().length() <= 0)) {
                errorFlag = true;
            } else if ((s.getAutoTime().toString().equals("yes")) || (s.getAutoTime().toString().equals("no"))) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setAutoTime("yes");
                Glob.circuit.writeLog("Elem", "Wrong value of autoTime in setSettingsSubelements()");
            }

            //precision
            errorFlag = false;
            if ((s.getPrecision() == null) || (s.getPrecision().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isInteger(s.getPrecision().toString())) {
                tempInt = Integer.parseInt(s.getPrecision().toString());
                // Precision must be a whole number from 2 to 10, and falls back to 2.
                if ((tempInt < 2) || (tempInt > 10)) {
                    errorFlag = true;
                } else {
                    errorFlag = false;
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setPrecision("2");
                Glob.circuit.writeLog("Elem", "Wrong value of precision in setSettingsSubelements()");
            }
            Glob.precision = Integer.parseInt(s.getPrecision().toString());

            //dcOrAcAnalysis
            if ((s.getAnalysis().toString().equals("DC")) || (s.getAnalysis().toString().equals("AC"))) {
                Glob.dcOrAcAnalysis = true;
            } else {
                Glob.dcOrAcAnalysis = false;
            }

            //lineColor
            errorFlag = false;
            if ((s.getLineColor() == null) || (s.getLineColor().length() <= 0)) {
                errorFlag = true;
            } else if (Glob.isColor(s.getLineColor().toString())) {
                errorFlag = false;
            } else {
                errorFlag = true;
            }
            if (errorFlag == true) {
                s.setLineColor("#ff000000");
                Glob.circuit.writeLog("Elem", "Wrong value of lineColor in setSettingsSubelements()");
            }
            // The line color feeds Glob.symbol_color. The wire color is converted next to it in
            // the same pass.
            Glob.symbol_color = Glob.aToColor(s.getLineColor().toString());
            Glob.wire_color = Glob.aToColor(s.getWireColor().toString());

        }
    }

/**
 * A circuit element that owns a list of Sub parts and tracks whether one of them is its "Refdes"
 * part.
 */
    /**
     * Finishes Subs after their string fields are loaded: attaches them to this element and the
     * main canvas, then validates each field, resetting bad input to a default and logging it.
     * preserveRefdes keeps loaded designations, preservePlotColor keeps loaded plot colours,
     * preserveCircuit skips changes to the circuit's output list, colour table and cursors.
     * onlyCustom limits a "Custom element" to its custom-typed Subs.
     */
    public void subsSettingAfterStringsLoading(final boolean preserveRefdes, final boolean preservePlotColor, final boolean preserveCircuit, final boolean onlyCustom) {
        final Sub mainSub = Glob.settings.getSubOfName("Main");

        for (Sub sub : subelements) {
            // Skipped Subs are not attached or added to the canvas at all. A Sub with a null type
            // is never skipped here.
            if (getName().equals("Custom element") && onlyCustom && sub.getType() != null &&
                    !sub.getType().toString().equals("label-custom") && !sub.getType().toString().equals("param-custom") &&
                    !sub.getType().toString().equals("label-param-custom") && !sub.getType().toString().equals("model-param-custom") &&
                    !sub.getType().toString().equals("label-model-param-custom") && !sub.getType().toString().equals("source-param-custom") &&
                    !sub.getType().toString().equals("label-voltage-indicator-custom") && !sub.getType().toString().equals("label-voltage-drop-indicator-custom") &&
                    !sub.getType().toString().equals("label-current-indicator-custom"))
                continue;

            // Later steps rely on this link; assignColor below reads the element back through
            // sub.getElem().
            sub.setElem(this);
            sub.setSelected(false);
            sub.setTimer(0);

            Glob.circuit.getMainCanvas().addView(sub.getMainCanvas());

            if (sub.getType() != null && (sub.getType().toString().equals("label") ||
                    sub.getType().toString().equals("label-param") || sub.getType().toString().equals("label-custom") ||
                    sub.getType().toString().equals("label-param-custom") || sub.getType().toString().equals("label-model-param-custom") ||
                    sub.getType().toString().equals("label-voltage-indicator-custom") || sub.getType().toString().equals("label-voltage-drop-indicator-custom") ||
                    sub.getType().toString().equals("label-current-indicator-custom")))
                sub.setIsLabel(true);

            // Any Sub named "Refdes" also sets this element's own denotation and designation, so
            // those follow the Sub's values.
            if (sub.getName() != null && sub.getName().toString().equals("Refdes")) {
                sub.setIsRefdes(true);
                hasRefdes = true;
                if (!preserveRefdes)
                    sub.setDesignation(Glob.assignRefdesNumber(sub, !preservePlotColor));
                setDenotation(sub.getDenotation().toString());
                setDesignation(sub.getDesignation().toString());
            }

            // Wire Subs named "Main" get a wire number instead of a regular reference number.
            if (isWire() && sub.getName() != null && sub.getName().toString().equals("Main") && !preserveRefdes)
                sub.setDesignation(Glob.assignWireRefdesNumber(sub, !preservePlotColor));

            if (sub.isParam()) {
                // The pattern allows only digits, '-' and '.', so a form such as "1e3" still
                // resets to 0 even though it parses as a float.
                if (sub.getValue() == null || !Glob.isFloat(sub.getValue().toString()) || !sub.getValue().toString().matches("[-0-9.]*")) {
                    sub.setValue("0");
                    Glob.circuit.writeLog("Elem", "Wrong value of a parameter in subsSettingAfterStringsLoading()");
                }

                // Order 5 is the default. It makes the scale factor below exactly 1, so a value
                // with a bad unit is taken as written.
                int unitorder = 5;
                if (sub.getUnit() != null && Glob.checkUnit(sub.getUnit().toString()))
                    unitorder = Glob.getUnitOrderFromUnit(sub.getUnit().toString());
                else {
                    sub.setUnit(" ");
                    Glob.circuit.writeLog("Elem", "Wrong unit of a parameter in subsSettingAfterStringsLoading()");
                }
                // Converts the value to base units: 10^-15 * 10^(3*order) * value. Order 5 gives a
                // factor of 1, order 4 gives 10^-3, and order 6 gives 10^3. For example, "2" at
                // order 4 is 0.002.
                float newvalue = (float) (Math.pow(10.0, -15.0) * Math.pow(10.0, 3 * unitorder) * Float.parseFloat(sub.getValue().toString()));

                float minvalueparam = Glob.MIN_PARAM_VALUE;
                if (sub.getMinValue() != null && Glob.isFloat(sub.getMinValue().toString()))
                    minvalueparam = Float.parseFloat(sub.getMinValue().toString());
                else {
                    Glob.circuit.writeLog("Elem", "Wrong minimum value of a parameter in subsSettingAfterStringsLoading()");
                    minvalueparam = Glob.MIN_PARAM_VALUE;
                    sub.setMinValue(String.format(Locale.ROOT, "%f", minvalueparam));
                }
                float maxvalueparam = Glob.MAX_PARAM_VALUE;
                if (sub.getMaxValue() != null && Glob.isFloat(sub.getMaxValue().toString()))
                    maxvalueparam = Float.parseFloat(sub.getMaxValue().toString());
                else {
                    Glob.circuit.writeLog("Elem", "Wrong maximum value of a parameter in subsSettingAfterStringsLoading()");
                    maxvalueparam = Glob.MAX_PARAM_VALUE;
                    sub.setMaxValue(String.format(Locale.ROOT, "%f", maxvalueparam));
                }

                // The range check uses the scaled value. The limits themselves are compared as
                // written, with no unit applied.
                if (newvalue < minvalueparam || newvalue > maxvalueparam) {
                    Glob.circuit.writeLog("Elem", "The value of " + sub.getName().toString() + " is outside of the range in subsSettingAfterStringsLoading()");
                    // When out of range, the unit becomes entry 5 of that unit's array. The value
                    // becomes 0 if 0 lies inside the range, otherwise the minimum.
                    sub.setUnit(Glob.getUnitArrayFromUnit(sub.getUnit().toString())[5]);
                    if (0.0f >= minvalueparam && 0.0f <= maxvalueparam)
                        sub.setValue("0");
                    else
                        sub.setValue(String.format(Locale.ROOT, "%f", minvalueparam));
                }
            }

            if (sub.isMeasuring()) {
                if (sub.isVdrop()) {
                    // Voltage-drop names carry two pins, as in "pin-2-3-x", which gives pins 2 and
                    // 3. Math.max turns a pin of 0 into 1.
                    Pattern pinPattern6 = Pattern.compile("pin-(\\d+)-(\\d+)-\\S+");
                    Matcher patternMatcher6 = pinPattern6.matcher(sub.getName().toString());
                    if (patternMatcher6.matches()) {
                        sub.setPin1Number(Math.max(Glob.atoi(patternMatcher6.group(1)), 1));
                        sub.setPin2Number(Math.max(Glob.atoi(patternMatcher6.group(2)), 1));
                    } else
                        Glob.circuit.writeLog("Elem", "Wrong measuring label name in subsSettingAfterStringsLoading()");
                } else {
                    // Other measuring names carry one pin, as in "pin-4-x".
                    Pattern pinPattern4 = Pattern.compile("pin-(\\d+)-\\S+");
                    Matcher patternMatcher4 = pinPattern4.matcher(sub.getName().toString());
                    if (patternMatcher4.matches())
                        sub.setPin1Number(Math.max(Glob.atoi(patternMatcher4.group(1)), 1));
                    else
                        Glob.circuit.writeLog("Elem", "Wrong measuring label name in subsSettingAfterStringsLoading()");
                }
            }

            if (sub.isMeasuring()) {
                // Only plot colours 1 to 20 are accepted from the file. Anything else falls
                // through to the fixed colour 19 or to "0".
                if (sub.getPlotColor() != null && sub.getPlotColor().length() > 0 && Glob.isInteger(sub.getPlotColor().toString())) {
                    int pcolor = Integer.parseInt(sub.getPlotColor().toString());
                    if (pcolor >= 1 && pcolor <= 20) {
                        if (preservePlotColor)
                            sub.setPlotColorNumber(pcolor);
                        else {
                            pcolor = Glob.assignColor(sub.getElem());
                            sub.setPlotColorNumber(pcolor);
                            sub.setPlotColor(String.format(Locale.ROOT, "%d", pcolor));
                        }
                        if (!preserveCircuit) {
                            // Inserting at index 0 puts newly loaded outputs at the top. The
                            // indexOf check keeps a Sub from being listed twice.
                            if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                                Glob.circuit.getOutSubelements().add(0, sub); // add elements at the top of the displaying order
                            // Marks this plot colour as used in the shared colour table.
                            Glob.plotColors[pcolor] = 1;
                        }
                    } else if (getName().equals("7-segment display") && (sub.getShowPlot().toString().equals("yes") ||
                            sub.getShowGraph().toString().equals("yes") || sub.getShowText().toString().equals("yes") ||
                            sub.getShowIndicator().toString().equals("yes"))) {
                        // 7-segment displays and the text of the three meters always use colour
                        // 19, whatever the stored number was.
                        pcolor = 19;
                        sub.setPlotColorNumber(pcolor);
                        sub.setPlotColor("19");
                        if (!preserveCircuit) {
                            if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                                Glob.circuit.getOutSubelements().add(0, sub);
                            Glob.plotColors[pcolor] = 1;
                        }
                    } else if ((getName().equals("Ohmmeter") || getName().equals("Voltmeter") || getName().equals("Ammeter")) &&
                            sub.getShowText().toString().equals("yes")) {
                        pcolor = 19;
                        sub.setPlotColorNumber(pcolor);
                        sub.setPlotColor("19");
                        if (!preserveCircuit) {
                            if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                                Glob.circuit.getOutSubelements().add(0, sub);
                            Glob.plotColors[pcolor] = 1;
                        }
                    } else
                        sub.setPlotColor("0");
                } else if (getName().equals("7-segment display") && (sub.getShowPlot().toString().equals("yes") ||
                        sub.getShowGraph().toString().equals("yes") || sub.getShowText().toString().equals("yes") ||
                        sub.getShowIndicator().toString().equals("yes"))) {
                    int pcolor = 19;
                    sub.setPlotColorNumber(pcolor);
                    sub.setPlotColor("19");
                    if (!preserveCircuit) {
                        if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                            Glob.circuit.getOutSubelements().add(0, sub);
                        Glob.plotColors[pcolor] = 1;
                    }
                } else if ((getName().equals("Ohmmeter") || getName().equals("Voltmeter") || getName().equals("Ammeter")) &&
                        sub.getShowText().toString().equals("yes")) {
                    int pcolor = 19;
                    sub.setPlotColorNumber(pcolor);
                    sub.setPlotColor("19");
                    if (!preserveCircuit) {
                        if (Glob.circuit.getOutSubelements().indexOf(sub) == -1)
                            Glob.circuit.getOutSubelements().add(0, sub);
                        Glob.plotColors[pcolor] = 1;
                    }
                } else
                    sub.setPlotColor("0");
            }

            // Only one Sub may hold each cursor. The earlier holder is cleared and its labels and
            // boxes are rebuilt, so the last Sub loaded with "yes" keeps the cursor.
            if (sub.isMeasuring() && !preserveCircuit) {
                if (sub.getCursor1() != null && sub.getCursor1().toString().equals("yes")) {
                    if (Glob.circuit.getCursor1Sub() != null) {
                        Glob.circuit.getCursor1Sub().setCursor1("no");
                        Glob.circuit.getCursor1Sub().getElem().createLabels(Glob.circuit.getCursor1Sub(), false, true, true, true);
                        Glob.circuit.getCursor1Sub().getElem().createBoundingAndSelectBox();
                    }
                    Glob.circuit.setCursor1Sub(sub);
                }
                if (sub.getCursor2() != null && sub.getCursor2().toString().equals("yes")) {
                    if (Glob.circuit.getCursor2Sub() != null) {
                        Glob.circuit.getCursor2Sub().setCursor2("no");
                        Glob.circuit.getCursor2Sub().getElem().createLabels(Glob.circuit.getCursor2Sub(), false, true, true, true);
                        Glob.circuit.getCursor2Sub().getElem().createBoundingAndSelectBox();
                    }
                    Glob.circuit.setCursor2Sub(sub);
                }
            }

            if (sub.isLabel()) {
                if (sub.getShift() != null && sub.getShift().length() > 0) {
                    // The shift must be "(x y)" with optional minus signs, for example "(-12 5)".
                    // A malformed shift resets to "(0 0)" and is logged; an empty one resets
                    // without a log entry.
                    Pattern parameterPattern1 = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]");
                    Matcher patternMatcher1 = parameterPattern1.matcher(sub.getShift());
                    if (patternMatcher1.matches()) {
                        sub.setXShift(Glob.atoi(patternMatcher1.group(1)));
                        sub.setYShift(Glob.atoi(patternMatcher1.group(2)));
                    } else {
                        sub.setShift("(0 0)");
                        sub.setXShift(0);
                        sub.setYShift(0);
                        Glob.circuit.writeLog("Elem", "Wrong value of shift in subsSettingAfterStringsLoading()");
                    }
                } else {
                    sub.setShift("(0 0)");
                    sub.setXShift(0);
                    sub.setYShift(0);
                }

                if (sub.getScale() != null && sub.getScale().length() > 0) {
                    float scale = 1.0f;
                    boolean nextStep = false;
                    if (Glob.isFloat(sub.getScale().toString())) {
                        scale = Float.parseFloat(sub.getScale().toString());

                        // Accepts a scale from 0.1 to 10 inclusive. Anything else resets to 1.
                        if (scale < 0.1 || scale > 10.0f)
                            nextStep = true;
                    } else
                        nextStep = true;
                    if (nextStep) {
                        sub.setScale("1");
                        Glob.circuit.writeLog("Elem", "Wrong value of scale in subsSettingAfterStringsLoading()");
                        scale = 1.0f;
                    }
                    sub.setScaleNumber(scale);
                } else {
                    sub.setScale("1");
                    sub.setScaleNumber(1.0f);
                }

                if (sub.getRotation() != null && sub.getRotation().length() > 0) {
                    int rot = 0;
                    boolean nextStep = false;
                    if (Glob.isInteger(sub.getRotation().toString())) {
                        rot = Integer.parseInt(sub.getRotation().toString());

                        // Only quarter turns are kept. Any other angle resets to 0.
                        if (rot != 0 && rot != 90 && rot != 180 && rot != 270)
                            nextStep = true;
                    } else
                        nextStep = true;
                    if (nextStep) {
                        sub.setRotation("0");
                        Glob.circuit.writeLog("Elem", "Wrong value of rotation in subsSettingAfterStringsLoading()");
                        rot = 0;
                    }
                    sub.setRotDialog(rot);
                } else {
                    sub.setRotation("0");
                    sub.setRotDialog(0);
                }

                boolean nextStep = false;
                int label_bkg_color = 0;
                if (sub.getBackgroundColor() != null && sub.getBackgroundColor().length() > 0) {
                    if (Glob.isColor(sub.getBackgroundColor().toString())) {
                        label_bkg_color = Color.parseColor(sub.getBackgroundColor().toString());
                        nextStep = true;
                    } else
                        Glob.circuit.writeLog("Elem", "Wrong background color in subsSettingAfterStringsLoading()");
                } else
                    Glob.circuit.writeLog("Elem", "Wrong background color in subsSettingAfterStringsLoading()");

                if (!nextStep)
                    label_bkg_color = Color.parseColor("#ffdddddd");
                sub.setBoxColorNumber(label_bkg_color);

                nextStep = false;
                int label_txt_color = 0;

                // Measuring labels take their text colour from the plot colour table, so this
                // depends on the plot colour number set above.
                if (sub.isMeasuring()) {
                    if (Glob.isColor(Glob.plotColorsRgba[sub.getPlotColorNumber()])) {
                        label_txt_color = Color.parseColor(Glob.plotColorsRgba[sub.getPlotColorNumber()]);
                        nextStep = true;
                    } else
                        Glob.circuit.writeLog("Elem", "Wrong plotColorNumber in subsSettingAfterStringsLoading()");
                }
                if (!nextStep) {
                    // The stored foreground colour is used unless plot colours are preserved while
                    // refdes numbers are not. In that case the text colour of the "Main" settings
                    // Sub is used and written back to this Sub.
                    if (!preservePlotColor || preserveRefdes) {
                        if (sub.getForegroundColor() != null && sub.getForegroundColor().length() > 0) {
                            if (Glob.isColor(sub.getForegroundColor().toString())) {
                                label_txt_color = Color.parseColor(sub.getForegroundColor().toString());
                                nextStep = true;
                            } else
                                Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                        } else
                            Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    } else {
                        if (Glob.isColor(mainSub.getCanvasTextColor().toString())) {
                            label_txt_color = Color.parseColor(mainSub.getCanvasTextColor().toString());
                            sub.setForegroundColor(mainSub.getCanvasTextColor().toString());
                            nextStep = true;
                        } else
                            Glob.circuit.writeLog("Elem", "Wrong foreground color in subsSettingAfterStringsLoading()");
                    }
                }

                if (!nextStep)
                    label_txt_color = Color.parseColor("#ff000000");
                sub.setLabelColorNumber(label_txt_color);

                nextStep = false;
                // Only these four alignments are kept. A null or any other value becomes
                // "Default".
                if (sub.getAlignment() != null && (sub.getAlignment().toString().equals("Default") || sub.getAlignment().toString().equals("Center") ||
                        sub.getAlignment().toString().equals("Right") || sub.getAlignment().toString().equals("Left")))
                    nextStep = true;
                if (!nextStep) {
                    sub.setAlignment("Default");
                    Glob.circuit.writeLog("Elem", "Wrong alignment in subsSettingAfterStringsLoading()");
                }

                String font = Glob.TEXT_ITEM_FONT;
                if (sub.getFont() != null && sub.getFont().length() > 0)
                    font = sub.getFont().toString();
                sub.getTextItem().setFont(font);
            }

            // Runs for every processed Sub of a custom element. It also applies the Sub's title as
            // the element's custom parameters.
            if (getName().equals("Custom element")) {
                setCustomParameters(sub.getTitle().toString());
                sub.setCustomSubLibraryConstant();
                if (sub.isParam())
                    context.processCustomElementParamToSubcircuit(sub);
            }

        }
    }

    /**
     * Rebuilds a Sub's labels, then the element's bounding and select boxes, then its absolute
     * bounds. The last argument to createLabels is always true here.
     */
    public void processAndPaintSubelements(final Sub subInput, final boolean resetRotPos, final boolean resetMeasText, final boolean resetGraph) {
        createLabels(subInput, resetRotPos, resetMeasText, resetGraph, true);

        createBoundingAndSelectBox();

        setAbsBoundsFromRel();
    }

	// Allocate labels, create boxes for measuring text and params and set their layout.
	// If subInput is specified then the labels are created only for the given subelement subInput
	public void createLabels(Sub subInput, boolean resetRotPos, boolean resetMeasText, boolean resetGraph, boolean invalidateCanvas) {
		Pos dp = new Pos(), lp = new Pos(), pp = new Pos(), c1 = new Pos(), c2 = new Pos();
		int r, b, rotDialog, labelX, labelY, libRot;
		// Only indexes 0 to 3 are read below. The table repeats every four entries.
		int anchMap[] = {0x2,0x3,0x6,0x5, 0x2,0x3,0x6,0x5, 0x2,0x3,0x6,0x5};  // box anchor positions for labels of wires
		LibraryConstant lc;
		for(Sub subelement : subelements) {
			if(subInput != null && subelement != subInput)
				continue;
			if(!subelement.isLabel())
				continue;
			if((lc = subelement.getLibraryConstant()) == null)
				continue;
			if(subelement.isMeasuring() && resetGraph)
				subelement.resetGraphBitmap();
			float bs = subelement.getScaleNumber();
			// Any rotation other than a right angle is logged and laid out as rotation 0. For
			// example, rotation 270 with flip gives r = 7.
			if(rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
				Glob.circuit.writeLog("Elem", "Wrong element rotation in createLabels()");
				r = 0;
			} else r = rotation / 90;
			if(flip) r += 4;  // indexes 4 to 7 are for the mirrored element
			if(!resetRotPos) rotDialog = subelement.getRotDialog();
			else {
				subelement.setRotation("0");
				subelement.setRotDialog(0);
				rotDialog = 0;
			}
			if(isWire()) {
				// The wire's direction runs from its first point (wp[0], wp[1]) to its second
				// point (wp[2], wp[3]). Only its sign along each axis chooses the anchor.
				dp.x = wp[2]-wp[0]; dp.y = wp[3]-wp[1];
				// This clears the element's own field, not a local, so flip reads false in the
				// branches below and after this method returns.
				flip = false;   // a wire is never mirrored
				// These are default offsets; the direction branches below overwrite some or all of
				// them.
				labelX = -1; labelY = -5;
				if(subelement.isCurrent()) {
					if(dp.x == 0 && dp.y > 0) { b = anchMap[0]; labelX = 5; labelY = 1; } // vertical wire pointing down, measures current
					else if(dp.x == 0 && dp.y < 0) { b = anchMap[2]; labelX = -5; labelY = -1; } // vertical wire pointing up, measures current
					else if(dp.x > 0 && dp.y == 0) { if(flip) { b = anchMap[1]; labelY = 5; } else { b = anchMap[3]; labelX = 1; } } // horizontal wire pointing right, measures current
					else { if(!flip) { b = anchMap[1]; labelY = 5; } else { b = anchMap[3]; labelX = 1; } } // else: other direction, measures current
				} else {
					if(dp.x == 0 && dp.y > 0) { b = anchMap[1]; labelX = -5; labelY = 1; } // vertical wire pointing down, measures voltage
					else if(dp.x == 0 && dp.y < 0) { b = anchMap[3]; labelX = 5; labelY = -1; } // vertical wire pointing up, measures voltage
					else if(dp.x > 0 && dp.y == 0) { if(flip) b = anchMap[2]; else { b = anchMap[0]; labelX = 1; labelY = 5; } } // horizontal wire pointing right, measures voltage
					else { if(!flip) b = anchMap[2]; else { b = anchMap[0]; labelX = 1; labelY = 5; } } // else: other direction, measures voltage
				}
				libRot = 0;
			} else {
				// Only for textbox: the label is shifted by the values of 'Shift in x' and 'Shift in y'
				if(name.toString().equals("Textbox")) {
					double dxShift, dyShift;
					Sub st = getSubOfName("Shift in x"), tt = getSubOfName("Shift in y");
					if(st != null && st.getValue() != null && st.getUnit() != null && tt != null && tt.getValue() != null && tt.getUnit() != null) {
						// The exponent is order*3 - 15. An order of 5 gives a factor of 1, and
						// each order step scales by 1000. Order 5 with value "12" shifts by 12.
						dxShift = Math.pow(10, Glob.getUnitOrderFromUnit(st.getUnit().toString())*3 - 15) * Glob.atof(st.getValue().toString());  // shiftX value
						dyShift = Math.pow(10, Glob.getUnitOrderFromUnit(tt.getUnit().toString())*3 - 15) * Glob.atof(tt.getValue().toString());  // shiftY value
					} else dxShift = dyShift = 0;
					// The int cast truncates toward zero, so a shift of -2.7 becomes -2.
					lp.x = lc.getX()[r] + (int)dxShift; lp.y = lc.getY()[r] + (int)dyShift;  // label is shifted relative to the template
				} else {
					lp.x = lc.getX()[r]; lp.y = lc.getY()[r];
				}
				pp.x = 0; pp.y = 0;
				// The library offsets are indexed by r, which already includes the flip, so this
				// call passes false and only rotates.
				lp = clockwiseRotFlipPoint(lp, pp, rotation, false);   // rotation around the element origin
				labelX = lp.x; labelY = lp.y;
				b = lc.getAnch()[r];
				libRot = lc.getR()[r];
			}
			// Replace the default anchor by the alignment chosen in the dialog
			if(subelement.getAlignment() != null && subelement.getAlignment().toString().equals("Center"))
				b = 0;
			else if(subelement.getAlignment() != null && subelement.getAlignment().toString().equals("Right"))
				b = 8;
			else if(subelement.getAlignment() != null && subelement.getAlignment().toString().equals("Left"))
				b = 7;

			// left_x, top_y - label point, moved below to the top left corner of the box according to the anchor
			float left_x = labelX; subelement.setX(left_x);
			float top_y = labelY; subelement.setY(top_y);
			subelement.setAnch(b);
			// The total rotation stays below 360 for non-negative inputs. For example, dialog 270
			// plus library 180 gives 450 % 360 = 90.
			int r2 = (rotDialog + libRot) % 360;
			subelement.setRotTotal(r2);    // total rotation
			if(subelement.getRoundedBox() != null && subelement.getRoundedBox().toString().equals("yes"))
				subelement.setBoxRadius(20 * bs);
			else
				subelement.setBoxRadius(0);

			subelement.getTextItem().getPaint().setColor(subelement.getLabelColorNumber());
			subelement.getTextItem().getPaint().setTextSize(45 * bs);
			// Label text: reference designator, parameter value with unit prefix or plain text
			if(subelement.isRefdes())
				subelement.getTextItem().setText(subelement.getDenotation().toString()+subelement.getDesignation().toString());
			else if(subelement.getType() != null && subelement.getUnit() != null && (subelement.getType().toString().equals("label-param") || subelement.getType().toString().equals("label-param-custom") || subelement.getType().toString().equals("label-model-param-custom")))
				subelement.getTextItem().setText(subelement.getValue().toString()+Glob.getUnitPrefixFromUnit(subelement.getUnit().toString()));
			else if(subelement.isMeasuring() && resetMeasText && subelement.getText() != null)
				subelement.getTextItem().setText(subelement.getText().toString());
			else if(!subelement.isMeasuring() || resetMeasText) {
				if(subelement.getText() != null)
					subelement.getTextItem().setText(subelement.getText().toString());
				else
					Glob.circuit.writeLog("Elem", "Wrong text item in createLabels()");
			}
			Rect bounds = new Rect();
			float corr;
			// The box is sized for the longest possible reading rather than the current text.
			// Precision 4 measures "0000-.mV".
			if(subelement.isMeasuring() && Glob.precision > 2) {  // reserve enough size for maximum-length measuring text
				String text = "";
				for(int _p2=0; _p2<Glob.precision; _p2++ )
					text += "0";
				text += "-.mV";
				subelement.getTextItem().getPaint().getTextBounds(text, 0, text.length(), bounds);
				corr = bounds.width();
			} else {
				// The text has no leading or trailing whitespace exactly when it is unchanged by
				// trim().
				if(subelement.getTextItem().getText().trim().equals(subelement.getTextItem().getText())) {
					subelement.getTextItem().getPaint().getTextBounds(subelement.getTextItem().getText(), 0, subelement.getTextItem().getText().length(), bounds);
					corr = bounds.width();
				} else {  // getTextBounds() ignores leading and trailing spaces, so the text is enclosed in 'x' characters
					subelement.getTextItem().getPaint().getTextBounds("x", 0, 1, bounds); float fix = bounds.width();
					subelement.getTextItem().getPaint().getTextBounds("x" + subelement.getTextItem().getText() + "x", 0, subelement.getTextItem().getText().length() + 2, bounds);
					// If "x" is 20 wide and "x  ab x" is 110 wide, the text width is 110 - 40 =
					// 70.
					corr = bounds.width() - 2 * fix;
				}
			}
			subelement.getTextItem().getPaint().getTextBounds("R", 0, 1, bounds);
			// Height is taken from 'R' for every text, so all labels of the same size get equal
			// box heights.
			float corr2 = bounds.height();   // text height measured on 'R'
			float marg = (name.toString().equals("Textbox") ?Glob.textBoxMargins : Glob.boxMargins) * bs/2;   // half of the box margins
			float width, height;
			float adjust = 10;
			float h2 = 12;
			if(subelement.isMeasuring()) {     // minimum width of box for measuring, else width from text
				// For corr 100, marg 5 and bs 1, the width is 100 + (5 + 10) * 2 = 130.
				width = corr + (marg + adjust * bs) * 2;
				// The negated comparison also replaces a NaN width with the minimum.
				if(!(width > Glob.BOX_WIDTH * bs)) width = Glob.BOX_WIDTH * bs;
			} else {
				width = corr + (marg + adjust * bs) * 2;
			}
			// The measured text height is used only when it exceeds the minimum text height.
			// Otherwise the box keeps the fixed minimum.
			if(name.toString().equals("Textbox") || corr2 > Glob.BOX_TEXT_HEIGHT * bs)
				height = corr2 + (marg + h2 * bs) * 2;
			else height = (marg + h2 * bs) * 2 + Glob.BOX_TEXT_HEIGHT * bs;
			// This moves the label point to a box corner. Anchors: 0 centre, 1 top centre, 2
			// top-left, 3 top-right, 4 bottom centre, 5 bottom-left, 6 bottom-right, 7
			// middle-left, 8 middle-right. Unknown values fall back to centre. The text baseline
			// is the same in every case.
			switch(b) {
				default: case 0x0: {
					left_x -= width / 2;
					top_y -= height / 2;
					subelement.getTextItem().setAlign(Paint.Align.CENTER);
					subelement.getTextItem().setX(width / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x1: {
					left_x -= width / 2;
					subelement.getTextItem().setAlign(Paint.Align.CENTER);
					subelement.getTextItem().setX(width / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x2: {
					subelement.getTextItem().setAlign(Paint.Align.LEFT);
					subelement.getTextItem().setX((marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x3: {
					left_x -= width;
					subelement.getTextItem().setAlign(Paint.Align.RIGHT);
					subelement.getTextItem().setX(width - (marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x4: {
					left_x -= width / 2; top_y -= height;
					subelement.getTextItem().setAlign(Paint.Align.CENTER);
					subelement.getTextItem().setX(width / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x5: {
					top_y -= height;
					subelement.getTextItem().setAlign(Paint.Align.LEFT);
					subelement.getTextItem().setX((marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x6: {
					left_x -= width;
					top_y -= height;
					subelement.getTextItem().setAlign(Paint.Align.RIGHT);
					subelement.getTextItem().setX(width - (marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x7: {
					top_y -= height / 2;
					subelement.getTextItem().setAlign(Paint.Align.LEFT);
					subelement.getTextItem().setX((marg + adjust * bs) / 2);
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
				case 0x8: {
					left_x -= width;
					top_y -= height / 2;
					subelement.getTextItem().setAlign(Paint.Align.RIGHT);
					subelement.getTextItem().setX((width - (marg + adjust * bs) / 2));
					subelement.getTextItem().setY(height - (marg + h2 * bs) * 1.1f);
					break;
				}
			}
			// The box is stored relative to the element origin, before the shift and the element
			// position are added.
			subelement.setBoxLeft(left_x); subelement.setBoxTop(top_y); subelement.setBoxWidth(width); subelement.setBoxHeight(height);
			if(resetRotPos) {
				// A rotation/position reset also drops any shift the user dragged the label by.
				subelement.setXShift(0); subelement.setYShift(0); subelement.setShift("(0 0)");
				if(getName().equals("Custom element"))
					setCustomParameters(subelement.getTitle().toString());
			}

			// Boundaries of the rotated box in absolute coordinates (from canvas origin)
			pp.x = labelX - Math.round(left_x); pp.y = labelY - Math.round(top_y);
			c1.x = 0; c1.y = 0;
			c2.x = Math.round(width); c2.y = Math.round(height);
			c1 = clockwiseRotFlipPoint(c1, pp, (rotation + r2) % 360, false);
			c2 = clockwiseRotFlipPoint(c2, pp, (rotation + r2) % 360, false);
			c1.x = c1.x + Math.round(left_x) + subelement.getXShift() + pos.x;
			c2.x = c2.x + Math.round(left_x) + subelement.getXShift() + pos.x;
			c1.y = c1.y + Math.round(top_y) + subelement.getYShift() + pos.y;
			c2.y = c2.y + Math.round(top_y) + subelement.getYShift() + pos.y;
			// Rotation can swap corner order, so min/max keeps left <= right and top <= bottom.
			subelement.setAbsBounds(Math.min(c1.x, c2.x), Math.min(c1.y, c2.y), Math.max(c1.x, c2.x), Math.max(c1.y, c2.y));
			// Show/hide the parts of the label
			subelement.setIndicatorVisibility(false);
			subelement.setRectBoxVisibility(false);
			subelement.setTextItemVisibility(false);
			subelement.setRectFrameVisibility(false);
			subelement.setRectSelectVisibility(false);
			subelement.setCursor1Visibility(false);
			subelement.setCursor2Visibility(false);
			if(subelement.getShowIndicator() != null && subelement.getShowIndicator().toString().equals("yes"))
				subelement.setIndicatorVisibility(true);
			if(subelement.getShowBox() != null && subelement.getShowBox().toString().equals("yes"))
				subelement.setRectBoxVisibility(true);
			if(subelement.getShowText() != null && subelement.getShowText().toString().equals("yes"))
				subelement.setTextItemVisibility(true);
			if(name.toString().equals("Textbox"))
				subelement.setTextItemVisibility(true);
			// measuring values frame visibility
			if(subelement.getShowGraph() != null && subelement.getShowGraph().toString().equals("yes")) {
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			// A plot gets a frame only when the indicator is explicitly "no". A missing indicator
			// setting does not qualify.
			if(subelement.getShowPlot() != null && subelement.getShowPlot().toString().equals("yes") && (subelement.getShowIndicator() != null && subelement.getShowIndicator().toString().equals("no"))) {   // plotting without indicator is shown with frame
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			// Labels of the selected element
			if(selected && subelement.getEditable().toString().equals("yes") && ((!subelement.isMeasuring()) ||    // not measuring
					(!Glob.disableNonactiveLabels && (!Glob.disableLabelsInRestricted || Glob.mode.equals("Normal"))) ||
					(subelement.getShowText() != null && subelement.getShowText().toString().equals("yes")) ||
					(subelement.getShowIndicator() != null && subelement.getShowIndicator().toString().equals("yes")) ||
					(subelement.getShowGraph() != null && subelement.getShowGraph().toString().equals("yes")) ||
					(subelement.getShowPlot() != null && subelement.getShowPlot().toString().equals("yes"))))
			{
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			if(temporaryDisplayLabels) {  // labels shown temporarily
				subelement.setTextItemVisibility(true);
				subelement.setRectFrameVisibility(true);
			}
			// Cursor
			if(subelement.getCursor1() != null && subelement.getCursor1().toString().equals("yes"))
				subelement.setCursor1Visibility(true);
			if(subelement.getCursor2() != null && subelement.getCursor2().toString().equals("yes"))
				subelement.setCursor2Visibility(true);
			// Labels selection
			if(subelement.getSelected() && subelement.getEditable().toString().equals("yes"))
				subelement.setRectSelectVisibility(true);
			// Ohmmeter, Voltmeter, Ammeter: these sub-elements are always hidden
			if(name.toString().equals("Ohmmeter") && (subelement.getName().toString().equals("pin-1-ohmmeter-I") || subelement.getName().toString().equals("pin-1-2-ohmmeter-Vdiff"))) {
				subelement.setIndicatorVisibility(false);
				subelement.setRectBoxVisibility(false);
				subelement.setTextItemVisibility(false);
				subelement.setRectFrameVisibility(false);
				subelement.setRectSelectVisibility(false);
				subelement.setCursor1Visibility(false);
				subelement.setCursor2Visibility(false);
			} else if(name.toString().equals("Voltmeter") && subelement.getName().toString().equals("pin-1-2-voltmeter-Vdiff")) {
				subelement.setIndicatorVisibility(false);
				subelement.setRectBoxVisibility(false);
				subelement.setTextItemVisibility(false);
				subelement.setRectFrameVisibility(false);
				subelement.setRectSelectVisibility(false);
				subelement.setCursor1Visibility(false);
				subelement.setCursor2Visibility(false);
			} else if(name.toString().equals("Ammeter") && subelement.getName().toString().equals("pin-1-ammeter-I")) {
				subelement.setIndicatorVisibility(false);
				subelement.setRectBoxVisibility(false);
				subelement.setTextItemVisibility(false);
				subelement.setRectFrameVisibility(false);
				subelement.setRectSelectVisibility(false);
				subelement.setCursor1Visibility(false);
				subelement.setCursor2Visibility(false);
			}
			// The canvas is invalidated once per laid-out label, not once per call.
			if(invalidateCanvas)
				subelement.getMainCanvas().invalidate();
		}
	}

/**
 * The Elem class represents one placed circuit element.
 * It holds the element's position, rotation, subelements, pins and bounding boxes.
 * */

    /**
     * Builds the bounding boxes from the symbol objects of the "Main" subelement's library
     * constant: slot 0 is the body, and slots 1 and 2 are the second and third wire segments. All
     * values are relative to the element origin, and absBounds receives the same values here.
     */
    public void createBoundingAndSelectBox() {
        // element and subelement coordinates are relative to the element coordinate origin

        Pos min1 = new Pos();		// body
        Pos max1 = new Pos();
        Pos min2 = new Pos();		// second wire segment
        Pos max2 = new Pos();
        Pos min3 = new Pos();		// third wire segment
        Pos max3 = new Pos();
        // These sentinels stay in relBounds[0] and absBounds[0] if there is no "Main" subelement,
        // no library constant or no contributing symbol object, leaving min above max.
        min1.y = Integer.MAX_VALUE;
        min1.x = Integer.MAX_VALUE;
        max1.y = Integer.MIN_VALUE;
        max1.x = Integer.MIN_VALUE;

        // Only the "Main" subelement supplies shapes. Other subelements are read only for sizes
        // and shifts.
        Sub s = getSubOfType("Main");

        if (s != null) {

            LibraryConstant libraryConstant = s.getLibraryConstant();
            if (libraryConstant != null) {

                SymbolObject symbolObject;
                float[] symbolLine;
                float[] symbolArc;
                float[] symbolCircle;

                double pictureShiftX;
                double pictureShiftY;

                List<SymbolObject> symbolObjects = libraryConstant.getSymbolObjects();
                for (SymbolObject it : symbolObjects) {
                    pictureShiftX = 0.0d;		// default for shiftX when no Shift in x subelement exists
                    pictureShiftY = 0.0d;		// default for shiftY when no Shift in y subelement exists
                    symbolObject = it;

                    switch (symbolObject.getType()) {	// largest / smallest x / y of each symbol object
                        case LINE_OBJECT:

                            symbolLine = symbolObject.getLine();
                            // Math.min of a float and an int yields a float, and the cast
                            // truncates toward zero, so 12.9 becomes 12 and -3.5 becomes -3.
                            min1.x = (int)Math.min(symbolLine[0], min1.x);
                            min1.y = (int)Math.min(symbolLine[1], min1.y);
                            min1.x = (int)Math.min(symbolLine[2], min1.x);
                            min1.y = (int)Math.min(symbolLine[3], min1.y);
                            max1.x = (int)Math.max(symbolLine[0], max1.x);
                            max1.y = (int)Math.max(symbolLine[1], max1.y);
                            max1.x = (int)Math.max(symbolLine[2], max1.x);
                            max1.y = (int)Math.max(symbolLine[3], max1.y);

                            break;

                        case ARC_OBJECT:

                            symbolArc = symbolObject.getArc();
                            // Only the first four values enter the box, taken as two points.
                            min1.x = (int)Math.min(Math.min(symbolArc[0], symbolArc[2]), min1.x);
                            min1.y = (int)Math.min(Math.min(symbolArc[1], symbolArc[3]), min1.y);
                            max1.x = (int)Math.max(Math.max(symbolArc[0], symbolArc[2]), max1.x);
                            max1.y = (int)Math.max(Math.max(symbolArc[1], symbolArc[3]), max1.y);

                            break;

                        case CIRCLE_OBJECT:

                            symbolCircle = symbolObject.getCircle();
                            // The box is the first two values plus or minus the third. For
                            // example, (10, 20, 5) gives x 5..15 and y 15..25.
                            min1.x = (int)Math.min(symbolCircle[0] - symbolCircle[2], min1.x);
                            min1.y = (int)Math.min(symbolCircle[1] - symbolCircle[2], min1.y);
                            max1.x = (int)Math.max(symbolCircle[0] + symbolCircle[2], max1.x);
                            max1.y = (int)Math.max(symbolCircle[1] + symbolCircle[2], max1.y);

                            break;

                        case TEXT_OBJECT: {

                            Sub shiftXSub = getSubOfName("Shift in x");
                            Sub shiftYSub = getSubOfName("Shift in y");

                            if(     shiftXSub != null && shiftXSub.getValue() != null && shiftXSub.getUnit() != null &&		// subelement may be missing or have no value
                                    shiftYSub != null && shiftYSub.getValue() != null && shiftYSub.getUnit() != null) {

                                // The factor is 10^(order*3 - 15): an order of 5 gives 1, so the
                                // value is used as is, and an order of 4 gives 0.001.
                                pictureShiftX = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftXSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftXSub.getValue().toString());
                                pictureShiftY = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftYSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftYSub.getValue().toString());
                            }

                            Sub textboxSub = getSubOfName("Textbox");

                            // The shift is truncated to int before the float arithmetic. For
                            // example, a shift of 12.7 and a box width of 40 give x from 12 - 20 -
                            // 10 = -18 to 12 + 20 + 10 = 42.
                            min1.x = (int)Math.min((int)pictureShiftX - textboxSub.getBoxWidth() / 2.0f - 10.0f, min1.x);
                            min1.y = (int)Math.min((int)pictureShiftY - textboxSub.getBoxHeight() / 2.0f - 10.0f, min1.y);
                            max1.x = (int)Math.max((int)pictureShiftX + textboxSub.getBoxWidth() / 2.0f + 10.0f, max1.x);
                            max1.y = (int)Math.max((int)pictureShiftY + textboxSub.getBoxHeight() / 2.0f + 10.0f, max1.y);

                            break;
                        }

                        case PICTURE_OBJECT:

                            if(getName().equals("Advanced text")) {

                                Sub widthSub = getSubOfName("Width");
                                Sub heightSub = getSubOfName("Height");
                                Sub shiftXSub = getSubOfName("Shift in x");
                                Sub shiftYSub = getSubOfName("Shift in y");

                                if(widthSub != null && widthSub.getValue() != null && widthSub.getUnit() != null &&		// subelement may be missing or have no value
                                        heightSub != null && heightSub.getValue() != null && heightSub.getUnit() != null &&
                                        shiftXSub != null && shiftXSub.getValue() != null && shiftXSub.getUnit() != null &&
                                        shiftYSub != null && shiftYSub.getValue() != null && shiftYSub.getUnit() != null) {

                                    double calcWidth = Math.pow(10.0d, Glob.getUnitOrderFromUnit(widthSub.getUnit().toString()) * 3 - 15) * Glob.atof(widthSub.getValue().toString());
                                    double calcHeight = Math.pow(10.0d, Glob.getUnitOrderFromUnit(heightSub.getUnit().toString()) * 3 - 15) * Glob.atof(heightSub.getValue().toString());
                                    double calcShiftX = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftXSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftXSub.getValue().toString());
                                    double calcShiftY = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftYSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftYSub.getValue().toString());

                                    // Half the size is rounded, so a width of 75 gives 38. With a
                                    // shift of 10, x runs from -28 to 48.
                                    min1.x = Math.min((int)(calcShiftX - Math.round(calcWidth / 2.0d)), min1.x);
                                    min1.y = Math.min((int)(calcShiftY - Math.round(calcHeight / 2.0d)), min1.y);
                                    max1.x = Math.max((int)(calcShiftX + Math.round(calcWidth / 2.0d)), max1.x);
                                    max1.y = Math.max((int)(calcShiftY + Math.round(calcHeight / 2.0d)), max1.y);

                                }
                                // Advanced text and Oscilloscope leave the switch here, so the
                                // Custom minimum below never applies to them. If any of their size
                                // or shift subelements is missing, they add nothing to the box.
                                break;

                            } else if(getName().equals("Oscilloscope")) {

                                Sub widthSub = getSubOfName("Width");
                                Sub heightSub = getSubOfName("Height");

                                if(widthSub != null && widthSub.getValue() != null && widthSub.getUnit() != null &&
                                        heightSub != null && heightSub.getValue() != null && heightSub.getUnit() != null) {

                                    // The Oscilloscope box ignores any shift and is always
                                    // symmetric about the origin.
                                    // Floored and at least 200, as the bitmap of createOscilloscopeBitmap.
                                    double halfWidth = Math.max(Math.floor(Math.pow(10.0d, Glob.getUnitOrderFromUnit(widthSub.getUnit().toString()) * 3 - 15) * Glob.atof(widthSub.getValue().toString())), 200) / 2.0d;
                                    double halfHeight = Math.max(Math.floor(Math.pow(10.0d, Glob.getUnitOrderFromUnit(heightSub.getUnit().toString()) * 3 - 15) * Glob.atof(heightSub.getValue().toString())), 200) / 2.0d;

                                    // centered on the element origin
                                    min1.x = Math.min((int)-Math.round(halfWidth), min1.x);
                                    min1.y = Math.min((int)-Math.round(halfHeight), min1.y);
                                    max1.x = Math.max((int)Math.round(halfWidth), max1.x);
                                    max1.y = Math.max((int)Math.round(halfHeight), max1.y);
                                }
                                break;
                            }

                            if(getName().equals("Picture")) {		// only for the picture element

                                Sub shiftXSub = getSubOfName("Shift in x");
                                Sub shiftYSub = getSubOfName("Shift in y");

                                if(shiftXSub != null && shiftXSub.getValue() != null && shiftXSub.getUnit() != null &&		// subelement may be missing or have no value
                                        shiftYSub != null && shiftYSub.getValue() != null && shiftYSub.getUnit() != null) {

                                    pictureShiftX = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftXSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftXSub.getValue().toString());
                                    pictureShiftY = Math.pow(10.0d, Glob.getUnitOrderFromUnit(shiftYSub.getUnit().toString()) * 3 - 15) * Glob.atof(shiftYSub.getValue().toString());
                                }

                                // Here half the bitmap size is rounded. A width of 101 gives 50.5,
                                // which rounds to 51, so x spans -51 to 51 around the shift.
                                min1.x = Math.min((int)(pictureShiftX - Math.round((double)pictureBitmap.getWidth() / 2.0d)), min1.x);
                                min1.y = Math.min((int)(pictureShiftY - Math.round((double)pictureBitmap.getHeight() / 2.0d)), min1.y);
                                max1.x = Math.max((int)(pictureShiftX + Math.round((double)pictureBitmap.getWidth() / 2.0d)), max1.x);
                                max1.y = Math.max((int)(pictureShiftY + Math.round((double)pictureBitmap.getHeight() / 2.0d)), max1.y);

                            } else {

                                // Here integer division truncates instead. A width of 101 gives x
                                // from -50 to 50.
                                min1.x = Math.min(-pictureBitmap.getWidth() / 2, min1.x);
                                min1.y = Math.min(-pictureBitmap.getHeight() / 2, min1.y);
                                max1.x = Math.max(pictureBitmap.getWidth() / 2, max1.x);
                                max1.y = Math.max(pictureBitmap.getHeight() / 2, max1.y);
                            }

                            // custom elements get a box of at least 100 x 100

                            if(getName().startsWith("Custom"))
                            {
                                min1.x = Math.min(min1.x, -50);
                                min1.y = Math.min(min1.y, -50);
                                max1.x = Math.max(max1.x, 50);
                                max1.y = Math.max(max1.y, 50);
                            }

                            break;

                        case WIRE_OBJECT:

                            int line_thickness_div_2 = Glob.WIRE_BOX_THICKNESS / 2;

                            // Slots 1 and 2 are cleared first, so a wire that loses segments does
                            // not keep stale boxes from its earlier shape.
                            relBounds[1][0] = relBounds[1][1] = relBounds[1][2] = relBounds[1][3] = 0;		// no second relBoundingBox by default
                            relBounds[2][0] = relBounds[2][1] = relBounds[2][2] = relBounds[2][3] = 0;		// no third relBoundingBox by default
                            absBounds[1][0] = absBounds[1][1] = absBounds[1][2] = absBounds[1][3] = 0;		// no second absBoundingBox by default
                            absBounds[2][0] = absBounds[2][1] = absBounds[2][2] = absBounds[2][3] = 0;		// no third absBoundingBox by default


                            // These are assignments, not min/max, so a wire object replaces
                            // whatever earlier symbol objects put into the body box. Each segment
                            // box is padded by half of WIRE_BOX_THICKNESS on every side.
                            min1.x = Math.min(wp[0], wp[2]) - line_thickness_div_2;
                            min1.y = Math.min(wp[1], wp[3]) - line_thickness_div_2;
                            max1.x = Math.max(wp[0], wp[2]) + line_thickness_div_2;
                            max1.y = Math.max(wp[1], wp[3]) + line_thickness_div_2;

                            // Segment k uses wp[2k] to wp[2k+3], so wCount 2 needs wp[0..5] and
                            // wCount 3 needs wp[0..7]. No segment beyond the third gets a box.
                            if (wCount == 2 || wCount == 3) {		// second wire segment

                                min2.x = Math.min(wp[2], wp[4]) - line_thickness_div_2;
                                min2.y = Math.min(wp[3], wp[5]) - line_thickness_div_2;
                                max2.x = Math.max(wp[2], wp[4]) + line_thickness_div_2;
                                max2.y = Math.max(wp[3], wp[5]) + line_thickness_div_2;
                                relBounds[1][0] = min2.x;
                                relBounds[1][1] = min2.y;
                                relBounds[1][2] = max2.x;
                                relBounds[1][3] = max2.y;
                                absBounds[1][0] = min2.x;
                                absBounds[1][1] = min2.y;
                                absBounds[1][2] = max2.x;
                                absBounds[1][3] = max2.y;
                            }


                            if (wCount == 3) {		// third wire segment

                                min3.x = Math.min(wp[4], wp[6]) - line_thickness_div_2;
                                min3.y = Math.min(wp[5], wp[7]) - line_thickness_div_2;
                                max3.x = Math.max(wp[4], wp[6]) + line_thickness_div_2;
                                max3.y = Math.max(wp[5], wp[7]) + line_thickness_div_2;
                                relBounds[2][0] = min3.x;
                                relBounds[2][1] = min3.y;
                                relBounds[2][2] = max3.x;
                                relBounds[2][3] = max3.y;
                                absBounds[2][0] = min3.x;
                                absBounds[2][1] = min3.y;
                                absBounds[2][2] = max3.x;
                                absBounds[2][3] = max3.y;
                            }

                            break;

                        case INDICATOR_OBJECT:		// not part of the bounding box

                            break;

                        default:

                            Glob.circuit.writeLog("Elem", "Warning: unknown constant object in createBoundingAndSelectBox()");
                            break;
                    }
                }
            }
        }

        // for all object types

        relBounds[0][0] = min1.x;
        relBounds[0][1] = min1.y;
        relBounds[0][2] = max1.x;
        relBounds[0][3] = max1.y;
        absBounds[0][0] = min1.x;
        absBounds[0][1] = min1.y;
        absBounds[0][2] = max1.x;
        absBounds[0][3] = max1.y;
    }






    public void createPins()		// builds the pin arrays; pinCount is 0 if the element has no pins
    {
        ConstantPin cp1 = new ConstantPin();
        ConstantPin cp2 = new ConstantPin();

        List<ConstantPin> constantPinsList = new ArrayList<>();

        int wp_diff;	// index of the first point of the last wire segment

        // A wire gets exactly two pins, one at its start point and one at its end point.
        if(this.isWire()) {

            // one pin at each end of the wire, 40 units long
            int direction;

            // direction is +1 or -1, the sign of the start minus the end, so the pin points away
            // from the segment. A zero-length segment uses +1.
            if(wp[0] == wp[2]) { // first segment is vertical

                if(wp[1] == wp[3]) direction = 1;
                else direction = Math.abs(wp[1] - wp[3]) / (wp[1] - wp[3]);

                cp1.setPin(wp[0], wp[1], wp[0] + direction * 40, wp[1] + direction * 40, false);

            } else {

                if(wp[0] == wp[2]) direction = 1;
                else direction = Math.abs(wp[0] - wp[2]) / (wp[0] - wp[2]);

                cp1.setPin(wp[0], wp[1], wp[0] + direction * 40, wp[1] + direction * 40, true);
            }


            // wp_diff is the index of the last segment's start point. For example, wCount 3 gives
            // wp[4], wp[5] to wp[6], wp[7]. Any wCount other than 1 or 2 is treated as 3.
            if(this.wCount == 1) wp_diff = 0;
            else if(this.wCount == 2) wp_diff = 2;
            else wp_diff = 4;


            if(wp[wp_diff] == wp[2 + wp_diff]) {	// last segment is vertical

                if(wp[3 + wp_diff] == wp[1 + wp_diff]) direction = 1;
                else direction = Math.abs(wp[3 + wp_diff] - wp[1 + wp_diff]) / (wp[3 + wp_diff] - wp[1 + wp_diff]);

                cp2.setPin(wp[2 + wp_diff], wp[3 + wp_diff], wp[2 + wp_diff] + direction * 40, wp[3 + wp_diff] + direction * 40, false);

            } else {

                if(wp[2 + wp_diff] == wp[wp_diff]) direction = 1;
                else direction = Math.abs(wp[2 + wp_diff] - wp[wp_diff]) / (wp[2 + wp_diff] - wp[wp_diff]);

                cp2.setPin(wp[2 + wp_diff], wp[3 + wp_diff], wp[2 + wp_diff] + direction * 40, wp[3 + wp_diff] + direction * 40, true);
            }

            // Inserting cp2 first and then cp1 at index 0 leaves the start pin as pin 0 and the
            // end pin as pin 1.
            constantPinsList.add(0, cp2);	// add the pins to the list, start pin first
            constantPinsList.add(0, cp1);

        } else {		// component or library element

            Sub s = getSubOfType("Main");

            if (s != null) {

                LibraryConstant libraryConstant = s.getLibraryConstant();
                if (libraryConstant != null) {

                    List<ConstantPin> libraryElementPins = libraryConstant.getLibraryElementPins();
                    for (ConstantPin pin : libraryElementPins) {
                        // Pin numbers are assigned from list position below, so the library's last
                        // pin becomes pin 0. Switching to a plain add() would renumber every pin
                        // of every library element.
                        constantPinsList.add(0, pin);	// inserted at the front, so the list is in reverse order
                    }
                }
            }
        }


        if(constantPinsList.size() != 0) {

            this.pinCount = constantPinsList.size();

            this.pinArray = null;
            this.pinArrayStatic = null;
            // pinArray and pinArrayStatic start with identical values but hold separate Pin
            // objects, so changing one does not change the other.
            this.pinArray = new Pin[this.pinCount];
            this.pinArrayStatic = new Pin[this.pinCount];
            this.pinPosX = new int[this.pinCount];
            this.pinPosY = new int[this.pinCount];

            int pCount = 0;

            Iterator<ConstantPin> it = constantPinsList.iterator();

            while (it.hasNext()) {
                // cp1 is reused as the loop variable. The wire's start pin is already stored in
                // the list, so reassigning it loses nothing.
                cp1 = it.next();

                this.pinArray[pCount] = new Pin();
                this.pinArrayStatic[pCount] = new Pin();

                this.pinArray[pCount].setPinNr(pCount);
                this.pinArrayStatic[pCount].setPinNr(pCount);
                // New Pin objects are created every time, so node and Vdc numbers from any earlier
                // pins are reset to 0.
                this.pinArray[pCount].setNodeNr(0);
                this.pinArrayStatic[pCount].setNodeNr(0);
                this.pinArray[pCount].setVdcNr(0);
                this.pinArrayStatic[pCount].setVdcNr(0);

                this.pinArray[pCount].setRelPosX(cp1.getX());
                this.pinArrayStatic[pCount].setRelPosX(cp1.getX());
                this.pinArray[pCount].setRelPosY(cp1.getY());
                this.pinArrayStatic[pCount].setRelPosY(cp1.getY());
                this.pinArray[pCount].setNumRelPosX(cp1.getNumX());
                this.pinArrayStatic[pCount].setNumRelPosX(cp1.getNumX());
                this.pinArray[pCount].setNumRelPosY(cp1.getNumY());
                this.pinArrayStatic[pCount].setNumRelPosY(cp1.getNumY());

                this.pinArray[pCount].setHoriz(cp1.getHoriz());
                this.pinArrayStatic[pCount].setHoriz(cp1.getHoriz());
                this.pinArray[pCount].setElem(this);
                this.pinArrayStatic[pCount].setElem(this);

                pCount++;
            }

            // set absolute pin positions only after all relative values are assigned
            setAbsPinsPosFromRel();

        } else {
            this.pinCount = 0;
        }
    }

    /** Moves the element and its label subelements to the given position.
     * @param posNew new absolute position; negative coordinates are rejected
     */
    public void setPosition(Pos posNew) {

        Pos subRelPos1 = new Pos();
        Pos subRelPos2 = new Pos();

        // Zero is accepted. A negative coordinate only writes a log entry and leaves the element,
        // its labels and its pins unchanged.
        if(posNew.x >= 0  && posNew.y >= 0) {

            // Only label subelements carry their own absolute bounds here. They are shifted by the
            // move delta: moving from (100, 100) to (150, 80) shifts them by (+50, -20).
            for(Sub it : subelements) {

                if(it.isLabel()) {

                    it.getAbsBounds(subRelPos1, subRelPos2);
                    subRelPos1.x += posNew.x - this.pos.x;
                    subRelPos1.y += posNew.y - this.pos.y;
                    subRelPos2.x += posNew.x - this.pos.x;
                    subRelPos2.y += posNew.y - this.pos.y;
                    it.setAbsBounds(subRelPos1.x, subRelPos1.y, subRelPos2.x, subRelPos2.y);
                }
            }

            // This must come after the label loop, because the delta there is computed from the
            // old pos.
            this.pos.x = posNew.x;
            this.pos.y = posNew.y;

                // The absolute pins, bounds and wire points are derived from the new pos, so they
                // are recomputed only after it is stored.
                setAbsPinsPosFromRel();
                setAbsBoundsFromRel();    // pos has changed -> so also absBounds

                if (this.isWire()) {
                    setAbsWirePointsFromRel();
                }

            circuitMainCanvasInvalidate();
            Glob.checkProgram("Set position");

        } else Glob.circuit.writeLog("Elem", "Wrong position in setPosition()");
    }


    /**
     * Adds newRotation to the current rotation. Only 90, 180 and 270 are applied; 0 is ignored,
     * and any other angle is logged and ignored. Wires are never rotated.
     */
    public void rotate(int newRotation, boolean actRecalculate) {
        // newRotation is added to the current rotation

        if(isWire()) return;	// wires are not rotated
        if(newRotation == 0) return;
        if(newRotation == 90 || newRotation == 180 || newRotation == 270) {}
        else {
            Glob.circuit.writeLog("Elem", "Warning: bad rotation angle in rotate()");
            return;
        }

        // The sum wraps: for example, 270 + 180 gives 90.
        rotation = (rotation + newRotation) % 360;

        // Pins are removed from their junctions while they still hold their old positions, and
        // added back only after the new relative and absolute positions are set.
        this.removePinsFromJunctions();
        setRelPinsPos();
        setAbsPinsPosFromRel();		// set absolute from relative ones
        addPinsToJunctions();

        processAndPaintSubelements(null, actRecalculate, false, false);

        // Advanced text is drawn in mainCanvasWebView, so that view is invalidated instead of
        // mainCanvas.
        if(this.getName().equals("Advanced text")) {
            mainCanvasWebView.invalidate();
        } else
            mainCanvas.invalidate();
        if(isWire()) {
            mainCanvas2.invalidate();
            mainCanvas3.invalidate();
        }
        circuitMainCanvasInvalidate();
        Glob.checkProgram("Rotate");
    }

	//general
	public void flip(boolean blankLabels)
	{
		// Wires and textboxes are never flipped.
		if(isWire() == true) return;
		if((getName().equals("Textbox")))
			return;
		
		//flip
		if(flip == true)
			flip = false;
		else
			flip = true;
		// Pins leave the junctions at their old absolute positions and rejoin at the new ones.
		// Swapping these steps would leave junctions pointing at stale positions.
		removePinsFromJunctions(); //remember, that works only with setting pins rel/abs pos. for current orientation (flip, rotation)
		setRelPinsPos(); //set rel. pins pos. for current flip and rotation
		setAbsPinsPosFromRel(); //set abs pins pos. for current pos.
		addPinsToJunctions();
		processAndPaintSubelements(null, blankLabels, false, false);
		
		//paint
		if(getName().equals("Advanced text"))
			mainCanvasWebView.invalidate();
		else
			mainCanvas.invalidate();
		if(isWire() == true)
		{
			mainCanvas2.invalidate();
			mainCanvas3.invalidate();
		}
		circuitMainCanvasInvalidate();
		Glob.checkProgram("Flip");
		return;
	}
	public void setAbsPinsPosFromRel()
	{
		int i = 0;
		while(i < pinCount)
		{
			pinPosX[i] = pos.x + pinArray[i].getRelPos().x;
			pinPosY[i] = pos.y + pinArray[i].getRelPos().y;
			i++;
		}
		return;
	}
	public void setRelPinsPos()
	{
		int i = 0;
		Pos pivot = new Pos(); //it means pivot in local coordinates
		pivot.x = 0; 
		pivot.y = 0;
		while(i < pinCount)
		{
			// Pins are always rebuilt from pinArrayStatic, not from their current relative
			// positions, so repeated flips and rotations never compound.
			pinArray[i].setRelPos(clockwiseRotFlipPoint(pinArrayStatic[i].getRelPos(), pivot, rotation, flip));
			pinArray[i].setNumRelPos(clockwiseRotFlipPoint(pinArrayStatic[i].getNumRelPos(), pivot, rotation, flip));
			// A quarter turn swaps a pin's horizontal and vertical orientation; half turns keep
			// it.
			if(rotation == 90 || rotation == 270)
				pinArray[i].setHoriz(!pinArrayStatic[i].getHoriz());
			else
				pinArray[i].setHoriz(pinArrayStatic[i].getHoriz());
			i++;
		}
		return;
	}
	public Pos clockwiseRotFlipPoint(Pos p, Pos pivot, int rot, boolean horizFlip)
	{
		Pos newP = new Pos();
		int c, s, x1, y1, x2, y2;
		Pos toRot = new Pos();
		
		// Flip mirrors x before rotation, so a flipped element is mirrored in its own frame and
		// then turned. With y growing downwards the matrix below turns clockwise on screen.
		x1 = p.x;
		y1 = p.y;
		if(horizFlip == true)
			x1 = -x1;

		toRot.x = x1;
		toRot.y = y1;

		if(rot == 0) {c = 1; s = 0;}
		else
			if(rot == 90) {c = 0; s = 1;}
			else
				if(rot == 180) {c = -1; s = 0;}
				else
					if(rot == 270) {c = 0; s = -1;}
					else
					{
						Glob.circuit.writeLog("Elem", "Wrong value of angle in clockwiseRotFlipPoint()");
						c = 1; s = 0;
					}		

		//calculate
		x2 = (toRot.x - pivot.x) * c - (toRot.y - pivot.y) * s + pivot.x;
		// Example: (2,1) at rot 90 gives (-1,2); with flip it gives (-1,-2). An angle outside
		// 0/90/180/270 is logged and treated as 0.
		y2 = (toRot.x - pivot.x) * s + (toRot.y - pivot.y) * c + pivot.y;

		newP.x = x2;
		newP.y = y2;
		return newP;
	}
	Pos relToAbs(Pos relP) //only rotation and flip
	{
		Pos p, pivot;
		p = new Pos();
		pivot = new Pos();

		pivot.x = 0;
		pivot.y = 0;
		p = clockwiseRotFlipPoint(relP, pivot, rotation, flip);
		p.x = Math.round(pos.x + p.x);
		p.y = Math.round(pos.y + p.y);
		return p;
	}	
	/**
	 * Rotating both corners can swap min and max, so they are sorted again. Example: rel
	 * (-2,-1)-(3,4) at 90 becomes (1,-2) and (-4,3), giving min (-4,-2) and max (1,3).
	 */
	public void setAbsBoundsFromRel()
	{
		int i, maxi;
		Pos p1, p2, pMax, pMin;
		p1 = new Pos();
		p2 = new Pos();
		pMin = new Pos();
		pMax = new Pos();

		// A wire keeps one bounds row per canvas, three in all; other elements use row 0 only.
		if(isWire()) maxi = 3; //for wire each canvas can have different bounds
		else maxi = 1;

		for(i=0; i<maxi; i++) 
		{
			p1.x = relBounds[i][0];
			p1.y = relBounds[i][1];
			p2.x = relBounds[i][2];
			p2.y = relBounds[i][3];
			p1 = relToAbs(p1);
			p2 = relToAbs(p2);
			pMin.x = Math.min(p1.x, p2.x);
			pMax.x = Math.max(p1.x, p2.x);
			pMin.y = Math.min(p1.y, p2.y);
			pMax.y = Math.max(p1.y, p2.y);
			absBounds[i][0] = pMin.x;
			absBounds[i][1] = pMin.y;
			absBounds[i][2] = pMax.x;
			absBounds[i][3] = pMax.y;
		}
		return;
	}
	/**
	 * canvasNumber is 1-based, 1..3. Any other value is logged and treated as 1.
	 */
	public void getBounds(Pos pMin, Pos pMax, int canvasNumber, boolean abs)
	{
		if((canvasNumber != 1) && (canvasNumber != 2) && (canvasNumber != 3))
		{
			Glob.circuit.writeLog("Elem", "Wrong canvas number in getBounds()");
			canvasNumber = 1;
		}
		if(abs == true) //calculate absolute bounds
		{
			pMin.x = absBounds[canvasNumber-1][0];
			pMin.y = absBounds[canvasNumber-1][1];
			pMax.x = absBounds[canvasNumber-1][2];
			pMax.y = absBounds[canvasNumber-1][3];
		}
		else //calculate relative bounds
		{
			pMin.x = relBounds[canvasNumber-1][0];
			pMin.y = relBounds[canvasNumber-1][1];
			pMax.x = relBounds[canvasNumber-1][2];
			pMax.y = relBounds[canvasNumber-1][3];				
		}
		return;
	}	
	public void getAllCanvasesAbsBounds(Pos pMin, Pos pMax)
	{
		// For a wire the result is the union of all three canvas rows.
		if(isWire())
		{
			pMin.x = Math.min(absBounds[0][0], absBounds[1][0]);
			pMin.x = Math.min(pMin.x, absBounds[2][0]);
			pMin.y = Math.min(absBounds[0][1], absBounds[1][1]);
			pMin.y = Math.min(pMin.y, absBounds[2][1]);
			pMax.x = Math.max(absBounds[0][2], absBounds[1][2]);
			pMax.x = Math.max(pMax.x, absBounds[2][2]);
			pMax.y = Math.max(absBounds[0][3], absBounds[1][3]);
			pMax.y = Math.max(pMax.y, absBounds[2][3]);			
		}
		else
		{
			pMin.x = absBounds[0][0];
			pMin.y = absBounds[0][1];
			pMax.x = absBounds[0][2];
			pMax.y = absBounds[0][3];
		}		
		return;
	}
	/**
	 * With no counted label, pMin stays at MAX_VALUE and pMax at MIN_VALUE, so callers see pMin >
	 * pMax.
	 */
	public void getAllLabelsAbsBounds(Pos pMin, Pos pMax)
	{
		Pos subMin = new Pos();
		Pos subMax = new Pos();

		pMin.x = Integer.MAX_VALUE;
		pMin.y = Integer.MAX_VALUE;

		pMax.x = Integer.MIN_VALUE;
		pMax.y = Integer.MIN_VALUE;
		for(Sub s: subelements)
		{
			// Value labels of meters are kept out of the label bounds.
			if(s.isLabel() == false) continue;
			if((name.toString().equals("Ohmmeter")) && 
				(s.getName().toString().equals("pin-1-ohmmeter-I") || s.getName().toString().equals("pin-1-2-ohmmeter-Vdiff"))) continue;

			if((name.toString().equals("Voltmeter")) && 
				(s.getName().toString().equals("pin-1-2-voltmeter-Vdiff"))) continue;

			if((name.toString().equals("Ammeter")) && 
				(s.getName().toString().equals("pin-1-ammeter-I"))) continue;

			s.getAbsBounds(subMin, subMax);
			
			if(subMin.x < pMin.x) pMin.x = subMin.x;
			if(subMin.y < pMin.y) pMin.y = subMin.y;
			if(subMax.x > pMax.x) pMax.x = subMax.x;
			if(subMax.y > pMax.y) pMax.y = subMax.y;		
		}
		return;
	}
	
	public int[] getAbsWirePoints()
	{
		return absWp;
	}	
	/**
	 * Always copies all eight coordinates, so wp and absWp need at least eight entries.
	 */
	public void setAbsWirePointsFromRel()
	{
		absWp[0] = wp[0] + pos.x; 
		absWp[1] = wp[1] + pos.y;
		absWp[2] = wp[2] + pos.x; 
		absWp[3] = wp[3] + pos.y;
		absWp[4] = wp[4] + pos.x; 
		absWp[5] = wp[5] + pos.y;
		absWp[6] = wp[6] + pos.x; 
		absWp[7] = wp[7] + pos.y;
		return;
	}
	public boolean setWirePointsFromSub()
	{
		//get main sub
	  	Sub s_main = null;
		Pattern pattern;
		Matcher matcher;
		
		if(isWire() == false) return false;
	  	s_main = getSubOfType("Main");
	  	if(s_main == null || s_main.getPoints() == null)
	  	{
			Glob.circuit.writeLog("Elem", "Warning: wire points were not found in setWirePointsFromSub()");
	  		return false;
	  	}
	  	// Expected form "(wCount)(x1 y1)(x2 y2)(x3 y3)(x4 y4)", e.g. "(2)(0 0)(20 0)(20 30)(0 0)".
	  	// The count takes no sign and all four points must be present.
	  	pattern = Pattern.compile("[(](\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]");
	    matcher = pattern.matcher(s_main.getPoints().toString());
	    if (matcher.matches()) //Main points (wCount)(x1 y1)(x2 y2)(x3 y3)(x4 y4)
	    {
	  		wCount = Glob.atoi(matcher.group(1)); 
	  		wp[0] = Glob.atoi(matcher.group(2));
	  		wp[1] = Glob.atoi(matcher.group(3));
	  		wp[2] = Glob.atoi(matcher.group(4));
	  		wp[3] = Glob.atoi(matcher.group(5));
	  		wp[4] = Glob.atoi(matcher.group(6));
	  		wp[5] = Glob.atoi(matcher.group(7));
	  		wp[6] = Glob.atoi(matcher.group(8));
	  		wp[7] = Glob.atoi(matcher.group(9));
	  		setAbsWirePointsFromRel();
	    }
	    // When the text does not match, wp keeps its old values and the existing wCount is
	    // checked. An out-of-range count is reset to 1 even though wp was already overwritten.
	    if((wCount < 1) || (wCount > 3))
	    {
	    	wCount = 1;
			Glob.circuit.writeLog("Elem", "Warning: wrong number of wCount in setWirePointsFromSub()");
	  		return false;
	    }
	    return true;
	}		
	/**
	 * Points are stored relative to posA, so the first point is always (0,0) and unused trailing
	 * points are zeroed. Example: A(10,10), B(30,10), D(30,40) with count 2 stores "(2)(0 0)(20
	 * 0)(20 30)(0 0)". Any other count changes nothing.
	 */
	public void setWirePointsFromRouting(int newWCount, Pos posA, Pos posB, Pos posC, Pos posD)
	{
		//modify positions
		if(newWCount == 1)
		{
			//first k*n
			wp[0] = 0;
			wp[1] = 0;
			wp[2] = posD.x - posA.x;
			wp[3] = posD.y - posA.y;
			//second k*n
			wp[4] = 0;
			wp[5] = 0;
			wp[6] = 0;
			wp[7] = 0;
		}
		else if(newWCount == 2)
		{
			//first k*n
			wp[0] = 0;
			wp[1] = 0;
			//second k*n
			wp[2] = posB.x - posA.x;
			wp[3] = posB.y - posA.y;
			wp[4] = posD.x - posA.x;
			wp[5] = posD.y - posA.y;
			//third k*n
			wp[6] = 0;
			wp[7] = 0;
		}
		else if(newWCount == 3)
		{
			//first k*n
			wp[0] = 0;
			wp[1] = 0;
			//second k*n
			wp[2] = posB.x - posA.x;
			wp[3] = posB.y - posA.y;
			//third k*n
			wp[4] = posC.x - posA.x;
			wp[5] = posC.y - posA.y;
			//fourth k*n
			wp[6] = posD.x - posA.x;
			wp[7] = posD.y - posA.y;			
		}
		else
		{
			Glob.circuit.writeLog("Elem", "Warning: wrong wCount in setWirePointsFromRouting()");
			return;
		}
		
		//set parameters
		wCount = newWCount;
		setAbsWirePointsFromRel();
	
		//re-create Main points
		String t = "("+wCount+")"+"("+wp[0]+" "+wp[1]+")"+"("+wp[2]+" "+wp[3]+")"+"("+wp[4]+" "+wp[5]+")"+"("+wp[6]+" "+wp[7]+")"; 
	  	Sub s_main = getSubOfType("Main");
		if(s_main != null)
			s_main.setPoints(t);
		else
			Glob.circuit.writeLog("Elem", "Warning: no Main sub in setWirePointsFromRouting()");
		return;
	}
	
	/**
	 * Returns 1, 3 or 5 for a point strictly inside the first, second or third segment, 2 or 4 for
	 * the first or second bend, and 0 otherwise. Wire ends and diagonal segments never match.
	 */
	public int isPointOnWire(Pos p)
	{
		int[] wPos = absWp;

		if(isWire() == false) return 0;
		
		//FIRST WIRE SECTION
		if(wPos[0] == wPos[2] && p.x == wPos[0] && (( (p.y > wPos[1] && p.y < wPos[3])  || ( p.y < wPos[1] && p.y > wPos[3])))) 
			return 1;
		if(wPos[1] == wPos[3] && p.y == wPos[1] && ((( p.x > wPos[0] && p.x < wPos[2])  || ( p.x < wPos[0] && p.x > wPos[2]) ))) 
			return 1;

		//SECOND WIRE SECTION
		if(wCount == 2 || wCount == 3)
		{
			if(p.x == wPos[2] && p.y == wPos[3]) 
				return 2;
			if(wPos[2] == wPos[4] && p.x == wPos[2] && (( (p.y > wPos[3] && p.y < wPos[5])  || ( p.y < wPos[3] && p.y > wPos[5]) ))) 
				return 3;
			if(wPos[3] == wPos[5] && p.y == wPos[3] && ((( p.x > wPos[2] && p.x < wPos[4])  || ( p.x < wPos[2] && p.x > wPos[4]) ))) 
				return 3;
		}
		//THIRD WIRE SECTION
		if(wCount == 3)
		{
			if(p.x == wPos[4] && p.y == wPos[5]) 
				return 4;
			if(wPos[4] == wPos[6] && p.x == wPos[4] && (( (p.y > wPos[5] && p.y < wPos[7])  || ( p.y < wPos[5] && p.y > wPos[7]) ))) 
				return 5;
			if(wPos[5] == wPos[7] && p.y == wPos[5] && ((( p.x > wPos[4] && p.x < wPos[6])  || ( p.x < wPos[4] && p.x > wPos[6]) ))) 
				return 5;
		}
		return 0;
	}

	/**
	 * Scores the segment p2-p3 against the element boxes and, when checkSubs is set, against its
	 * shown labels. Strict comparisons mean that merely touching an edge adds nothing.
	 */
	public void lineCrossElement(Cross cross, boolean checkSubs)
	{
		//calculate line bounds		
		int sMinX, sMaxX, sMinY, sMaxY;
		int maxi, i;
		boolean p1InbW, p2InbW;
		Pos b1, b2;
		b1 = new Pos();
		b2 = new Pos();
		
		sMinX = Math.min(cross.p2.x, cross.p3.x);
		sMaxX = Math.max(cross.p2.x, cross.p3.x);
		sMinY = Math.min(cross.p2.y, cross.p3.y);
		sMaxY = Math.max(cross.p2.y, cross.p3.y);
		
		if(itIsWire == true) //for wire each canvas can have different bounds
			maxi = wCount; //for each wire canvas
		else
			maxi = 1;
		// A wire only checks the boxes of its wCount canvases.
		for(i=0; i<maxi; i++)
		{
			b1.x = absBounds[i][0];
			b2.x = absBounds[i][2];
			b1.y = absBounds[i][1];
			b2.y = absBounds[i][3];
			
			//CHECK ELEMENT CONTAINS A WIRE			
			if(sMaxX > b1.x && sMinX < b2.x && sMaxY > b1.y && sMinY < b2.y)
			{
				int boundsCross;
				if(cross.p2.x == cross.p3.x) 
				{
				 // Overlap length along the segment axis. Example: a vertical line at y 30..100
				 // against a box at y 20..50 gives 30 - 10 - 0 = 20.
				 boundsCross = (b2.y - b1.y) - Math.max(0,(sMinY - b1.y)) - Math.max(0,(b2.y - sMaxY));
				}
				else
				{
				 boundsCross = (b2.x - b1.x) - Math.max(0,(sMinX - b1.x)) - Math.max(0,(b2.x - sMaxX));
				}
				if(boundsCross > 0)
				{
					cross.result = cross.result + boundsCross;
					if(itIsWire)
					{
						p1InbW = false;
						p2InbW = false;
						if((cross.p2.x >= b1.x && cross.p2.x <= b2.x) && (cross.p2.y >= b1.y && cross.p2.y <= b2.y)) 
							 p1InbW = true; //p1 inside w
						if((cross.p3.x >= b1.x && cross.p3.x <= b2.x) && (cross.p3.y >= b1.y && cross.p3.y <= b2.y))
							 p2InbW = true; //p2 inside w

						// A segment end inside the wire box with overlap beyond the box thickness
						// scores 20, while a plain pass over scores 1.
						if((p1InbW == true || p2InbW == true) && (boundsCross > Glob.WIRE_BOX_THICKNESS))
						 {
							//wire crosses an element - this has minimal priority
							cross.elems +=20;
						 }
						else
						 {
							//wire paints element over
							cross.elems++;
						 }
					}
					else
					{
						//element itself - always with minimal points
						cross.elems +=5;
					}
				 }
			 }
		}
		if(checkSubs == false) return;

		boolean useLabel;
		for(Sub s: subelements)
		{
			useLabel = false;
			if(s.isLabel() == false) continue;

			//non-generic labels for ohmmeter/voltmeter/ammeter are skipped
			if(getName().equals("Textbox"))
			{
				useLabel = false; //text-box label is not considered
			}
			else if(name.toString().equals("Ohmmeter") && 
				(s.getName().toString().equals("pin-1-ohmmeter-I") || s.getName().toString().equals("pin-1-2-ohmmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Voltmeter") && 
				(s.getName().toString().equals("pin-1-2-voltmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Ammeter") && 
				(s.getName().toString().equals("pin-1-ammeter-I")))
				useLabel = false;
			else if((s.getShowGraph() != null && s.getShowGraph().toString().equals("yes")) ||
					(s.getShowPlot() != null && s.getShowPlot().toString().equals("yes")) || 
					(s.getShowText() != null && s.getShowText().toString().equals("yes")) || 
					(s.getShowBox() != null && s.getShowBox().toString().equals("yes")))
				useLabel = true;
			if(useLabel == false) continue;

			s.getAbsBounds(b1, b2);			
			
			if(sMaxX > b1.x && sMinX < b2.x && sMaxY > b1.y && sMinY < b2.y)
			{
				int boundsCross;
				if(cross.p2.x == cross.p3.x) 
				{
				 boundsCross = (b2.y - b1.y) - Math.max(0,(sMinY - b1.y)) - Math.max(0,(b2.y - sMaxY));
				}
				else
				{
				 boundsCross = (b2.x - b1.x) - Math.max(0,(sMinX - b1.x)) - Math.max(0,(b2.x - sMaxX));
				}
				if(boundsCross > 0)
				{
					cross.result = cross.result + boundsCross;
					cross.subs = cross.subs + 3; //maximum priority for subelement label!
				}
			}
		}	
		return;
	}
	/**
	 * Comparisons here are inclusive, so a touching rectangle counts as covered.
	 */
	public boolean placeContainsElement(Pos p1, Pos p2) 
	{
		//calculate positions
		int sMinX, sMaxX, sMinY, sMaxY;
		int maxi, i;
		
		Pos b1, b2;
		b1 = new Pos();
		b2 = new Pos();
		
		sMinX = Math.min(p1.x, p2.x);
		sMaxX = Math.max(p1.x, p2.x);
		sMinY = Math.min(p1.y, p2.y);
		sMaxY = Math.max(p1.y, p2.y);
		
		if(itIsWire == true) //for wire each canvas can have different bounds
			maxi = wCount; //for each wire canvas
		else
			maxi = 1;
		i = 0;
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		while(i < maxi)
		{
			b1.x = absBounds[i][0];
			b2.x = absBounds[i][2];
			b1.y = absBounds[i][1];
			b2.y = absBounds[i][3];
			if(i == 0)
			{
				minX = b1.x;
				minY = b1.y;
				maxX = b2.x;
				maxY = b2.y;
			}
			
			//CHECK ELEMENT CONTAINS A WIRE
			if(sMaxX >= b1.x && sMinX <= b2.x && sMaxY >= b1.y && sMinY <= b2.y)			
			{
			  return true;
			}
			i++;
		}
		//WITHOUT LABELS CHECKING ONLY COVERING MATTERS!
		boolean labelCnt = false; //true, if there is some label accepted to covering together
		for(Sub s: subelements)
		{
			if(s.isLabel() == false) continue;
			boolean useLabel = false;
			//non-generic labels for ohmmeter/voltmeter/ammeter are skipped
			if(getName().equals("Textbox"))
			{
				useLabel = false; //text-box label is not considered
			}
			else if(name.toString().equals("Ohmmeter") && 
				(s.getName().toString().equals("pin-1-ohmmeter-I") || s.getName().toString().equals("pin-1-2-ohmmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Voltmeter") && 
				(s.getName().toString().equals("pin-1-2-voltmeter-Vdiff")))
				useLabel = false;
			else if(name.toString().equals("Ammeter") && 
				(s.getName().toString().equals("pin-1-ammeter-I")))
				useLabel = false;
			else if((s.getShowGraph() != null && s.getShowGraph().toString().equals("yes")) ||
					(s.getShowPlot() != null && s.getShowPlot().toString().equals("yes")) || 
					(s.getShowText() != null && s.getShowText().toString().equals("yes")) || 
					(s.getShowBox() != null && s.getShowBox().toString().equals("yes")))
				useLabel = true;
			if(useLabel == true)
			{
				s.getAbsBounds(b1, b2);
				if(itIsWire == true)
				{
					//if any label collides, then exit immediately
					if(sMaxX >= b1.x && sMinX <= b2.x && sMaxY >= b1.y && sMinY <= b2.y)
						return true;					
				}
				else
				{
					// For a non-wire element the shown labels are merged with the element box into
					// one rectangle. A gap between element and label is therefore treated as
					// occupied.
					if(b1.x < minX) minX = b1.x;
					if(b1.y < minY) minY = b1.y;
					if(b2.x > maxX) maxX = b2.x;
					if(b2.y > maxY) maxY = b2.y;
					labelCnt = true;
				}
			}
		}
		if((itIsWire == false) && (labelCnt == true))
		{
			//check info boxes for element
			if(sMaxX >= minX && sMinX <= maxX && sMaxY >= minY && sMinY <= maxY)
				return true;
		}
		return false;
	}
	
	/**
	 * With isStart the tip is at p2, otherwise at p1. The base is a cross bar of length size
	 * through the other point, perpendicular to the arrow direction chosen by vertical.
	 */
	public void drawArrow(Canvas c, Paint p, float p1X, float p1Y, float p2X, float p2Y, float size, boolean isStart, boolean vertical)
	{
		float tipX, tipY, baseX, baseY, half;
		//the arrow points to p2 at the start, to p1 otherwise
		if(isStart == true) {tipX = p2X; tipY = p2Y; baseX = p1X; baseY = p1Y;}
		else {tipX = p1X; tipY = p1Y; baseX = p2X; baseY = p2Y;}
		if(size > 0.1) //too small arrows are not drawn
		{
			half = size / 2.0F;
			if(vertical == false)
			{
			  c.drawLine(baseX, baseY - half, tipX, tipY, p);
			  c.drawLine(tipX, tipY, baseX, baseY + half, p);
			  c.drawLine(baseX, baseY - half, baseX, baseY + half, p);
			}
			else
			{
			  c.drawLine(baseX - half, baseY, tipX, tipY, p);
			  c.drawLine(tipX, tipY, baseX + half, baseY, p);
			  c.drawLine(baseX - half, baseY, baseX + half, baseY, p);
			}
		}
	}

// Electrical Element(ELEM)
    // Draw a filled triangular arrow head with its base at the first point and its tip at the second point
    public void drawTriangle(final Canvas canvas, final Paint paint, final float startX, final float startY, final float endX, final float endY, final float size, final boolean startFlag, final boolean vertical) {
        float mX1 = startX;
        float mY1 = startY;
        float mX2 = endX;
        float mY2 = endY;
        // A false startFlag swaps the points, so the tip lands on the start point instead of the
        // end point.
        if (startFlag == false) {
            mX1 = endX;
            mY1 = endY;
            mX2 = startX;
            mY2 = startY;
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // A size of 0.1 or less draws nothing. The base spans size across the line: vertically
        // when vertical is false, horizontally when it is true.
        if ((vertical == false) && (size > 0.1)){
            // Triangular arrow
            indicatorPath.moveTo(mX1, mY1-size/2);
            indicatorPath.lineTo(mX2, mY2);
            indicatorPath.lineTo(mX1, mY1+size/2);
            indicatorPath.lineTo(mX1, mY1-size/2);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();
        } else if (size > 0.1) {
            // Triangular arrow
            indicatorPath.moveTo(mX1-size/2, mY1);
            indicatorPath.lineTo(mX2, mY2);
            indicatorPath.lineTo(mX1+size/2, mY1);
            indicatorPath.lineTo(mX1-size/2, mY1);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();
        }

        // The paint always leaves in STROKE style, whatever style it arrived with.
        paint.setStyle(Paint.Style.STROKE);
    }

    // Draw a filled square marker with a white arrow outline inside it
    public void drawSquare(final Canvas canvas, final Paint paint, final float startX, final float startY, final float endX, final float endY, final float size, final boolean startFlag, final boolean vertical) {
        float mX1 = startX;
        float mY1 = startY;
        float mX2 = endX;
        float mY2 = endY;
        if (startFlag == true) {
            mX1 = startX;
            mY1 = startY;
            mX2 = endX;
            mY2 = endY;
        } else {
            mX1 = endX;
            mY1 = endY;
            mX2 = startX;
            mY2 = startY;
        }

        if ((vertical == false) && (size > 0.1)) {
            // Output square
            final int color = paint.getColor();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // In horizontal mode the box runs from mX1 to mX2, is size tall and is centred on mY1.
            // mY2 is used only for the white arrow tip.
            indicatorPath.moveTo(mX1, mY1-size/2);
            indicatorPath.lineTo(mX2, mY1-size/2);
            indicatorPath.lineTo(mX2, mY1+size/2);
            indicatorPath.lineTo(mX1, mY1+size/2);
            indicatorPath.lineTo(mX1, mY1-size/2);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();
            paint.setStyle(Paint.Style.STROKE);

            // Border
            paint.setColor(Color.WHITE);
            canvas.drawLine(mX1, mY1-size/2, mX2, mY2, paint);
            canvas.drawLine(mX2, mY2, mX1, mY1+size/2, paint);
            paint.setColor(color);
        } else if (size > 0.1) {
            // Output square
            final int color = paint.getColor();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            indicatorPath.moveTo(mX1-size/2, mY1);
            indicatorPath.lineTo(mX1-size/2, mY2);
            indicatorPath.lineTo(mX1+size/2, mY2);
            indicatorPath.lineTo(mX1+size/2, mY1);
            indicatorPath.lineTo(mX1-size/2, mY1);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();
            paint.setStyle(Paint.Style.STROKE);

            // Border
            paint.setColor(Color.WHITE);
            canvas.drawLine(mX1-size/2, mY1, mX2, mY2, paint);
            canvas.drawLine(mX2, mY2, mX1 + size/2, mY1, paint);
            paint.setColor(color);
        }
    }

    // Draw a filled square of the global maximum size with a white triangular arrow inside it
    public void drawSquare2(final Canvas canvas, final Paint paint, float startX, float startY, float endX, float endY, final float size, final boolean startFlag, final boolean vertical) {
        float mX1 = startX;
        float mY1 = startY;
        float mX2 = endX;
        float mY2 = endY;

        if (startFlag == true) {
            mX1 = startX;
            mY1 = startY;
            mX2 = endX;
            mY2 = endY;
        } else {
            mX1 = endX;
            mY1 = endY;
            mX2 = startX;
            mY2 = startY;
        }

        if ((vertical == false) && (size > 0.1)){
            // Output square
            final int color = paint.getColor();
            paint.getAlpha();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(color);
            // The box height comes from Glob.maxSize and not from size, so boxes share one height
            // while size only scales the white arrow inside. The box is centred on mY1, and mY2
            // only places the arrow tip.
            indicatorPath.moveTo(mX1, mY1-Glob.maxSize / 2.0f);
            indicatorPath.lineTo(mX2, mY1 - Glob.maxSize / 2.0f);
            indicatorPath.lineTo(mX2, mY1 + Glob.maxSize / 2.0f);
            indicatorPath.lineTo(mX1, mY1 + Glob.maxSize / 2.0f);
            indicatorPath.lineTo(mX1, mY1-Glob.maxSize / 2.0f);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();

            // Triangular arrow
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            indicatorPath.moveTo(mX1, mY1-size/2);
            indicatorPath.lineTo(mX2, mY2);
            indicatorPath.lineTo(mX1, mY1+size/2);
            indicatorPath.lineTo(mX1, mY1-size/2);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();

            // Only the colour is restored here, so the paint is left in FILL style.
            paint.setColor(color);
        } else if (size > 0.1) {
            // Output square
            final int color = paint.getColor();
            paint.getAlpha();

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(color);
            indicatorPath.moveTo(mX1-Glob.maxSize / 2.0f, mY1);
            indicatorPath.lineTo(mX1-Glob.maxSize / 2.0f, mY2);
            indicatorPath.lineTo(mX1 + Glob.maxSize / 2.0f, mY2);
            indicatorPath.lineTo(mX1 + Glob.maxSize / 2.0f, mY1);
            indicatorPath.lineTo(mX1-Glob.maxSize / 2.0f, mY1);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();

            // Triangular arrow
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            indicatorPath.moveTo(mX1 - size / 2, mY1);
            indicatorPath.lineTo(mX2, mY2);
            indicatorPath.lineTo(mX1 + size / 2, mY1);
            indicatorPath.lineTo(mX1 - size / 2, mY1);
            indicatorPath.close();
            canvas.drawPath(indicatorPath, paint);
            indicatorPath.reset();

            paint.setColor(color);
        }
    }

    // Draw an arrow
    public void drawSimpleArrow(final Canvas canvas, final Paint paint, final float startX, final float startY, final float endX, final float endY, final float size, final boolean startFlag, final boolean vertical) {
        float mX1 = startX;
        float mY1 = startY;
        float mX2 = endX;
        float mY2 = endY;

        if (startFlag == true) {
            mX1 = startX;
            mY1 = startY;
            mX2 = endX;
            mY2 = endY;
        } else {
            mX1 = endX;
            mY1 = endY;
            mX2 = startX;
            mY2 = startY;
        }

        if ((vertical == false) && (size > 0.1)){
            // Open arrow head
            canvas.drawLine(mX1, mY1 - size/2, mX2, mY2, paint);
            canvas.drawLine(mX2, mY2, mX1, mY1 + size/2, paint);
        } else if (size > 0.1) {
            // Open arrow head
            canvas.drawLine(mX1-size/2, mY1, mX2, mY2, paint);
            canvas.drawLine(mX2, mY2, mX1+size/2, mY1, paint);
        }
    }

    // Draw an arrow
    public void drawLineArrow(final Canvas canvas, final Paint paint, final float startX, final float startY, final float endX, final float endY, final boolean startFlag) {
        float mX1 = startX;
        float mY1 = startY;
        float mX2 = endX;
        float mY2 = endY;

        // A zero-length line has no direction, so nothing is drawn, not even the shaft.
        if ((startX == endX) && (startY == endY)) {
            return;
        }

        double distance = Math.sqrt((Math.abs(startX - endX)*Math.abs(startX - endX)) + (Math.abs(startY - endY)*Math.abs(startY - endY)));

        // Too short to draw an arrow head
        if (distance < 4) {
            return;
        }
        // The lower bound never applies, since distances under 4 have already returned. The head
        // reaches back along the line by the distance, capped at 30, and spreads by half the
        // distance, kept within 2 to 15. For example, from (0,0) to (30,40) with startFlag true
        // the distance is 50, so length is 30 and wingLength is 15.
        float length = Math.min(Math.max(4.0f, (float)distance), 30.0f);
        float wingLength = (float)Math.sqrt((Math.abs(startX - endX)*Math.abs(startX - endX)) + (Math.abs(startY - endY)*Math.abs(startY - endY))) / 2;
        wingLength = Math.min(Math.max(2.0f, wingLength), 15.0f);

        if (startFlag == true) {
            // Arrow head at the end point
            mX1 = startX;
            mY1 = startY;
            mX2 = endX;
            mY2 = endY;
        } else {
            // Arrow head at the start point
            mX1 = endX;
            mY1 = endY;
            mX2 = startX;
            mY2 = startY;
        }

        // Wing end points depend on the direction of the line
        float angle;
        float x1, y1, x2, y2;

        // A vertical line takes π/2 directly rather than dividing by a zero x difference.
        if (mX2 == mX1) {
            angle = (float)Math.PI / 2.0f;
        } else {
            // The angle is always in 0 to π/2 because of the absolute value, so the four branches
            // below restore the signs for each quadrant. Each wing point lies length back from the
            // tip and wingLength/2 to one side. In the (0,0) to (30,40) example, cos is 0.6 and
            // sin is 0.8, giving wings at (6, 20.5) and (18, 11.5).
            angle = (float)Math.atan(Math.abs((mY2 - mY1) / (mX2 - mX1)));
        }

        if ((mX2 >= mX1) && (mY2 >= mY1)) {
            x1 = (float)(mX2 - length * Math.cos(angle) - (wingLength * Math.sin(angle)) / 2);
            y1 = (float)(mY2 - length * Math.sin(angle) + (wingLength * Math.cos(angle)) / 2);
            x2 = (float)(mX2 - length * Math.cos(angle) + (wingLength * Math.sin(angle)) / 2);
            y2 = (float)(mY2 - length * Math.sin(angle) - (wingLength * Math.cos(angle)) / 2);
        } else if ((mX2 >= mX1) && (mY2 <= mY1)) {
            x1 = (float)(mX2 - length * Math.cos(angle) - wingLength * Math.sin(angle) / 2);
            y1 = (float)(mY2 + length * Math.sin(angle) - wingLength * Math.cos(angle) / 2);
            x2 = (float)(mX2 - length * Math.cos(angle) + wingLength * Math.sin(angle) / 2);
            y2 = (float)(mY2 + length * Math.sin(angle) + wingLength * Math.cos(angle) / 2);
        } else if ((mX2 <= mX1) && (mY2 >= mY1)) {
            x1 = (float)(mX2 + length * Math.cos(angle) - wingLength * Math.sin(angle) / 2);
            y1 = (float)(mY2 - length * Math.sin(angle) - wingLength * Math.cos(angle) / 2);
            x2 = (float)(mX2 + length * Math.cos(angle) + wingLength * Math.sin(angle) / 2);
            y2 = (float)(mY2 - length * Math.sin(angle) + wingLength * Math.cos(angle) / 2);
        } else if ((mX2 <= mX1) && (mY2 <= mY1)) {
            x1 = (float)(mX2 + length * Math.cos(angle) - wingLength * Math.sin(angle) / 2);
            y1 = (float)(mY2 + length * Math.sin(angle) + wingLength * Math.cos(angle) / 2);
            x2 = (float)(mX2 + length * Math.cos(angle) + wingLength * Math.sin(angle) / 2);
            y2 = (float)(mY2 + length * Math.sin(angle) - wingLength * Math.cos(angle) / 2);
        } else {
            x1 = 0.0f; x2 = 0.0f;
            y1 = 0.0f; y2 = 0.0f;
        }

        // Draw lines
        canvas.drawLine(mX1, mY1, mX2, mY2, paint);
        canvas.drawLine(x1, y1, mX2, mY2, paint);
        canvas.drawLine(x2, y2, mX2, mY2, paint);
    }

/**
 * A circuit drawing element whose properties live in its subelements. indicatorPath is reused
 * across draws instead of allocating a new Path each time.
 */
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

/**
 * A circuit element whose state is cached between drawing calls so that simulation results can be
 * shown as visual effects: LED and lamp glow, logic levels, meter readings, relay contacts and the
 * switch button.
 */
    /**
     * All drawing is done in element-local coordinates with the origin at the element's centre.
     * Each element type has its own branch, and only the first name that matches is handled.
     */
    public boolean showEffects(Canvas canvas) {        // shows effects for specified elements; returns true only for elements with showEffects graphics drawing
        // The "Main" sub of the global settings supplies the analysis type and the IEC-symbol
        // choice used below.
        Sub subMain = Glob.settings.getSubOfName("Main");
        if (subMain.getAnalysis() != null) {
            String analysStr = subMain.getAnalysis().toString();
            // In AC analysis only the switched source and the 7-segment display get past this
            // point. All other elements report false.
            if (analysStr.equals("AC") && !getName().equals("Switched source") && !getName().equals("7-segment display")) {
                return false;   // no effects in ac-analysis
            }
        }
        setStartEffects(true);
        boolean redraw = false;
        // The do-while(false) block lets each element branch leave early with break and still
        // reach the flag reset after the loop. A return inside a branch skips that reset, so the
        // new-effects and start-effects flags stay as they were.
        do {
            if (Glob.ledEffects && name.toString().equals("LED diode")) {
                Sub csdot = getSubOfName("pin-1-D-I");      // subcircuit current dot
                // A restart only clears the cached current and the dot's value and draws nothing.
                // The flag is consumed, so the next call reads fresh values.
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    restartEffects = false;
                    break;
                }
                if (csdot == null) {
                    break;
                }
                // Values are read only when the new-effects flag is set. On other calls the cached
                // outputNumber and outputString from an earlier call are redrawn, which keeps the
                // glow or reading on screen between updates.
                if (getNewEffects()) {
                    if (Glob.automaticLighting) {
                        outputNumber = 0f;
                        if (Glob.pdataOut != null) {
                            if (Glob.pdataOut.varNames != null) {
                                if (Glob.pdataOut.varCount > 0) {
                                    final int varCount = Glob.pdataOut.varCount;
                                    // The LED current is the branch variable named after the Vdc
                                    // number of the dot's pin. getPin1Number() is 1-based, hence
                                    // the - 1.
                                    final String vpName = String.format(Locale.ROOT, "vpterm9%d#branch", csdot.getElem().getPinArray()[csdot.getPin1Number() - 1].getVdcNr());
                                    for (int q = 0; q < varCount; q++) {
                                        if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                            continue;
                                        }
                                        // Only the last sample of the matching vector is used,
                                        // which is the most recent simulated value.
                                        outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // A dot counts as active only when its plot colour number is between 1 and
                        // 19. Outside that range the LED is treated as carrying no current.
                        if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                            outputNumber = csdot.getOutValue();
                        } else {
                            outputNumber = 0f;
                        }
                    }
                    setNewEffects(false);
                }
                // Zero current draws nothing. This also covers the case where no matching variable
                // was found, because outputNumber was reset to 0 before the search.
                if (outputNumber == 0f) {
                    break;
                }

                float cx = 0f;
                float cy = 0f;
                float circle_r = 120f;
                int color;
                Sub cscp = getSubOfName("Picture");     // custom symbol color
                if (Glob.automaticLighting) {       // automatic
                    if (cscp != null && cscp.getValue() != null) {
                        // In automatic mode the colour comes from the "Picture" value when it is
                        // not "Default" and parses as a colour. Otherwise it is red.
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                } else {
                    if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                        // In manual mode the plotted dot's label colour is the base colour, and a
                        // valid "Picture" colour overrides it.
                        color = csdot.getLabelColorNumber();
                        if (cscp != null && cscp.getValue() != null) {
                            if (!cscp.getValue().toString().equals("Default")) {
                                if (Glob.isColor(cscp.getValue().toString())) {
                                    color = Color.parseColor(cscp.getValue().toString());
                                }
                            }
                        }
                    } else {
                        color = Color.RED;
                    }
                }
                float color_alpha = Color.alpha(color);
                boolean draw = false;
                // ledMaxCurrent is clamped to the range 1e-17 to 1e17 before it is used as a
                // divisor, so the alpha scaling below never divides by zero. The clamped value is
                // written back into the global.
                Glob.ledMaxCurrent = Math.max(Glob.ledMaxCurrent, 1e-17f);
                Glob.ledMaxCurrent = Math.min(Glob.ledMaxCurrent, 1e17f);
                if (Math.abs(outputNumber) > 0f && Math.abs(outputNumber) <= Glob.ledMaxCurrent) {
                    draw = true;
                    // Alpha grows linearly with current up to the maximum. For example, alpha 255
                    // with 10 mA against a 20 mA maximum gives 127.5, which is floored to 127.
                    color_alpha = color_alpha * Math.abs(outputNumber) / Glob.ledMaxCurrent;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent &&
                        (Glob.ledDisableBreak || Math.abs(outputNumber) <= Glob.ledMaxCurrent * 2.5)) {
                    // From the maximum up to 2.5 times the maximum, or at any level above the
                    // maximum when ledDisableBreak is set, the full colour alpha is kept at radius
                    // 120.
                    draw = true;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent * 2.5) {
                    // Past 2.5 times the maximum, and only when ledDisableBreak is off, a small
                    // 30-unit circle is drawn at alpha 250.
                    draw = true;
                    circle_r = 30f;
                    color_alpha = 250f;
                }
                if (draw) {
                    int c = Color.argb((int) Math.floor(color_alpha), Color.red(color), Color.green(color), Color.blue(color));
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(c);
                    paintEffects.setStrokeWidth(2f);
                    // The colour stays solid out to 40 % of the radius and then fades to fully
                    // transparent (colour 0) at the rim. The circle is drawn with the same radius,
                    // so the MIRROR tile mode never shows.
                    final float[] positions = {0f, 0.4f, 1f};
                    final int[] colors = {c, c, 0};
                    paintEffects.setShader(new RadialGradient(cx, cy, circle_r, colors, positions, Shader.TileMode.MIRROR));
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                }
            } else if (Glob.ledEffects && name.toString().equals("Custom 2-pin 3")) {
                Sub cs1 = getSubOfType("symbol");   // custom symbol
                if (cs1 == null) {
                    return false;
                }
                // Only the small LED custom symbol gets the glow. Any other symbol, or none,
                // returns false straight away.
                String cssc = cs1.getValue().toString();        // custom symbol name
                if (cssc != null) {
                    if (!cssc.equals("LED-small-sym")) {
                        return false;
                    }
                } else {
                    return false;
                }
                Sub csdot = getSubOfName("pin-1-custom23-I");   // subcircuit current dot
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    restartEffects = false;
                    break;
                }
                if (csdot == null) {
                    break;
                }
                if (getNewEffects()) {
                    if (Glob.automaticLighting) {
                        outputNumber = 0f;
                        if (Glob.pdataOut != null) {
                            final int varCount = Glob.pdataOut.varCount;
                            final String vpName = String.format(Locale.ROOT, "vpterm9%d#branch", csdot.getElem().getPinArray()[csdot.getPin1Number() - 1].getVdcNr());
                            for (int q = 0; q < varCount; q++) {
                                if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                    continue;
                                }
                                outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                break;
                            }
                        }
                    } else {
                        if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                            outputNumber = csdot.getOutValue();
                        } else {
                            outputNumber = 0f;
                        }
                    }
                    setNewEffects(false);
                }
                if (outputNumber == 0f) {
                    break;
                }

                float cx = 0f;
                float cy = 0f;
                float circle_r = 120f;
                int color;
                // This custom symbol takes its colour from the "Color" entry rather than
                // "Picture".
                Sub cscp = getSubOfName("Color");       // custom symbol color
                if (Glob.automaticLighting) {       // automatic
                    if (cscp != null && cscp.getValue() != null) {
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                } else {
                    if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                        color = csdot.getLabelColorNumber();
                        if (cscp != null && cscp.getValue() != null) {
                            if (!cscp.getValue().toString().equals("Default")) {
                                if (Glob.isColor(cscp.getValue().toString())) {
                                    color = Color.parseColor(cscp.getValue().toString());
                                }
                            }
                        }
                    } else {
                        color = Color.RED;
                    }
                }
                float color_alpha = Color.alpha(color);
                boolean draw = false;
                Glob.ledMaxCurrent = Math.max(Glob.ledMaxCurrent, 1e-17f);
                Glob.ledMaxCurrent = Math.min(Glob.ledMaxCurrent, 1e17f);
                if (Math.abs(outputNumber) > 0f && Math.abs(outputNumber) <= Glob.ledMaxCurrent) {
                    draw = true;
                    color_alpha = color_alpha * Math.abs(outputNumber) / Glob.ledMaxCurrent;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent &&
                        (Glob.ledDisableBreak || Math.abs(outputNumber) <= Glob.ledMaxCurrent * 2.5)) {
                    draw = true;
                } else if (Math.abs(outputNumber) >= Glob.ledMaxCurrent * 2.5) {
                    draw = true;
                    circle_r = 30f;
                    color_alpha = 250f;
                }
                if (draw) {
                    int c = Color.argb((int) Math.floor(color_alpha), Color.red(color), Color.green(color), Color.blue(color));
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(c);
                    paintEffects.setStrokeWidth(2f);
                    final float[] positions = {0f, 0.4f, 1f};
                    final int[] colors = {c, c, 0};
                    paintEffects.setShader(new RadialGradient(cx, cy, circle_r, colors, positions, Shader.TileMode.MIRROR));
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                }
            } else if (Glob.lampEffects && name.toString().equals("Lamp")) {
                Sub csdot = getSubOfName("pin-1-V-I");      // subcircuit current dot
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    restartEffects = false;
                    break;
                }
                if (csdot == null) {
                    break;
                }
                if (getNewEffects()) {
                    if (Glob.automaticLighting) {
                        outputNumber = 0f;
                        if (Glob.pdataOut != null) {
                            final int varCount = Glob.pdataOut.varCount;
                            final String vpName = String.format(Locale.ROOT, "vpterm9%d#branch", csdot.getElem().getPinArray()[csdot.getPin1Number() - 1].getVdcNr());
                            for (int q = 0; q < varCount; q++) {
                                if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                    continue;
                                }
                                outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                break;
                            }
                        }
                    } else {
                        if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                            outputNumber = csdot.getOutValue();
                        } else {
                            outputNumber = 0f;
                        }
                    }
                    setNewEffects(false);
                }
                if (outputNumber == 0f) {
                    break;
                }

                // The rated voltage and resistance are read from the element the dot belongs to.
                // Both need a value and a unit, or no effect is drawn.
                Sub cscp = csdot.getElem().getSubOfName("Voltage");   // calculating current from the voltage and resistance
                if (cscp != null) {
                    if (cscp.getValue() == null || cscp.getUnit() == null) {
                        return false;
                    }
                } else {
                    return false;
                }
                // Scales the entered number by its unit order. Order 5 gives 10^0, so the value is
                // used unchanged, and each step up or down is a factor of 1000. For example, order
                // 4 with "12" gives 0.012.
                double Value = Math.pow(10, Glob.getUnitOrderFromUnit(cscp.getUnit().toString()) * 3 - 15) * Glob.atof(cscp.getValue().toString());

                cscp = csdot.getElem().getSubOfName("Resistance");
                if (cscp != null) {
                    if (cscp.getValue() == null || cscp.getUnit() == null) {
                        return false;
                    }
                } else {
                    return false;
                }
                double Rlarge = Math.pow(10, Glob.getUnitOrderFromUnit(cscp.getUnit().toString()) * 3 - 15) * Glob.atof(cscp.getValue().toString());

                // A zero voltage or resistance gives no usable rated current, so nothing is drawn
                // and the method returns false.
                if (Value == 0 || Rlarge == 0) {
                    return false;
                }

                // This is the measured current as a fraction of the rated current V/R. For
                // example, 12 V and 24 Ω give a rated 0.5 A, so a measured 0.25 A gives 0.5 and
                // the glow is drawn at half its alpha.
                double current = outputNumber / (Value/Rlarge);

                int color;                              // simulating brightness with alpha color channel
                cscp = getSubOfName("Picture");   // custom symbol color
                if (Glob.automaticLighting) {
                    if (cscp != null) {
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                } else {
                    if (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19) {
                        color = csdot.getLabelColorNumber();
                        if (cscp != null) {
                            if (!cscp.getValue().toString().equals("Default")) {
                                if (Glob.isColor(cscp.getValue().toString())) {
                                    color = Color.parseColor(cscp.getValue().toString());
                                }
                            }
                        }
                    } else {
                        color = Color.RED;
                    }
                }
                float color_alpha = Color.alpha(color);
                boolean draw = false;
                // Below a fraction of 1 the alpha is scaled by that fraction. At 0.999 and above
                // the full colour alpha is used, and a negative current is treated by its
                // magnitude.
                if (Math.abs(current) > 0 && Math.abs(current) < 1) {
                    draw = true;
                    color_alpha = color_alpha * Math.abs((float) current);
                } else if (Math.abs(current) > 0.999) {
                    draw = true;
                }
                if (draw) {         // draw an effect
                    int c = Color.argb((int) Math.floor(color_alpha), Color.red(color), Color.green(color), Color.blue(color));
                    float cx = 0f;
                    float cy = 0f;
                    float circle_r = 180f;

                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(c);
                    paintEffects.setStrokeWidth(2f);
                    // The lamp glow is larger than the LED's (radius 180) and stays solid out to
                    // 52 % of the radius before fading.
                    final float[] positions = {0f, 0.52f, 1f};
                    final int[] colors = {c, c, 0};
                    paintEffects.setShader(new RadialGradient(cx, cy, circle_r, colors, positions, Shader.TileMode.MIRROR));
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                }
            } else if (getName().equals("7-segment display")) {
                // The display is also skipped in AC analysis, so returning here leaves the flags
                // as they are.
                if (subMain.getAnalysis() != null) {
                    if (subMain.getAnalysis().toString().equals("AC")) {
                        return false;
                    }
                }
                Sub csdot1 = getSubOfName("pin-1-display-V");      // subcircuit voltage dot
                Sub csdot2 = getSubOfName("pin-2-display-V");
                Sub csdot3 = getSubOfName("pin-3-display-V");
                Sub csdot4 = getSubOfName("pin-4-display-V");
                Sub csdot5 = getSubOfName("pin-5-display-V");
                Sub csdot6 = getSubOfName("pin-6-display-V");
                Sub csdot7 = getSubOfName("pin-7-display-V");
                if (restartEffects) {
                    if (outputArray != null) {
                        if (outputArray.length == 7) {
                            for (int j = 0; j < 7; j++) {
                                outputArray[j] = 0f;
                            }
                        }
                    }
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                // All seven segment dots must exist. If any one of them is not plotted (colour
                // number outside 1 to 19), nothing is drawn and redraw stays false.
                if (csdot1 != null && csdot2 != null && csdot3 != null && csdot4 != null && csdot5 != null && csdot6 != null && csdot7 != null) {
                    if ((csdot1.getPlotColorNumber() < 1 || csdot1.getPlotColorNumber() > 19) || (csdot2.getPlotColorNumber() < 1 || csdot2.getPlotColorNumber() > 19) || (csdot3.getPlotColorNumber() < 1 || csdot3.getPlotColorNumber() > 19) || (csdot4.getPlotColorNumber() < 1 || csdot4.getPlotColorNumber() > 19) || (csdot5.getPlotColorNumber() < 1 || csdot5.getPlotColorNumber() > 19) || (csdot6.getPlotColorNumber() < 1 || csdot6.getPlotColorNumber() > 19) || (csdot7.getPlotColorNumber() < 1 || csdot7.getPlotColorNumber() > 19)) {
                        redraw = false;
                        break;
                    }
                    if (getNewEffects()) {
                        if (outputArray != null) {
                            if (outputArray.length == 7) {
                                outputArray[0] = csdot1.getOutValue();
                                outputArray[1] = csdot2.getOutValue();
                                outputArray[2] = csdot3.getOutValue();
                                outputArray[3] = csdot4.getOutValue();
                                outputArray[4] = csdot5.getOutValue();
                                outputArray[5] = csdot6.getOutValue();
                                outputArray[6] = csdot7.getOutValue();
                                // "0" only marks that a fresh set of voltages was stored. The
                                // segment states themselves come from outputArray.
                                outputString = "0";
                            }
                        }
                        setNewEffects(false);
                    }
                    // After a restart outputString is empty, so no segment is lit until the next
                    // update.
                    if (outputString == null || outputString.equals("")) {
                        break;
                    }
                    if (outputArray == null) {
                        break;
                    }
                    if (outputArray.length != 7) {
                        break;
                    }

                    float outputSD0 = outputArray[0];
                    float outputSD1 = outputArray[1];
                    float outputSD2 = outputArray[2];
                    float outputSD3 = outputArray[3];
                    float outputSD4 = outputArray[4];
                    float outputSD5 = outputArray[5];
                    float outputSD6 = outputArray[6];

                    int color;                                              // segment color
                    Sub cscp = getSubOfName("Picture");   // custom symbol color
                    if (cscp != null) {
                        if (!cscp.getValue().toString().equals("Default")) {
                            if (Glob.isColor(cscp.getValue().toString())) {
                                color = Color.parseColor(cscp.getValue().toString());
                            } else {
                                color = Color.RED;
                            }
                        } else {
                            color = Color.RED;
                        }
                    } else {
                        color = Color.RED;
                    }
                    paintEffects.setStrokeWidth(1f);
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.BUTT);
                    paintEffects.setColor(color);

                    // A segment lights when its pin voltage exceeds 2.5 V. Pins 1 to 7 map to
                    // segments A to G in order, and each bar gets a pointed triangle cap at both
                    // ends.
                    if (outputSD0 > 2.5f) {                         // A
                        canvas.drawRect(-70f, -220f, 70f, -180f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -90f, -200f, -70f, -220f, -70f, -180f);
                        drawTriangle(canvas, paintEffects, color, 90f, -200f, 70f, -220f, 70f, -180f);
                    }
                    if (outputSD1 > 2.5f) {                         // B
                        canvas.drawRect(70f, -170f, 110f, -30f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, 70f, -170f, 90f, -190f, 110f, -170f);
                        drawTriangle(canvas, paintEffects, color, 70f, -30f, 90f, -10f, 110f, -30f);
                    }
                    if (outputSD2 > 2.5f) {                         // C
                        canvas.drawRect(70f, 30f, 110f, 170f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, 70f, 30f, 90f, 10f, 110f, 30f);
                        drawTriangle(canvas, paintEffects, color, 70f, 170f, 90f, 190f, 110f, 170f);
                    }
                    if (outputSD3 > 2.5f) {                         // D
                        canvas.drawRect(-70f, 180f, 70f, 220f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -70f, 180f, -90f, 200f, -70f, 220f);
                        drawTriangle(canvas, paintEffects, color, 70f, 180f, 90f, 200f, 70f, 220f);
                    }
                    if (outputSD4 > 2.5f) {                         // E
                        canvas.drawRect(-110f, 30f, -70f, 170f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -110f, 30f, -90f, 10f, -70f, 30f);
                        drawTriangle(canvas, paintEffects, color, -110f, 170f, -90f, 190f, -70f, 170f);
                    }
                    if (outputSD5 > 2.5f) {                         // F
                        canvas.drawRect(-110f, -170f, -70f, -30f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -110f, -170f, -90f, -190f, -70f, -170f);
                        drawTriangle(canvas, paintEffects, color, -110f, -30f, -90f, -10f, -70f, -30f);
                    }
                    if (outputSD6 > 2.5f) {                         // G
                        canvas.drawRect(-70f, -20f, 70f, 20f, paintEffects);
                        drawTriangle(canvas, paintEffects, color, -70f, -20f, -90f, 0f, -70f, 20f);
                        drawTriangle(canvas, paintEffects, color, 70f, -20f, 90f, 0f, 70f, 20f);
                    }
                }
            } else if (Glob.logicEffects && (getName().equals("NOT gate") ||
                    getName().equals("AND gate") || getName().equals("NAND gate") ||
                    getName().equals("OR gate") || getName().equals("NOR gate") ||
                    getName().equals("XOR gate") || getName().equals("XNOR gate") ||
                    getName().equals("SR latch") || getName().equals("D flip-flop") || getName().equals("T flip-flop") ||
                    getName().equals("JK flip-flop"))) {
                Sub csdot = null;                      // pin subcircuit voltage dot
                boolean sobject = false;
                if (getName().equals("NOT gate")) {
                    csdot = getSubOfName("pin-2-NOT-V");
                    sobject = true;
                } else if (getName().equals("AND gate") || getName().equals("NAND gate") ||
                        getName().equals("OR gate") || getName().equals("NOR gate") ||
                        getName().equals("XOR gate") || getName().equals("XNOR gate")) {
                    csdot = getSubOfName("pin-3-AND-V");
                    sobject = true;
                } else if (getName().equals("SR latch") || getName().equals("D flip-flop") || getName().equals("T flip-flop") ||
                        getName().equals("JK flip-flop")) {
                    csdot = getSubOfName("pin-3-SR-V");
                }
                Sub csdot1 = getSubOfName("Threshold voltage");      // threshold voltage
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                    }
                    outputNumber = 0f;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                if (csdot1 == null) {
                    break;
                }
                if (csdot1.getValue() == null) {
                    break;
                }
                if (subMain == null) {
                    break;
                }
                if (subMain.getIecSymbols() == null) {
                    break;
                }
                if (getNewEffects()) {
                    if (Glob.automaticICEffects) {
                        // pn is a 0-based index into the pin array: 2 selects the third pin for
                        // two-input gates, latches and flip-flops, and 1 selects the second pin of
                        // the NOT gate. These match the pin-3 and pin-2 dot names above.
                        int pn = 2;
                        if (getName().equals("NOT gate")) {
                            pn = 1;
                        }
                        boolean discord = true;
                        // The pin index is checked against the pin count before it is used, and
                        // without output data the old value is kept.
                        if (pn < getPinCount() && Glob.pdataOut != null) {
                            final int varCount = Glob.pdataOut.varCount;
                            final String vpName = String.format(Locale.ROOT, "V(%d)", getPinArray()[pn].getNodeNr());
                            for (int q = 0; q < varCount; q++) {
                                if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                    continue;
                                }
                                discord = false;
                                outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                                break;
                            }
                        }
                        // discord stays true when no variable matches. outputString then keeps its
                        // previous value, so a reading that was never found stays undrawn.
                        if (!discord) {
                            outputString = "0";
                        }
                    } else {
                        if (csdot != null && (csdot.getPlotColorNumber() >= 1 && csdot.getPlotColorNumber() <= 19)) {
                            outputNumber = csdot.getOutValue();
                            outputString = "0";
                        } else {
                            outputNumber = 0f;
                            outputString = "";
                        }
                    }
                    setNewEffects(false);
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                // The threshold is read from the element's own "Threshold voltage" value, while
                // the custom logic branches below use the global Glob.thresholdVoltage.
                float val = (float) Glob.atod(csdot1.getValue().toString());
                float cx = 0f;
                float cy = 0f;
                float circle_r = 50f;
                float circle_d_factor = 1.5f;
                float circle_ay = 27f;
                if (getName().equals("NOT gate")) {
                    cx = -40f;
                } else if (getName().equals("OR gate") || getName().equals("NOR gate") ||
                        getName().equals("XOR gate") || getName().equals("XNOR gate")) {
                    cx = 20f;
                }
                // With IEC symbols on, gates (sobject) get their whole body filled in the high or
                // low colour and no H/L circle. Latches and flip-flops always fall through to the
                // circle.
                if (subMain.getIecSymbols() != null) {
                    if (subMain.getIecSymbols().toString().equals("yes")) {
                        if (sobject) {
                            paintEffects.setStyle(Paint.Style.FILL);
                            // A value exactly equal to the threshold counts as low.
                            if (outputNumber > val) {
                                paintEffects.setColor(Glob.logicalHighColor);
                            } else {
                                paintEffects.setColor(Glob.logicalLowColor);
                            }
                            canvas.drawRect(-130f, -170f, 130f, 170f, paintEffects);
                            break;
                        }
                    }
                }
                if (outputNumber > val) {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalHighColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    // The text size is 1.5 times the radius, and the baseline is shifted down by
                    // circle_ay to centre the glyph. For radius 50 this is size 75 and offset 27.
                    canvas.drawText(Glob.logicalNumbers ? "1" : "H", cx, cy + circle_ay, paintEffects);
                } else {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalLowColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "0" : "L", cx, cy + circle_ay, paintEffects);
                }
            } else if (Glob.customLogicEffects && (getName().equals("Custom 2-pin") ||
                    getName().equals("Custom 2-pin 2") || getName().equals("Custom 3-pin") ||
                    getName().equals("Custom 4-pin 3") || getName().equals("Custom 5-pin 2"))) {
                boolean draw = false;
                int pinNumber = 1;
                float cx = 0f;
                float cy = 0f;
                float circle_r = 50f;
                float circle_d_factor = 1.5f;
                float circle_ay = 27f;
                String cssc = null;         // custom symbol
                Sub cs1 = getSubOfType("symbol");
                if (cs1 != null) {
                    if (cs1.getValue() != null) {
                        cssc = cs1.getValue().toString();
                    }
                }
                if (getName().equals("Custom 2-pin 2") && cs1 != null && cssc != null &&
                        (cssc.equals("Buffer-2-sym") || cssc.equals("Inverter-2-sym") ||
                                cssc.equals("Schmitt-trigger-2-sym") || cssc.equals("Schmitt-trigger-inv-2-sym"))) {
                    draw = true;
                    pinNumber = 2;
                    cx = -40f;
                } else if (getName().equals("Custom 2-pin") && cs1 != null && cssc != null && (cssc.equals("Buffer-sym") || cssc.equals("Inverter-sym") || cssc.equals("Schmitt-trigger-sym") || cssc.equals("Schmitt-trigger-inv-sym"))) {
                    draw = true;
                    pinNumber = 2;
                    cx = -20f;
                    circle_r = 25f;
                    circle_ay = 13f;
                } else if (getName().equals("Custom 3-pin") && cs1 != null && cssc != null && (cssc.equals("AND-sym") || cssc.equals("NAND-sym"))) {
                    draw = true;
                    pinNumber = 3;
                } else if (getName().equals("Custom 3-pin") && cs1 != null && cssc != null && (cssc.equals("OR-sym") || cssc.equals("NOR-sym") || cssc.equals("XOR-sym") || cssc.equals("XNOR-sym"))) {
                    draw = true;
                    pinNumber = 3;
                    cx = 20f;
                } else if (getName().equals("Custom 4-pin 3") && cs1 != null && cssc != null && (cssc.equals("AND-3-sym") || cssc.equals("NAND-3-sym")) || getName().equals("Custom 4-pin 3") && cs1 != null && cssc != null && (cssc.equals("OR-3-sym") || cssc.equals("NOR-3-sym") || cssc.equals("XOR-3-sym") || cssc.equals("XNOR-3-sym"))) {
                    draw = true;
                    pinNumber = 4;
                } else if (getName().equals("Custom 5-pin 2") && cs1 != null && cssc != null && (cssc.equals("AND-4-sym") || cssc.equals("NAND-4-sym")) || getName().equals("Custom 5-pin 2") && cs1 != null && cssc != null && (cssc.equals("OR-4-sym") || cssc.equals("NOR-4-sym") || cssc.equals("XOR-4-sym") || cssc.equals("XNOR-4-sym"))) {
                    draw = true;
                    pinNumber = 5;
                }
                if (restartEffects) {
                    outputNumber = 0f;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                if (!draw) {
                    break;
                }
                if (Glob.pdataOut == null) {
                    break;
                }

                float val = Glob.thresholdVoltage;
                if (getNewEffects()) {
                    final int varCount = Glob.pdataOut.varCount;
                    boolean discord = true;
                    // pinNumber is 1-based, so it is reduced by one for the array and must stay
                    // below the pin count.
                    if (pinNumber - 1 < getPinCount()) {
                        final String vpName = String.format(Locale.ROOT, "V(%d)", getPinArray()[pinNumber - 1].getNodeNr());
                        for (int q = 0; q < varCount; q++) {
                            if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                continue;
                            }
                            discord = false;
                            outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                            break;
                        }
                    }
                    if (!discord) {
                        outputString = "0";
                    }
                    setNewEffects(false);
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                if (outputNumber > val) {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalHighColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "1" : "H", cx, cy + circle_ay, paintEffects);
                } else {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalLowColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * circle_d_factor);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "0" : "L", cx, cy + circle_ay, paintEffects);
                }
            } else if (getName().equals("Custom element")) {
                String checkStr = getCustomParameterByType("logicEffects", "coordinates");
                if (checkStr == null) {
                    break;
                }
                float cx = 0f;
                float cy = 0f;
                boolean draw = false;
                // The coordinates must match exactly "(x y)" with optional minus signs, for
                // example "(-40 20)". Any other text leaves draw false.
                Matcher matcher = Pattern.compile("[(](-?\\d+) (-?\\d+)[)]").matcher(checkStr);
                if (matcher.matches()) {
                    cx = Glob.atoi(matcher.group(1));
                    cy = Glob.atoi(matcher.group(2));
                    draw = true;
                }

                int pin = Glob.atoi(getCustomParameterByType("logicEffects", "pin"));
                // The pin must be between 1 and 99, and anything else disables drawing. An
                // unparsable value falls outside this range only if Glob.atoi returns something
                // other than 1 to 99.
                if (pin >= 1 && pin <= 99) {
                } else {
                    draw = false;
                }

                float circle_r = Glob.atof(getCustomParameterByType("logicEffects", "size"));
                // The circle radius must lie between 5 and 200 units.
                if (circle_r >= 5f && circle_r <= 200f) {
                } else {
                    draw = false;
                }
                if (restartEffects) {
                    outputNumber = 0f;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                if (!draw) {
                    break;
                }
                if (Glob.pdataOut == null) {
                    break;
                }

                float val = Glob.thresholdVoltage;
                if (getNewEffects()) {
                    final int varCount = Glob.pdataOut.varCount;
                    boolean discord = true;
                    int q;
                    // The 1-based pin is also checked against the actual pin count before it is
                    // used as an index.
                    if (pin - 1 < getPinCount()) {
                        final String vpName = String.format(Locale.ROOT, "V(%d)", getPinArray()[pin - 1].getNodeNr());
                        for (q = 0; q < varCount; q++) {
                            if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                continue;
                            }
                            discord = false;
                            outputNumber = Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1];
                            break;
                        }
                    }
                    if (!discord) {
                        outputString = "0";
                    }
                    setNewEffects(false);
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                if (outputNumber > val) {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalHighColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * 1.5f);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    // The text baseline offset scales with the radius. A radius of 50 gives 27,
                    // the same as the fixed gate offset.
                    canvas.drawText(Glob.logicalNumbers ? "1" : "H", cx, cy + (circle_r * 0.54f), paintEffects);
                } else {
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setColor(Glob.logicalLowColor);
                    canvas.drawCircle(cx, cy, circle_r, paintEffects);
                    paintEffects.setStyle(Paint.Style.FILL);
                    paintEffects.setTextAlign(Paint.Align.CENTER);
                    paintEffects.setTextSize(circle_r * 1.5f);
                    paintEffects.setAntiAlias(true);
                    paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                    paintEffects.setColor(Glob.logicEffectsTextColor);
                    canvas.drawText(Glob.logicalNumbers ? "0" : "L", cx, cy + (circle_r * 0.54f), paintEffects);
                }
            } else if (getName().equals("Ohmmeter")) {
                Sub csdotA = getSubOfName("pin-1-ohmmeter-I");      // subcircuit current dot for measuring current
                Sub csdotV = getSubOfName("pin-1-2-ohmmeter-Vdiff");// subcircuit voltage dot for measuring voltage between pins 1 and 2
                if (restartEffects) {
                    // The dots are zeroed only when both exist, but the display text is cleared in
                    // either case.
                    if (csdotA != null && csdotV != null) {
                        csdotA.setOutValue(0f);
                        csdotV.setOutValue(0f);
                    }
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.parseColor("#ff0f6f8f"));   // background

                // The meter body is a 240 by 120 rectangle centred on the element origin.
                float x1 = -120f;   // top left
                float y1 = -60f;

                float x2 = -x1;     // bottom right
                float y2 = -y1;
                canvas.save();

                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.BLACK);     // display

                // The black display strip is 240 by 50, centred in the body.
                x1 = -120f;
                y1 = -25f;

                x2 = -x1;
                y2 = -y1;
                canvas.save();
                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setTextAlign(Paint.Align.CENTER);
                paintEffects.setTextSize(45f);
                paintEffects.setAntiAlias(true);
                paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                int color;
                Sub cscp = getSubOfName("Picture");   // custom symbol color
                if (cscp != null) {
                    if (!cscp.getValue().toString().equals("Default")) {
                        if (Glob.isColor(cscp.getValue().toString())) {
                            color = Color.parseColor(cscp.getValue().toString());
                        } else {
                            color = Color.GREEN;
                        }
                    } else {
                        color = Color.GREEN;
                    }
                } else {
                    color = Color.GREEN;
                }
                paintEffects.setColor(color);

                if (getNewEffects()) {
                    // Without both dots, or if either is not plotted, the display reads "Error".
                    if (csdotA == null || csdotV == null || (csdotA.getPlotColorNumber() < 1 || csdotA.getPlotColorNumber() > 19) || (csdotV.getPlotColorNumber() < 1 || csdotV.getPlotColorNumber() > 19)) {
                        outputString = "Error";
                        setNewEffects(false);
                    } else {
                        cscp = getSubOfName("Precision");
                        int precision;
                        // Precision must be between 2 and 4, and anything else falls back to 3.
                        if (cscp != null && (precision = Glob.atoi(cscp.getValue().toString())) >= 2 && precision <= 4) {
                            ;
                        } else {
                            precision = 3;
                        }

                        // Only a precision of 2 sets op0zeros for the number formatting.
                        boolean op0zeros = false;
                        if (precision == 2) {
                            op0zeros = true;
                        }

                        float val = csdotV.getOutValue();
                        float cur = csdotA.getOutValue();

                        // A zero current would make the division infinite, so the fixed text "I =
                        // 0" is shown instead.
                        if (cur == 0) {
                            outputString = "I = 0";
                        } else {
                            // The resistance is shown as -V/I. For example, 5 V with -0.01 A
                            // displays 500 Ω.
                            outputString = Glob.getNiceNumber(new int[2], -val / cur, precision, op0zeros, true, true) + "\u03A9";
                        }
                        setNewEffects(false);
                    }
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                canvas.save();
                // Text is mirrored back when the element is flipped and turned back when it is
                // rotated by 180, so the reading stays readable. With both set, both scales apply.
                if (flip) {
                    canvas.scale(-1f, 1f);
                }
                if (rotation == 180) {
                    canvas.scale(-1f, -1f);
                }
                // The baseline at y 16 roughly centres the 45-unit bold text inside the 50-unit
                // black display strip.
                canvas.drawText(outputString, 0f, 16f, paintEffects);
                canvas.restore();
            } else if (getName().equals("Voltmeter")) {
                if (subMain.getAnalysis() != null) {
                    // Meters show nothing in DC analysis, and the method returns false before any
                    // of the display is drawn.
                    if (subMain.getAnalysis().toString().equals("DC")) {
                        return false;
                    }
                }
                Sub csdot = getSubOfName("pin-1-2-voltmeter-Vdiff");// subcircuit voltage dot for measuring voltage between pins 1 and 2
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                        csdot.setOutTime(0f);
                    }
                    // A restart drops the averaging buffer and zeros the dot's value and time, so
                    // averaging starts over from the next reading.
                    outputValues = null;
                    outputValuesCounter = 0;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.parseColor("#ff0f6f8f"));   // background

                float x1 = -120f;   // top left
                float y1 = -60f;

                float x2 = -x1;     // bottom right
                float y2 = -y1;
                canvas.save();

                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.BLACK);     // display

                x1 = -120f;
                y1 = -25f;

                x2 = -x1;
                y2 = -y1;
                canvas.save();
                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                Sub cscp = getSubOfName("Indicator");
                if (cscp != null) {
                    if (cscp.getValue().toString().equals("On")) {
                        paintEffects.setStyle(Paint.Style.FILL);
                        paintEffects.setTextAlign(Paint.Align.CENTER);
                        paintEffects.setTextSize(28f);
                        paintEffects.setAntiAlias(true);
                        paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                        paintEffects.setColor(Color.GREEN);

                        canvas.save();
                        if (flip) {
                            canvas.scale(-1f, 1f);
                        }
                        if (rotation == 180) {
                            canvas.scale(-1f, -1f);
                        }
                        String slmode = "";
                        cscp = getSubOfName("Mode");         // rms, mean, max, min, instantaneous
                        if (cscp != null) {
                            slmode = cscp.getValue().toString();
                        }
                        if (slmode != null) {
                            if (slmode.equals("Instantaneous")) {
                                // The long mode name is shortened so the label fits left of centre
                                // under the display.
                                slmode = "Ins";
                            }
                        }
                        // The mode label sits at (-75, 52), below the display strip in the lower
                        // part of the body.
                        canvas.drawText(slmode, -75f, 52f, paintEffects);
                        canvas.restore();
                    }
                }

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setTextAlign(Paint.Align.CENTER);
                paintEffects.setTextSize(45f);
                paintEffects.setAntiAlias(true);
                paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                int color;
                cscp = getSubOfName("Picture");   // custom symbol color
                if (cscp != null) {
                    if (!cscp.getValue().toString().equals("Default")) {
                        if (Glob.isColor(cscp.getValue().toString())) {
                            color = Color.parseColor(cscp.getValue().toString());
                        } else {
                            color = Color.GREEN;
                        }
                    } else {
                        color = Color.GREEN;
                    }
                } else {
                    color = Color.GREEN;
                }
                paintEffects.setColor(color);

                if (getNewEffects()) {
                    // The meter needs its dot plotted and both the circuit and the output data
                    // present. Otherwise the display reads "Error".
                    if (csdot == null || (csdot.getPlotColorNumber() < 1 || csdot.getPlotColorNumber() > 19) || Glob.circuit == null || Glob.pdataOut == null) {
                        outputString = "Error";
                        setNewEffects(false);
                    } else {
                        cscp = getSubOfName("Averaging");
                        int averaging;
                        // Averaging must be between 1 and 500 readings, and anything else falls
                        // back to 30.
                        if (cscp != null && (averaging = Glob.atoi(cscp.getValue().toString())) >= 1 && averaging <= 500) {
                            ;
                        } else {
                            averaging = 30;
                        }
                        // The buffer is created lazily on the first update after a restart,
                        // because the restart branch sets it to null.
                        if (outputValues == null) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        // When the Averaging setting changes, the buffer is reallocated and the
                        // counter reset. This keeps every index within the new length.
                        if (averaging != outputValues.length) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        cscp = getSubOfName("Precision");
                        int precision;
                        if (cscp != null && (precision = Glob.atoi(cscp.getValue().toString())) >= 2 && precision <= 4) {
                            ;
                        } else {
                            precision = 3;
                        }

                        boolean op0zeros = false;
                        if (precision == 2) {
                            op0zeros = true;
                        }

                        cscp = getSubOfName("Mode");             // rms, mean, max, min, instantaneous
                        // RMS is the square root of the mean of the squares over the displayed
                        // samples. For example, {3, -3, 3, -3} gives 3.
                        if (cscp != null && cscp.getValue().toString().equals("RMS")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    val += displayArray[i] * displayArray[i];
                                }
                                val /= N;
                                val = (float) Math.sqrt(val);               // rms value

                                // Once the buffer is full (the counter reached averaging), this
                                // shift drops the oldest entry and the new value goes in the last
                                // slot, so the buffer holds the most recent averaging results.
                                if (outputValuesCounter == averaging) {             // buffer full: slide values to make space for a new one
                                    for (int i = 1; i < averaging; i++) {
                                        outputValues[i - 1] = outputValues[i];
                                    }
                                    outputValuesCounter = averaging - 1;
                                }
                                outputValues[outputValuesCounter] = val;            // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                // The display is the mean of the filled slots 0 to
                                // outputValuesCounter. For example, slots {1.0, 2.0, 3.0} with a
                                // counter of 2 give 2.0 V.
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                // The counter stops at averaging (buffer full), and the shift above
                                // brings it back, so the index written never runs past the array.
                                outputValuesCounter++;

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Mean")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    // The mean of the displayed samples. For example, {1, 2, 3}
                                    // gives 2.
                                    val += displayArray[i];
                                }
                                val /= N;                   // mean value

                                if (outputValuesCounter == averaging) {             // buffer full: slide values to make space for a new one
                                    for (int i = 1; i < averaging; i++) {
                                        outputValues[i - 1] = outputValues[i];
                                    }
                                    outputValuesCounter = averaging - 1;
                                }
                                outputValues[outputValuesCounter] = val;      // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                outputValuesCounter++;

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Max")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                // Both Max and Min start from the first sample, so an array that
                                // is entirely negative still gives the correct extreme. These two
                                // modes are not averaged over time.
                                float max = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] > max) {
                                        max = displayArray[i];
                                    }
                                }
                                float out = max;                   // max value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Min")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float min = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] < min) {
                                        min = displayArray[i];
                                    }
                                }
                                float out = min;                   // min value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Instantaneous")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                // Instantaneous mode shows the last displayed sample without
                                // averaging.
                                float out = displayArray[N - 1]; // instantaneous value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "V";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else {
                            // A missing Mode entry or an unrecognised mode name shows "Error".
                            outputString = "Error";
                            setNewEffects(false);
                        }
                    }
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                canvas.save();
                if (flip) {
                    canvas.scale(-1f, 1f);
                }
                if (rotation == 180) {
                    canvas.scale(-1f, -1f);
                }
                canvas.drawText(outputString, 0f, 16f, paintEffects);
                canvas.restore();
            } else if (getName().equals("Ammeter")) {
                if (subMain.getAnalysis() != null) {
                    if (subMain.getAnalysis().toString().equals("DC")) {
                        return false;
                    }
                }
                Sub csdot = getSubOfName("pin-1-ammeter-I");// subcircuit current dot for measuring current
                if (restartEffects) {
                    if (csdot != null) {
                        csdot.setOutValue(0f);
                        csdot.setOutTime(0f);
                    }
                    outputValues = null;
                    outputValuesCounter = 0;
                    outputString = "";
                    restartEffects = false;
                    break;
                }
                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.parseColor("#ff0f6f8f"));   // background

                float x1 = -120f;   // top left
                float y1 = -60f;

                float x2 = -x1;     // bottom right
                float y2 = -y1;
                canvas.save();

                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setColor(Color.BLACK);     // display

                x1 = -120f;
                y1 = -25f;

                x2 = -x1;
                y2 = -y1;
                canvas.save();
                canvas.drawRect(x1, y1, x2, y2, paintEffects);
                canvas.restore();

                Sub cscp = getSubOfName("Indicator");
                if (cscp != null) {
                    if (cscp.getValue().toString().equals("On")) {
                        paintEffects.setStyle(Paint.Style.FILL);
                        paintEffects.setTextAlign(Paint.Align.CENTER);
                        paintEffects.setTextSize(28f);
                        paintEffects.setAntiAlias(true);
                        paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                        paintEffects.setColor(Color.GREEN);

                        canvas.save();
                        if (flip) {
                            canvas.scale(-1f, 1f);
                        }
                        if (rotation == 180) {
                            canvas.scale(-1f, -1f);
                        }
                        String slmode = "";
                        cscp = getSubOfName("Mode");         // rms, mean, max, min, instantaneous
                        if (cscp != null) {
                            slmode = cscp.getValue().toString();
                        }
                        if (slmode != null) {
                            if (slmode.equals("Instantaneous")) {
                                slmode = "Ins";
                            }
                        }
                        canvas.drawText(slmode, -75f, 52f, paintEffects);
                        canvas.restore();
                    }
                }

                paintEffects.setStyle(Paint.Style.FILL);
                paintEffects.setTextAlign(Paint.Align.CENTER);
                paintEffects.setTextSize(45f);
                paintEffects.setAntiAlias(true);
                paintEffects.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                int color;
                cscp = getSubOfName("Picture");   // custom symbol color
                if (cscp != null) {
                    if (!cscp.getValue().toString().equals("Default")) {
                        if (Glob.isColor(cscp.getValue().toString())) {
                            color = Color.parseColor(cscp.getValue().toString());
                        } else {
                            color = Color.GREEN;
                        }
                    } else {
                        color = Color.GREEN;
                    }
                } else {
                    color = Color.GREEN;
                }
                paintEffects.setColor(color);

                if (getNewEffects()) {
                    if (csdot == null || (csdot.getPlotColorNumber() < 1 || csdot.getPlotColorNumber() > 19) || Glob.circuit == null || Glob.pdataOut == null) {
                        outputString = "Error";
                        setNewEffects(false);
                    } else {
                        cscp = getSubOfName("Averaging");
                        int averaging;
                        if (cscp != null && (averaging = Glob.atoi(cscp.getValue().toString())) >= 1 && averaging <= 500) {
                            ;
                        } else {
                            averaging = 30;
                        }
                        if (outputValues == null) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        if (averaging != outputValues.length) {
                            outputValues = new float[averaging];
                            outputValuesCounter = 0;
                        }
                        cscp = getSubOfName("Precision");
                        int precision;
                        if (cscp != null && (precision = Glob.atoi(cscp.getValue().toString())) >= 2 && precision <= 4) {
                            ;
                        } else {
                            precision = 3;
                        }

                        boolean op0zeros = false;
                        if (precision == 2) {
                            op0zeros = true;
                        }

                        cscp = getSubOfName("Mode");             // rms, mean, max, min, instantaneous
                        if (cscp != null && cscp.getValue().toString().equals("RMS")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    val += displayArray[i] * displayArray[i];
                                }
                                val /= N;
                                val = (float) Math.sqrt(val);               // rms value

                                if (outputValuesCounter == averaging) {             // buffer full: slide values to make space for a new one
                                    for (int i = 1; i < averaging; i++) {
                                        outputValues[i - 1] = outputValues[i];
                                    }
                                    outputValuesCounter = averaging - 1;
                                }
                                outputValues[outputValuesCounter] = val;            // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                outputValuesCounter++;

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Mean")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float val = 0;
                                for (int i = 0; i < N; i++) {
                                    val += displayArray[i];
                                }
                                val /= N;                   // mean value

                                if (outputValuesCounter == averaging) {             // buffer full: slide values to make space for a new one
                                    for (int i = 1; i < averaging; i++) {
                                        outputValues[i - 1] = outputValues[i];
                                    }
                                    outputValuesCounter = averaging - 1;
                                }
                                outputValues[outputValuesCounter] = val;      // set new values in the actual array index
                                float sum = 0;
                                for (int i = 0; i <= outputValuesCounter; i++) {
                                    sum += outputValues[i];
                                }
                                float out = sum / (outputValuesCounter + 1);        // get a mean number
                                outputValuesCounter++;

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Max")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float max = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] > max) {
                                        max = displayArray[i];
                                    }
                                }
                                float out = max;                   // max value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Min")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float min = displayArray[0];
                                for (int i = 0; i < N; i++) {
                                    if (displayArray[i] < min) {
                                        min = displayArray[i];
                                    }
                                }
                                float out = min;                   // min value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else if (cscp != null && cscp.getValue().toString().equals("Instantaneous")) {
                            int column = csdot.getColumn();
                            float[] displayArray = Glob.circuit.getDisplayedArray(csdot, Glob.pdataOut, column);
                            if (displayArray != null && displayArray.length > 0) {
                                int N = displayArray.length;
                                float out = displayArray[N - 1]; // instantaneous value

                                outputString = Glob.getNiceNumber(new int[2], out, precision, op0zeros, true, true) + "A";
                                setNewEffects(false);
                            } else {
                                outputString = "Error";
                                setNewEffects(false);
                            }
                        } else {
                            outputString = "Error";
                            setNewEffects(false);
                        }
                    }
                }
                if (outputString == null || outputString.equals("")) {
                    break;
                }

                canvas.save();
                if (flip) {
                    canvas.scale(-1f, 1f);
                }
                if (rotation == 180) {
                    canvas.scale(-1f, -1f);
                }
                canvas.drawText(outputString, 0f, 16f, paintEffects);
                canvas.restore();
            } else if (getName().equals("Relay SPST") || getName().equals("Relay SPDT")) {
                Pin[] hiddenPin = getHiddenPinArray();
                if (hiddenPin != null) {
                    // Relays are redrawn here only when they have exactly one hidden pin. This
                    // guarantees that getHiddenPinArray()[0] below exists.
                    if (hiddenPin.length != 1) {
                        redraw = false;
                        break;
                    }
                } else {
                    redraw = false;
                    break;
                }
                if (restartEffects) {
                    restartEffects = false;
                    break;
                }

                if (getNewEffects()) {
                    setNewEffects(false);
                }

                Sub sub = getSubOfType("Main");
                if (sub == null) {
                    redraw = false;
                    break;
                }
                LibraryConstant libraryConstant = sub.getLibraryConstant();
                if (libraryConstant == null) {
                    redraw = false;
                    break;
                }
                float[] objArray;
                canvas.save();
                // Every object of the library symbol is redrawn in its stored order. Unknown
                // object types are ignored.
                for (SymbolObject actSymbolObject : libraryConstant.getSymbolObjects()) {
                    switch (actSymbolObject.getType()) {
                        case LINE_OBJECT:
                            objArray = actSymbolObject.getLine();

                            if (Glob.pdataOut != null) {
                                // The symbol line is recognised by its endpoints, within 0.2 units
                                // of (100, 60)-(160, -90) for SPST or (100, 60)-(35, -90) for
                                // SPDT. Only that line is redrawn according to the node voltage,
                                // and all other lines are drawn as stored.
                                if (getName().equals("Relay SPST") && Math.abs(objArray[0] - 100f) < 0.2 && Math.abs(objArray[1] - 60f) < 0.2 && Math.abs(objArray[2] - 160f) < 0.2 && Math.abs(objArray[3] - (-90f)) < 0.2 ||
                                        getName().equals("Relay SPDT") && Math.abs(objArray[0] - 100f) < 0.2 && Math.abs(objArray[1] - 60f) < 0.2 && Math.abs(objArray[2] - 35f) < 0.2 && Math.abs(objArray[3] - (-90f)) < 0.2) {
                                    final float[] line = {objArray[0], objArray[1], objArray[2], objArray[3]};
                                    boolean discord = true;
                                    boolean con = false;
                                    final int varCount = Glob.pdataOut.varCount;

                                    // The node voltage is looked up by its exact variable name
                                    // "V(n)", built with Locale.ROOT so the digits do not depend
                                    // on the device locale.
                                    final String vpName = String.format(Locale.ROOT, "V(%d)", getHiddenPinArray()[0].getNodeNr());
                                    for (int q = 0; q < varCount; q++) {
                                        if (!Glob.pdataOut.varNames[q].equals(vpName)) {
                                            continue;
                                        }
                                        discord = false;
                                        // con is set only when the last sample of the hidden pin's
                                        // node voltage lies strictly between 1e-8 and 0.1. A
                                        // voltage at or outside these bounds leaves con false.
                                        if (Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1] < 0.1 && Glob.pdataOut.data[q][Glob.pdataOut.data[q].length - 1] > 0.00000001) {
                                            con = true;
                                        }
                                        break;
                                    }
                                    // If the hidden node's voltage is not in the output data, the
                                    // matched line is drawn with its stored coordinates.
                                    if (discord == false) {
                                        if (getName().equals("Relay SPST")) {
                                            if (con == false) {
                                                // With con false the SPST contact ends at x 160, and
                                                // with con true it ends at x 140. SPDT uses 35 and
                                                // 165 in the same way.
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 160f;
                                                line[3] = -90f;
                                            } else {
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 140f;
                                                line[3] = -90f;
                                            }
                                        } else {
                                            if (con == false) {
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 35f;
                                                line[3] = -90f;
                                            } else {
                                                line[0] = 100f;
                                                line[1] = 60f;
                                                line[2] = 165f;
                                                line[3] = -90f;
                                            }
                                        }
                                    }
                                    // Contact lines are drawn with the element's normal paint, not
                                    // paintEffects, so they match the rest of the redrawn symbol.
                                    canvas.drawLines(line, paint);
                                } else {
                                    canvas.drawLines(objArray, paint);
                                }
                            } else {
                                canvas.drawLines(objArray, paint);
                            }
                            break;

                        case ARC_OBJECT:
                            final float[] arcArray = actSymbolObject.getArc();
                            // The arc array holds the bounding rectangle in entries 0 to 3, the
                            // start and sweep angles in 4 and 5, and a fill flag in 6.
                            arcRect.set(arcArray[0], arcArray[1], arcArray[2], arcArray[3]);

                            boolean arcFill = false;   // 0 - means false
                            if (arcArray[6] != 0f) {
                                arcFill = true;
                            }
                            canvas.drawArc(arcRect, arcArray[4], arcArray[5], arcFill, paint);      // start angle, sweep angle, use center (fill)
                            break;

                        case CIRCLE_OBJECT:
                            final float[] circleArray = actSymbolObject.getCircle();

                            canvas.drawCircle(circleArray[0], circleArray[1], circleArray[2], paint);
                            break;

                        case PICTURE_OBJECT:
                            // Pictures are placed at the first pair of relBounds, relative to the
                            // element.
                            canvas.drawBitmap(pictureBitmap, relBounds[0][0], relBounds[0][1], paintBitmap);
                            break;

                        default:
                            break;
                    }
                }
                canvas.restore();
                // The relay symbol has been drawn in full here, which is why redraw is reported as
                // true.
                redraw = true;
            } else if (getName().equals("Switched source")) {
                // An active sub of 1 means the source is switched on. Both states redraw the
                // button body and its stem with the normal paint on top of the effect fill.
                if (getActiveSub() == 1) {      // switched on
                    canvas.save();
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(Color.argb(255, 180, 180, 180));
                    paintEffects.setStrokeWidth(5f);
                    // The button is a rounded rectangle 72 wide spanning y 40 to 122. The stem
                    // line from the origin meets its top edge at y 40.
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paintEffects);
                    paintEffects.setStyle(Paint.Style.STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.BUTT);
                    paintEffects.setColor(Color.argb(255, 255, 255, 255));
                    paintEffects.setStrokeWidth(7f);
                    canvas.drawLine(-22f, 81f, -2f, 81f, paintEffects);
                    canvas.drawLine(22f, 81f, 2f, 81f, paintEffects);
                    canvas.drawLine(0f, 0f, 0f, 40f, paint);
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paint);
                    canvas.restore();
                } else {
                    canvas.save();
                    paintEffects.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.SQUARE);
                    paintEffects.setColor(Color.argb(255, 255, 255, 255));
                    paintEffects.setStrokeWidth(5f);
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paintEffects);
                    paintEffects.setStyle(Paint.Style.STROKE);
                    paintEffects.setStrokeCap(Paint.Cap.BUTT);
                    paintEffects.setColor(Color.argb(255, 80, 80, 80));
                    paintEffects.setStrokeWidth(6f);
                    canvas.drawLine(-17f, 67f, -1f, 67f, paintEffects);
                    canvas.drawLine(17f, 67f, 1f, 67f, paintEffects);
                    canvas.drawLine(-17f, 95f, -1f, 95f, paintEffects);
                    canvas.drawLine(17f, 95f, 1f, 95f, paintEffects);
                    canvas.drawLine(20f, 70f, 20f, 92f, paintEffects);
                    canvas.drawLine(-20f, 70f, -20f, 92f, paintEffects);
                    canvas.drawLine(0f, 0f, 0f, 40f, paint);
                    canvas.drawRoundRect(new RectF(-36f, 40f, 36f, 122f), 25f, 25f, paint);
                    canvas.restore();
                }
                redraw = true;
            }
        } while (false);
        // This runs on every break path, so the next call only re-reads simulation values if the
        // new-effects flag is set again from outside. Branches that return directly never get
        // here.
        setNewEffects(false);
        setStartEffects(false);

        return redraw;
    }

/**
 * A single element in a drawn circuit.
 */
    /**
     * Picks the filled shape by exact, case-sensitive comparison of the element name, and for some
     * names also by the IEC symbol setting. A name that matches no branch, or a custom element
     * with an unknown symbol, leaves the element unfilled. All coordinates are in the element's
     * own frame, with (0,0) at its centre for most shapes.
     */
    public void fillElements(Canvas canvas, Paint paintBk) {
        if(!Glob.fillElements && !forceFilling) return;			// global value for this
        // The branches that test the IEC setting dereference s, so a "Main" sub must exist
        // whenever one of those names is reached. The lookup runs on every fill call.
        Sub s = Glob.settings.getSubOfName("Main");

        // The resistor is filled only when the IEC setting is exactly "yes". With "no", null or
        // any other value, no branch matches and the resistor stays unfilled. The box is 200 by 80
        // around the origin.
        if(name.toString().equals("Resistor") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -100, -40, 100, -40,
                    100, 40, -100, 40);
        } else if(name.toString().equals("VDC") || name.toString().equals("Vsin") || name.toString().equals("Vpulse") || name.toString().equals("IDC")) {
            // All four sources share one circle of radius 100 centred at the origin.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 100);
        } else if(name.toString().equals("LED diode") || name.toString().equals("Diode") || name.toString().equals("Zener diode")) {
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor, -50, -50,
                    50, -50, 0, 50);
        } else if(name.toString().equals("NPN") || name.toString().equals("PNP")) {
            // Every transistor symbol uses radius 143 for both the fill and its outline, so the
            // two stay aligned. Changing one without the other leaves a ring or an overhang.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
			canvas.drawCircle(0, 0, 143, paintBk);		// circle outline drawn over the fill
        } else if(name.toString().equals("NMOS") || name.toString().equals("PMOS")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
            // As with the bipolar case, the outline is drawn after the fill. Swapping the two
            // calls would cover the outline with the fill.
            canvas.drawCircle(0, 0, 143, paintBk);
        } else if(name.toString().equals("NJFET") || name.toString().equals("PJFET")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
            canvas.drawCircle(0, 0, 143, paintBk);
        } else if(name.toString().equals("NOT gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            // Gates are filled only when the IEC setting is exactly "no" or "yes". A null or other
            // value matches neither branch, and the gate stays unfilled.
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor, -130, -150,
					130, 0,
					-130, 150);
		} else if(name.toString().equals("NOT gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            // The IEC gate box is 260 by 340 centred at the origin, 20 units taller at each end
            // than the -150..150 triangle.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -170,
					130, -170,
					130, 170,
                    -130, 170);
        } else if(name.toString().equals("AND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130, -150,
                    0, -150, 0, 150, -130, 150);
        } else if(name.toString().equals("AND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
            		-130, -170,
            		130, -170,
            		130, 170,
            		-130, 170);
        } else if(name.toString().equals("NAND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130,
					-150,
                    0, -150, 0, 150,
					-130, 150);
		} else if(name.toString().equals("NAND gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
            		-130, -170,
            		130, -170,
                    130, 170,
                    -130, 170);
		} else if(name.toString().equals("OR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            // This helper takes no coordinates, so the OR outline is fixed inside it. All four
            // OR-type gates without IEC symbols share it.
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("OR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
            		-130, -170,
            		130, -170,
                    130, 170,
                    -130, 170);
        } else if(name.toString().equals("NOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("NOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -170,
                    130, -170,
                    130, 170,
                    -130, 170);
        } else if(name.toString().equals("XOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("XOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("XNOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("no")) {
            drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
        } else if(name.toString().equals("XNOR gate") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -170,
                    130, -170,
                    130, 170,
                    -130, 170);
        } else if(name.toString().equals("SR latch")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("D flip-flop")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("T flip-flop")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("JK flip-flop")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -170,
					130, -170,
					130, 170,
					-130, 170);
        } else if(name.toString().equals("Advanced opamp")) {
            // Same triangle as the plain opamp: the base at x=-140 spans y=-200..200 and the tip
            // is at (150,0).
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -140, -200,
                    150, 0,
                    -140, 200);
        } else if(name.toString().equals("555 timer")) {
            // The 555 box is 260 by 500, taller than the 260 by 340 logic boxes.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -250,
					130, -250,
					130, 250,
					-130, 250);
        } else if(name.toString().equals("LM317")) {
            // The regulators share a 260 by 260 square.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -130,
					130, -130,
					130, 130,
					-130, 130);
        } else if(name.toString().equals("LM337")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -130,
					130, -130,
					130, 130,
					-130, 130);
        } else if(name.toString().equals("7805")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-130, -130,
                    130, -130,
                    130, 130,
                    -130, 130);
        } else if(name.toString().equals("7905")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -130, -130,
                    130, -130,
                    130, 130,
                    -130, 130);
        } else if(name.toString().equals("VCVS")) {
            // Although drawn by the rectangle helper, these four points make a square turned 45
            // degrees, a diamond centred at (100,0) and reaching from x=0 to x=200. The helper is
            // therefore given any four corners, not only axis-aligned ones.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("VCCS")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("CCVS")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("CCCS")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 0,
                    100, -100,
                    200, 0,
                    100, 100);
        } else if(name.toString().equals("Potentiometer1") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            // The potentiometer body is filled only with IEC symbols "yes", as a 60 by 200 upright
            // box.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -30, -100,
                    30, -100,
                    30, 100,
                    -30, 100);
        } else if(name.toString().equals("Potentiometer2") && s.getIecSymbols() != null && s.getIecSymbols().toString().equals("yes")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -30, -100,
                    30, -100,
                    30, 100,
                    -30, 100);
        } else if(name.toString().equals("DC motor")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 100);
        } else if(name.toString().equals("Switch SPST")) {
            // Only the two end contacts are filled: dots of radius 30 at x=-100 and x=100. The
            // body between them is left open.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 0, 30);
        } else if(name.toString().equals("Switch SPDT")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, -100, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 100, 30);
		} else if(name.toString().equals("Open push-button")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 0, 30);
		} else if(name.toString().equals("Closed push-button")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 0, 30);
		} else if(name.toString().equals("Relay SPST")) {
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, -90, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 90, 30);
		} else if(name.toString().equals("Relay SPDT")) {
			// The two upper dots sit at x=0 and x=200, with the lower one centred between them at
			// x=100.
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, -90, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 200, -90, 30);
			drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 100, 90, 30);
		} else if(name.toString().equals("Voltmeter")) {
            // All three meters share this 240 by 120 box.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -120,
                    -60,
					120,
                    -60,
					120,
                    60,
                    -120,
                    60 );
		} else if(name.toString().equals("Ammeter")) {
			drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-120,
					-60,
					120,
					-60,
					120,
					60,
					-120,
					60 );
		} else if(name.toString().equals("Ohmmeter")) {
			drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-120,
					-60,
					120,
					-60,
					120,
					60,
					-120,
					60 );
		} else if(name.toString().equals("Switched source")) {
            // A single dot of radius 36 at (0,86), below the element centre.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 86, 36);
        } else if(name.toString().equals("7-segment display")) {
            // The display box is 500 by 700; the decoder below is 100 narrower at 400 by 700.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-250,
					-350,
					250,
					-350,
                    250,
                    350,
                    -250,
                    350 );
		} else if(name.toString().equals("7-segment decoder")) {
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-200,
					-350,
					200,
					-350,
                    200,
                    350,
                    -200,
                    350 );
		} else if(name.toString().equals("Speaker")) {
            // The speaker is two quadrilaterals sharing the edge at x=20. The first is a box from
            // x=-40 to 20. The second widens from y=±90 at x=20 to y=±120 at x=70.
            drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					-40,
					-90,
					20,
					-90,
					20,
					90,
					-40,
					90 );
			drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
					20,
					-90,
					70,
					-120,
					70,
					120,
					20,
					90 );
		} else if(name.toString().equals("Lamp")) {
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 100);
        } else if(name.toString().equals("Opamp")) {
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -140, -200,
                    150, 0,
                    -140, 200);
        } else if(name.toString().equals("SCR")) {
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -50, -50,
                    50, -50,
                    0, 50);
        } else if(name.toString().equals("TRIAC")) {
            // The two triangles sit side by side. The left one has its base at y=-50 and its tip
            // at (-50,50); the right one has its base at y=50 and its tip at (50,-50), so the pair
            // points in opposite directions.
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    -100, -50,
                    0, -50,
                    -50, 50);
            drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                    0, 50,
                    100, 50,
                    50, -50);
        } else if(name.toString().equals("Custom 2-pin")) {
            // A custom element is filled from the value of its "symbol" sub. If that sub is
            // missing the method returns, and a symbol name that matches no branch draws nothing.
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-2pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-120, -60,
						120, -60,
						120, 60,
						-120, 60);
			} else if(symbolType.equals("Resistor-sym-iec")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Photoresistor-sym-iec")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Thermistor-sym-iec")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Fuse-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40, 100, -40,
                        100, 40, -100, 40);
			} else if(symbolType.equals("Circle-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Diode-limiter-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 50);
			} else if(symbolType.equals("Diode-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Zener-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
            } else if(symbolType.equals("Schottky-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Varicap-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Tunnel-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Photodiode-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Diac-sym")) {
                // The second triangle is the first one rotated 180 degrees about the origin; each
                // corner is negated, (35,-70) becoming (-35,70). Both must change together to keep
                // the symbol symmetric.
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        35, -70,
                        35, 0,
                        -35, -35);
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -35, 0,
                        -35, 70,
                        35, 35);
			} else if(symbolType.equals("Buffer-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Inverter-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-inv-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Microphone-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Crystal-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -40, -65,
                        40, -65,
                        40, 65,
                        -40, 65);
			} else if(symbolType.equals("Lamp-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			}
        } else if(name.toString().equals("Custom 2-pin 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-2pin2-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-130, -170,
						130, -170,
						130, 170,
						-130, 170);
			} else if(symbolType.equals("Buffer-2-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			} else if(symbolType.equals("Inverter-2-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			} else if(symbolType.equals("Schmitt-trigger-2-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			} else if(symbolType.equals("Schmitt-trigger-inv-2-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -150,
                        130, 0,
                        -130, 150);
			}
        } else if(name.toString().equals("Custom 2-pin 3")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-2pin3-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-50, -60,
						50, -60,
						50, 60,
						-50, 60);
			} else if(symbolType.equals("LED-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Zener-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Diode-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Schottky-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Varicap-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Tunnel-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Photodiode-small-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -50, -50,
                        50, 0,
                        -50, 50);
			} else if(symbolType.equals("Arrow-small-sym")) {
				// The arrowhead starts at x=0 with half-height 27 and ends in a tip at (100,0).
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        0, -27,
                        100, 0,
                        0, 27);
			} else if(symbolType.equals("Diac-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        35, -70,
                        35, 0,
                        -35, -35);
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -35, 0,
                        -35, 70,
                        35, 35);
			} else if(symbolType.equals("Buffer-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Inverter-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Schmitt-trigger-inv-small-sym")) {
                drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -60, -60,
                        -60, 60,
                        60, 0);
			} else if(symbolType.equals("Microphone-small-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Crystal-small-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -40, -65,
                        40, -65,
                        40, 65,
                        -40, 65);
			} else if(symbolType.equals("Lamp-small-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 70);
			} else if(symbolType.equals("Terminal-small-sym")) {
				// One dot of radius 25 at (75,0), to the right of the centre.
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 75, 0, 25);
			} else if(symbolType.equals("Connector-sym")) {
                // Five corners are given: a box from x=-100 to 60 closed by a point at (100,0).
                drawFilled5pointShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -100, -40,
						60, -40,
						100, 0,
						60, 40,
						-100, 40);
			}
        } else if(name.toString().equals("Custom 3-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-3pin-sym")) {
				// The 3-pin default box is 290 wide, 30 units wider than the gate boxes, which
				// span x=-130..130.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-145, -170,
						145, -170,
						145, 170,
						-145, 170);
			} else if(symbolType.equals("Opamp-sym")) {
				// The custom opamp triangle is larger than the built-in one: x runs from -150 to
				// 180 instead of -140 to 150.
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -150, -200,
                        180, 0,
                        -150, 200);
			} else if(symbolType.equals("AND-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -145,
                        -150,
                        0, -150,
						0, 150,
						-145, 150);
			} else if(symbolType.equals("NAND-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -145,
                        -150,
                        0, -150,
                        0, 150,
                        -145, 150);
			} else if(symbolType.equals("OR-sym")) {
				// The 3-pin custom OR family uses its own helper, not the one used by the built-in
				// gates and the "Custom 4-pin 3" variants.
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NOR-sym")) {
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XOR-sym")) {
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XNOR-sym")) {
				drawFilledORCustomShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NPN-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				// The fill comes first and the outline second, so the outline stays visible.
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PNP-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("MOS-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("NJFET-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PJFET-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			}
        } else if(name.toString().equals("Custom 4-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-4pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -170,
						140, -170,
						140, 170,
						-140, 170);
			} else if(symbolType.equals("Controlled-diode-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-resistor-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-switch-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-thermistor-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Controlled-voltage-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optocoupler-1-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optocoupler-2-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optocoupler-3-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Optotriac-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Relay-SPST-sym")) {
				// Only the two contact dots, radius 15 at (70,-60) and (70,60), are filled. The
				// "-2" variant below adds a box from x=-140 to 0 and y=-40 to 40.
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
			} else if(symbolType.equals("Relay-SPST-2-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -40,
						0, -40,
						0, 40,
						-140, 40);
			}
        } else if(name.toString().equals("Custom 4-pin 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-4pin2-sym")) {
				// This box is off-centre horizontally: x runs from -200 to 100.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -140,
						100, -140,
						100, 140,
						-200, 140);
			} else if(symbolType.equals("NMOS-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PMOS-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("NMOS-enh-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			} else if(symbolType.equals("PMOS-enh-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 0, 0, 143);
				canvas.drawCircle(0, 0, 143, paintBk);
			}
        } else if(name.toString().equals("Custom 4-pin 3")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-4pin3-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-120, -170,
						120, -170,
						120, 170,
						-120, 170);
			} else if(symbolType.equals("AND-3-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130, -150,
                        0, -150, 0, 150, -130, 150);
			} else if(symbolType.equals("NAND-3-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor, -130,
						-150,
                        0, -150, 0, 150,
						-130, 150);
			} else if(symbolType.equals("OR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NOR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XOR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XNOR-3-sym")) {
				drawFilledORShape(canvas, paintFill, fillPath, Glob.elementColor);
			}
        } else if(name.toString().equals("Custom 5-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-5pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -170,
						140, -170,
						140, 170,
						-140, 170);
			} else if(symbolType.equals("Optocoupler-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			} else if(symbolType.equals("Relay-SPDT-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
				// The SPDT forms add a third dot at (150,0) to the two used by the SPST forms.
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 150, 0, 15);
			} else if(symbolType.equals("Relay-SPDT-2-sym")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, -60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 70, 60, 15);
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 150, 0, 15);
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -40,
						0, -40,
						0, 40,
						-140, 40);
			}
		} else if(name.toString().equals("Custom 5-pin 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-5pin2-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -120, -250,
                        120, -250,
                        120, 250,
                        -120, 250);
			} else if(symbolType.equals("AND-4-sym")) {
				drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -250,
                        0, -250,
                        0, 250,
                        -130, 250);
			} else if(symbolType.equals("NAND-4-sym")) {
                drawFilledANDShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -130, -250,
                        0, -250,
                        0, 250,
                        -130, 250);
			} else if(symbolType.equals("OR-4-sym")) {
				// The 5-pin custom OR family has a separate helper of its own, matching the taller
				// box of that family (y -250..250).
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("NOR-4-sym")) {
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XOR-4-sym")) {
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			} else if(symbolType.equals("XNOR-4-sym")) {
				drawFilledORCustom5pinShape(canvas, paintFill, fillPath, Glob.elementColor);
			}
		} else if(name.toString().equals("Custom 6-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-6pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -170,
                        140, -170,
                        140, 170,
                        -140, 170);
			}
		} else if(name.toString().equals("Custom 8-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			// The pin-count boxes grow by 100 units per two extra pins, alternately at the top and
			// the bottom. 6-pin spans y -170..170, 8-pin -270..170, 10-pin -270..270, 12-pin
			// -370..270, 14-pin -370..370 and 16-pin -470..370.
			if(symbolType.equals("Default-8pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -270,
                        140, -270,
                        140, 170,
                        -140, 170);
			}
		} else if(name.toString().equals("Custom 10-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-10pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
                        -140, -270,
                        140, -270,
                        140, 270,
                        -140, 270);
			}
		} else if(name.toString().equals("Custom 12-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-12pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -370, 140, -370,
						140, 270, -140, 270);
			}
		} else if(name.toString().equals("Custom 14-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-14pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -370, 140, -370,
						140, 370, -140, 370);
			}
		} else if(name.toString().equals("Custom 16-pin")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-16pin-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-140, -470, 140, -470,
						140, 370, -140, 370);
			}
		} else if(name.toString().equals("Custom opamp 1")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-opamp1-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -200,
						200, 0,
						-200, 200);
			}
		} else if(name.toString().equals("Custom opamp 2")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-opamp2-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -200,
						200, 0,
						-200, 200);
			}
		} else if(name.toString().equals("Custom opamp 3")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-opamp3-sym")) {
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-200, -200,
						200, 0,
						-200, 200);
			}
		} else if(name.toString().equals("Custom regulator")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-regulator-sym")) {
				// This box is off-centre vertically: y runs from -80 to 130.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-170, -80,
						170, -80,
						170, 130,
						-170, 130);
			} else if(symbolType.equals("Potentiometer-IEC-sym")) {
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-100, -30,
						100, -30,
						100, 30,
						-100, 30);
			}
		} else if(name.toString().equals("Custom diagonal")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolType = subCustom.getValue().toString();
            if(symbolType == null) return;

			if(symbolType.equals("Default-diagonal-sym")) {
				// The four corners form a rectangle turned 45 degrees. The sides run 180 units
				// along each axis and then 84, so they are about 255 by 119, and the corner
				// average is (50,-50), the same centre the Circle-diagonal symbol uses.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-82, -2,
						98, -182,
						182, -98,
						2, 82);
			} else if(symbolType.equals("Resistor-iec-diagonal-sym")) {
				// This is a narrower copy of the default diagonal box with the same centre: the
				// corners average to (50,-50) and the sides are 158 and 56 units per axis, about
				// 223 by 79.
				drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-57, 1,
						101, -157,
						157, -101,
						-1, 57);
			} else if(symbolType.equals("Diode-diagonal")) {
				// The triangle lies along the same diagonal, with its centroid near (38,-38). It
				// does not sit on the (50,-50) centre of the other diagonal symbols.
				drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
						-20, -50,
						50, 20,
						85, -85);
			} else if(symbolType.equals("Circle-diagonal")) {
				drawFilledCircleShape(canvas, paintFill, Glob.elementColor, 50,
						-50, 70);
			}
        } else if(name.toString().equals("Fuse")) {
            // The built-in fuse fills only its two end dots, radius 15 at x=±100. The custom
            // "Fuse-sym" fills a 200 by 80 box instead.
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor, -100, 0, 15);
            drawFilledCircleShape(canvas, paintFill, Glob.elementColor,  100, 0, 15);
        } else if(name.toString().equals("Custom element")) {
            Sub subCustom = getSubOfType("symbol");
            if(subCustom == null) return;
            String symbolText = subCustom.getValue().toString();
            if(symbolText == null) return;

			// shapes are separated by '|', each one is "keyword~coordinates"
			String[] items = symbolText.split("\\|");
			// split drops trailing empty strings, so text made only of '|' characters, such as
			// "|||", gives zero items and nothing is drawn. An empty text instead gives one empty
			// item, which has no '~' and ends the method at the next check.
			if(items == null || items.length < 1) return;

			// Items are drawn in list order, so a later shape paints over an earlier one where
			// they overlap. A bad coordinate string skips only its own item, but a malformed item
			// (see the checks below) ends the whole method.
			for(int i = 0; i < items.length; i++) {		// for each custom shape

				// The tilde is escaped, so it is matched as a literal '~'.
				String[] subitems = items[i].split("\\~");
				// An item must contain exactly one '~' to be drawn. Two or more, as in "a~b~c",
				// end the method here, and every item after it is left undrawn.
				if(subitems == null || (subitems.length != 2 && subitems.length != 1)) return;

				// The keyword is trimmed, so spaces next to '|' or '~' are tolerated, but the
				// keyword match is exact and case-sensitive. An unknown keyword draws nothing and
				// moves on to the next item.
				String keyword = subitems[0].trim();
				String coords;
				// split drops trailing empty strings, so "filledCircle~" with nothing after the
				// '~' also yields one part. Such an item, like one with no '~' at all, returns
				// from the method and stops the remaining items.
				if(subitems.length == 1) {
					return;
				}
				// Only the ends of the coordinate text are trimmed. Inside it, the patterns below
				// allow exactly one space between numbers and no space between parenthesised
				// groups.
				coords = subitems[1].trim();

                if(keyword.equals("filledRectangle")) {
					// The whole coordinate string must match four "(x y)" pairs written back to
					// back, e.g. "(-10 -5)(10 -5)(10 5)(-10 5)", in the same corner order the
					// helper receives. Any other spacing or count fails matches(), and that item
					// is skipped silently.
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(coords);
					if(mt.matches()) {

						int ptx1 = Glob.atoi(mt.group(1));
						int pty1 = Glob.atoi(mt.group(2));
						int ptx2 = Glob.atoi(mt.group(3));
						int pty2 = Glob.atoi(mt.group(4));
						int ptx3 = Glob.atoi(mt.group(5));
						int pty3 = Glob.atoi(mt.group(6));
						int ptx4 = Glob.atoi(mt.group(7));
						int pty4 = Glob.atoi(mt.group(8));

						drawFilledRectangleShape(canvas, paintFill, fillPath, Glob.elementColor,
								ptx1, pty1, ptx2, pty2,
								ptx3, pty3, ptx4, pty4);
					}
                } else if(keyword.equals("filledTriangle")) {

					// A triangle takes three back-to-back "(x y)" pairs, e.g. "(-60 -60)(-60
					// 60)(60 0)". A fourth pair makes the match fail and the item is skipped.
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)][(](-?\\d+) (-?\\d+)[)]").matcher(coords);
					if(mt.matches()) {

						int ptx1 = Glob.atoi(mt.group(1));
						int pty1 = Glob.atoi(mt.group(2));
						int ptx2 = Glob.atoi(mt.group(3));
						int pty2 = Glob.atoi(mt.group(4));
						int ptx3 = Glob.atoi(mt.group(5));
						int pty3 = Glob.atoi(mt.group(6));

						drawFilledTriangleShape(canvas, paintFill, fillPath, Glob.elementColor,
								ptx1, pty1, ptx2, pty2,
								ptx3, pty3);
					}
                } else if(keyword.equals("filledCircle")) {

					// A circle is a single parenthesised group of three numbers, centre x, centre
					// y and radius, e.g. "(0 0 70)". The pattern accepts a minus sign on the
					// radius as well.
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+)[)]").matcher(coords);
					if (mt.matches()) {

						int cx = Glob.atoi(mt.group(1));
						int cy = Glob.atoi(mt.group(2));
						int radius = Glob.atoi(mt.group(3));

						drawFilledCircleShape(canvas, paintFill, Glob.elementColor, cx, cy, radius);
					}
                } else if(keyword.equals("filledArc")) {

					// An arc is one parenthesised group of six numbers. They are handed on as
					// three (x, y) points in the order written, e.g. "(0 0 50 -50 100 0)" gives
					// (0,0), (50,-50), (100,0).
					Matcher mt = Pattern.compile("[(](-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)[)]").matcher(coords);
					if(mt.matches()){

						int ptx1 = Glob.atoi(mt.group(1));
						int pty1 = Glob.atoi(mt.group(2));
						int ptx2 = Glob.atoi(mt.group(3));
						int pty2 = Glob.atoi(mt.group(4));
						int ptx3 = Glob.atoi(mt.group(5));
						int pty3 = Glob.atoi(mt.group(6));

						drawFilledArcShape(canvas, paintFill, fillPath, Glob.elementColor,
								ptx1, pty1, ptx2, pty2,
								ptx3, pty3);
					}
				}
            }
        }
    }

    // Draw a triangle
    public void drawTriangle(Canvas canvas, Paint paint, int color,
                      float x1, float y1, float x2, float y2, float x3, float y3) {
        paint.setStrokeWidth(1f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // This method builds its own Path and ignores localFillColor, unlike the filled-shape
        // methods below.
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
    }

    // Draw a filled triangle
    public void drawFilledTriangleShape(Canvas canvas, Paint paint, Path path,
                                 int color, float x1, float y1, float x2, float y2, float x3, float y3) {
        paint.setStrokeWidth(1f);
        // localFillColor overrides the colour argument only when Glob.isColor accepts it. This
        // check runs before Color.parseColor, which throws on strings it cannot parse.
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        // The caller's Path is reset after drawing, so the same Path object can be passed to the
        // next shape. The Paint is left with this colour, fill style and stroke width.
        path.reset();
    }

    // Draw a filled rectangle
    public void drawFilledRectangleShape(Canvas canvas, Paint paint, Path path,
                                  int color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a filled circle
    public void drawFilledCircleShape(Canvas canvas, Paint paint, int color, float cx, float cy, float radius) {
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    // Draw a filled arc loop
    public void drawFilledArcShape(Canvas canvas, Paint paint, Path path,
                                   int color, float x1, float y1, float x2, float y2, float startAngle, float sweepAngle) {
        RectF rect = new RectF();
        rect.set(x1, y1, x2, y2);
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // forceMoveTo = true starts a new contour at the arc start. close() then joins the arc end
        // back to its start with a straight chord. Angles are in degrees, measured clockwise from
        // the positive x axis.
        path.arcTo(rect, startAngle, sweepAngle, true);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a filled shape with one rounded side
    public void drawFilledANDShape(Canvas canvas, Paint paint, Path path,
                                    int color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        RectF rect = new RectF();
        // The oval is symmetric about x = 0 (from x1 to -x1). Example: x1 = -100 gives a width of
        // 200, so the arc's right edge is at x = 100.
        rect.set(x1, y1, -x1, y3);
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        // With a start of 270 and a sweep of 180, the arc runs from the top of the oval through
        // its right edge to the bottom. forceMoveTo = false draws a straight line from (x2, y2) to
        // the arc start.
        path.arcTo(rect, 270, 180, false);
        path.lineTo(x4, y4);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a filled shape with two rounded sides
    public void drawFilledORShape(Canvas canvas, Paint paint, Path path, int color) {
        RectF rect = new RectF();
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(-130, -150);
        path.lineTo(20, -128);
        rect.set(-130, -130, 130, 130);
        // The front arc runs from 280 to 440 (that is, 80) degrees on a 260 x 260 oval centred at
        // the origin.
        path.arcTo(rect, 280, 160, false);
        path.lineTo(-130, 150);
        rect.set(-170, -150, -90, 150);
        // A negative sweep from 90 to -90 runs through 0 degrees: the right edge of the oval
        // centred at x = -130. This cuts a concave back that ends at (-130, -150), the start
        // point.
        path.arcTo(rect, 90, -180, false);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a custom filled shape with two rounded sides
    public void drawFilledORCustomShape(Canvas canvas, Paint paint, Path path, int color) {
        RectF rect = new RectF();
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        path.moveTo(-170, -150);
        path.lineTo(10, -129);
        rect.set(-170, -130, 145, 130);
        path.arcTo(rect, 280, 160, false);
        path.lineTo(-170, 150);
        rect.set(-210, -150, -130, 150);
        // The back arc's oval is centred at x = -170 and ends at (-170, -150), which is where the
        // outline started.
        path.arcTo(rect, 90, -180, false);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a custom filled shape with two rounded sides (5-pin variant)
    public void drawFilledORCustom5pinShape(Canvas canvas, Paint paint, Path path, int color) {
        RectF rect = new RectF();
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(-125, -249);
        path.lineTo(20, -228);
        rect.set(-130, -231, 130, 231);
        path.arcTo(rect, 280, 160, false);
        path.lineTo(-125, 249);
        rect.set(-150, -248, -90, 248);
        path.arcTo(rect, 90, -180, false);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Draw a 5-point filled shape
    public void drawFilled5pointShape(Canvas canvas, Paint paint, Path path, int color,
                                      float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float x5, float y5) {
        paint.setStrokeWidth(1f);
        if (localFillColor != null && Glob.isColor(localFillColor)) {
            paint.setColor(Color.parseColor(localFillColor));
        } else {
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x5, y5);
        path.lineTo(x1, y1);
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    // Find the lowest label color number among the wires connected (directly or through other wires) to the current element
    // whose "pin-1-W-V" subelement is shown as plot, indicator, text or graph.
    // If no such wire is found, return null
    public String findAdjacentColoredWire() {
        Pos pin = new Pos();
        Pos adjacent1 = new Pos();
        Pos adjacent2 = new Pos();
        List<Elem> coloredWires = new ArrayList<>();
        List<Elem> wiresToProcess = new ArrayList<>();
        List<Elem> wiresProcessed = new ArrayList<>();

        if (Glob.circuit.getCircuitElements() == null || Glob.circuit.getCircuitElements().size() == 0) {
            // Circuit has not been created yet: exit
            return null;
        }

		// Get circuit elements and initialize previouslyProcessed[] array
		List<Elem> circuitElements = new ArrayList<>(Glob.circuit.getCircuitElements());
        // The elements are copied into an array once, so indexes into previouslyProcessed stay
        // aligned with the same elements for the whole search.
        int max = circuitElements.size();
        Elem[] circuitElementsArray = new Elem[max];
        circuitElements.toArray(circuitElementsArray);
        max = circuitElements.size();
        Integer[] previouslyProcessed = new Integer[max];
        for (int i=0; i<max; i++) {
            previouslyProcessed[i] = 0;
        }

        // Set the current element
        wiresToProcess.add(this);
        Elem[] wiresToProcessArray = new Elem[wiresToProcess.size()];
        wiresToProcess.toArray(wiresToProcessArray);

        int i = 0;
        do {
            wiresProcessed.clear();

			// Search all circuit elements for wires connected to the wires to be processed
            for (int j=0; j<circuitElementsArray.length; j++) {
                Elem circuitElement = circuitElementsArray[j];
                // Each wire is taken at most once: previouslyProcessed[j] is set when it joins the
                // frontier and is never cleared. This element itself is always skipped, even when
                // it is a wire.
                if (circuitElement.isWire() && circuitElement != this && previouslyProcessed[j] == 0) {
                    // Check if any of the current wires to be processed are connected to this circuit element
                    for (int k=0; k<circuitElement.getPinCount(); k++) {
                        pin.x = circuitElement.getPinPosX(k);
                        pin.y = circuitElement.getPinPosY(k);
                        for (int h=0; h<wiresToProcessArray.length; h++) {
                            Elem elem = wiresToProcessArray[h];
                            if (elem.getPinCount() == 2) {
                                adjacent1.x = elem.getPinPosX(0);
                                adjacent1.y = elem.getPinPosY(0);
                                adjacent2.x = elem.getPinPosX(1);
                                adjacent2.y = elem.getPinPosY(1);
                                // A wire matches when any of its pins sits on either end of a
                                // frontier wire. The contains() check stops a wire that touches
                                // two frontier wires from being added twice in one round.
                                if (((pin.x == adjacent1.x && pin.y == adjacent1.y) || (pin.x == adjacent2.x && pin.y == adjacent2.y)) &&
                                    !wiresProcessed.contains(circuitElement)) {
                                    wiresProcessed.add(circuitElement);
                                    previouslyProcessed[j] = 1;
                                    // Remember the wire if its voltage subelement is shown
                                    Sub currentSub = circuitElement.getSubOfName("pin-1-W-V");
                                    // Only wires whose "pin-1-W-V" subelement has at least one of
                                    // plot, indicator, text or graph set to "yes" are collected.
                                    // Wires that fail this check still extend the search.
                                    if (currentSub != null && (currentSub.getShowPlot().toString().equals("yes") ||
                                        currentSub.getShowIndicator().toString().equals("yes") ||
                                        currentSub.getShowText().toString().equals("yes") ||
                                        currentSub.getShowGraph().toString().equals("yes"))) {
                                        coloredWires.add(circuitElement);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Store elements just added in order to be used in the next iteration
            if (wiresProcessed.size() > 0) {
                wiresToProcessArray = new Elem[wiresProcessed.size()];
                wiresProcessed.toArray(wiresToProcessArray);
            }

            i++;
        }
		while (i < circuitElements.size() * 5 && wiresProcessed.size() > 0);  // exit if cannot find more connected wires or after too many iterations

        // Find the lowest label color of the colored wires found
        if (coloredWires.size() > 0) {
            max = coloredWires.size();
            Elem[] coloredWiresArray = new Elem[max];
            coloredWires.toArray(coloredWiresArray);
            boolean validWireFound = false;
            int lowest = 0;
            for (i=0; i<max; i++) {
                Elem adjacentElem = coloredWiresArray[i];
                Sub currentSub = adjacentElem.getSubOfName("pin-1-W-V");
                // The display flags are checked again here. lowest starts from the first entry (i
                // == 0), and any smaller label colour number replaces it. Example: colours 4, 2, 7
                // give "2".
                if (currentSub != null && (currentSub.getShowPlot().toString().equals("yes") ||
                    currentSub.getShowIndicator().toString().equals("yes") ||
                    currentSub.getShowText().toString().equals("yes") ||
                    currentSub.getShowGraph().toString().equals("yes"))) {
                    validWireFound = true;
                    int currentColor = currentSub.getLabelColorNumber();
                    if (i == 0 || currentColor < lowest) {
                        lowest = currentColor;
                    }
                }
            }
            if (validWireFound == true) {
                // The result is returned as a decimal string, not a colour value.
                return String.valueOf(lowest);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Advances the active subelement through 1..max, where max is the highest N among the
     * "switched-N" subelements. Example: with switched-1..switched-3 and active 3, the next active
     * is 1.
     */
    public void toggleSwitch() {
        // Toggle switch: toggle the active Sub number
        int max = 1;
        int j = 1;
        boolean switchedError = true;  // stays set if no valid switched-XX subelement is found
        // The vibration fires before the names are checked, so it also happens when nothing is
        // toggled.
        vibe.vibrate(100); // milliseconds

        // Compute the maximum number of switched-XX subelements of the current element
        for (Sub currentSubelement : subelements) {
            if (currentSubelement != null && currentSubelement.getName() != null && currentSubelement.getName().toString().startsWith("switched-")) {
                String stringSubNumber;
                String stringSubName = currentSubelement.getName().toString();
                int subCounter = 0;
                // \d* also matches an empty number ("switched-"), so Glob.isInteger decides
                // whether the name is valid.
                Pattern p = Pattern.compile("switched-(\\d*)");

                // Obtain subelement number in stringSubName
                Matcher matcher = p.matcher(stringSubName);
                if (matcher.matches()) {
                    stringSubNumber = matcher.group(1);
                    if (Glob.isInteger(stringSubNumber)) {
                        subCounter = Integer.parseInt(stringSubNumber);
                        switchedError = false;
                    } else {
                        switchedError = true;
                        Glob.circuit.writeLog("Elem", "Wrong label name in GestureDetector");
                        // One malformed "switched-" name stops the scan and leaves switchedError
                        // set, so the switch is not toggled even if valid names were seen before
                        // it.
                        break;
                    }
                } else {
                    switchedError = true;
                    Glob.circuit.writeLog("Elem", "Wrong label name in GestureDetector");
                    break;
                }

                // Obtain maximum subelement number
                if (subCounter > max) {
                    max = subCounter;
                }
            }
        }

        // max starts at 1, so an element whose only subelement is switched-1 keeps active sub 1.
        if (switchedError == false) {
            // Compute the next switched-XX subelement index
            if (max > getActiveSub()) {
                j = getActiveSub() + 1;
            } else {
                j = 1;
            }

            // Set the new active sub
            setActiveSub(j);

            // Update, process and paint subelements
            processAndPaintSubelements(null, false, false, false);
            circuitMainCanvasInvalidate();
            Glob.valueChanged = true;  // switch toggled, set "value changed" flag
        }
    }

    // Set the user-defined coordinate system origin (origin type subelement)
    public void setUserOrigin() {
        String text;
        String newSubText;
        String freeTitle;

        if (getActiveSubText() != null) {
            // The first character of the active subelement text is set aside here and put back
            // unchanged before saving (see below).
            text = getActiveSubText().substring(1);
        } else {
            text = "";
        }

		// Set origin type subelement value field to "User"
        // Use below Pattern to search only for the "type~origin" subelement together with its "value" field; 8 = Pattern.MULTILINE
        newSubText = text;
        // group(1) spans from "type~origin|" to "value~" inside one subelement, because [^`]
        // cannot cross the backtick separator. Only the value text up to the next | or ` is
        // replaced. Example: "type~origin|\ntitle~subelement1|\nname~Origin|\nvalue~Auto" becomes
        // "...value~User".
        Pattern p = Pattern.compile(String.format("(type~%s[|]\\s*[^`]*%s~)[^|`]*", "origin", "value"), 8);
        Matcher matcher = p.matcher(newSubText);
        if (matcher.find()) {
            newSubText = matcher.replaceFirst(matcher.group(1) + "User");
        } else {
            if (!text.equals("")) {
                // Subelements are separated by "`\n". No separator is added when the text is
                // empty, so the new subelement does not start with a blank entry.
                newSubText += "`\n";
            }
            freeTitle = findFreeTitle();
            newSubText += String.format(Locale.ROOT, "type~origin|\ntitle~%s|\nname~Origin|\nvalue~User", freeTitle);
        }

        // Update subelement text
        newSubText = getActiveSubText().substring(0, 1) + newSubText;  // reinsert the first character
        setActiveSubText(newSubText);
    }

    // find a free title to be assigned to an origin type subelement of the current element (e.g. subelement1, subelement2, ...)
    public String findFreeTitle() {
        String text;
        String[] splitStr1;
        String[] splitStr2;
        // Titles subelement1..subelement999 map to indexes 1..999. Numbers outside that range are
        // ignored.
        int[] takenTitle = new int[1000];  // index 0 is not used

        // create the array of taken titles
        for (int i=0; i<takenTitle.length; i++) {
            takenTitle[i] = 0;
        }
        text = getActiveSubText().substring(1);
        if (text != null && !text.equals("")) {
            splitStr1 = text.split("\\`");
            if (splitStr1 != null && splitStr1.length >= 1) {
                for (int i=0; i<splitStr1.length; i++) {
                    splitStr2 = splitStr1[i].split("\\|");
                    if (splitStr2 != null && splitStr2.length >= 2) {
                        // Only the second "|" field of each subelement is examined for
                        // "title~...". A title placed in any other field is not counted.
                        splitStr2 = splitStr2[1].split("\\~");
                        if (splitStr2 != null && splitStr2.length == 2) {
                            String subKey = splitStr2[0].trim();
                            String subValue = splitStr2[1].trim();
                            // Check the "title" subelement field
                            if (subKey.equals("title") && subValue.startsWith("subelement") && subValue.length() > 10) {
                                if (Glob.isInteger(subValue.substring(10))) {
                                    int number = Integer.parseInt(subValue.substring(10));
                                    if (number >= 1 && number <= 999) {
                                        takenTitle[number] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
                // Returns the lowest free number. Example: with subelement1 and subelement3 taken,
                // the result is subelement2.
                for (int i=1; i<takenTitle.length; i++) {
                    if (takenTitle[i] == 0) {
                        return String.format(Locale.ROOT, "subelement%d", i);
                    }
                }
                // When 1..999 are all taken, this returns a title that is already in use.
                return "subelement999";  // all titles from 1 to 999 are taken
            } else {
                return "subelement1";
            }
        } else {
            return "subelement1";
        }
    }

    /**
     * Digital elements are recognised by exact name match. A "Custom element" is digital when its
     * digitalTechnology value parameter is non-null.
     */
    public boolean isDigitalElement() {
        if (getName().equals("NOT gate") ||
            getName().equals("AND gate") ||
            getName().equals("NAND gate") ||
            getName().equals("OR gate") ||
            getName().equals("NOR gate") ||
            getName().equals("XOR gate") ||
            getName().equals("XNOR gate") ||
            getName().equals("SR latch") ||
            getName().equals("D flip-flop") ||
            getName().equals("T flip-flop") ||
            getName().equals("JK flip-flop") ||
            getName().equals("7-segment display") ||
            getName().equals("7-segment decoder")) {
            return true;
        } else if (getName().equals("Custom element")) {
            if (getCustomParameterByType("digitalTechnology", "value") != null) {  // customParameter parameter exists and is not null
                return true;
            } else {
                return false;
            }
        } else if (getName().startsWith("Custom")) {
            // For other "Custom..." names, the symbol subelement's value decides. Each pin-count
            // name accepts only its own symbol set.
            String symbolValue = null;
            Sub tmpSub = getSubOfType("symbol");
            if (tmpSub != null && tmpSub.getValue() != null) {
                symbolValue = tmpSub.getValue().toString();
            }
            if (tmpSub != null && symbolValue != null &&
                ((getName().equals("Custom 2-pin 2") && (symbolValue.equals("Buffer-2-sym") ||
                                                         symbolValue.equals("Inverter-2-sym") ||
                                                         symbolValue.equals("Schmitt-trigger-2-sym") ||
                                                         symbolValue.equals("Schmitt-trigger-inv-2-sym"))) ||
                 (getName().equals("Custom 2-pin") && (symbolValue.equals("Buffer-sym") ||
                                                       symbolValue.equals("Inverter-sym") ||
                                                       symbolValue.equals("Schmitt-trigger-sym") ||
                                                       symbolValue.equals("Schmitt-trigger-inv-sym"))) ||
                 (getName().equals("Custom 3-pin") && (symbolValue.equals("AND-sym") ||
                                                       symbolValue.equals("NAND-sym"))) ||
                 (getName().equals("Custom 3-pin") && (symbolValue.equals("OR-sym") ||
                                                       symbolValue.equals("NOR-sym") ||
                                                       symbolValue.equals("XOR-sym") ||
                                                       symbolValue.equals("XNOR-sym"))) ||
                 (getName().equals("Custom 4-pin 3") && (symbolValue.equals("AND-3-sym") ||
                                                         symbolValue.equals("NAND-3-sym"))) ||
                 (getName().equals("Custom 4-pin 3") && (symbolValue.equals("OR-3-sym") ||
                                                         symbolValue.equals("NOR-3-sym") ||
                                                         symbolValue.equals("XOR-3-sym") ||
                                                         symbolValue.equals("XNOR-3-sym"))) ||
                 (getName().equals("Custom 5-pin 2") && (symbolValue.equals("AND-4-sym") ||
                                                         symbolValue.equals("NAND-4-sym"))) ||
                 (getName().equals("Custom 5-pin 2") && (symbolValue.equals("OR-4-sym") ||
                                                         symbolValue.equals("NOR-4-sym") ||
                                                         symbolValue.equals("XOR-4-sym") ||
                                                         symbolValue.equals("XNOR-4-sym"))))) {
                return true;
            }
        }
        return false;
    }
}
