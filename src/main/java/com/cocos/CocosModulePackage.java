/*
 * Registers this package's two parts with React Native: one CocosViewModule as a native module and
 * one RNCocosViewManager as a view manager. Building the module also stores it and its context in
 * CocosViewModule's static fields, which lets the static event senders work.
 */
package com.cocos;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class CocosModulePackage implements ReactPackage {
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // This constructor call is what turns on CocosViewModule.callRNGod and jsExceptionReport.
        modules.add(new CocosViewModule(reactContext));
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        List<ViewManager> viewManagers = new ArrayList<>();
        viewManagers.add(new RNCocosViewManager());
        return viewManagers;
    }
}
