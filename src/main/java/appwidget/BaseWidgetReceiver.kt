/*
 * A widget that draws the WidgetState its stateProvider computes: the task list as BeldeTiaWidget
 * draws it, or the message for the state. A task's checkbox runs TaskDoneAction, which completes
 * it and refreshes the widget.
 */
package appwidget

import actionparams.ActionParameters
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.beldetia.android.BeldeTiaWidget
import io.beldetia.android.R
import io.beldetia.android.models.WidgetState
import io.beldetia.android.widget.TaskDoneAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import utils.WidgetSizes
import widgetid.WidgetId
import java.io.IOException

/**
 * Subclasses supply only stateProvider. Drawing and the checkbox action work in GlobalScope on
 * Dispatchers.IO, so onUpdate and onReceive return before anything is drawn.
 */
abstract class BaseWidgetReceiver : AppWidgetProvider() {
    abstract val stateProvider: WidgetStateProvider

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        GlobalScope.launch(Dispatchers.IO) {
            // Widgets are fetched and drawn one after another: each getState call finishes before
            // the next widget's starts.
            for (appWidgetId in appWidgetIds) {
                draw(context, appWidgetManager, appWidgetId, stateProvider.getState(context, WidgetId(appWidgetId)))
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For ACTION_APPWIDGET_UPDATE, super calls onUpdate only when the intent carries
        // EXTRA_APPWIDGET_IDS, so the branch below covers an update without them.
        super.onReceive(context, intent)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // A refresh names no widget: every placed one is redrawn.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE &&
            !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        ) {
            // ComponentName with javaClass picks only the placed instances of the concrete
            // subclass.
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(ComponentName(context, javaClass)))
        }
        // A checkbox tap carries the task id; -1 is the "more" label.
        val taskId = intent.getIntExtra("itemClicked", -1)
        // Any intent without itemClicked, the update broadcast included, also stops here through
        // the −1 default.
        if (taskId <= 0) return
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val parameters = ActionParameters(mapOf(ActionParameters.Key<Int>("taskId") to taskId))
        GlobalScope.launch(Dispatchers.IO) {
            try {
                TaskDoneAction().run(context, WidgetId(appWidgetId), parameters)
            } catch (e: IOException) {
                // An IOException, such as ApiClient's NoConnectivityException, replaces the widget
                // with the offline message, and the task stays open.
                draw(context, appWidgetManager, appWidgetId, WidgetState.NoConnection)
            }
        }
    }

    private fun draw(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, state: WidgetState) {
        // The two branches that draw return at once. The rest only pick a string resource for the
        // plain message drawn at the end; states not named here, such as TokenExpired or
        // WidgetDataNotSet, get the open-to-refresh message.
        val message = when (state) {
            is WidgetState.ContentAvailable -> {
                // With no options from the host the width is 0, which isSmallWidth counts as
                // small. 300 dp is not below 250, so it is not small.
                val minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                return BeldeTiaWidget.updateWidgetViews(
                    context, appWidgetManager, appWidgetId, WidgetSizes.isSmallWidth(minWidth),
                    state.taskListData, state.widgetData, javaClass
                )
            }
            // NoConnection is the only state drawn with the extra true argument.
            WidgetState.NoConnection -> return BeldeTiaWidget.showMessage(
                context, appWidgetManager, appWidgetId, context.getString(R.string.turn_on_internet), true
            )
            WidgetState.UnAuthorized -> R.string.unauthorized_error
            else -> R.string.open_widget_to_refresh
        }
        BeldeTiaWidget.showMessage(context, appWidgetManager, appWidgetId, context.getString(message))
    }
}
