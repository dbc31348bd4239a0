package com.talvavo.apps.sync;

import android.content.Context;

import com.talvavo.apps.io.AboutHandler;
import com.talvavo.apps.io.ChatroomHandler;
import com.talvavo.apps.io.PhotoBoothHandler;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.store.io.AppHandler;
import com.talvavo.apps.store.io.model.App;
import com.talvavo.apps.store.io.model.AppResponse;
import com.talvavo.apps.store.io.model.LayoutComponents;

import java.util.Locale;

import ly.network.entities.LayoutType;

/**
 * Syncs one app from app.php. Each fetch rebuilds the children from the fetched layout list: a
 * NewsSyncUnit per news tab, an ItemListSyncUnit per items alike tab, and units for the frames
 * of a photo booth tab, the rooms of a chat-room list tab and the about page, each but the last
 * registered under its list uri (where SyncHelper.getSyncUnit finds the news and items ones). The
 * layout ids are the positions in that list, as AppHandler stores them.
 */
public class AppSyncUnit extends SyncUnit {
    private static final String TAG = "AppSyncUnit";
    private Context mContext;
    private String mAuthority;
    private String mAppId;

    public AppSyncUnit(Context context, String authority, String url, String appId) {
        super(context, authority, url, new AppHandler(context));
        mContext = context;
        mAuthority = authority;
        mAppId = appId;
    }

    @Override
    public boolean fetch() {
        boolean fetched = super.fetch();
        if (fetched) {
            clearChildren();
            App app = ((AppResponse) getHandler().getResult()).result;
            LayoutComponents[] layouts = app.app_layout.layout;
            for (int lid = 0; lid < layouts.length; ++lid) {
                LayoutType type;
                try {
                    type = LayoutType.valueOf(layouts[lid].tab_id.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                String layoutId = Integer.toString(lid);
                String url = layouts[lid].datasource;
                if (type == LayoutType.NEWS) {
                    addChild(new NewsSyncUnit(mContext, mAuthority, SyncHelper.prepareLayoutUrl(type, url, mAppId), mAppId, layoutId),
                            ScheduleContract.Apps.buildNewsListUri(mAppId, layoutId).toString());
                } else if (SyncHelper.sItemsLayoutTypeSet.contains(type)) {
                    addChild(new ItemListSyncUnit(mContext, mAuthority, SyncHelper.prepareLayoutUrl(type, url, mAppId), mAppId, layoutId),
                            ScheduleContract.Apps.buildItemsUri(mAppId, layoutId).toString());
                } else if (type == LayoutType.PHOTOBOOTH) {
                    addChild(new SyncUnit(mContext, mAuthority, SyncHelper.prepareLayoutUrl(type, url, mAppId),
                            new PhotoBoothHandler(mContext, mAppId, layoutId)),
                            ScheduleContract.Apps.buildBoothUri(mAppId, layoutId).toString());
                } else if (type == LayoutType.QNA_LIST) {
                    addChild(new SyncUnit(mContext, mAuthority, SyncHelper.prepareLayoutUrl(type, url, mAppId),
                            new ChatroomHandler(mContext).shop(mAppId, layoutId)),
                            ScheduleContract.Apps.buildChatroomUri(mAppId, layoutId).toString());
                } else if (type == LayoutType.ABOUT) {
                    addChild(new SyncUnit(mContext, mAuthority, SyncHelper.prepareLayoutUrl(type, url, mAppId),
                            new AboutHandler(mContext, mAppId, layoutId)));
                }
            }
        }
        return fetched;
    }
}
