// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher (not served in this form): a downward pull on a view scrolled to its top starts its listener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class PullToRefreshAttacher {

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private final int mPullDistance;
    private boolean mRefreshing;

    private PullToRefreshAttacher(Activity activity) {
        mPullDistance = (int) (96 * activity.getResources().getDisplayMetrics().density);
    }

    public static PullToRefreshAttacher get(Activity activity) {
        return new PullToRefreshAttacher(activity);
    }

    /**
     * Nothing is drawn while pulling or refreshing here, unlike the library, which shows a header
     * with progress in the action bar.
     */
    public void addRefreshableView(final View view, final OnRefreshListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float mStartY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartY = v.canScrollVertically(-1) ? -1 : event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mStartY >= 0 && !mRefreshing && event.getY() - mStartY > mPullDistance) {
                            mStartY = -1;
                            mRefreshing = true;
                            listener.onRefreshStarted(v);
                        }
                        break;
                    default:
                        mStartY = -1;
                }
                return false;
            }
        });
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }
}
