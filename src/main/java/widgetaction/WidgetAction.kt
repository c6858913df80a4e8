/*
 * Work a state widget runs off the main thread when one of its views is tapped.
 */
package widgetaction

import actionparams.ActionParameters
import android.content.Context
import widgetid.WidgetId

interface WidgetAction {
    suspend fun run(context: Context, widgetId: WidgetId, parameters: ActionParameters)
}
