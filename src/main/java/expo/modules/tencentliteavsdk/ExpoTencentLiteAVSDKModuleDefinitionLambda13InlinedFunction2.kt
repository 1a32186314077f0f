/*
 * Returns the reflected KType for String each time it is invoked, keeping no state.
 */
package expo.modules.tencentliteavsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// kotlin.jvm.functions.Function0<kotlin.reflect.KType>
internal object ExpoTencentLiteAVSDKModuleDefinitionLambda13InlinedFunction2 : Function0<KType> {
    override fun invoke(): KType = typeOf<String>()
}
