package com.lanberio.duobeiyunpaasdemo.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * The direct child of container whose tag equals tag; null for a null container (the overlay
     * window's before its first use) or no match.
     */
    public static View getViewByTag(ViewGroup container, Object tag) {
        if (container == null) {
            return null;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (tag.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }
}
