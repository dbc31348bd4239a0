/*
 * Shows a cursor's rows as ViewPager pages, each a fragment_picture layout whose tag holds an
 * ItemInfo with the row position, the image URL from cursor column 1 and the quality last
 * requested. setPrimaryItem only records the newly selected position. finishUpdate then compares
 * it with the last primary position, and on a change it walks every attached page, asking
 * ensureImage for HIGH quality on the primary page and LOW on the rest. ensureImage loads the
 * picture's local file through Picasso, first downloading it on a background task when the file is
 * absent. The quality value only decides whether a load is started again.
 */
package com.talvavo.apps.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvavo.app.R;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * A {@link PagerAdapter} used to display pictures.
 */
class PhotoPagerAdapter extends PagerAdapter {
    private static final String TAG = "PhotoPagerAdapter";
    /**
     * Sentinel for "no position", used both for "no primary yet" and "no pending change".
     */
    private static final int ITEM_NONE = -1;
    private final Context mContext;
    private Cursor mCursor;

    public enum Quality {
        HIGH, LOW
    }

    public PhotoPagerAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    @Override
    public int getCount() {
        // A null cursor yields an empty pager rather than an error.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;

        // With no cursor nothing is inflated or added and null is returned.
        if (mCursor == null) {
            return view;
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the view is added to the container explicitly once its tag
        // is set.
        view = inflater.inflate(R.layout.fragment_picture, container, false);

        ItemInfo info = new ItemInfo();
        info.position = position;
        // Moves the adapter's only cursor, so its position is left at this row afterwards.
        mCursor.moveToPosition(position);
        info.imageUrl = mCursor.getString(1);
        // The tag is the page's only state; finishUpdate and ensureImage both read it back from
        // the view.
        view.setTag(info);
        container.addView(view);
        return view;
    }

    /**
     * Last position whose pages were given qualities; compared in finishUpdate to skip repeated
     * work.
     */
    private int mPrimaryItem = ITEM_NONE;
    /**
     * Pending primary position set by setPrimaryItem and consumed, then reset, by finishUpdate.
     */
    private int mNewPrimaryItem = ITEM_NONE;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Work is deferred to finishUpdate so it runs once per pager update, after pages were
        // added or removed.
        mNewPrimaryItem = position;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // Example: swiping from page 2 to 3 records 3; 3 != 2, so the child for 3 gets HIGH, the
        // children for 2 and 4 get LOW, and 3 becomes the primary. A later update without a new
        // setPrimaryItem sees ITEM_NONE and does nothing.
        if (mNewPrimaryItem != ITEM_NONE) {
            if (mNewPrimaryItem != mPrimaryItem) {
                int num = container.getChildCount();
                for (int i = 0; i < num; ++i) {
                    View child = container.getChildAt(i);
                    // Every child of the container must carry the ItemInfo tag set in
                    // instantiateItem.
                    int position = ((ItemInfo) child.getTag()).position;
                    Quality quality = (position == mNewPrimaryItem) ? Quality.HIGH : Quality.LOW;
                    ensureImage(child, quality);
                }
                mPrimaryItem = mNewPrimaryItem;
            }
            mNewPrimaryItem = ITEM_NONE;
        }
    }

    private void ensureImage(final View view, Quality quality) {
        final ItemInfo info = (ItemInfo) view.getTag();
        // Returning when the quality already matches keeps repeated updates from reloading an
        // image.
        if (info == null || info.imageQuality == quality) {
            return;
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.detail_picture);
        final File localFile = new File(Utils.getFilePathFromUrl(mContext, info.imageUrl));
        if (localFile.exists()) {
            Picasso.with(mContext).load(localFile).into(imageView);
            view.findViewById(R.id.progress_container).setVisibility(View.INVISIBLE);
        } else {
            // When the file is missing it is downloaded off the main thread, then loaded into the
            // page and the progress view hidden in onPostExecute.
            Utils.executeAsyncTask(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    Utils.downloadPicture(mContext, info.imageUrl);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Picasso.with(mContext).load(localFile).into(imageView);
                    view.findViewById(R.id.progress_container).setVisibility(View.INVISIBLE);
                }
            }, (Void) null);
        }

        // Recorded at once, before any download finishes, so a second call with the same quality
        // does not start another download.
        info.imageQuality = quality;
    }

    /**
     * Per-page state kept in the page view's tag.
     */
    private class ItemInfo {
        private String imageUrl;

        private Quality imageQuality;

        private int position;
    }

}
