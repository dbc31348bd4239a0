package com.talvavo.gallery.data;

import android.content.Context;

import java.io.File;

/**
 * Cache of decoded thumbnails, kept in the app's cache folder.
 */
public class ImageCacheService {
    private final File mCacheDir;

    public ImageCacheService(Context context) {
        mCacheDir = new File(context.getCacheDir(), "imgcache");
    }
}
