/*
 * Treats child 0 as the master pane and hides or shows it with GONE/VISIBLE, so the LinearLayout
 * gives the freed width to the other children. The listener is told only when the visibility
 * really changes. Fling detection is off until setFlingToExposeMasterEnabled(true), and only then
 * are touch events fed to the gesture detector.
 */
package com.talvavo.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A master-detail row whose first child, the master, can be hidden to give the detail the whole
 * width. With fling-to-expose on, a rightward fling shows a hidden master again.
 */
public class ShowHideMasterLayout extends LinearLayout {

    public interface OnMasterVisibilityChangedListener {
        void onMasterVisibilityChanged(boolean visible);
    }

    private OnMasterVisibilityChangedListener mListener;
    private boolean mFlingToExposeMaster;
    private final GestureDetector mGestureDetector;

    public ShowHideMasterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A rightward fling that is more horizontal than vertical, e.g. vx 800 with vy
                // -300, counts; a leftward one (vx -800) does not, and neither does any fling
                // while the master is already shown.
                if (velocityX > Math.abs(velocityY) && !isMasterVisible()) {
                    showMaster(true, 0);
                    return true;
                }
                return false;
            }
        });
    }

    public void setFlingToExposeMasterEnabled(boolean enabled) {
        mFlingToExposeMaster = enabled;
    }

    public void setOnMasterVisibilityChangedListener(OnMasterVisibilityChangedListener listener) {
        mListener = listener;
    }

    public boolean isMasterVisible() {
        // An empty layout, or a master that is INVISIBLE or GONE, counts as hidden.
        return getChildCount() > 0 && getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /**
     * The change is not animated, so flags make no difference.
     */
    public void showMaster(boolean show, int flags) {
        // Returns early when there is no master or no change, so the listener never fires twice
        // for the same state.
        if (getChildCount() == 0 || show == isMasterVisible()) {
            return;
        }
        getChildAt(0).setVisibility(show ? View.VISIBLE : View.GONE);
        if (mListener != null) {
            mListener.onMasterVisibilityChanged(show);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When fling detection is off, the detector is not fed at all; a detected fling intercepts
        // the gesture from the children.
        return (mFlingToExposeMaster && mGestureDetector.onTouchEvent(ev))
                || super.onInterceptTouchEvent(ev);
    }
}
