/*
 * Computes what a state widget shows.
 */
package appwidget

import android.content.Context
import io.beldetia.android.models.WidgetState
import widgetid.WidgetId

interface WidgetStateProvider {
    suspend fun getState(context: Context, widgetId: WidgetId): WidgetState
}
