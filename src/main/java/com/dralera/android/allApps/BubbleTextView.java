package com.dralera.android.allApps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An app's icon (drawn on top) and label in the drawer; the root of apps_customize_application.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
