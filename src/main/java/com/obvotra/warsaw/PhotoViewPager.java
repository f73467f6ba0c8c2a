/*
 * A ViewPager that adds only the package-visible pendingTarget field; layout inflation calls the
 * two-argument constructor.
 */
package com.obvotra.warsaw;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo pager that photo_main inflates as @id/pager.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * A target waiting for a page; the screen clears it once a page is selected.
     */
    Object pendingTarget;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
