/*
 * Defines the shared event name string used across this package.
 */
package expo.modules.geetestonelogin

const val EVENT_NAME = "onChange"
