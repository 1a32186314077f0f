/*
 * Supplies the Kotlin reflection type Float each time it is invoked.
 */
package expo.modules.tencentliteavsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncReturnFloat24 : () -> KType {
  override fun invoke(): KType = typeOf<Float>()
}
