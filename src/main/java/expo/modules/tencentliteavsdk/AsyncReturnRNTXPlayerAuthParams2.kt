/*
 * Supplies the reflection type RNTXPlayerAuthParams each time it is invoked.
 */
package expo.modules.tencentliteavsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncReturnRNTXPlayerAuthParams2 : () -> KType {
  override fun invoke(): KType = typeOf<RNTXPlayerAuthParams>()
}
