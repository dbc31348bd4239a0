package com.talvavo.apps.store.ui;

import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.ItemDetailsFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

/**
 * The store's screen for a single item: a shell holding an {@link ItemDetailsFragment}.
 */
public class ItemsDetailActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ItemDetailsFragment();
    }
}
