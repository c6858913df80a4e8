/*
 * Builds the widget list factory from the launching intent. It reads the task list as JSON under
 * "data", the width flag (defaulting to small) and the widget id (defaulting to -1), then hands
 * them over with the application context.
 */
package io.beldetia.android.widget_collection_factory

import android.content.Intent
import android.widget.RemoteViewsService
import com.google.gson.Gson
import io.beldetia.android.models.TaskListData

class BeldeTiaWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // A missing "data" extra throws here, as does JSON that parses to null two lines below.
        val jsonData = intent.getStringExtra("data")!!
        val isSmallWidth = intent.getBooleanExtra("isSmallWidth", true)
        val taskListData = Gson().fromJson(jsonData, TaskListData::class.java)
        val appWidgetId = intent.getIntExtra("appWidgetId", -1)
        return BeldeTiaWidgetFactory(
            applicationContext,
            taskListData!!,
            isSmallWidth,
            appWidgetId
        )
    }
}
