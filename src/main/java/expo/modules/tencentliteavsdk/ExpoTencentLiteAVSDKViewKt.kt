package expo.modules.tencentliteavsdk

import android.os.Bundle

// Null values are replaced with an empty string
fun Bundle.toMap(): Map<String, Any> {
  val map = mutableMapOf<String, Any>()

  // An empty bundle yields an empty map; every key is copied.
  for (key in this.keySet()) {
    map[key] = this[key] ?: ""
  }

  return map
}
