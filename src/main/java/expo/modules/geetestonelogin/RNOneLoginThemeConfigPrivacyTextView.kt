package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of four privacy text strings read from JS keys of the same names; each defaults to
 * empty.
 */
class RNOneLoginThemeConfigPrivacyTextView : Record {
  @Field
  val privacyTextViewTv1: String = ""

  @Field
  val privacyTextViewTv2: String = ""

  @Field
  val privacyTextViewTv3: String = ""

  @Field
  val privacyTextViewTv4: String = ""
}
