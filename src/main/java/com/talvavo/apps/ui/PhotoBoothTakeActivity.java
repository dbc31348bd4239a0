/*
 * Hosts PhotoBoothTakeFragment in a single pane and receives its callbacks, which may arrive on
 * worker threads. Each callback is posted to the UI thread, where it shows or dismisses one shared
 * progress dialog. On an out-of-memory report it offers a retry at full or reduced resolution and
 * reprocesses the picture on a new thread. On a null drawing cache it files a silent report and
 * offers a capture retry, which ends as a failed picture.
 */
package com.talvavo.apps.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvavo.app.R;
import com.talvavo.apps.util.HelpUtils;

import org.acra.ACRA;

public class PhotoBoothTakeActivity extends SimpleSinglePaneActivity implements PhotoBoothTakeFragment.Callbacks {

  private static final String tag = "PhotoBoothChooseActivity";
  private boolean actionBarShown;
  public static final int MEDIA_TYPE_IMAGE = 1;
  public static final int MEDIA_TYPE_VIDEO = 2;
  public static final String IMAGE_URL = "intent.image.url";
  /**
   * Progress dialog shared by all callbacks. It is created in onCreate, shown by onProgressPicture
   * and dismissed by each result or error callback.
   */
  private ProgressDialog pd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSlidingMenu().setSlidingEnabled(false);

    pd = new ProgressDialog(this);
    pd.setMessage(getString(R.string.description_process_booth));
  }

  @Override
  protected Fragment onCreatePane() {
    return new PhotoBoothTakeFragment();
  }

  @Override
  public void onPictureTaken(final boolean result) {
    // The fragment may call this from a worker thread, so dismissing the dialog and toggling the
    // camera action are posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        pd.dismiss();
        ((PhotoBoothTakeFragment) getFragment()).toggleCameraAction(result);
      }
    });
  }

  @Override
  public void onProgressPicture() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        pd.show();
      }
    });
  }

  @Override
  public void onPictureOOM() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        pd.dismiss();
        // Both buttons share one listener, which picks the sample size from the button pressed.
        new AlertDialog.Builder(PhotoBoothTakeActivity.this).setMessage(R.string.err_oom_photobooth)
            .setPositiveButton(R.string.retry, onRetryProcessPictures)
            .setNegativeButton(R.string.retry_in_low_resolution, onRetryProcessPictures).show();
      }
    });

    HelpUtils.trackEvent(mAppId, "PhotoBooth", "Out Of Memory");
  }

  protected DialogInterface.OnClickListener onRetryProcessPictures = new DialogInterface.OnClickListener() {
    // Kept across clicks because there is one listener per activity: the first low-resolution
    // retry uses sample size 2 and any later one uses 4. A full-resolution retry does not reset
    // it.
    private boolean secondTry;

    @Override
    public void onClick(DialogInterface dialog, final int which) {
      Thread taskThread = new Thread(new Runnable() {
        @Override
        public void run() {
          onProgressPicture();
          // Waits about four seconds in total while requesting garbage collection, before the
          // picture is processed again.
          wishSystemGcTrigger();
          int inSampleSize = 1;
          if (DialogInterface.BUTTON_POSITIVE == which) {
            inSampleSize = 1;
          } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            inSampleSize = (secondTry == false) ? 2 : 4;
            secondTry = true;
          }
          PhotoBoothTakeFragment photoBooth = (PhotoBoothTakeFragment) getFragment();
          // Processing runs on this worker thread, and onPictureTaken then posts the dialog
          // dismissal and the result to the UI thread.
          boolean result = photoBooth.processPictureTaken(inSampleSize);
          onPictureTaken(result);
        }

        private void wishSystemGcTrigger() {
          try {
            Thread.sleep(500);
            System.gc();
            Thread.sleep(500);
            Runtime.getRuntime().gc();
            Thread.sleep(3000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      });
      taskThread.start();
    }
  };

  @Override
  public void onDrawingCacheNull() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        pd.dismiss();
        new AlertDialog.Builder(PhotoBoothTakeActivity.this).setMessage(R.string.err_null_drawing_cache)
            .setPositiveButton(R.string.retry_capture, onRetryCapture).show();
      }
    });
    HelpUtils.trackEvent(mAppId, "PhotoBooth", "Null Drawing Cache");
    // Sends an error report without crashing the app.
    ACRA.getErrorReporter().handleSilentException(new RuntimeException("Failed getDrawingCache: NULL"));
  }

  protected DialogInterface.OnClickListener onRetryCapture = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      Thread taskThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // A capture retry only reports a failed picture. That dismisses the dialog and toggles
          // the fragment's camera action with false.
          onPictureTaken(false);
        }
      });
      taskThread.start();
    }
  };

}
