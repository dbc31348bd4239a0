/*
 * Shows a paged picker with three pages, one emotion page and two sticker pages, and an
 * IconPageIndicator bound to the same ViewPager. The adapter creates each page's fragment by its
 * position, and the activity acts as the pages' callback. When a page reports a choice,
 * onEmotionSelected broadcasts it locally, returns the same intent as the activity result and
 * closes the picker. At creation it also takes a fragment tagged "dialog_compose", if one exists,
 * as its callback.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talvavo.app.R;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

public class EmotionActivity extends SherlockFragmentActivity implements EmotionFragment.EmotionCallback,
								StickerFragment.StickerCallback, StickerLudaFragment.StickerCallback
{
	private static final String tag = "EmotionActivity";
	public static final int TYPE_EMOTION = 1;
    public static final int TYPE_STICKER = 2;
    
	private TestFragmentAdapter mAdapter;
    private ViewPager mPager;
    private IconPageIndicator mIndicator;
    
    protected void onCreate(Bundle savedInstanceState)
	{  
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_emotion);
		mAdapter = new TestFragmentAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (IconPageIndicator)findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		FragmentManager fm = getSupportFragmentManager();
		try
		{
			fm.beginTransaction();
			// If a fragment is registered under this tag, it becomes the callback. If it does not
			// implement EmotionOrStrickerCallback, the cast fails and is rethrown with a shorter
			// message.
			Fragment prev = fm.findFragmentByTag("dialog_compose");
			if (prev != null)
				callback = (EmotionOrStrickerCallback) prev;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("must implement onEmotionSelected");
		}
		
	}

	public class TestFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter
    {
    	private static final String tag = "EmotionActivity";
    	
        /**
         * Icon order matches the page order in getItem: 0 is emotions, 1 is Luda stickers, 2 is
         * stickers.
         */
        protected final int[] ICONS = new int[] 
    	{
	        R.drawable.ic_action_emotion,
	        R.drawable.ic_action_sticker_luda,
	        R.drawable.ic_action_sticker
    	};

        /**
         * Starts at three pages, one per icon, and setCount can change it.
         */
        private int mCount = ICONS.length;

        public TestFragmentAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            Fragment fragment = null;
            switch(position)
            {
                case 0:
                    fragment = new EmotionFragment();
                    break;
                case 1:
                    fragment = new StickerLudaFragment();
                    break;
                case 2:
                    fragment = new StickerFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() 
        {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) 
        {
            // The title is the icon's resource id written as decimal text.
            return "" + ICONS[position % ICONS.length];
        }

        @Override
        public int getIconResId(int index) 
        {
          // The modulo wraps any index onto the three icons; for example, index 4 gives ICONS[1].
          return ICONS[index % ICONS.length];
        }

        public void setCount(int count) 
        {
            // Only counts from 1 to 10 are applied; any other value is ignored and the pager is
            // not notified.
            if (count > 0 && count <= 10) 
            {
                mCount = count;
                notifyDataSetChanged();
            }
        }

    }

	public interface  EmotionOrStrickerCallback
	{
		public void onEmotionOrStickerSelected(int type, String name);
	}

	/**
	 * Set in onCreate only when the tagged fragment exists; otherwise it stays null.
	 */
	public EmotionOrStrickerCallback callback;
	
	@Override
	public void onEmotionSelected(int type, int rid, String strEmotion)
	{
		// The local broadcast and the activity result use the same action and extra keys, so
		// receivers and the caller read identical data.
		Intent intent = new Intent("wallpost.emotion.sticker.selected");
		intent.putExtra("wallpost.emotion.sticker.type", type);
		intent.putExtra("wallpost.emotion.sticker.rid", rid);
		intent.putExtra("wallpost.emotion.sticker.string", strEmotion);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
