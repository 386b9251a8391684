/*
 * Draws a horizontal black bar from the left edge whose width is a percentage of the view width.
 * setLineProgress turns the percentage into pixels and invalidates, and onDraw paints the bar over
 * a transparent rectangle.
 */
package com.torlelio.goodiesradio2.v303.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineProgress extends View {

    /**
     * Pixel width of the bar, not the percentage.
     */
    public int progress;
    public Paint progressPaint = new Paint();

    public LineProgress(Context context) {
        super(context);
    }

    public LineProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        progressPaint = new Paint();
        progressPaint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0,0,getWidth(), getHeight(), progressPaint);

        progressPaint = new Paint();
        progressPaint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, progress, getHeight(), progressPaint);
    }

    public void setLineProgress(int progress) {
        // Multiplying before dividing keeps integer precision, e.g. width 400 and 25 gives 400 *
        // 25 / 100 = 100 pixels; the width is read now, so a call before layout stores 0 and a
        // later resize does not rescale.
        this.progress = getWidth() * progress / 100;

        invalidate();
    }
}
