/*
 * Record of a callback id and parameters; RNCustomView passes the id on click.
 */
package expo.modules.geetestonelogin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RNFunction : Record {
  @Field
  val callbackId: Int = 0

  @Field
  val params: Map<String, Any> = emptyMap()
}
