package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for the status bar layout flag, color and style string; the style defaults to the
 * text shown rather than being empty.
 */
class RNOneLoginThemeConfigStatusBar : Record {
  @Field
  val bgLayoutInStatusBar: Boolean = false

  @Field
  val statusBarColor: Int = 0

  @Field
  val statusBarStyle: String = "UserInterfaceStyle.UNSPECIFIED"
}
