/*
 * Caps the panel's measured height while it is collapsed. It starts collapsed, and a tap on the
 * panel toggles the flag and asks for a new layout.
 */
package com.talvavo.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows at most a short height of its content; a tap expands it to full height and collapses it
 * again.
 */
public class ExpandablePanel extends LinearLayout implements View.OnClickListener {
    private final int mCollapsedHeight;
    private boolean mExpanded;

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 96 dp converted to pixels, e.g. 192 px at density 2.0; it is fixed when the panel is
        // built.
        mCollapsedHeight = (int) (96 * getResources().getDisplayMetrics().density);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mExpanded = !mExpanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Expanded, the parent's height spec passes through unchanged.
        if (!mExpanded) {
            int height = mCollapsedHeight;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                // Never exceeds the parent's limit, e.g. a parent limit of 150 px with a 192 px
                // cap gives 150.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // AT_MOST lets content shorter than the cap keep its own height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
