package com.talvavo.apps.ui;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.io.model.ExternalUrl;
import com.talvavo.apps.provider.ScheduleContract;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.ItemHelper;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.UIUtils;
import com.talvavo.apps.util.Utils;
import com.squareup.picasso.Picasso;

/**
 * Shows one item of the "_uri" argument: name, price, description, pictures, links, favourite
 * star, reserve button for items with apointment services and the comments entry. The item is
 * read by its id alone, as a news links its items without their layout. The full detail is
 * fetched once through ItemsInfoHelperFragment and shown when the provider reports the change.
 */
public class ItemDetailsFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private Uri mItemUri;
    private String mItemId;
    private String mItemName;
    private boolean mStarred;

    private TextView tvName;
    private TextView tvPrice;
    private TextView tvDescription;
    private ImageView ivFav;
    private View btnReserve;
    private ViewGroup picturesBlock;
    private ViewGroup urlsBlock;

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onPictureSelected(int position, String[] imageUrls, String[] captions) {
        }

        @Override
        public void onGallerySelected(Uri uri, int index) {
        }

        @Override
        public void onApointmentClick(String itemId) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    public ItemDetailsFragment() {
    }

    /**
     * Any change under the item's own uris reloads every section.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            for (int token = ItemQuery._TOKEN; token <= ItemQuery._TOKEN_SERVICES; token++) {
                Loader<Cursor> loader = getLoaderManager().getLoader(token);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemUri = BaseActivity.fragmentArgumentsToIntent(getArguments()).getData();
        mItemId = ScheduleContract.Items.getItemsId(mItemUri);

        getActivity().getContentResolver().registerContentObserver(mItemUri, true, mObserver);
        getActivity().getContentResolver().registerContentObserver(
                ScheduleContract.Items.buildItemsUri(mItemId), true, mObserver);
        getActivity().getContentResolver().registerContentObserver(
                ScheduleContract.Clinic.buildApointmentServiceUri(mItemId), true, mObserver);

        // Pictures, links and services come only with the item's detail from the server.
        if (savedInstanceState == null) {
            HelpUtils.reloadItemInfo(getActivity(), mItemUri);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_item_detail, container, false);
        tvName = (TextView) root.findViewById(R.id.tv_item_detail_name);
        tvPrice = (TextView) root.findViewById(R.id.tv_item_detail_price);
        tvDescription = (TextView) root.findViewById(R.id.tv_item_detail_desc);
        ivFav = (ImageView) root.findViewById(R.id.btn_item_detail_fav);
        btnReserve = root.findViewById(R.id.btn_item_detail_reserve);
        picturesBlock = (ViewGroup) root.findViewById(R.id.block_item_pictures);
        urlsBlock = (ViewGroup) root.findViewById(R.id.block_item_urls);

        ivFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStarred = !mStarred;
                ivFav.setImageResource(mStarred ? R.drawable.btn_fav_on : R.drawable.btn_fav_off);
                new ItemHelper(getActivity()).setItemStarred(ScheduleContract.Items.buildItemsUri(mItemId),
                        mStarred ? "1" : "0");
                HelpUtils.trackEvent(TemplateUtils.getAppId(), "Click", "Favourite");
            }
        });
        btnReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallbacks.onApointmentClick(mItemId);
            }
        });
        root.findViewById(R.id.btn_item_detail_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ItemHelper(getActivity()).startSocialStream(mItemId, mItemName);
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager lm = getLoaderManager();
        lm.restartLoader(ItemQuery._TOKEN, null, this);
        lm.restartLoader(ItemQuery._TOKEN_PICTURES, null, this);
        lm.restartLoader(ItemQuery._TOKEN_URLS, null, this);
        lm.restartLoader(ItemQuery._TOKEN_SERVICES, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case ItemQuery._TOKEN:
                return new CursorLoader(getActivity(), ScheduleContract.Items.buildItemsUri(mItemId),
                        ItemQuery.PROJECTION, null, null, null);
            case ItemQuery._TOKEN_PICTURES:
                return new CursorLoader(getActivity(), ScheduleContract.Items.buildPicturesUri(mItemId),
                        ItemQuery.PROJECTION_PICTURES, null, null, null);
            case ItemQuery._TOKEN_URLS:
                return new CursorLoader(getActivity(), ScheduleContract.Items.buildUrlsUri(mItemId),
                        ItemQuery.PROJECTION_URLS, null, null, null);
            case ItemQuery._TOKEN_SERVICES:
                return new CursorLoader(getActivity(),
                        ScheduleContract.Clinic.buildApointmentServiceUri(mItemId),
                        ItemQuery.PROJECTION_SERVICES, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            return;
        }
        switch (loader.getId()) {
            case ItemQuery._TOKEN:
                onItemQueryComplete(cursor);
                break;
            case ItemQuery._TOKEN_PICTURES:
                onPicturesQueryComplete(cursor);
                break;
            case ItemQuery._TOKEN_URLS:
                urlsBlock.removeAllViews();
                if (cursor.moveToFirst()) {
                    do {
                        ExternalUrl url = new ExternalUrl();
                        url.text = cursor.getString(ItemQuery.URL_TEXT);
                        url.url = cursor.getString(ItemQuery.URL_LINK);
                        urlsBlock.addView(HelpUtils.buildExternalLink(getActivity(), mItemUri, url));
                    } while (cursor.moveToNext());
                }
                break;
            case ItemQuery._TOKEN_SERVICES:
                btnReserve.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    private void onItemQueryComplete(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            return;
        }
        mItemName = cursor.getString(ItemQuery.ITEM_NAME);
        tvName.setText(mItemName);
        String price = cursor.getString(ItemQuery.ITEM_PRICE);
        // Same rule as the item list: no price or "0" shows none.
        if (TextUtils.isEmpty(price) || "0".equals(price)) {
            tvPrice.setVisibility(View.GONE);
        } else {
            tvPrice.setText(getString(R.string.price, price));
            tvPrice.setVisibility(View.VISIBLE);
        }
        String description = cursor.getString(ItemQuery.ITEM_DESC);
        if (!TextUtils.isEmpty(description)) {
            UIUtils.setTextMaybeHtml(tvDescription, description);
        }
        mStarred = "1".equals(cursor.getString(ItemQuery.ITEM_STARRED));
        ivFav.setImageResource(mStarred ? R.drawable.btn_fav_on : R.drawable.btn_fav_off);
        HelpUtils.trackView("Appitem/" + TemplateUtils.getAppId() + "/" + mItemId);
    }

    /**
     * The pictures keep the provider's order, which the album of the same uri shows too, so a
     * position is valid in both.
     */
    private void onPicturesQueryComplete(Cursor cursor) {
        picturesBlock.removeAllViews();
        final String[] urls = new String[cursor.getCount()];
        final String[] captions = new String[cursor.getCount()];
        final int size = getResources().getDimensionPixelSize(R.dimen.items_image_size);
        for (int i = 0; cursor.moveToPosition(i); i++) {
            final int position = i;
            urls[position] = cursor.getString(ItemQuery.IMAGE_URL);
            captions[position] = cursor.getString(ItemQuery.IMAGE_CAPTION);
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(getActivity()).load(Utils.getResizedImageUrl(urls[position], size, size))
                    .placeholder(R.drawable.person_image_empty).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wedding apps page through the whole album, others open the picture viewer.
                    if (TemplateUtils.isWeddingTemplate(getActivity(), TemplateUtils.getAppId())) {
                        mCallbacks.onGallerySelected(mItemUri, position);
                    } else {
                        mCallbacks.onPictureSelected(position, urls, captions);
                    }
                }
            });
            picturesBlock.addView(imageView);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Callback interface that all activities containing this fragment must implement.
     */
    public interface Callbacks {
        public void onPictureSelected(int position, String[] imageUrls, String[] captions);

        public void onGallerySelected(Uri uri, int index);

        public void onApointmentClick(String itemId);
    }

    private interface ItemQuery {
        int _TOKEN = 0x1;
        int _TOKEN_PICTURES = 0x2;
        int _TOKEN_URLS = 0x3;
        int _TOKEN_SERVICES = 0x4;

        String[] PROJECTION = { "item_name", "item_description", "item_price", "item_starred" };
        int ITEM_NAME = 0;
        int ITEM_DESC = 1;
        int ITEM_PRICE = 2;
        int ITEM_STARRED = 3;

        String[] PROJECTION_PICTURES = { "image_url", "image_caption" };
        int IMAGE_URL = 0;
        int IMAGE_CAPTION = 1;

        String[] PROJECTION_URLS = { "item_url_text", "item_url_link" };
        int URL_TEXT = 0;
        int URL_LINK = 1;

        String[] PROJECTION_SERVICES = { "apointment_service_name" };
    }
}
