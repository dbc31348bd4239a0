/*
 * Process-wide application object. onCreate stores the application context and the secure Android
 * ID in static fields, initialises helper utilities and starts push registration. It may then
 * start crash reporting, and it hands the context to analytics. Other classes read the context, ID
 * and a splash-shown flag through static getters, which return null or false if read before
 * onCreate has run. The gallery services (data manager, image cache, thread pool and download
 * cache) are built on first request under the instance lock, so each is created at most once. One
 * user background bitmap and its source URL are kept in a static holder.
 */
package com.talvavo.apps.store;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.talvavo.app.R;
import com.talvavo.apps.gcm.ServerUtilities;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.UpdateHelper;
import com.talvavo.gallery.app.GalleryApp;
import com.talvavo.gallery.data.DataManager;
import com.talvavo.gallery.data.DownloadCache;
import com.talvavo.gallery.data.ImageCacheService;
import com.talvavo.gallery.util.ThreadPool;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY", 
				mode = ReportingInteractionMode.TOAST, 
				resToastText = R.string.crash_toast_text,
				additionalSharedPreferences = "lyly.setting.prefs"
			)	
public class TalvavoApplication extends Application implements GalleryApp {
	private static final String tag = "TalvavoApplication";
	private static Context gAppContext;
	private static String gDeviceId; // AndroidId to identify each user.
	/**
	 * A process-lifetime flag: nothing here sets it except setSplashScreenShown, so it only
	 * returns to false when the process restarts.
	 */
	private static boolean gSplashScreenShown = false;
    private AsyncTask<Void, Void, Void> mGCMRegisterTask;
	
	/**
	 * Pairs a background bitmap with the URL it was loaded from, so hasUserBackground can tell
	 * whether a given URL is already in memory.
	 */
	public class UserDefined {
		public Bitmap   bmBackground;
		public String  urlBackground;
	}
	
	public static UserDefined mUserDrawable; 
	
	private DataManager mDataManager;
	private ImageCacheService mImageCacheService;
	private ThreadPool mThreadPool;	
	private DownloadCache mDownloadCache;
	
	
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes, passed to DownloadCache as its capacity.
	 */
	private static final long DOWNLOAD_CAPACITY = 64 * 1024 * 1024; // 64M
	private static final String DOWNLOAD_FOLDER = "download";
	
	public TalvavoApplication() {
		
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
		// Stored first because UIUtils.init and the static getAppContext, which other classes and
		// the push task below rely on, need it.
		gAppContext = getApplicationContext();        
		gDeviceId = Settings.Secure.getString(gAppContext.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
        
	    UIUtils.init(gAppContext);
		SharedPrefUtils.init();
		UpdateHelper.init();	
		registerGCMClient();

		// Crash reporting is started only when the package name differs from "com.talvavo.app".
		if (!getPackageName().equals("com.talvavo.app")) {
			ACRA.init(this);
		}
		
        EasyTracker.getInstance().setContext(this);			
    }
    
    public static Context getAppContext() {
        return gAppContext;
	}
    
    public static String getAndroidId() {
    	return gDeviceId;
    }
    
    public static boolean hasSplashScreenShown() {
    	return gSplashScreenShown;    	
    }
    
    public static void setSplashScreenShown(boolean shown) {
    	gSplashScreenShown = shown;
    }
    
    /**
     * When no background has been set, this creates the holder with the bundled empty-person
     * image. Once setUserBackground has run, it returns the stored bitmap and does not use the
     * context.
     */
    public Bitmap getUserBackground(Context context) {
    	if (mUserDrawable == null) {
    		mUserDrawable = new UserDefined();
    		mUserDrawable.bmBackground = 
    			BitmapFactory.decodeResource(context.getResources(), R.drawable.person_image_empty);
    	}
    	
    	return mUserDrawable.bmBackground;
    }
    
    /**
     * Replaces the holder outright after recycling the previous bitmap, so callers must not keep
     * drawing a bitmap they got earlier from getUserBackground.
     */
    public void setUserBackground(String url, Bitmap bm) {
		if (mUserDrawable != null) {
			mUserDrawable.bmBackground.recycle();
	    }
		
		mUserDrawable = new UserDefined();
		mUserDrawable.bmBackground = bm;
		mUserDrawable.urlBackground = url;
    }
    
	/**
	 * True only for a non-empty URL equal to the stored one; the context argument is not read.
	 */
	public boolean hasUserBackground(Context context, String url) {
		if (!TextUtils.isEmpty(url) && mUserDrawable != null) {
			return (url.equals(mUserDrawable.urlBackground));
		}
		
		return false;
	}
	
	/**
	 * There are three outcomes. If the device check throws, registration stops here. If no
	 * registration ID is stored, the device registers with the push service. If an ID exists but
	 * the server has not recorded it, a background task sends it to the app server.
	 */
	private void registerGCMClient() {
		try {
			GCMRegistrar.checkDevice(this);
		} catch (Exception e) {
			showGsfNotSupport();
			return;
		}
		
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (TextUtils.isEmpty(regId)) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {			
			boolean registered = GCMRegistrar.isRegisteredOnServer(this);
			if (!registered) {
				mGCMRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Runs off the main thread because it calls the app server. If that call
						// fails, the device's push registration is undone as well.
						boolean registered = ServerUtilities.register(getAppContext(), regId);
						if (!registered) {
							GCMRegistrar.unregister(getAppContext());
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clearing the reference marks the task as finished.
						mGCMRegisterTask = null;
					}
				};
				mGCMRegisterTask.execute(null, null, null);
			}
		}
	}
	
	private void showGsfNotSupport() {
	}

	public static String getContentAuthority() {
		return "com.talvavo.apps.sn2308";
	}
	
	@Override
	public Context getAndroidContext() {
		return this;
	}
	
	@Override
	public synchronized DataManager getDataManager() {
		if (mDataManager == null) {
			mDataManager = new DataManager(this);
			mDataManager.initializeSourceMap();
		}
		return mDataManager;
	}

	@Override
	public synchronized ImageCacheService getImageCacheService() {
		if (mImageCacheService == null) {
			mImageCacheService = new ImageCacheService(getAndroidContext());
		}
		return mImageCacheService;
	}
	
	@Override
	public synchronized ThreadPool getThreadPool() {
		if (mThreadPool == null) {
			mThreadPool = new ThreadPool();
		}
		return mThreadPool;
	}
	
	@Override
	public synchronized DownloadCache getDownloadCache() {
		if (mDownloadCache == null) {
			// The folder lives under the external cache dir. Because mkdirs can fail, the
			// directory is checked again, and a RuntimeException is thrown rather than building a
			// cache over a missing folder.
			File cacheDir = new File(getExternalCacheDir(), DOWNLOAD_FOLDER);
			
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
			
			if (!cacheDir.isDirectory()) {
				throw new RuntimeException(
						"fail to create: " + cacheDir.getAbsolutePath());
			}
			
			mDownloadCache = new DownloadCache(this, cacheDir, DOWNLOAD_CAPACITY);
		}
		
		return mDownloadCache;
	}	
}
