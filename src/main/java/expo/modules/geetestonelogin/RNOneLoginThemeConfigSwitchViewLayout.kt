package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for switch height, width and image path, defaulting to 0 and an empty string.
 */
class RNOneLoginThemeConfigSwitchViewLayout : Record {
  @Field
  val switchHeight: Int = 0

  @Field
  val switchWidth: Int = 0

  @Field
  val switchImgPath: String = ""
}
