/*
 * Single-pane activity whose only content is a MessageFragment, handed to the base class through
 * onCreatePane.
 */
package com.talvavo.apps.ui.tablet;

import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.MessageFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class WallpostActivity extends SimpleSinglePaneActivity {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Fragment onCreatePane() {
		return new MessageFragment();
	}
}
