// Stand-in for the SlidingMenu library (not served): an overlay holding the menu view beside a shadow and a dimmed rest.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Shows and hides at once, with no slide: the library animates the content aside to uncover the
 * menu lying behind it, while this stub lays the menu over the content, which stays put.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final LinearLayout mRow;
    private final FrameLayout mMenuFrame;
    private final View mShadow;
    private final View mRest;
    private boolean mSlidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        mRow = new LinearLayout(context);
        mMenuFrame = new FrameLayout(context);
        mShadow = new View(context);
        mRest = new View(context);
        mRow.setClickable(true);
        mRow.addView(mMenuFrame, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mRow.addView(mShadow, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        mRow.addView(mRest, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        mRest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(mRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public void setMenu(View menu) {
        mMenuFrame.removeAllViews();
        mMenuFrame.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** LEFT puts the menu at the left edge, any other mode at the right. */
    public void setMode(int mode) {
        mRow.removeView(mMenuFrame);
        mRow.removeView(mShadow);
        mRow.addView(mShadow, mode == LEFT ? 0 : 1);
        mRow.addView(mMenuFrame, mode == LEFT ? 0 : 2);
    }

    /** Swipes are not tracked here; toggle() (the home button) opens the menu. */
    public void setTouchModeAbove(int mode) {
    }

    public void setBehindWidthRes(int res) {
        mMenuFrame.getLayoutParams().width = getResources().getDimensionPixelSize(res);
        mMenuFrame.requestLayout();
    }

    public void setShadowWidth(int pixels) {
        mShadow.getLayoutParams().width = pixels;
        mShadow.requestLayout();
    }

    public void setShadowDrawable(int res) {
        mShadow.setBackgroundResource(res);
    }

    /**
     * The dim is fixed in this stub, while the library fades the content as the menu opens.
     */
    public void setFadeDegree(float degree) {
        mRest.setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
        if (!enabled) {
            showContent();
        }
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    public void showMenu() {
        if (mSlidingEnabled) {
            setVisibility(VISIBLE);
            bringToFront();
        }
    }

    public void showContent() {
        setVisibility(GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }
}
