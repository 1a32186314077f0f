/*
 * Expo record for login button color, text size and text, each left at 0 or empty if unset.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigLogBtnTextView : Record {
  @Field
  val logBtnColor: Int = 0

  @Field
  val logBtnTextSize: Int = 0

  @Field
  val logBtnText: String = ""
}
