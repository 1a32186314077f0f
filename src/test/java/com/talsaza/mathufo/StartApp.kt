package com.talsaza.mathufo

import android.content.Intent
import android.net.Uri
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a user launches it (README: mvn -q test -Dtest=StartApp -Ddata=... -Dextra=...
 * [-Dchannel=...]): MainApplication, then the launcher MainActivity with a data URI and a
 * JMessageExtra. Prints the screen it opened and what MainApplication registers.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val host = Host()

    @Test fun start() {
        // An empty or absent channel property registers no provider at all.
        System.getProperty("channel")?.takeIf { it.isNotEmpty() }?.let { host.devTool("flickering", "{\"AppChannel\":\"$it\"}") }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setData(Uri.parse(System.getProperty("data") ?: "mathufo://home"))
            .putExtra("JMessageExtra", System.getProperty("extra") ?: "{}")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Reads the intent MainActivity started during setup().
        val next = shadowOf(main).nextStartedActivity
        println("opened: ${next.component?.className} data=${next.dataString} JMessageExtra=${next.getStringExtra("JMessageExtra")}")
        println("MainActivity finished: ${main.isFinishing}")
        println("native modules: " + host.nativeModules().map { it.name }.sorted())
        println("view managers: " + host.packages().flatMap { it.createViewManagers(host.context) }.map { it.name }.sorted())
        println("expo modules: " + host.expoModules().map { it.name }.sorted())
    }
}
