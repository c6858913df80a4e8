/*
 * Redraws the app's widgets: each widget provider of the package gets the update broadcast and
 * updates all of its placed instances.
 */
package widgetmanager

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import refresh.RefreshRequest

object WidgetRefresher {
    fun refresh(request: RefreshRequest, context: Context) {
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
        )
    }
}
