package com.talvavo.gallery.data;

import com.talvavo.gallery.app.GalleryApp;

import java.io.File;

/**
 * Downloaded files kept under one folder, up to a capacity in bytes.
 */
public class DownloadCache {
    private final GalleryApp mApplication;
    private final File mRoot;
    private final long mCapacity;

    public DownloadCache(GalleryApp application, File root, long capacity) {
        mApplication = application;
        mRoot = root;
        mCapacity = capacity;
    }
}
