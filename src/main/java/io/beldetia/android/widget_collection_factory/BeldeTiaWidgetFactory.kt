/*
 * Supplies the rows of a home-screen widget list, where each row shows a task name and its zone
 * and carries click fill-in intents with the task id and widget id. The factory starts from the
 * task list it was constructed with. On every onDataSetChanged it swaps that list for whatever
 * SharedPreferencesHelper holds for this widget id, and keeps the previous list when nothing is
 * stored. The last row can also show a "count more" label when total exceeds the number of tasks
 * held.
 */
package io.beldetia.android.widget_collection_factory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import io.beldetia.android.R
import io.beldetia.android.models.TaskListData
import io.beldetia.android.storage.SharedPreferencesHelper

class BeldeTiaWidgetFactory(
    private val context: Context,
    val taskListData: TaskListData,
    val isSmallWidth: Boolean,
    val appWidgetId: Int
) :
    RemoteViewsService.RemoteViewsFactory {
    /**
     * The list that getCount, getViewAt and getItemId read; it is replaced only by onCreate or
     * onDataSetChanged.
     */
    var localTaskListData: TaskListData = taskListData

    override fun onCreate() {
        localTaskListData = taskListData
    }

    /**
     * A null result from getTaskList leaves the current list in place, so the widget keeps
     * showing its last known tasks.
     */
    override fun onDataSetChanged() {
        SharedPreferencesHelper(context)
            .getTaskList(appWidgetId)
            ?.also {
                localTaskListData = it
            }
    }

    override fun onDestroy() {
    }

    override fun getCount(): Int {
        // Throws if tasks is null, unlike getItemId, which returns -1 in that case.
        return localTaskListData.tasks.size
    }

    override fun getViewAt(position: Int): RemoteViews {

        val remoteView = if (isSmallWidth)
            RemoteViews(context.packageName, R.layout.beldetia_widget_item_small_stateless)
        else
            RemoteViews(context.packageName, R.layout.beldetia_widget_item_large_stateless)
        // Any exception while filling the row, such as a null tasks or total, is swallowed, and
        // the row is returned with only the steps done before the failure.
        try {
            remoteView.setTextViewText(
                R.id.taskNameTv,
                localTaskListData.tasks[position].name
            )
            remoteView.setTextViewText(
                R.id.zoneNameTv,
                localTaskListData.tasks[position].zone.name
            )
            // Only the last row checks for hidden tasks: with 5 tasks held and total 8, position 4
            // shows the label with 3, and with total 5 the label stays hidden.
            if (position == localTaskListData.tasks.size - 1 && (localTaskListData.total - localTaskListData.tasks.size) != 0) {
                remoteView.setTextViewText(
                    R.id.countMoreTv,
                    context.resources.getString(
                        R.string.count_more,
                        localTaskListData.total - localTaskListData.tasks.size
                    )
                )
                remoteView.setViewVisibility(R.id.countMoreTv, View.VISIBLE)
                val fillInIntentCount = Intent()
                val extrasCount = Bundle()
                // -1 in itemClicked marks a click on the count label rather than on a task, since
                // task rows put the task id here.
                extrasCount.putInt("itemClicked", -1)
                extrasCount.putInt("appWidgetId", appWidgetId)
                fillInIntentCount.putExtras(extrasCount)
                remoteView.setOnClickFillInIntent(R.id.countMoreTv, fillInIntentCount)
            } else {
                // Every other row hides the label explicitly.
                remoteView.setViewVisibility(R.id.countMoreTv, View.GONE)
            }
            val fillInIntent = Intent()
            val extras = Bundle()
            extras.putInt(
                "itemClicked",
                localTaskListData.tasks[position].id
            )
            extras.putInt("appWidgetId", appWidgetId)
            fillInIntent.putExtras(extras)
            remoteView.setOnClickFillInIntent(R.id.my_checkbox, fillInIntent)
        } catch (e: Exception) {

        }
        return remoteView
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, R.layout.beldetia_widget_item_small)
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the task ids, which matches hasStableIds returning true; a null task list
        // yields -1.
        return (localTaskListData.tasks ?: return -1).get(position).id.toLong()

    }

    override fun hasStableIds(): Boolean {
        return true
    }

    companion object {
        val widgetIdsWithFactory: MutableList<Int> = ArrayList()
    }

}
