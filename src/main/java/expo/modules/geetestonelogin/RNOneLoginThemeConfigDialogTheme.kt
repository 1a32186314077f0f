package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of dialog size, position and mode flags read from JS keys; unset sizes and offsets
 * stay 0 and the flags stay false.
 */
class RNOneLoginThemeConfigDialogTheme : Record {
  @Field
  val dialogHeight: Int = 0

  @Field
  val dialogWidth: Int = 0

  @Field
  val dialogX: Int = 0

  @Field
  val dialogY: Int = 0

  @Field
  val isDialogBottom: Boolean = false

  @Field
  val isDialogTheme: Boolean = false

  @Field
  val isWebViewDialogTheme: Boolean = false
}
