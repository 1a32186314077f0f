/*
 * Adds no behaviour to ReactScrollView. It only gives these scroll views a class of their own and
 * passes the optional FpsListener straight through.
 */
package com.talsaza.mathufo.customplugin.scrollview;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ReactScrollView;

/**
 * React Native's ScrollView, created by NestScrollViewManager to sit inside NestScrollViewLayout.
 */
public class NestScrollView extends ReactScrollView {
  public NestScrollView(Context context, @Nullable FpsListener fpsListener) {
    super(context, fpsListener);
  }
}
