package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for privacy layout gravity, width, offsets and a web activity flag; unset Ints stay
 * 0 and the flag stays false.
 */
class RNOneLoginThemeConfigPrivacyLayout : Record {
  @Field
  val gravity: Int = 0

  @Field
  val isUseNormalWebActivity: Boolean = false

  @Field
  val privacyLayoutWidth: Int = 0

  @Field
  val privacyOffsetX: Int = 0

  @Field
  val privacyOffsetY: Int = 0

  @Field
  val privacyOffsetY_B: Int = 0
}
