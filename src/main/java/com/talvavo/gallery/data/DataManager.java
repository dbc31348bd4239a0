/*
 * Maps source names to content uris. initializeSourceMap fills the map only while it is empty,
 * registering the external image store as "local", so repeated calls add nothing; synchronization
 * keeps two first calls from racing.
 */
package com.talvavo.gallery.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.talvavo.gallery.app.GalleryApp;

import java.util.HashMap;

/**
 * Keeps the media sources the gallery reads, by name.
 */
public class DataManager {
    private final GalleryApp mApplication;
    private final HashMap<String, Uri> mSourceMap = new HashMap<String, Uri>();

    public DataManager(GalleryApp application) {
        mApplication = application;
    }

    public synchronized void initializeSourceMap() {
        if (mSourceMap.isEmpty()) {
            mSourceMap.put("local", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
    }
}
