/*
 * Expo record for the return image settings; keys missing from the JS object leave the defaults of
 * 0, false and an empty path.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigAuthNavReturnImgView : Record {
  @Field
  val returnImgHeight: Int = 0

  @Field
  val returnImgHidden: Boolean = false

  @Field
  val returnImgOffsetX: Int = 0

  @Field
  val returnImgWidth: Int = 0

  @Field
  val returnImgPath: String = ""
}
