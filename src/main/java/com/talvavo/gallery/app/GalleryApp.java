/*
 * Declares the services gallery code obtains from the application: its Android context, data
 * manager, thumbnail cache, worker threads and download cache.
 */
package com.talvavo.gallery.app;

import android.content.Context;

import com.talvavo.gallery.data.DataManager;
import com.talvavo.gallery.data.DownloadCache;
import com.talvavo.gallery.data.ImageCacheService;
import com.talvavo.gallery.util.ThreadPool;

/**
 * What the gallery screens get from the application.
 */
public interface GalleryApp {
    Context getAndroidContext();

    DataManager getDataManager();

    ImageCacheService getImageCacheService();

    ThreadPool getThreadPool();

    DownloadCache getDownloadCache();
}
