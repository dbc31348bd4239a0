/*
 * Hosts the about screen, filling its single pane with a new AboutFragment.
 */
package com.talvavo.apps.ui.phone;

import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.AboutFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class AboutActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new AboutFragment();
    }
}
