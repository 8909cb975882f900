package com.sellemex.electriccircuitstudio;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

// Electrical Element(ELEM)
public class Elem {
    /**
     * This is a shared scratch path. Every shape resets it right after drawPath so the next moveTo
     * starts on an empty path. Draw calls on one instance must not interleave.
     */
    private Path indicatorPath;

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
}
