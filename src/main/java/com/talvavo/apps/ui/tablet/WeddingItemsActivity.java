/*
 * Single-pane activity whose pane is a plain ItemsFragment, handed to the base class through
 * onCreatePane.
 */
package com.talvavo.apps.ui.tablet;

import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.ItemsFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class WeddingItemsActivity extends SimpleSinglePaneActivity {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Fragment onCreatePane() {
		return new ItemsFragment();
	}
}
