/*
 * Expo record for the loading view's size, right offset and loading view string, defaulting to 0
 * and empty.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigLogBtnLoadingView : Record {
  @Field
  val loadingViewHeight: Int = 0

  @Field
  val loadingViewOffsetRight: Int = 0

  @Field
  val loadingViewWidth: Int = 0

  @Field
  val loadingView: String = ""
}
