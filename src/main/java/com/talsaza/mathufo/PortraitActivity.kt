/*
 * Hosts the mathufo React Native component and registers the activity with CocosModuleManager
 * while the activity is being created.
 */
package com.talsaza.mathufo

import android.os.Bundle
import com.cocos.CocosModuleManager
import com.facebook.react.ReactActivity

/**
 * The React Native screen in portrait; LandscapeActivity is the same screen in landscape.
 */
open class PortraitActivity : ReactActivity() {
    override fun getMainComponentName(): String = "mathufo"

    override fun onCreate(savedInstanceState: Bundle?) {
        // NativeUtilsModule, CocosViewModule and CustomPlugin act on this activity.
        CocosModuleManager.getInstance().setCurrentActivity(this)
        // Passing null instead of savedInstanceState means a recreated activity starts fresh and
        // never restores its saved state.
        super.onCreate(null)
    }
}
