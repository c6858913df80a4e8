/*
 * The state of a widget from the stored token, the widget's house and today's tasks of that house.
 */
package widget

import api.ApiClient
import api.TokenProvider
import appwidget.WidgetStateProvider
import android.content.Context
import io.beldetia.android.models.Response
import io.beldetia.android.models.WidgetState
import io.beldetia.android.storage.SharedPreferencesHelper
import repository.TaskRepository
import widgetid.WidgetId
import widgetmanager.WidgetKeyResolver

class DefaultWidgetStateProvider : WidgetStateProvider {
    override suspend fun getState(context: Context, widgetId: WidgetId): WidgetState {
        // The resolved id is the key for both the stored house and the task list that getTasks
        // saves.
        val appWidgetId = WidgetKeyResolver(context).resolve(widgetId)
        val prefs = SharedPreferencesHelper(context)
        val widgetData = prefs.getWidgetData(appWidgetId)
        // getToken may first trade the stored refresh token for a new pair and store it.
        val token = TokenProvider().getToken(context)?.token
        // If either value is missing, the provider returns before making any request.
        if (token == null || widgetData == null) return WidgetState.WidgetDataNotSet
        val result = TaskRepository(ApiClient.factory(context), prefs)
            .getTasks("Bearer $token", widgetData.houseId, widgetData.houseUserId, appWidgetId)
        // Each Response case maps to one state. For example, a 401 for a token the refresh could
        // not replace becomes TokenExpired, and a 403 for a house the user is not in becomes
        // UnAuthorized.
        return when (result) {
            is Response.Success -> WidgetState.ContentAvailable(result.response, widgetData)
            is Response.NoConnectivityError -> WidgetState.NoConnection
            is Response.UnAuthorizedError -> WidgetState.UnAuthorized
            is Response.TokenExpiredError -> WidgetState.TokenExpired
            is Response.Error -> WidgetState.UnknownError
        }
    }
}
