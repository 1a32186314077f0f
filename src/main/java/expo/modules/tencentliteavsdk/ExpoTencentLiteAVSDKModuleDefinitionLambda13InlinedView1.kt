/*
 * Returns the reflected KType for ExpoTencentLiteAVSDKView on each invocation, keeping no state.
 */
package expo.modules.tencentliteavsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// kotlin.jvm.functions.Function0<kotlin.reflect.KType>
internal object ExpoTencentLiteAVSDKModuleDefinitionLambda13InlinedView1 : Function0<KType> {
    override fun invoke(): KType = typeOf<ExpoTencentLiteAVSDKView>()
}
