/*
 * Registers the SpineReactNative module with Expo. Four async functions look up a
 * SpineReactNativeView by its React view tag, forward the call to it and then resolve their
 * promise with Unit. The view definition maps each JS prop to a setter object, and most of those
 * setters end by calling loadFromAssets on the view.
 */
package expo.modules.spinereactnative

import expo.modules.core.interfaces.services.UIManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SpineReactNativeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SpineReactNative")

    // The view tag is resolved through the legacy UIManager, and the cast throws unless the tag
    // resolves to a SpineReactNativeView.
    AsyncFunction("setAnimation") { viewTag: Int, trackIndex: Int, animationName: String, loop: Boolean, promise: Promise ->
      val view = appContext.legacyModuleRegistry.getModule(UIManager::class.java).resolveView(viewTag) as SpineReactNativeView
      view.setAnimation(trackIndex, animationName, loop)
      promise.resolve(Unit)
    }

    AsyncFunction("toggleSkin") { viewTag: Int, skin: String, promise: Promise ->
      val view = appContext.legacyModuleRegistry.getModule(UIManager::class.java).resolveView(viewTag) as SpineReactNativeView
      view.toggleSkin(skin)
      promise.resolve(Unit)
    }

    AsyncFunction("play") { viewTag: Int, promise: Promise ->
      val view = appContext.legacyModuleRegistry.getModule(UIManager::class.java).resolveView(viewTag) as SpineReactNativeView
      view.play()
      promise.resolve(Unit)
    }

    AsyncFunction("pause") { viewTag: Int, promise: Promise ->
      val view = appContext.legacyModuleRegistry.getModule(UIManager::class.java).resolveView(viewTag) as SpineReactNativeView
      view.pause()
      promise.resolve(Unit)
    }

    View(SpineReactNativeView::class) {
      // Declares onAnimationsFinish as an event this view may send to JS.
      Events( "onAnimationsFinish")

      Prop("padding") {view: SpineReactNativeView, padding: List<Double> ->
        PaddingSetter(view, padding)
      }

      Prop("assetsPath") {view: SpineReactNativeView, assetsPath: String ->
        AssetsPathSetter(view, assetsPath)
      }

      Prop("animationName") {view: SpineReactNativeView, animationName: String ->
        AnimationNameSetter(view, animationName)
      }

      Prop("atlasFileName") {view: SpineReactNativeView, atlasFileName: String ->
        AtlasFileNameSetter(view, atlasFileName)
      }

      Prop("skeletonFileName") {view: SpineReactNativeView, skeletonFileName: String ->
        SkeletonFileNameSetter(view, skeletonFileName)
      }

      Prop("loop") {view: SpineReactNativeView, loop: Boolean ->
        LoopSetter(view, loop)
      }
    }
  }
}
