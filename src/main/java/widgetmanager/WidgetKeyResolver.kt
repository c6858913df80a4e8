/*
 * Gives the app widget id under which a state widget's data is stored.
 */
package widgetmanager

import android.content.Context
import widgetid.WidgetId

class WidgetKeyResolver(context: Context) {
    fun resolve(widgetId: WidgetId): Int = widgetId.appWidgetId
}
