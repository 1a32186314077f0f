/*
 * Expo record filled from a JS object's matching keys; an omitted key keeps its false or 0
 * default.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNOneLoginThemeConfigAuthNavLayout : Record {
  @Field
  val authNavGone: Boolean = false

  @Field
  val authNavHeight: Int = 0

  @Field
  val authNavTransparent: Boolean = false

  @Field
  val navColor: Int = 0
}
