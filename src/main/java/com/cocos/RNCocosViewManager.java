/*
 * Exposes the Cocos layout to React Native as the view "RNCocosView". Rather than building a new
 * view, it returns the layout held by the Cocos2dxViewLayout singleton. Its only property, alpha,
 * is passed straight to that view.
 */
package com.cocos;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.cocos2dx.lib.Cocos2dxViewLayout;

public class RNCocosViewManager extends SimpleViewManager<CocosLayout> {
    // react用的识别ID
    public static final String REACT_CLASS = "RNCocosView";

    @Override
    protected CocosLayout createViewInstance(ThemedReactContext reactContext) {
        // Gets the view from the Cocos2dxViewLayout singleton instead of creating one from
        // reactContext.
        return Cocos2dxViewLayout.getInstance().getLayout();
    }


    @Override
    public void onDropViewInstance(CocosLayout view) {
        super.onDropViewInstance(view);
    }


    /**
     * Receives the alpha prop from JS and applies it as the view's opacity.
     */
    @ReactProp(name = "alpha")
    public void alpha(CocosLayout view, float alpha) {
        view.setAlpha(alpha);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
