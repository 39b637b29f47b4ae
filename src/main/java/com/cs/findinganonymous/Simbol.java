/*
 * A bitmap button that remembers the rectangle it was last drawn into, so touches can be
 * hit-tested against it. Visibility only decides whether onDraw paints; setImage swaps the bitmap
 * used by later draws.
 */
package com.cs.findinganonymous;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Simbol {

    private Bitmap bmp = null;
    private boolean visible = true;
    private Rect rect;

    public Simbol(Bitmap bmp) {
        this.bmp = bmp;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    /**
     * 
     * @param canvas
     * @param rect
     */
    public void onDraw(Canvas canvas, Rect rect) {
        // The rectangle is kept by reference and recorded even while hidden, and isCollition uses
        // it as the hit area.
        this.rect = rect;
        if (visible) {
            canvas.drawBitmap(bmp, null, rect, null);
        }
    }

    /**
     * 
     * @param visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 
     * @param bmp
     */
    public void setImage(Bitmap bmp) {
        this.bmp = bmp;
    }

    /**
     * 
     * @param x
     * @param y
     * @return
     */
    public boolean isCollition(float x, float y) {
        // Bounds are exclusive on every side, so a touch exactly on an edge misses. Before the
        // first onDraw, rect is null and nothing matches.
        return rect != null && x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    /**
     * 
     * @return
     */
    public Rect getRect() {
        return rect == null ? new Rect() : rect;
    }
}
