package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record for the navigation bar layout flag, color and style; the style is a plain string,
 * not an enum, and defaults to the text shown.
 */
class RNOneLoginThemeConfigNavigationBar : Record {
  @Field
  val bgLayoutInNavigationBar: Boolean = false

  @Field
  val navigationBarColor: Int = 0

  @Field
  val navigationBarStyle: String = "UserInterfaceStyle.UNSPECIFIED"
}
