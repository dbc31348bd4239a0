package com.talvavo.apps.sync;

import android.content.Context;

import com.talvavo.apps.io.NewsHandler;
import com.talvavo.apps.io.NewsListHandler;
import com.talvavo.apps.io.model.NewsListResponse;
import com.talvavo.apps.io.model.NewsResult;

/**
 * Syncs the news list of one news tab. Each fetch rebuilds the children: a NewsHandler unit per
 * listed news, for the telephone, map and linked items that only app_news.php carries.
 */
public class NewsSyncUnit extends SyncUnit {
    private Context mContext;
    private String mAuthority;
    private String mAppId;
    private String mLayoutId;

    public NewsSyncUnit(Context context, String authority, String url, String appId, String layoutId) {
        super(context, authority, url, new NewsListHandler(context, appId, layoutId));
        mContext = context;
        mAuthority = authority;
        mAppId = appId;
        mLayoutId = layoutId;
    }

    @Override
    public boolean fetch() {
        boolean fetched = super.fetch();
        if (fetched) {
            clearChildren();
            for (NewsResult news : ((NewsListResponse) getHandler().getResult()).result) {
                addChild(new SyncUnit(mContext, mAuthority,
                        "https://api.example/m3/app_news.php?clientKey=CLIENT_KEY_PLACEHOLDER&news_id=" + news.news_id,
                        new NewsHandler(mContext, mAppId, mLayoutId)));
            }
        }
        return fetched;
    }
}
