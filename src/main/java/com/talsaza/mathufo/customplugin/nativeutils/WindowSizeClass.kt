/*
 * The three size buckets NativeUtilsModule assigns to window width and height.
 */
package com.talsaza.mathufo.customplugin.nativeutils

enum class WindowSizeClass {COMPACT, MEDIUM, EXPANDED}
