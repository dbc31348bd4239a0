/*
 * An ImageView that measures normally and then forces its height to equal its measured width.
 */
package com.talvavo.apps.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView as high as it is wide. */
public class SquaredImageView extends ImageView {

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the height spec entirely, e.g. a measured width of 320 px gives 320 x 320.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
