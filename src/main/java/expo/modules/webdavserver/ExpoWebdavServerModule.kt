package expo.modules.webdavserver

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoWebdavServerModule : Module() {
  // Each module class must implement the definition function. The definition consists of components
  // that describes the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module. Takes a string as an argument.
    // Can be inferred from module's class name, but it's recommended to set it explicitly for clarity.
    // The module will be accessible from `requireNativeModule('ExpoWebdavServer')` in JavaScript.
    Name("ExpoWebdavServer")

    // Defines event names that the module can send to JavaScript.
    Events("onChange")

    // Defines a JavaScript function that always returns a Promise and whose native code
    // is by default dispatched on the different thread than the JavaScript runtime runs on.
    AsyncFunction("webdav") { dir: String ->
      System.loadLibrary("rust_lib")
      // The native library must be loaded before the external call, or it fails with
      // UnsatisfiedLinkError; repeat loads on later calls are no-ops. The returned string resolves
      // the Promise.
      webdav(dir)
    }

    // Defines a JavaScript function that always returns a Promise and whose native code
    // is by default dispatched on the different thread than the JavaScript runtime runs on.
    AsyncFunction("setValueAsync") { value: String ->
      // Send an event to JavaScript.
      sendEvent("onChange", mapOf(
        "value" to value
      ))
    }

    // Enables the module to be used as a native view. Definition components that are accepted as part of the
    // view definition: Prop, Events.
    View(ExpoWebdavServerView::class) {
      // Defines a setter for the `name` prop.
      Prop("name") { view: ExpoWebdavServerView, prop: String ->
        println(prop)
      }
    }
  }

  external fun test(a: Int, b: Int): Int

  /**
   * Implemented in the native library loaded above; renaming this class, its package or this
   * method changes the JNI symbol it binds to.
   */
  external fun webdav(dir: String): String
}
