/*
 * Expo record filled from matching JS keys for the nav text and web text; omitted keys keep 0,
 * false or empty strings.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigAuthNavTextView : Record {
  @Field
  val navTextColor: Int = 0

  @Field
  val navTextMargin: Int = 0

  @Field
  val navTextSize: Int = 0

  @Field
  val navWebTextColor: Int = 0

  @Field
  val navWebTextNormal: Boolean = false

  @Field
  val navWebTextSize: Int = 0

  @Field
  val navText: String = ""

  @Field
  val navWebText: String = ""
}
