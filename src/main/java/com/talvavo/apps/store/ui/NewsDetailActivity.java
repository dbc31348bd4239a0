package com.talvavo.apps.store.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvavo.apps.ui.ItemsInfoHelperFragment;
import com.talvavo.apps.ui.NewsDetailsFragment;
import com.talvavo.apps.ui.SimpleSinglePaneActivity;

public class NewsDetailActivity extends SimpleSinglePaneActivity implements ItemsInfoHelperFragment.Callbacks {
    private static final String tag = "NewsDetailActivity";
    private String mNewsId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getIntent().getData();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        // The single pane is always a new NewsDetailsFragment.
        return new NewsDetailsFragment();
    }

    @Override
    public void onItemInfoAvailable(String itemId, String itemName) {
        // Keeps the reported id and shows the reported name as the activity title.
        this.mNewsId = itemId;
        setTitle(itemName);
    }
}
