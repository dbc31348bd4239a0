/*
 * Runs a tablet master/detail screen, with a list fragment in the master container and a detail
 * fragment in the detail container. On creation, routeIntent looks up the MIME type of the
 * launching intent's data URI through the content resolver and loads the matching item, news or
 * chatroom list, plus a detail when the URI names a single entry. After that, the list fragments'
 * callbacks replace only the detail pane. mDetailFragment holds the current detail fragment. The
 * optional show/hide layout hides the master whenever a detail is loaded, and the sliding menu is
 * switched on or off as the master appears or disappears.
 */
package com.talvavo.apps.ui.tablet;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.ui.BaseActivity;
import com.talvavo.apps.ui.ChatroomListFragment;
import com.talvavo.apps.ui.ItemDetailsFragment;
import com.talvavo.apps.ui.ItemsFragment;
import com.talvavo.apps.ui.MessageFragment;
import com.talvavo.apps.ui.NewsDetailsFragment;
import com.talvavo.apps.ui.NewsFragment;
import com.talvavo.apps.ui.WebFragment;
import com.talvavo.apps.ui.widget.ShowHideMasterLayout;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.TemplateUtils;

@TargetApi(11)
public class MultiPaneActivity extends BaseActivity implements
        NewsFragment.Callbacks, NewsDetailsFragment.Callbacks, ItemsFragment.Callbacks,
        ItemDetailsFragment.Callbacks, ChatroomListFragment.Callbacks {
    private static final String TAG = "MultiPaneActivity";

    /**
     * findViewById returns null when the inflated layout has no such view, so every use of this
     * field is guarded by a null check.
     */
    private ShowHideMasterLayout mShowHideMasterLayout;

    /**
     * Fragment shown in the detail pane.
     */
    private Fragment mDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_master_detail);
        FragmentManager fm = getSupportFragmentManager();

        mShowHideMasterLayout = (ShowHideMasterLayout) findViewById(R.id.show_hide_master_layout);
        if (mShowHideMasterLayout != null) {
            mShowHideMasterLayout.setFlingToExposeMasterEnabled(true);
            mShowHideMasterLayout
                    .setOnMasterVisibilityChangedListener(new ShowHideMasterLayout.OnMasterVisibilityChangedListener() {
                        @Override
                        public void onMasterVisibilityChanged(boolean visible) {
                            // Ties the sliding menu to the master's visibility, so the menu can be
                            // swiped open only while the master list is on screen.
                            if(visible){
                            	getSlidingMenu().setSlidingEnabled(true);
                            }else{
                            	getSlidingMenu().setSlidingEnabled(false);
                            }
                                
                        }
                    });
        }

        // On a restore the fragment manager brings back the old fragments itself, so routing is
        // told to load nothing; otherwise fresh fragments would replace the restored ones.
        routeIntent(getIntent(), savedInstanceState != null);

        if (savedInstanceState != null) {
            // The field is not saved across recreation, so after a restore it is looked up again
            // from whatever fragment now sits in the detail container.
            mDetailFragment = fm.findFragmentById(R.id.fragment_container_detail);
        }
    }

    /**
     * Does nothing when the intent has no data, when the MIME type matches no branch (getType may
     * return null, which matches none), or when updateSurfaceOnly is true. For a directory type,
     * the URI itself feeds the list and the master is shown. For a single-entry type, a list URI
     * for the parent collection is derived first, then the entry is opened in the detail pane.
     */
    private void routeIntent(Intent intent, boolean updateSurfaceOnly) {
    	
        Uri intentData = intent.getData();
        if (intentData == null) {
            return;
        }

        // May be null when the extra is absent; it is passed on unchanged to the item list and to
        // the parent-URI builders.
        String layoutId = intent.getStringExtra("com.talvavo.mapp.LAYOUT_ID");
		String mimeType = getContentResolver().getType(intentData);
        if ("vnd.android.cursor.dir/vnd.talvavo.items".equals(mimeType)) {
            if (!updateSurfaceOnly) {
            	loadItemList(layoutId, intentData);
                if (mShowHideMasterLayout != null) {
                    mShowHideMasterLayout.showMaster(true, 1);
                }
            }
        } else if ("vnd.android.cursor.item/vnd.talvavo.items".equals(mimeType)) {
            if (!updateSurfaceOnly) {
            	// An item URI therefore opens with its layout's item list (built from the app id
            	// and layoutId) in the master and the item itself in the detail.
            	loadItemList(layoutId, ScheduleContract.Apps.buildItemsUri(TemplateUtils.getAppId(this),layoutId));
            	loadItemDetail(intentData);
            }
        } else if ("vnd.android.cursor.dir/vnd.talvavo.news".equals(mimeType)) {
        	if (!updateSurfaceOnly) {
                loadNewsList(intentData);
                if (mShowHideMasterLayout != null) {
                    mShowHideMasterLayout.showMaster(true, 1);
                }
            }
        } else if ("vnd.android.cursor.item/vnd.talvavo.news".equals(mimeType)) {
        	if (!updateSurfaceOnly) {
        		loadNewsList(ScheduleContract.Apps.buildNewsListUri(TemplateUtils.getAppId(this),layoutId));
        		loadNewsDetailOrUrl(intentData);
            }
        } else if ("vnd.android.cursor.dir/vnd.talvavo.clinic.chatroom".equals(mimeType)
        		|| "vnd.android.cursor.dir/vnd.talvavo.chatroom".equals(mimeType)) {
        	if (!updateSurfaceOnly) {
        		loadChatroomList(intentData);
        		if (mShowHideMasterLayout != null) {
        			mShowHideMasterLayout.showMaster(true, 1);
        		}
        	}
        } else if ("vnd.android.cursor.item/vnd.talvavo.clinic.chatroom".equals(mimeType)) {
        	if (!updateSurfaceOnly) {
        		// For chatrooms the parent list URI is derived from the chatroom URI itself rather
        		// than from layoutId.
        		loadChatroomList(ScheduleContract.Clinic.getChatroomUri(intentData));
        		loadChatroomDetail(intentData);
        	}
        } else if ("vnd.android.cursor.item/vnd.talvavo.chatroom".equals(mimeType)) {
        	if (!updateSurfaceOnly) {
        		loadChatroomList(ScheduleContract.Apps.getChatroomUri(intentData));
        		loadChatroomDetail(intentData);
        	}
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The first Home press while the master is hidden only reveals it and consumes the
                // event. When the master is already visible, or there is no show/hide layout, the
                // press falls through to the base class.
                if (mShowHideMasterLayout != null && !mShowHideMasterLayout.isMasterVisible()) {
                    mShowHideMasterLayout.showMaster(true, 0);
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the URI in an ACTION_VIEW intent carrying the LIST type and the layout id, converts it
     * to fragment arguments, swaps it into the master container, and logs a view keyed by the
     * inherited mAppId.
     */
    public void loadItemList(String layoutId, Uri itemsUri) {
        ItemsFragment fragment = new ItemsFragment();

        Intent intent = new Intent(Intent.ACTION_VIEW, itemsUri);
        intent.putExtra("type", ItemsFragment.Type.LIST.name());
        intent.putExtra("com.talvavo.mapp.LAYOUT_ID", layoutId);
        fragment.setArguments(intentToFragmentArguments(intent));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_master, fragment).commit();

        HelpUtils.trackView("Appitem_list/" + mAppId);
    }

    private void loadItemDetail(Uri itemUri) {
        ItemDetailsFragment fragment = new ItemDetailsFragment();
        // Detail fragments are given the app_action string resource as their intent action, not
        // ACTION_VIEW.
        Intent intent =new Intent(getString(R.string.app_action), itemUri);
        intent.putExtra("no.menu.cart", true);
        fragment.setArguments(intentToFragmentArguments(intent));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_detail, fragment).commit();
        mDetailFragment = fragment;
        if (mShowHideMasterLayout != null) {
            // Hides the master so the newly loaded detail is in view.
            mShowHideMasterLayout.showMaster(false, 0);
        }
    }

    private void loadNewsList(Uri newsListUri) {
    	NewsFragment fragment = new NewsFragment();
        fragment.setArguments(intentToFragmentArguments(new Intent( getString(R.string.app_action), newsListUri)));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_master, fragment).commit();
        HelpUtils.trackView("Appnews_list/" + mAppId);
    }

    /**
     * When ItemHelper reports the news entry as a link, its URL is passed to a WebFragment under
     * the "items.id.from.items.fragment" key; otherwise a NewsDetailsFragment gets the news URI.
     * mDetailFragment is assigned only in the second branch.
     */
    private void loadNewsDetailOrUrl(Uri newsUri) {
    	Fragment fragment;
    	if(ItemHelper.isNewsLink(this, newsUri)){
    		String url = ItemHelper.getNewsUrl(this, newsUri);
    		Bundle bundle = new Bundle();
			bundle.putString("items.id.from.items.fragment", url);
			fragment = new WebFragment();
			fragment.setArguments(bundle);
    	}else{
    		fragment = new NewsDetailsFragment();
	    	fragment.setArguments(intentToFragmentArguments(new Intent( getString(R.string.app_action), newsUri)));
	    	mDetailFragment = fragment;
    	}
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_detail, fragment).commit();
        if (mShowHideMasterLayout != null) {
            mShowHideMasterLayout.showMaster(false, 0);
        }
    }
    
    private void loadChatroomList(Uri chatroomsUri) {
    	Fragment fragment = new ChatroomListFragment();
        fragment.setArguments(intentToFragmentArguments(new Intent( getString(R.string.app_action), chatroomsUri)));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_master, fragment).commit();
        HelpUtils.trackView("Qna_list/" + mAppId);
    }
    
    private void loadChatroomDetail(Uri chatroomUri) {
    	// Reuses the activity's launching intent with its data overwritten, so the launch extras
    	// reach the MessageFragment. Later getIntent() calls see the chatroom URI.
    	Intent intent = getIntent();
		intent.setData(chatroomUri);
		loadChatroomDetail(intentToFragmentArguments(intent));
		
    }
    
    /**
     * Shared by the intent route and onChatroomSelected; each caller prepares its own argument
     * bundle.
     */
    private void loadChatroomDetail( Bundle bundle) {
    	MessageFragment fragment = new MessageFragment();
    	fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_detail, fragment).commit();
        mDetailFragment = fragment;
        if (mShowHideMasterLayout != null) {
            mShowHideMasterLayout.showMaster(false, 0);
        }
    }

	@Override
	public boolean onItemSelected(String layoutId, String itemId,String itemType, String itemUrl) {
		// type "5" items are external links opened in another app
    	if(itemType.equals("5")){
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse(itemUrl));
		   	startActivity(intent);
    	}else{
			// Builds the single-item URI from the app id and the tapped item's layout and id, so
			// the detail pane receives a URI of the item type.
			Uri clickUri = ScheduleContract.Apps.buildItemUri(mAppId, layoutId, itemId);
			
			loadItemDetail(clickUri);
    	}
		return true;
	}

	@Override
	public boolean onNewsSelected(String layoutId, String newsId) {
		Uri clickUri = ScheduleContract.Apps.buildNewsUri(mAppId, layoutId, newsId);
		loadNewsDetailOrUrl(clickUri);
		return false;
	}

	@Override
    public boolean onChatroomSelected(Uri uri,String keyword, String chatroomId) {
    	// Starts from a fresh intent rather than the launching one, so the fragment receives only
    	// the data URI and the ADMIN_CHAT message type.
    	Intent intent = new Intent();
    	intent.setData(uri);
     	intent.putExtra("com.talvavo.app.extra.MESSAGE_TYPE", MessageFragment.Type.ADMIN_CHAT.name());
     	loadChatroomDetail(BaseActivity.intentToFragmentArguments(intent));
    	return true;
    }

}
