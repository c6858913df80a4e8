/*
 * Marks a task done from a widget tap: reads the task id, loads the widget's stored house data,
 * completes the task through the repository, then refreshes the widget.
 */
package io.beldetia.android.widget

import android.content.Context
import widgetid.WidgetId
import actionparams.ActionParameters
import widgetmanager.WidgetKeyResolver
import widgetmanager.WidgetRefresher
import widgetaction.WidgetAction
import refresh.RefreshRequest
import api.ApiClient
import api.TokenProvider
import repository.TaskRepository
import io.beldetia.android.storage.SharedPreferencesHelper

class TaskDoneAction : WidgetAction {
    override suspend fun run(context: Context, widgetId: WidgetId, parameters: ActionParameters) {
        val taskId = parameters[ActionParameters.Key<Int>("taskId")]
        val api = ApiClient.factory(context)
        val prefs = SharedPreferencesHelper(context)
        val keyResolver = WidgetKeyResolver(context)
        val data = prefs.getWidgetData(keyResolver.resolve(widgetId))
        // Missing widget data or a missing task id ends the action before any request or refresh.
        if (data == null || taskId == null) return
        val token = TokenProvider().getToken(context)?.token
        // With no token, the header is "Bearer " with nothing after it.
        TaskRepository(api, prefs).completeTask("Bearer ${token ?: ""}", taskId, data.houseId, data.houseUserId)
        WidgetRefresher.refresh(RefreshRequest(), context)
    }
}
