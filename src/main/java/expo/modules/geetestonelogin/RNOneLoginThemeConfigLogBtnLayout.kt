/*
 * Expo record for login button size, offsets and two image paths; each field keeps its shown
 * default when JS omits it.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigLogBtnLayout : Record {
  @Field
  val logBtnHeight: Int = 0

  @Field
  val logBtnOffsetX: Int = 0

  @Field
  val logBtnOffsetY: Int = 0

  @Field
  val logBtnOffsetY_B: Int = 0

  @Field
  val logBtnWidth: Int = 0

  @Field
  val logBtnImgPath: String = ""

  @Field
  val logBtnUncheckedImgPath: String = ""
}
