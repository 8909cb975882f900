/*
 * Measures, lays out and paints the whole circuit page. onMeasure and onLayout give every child
 * its LayoutParams size at the page origin. onDraw paints the background and grid inside the
 * current clip, and dispatchDraw paints the wire-start circle, the selection cross and the fading
 * flash over the children. The marker setters change fields and call only super.invalidate, so the
 * page is redrawn without touching each child. animatePosition drives Glob.mShiftY frame by frame
 * and hands each value to Glob.circuit, which reapplies the zoom and pan.
 */
package com.sellemex.electriccircuitstudio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * The circuit page: a RelativeLayout in page units that holds the views of the elements, their
 * labels and the junctions. Each child is placed by its own translation, so the page origin is
 * the child origin. The page is zoomed and panned as a whole by Glob.mScaleFactor and
 * Glob.mShiftX/Y (screen = page * scale + shift), set by Circuit.updateCanvasSizes. It draws the
 * background, the grid and the wire and selection markers itself.
 */
public class MainCanvas extends RelativeLayout {
    private final Paint backgroundPaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final Rect clip = new Rect();

    /**
     * Only one vertical scroll runs at a time, because animatePosition cancels the previous one
     * through stopAnimation.
     */
    private ValueAnimator positionAnimator;
    /**
     * The running fade of the flash marker, cancelled when a new flash starts or the markers are
     * reset.
     */
    private ValueAnimator markerAnimator;

    // Markers in page units. A wire start and a selection cross stay until hidden; the wire end
    // and the selection rectangle fade out.
    private boolean wireStartShown;
    private int wireStartX, wireStartY;
    private boolean crossShown;
    private int crossX, crossY;
    private boolean flashShown;
    private boolean flashIsRect;
    private int flashLeft, flashTop, flashRight, flashBottom;
    private int flashAlpha;

    public MainCanvas(MainActivity context) {
        super(context);
        // A ViewGroup skips its own onDraw by default; without this call the background and grid
        // would never be painted.
        setWillNotDraw(false);
        // Lets a child draw outside its own bounds and outside the padding instead of being cut at
        // those edges.
        setClipChildren(false);
        setClipToPadding(false);
        // Scaling about the page origin keeps page point (0, 0) fixed, as the mapping screen =
        // page * scale + shift requires.
        setPivotX(0);
        setPivotY(0);
        backgroundPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);    // hairline, one pixel at any zoom
        gridPaint.setColor(Color.parseColor("#22333333"));
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.STROKE);
        // This width is in page units, so the markers thicken and thin with the zoom, unlike the
        // hairline grid.
        markerPaint.setStrokeWidth(7.0f);
    }

    /**
     * Colour of the grid lines (from the circuit settings).
     */
    public void setGridColor(int color) {
        gridPaint.setColor(color);
        invalidate();
    }

    /**
     * Invalidates the children too: they lay themselves out in their own onDraw, so a page
     * redraw must reach every one of them.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    /**
     * Measures itself and the children at the sizes in their LayoutParams, unclamped by the
     * parent: the page is larger than the frame, and a child may be larger than the visible part
     * of the page. A child that has not sized itself yet (it does so in its first onDraw) is
     * empty, so that it covers nothing until then.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A positive width in the LayoutParams is taken as the page size; otherwise the size
        // offered by the parent is used.
        int w = (lp != null && lp.width > 0) ? lp.width : MeasureSpec.getSize(widthMeasureSpec);
        int h = (lp != null && lp.height > 0) ? lp.height : MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            ViewGroup.LayoutParams clp = child.getLayoutParams();
            child.measure(childSpec(clp.width, w), childSpec(clp.height, h));
        }
        setMeasuredDimension(w, h);
    }

    private static int childSpec(int size, int pageSize) {
        // Fixed sizes and MATCH_PARENT become EXACTLY; anything else, such as WRAP_CONTENT, is
        // measured UNSPECIFIED with no limit.
        if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(pageSize, MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    /**
     * Every child sits at the page origin (plus its margins) and is moved by its translation.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // The bounds l, t, r and b are ignored: positions come only from the margins and the
            // child's translation.
            int left = 0, top = 0;
            if (child.getLayoutParams() instanceof MarginLayoutParams) {
                left = ((MarginLayoutParams) child.getLayoutParams()).leftMargin;
                top = ((MarginLayoutParams) child.getLayoutParams()).topMargin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Painting only the clip rectangle, in page units, limits the work to the part being
        // redrawn.
        canvas.getClipBounds(clip);
        backgroundPaint.setColor(Glob.canvas_background_color);
        canvas.drawRect(clip, backgroundPaint);
        if (Glob.showGrid && Glob.GRID_SPACING > 0) {
            int g = Glob.GRID_SPACING;
            // Rounds the clip edge down to a grid line, and the float division makes negative
            // values round down too. With g = 50, left 130 gives 100 and left -120 gives -150; the
            // max below lifts -150 to 0, so no line lies left of or above the page.
            int x0 = (int) Math.floor((float) clip.left / g) * g;
            int y0 = (int) Math.floor((float) clip.top / g) * g;
            for (int x = Math.max(x0, 0); x <= clip.right; x += g) {
                canvas.drawLine(x, Math.max(clip.top, 0), x, clip.bottom, gridPaint);
            }
            for (int y = Math.max(y0, 0); y <= clip.bottom; y += g) {
                canvas.drawLine(Math.max(clip.left, 0), y, clip.right, y, gridPaint);
            }
        }
    }

    /**
     * Draws the markers above the element views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the markers that follow lie on top of them.
        super.dispatchDraw(canvas);
        markerPaint.setColor(Glob.SELECTED_ELEMENT_COLOR);
        // Forces full opacity whatever alpha the colour carries; only the flash uses a lower
        // alpha.
        markerPaint.setAlpha(255);
        if (wireStartShown) {
            canvas.drawCircle(wireStartX, wireStartY, 25, markerPaint);
        }
        if (crossShown) {
            canvas.drawLine(crossX - 40, crossY, crossX + 40, crossY, markerPaint);
            canvas.drawLine(crossX, crossY - 40, crossX, crossY + 40, markerPaint);
        }
        if (flashShown) {
            markerPaint.setAlpha(flashAlpha);
            // For a circle, flashLeft and flashTop are its centre, and right and bottom go unused.
            if (flashIsRect) canvas.drawRect(flashLeft, flashTop, flashRight, flashBottom, markerPaint);
            else canvas.drawCircle(flashLeft, flashTop, 25, markerPaint);
        }
    }

    public void showWireStart(int x, int y) {
        wireStartShown = true;
        wireStartX = x;
        wireStartY = y;
        // Redraws only the page itself; the overridden invalidate would also invalidate every
        // child.
        super.invalidate();
    }

    public void hideWireStart() {
        wireStartShown = false;
        super.invalidate();
    }

    public void showSelectionCross(int x, int y) {
        crossShown = true;
        crossX = x;
        crossY = y;
        super.invalidate();
    }

    public void hideSelectionCross() {
        crossShown = false;
        super.invalidate();
    }

    /**
     * Shows a circle (rect false) or a rectangle that fades out over 400 ms.
     */
    public void flash(boolean rect, int left, int top, int right, int bottom) {
        flashIsRect = rect;
        flashLeft = left;
        flashTop = top;
        flashRight = right;
        flashBottom = bottom;
        flashShown = true;
        if (markerAnimator != null) markerAnimator.cancel();
        // The alpha runs from 255 to 0 over 400 ms. Each frame stores it and redraws the page, and
        // the end listener hides the flash.
        markerAnimator = ValueAnimator.ofInt(255, 0);
        markerAnimator.setDuration(400);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashAlpha = (Integer) animation.getAnimatedValue();
                MainCanvas.super.invalidate();
            }
        });
        markerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flashShown = false;
                MainCanvas.super.invalidate();
            }
        });
        markerAnimator.start();
    }

    /**
     * Clears all markers (when a new circuit is loaded).
     */
    public void resetMarkers() {
        // No redraw is requested here, so the cleared markers disappear at the next page
        // invalidate.
        if (markerAnimator != null) markerAnimator.cancel();
        wireStartShown = false;
        crossShown = false;
        flashShown = false;
    }

    /**
     * Scrolls the page vertically to the shift targetShiftY (screen pixels) in ms milliseconds.
     */
    public void animatePosition(int targetShiftY, long ms) {
        stopAnimation();
        // Starts from the current shift, so a scroll interrupted by stopAnimation continues from
        // where it stopped.
        positionAnimator = ValueAnimator.ofFloat(Glob.mShiftY, targetShiftY);
        // A zero or negative time becomes 1 ms, so the animator still runs and its last frame sets
        // the target shift.
        positionAnimator.setDuration(Math.max(ms, 1));
        positionAnimator.setInterpolator(new DecelerateInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The shift is rounded to whole pixels, then the circuit reapplies the transform
                // and moves the scroll bars. Nothing is applied while no circuit exists.
                Glob.mShiftY = Math.round((Float) animation.getAnimatedValue());
                if (Glob.circuit != null) {
                    Glob.circuit.updateCanvasSizes();
                    Glob.circuit.updateScrollBars();
                }
            }
        });
        positionAnimator.start();
    }

    /**
     * Stops a running animatePosition where it is.
     */
    public void stopAnimation() {
        if (positionAnimator != null) {
            // Cancelling keeps Glob.mShiftY at the last frame's value and does not jump to the
            // target.
            positionAnimator.cancel();
            positionAnimator = null;
        }
    }
}
