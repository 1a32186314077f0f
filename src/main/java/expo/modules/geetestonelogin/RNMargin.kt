/*
 * An Expo record of four integer margins filled from a JS object; any side the object leaves out
 * keeps 0.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Margins of a custom view, in pixels.
 */
class RNMargin : Record {
  @Field
  val left: Int = 0

  @Field
  val top: Int = 0

  @Field
  val right: Int = 0

  @Field
  val bottom: Int = 0
}
