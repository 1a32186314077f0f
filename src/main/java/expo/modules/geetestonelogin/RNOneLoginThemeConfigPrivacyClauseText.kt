package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for three clause name and URL pairs; every field is a String that stays empty when
 * JS leaves it out.
 */
class RNOneLoginThemeConfigPrivacyClauseText : Record {
  @Field
  val clauseNameOne: String = ""

  @Field
  val clauseUrlOne: String = ""

  @Field
  val clauseNameTwo: String = ""

  @Field
  val clauseUrlTwo: String = ""

  @Field
  val clauseNameThree: String = ""

  @Field
  val clauseUrlThree: String = ""
}
