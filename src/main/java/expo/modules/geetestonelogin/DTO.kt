/*
 * Recursively converts a JSONObject to a Kotlin map: nested objects become maps, arrays become
 * lists, and JSONObject.NULL becomes null.
 */
package expo.modules.geetestonelogin

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toMap(): Map<String, *> = keys().asSequence().associateWith {
  when (val value = get(it)) {
    is JSONArray -> {
      val map = (0 until value.length()).associate { Pair(it.toString(), value.get(it)) }
      JSONObject(map).toMap().values.toList()
    }

    is JSONObject -> value.toMap()
    JSONObject.NULL -> null
    else            -> value
  }
}
