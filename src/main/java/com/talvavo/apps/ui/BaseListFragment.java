/*
 * Base list fragment with optional pull-to-refresh. When it is enabled before onActivityCreated,
 * the list view is attached to a pull-to-refresh attacher. A pull runs onPullToRefresh on a
 * background thread, then onPullToRefreshComplete and ends the refresh indicator on the main
 * thread; subclasses override these two hooks.
 */
package com.talvavo.apps.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockListFragment;
import com.talvavo.apps.util.UIUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class BaseListFragment extends SherlockListFragment implements
		PullToRefreshAttacher.OnRefreshListener {
	protected static final String TAG = "BaseListFragment";

	/**
	 * Read only in onActivityCreated, so setEnablePullToRresh must be called before then to take
	 * effect.
	 */
	private boolean mEnablePullToRefresh = false;
	private PullToRefreshAttacher mPullToRefreshAttacher;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup Pull to Refresh
		if (mEnablePullToRefresh) {
			mPullToRefreshAttacher = UIUtils
					.getPullToRefreshAttacher(getActivity());
			mPullToRefreshAttacher.addRefreshableView(getListView(), this);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Any exception thrown by a subclass's work becomes a false result rather than
					// crashing the worker thread.
					return onPullToRefresh();
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onPullToRefreshComplete(result);
				// The attacher is non-null here because refreshes only start from a view it was
				// given in onActivityCreated.
				mPullToRefreshAttacher.setRefreshComplete();
			}

		}.execute();
	}

	public boolean onPullToRefresh() {
		try {
			// The default waits three seconds and reports success, or reports false if
			// interrupted.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void onPullToRefreshComplete(boolean isSuccess) {

	}

	public void setEnablePullToRresh(boolean mEnablePullToRefresh) {
		this.mEnablePullToRefresh = mEnablePullToRefresh;
	}

	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

}
