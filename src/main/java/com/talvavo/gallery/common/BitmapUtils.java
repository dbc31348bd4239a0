package com.talvavo.gallery.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * Returns the bitmap turned clockwise by the given degrees; with recycle the source is
     * recycled once a new bitmap was made.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees, boolean recycle) {
        if (degrees % 360 == 0 || source == null) {
            return source;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        if (recycle && rotated != source) {
            source.recycle();
        }
        return rotated;
    }
}
