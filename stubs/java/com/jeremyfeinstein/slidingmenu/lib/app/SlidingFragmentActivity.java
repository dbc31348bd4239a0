// Stand-in for the SlidingMenu library's ActionBarSherlock activity (not served): the behind view sits in a SlidingMenu overlay.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mSlidingActionBarEnabled = true;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    public void setBehindContentView(int layoutResId) {
        setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    /** true lays the menu over the action bar too, false over the content only. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        // Takes effect at the next attach here, while the library throws if this is called after
        // onCreate.
        mSlidingActionBarEnabled = enabled;
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        if (v == null && mSlidingMenu != null) {
            v = mSlidingMenu.findViewById(id);
        }
        return v;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        attachMenu();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        attachMenu();
    }

    @Override
    public void onBackPressed() {
        if (mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    private void attachMenu() {
        // With no behind view this stub returns quietly, while the library's activity throws an
        // IllegalStateException from onPostCreate.
        if (mSlidingMenu == null) {
            return;
        }
        ViewGroup target = (ViewGroup) (mSlidingActionBarEnabled
                ? getWindow().getDecorView() : getWindow().findViewById(android.R.id.content));
        if (mSlidingMenu.getParent() != target) {
            if (mSlidingMenu.getParent() != null) {
                ((ViewGroup) mSlidingMenu.getParent()).removeView(mSlidingMenu);
            }
            target.addView(mSlidingMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mSlidingMenu.bringToFront();
        }
    }
}
