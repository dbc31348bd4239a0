package com.talvavo.gallery.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.Lists;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Album of the pictures behind the intent's uri (an item's pictures or a wall's picture
 * messages), paged from "index-hint".
 */
public class Gallery extends Activity {

    private final ArrayList<String> mUrls = Lists.newArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent.hasExtra(Intent.EXTRA_TITLE)) {
            setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
        }

        final Uri uri = intent.getData();
        // Wall pictures are message rows, item pictures rows of items_pictures. No sort order, so
        // the rows come in the order the callers counted the index in.
        final String column = ScheduleContract.Apps.CONTENT_TYPE_WALLPOST.equals(getContentResolver().getType(uri))
                ? "msg_url" : "image_url";
        Cursor cursor = getContentResolver().query(uri, new String[] { column }, null, null, null);
        while (cursor.moveToNext()) {
            mUrls.add(cursor.getString(0));
        }
        cursor.close();

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PicturesAdapter());
        pager.setCurrentItem(intent.getIntExtra("index-hint", 0));
        setContentView(pager);
    }

    private class PicturesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(Gallery.this);
            String url = mUrls.get(position);
            // A picture still being posted has a local path until the server's copy replaces it.
            if (url.startsWith("http")) {
                Picasso.with(Gallery.this).load(url).fit().centerInside().into(view);
            } else {
                Picasso.with(Gallery.this).load(new File(url)).fit().centerInside().into(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
