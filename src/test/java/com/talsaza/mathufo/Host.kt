/*
 * Gives each test a fresh ReactApplicationContext whose CatalystInstance is a Mockito mock, and
 * appends every device event emitted through it to events. Packages come from MainApplication's
 * React Native host by reflection. module() creates the native modules of every package on its
 * first call and caches them by JS name. resume makes an activity current for both React Native
 * and CocosModuleManager, and devTool writes into the provider that modules read.
 * AnyThreadArguments and Result replace the bridge pieces that need its native maps.
 */
package com.talsaza.mathufo

import android.app.Activity
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ViewManager
import com.cocos.CocosModuleManager
import org.junit.rules.ExternalResource
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import android.content.ContentValues
import android.net.Uri
import com.talsaza.ahaaadev.provider.GodConfigProvider

/**
 * The React Native host's part in tests: a ReactApplicationContext on a mocked bridge whose device
 * events are recorded, and the modules and view managers of the packages MainApplication registers.
 */
class Host : ExternalResource() {
    /**
     * Set in before(). Because it is lateinit, reading it before a test starts throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: ReactApplicationContext
    /**
     * Holds (eventName, data) pairs in emit order. Emits and eventsNamed both lock on this list,
     * so events that module threads emit are not lost while a test reads.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Filled on the first module() call and never refreshed. When two modules share a JS name, the
     * one created later wins.
     */
    private val modules = mutableMapOf<String, NativeModule>()

    override fun before() {
        // CocosModuleManager keeps the MMKV handle of the first application it saw: start afresh.
        CocosModuleManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val catalyst = Mockito.mock(CatalystInstance::class.java)
        // RETURNS_MOCKS makes every queue the configuration hands out a mock too, not null.
        Mockito.`when`(catalyst.reactQueueConfiguration)
            .thenReturn(Mockito.mock(ReactQueueConfiguration::class.java, Mockito.RETURNS_MOCKS))
        // Only the device event emitter is stubbed, so every other JS module the context asks for
        // comes back as Mockito's default null.
        Mockito.`when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                synchronized(events) { events.add(eventName to data) }
            }
        })
        // The stubs must be in place before this call, because it reads the queue configuration
        // from the instance.
        context.initializeWithInstance(catalyst)
    }

    /** The packages of MainApplication's React Native host. */
    fun packages(): List<ReactPackage> {
        // Works only while the Robolectric application is MainApplication; any other class throws
        // ClassCastException here.
        val host = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost
        // getPackages is protected on ReactNativeHost. Invoking it through the base class still
        // dispatches to MainApplication's override.
        val getPackages = com.facebook.react.ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        getPackages.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return getPackages.invoke(host) as List<ReactPackage>
    }

    /** The native module of that JS name, made by the package that registers it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T {
        // An empty map means nothing was cached yet, so the packages are asked again on every call
        // while none of them yields a module.
        if (modules.isEmpty()) {
            nativeModules().forEach { modules[it.name] = it }
        }
        return modules[name] as T
    }

    /** The app's native modules; React Native's own MainReactPackage only hands its modules out by name. */
    fun nativeModules(): List<NativeModule> = packages().flatMap {
        // Catches only UnsupportedOperationException, so any other failure in a package still
        // fails the test.
        try { it.createNativeModules(context) } catch (e: UnsupportedOperationException) { emptyList() }
    }

    /**
     * Creates the view managers of every package anew on each call. first throws
     * NoSuchElementException when no manager has that name.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewManager<*, *>> viewManager(name: String): T =
        packages().flatMap { it.createViewManagers(context) }.first { it.name == name } as T

    /** Makes the activity the current one for React Native and for CocosModuleManager. */
    fun resume(activity: Activity) {
        // React Native and CocosModuleManager keep their current activity apart, so both must be
        // given it.
        context.onHostResume(activity)
        CocosModuleManager.getInstance().setCurrentActivity(activity)
    }

    /** The Expo modules' registry of the Expo package MainApplication registers. */
    fun expoModules(): expo.modules.kotlin.ModuleRegistry =
        module<expo.modules.adapters.react.NativeModulesProxy>("NativeUnimoduleProxy").kotlinInteropModuleRegistry.appContext.registry

    /** Registers the dev-tool app's provider, holding that value under the key. */
    fun devTool(key: String, value: String) {
        // Sets up a new provider instance under the provider's authority on every call.
        val provider = Robolectric.setupContentProvider(GodConfigProvider::class.java, GodConfigProvider.AUTHORITY)
        // Only the key and value columns are passed; the URI and selection carry nothing.
        provider.update(Uri.EMPTY, ContentValues().apply { put("key", key); put("value", value) }, null, null)
    }

    /**
     * Returns a copy taken under the lock, in emit order, so later emits do not change it.
     */
    fun eventsNamed(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }
}

/** Arguments answering Java-only maps on every thread (robolectric.properties): the bridge's native maps need its library. */
@Implements(Arguments::class)
class AnyThreadArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** A promise that records how it settled (PromiseImpl's own rejection needs the bridge's native maps). */
class Result : PromiseImpl(null, null) {
    @Volatile var value: Any? = null
    @Volatile var rejection: String? = null
    /**
     * Counts every resolve and reject, so a value above 1 shows the promise settled more than
     * once.
     */
    @Volatile var settled = 0

    override fun resolve(value: Any?) {
        this.value = value
        settled++
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        // Falls back to the throwable's message when the message is null. For example, code "E",
        // no message and a throwable saying "boom" give "E: boom".
        rejection = "$code: ${message ?: throwable?.message}"
        settled++
    }
}
