/*
 * Tests BeldeTiaWidgetReceiver in Robolectric against the ApiTest server. Placing a widget through
 * the shadow AppWidgetManager starts its first draw in the background, so every check polls the
 * drawn view with waitUntil. rows lays that view out so that the ListView has attached children to
 * read and tap. One test walks the message states from the server's answers. The other ticks a
 * row, checks the server and the redraw, then runs TaskDoneAction directly with incomplete input.
 */
package io.beldetia.android

import actionparams.ActionParameters
import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import io.beldetia.android.models.WidgetData
import io.beldetia.android.storage.SharedPreferencesHelper
import io.beldetia.android.widget.TaskDoneAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import widgetid.WidgetId

@RunWith(RobolectricTestRunner::class)
class BeldeTiaWidgetReceiverTest : ApiTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /** Places a widget (onUpdate draws it) with house as the selected house, none if null. */
    private fun place(house: Int?): Int {
        // The selected house must be stored before createWidget, because creating the widget is
        // what starts the draw that reads it.
        if (house != null) {
            SharedPreferencesHelper(context).saveSelectedWidgetData(WidgetData(house, "member", 11, "Home"))
        }
        // With recreation on, getViewFor shows the view built from the latest RemoteViews, not the
        // first message layout with updates applied onto it.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        return widgets.createWidget(BeldeTiaWidgetReceiver::class.java, R.layout.home_tasker_widget_message)
    }

    private fun shows(id: Int, view: Int, text: String) =
        widgets.getViewFor(id).findViewById<TextView>(view)?.text?.toString() == text

    /**
     * Each call places a fresh widget, so every state is checked on a widget that has been drawn
     * only once.
     */
    private fun awaitMessage(house: Int?, message: Int) {
        val id = place(house)
        waitUntil { shows(id, R.id.messageTv, context.getString(message)) }
    }

    /** The list's rows as laid out in the drawn widget. */
    private fun rows(id: Int): List<View> {
        val root = widgets.getViewFor(id)
        // Without an exact measure and layout the ListView attaches no children, and childCount
        // stays 0.
        val size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        root.measure(size, size)
        root.layout(0, 0, 800, 800)
        // The message layout has no list_view, so names is empty until the list is drawn and
        // waitUntil keeps polling.
        val list = root.findViewById<ListView>(R.id.list_view) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(id: Int) = rows(id).map { it.findViewById<TextView>(R.id.taskNameTv).text.toString() }

    /**
     * True when no task in the range has a completer.
     */
    private fun open(ids: IntRange) = ids.all { server.task(1, it).completerId == null }

    @Test
    fun eachMessageStateIsDrawnFromTheServer() {
        signIn()
        // With no stored house the provider returns before any request is made.
        awaitMessage(null, R.string.open_widget_to_refresh)
        // Ana is not a member of house 2, so the server's 403 becomes UnAuthorized.
        awaitMessage(2, R.string.unauthorized_error)
        // The unknown refresh token fails to trade, the expired token gets a 401, and the state
        // falls to the open-to-refresh message.
        storeTokens("expired", "unknown")
        awaitMessage(1, R.string.open_widget_to_refresh)
        signIn()
        // Without an active network, ApiClient's interceptor throws before sending, which is drawn
        // as the offline message.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        awaitMessage(1, R.string.turn_on_internet)
    }

    @Test
    fun checkedTaskIsCompletedAndLeavesTheRedrawnWidget() {
        signIn()
        val id = place(1)
        // Seven tasks, but only five rows are drawn: 101..105.
        waitUntil { names(id) == (101..105).map { "Task $it" } }
        assertTrue(shows(id, R.id.houseNameTv, "Home") && shows(id, R.id.titleTv, "7 today"))
        // The checkbox's fill-in intent reaches the receiver with itemClicked 101, and the
        // completed task drops out of the redraw.
        rows(id)[0].findViewById<CheckBox>(R.id.my_checkbox).performClick()
        waitUntil { names(id) == (102..106).map { "Task $it" } }
        // 11 is ana's house_user_id from the stored WidgetData.
        assertEquals(11, server.task(1, 101).completerId)
        assertTrue(shows(id, R.id.titleTv, "6 today") && open(102..107))

        // Without a taskId, or without a stored house, nothing is completed.
        runBlocking {
            // With no taskId key, the parameter is null and nothing is posted.
            TaskDoneAction().run(context, WidgetId(id), ActionParameters(emptyMap()))
            // Once the stored house is cleared, even a valid taskId completes nothing.
            SharedPreferencesHelper(context).clearAll()
            TaskDoneAction().run(context, WidgetId(id), ActionParameters(mapOf(ActionParameters.Key<Int>("taskId") to 102)))
        }
        assertTrue(open(102..107))
    }
}
