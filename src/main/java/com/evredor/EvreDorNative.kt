/*
 * Exposes two static native string getters; first use of the object loads the evredor library
 * before either call runs.
 */
package com.evredor

/**
 * Native library version information
 */
object EvreDorNative {
    @JvmStatic
    external fun getVersion(): String

    @JvmStatic
    external fun getOpusVersion(): String

    init {
        System.loadLibrary("evredor")
    }
}
