/*
 * A single-pane screen that hosts WebFragment with the sliding menu turned off. A successful login
 * result restarts this screen at the redirect URL that the login returns, and the old instance
 * finishes. When an item loader is run, the first row it returns opens the app's own action for
 * that item, titled with the item's name. A selected news id is resolved to a layout id before the
 * base class handles it.
 */
package com.talvavo.apps.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.ItemHelper;

public class WebActivity extends SimpleSinglePaneActivity implements
    WebFragment.Callbacks , LoaderManager.LoaderCallbacks<Cursor> {

  private static final String tag = WebActivity.class.getSimpleName();
  
  /**
   * Checked in onActivityResult to recognise the login screen's result.
   */
  public static final int REQUEST_CODE_LOGIN = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSlidingMenu().setSlidingEnabled(false);
  }

  @Override
  protected Fragment onCreatePane() {
    return WebFragment.newInstance();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Other request codes and non-OK results are left to super; on success a new instance carries
    // the redirect URL and the current title, and finish keeps Back from returning to the page
    // shown before login.
    if(requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK){
      String redirectURL = data.getStringExtra("intent.key.redirect");
      Intent intent = new Intent();
      intent.setClass(this, WebActivity.class);
      intent.putExtra("items.id.from.items.fragment", redirectURL);
      intent.putExtra(Intent.EXTRA_TITLE, this.getTitle());
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void onMapItemSelected(String itemId) {
    final Bundle arg = new Bundle();
    arg.putString("item_id", itemId);
  }


  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The args bundle must carry "item_id"; no selection or sort order is applied.
    return new CursorLoader(this, ScheduleContract.Items.buildItemsUri(args
        .getString("item_id")), ItemsQuery.PROJECTION, null, null, null);
    
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // An empty result starts nothing. The loader owns the cursor and closes it.
    if(!cursor.moveToFirst()){
      return;
    }

    // The action comes from a string resource; the data URI is rebuilt from column 0 and the title
    // comes from column 1.
    final Intent mapIntent = new Intent(getString(R.string.app_action), ScheduleContract.Items.buildItemsUri(cursor.getString(ItemsQuery.ITEM_ID)));
    String title = cursor.getString(ItemsQuery.ITEM_NAME);
    mapIntent.putExtra(Intent.EXTRA_TITLE, title);
    startActivity(mapIntent);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
  }
  
  private interface ItemsQuery {
    /**
     * Indexes below follow this column order.
     */
    String[] PROJECTION = { "item_id",
        "item_name" };

    int ITEM_ID = 0;
    int ITEM_NAME = 1;
}

  @Override
  public void onNewsSelected(String news_id) {
    // The two-argument base version receives both the resolved layout id and the original news id.
    final String layoutId = ItemHelper.getNewsLayoutId(news_id);
    super.onNewsSelected(layoutId, news_id);
  }
}
