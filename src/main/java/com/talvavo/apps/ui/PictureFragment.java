/*
 * Displays one pager page: reads a URL and caption from its arguments, turns the URL into the
 * default-size image URL and has Picasso load it into the fragment itself as a Target. The bitmap
 * comes from the local file when it exists, from a background download of that file when the
 * offline-images preference is on, or otherwise straight from the network. onBitmapLoaded hides
 * the progress view, shows the bitmap, keeps a weak reference for the save and share menu items
 * and attaches pinch zoom. The slideshow callbacks start and clear a zoom animation, and
 * setUserVisibleHint starts it when this page is shown during a slideshow.
 */
package com.talvavo.apps.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.LogUtils;
import com.talvavo.apps.util.SharedPrefUtils;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureFragment extends SherlockFragment implements
        PictureActivity.SlideshowCallbacks, Target {
    private static final String TAG = "PictureFragment";

    public interface InitBundle {

        public static final String THUMB_URL = "image.thumb.urls";

        public static final String IMAGE_URL = "image.urls";

        public static final String IMAGE_CAPTION = "image.caption";
    }

    private LinearLayout progress;

    private ImageView imageView;

    private TextView tvCaption;

    private String mUrl;

    /**
     * A weak reference does not keep the bitmap alive, so get() can return null once it is
     * collected.
     */
    private WeakReference<Bitmap> mImageBitmap;


    /**
     * Data travels in the arguments bundle, so it survives the fragment being recreated; caption
     * may be null.
     */
    public static PictureFragment newInstance(String url, String caption) {
        PictureFragment fragment = new PictureFragment();

        Bundle arg = new Bundle();
        arg.putString(InitBundle.IMAGE_URL, url);
        arg.putString(InitBundle.IMAGE_CAPTION, caption);
        fragment.setArguments(arg);
        return fragment;
    }

    public void fireTrackerEvent(String label) {
    }

    /**
     * Public no-argument constructor, needed by the framework to recreate the fragment.
     */
    public PictureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture, container, false);
        progress = (LinearLayout) rootView.findViewById(R.id.progress_container);
        imageView = (ImageView) rootView.findViewById(R.id.detail_picture);
        tvCaption = (TextView) rootView.findViewById(R.id.tv_image_caption);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for the fragment.
        setHasOptionsMenu(true);

        // This resized URL is used for the local cache path, the network load and the file name on
        // save or share.
        mUrl = Utils.getDefaulSizedImageUrl(getArguments().getString(InitBundle.IMAGE_URL));
        Picasso picasso = Picasso.with(getActivity());
        final File localFile = new File(Utils.getFilePathFromUrl(getActivity(), mUrl));
        if (localFile.exists()) {
            picasso.load(localFile).into(this);
        } else if (SharedPrefUtils.getBoolean("pref_experiment_offline_images")) {
            // The page can be left before the task runs or ends, and getActivity() is null then.
            final Context context = getActivity().getApplicationContext();
            Utils.executeAsyncTask(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    Utils.downloadPicture(context, mUrl);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Picasso.with(context).load(localFile).into(PictureFragment.this);
                }
            }, (Void) null);
        } else {
            Picasso.with(getActivity()).load(mUrl).into(this);
        }

        // A null or empty caption is hidden with INVISIBLE, which keeps its layout space.
        if (!TextUtils.isEmpty(getArguments().getString(InitBundle.IMAGE_CAPTION))) {
            tvCaption.setText(getArguments().getString(InitBundle.IMAGE_CAPTION));
            tvCaption.setVisibility(View.VISIBLE);
        } else {
            tvCaption.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_picture, menu);

        // Picks the share icon variant matching the current theme.
        if (TemplateUtils.isHoloTheme(getActivity())) {
            menu.findItem(R.id.menu_share).setIcon(R.drawable.ic_action_share_dark);
        } else {
            menu.findItem(R.id.menu_share).setIcon(R.drawable.ic_action_share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        super.onOptionsItemSelected(item);

        // Before any bitmap has loaded, no item is handled and false is returned.
        if (mImageBitmap == null) {
            LogUtils.LOGD(TAG, "mImageBitmap is null at onOptionsItemSelected");
            return result;
        }

        Bitmap bitmap = mImageBitmap.get();

        switch (item.getItemId()) {
            case R.id.menu_save: {
                HelpUtils.fireTrackerActionItem(getActivity(), "Save Picture");
                String filePath = Utils.getPublicPicturesDir(getActivity()).getPath();
                // The file name is a hash of mUrl, so saving the same picture again writes the
                // same name.
                File file = Utils.saveBitmap(bitmap, filePath, Utils.hashKeyForDisk(mUrl), Bitmap.CompressFormat.JPEG);
                // A null or missing file is reported with the storage-unmounted message.
                if (file != null && file.exists()) {
                    Utils.scanMediaConnection(getActivity(), file.getAbsoluteFile());
                    // Show Completed Notification
                    Utils.showNotificationDownloadCompleted(Uri.fromFile(file));
                } else {
                    Toast.makeText(getActivity(), R.string.msg_unmount_usb, Toast.LENGTH_SHORT).show();
                }
                result = true;
            }
                break;

            case R.id.menu_share: {
                // Sharing writes the bitmap into the cache directory and offers it through a
                // chooser as an image stream.
                String filePath = Utils.getCacheDir(getActivity()).getPath();
                File file = Utils.saveBitmap(bitmap, filePath, Utils.hashKeyForDisk(mUrl), Bitmap.CompressFormat.JPEG);
                if (file != null && file.exists()) {
                    Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity()).setType("image/*")
                            .setStream(Uri.fromFile(file)).getIntent();
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                }
                result = true;
            }
                break;
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        boolean isSlideshowing = false;

        // This can run before the fragment is attached, when getActivity() is null; the slideshow
        // is then treated as off. The host must be a PictureActivity.
        if (getActivity() != null) {
            isSlideshowing = ((PictureActivity) getActivity()).isSlideshowing();
        }

        if (isVisibleToUser && isSlideshowing) {
            startSlideshowing();
        }

    }

    // #################### Interface ####################
    @Override
    public void startSlideshowing() {
        // reset() lets the animation replay from its start each time a page is shown.
        Animation zoomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        zoomAnim.reset();

        // imageView is null until onCreateView has run.
        if (imageView != null) {
            imageView.clearAnimation();
            imageView.startAnimation(zoomAnim);
        }
    }

    @Override
    public void stopSlideshowing() {
        if (imageView != null) {
            imageView.clearAnimation();
        }
    }

    // #################### Interface implements Target (Picasso) ####################
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        progress.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(bitmap);
        mImageBitmap = new WeakReference<Bitmap>(bitmap);
        // Attaches pinch and double-tap zoom to the ImageView that now shows the bitmap.
        new PhotoViewAttacher(imageView);
    }

    @Override
    public void onBitmapFailed() {
        // Failure is only logged; the progress view stays visible.
        Log.w(TAG, "Picasso error");
    }

}
