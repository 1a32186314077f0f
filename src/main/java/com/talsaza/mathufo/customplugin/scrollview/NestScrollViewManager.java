/*
 * Registers NestScrollView with React Native, adds a nestedScrollEnabled prop and answers the
 * standard scroll commands. receiveCommand passes each command to ReactScrollViewCommandHelper,
 * which calls back into scrollTo, scrollToEnd or flashScrollIndicators on this manager.
 */
package com.talsaza.mathufo.customplugin.scrollview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.RetryableMountingLayerException;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.Spacing;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactScrollViewCommandHelper;

@ReactModule(name = NestScrollViewManager.REACT_CLASS)
public class NestScrollViewManager extends ViewGroupManager<NestScrollView> implements ReactScrollViewCommandHelper.ScrollCommandHandler<NestScrollView> {

  private static final int[] SPACING_TYPES = {Spacing.ALL, Spacing.LEFT, Spacing.RIGHT, Spacing.TOP, Spacing.BOTTOM};
  /**
   * Nothing here assigns it, so every view is created with a null listener.
   */
  private FpsListener mFpsListener = null;

  public static final String REACT_CLASS = "NestScrollView";

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }


  @Override
  public NestScrollView createViewInstance(@NonNull ThemedReactContext context) {
    return new NestScrollView(context, mFpsListener);
  }

  @ReactProp(name = "nestedScrollEnabled")
  public void setNestedScrollEnabled(NestScrollView view, boolean value) {
    // Sets whether the view dispatches its scrolling to nested scrolling parents such as
    // NestScrollViewLayout.
    ViewCompat.setNestedScrollingEnabled(view, value);
  }

  @Override
  public void receiveCommand(NestScrollView scrollView, String commandId, ReadableArray args) {
    ReactScrollViewCommandHelper.receiveCommand(this, scrollView, commandId, args);
  }

  @Override
  public void flashScrollIndicators(NestScrollView scrollView) {
    scrollView.flashScrollIndicators();
  }


  @Override
  public void scrollTo(NestScrollView scrollView, ReactScrollViewCommandHelper.ScrollToCommandData data) {
    // Animated requests use the React smooth scroll; all other requests jump straight to the
    // target.
    if (data.mAnimated) {
      scrollView.reactSmoothScrollTo(data.mDestX, data.mDestY);
    } else {
      scrollView.scrollTo(data.mDestX, data.mDestY);
    }
  }

  @Override
  public void scrollToEnd(NestScrollView scrollView, ReactScrollViewCommandHelper.ScrollToEndCommandData data) {
    View contentView = scrollView.getChildAt(0);
    // scrollToEnd needs the content child to find the end, and without it the command fails with a
    // RetryableMountingLayerException.
    if (contentView == null) {
      throw new RetryableMountingLayerException("scrollToEnd called on ScrollView without child");
    }
    // The target is the content height plus the bottom padding, for example 3000 + 20 = 3020;
    // ScrollView.scrollTo clamps it to the real maximum.
    int bottom = contentView.getHeight() + scrollView.getPaddingBottom();
    if (data.mAnimated) {
      scrollView.reactSmoothScrollTo(scrollView.getScrollX(), bottom);
    } else {
      scrollView.scrollTo(scrollView.getScrollX(), bottom);
    }
  }

}
