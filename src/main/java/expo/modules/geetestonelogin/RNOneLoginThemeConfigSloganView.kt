package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of slogan color, offsets and size; every field is an Int that stays 0 when unset.
 */
class RNOneLoginThemeConfigSloganView : Record {
  @Field
  val sloganColor: Int = 0

  @Field
  val sloganOffsetX: Int = 0

  @Field
  val sloganOffsetY: Int = 0

  @Field
  val sloganOffsetY_B: Int = 0

  @Field
  val sloganSize: Int = 0
}
