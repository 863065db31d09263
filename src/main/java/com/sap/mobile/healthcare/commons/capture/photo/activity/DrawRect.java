package com.sap.mobile.healthcare.commons.capture.photo.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * View which just draws a rect on canvas
 */
public class DrawRect extends View
{
    private Rect rect;
    private boolean focused = false;

    /**
     * Draw a rect on screen position
     * 
     * @param context
     *            application context
     * @param rect
     *            rect position
     * @param focused
     *            true if this is a focused rect
     */
    public DrawRect(Context context, Rect rect, boolean focused)
    {
        super(context);
        this.rect = rect;
        this.focused = focused;
    }

    // draw the rect
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // A new Paint is built on every draw. The color is light grey until focus succeeds, then
        // green.
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);

        if (!focused)
        {
            p.setColor(Color.LTGRAY);
        }
        else
        {
            p.setColor(Color.GREEN);
        }

        p.setStrokeWidth(2);
        p.setStrokeCap(Paint.Cap.ROUND);

        canvas.drawRect(rect, p);
    }

    /**
     * Focus the rect
     * 
     * @param focused
     *            true, this is a focused rect otherwise false
     */
    public void setFocused(boolean focused)
    {
        this.focused = focused;
        // invalidate schedules a redraw so the color change shows; it must be called on the UI
        // thread.
        this.invalidate();
    }

    /**
     * Move this rect to new position
     * 
     * @param newRect
     *            the new rect
     * @param focused
     *            true then focused otherwise false
     */
    public void moveRect(Rect newRect, boolean focused)
    {
        // The rectangle is replaced rather than copied, so later changes to newRect by the caller
        // also move the drawn rectangle.
        this.rect = newRect;
        this.focused = focused;
        this.invalidate();
    }
}
