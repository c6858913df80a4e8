/*
 * Draws a home screen widget that lists a house's tasks for today, and completes a task when its
 * row's checkbox is tapped. Redraws start in onUpdate, onAppWidgetOptionsChanged or the update
 * broadcast in onReceive. Each launches a coroutine that calls updateWidget, which reads the token
 * and this widget's saved house data, takes a given task list or fetches one, and passes it to
 * updateWidgetViews or falls back to showMessage. Checkbox taps come back to onReceive as row
 * fill-in extras merged into the list's broadcast template. onReceive completes the task, fetches
 * again and redraws. SharedPreferencesHelper keeps house data and task lists per widget id, and
 * onDeleted removes them.
 */
package io.beldetia.android

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViews.RemoteCollectionItems
import api.ApiClient
import api.NoConnectivityException
import api.TokenProvider
import io.beldetia.android.models.Response
import io.beldetia.android.models.TaskListData
import io.beldetia.android.models.WidgetData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import legacy.LegacyWidgetUpdater
import repository.TaskRepository
import io.beldetia.android.storage.SharedPreferencesHelper
import utils.WidgetSizes

/**
 * Acts as both the widget provider and the receiver of row taps, since updateWidgetViews builds
 * its tap template for this class by default.
 */
class BeldeTiaWidget : AppWidgetProvider() {

    companion object {
        /**
         * Replaces the whole widget with a one-text layout. With hasClick, a tap sends an update
         * broadcast to retry. Otherwise a tap opens the app.
         */
        fun showMessage(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            message: String,
            hasClick: Boolean = false
        ) {
            val views = RemoteViews(context.packageName, R.layout.home_tasker_widget_message)
            views.setTextViewText(R.id.messageTv, message)
            views.setTextViewText(R.id.today_tasks, "Home Tasker")
            val pendingIntentView: PendingIntent = if (hasClick) {
                // onReceive answers this action by redrawing every widget of this provider, not
                // only the one named in the extra.
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Addressed to this app, since Android 8 delivers no implicit broadcast to a
                // receiver of the manifest.
                intent.setPackage(context.packageName)
                // The request code appWidgetId + 1 keeps this broadcast apart from the list
                // template, which uses request code 0.
                PendingIntent.getBroadcast(
                    context, appWidgetId + 1, intent, PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                // This shares the widget's request code with the open intent that
                // updateWidgetViews makes. FLAG_UPDATE_CURRENT then rewrites its house_id extra to
                // 0.
                createOpenAppIntent(context, "open_app", 0, appWidgetId)
            }
            views.setOnClickPendingIntent(R.id.rootLayout, pendingIntentView)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * The rows' checkbox taps are broadcast to receiver.
         */
        fun updateWidgetViews(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            isSmallSize: Boolean,
            taskListData: TaskListData,
            widgetData: WidgetData?,
            receiver: Class<*> = BeldeTiaWidget::class.java
        ) {
            // RemoteCollectionItems and setCompoundButtonChecked need API 31. Older releases are
            // drawn by LegacyWidgetUpdater, which receives the same receiver class.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                LegacyWidgetUpdater.update(
                    context, appWidgetManager, appWidgetId, isSmallSize, taskListData, widgetData, receiver
                )
                return
            }
            val views = RemoteViews(context.packageName, R.layout.home_tasker_widget)
            views.setOnClickPendingIntent(
                R.id.rootLayout,
                createOpenAppIntent(
                    context, "open_app", widgetData?.houseId ?: 0, appWidgetId
                )
            )
            // total is the full count for today and can exceed tasks.size. Only a total of 0 hides
            // the list.
            if (taskListData.total == 0) {
                views.setViewVisibility(R.id.list_view, View.GONE)
                views.setViewVisibility(R.id.noTasksTv, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.list_view, View.VISIBLE)
                views.setViewVisibility(R.id.noTasksTv, View.GONE)
            }
            views.setTextViewText(R.id.houseNameTv, widgetData?.houseName)
            views.setTextViewText(
                R.id.titleTv,
                if (taskListData.total != 0) context.resources.getString(
                    R.string.count_today,
                    taskListData.total.toString()
                ) else context.resources.getString(R.string.no_chores_for_today)
            )

            // Each row is a finished RemoteViews handed over in one collection, so no
            // RemoteViewsService is needed. Every redraw rebuilds all rows.
            val collectionItemsBuilder = RemoteCollectionItems.Builder()
            taskListData.tasks.forEachIndexed { index, task ->
                val remoteViews = RemoteViews(
                    context.packageName,
                    if (isSmallSize) R.layout.beldetia_widget_item_small else R.layout.beldetia_widget_item_large
                )
                remoteViews.setTextViewText(R.id.taskNameTv, task.name)
                remoteViews.setTextViewText(R.id.zoneNameTv, task.zone.name)
                val intent = Intent()
                val extras = Bundle()
                // The task id travels in the fill-in intent. At tap time it is merged into the
                // template built below, and onReceive reads it back.
                extras.putInt("itemClicked", task.id)
                extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.putExtras(extras)
                // Make it possible to distinguish the individual on-click
                // action of a given item
                remoteViews.setOnClickFillInIntent(R.id.my_checkbox, intent)
                // Rows are always drawn unchecked. A tapped box stays checked only until the
                // redraw that follows completion.
                remoteViews.setCompoundButtonChecked(R.id.my_checkbox, false)

                // Only the last row can show the "more" label. For example, total 12 with 5 tasks
                // puts count_more with "7" on index 4. With total 5 and 5 tasks, every row hides
                // it.
                if (index == taskListData.tasks.size - 1 && taskListData.total > taskListData.tasks.size) {
                    remoteViews.setTextViewText(
                        R.id.countMoreTv,
                        context.resources.getString(
                            R.string.count_more,
                            (taskListData.total - taskListData.tasks.size).toString()
                        )
                    )
                    remoteViews.setViewVisibility(R.id.countMoreTv, View.VISIBLE)
                    val moreIntent = Intent()
                    val moreExtras = Bundle()
                    // -1 marks a tap on "more", so onReceive sees it as an item click that does
                    // nothing.
                    moreExtras.putInt("itemClicked", -1)
                    moreExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    moreIntent.putExtras(moreExtras)
                    remoteViews.setOnClickFillInIntent(R.id.countMoreTv, moreIntent)
                } else {
                    remoteViews.setViewVisibility(R.id.countMoreTv, View.GONE)
                }
                // The stable item id is the task id, so the list can match rows across redraws.
                collectionItemsBuilder.addItem(task.id.toLong(), remoteViews)
            }
            views.setRemoteAdapter(R.id.list_view, collectionItemsBuilder.build())

            val intent = Intent(context, receiver)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Setting the intent's own URI as its data makes each widget's template unequal under
            // Intent.filterEquals. Without it, the shared request code 0 would let widgets
            // overwrite each other's extras.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            val pendingIntentTemplate: PendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
            views.setPendingIntentTemplate(R.id.list_view, pendingIntentTemplate)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Opens MainActivity with the tap kind and house id as extras, so the activity can tell
         * what was tapped.
         */
        internal fun createOpenAppIntent(
            context: Context, widgetTap: String,
            houseId: Int,
            appWidgetId: Int
        ): PendingIntent {
            val launchIntent = Intent(context, MainActivity::class.java)
            launchIntent.putExtra("widget_tap", widgetTap)
            launchIntent.putExtra("house_id", houseId)
            // The request code is the widget id, so that each widget has its own intent, and
            // FLAG_UPDATE_CURRENT puts the house of the latest drawing in its extras.
            return PendingIntent.getActivity(
                context,
                appWidgetId,
                launchIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Order matters. hasClick returns the retry message before any token or network work.
         * Token and saved widget data are required even when taskListData is given. Only a null
         * list leads to a fetch.
         */
        suspend fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            taskListData: TaskListData? = null,
            hasClick: Boolean = false,
        ) {
            if (hasClick) {
                val message = context.resources.getString(R.string.turn_on_internet)
                return showMessage(context, appWidgetManager, appWidgetId, message, true)
            }

            // Reads the launcher's current minimum size in dp. Only the width changes the row
            // layout.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth: Int = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight: Int = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val isSmallSize = WidgetSizes.isSmallWidth(minWidth)
            val isSmallHeight = WidgetSizes.isSmallHeight(minHeight)

            val apiClient = ApiClient.factory(context)
            val provider = TokenProvider()
            val tokenResponse = provider.getToken(context)
            val accessToken = tokenResponse?.token
            val sharedPreferencesHelper = SharedPreferencesHelper(context)
            val widgetData = sharedPreferencesHelper.getWidgetData(appWidgetId)

            // A widget with no saved house data or no token cannot fetch. Its message opens the
            // app instead of retrying.
            if (accessToken == null || widgetData == null) {
                val message = context.resources.getString(R.string.open_widget_to_refresh)
                return showMessage(context, appWidgetManager, appWidgetId, message)
            }
            val taskRepository = TaskRepository(apiClient, sharedPreferencesHelper)

            // A supplied list is drawn as is, with no network call. This path serves resizes and
            // the redraw after a task is completed.
            if (taskListData != null) {
                return updateWidgetViews(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    isSmallSize,
                    taskListData,
                    widgetData
                )
            }

            // Maps each Response case to text. Error and TokenExpiredError share the "open to
            // refresh" text. NoConnectivityError gets a tappable retry, and UnAuthorizedError gets
            // its own text.
            when (val result =
                taskRepository.getTasks("Bearer $accessToken", widgetData.houseId, widgetData.houseUserId, appWidgetId)) {
                is Response.Error -> {
                    val message =
                        context.resources.getString(R.string.open_widget_to_refresh)
                    showMessage(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        message
                    )
                }

                is Response.Success -> {
                    updateWidgetViews(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        isSmallSize,
                        result.response,
                        widgetData
                    )
                }

                is Response.NoConnectivityError -> {
                    val message = context.resources.getString(R.string.turn_on_internet)
                    showMessage(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        message,
                        true
                    )
                }

                is Response.UnAuthorizedError -> {
                    val message = context.resources.getString(R.string.unauthorized_error)
                    showMessage(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        message
                    )
                }

                is Response.TokenExpiredError -> {
                    val message = context.resources.getString(R.string.open_widget_to_refresh)
                    showMessage(
                        context,
                        appWidgetManager,
                        appWidgetId,
                        message
                    )
                }
            }
        }
    }

    /**
     * Redraws from the list stored for this widget, so a resize needs no fetch. If nothing is
     * stored, the null list makes updateWidget fetch.
     */
    private suspend fun loadAndUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val preferencesHelper = SharedPreferencesHelper(context)
        val data = preferencesHelper.getTaskList(appWidgetId)
        updateWidget(context, appWidgetManager, appWidgetId, data)
    }


    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(
            context,
            appWidgetManager,
            appWidgetId,
            newOptions
        )
        // The platform passes these as nullable. Without all three there is nothing to redraw.
        if (context == null || appWidgetManager == null || newOptions == null) {
            return
        }

        // Runs on the IO dispatcher, since it reads preferences, the token and possibly the
        // network.
        GlobalScope.launch(Dispatchers.IO) {
            loadAndUpdate(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Clears the saved house data and task lists of removed widgets, so a later widget that reuses
     * an id cannot inherit them.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val sharedPreferencesHelper = SharedPreferencesHelper(context)
        sharedPreferencesHelper.deleteWidgets(appWidgetIds)
    }

    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
        // callbacks. The code below then handles this app's own taps.
        super.onReceive(context, intent)
        val extras: Bundle? = intent?.extras
        val action: String? = intent?.action
        // Bundle.getInt returns 0 for a missing widget id. itemClicked defaults to -2, so
        // broadcasts without that extra match no branch below.
        val appWidgetId = extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
        val itemClicked = extras?.getInt("itemClicked", -2)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisAppWidgetComponentName = ComponentName(context!!, BeldeTiaWidget::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetComponentName)

        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Without a dispatcher argument this runs on Dispatchers.Default, and the widgets are
            // redrawn one after another.
            GlobalScope.launch {
                for (appWidgetId in widgetIds) {
                    updateWidget(
                        context,
                        appWidgetManager,
                        appWidgetId
                    )
                }
            }
            return
        }

        if (itemClicked == null || appWidgetId == null) return
        val sharedPreferencesHelper = SharedPreferencesHelper(context)
        // Taps from a widget that has no saved house data are dropped.
        val widgetData = sharedPreferencesHelper.getWidgetData(appWidgetId) ?: return

        // -1 marks the "more" row, which triggers no action here
        if (itemClicked != -1 && itemClicked > 0) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val apiClient = ApiClient.factory(context)
                    val taskRepository = TaskRepository(apiClient, sharedPreferencesHelper)
                    val tokenProvider = TokenProvider()
                    val tokenResponse = tokenProvider.getToken(context)
                    val accessToken = tokenResponse?.token

                    try {
                        // The result of completeTask is not inspected. Only a
                        // NoConnectivityException diverts to the retry message, and any other
                        // exception falls through to the fetch below.
                        taskRepository.completeTask(
                            "Bearer ${accessToken ?: ""}",
                            itemClicked,
                            widgetData.houseId,
                            widgetData.houseUserId
                        )
                    } catch (e: Exception) {
                        if (e is NoConnectivityException) {
                            updateWidget(context, appWidgetManager, appWidgetId, hasClick = true)
                            return@launch
                        }
                    }
                    when (val result =
                        taskRepository.getTasks("Bearer ${accessToken ?: ""}", widgetData.houseId, widgetData.houseUserId, appWidgetId, true)) {
                        is Response.Success -> {
                            // The fetched list goes to updateWidget, which still checks the token
                            // and saved data but draws it without fetching again.
                            updateWidget(
                                context,
                                appWidgetManager,
                                appWidgetId,
                                result.response
                            )
                        }

                        is Response.NoConnectivityError -> {
                            // Shows the tappable retry message, the same as a failed completeTask.
                            updateWidget(context, appWidgetManager, appWidgetId, hasClick = true)
                        }

                        // The other errors are fetched again by updateWidget, which shows their
                        // message.
                        else -> {
                            updateWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * A single coroutine updates the given widgets in turn, so a slow fetch for one delays the
     * ones after it.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }
}
