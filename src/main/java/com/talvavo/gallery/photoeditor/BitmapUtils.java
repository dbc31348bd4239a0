package com.talvavo.gallery.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvavo.apps.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private final Context mContext;

    public BitmapUtils(Context context) {
        mContext = context;
    }

    /**
     * Writes the picture turned clockwise by degrees into a new JPEG in the cache dir and returns
     * it; the source file is left as it is. On failure the source file is returned.
     */
    public File rotatePicture(File source, int degrees) {
        Bitmap bm = decodeMaxSampledBitmapFromFile(source.getPath());
        if (bm == null) {
            return source;
        }
        bm = com.talvavo.gallery.common.BitmapUtils.rotateBitmap(bm, degrees, true);
        FileOutputStream out = null;
        try {
            File rotated = File.createTempFile("IMG_", ".jpg", mContext.getCacheDir());
            out = new FileOutputStream(rotated);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return rotated;
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "rotatePicture failed", e);
            return source;
        } finally {
            bm.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes at the largest power-of-two sample size whose both sides stay at least reqWidth x
     * reqHeight; without a positive size the largest bitmap that fits is decoded. Null if the
     * file is no picture.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) {
            return decodeMaxSampledBitmapFromFile(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes at the smallest sample size that fits in memory, doubling it after each
     * OutOfMemoryError.
     */
    public static Bitmap decodeMaxSampledBitmapFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        for (int sample = 1; sample <= 32; sample *= 2) {
            options.inSampleSize = sample;
            try {
                return BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e) {
                LogUtils.LOGW(TAG, "out of memory at sample size " + sample);
            }
        }
        return null;
    }
}
