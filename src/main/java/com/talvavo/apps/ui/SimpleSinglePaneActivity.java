package com.talvavo.apps.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvavo.app.R;

/**
 * Hosts the one fragment a subclass creates in onCreatePane, under the tag "single_pane". The
 * launching intent becomes the fragment's arguments unless the fragment brings its own.
 */
public abstract class SimpleSinglePaneActivity extends BaseActivity {
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);

        if (savedInstanceState != null) {
            mFragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        } else {
            mFragment = onCreatePane();
            if (mFragment.getArguments() == null) {
                mFragment.setArguments(intentToFragmentArguments(getIntent()));
            }
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root_container, mFragment, "single_pane").commit();
        }
    }

    /**
     * Called in onCreate to create the fragment this activity shows.
     */
    protected abstract Fragment onCreatePane();

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // As in SinglePaneActivity, a FragmentCallbacks pane gets Back first.
        boolean consumed = false;
        if (mFragment instanceof FragmentCallbacks) {
            consumed = ((FragmentCallbacks) mFragment).onBackPressed();
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }
}
