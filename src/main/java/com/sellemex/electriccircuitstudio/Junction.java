/*
 * Keeps one circuit node at a screen position and draws it as a small View placed on the circuit's
 * main canvas. The View's onDraw takes one of two complementary branches. The normal branch draws
 * a filled dot only when hasDot is set. The selection branch runs only when Glob.wiresUsingNodes,
 * Glob.nodeIsSelected and this junction's own nodeIsSelected are all true, and it adds a ring
 * around the node. Each branch resizes and translates the View so the drawing stays centred on
 * key.
 */
package com.sellemex.electriccircuitstudio;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Junction {
        private View mainCanvas;
        private List<Pin> pinList = new ArrayList<>();
        /**
         * Fill colour is fixed at construction from Glob.activateNodeColor; later changes to that
         * flag or to the colours do not recolour an existing junction.
         */
        private Paint paint = new Paint();
        /**
         * Stroke paint for the selection ring; its colour is set again on every selected draw, so
         * a change to Glob.selectedNodeColor shows on the next redraw.
         */
        private Paint paintWire;
        private Pos key;
        private int pinCount;
        private boolean hasDot;
        private boolean nodeIsSelected;

        public View getMainCanvas() {
            return mainCanvas;
        }

        public void setMainCanvas(View mainCanvas) {
            this.mainCanvas = mainCanvas;
        }

        public List<Pin> getPinList() {
            return pinList;
        }

        public void setPinList(List<Pin> pinList) {
            this.pinList = pinList;
        }

        public Pos getKey() {
            return key;
        }

        public void setKey(Pos key) {
            this.key = key;
        }

        public int getPinCount() {
            return pinCount;
        }

        public void setPinCount(int pinCount) {
            this.pinCount = pinCount;
        }

        public boolean getHasDot() {
            return hasDot;
        }

        public void setHasDot(boolean hasDot) {
            this.hasDot = hasDot;
        }

        public Paint getPaint() {
            return paint;
        }

        public boolean getNodeIsSelected() {
            return nodeIsSelected;
        }

        public void setNodeIsSelected(boolean nodeIsSelected) {
            this.nodeIsSelected = nodeIsSelected;
        }

        //Constructors

        public Junction(final MainActivity context, Pos pos) {

            paint.setStyle(Paint.Style.FILL);

            if (Glob.activateNodeColor) {
                paint.setColor(Glob.nodeColor);
            } else {
                paint.setColor(Glob.wire_color);
            }

            paintWire = new Paint();
            paintWire.setStyle(Paint.Style.STROKE);
            paintWire.setStrokeWidth(10);

            nodeIsSelected = false;

            // key is a new Pos holding the caller's coordinates, so later changes to pos do not
            // move the junction.
            key = new Pos();
            key.x = pos.x;
            key.y = pos.y;
            hasDot = false;

            mainCanvas = new View(context) {

                @Override
                protected void onDraw(Canvas canvas) {

                    super.onDraw(canvas);

                    if (!Glob.wiresUsingNodes || !Glob.nodeIsSelected || !nodeIsSelected) {
                        if (hasDot) {
                            canvas.save();
                            canvas.drawCircle(Glob.NODE_DOT_RADIUS, Glob.NODE_DOT_RADIUS, Glob.NODE_DOT_RADIUS, paint);
                            canvas.restore();

                            // The cast needs the View's parent to use RelativeLayout params. The
                            // View is sized to the dot's diameter and shifted back by one radius,
                            // so the dot drawn at (radius, radius) lands on key.
                            ViewGroup.LayoutParams paramPaint = getLayoutParams();
                            ((RelativeLayout.LayoutParams) paramPaint).width = Glob.NODE_DOT_RADIUS * 2;
                            ((RelativeLayout.LayoutParams) paramPaint).height = Glob.NODE_DOT_RADIUS * 2;
                            setLayoutParams(paramPaint);
                            setTranslationX(key.x - Glob.NODE_DOT_RADIUS);
                            setTranslationY(key.y - Glob.NODE_DOT_RADIUS);
                        }
                    }

                    if (Glob.wiresUsingNodes && Glob.nodeIsSelected && nodeIsSelected) {
                        if (hasDot) {
                            canvas.save();
                            // When selected, the dot is drawn at (35, 35), the centre of the 70 by
                            // 70 box, instead of at (radius, radius).
                            canvas.drawCircle(35, 35, Glob.NODE_DOT_RADIUS, paint);
                            canvas.restore();
                        }

                        paintWire.setColor(Glob.selectedNodeColor);
                        canvas.save();
                        canvas.drawCircle(35, 35, 35, paintWire);
                        canvas.restore();

                        // Selected layout is a fixed 70 by 70 box: for key (100, 50) the
                        // translation is (65, 15), so the ring of radius 35 drawn at (35, 35) is
                        // centred on (100, 50).
                        ViewGroup.LayoutParams paramPaint = getLayoutParams();
                        ((RelativeLayout.LayoutParams) paramPaint).width = 70;
                        ((RelativeLayout.LayoutParams) paramPaint).height = 70;
                        setLayoutParams(paramPaint);
                        setTranslationX(key.x - 35);
                        setTranslationY(key.y - 35);
                    }
                }
            };

            // The View goes onto the circuit's main canvas during construction, so Glob.circuit
            // must already exist before any Junction is built.
            Glob.circuit.getMainCanvas().addView(mainCanvas);
            Glob.sendViewToBack(mainCanvas);
        }

    }
