/*
 * A Gallery subclass that adds nothing but the constructor used when it is inflated from XML.
 */
package com.talvavo.apps.appwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/** A horizontally scrolling strip of pictures. */
@SuppressWarnings("deprecation")
public class MyCoverFlow extends Gallery {

    public MyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
