/*
 * Supplies the reflection type of the Expo modules Promise on each call.
 */
package expo.modules.tencentliteavsdk

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncReturnPromise28 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
