/*
 * Hosts the share screen, filling its single pane with a new ShareFragment.
 */
package com.talvavo.apps.ui.phone;

import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.ShareFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class ShareActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ShareFragment();
    }

}
