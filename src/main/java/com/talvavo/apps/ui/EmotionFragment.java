package com.talvavo.apps.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.Lists;

import java.util.ArrayList;

/**
 * Grid of the emoticon drawables emotion1, emotion2, ... A pick hands "(emotionN)" to the host,
 * the text that a post turns into &lt;img src="emotionN"/&gt;.
 */
public class EmotionFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    private final String mPrefix;
    private final int mScale;
    private final ArrayList<Integer> mResIds = Lists.newArrayList();

    public EmotionFragment() {
        this("emotion", 1);
    }

    EmotionFragment(String prefix, int scale) {
        mPrefix = prefix;
        mScale = scale;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawables are numbered from 1; the first missing number ends the set.
        for (int i = 1; ; i++) {
            try {
                mResIds.add(R.drawable.class.getField(mPrefix + i).getInt(null));
            } catch (Exception e) {
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int size = getResources().getDimensionPixelSize(R.dimen.emotion_size) * mScale;
        GridView grid = new GridView(getActivity());
        grid.setColumnWidth(size);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mResIds.size();
            }

            @Override
            public Object getItem(int position) {
                return mResIds.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getActivity());
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setImageResource(mResIds.get(position));
                return view;
            }
        });
        grid.setOnItemClickListener(this);
        return grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onSelected(mResIds.get(position), mPrefix + (position + 1));
    }

    protected void onSelected(int rid, String name) {
        ((EmotionCallback) getActivity()).onEmotionSelected(EmotionActivity.TYPE_EMOTION, rid, "(" + name + ")");
    }

    public interface EmotionCallback {
        public void onEmotionSelected(int type, int rid, String strEmotion);
    }
}
