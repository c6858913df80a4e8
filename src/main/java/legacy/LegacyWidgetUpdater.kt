/*
 * Draws BeldeTiaWidget below API 31, where a widget list needs a RemoteViewsService: the rows come
 * from BeldeTiaWidgetService, which gets the task list as JSON, the width flag and the widget id.
 */
package legacy

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import io.beldetia.android.BeldeTiaWidget
import io.beldetia.android.R
import io.beldetia.android.models.TaskListData
import io.beldetia.android.models.WidgetData
import io.beldetia.android.widget_collection_factory.BeldeTiaWidgetService

object LegacyWidgetUpdater {
    fun update(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        isSmallSize: Boolean,
        taskListData: TaskListData,
        widgetData: WidgetData?,
        receiver: Class<*> = BeldeTiaWidget::class.java
    ) {
        val views = RemoteViews(context.packageName, R.layout.home_tasker_widget)
        // A tap outside the rows opens the app for the widget's house, or for house 0 when no
        // widget data is stored.
        views.setOnClickPendingIntent(
            R.id.rootLayout,
            BeldeTiaWidget.createOpenAppIntent(
                context, "open_app", widgetData?.houseId ?: 0, appWidgetId
            )
        )
        // Whether tasks exist, and the title's count, come from total rather than from the list's
        // size.
        val hasTasks = taskListData.total != 0
        views.setViewVisibility(R.id.list_view, if (hasTasks) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.noTasksTv, if (hasTasks) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.houseNameTv, widgetData?.houseName)
        views.setTextViewText(
            R.id.titleTv,
            if (hasTasks) context.getString(R.string.count_today, taskListData.total.toString())
            else context.getString(R.string.no_chores_for_today)
        )

        // Distinct data per widget, so that each widget gets its own factory.
        val serviceIntent = Intent(context, BeldeTiaWidgetService::class.java)
            .putExtra("data", Gson().toJson(taskListData))
            .putExtra("isSmallWidth", isSmallSize)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // toUri writes the extras into the URI. Intent.filterEquals ignores extras but compares
        // data, so intents for different widgets or lists stop matching. The data must be set
        // after the extras are put.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.list_view, serviceIntent)

        val clickIntent = Intent(context, receiver)
        // The widget id in the data keeps the templates of different widgets apart, since all of
        // them use request code 0.
        clickIntent.data = Uri.parse("widget://$appWidgetId")
        // The template is mutable so that each row's fill-in intent can add its own extras, such
        // as itemClicked and the widget id.
        views.setPendingIntentTemplate(
            R.id.list_view,
            PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE)
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
        // Makes the host call onDataSetChanged on the widget's factory, so a list that is already
        // bound reloads its rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view)
    }
}
