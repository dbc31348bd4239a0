/*
 * Holds four fixed arrays of activity classes: store activities for phones, store activities for
 * tablets (empty), app activities for tablets, and the one app activity for phones. A loop over
 * the tablet store array therefore touches no class.
 */
package com.talvavo.apps.util;

import com.talvavo.apps.store.ui.ItemsDetailActivity;
import com.talvavo.apps.store.ui.NewsDetailActivity;
import com.talvavo.apps.ui.phone.SinglePaneActivity;
import com.talvavo.apps.ui.tablet.MapMultiPaneActivity;
import com.talvavo.apps.ui.tablet.MultiPaneActivity;
import com.talvavo.apps.ui.tablet.WallpostActivity;
import com.talvavo.apps.ui.tablet.WeddingItemsActivity;

public class EnableDisable {
	public static final Class[] sStorePhoneActivities = new Class[] {
			ItemsDetailActivity.class,
			NewsDetailActivity.class,};

	public static final Class[] sStoreTabletActivities = new Class[] {};

	public static final Class[] sAppTabletActivities = new Class[] {
			MapMultiPaneActivity.class,
			MultiPaneActivity.class,
			WallpostActivity.class,
			WeddingItemsActivity.class, };
	
	public static final Class[] sAppPhoneActivities = new Class[] {
			SinglePaneActivity.class, };
}
