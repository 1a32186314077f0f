/*
 * Registers NestScrollViewLayout as a React Native view under the name in REACT_CLASS, creates
 * each instance with the themed context and exposes no props.
 */
package com.talsaza.mathufo.customplugin.scrollview;

import androidx.annotation.NonNull;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

@ReactModule(name = NestScrollViewLayoutManager.REACT_CLASS)
public class NestScrollViewLayoutManager extends ViewGroupManager<NestScrollViewLayout> {

  public static final String REACT_CLASS = "NestScrollViewLayout";

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public NestScrollViewLayout createViewInstance(@NonNull ThemedReactContext context) {
    return new NestScrollViewLayout(context);
  }

}
