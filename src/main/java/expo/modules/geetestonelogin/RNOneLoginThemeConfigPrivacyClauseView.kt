package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of base and clause colors plus clause text size, all Int fields defaulting to 0.
 */
class RNOneLoginThemeConfigPrivacyClauseView : Record {
  @Field
  val baseClauseColor: Int = 0

  @Field
  val clauseColor: Int = 0

  @Field
  val privacyClauseTextSize: Int = 0
}
