package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for switch color, visibility, offsets, size and text; unset fields keep 0, false or
 * an empty string.
 */
class RNOneLoginThemeConfigSwitchView : Record {
  @Field
  val switchColor: Int = 0

  @Field
  val switchHidden: Boolean = false

  @Field
  val switchOffsetX: Int = 0

  @Field
  val switchOffsetY: Int = 0

  @Field
  val switchOffsetY_B: Int = 0

  @Field
  val switchSize: Int = 0

  @Field
  val switchText: String = ""
}
