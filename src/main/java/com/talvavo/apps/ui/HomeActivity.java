package com.talvavo.apps.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.TemplateUtils;

/**
 * The app's front screen: the dashboard of the latest news and items. Other screens come back
 * here with the tab to open in "intent.key.REDIRECT_INTENT"; signing out comes back with
 * "intent.key.QUIT_APP", which closes it.
 */
public class HomeActivity extends BaseActivity implements DashboardFragment.Callbacks {
    private static final String TAG = "HomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An app not downloaded yet, or a private one without its password (from the store or a
        // redirect), goes through InitActivity, which downloads it and asks for the password.
        // Signing out wipes the app, and its home only closes.
        boolean quit = getIntent().getBooleanExtra("intent.key.QUIT_APP", false);
        if (!quit && (!InitActivity.isDownloaded(this, mAppId) || !InitActivity.mayOpen(this, mAppId))) {
            startActivity(new Intent(this, InitActivity.class).putExtras(TemplateUtils.putAppId(mAppId)));
            finish();
            return;
        }
        setContentView(R.layout.activity_singlepane_empty);

        // After recreation the fragment manager restores the dashboard, and the redirect has
        // already been started.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root_container, DashboardFragment.newsInstance(-1), "single_pane").commit();
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("intent.key.QUIT_APP", false)) {
            finish();
        } else if (intent.hasExtra("intent.key.REDIRECT_INTENT")) {
            Intent redirect = intent.getParcelableExtra("intent.key.REDIRECT_INTENT");
            startActivity(redirect);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        int homeMenu = TemplateUtils.getHomeMenu(this, mAppId);
        // 0 while the app's template is not known yet
        if (homeMenu != 0) {
            getSupportMenuInflater().inflate(homeMenu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile:
                // Signing out there returns RESULT_OK, which closes this screen.
                if (AccountUtils.isLoggedIn()) {
                    startActivityForResult(new Intent(this, ProfileActivity.class), REQUEST_CODE_PROFILE);
                } else {
                    AccountUtils.startAuthenticationFlow(this);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDashboardItemSelected(DashboardFragment.ItemType itemType, String layoutId, String... args) {
        // News pass their id; items pass id, type and link, as onItemSelected takes them.
        if (itemType == DashboardFragment.ItemType.NEWS) {
            onNewsSelected(layoutId, args[0]);
        } else {
            onItemSelected(layoutId, args[0], args[1], args[2]);
        }
    }
}
