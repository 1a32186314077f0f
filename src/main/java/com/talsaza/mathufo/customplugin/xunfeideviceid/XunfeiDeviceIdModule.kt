/*
 * Lets React Native check for and call a device-ID SDK that is found only at runtime through
 * reflection. isAvailable reports whether both SDK classes load. getDeviceId runs on one shared
 * background thread, builds a proxy for the SDK callback, finds a receiver and invokes the SDK
 * method. Every outcome, whether from the callback or a thrown exception, goes through
 * resolveResultOnce, which resolves the promise at most once per call with code, message and
 * deviceId.
 */
package com.talsaza.mathufo.customplugin.xunfeideviceid

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class XunfeiDeviceIdModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val MODULE_NAME = "XunfeiDeviceIdModule"
    private const val GENERATOR_CLASS_NAME = "com.iflytek.aistudy.appdeviceid.AppDeviceIdGenerator"
    private const val CALLBACK_CLASS_NAME = "com.iflytek.aistudy.appdeviceid.DeviceIdCallback"
    private const val CODE_SUCCESS = "1000"
    private const val CODE_INTERNAL_ERROR = "9001"
    private const val CODE_MISSING_SDK = "9000"
    /**
     * One thread shared by all instances, so the lookup and invocation for each request run one at
     * a time in submission order, off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
  }

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun isAvailable(promise: Promise) {
    try {
      Class.forName(GENERATOR_CLASS_NAME)
      Class.forName(CALLBACK_CLASS_NAME)
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun getDeviceId(promise: Promise) {
    executor.execute {
      // Per-call flag shared by the proxy and both catch blocks, so a late or repeated callback
      // after an exception cannot resolve again.
      val resolved = AtomicBoolean(false)
      try {
        val generatorClass = Class.forName(GENERATOR_CLASS_NAME)
        val callbackClass = Class.forName(CALLBACK_CLASS_NAME)

        // The SDK is loaded by reflection, so its callback interface is implemented through a proxy
        val callback = Proxy.newProxyInstance(
          callbackClass.classLoader,
          arrayOf(callbackClass)
        ) { _, method, args ->
          when (method?.name) {
            "onSuccess" -> {
              // A missing or non-String argument still reports code 1000, with an empty deviceId.
              val id = args?.getOrNull(0) as? String ?: ""
              resolveResultOnce(promise, resolved, CODE_SUCCESS, "", id)
            }
            "onError" -> {
              val code = args?.getOrNull(0) as? String ?: CODE_INTERNAL_ERROR
              val message = args?.getOrNull(1) as? String ?: "Unknown error"
              resolveResultOnce(promise, resolved, code, message, "")
            }
          }
          null
        }

        val getDeviceIdMethod = generatorClass.getMethod(
          "getDeviceId",
          Context::class.java,
          callbackClass
        )

        // A static method needs no receiver; otherwise a getInstance singleton is tried first,
        // then a no-argument constructor, even a private one.
        val target = if (Modifier.isStatic(getDeviceIdMethod.modifiers)) {
          null
        } else {
          try {
            generatorClass.getMethod("getInstance").invoke(null)
          } catch (_: NoSuchMethodException) {
            val constructor = generatorClass.getDeclaredConstructor()
            constructor.isAccessible = true
            constructor.newInstance()
          }
        }

        // The result arrives later through the proxy; if the SDK never calls back, the promise
        // stays pending.
        getDeviceIdMethod.invoke(target, reactApplicationContext.applicationContext, callback)
      } catch (_: ClassNotFoundException) {
        resolveResultOnce(
          promise,
          resolved,
          CODE_MISSING_SDK,
          "appdeviceidsdk.jar is missing from android/app/libs",
          ""
        )
      } catch (throwable: Throwable) {
        // Reflection wraps SDK exceptions in InvocationTargetException, so the cause's message is
        // preferred over the wrapper's.
        val message = throwable.cause?.message ?: throwable.message ?: "Failed to invoke getDeviceId"
        resolveResultOnce(promise, resolved, CODE_INTERNAL_ERROR, message, "")
      }
    }
  }

  // Only the first result resolves the promise; later callbacks are ignored
  private fun resolveResultOnce(
    promise: Promise,
    isFinished: AtomicBoolean,
    code: String,
    message: String,
    deviceId: String,
  ) {
    if (!isFinished.compareAndSet(false, true)) return
    val result: WritableMap = Arguments.createMap().apply {
      putString("code", code)
      putString("message", message)
      putString("deviceId", deviceId)
    }
    promise.resolve(result)
  }
}
