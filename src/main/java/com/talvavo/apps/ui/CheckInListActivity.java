package com.talvavo.apps.ui;

import android.support.v4.app.Fragment;

/**
 * A simple {@link SimpleSinglePaneActivity} which hosts a
 * {@link CheckInListFragment}.
 */
public class CheckInListActivity extends SimpleSinglePaneActivity {
	/**
	 * Each time the pane is created, it holds a new CheckInListFragment.
	 */
	@Override
	protected Fragment onCreatePane() {
		return new CheckInListFragment();
	}
}
