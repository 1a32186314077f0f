package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record holding two privacy clause typeface strings, each empty unless JS supplies it.
 */
class RNOneLoginThemeConfigPrivacyClauseViewTypeface : Record {
  @Field
  val privacyClauseBaseTypeface: String = ""

  @Field
  val privacyClauseTypeface: String = ""
}
