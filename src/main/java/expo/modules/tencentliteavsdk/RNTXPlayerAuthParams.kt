/*
 * Two record fields, appId and fileId, that build() copies into a new TXPlayInfoParams on each
 * call.
 */
package expo.modules.tencentliteavsdk

import com.tencent.rtmp.TXPlayInfoParams
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNTXPlayerAuthParams : Record {
  @Field
  var appId: Int = 0

  @Field
  var fileId: String = ""

  fun build(): TXPlayInfoParams {
    return TXPlayInfoParams(
      /* appId */ appId,
      /* fileId */ fileId,
      "",
    )
  }
}
