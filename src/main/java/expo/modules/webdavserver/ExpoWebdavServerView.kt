/*
 * An ExpoView with nothing added, built from the Android and Expo contexts.
 */
package expo.modules.webdavserver

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class ExpoWebdavServerView(context: Context, appContext: AppContext) : ExpoView(context, appContext)
