/*
 * Wraps FrameLayout without changing its behaviour, and every constructor passes its arguments to
 * the matching parent constructor. It serves as the view type that RNCocosViewManager exposes to
 * React Native for the Cocos content.
 */
package com.cocos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CocosLayout extends FrameLayout {
    public CocosLayout(Context context) {
        super(context);
    }

    public CocosLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CocosLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CocosLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
