package com.telverel.wifidocutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of a folder's grid cell.
 */
public class CusImageView extends ImageView {
    public CusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
