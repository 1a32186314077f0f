package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for privacy checkbox size, margin, offset, initial state and checked and unchecked
 * image paths; unset keys keep 0, false or empty strings.
 */
class RNOneLoginThemeConfigPrivacyCheckBox : Record {
  @Field
  val privacyCheckBoxHeight: Int = 0

  @Field
  val privacyCheckBoxMarginRight: Int = 0

  @Field
  val privacyCheckBoxOffsetY: Int = 0

  @Field
  val privacyCheckBoxWidth: Int = 0

  @Field
  val privacyState: Boolean = false

  @Field
  val unCheckedImgPath: String = ""

  @Field
  val checkedImgPath: String = ""
}
