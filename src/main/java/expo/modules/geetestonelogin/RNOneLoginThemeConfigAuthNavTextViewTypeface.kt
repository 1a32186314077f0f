/*
 * Expo record carrying two typeface strings from JS; each stays an empty string when its key is
 * absent.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigAuthNavTextViewTypeface : Record {
  @Field
  val navTextTypeface: String = ""

  @Field
  val navWebTextTypeface: String = ""
}
