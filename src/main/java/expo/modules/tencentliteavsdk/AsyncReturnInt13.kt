/*
 * Supplies the Kotlin reflection type Int each time it is invoked.
 */
package expo.modules.tencentliteavsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncReturnInt13 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
