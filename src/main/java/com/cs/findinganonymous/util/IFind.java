/*
 * Declares restart, zoom in and out, photo capture and touched-bitmap handling for an implementing
 * view.
 */
package com.cs.findinganonymous.util;

import android.graphics.Bitmap;

public interface IFind {

    void restartView();

    boolean zoomIn() ;

    boolean zoomOut() ;

    void takephoto();

    void onTouchPhoto(Bitmap bitmap);
}
