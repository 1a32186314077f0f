package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of number text color, offsets and size; every field is an Int defaulting to 0.
 */
class RNOneLoginThemeConfigNumberView : Record {
  @Field
  val numberColor: Int = 0

  @Field
  val numberOffsetX: Int = 0

  @Field
  val numberOffsetY: Int = 0

  @Field
  val numberOffsetY_B: Int = 0

  @Field
  val numberSize: Int = 0
}
