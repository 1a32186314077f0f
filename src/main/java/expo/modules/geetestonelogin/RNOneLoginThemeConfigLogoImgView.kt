package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of logo size, offsets, visibility and image path, filled field by field from
 * matching JS keys; omitted keys keep their defaults.
 */
class RNOneLoginThemeConfigLogoImgView : Record {
  @Field
  val logoHeight: Int = 0

  @Field
  val logoHidden: Boolean = false

  @Field
  val logoOffsetX: Int = 0

  @Field
  val logoOffsetY: Int = 0

  @Field
  val logoOffsetY_B: Int = 0

  @Field
  val logoWidth: Int = 0

  @Field
  val logoImgPath: String = ""
}
