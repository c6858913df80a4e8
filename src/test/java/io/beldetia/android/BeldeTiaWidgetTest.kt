/*
 * Tests BeldeTiaWidget end to end in Robolectric against the ApiTest server. Widgets are placed
 * through the shadow AppWidgetManager and drawn by background work, so each check polls the drawn
 * view. The tests cover list drawing, the message states, the offline retry, ticking a task, the
 * redraw from the stored list on resize and cleanup on delete. The last test covers the path below
 * API 31, where rows come from BeldeTiaWidgetService's factory and the test plays the host's
 * adapter itself.
 */
package io.beldetia.android

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.TextView
import io.beldetia.android.models.Task
import io.beldetia.android.models.TaskListData
import io.beldetia.android.models.WidgetData
import io.beldetia.android.models.Zone
import io.beldetia.android.storage.SharedPreferencesHelper
import io.beldetia.android.widget_collection_factory.BeldeTiaWidgetService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BeldeTiaWidgetTest : ApiTest() {
    /**
     * House 1 with houseUserId 11, which matches ana's membership in ApiTest.
     */
    private val home = WidgetData(1, "admin", 11, "Home")
    private val awm get() = AppWidgetManager.getInstance(context)
    private val prefs get() = SharedPreferencesHelper(context)

    /**
     * This flips the existing NetworkInfo instead of removing it, so ApiClient's isConnected check
     * fails and requests throw NoConnectivityException.
     */
    private fun online(on: Boolean) = shadowOf(context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
        .setConnectionStatus(if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)

    /** Places a widget as the host does, with house as the app's selected one. */
    private fun place(house: WidgetData? = home): Int {
        house?.let { prefs.saveSelectedWidgetData(it) }
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true)
        return shadowOf(awm).createWidget(BeldeTiaWidget::class.java, R.layout.home_tasker_widget_message)
    }

    private fun view(id: Int) = shadowOf(awm).getViewFor(id)

    /**
     * Hidden and missing views both give null, so a GONE label reads as absent.
     */
    private fun View.text(viewId: Int) =
        findViewById<TextView>(viewId)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun awaitTitle(id: Int, title: String) = waitUntil { view(id).text(R.id.titleTv) == title }

    private fun awaitMessage(id: Int, res: Int) = waitUntil { view(id).text(R.id.messageTv) == context.getString(res) }

    /** The list laid out as a host would, so that its rows are attached children. */
    private fun list(id: Int) = view(id).findViewById<ListView>(R.id.list_view).apply {
        val spec = MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY)
        measure(spec, spec)
        layout(0, 0, 2000, 2000)
    }

    private fun ListView.tap(row: Int, viewId: Int) = getChildAt(row).findViewById<View>(viewId).performClick()

    /**
     * 300 dp is not below 250, so the widget counts as wide. Changing the options also makes the
     * widget redraw.
     */
    private fun widen(id: Int) = awm.updateAppWidgetOptions(id, Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
    })

    @Test
    fun updateDrawsHouseCountAndTaskRows() {
        signIn()
        val id = place()
        // The title counts all seven tasks, although the list shows only five of them.
        awaitTitle(id, "7 today")
        assertEquals("Home", view(id).text(R.id.houseNameTv))
        val rows = list(id)
        assertEquals(5, rows.childCount)
        assertEquals("Task 101", rows.getChildAt(0).text(R.id.taskNameTv))
        assertEquals("Zone 101", rows.getChildAt(0).text(R.id.zoneNameTv))
        assertFalse(rows.getChildAt(0).findViewById<CheckBox>(R.id.my_checkbox).isChecked)
        // The fourth row carries no "more" label.
        assertNull(rows.getChildAt(3).text(R.id.countMoreTv))
        // The fifth row carries the rest: 7 tasks − 5 rows = "2 more".
        assertEquals("2 more", rows.getChildAt(4).text(R.id.countMoreTv))

        server.addHouse(3, "Empty")
        server.addMember(3, "ana", 12)
        // A house with no tasks has total 0, so the list is GONE and noTasksTv is shown.
        val empty = place(WidgetData(3, "admin", 12, "Empty"))
        val noChores = context.getString(R.string.no_chores_for_today)
        awaitTitle(empty, noChores)
        assertEquals(View.GONE, list(empty).visibility)
        assertEquals(noChores, view(empty).text(R.id.noTasksTv))
    }

    @Test
    fun updateShowsMessageForMissingTokenOrHouseExpiredTokenAndForeignHouse() {
        // No tokens are stored yet.
        awaitMessage(place(), R.string.open_widget_to_refresh)
        // The refresh fails, the expired token gets a 401, and the widget shows the same message
        // as a missing token.
        storeTokens("expired", "unknown")
        awaitMessage(place(), R.string.open_widget_to_refresh)
        // Clears the stored selected house, so place(null) leaves the widget without one.
        prefs.clearAll()
        signIn()
        awaitMessage(place(null), R.string.open_widget_to_refresh)
        // Ana is not in house 2, so the 403 gives the unauthorized message.
        awaitMessage(place(WidgetData(2, "admin", 11, "Flat")), R.string.unauthorized_error)
    }

    @Test
    fun offlineMessageTapRetriesEveryWidget() {
        signIn()
        online(false)
        // Both widgets are drawn offline and each shows the offline message.
        val first = place()
        val second = place()
        awaitMessage(first, R.string.turn_on_internet)
        awaitMessage(second, R.string.turn_on_internet)
        online(true)
        // A tap on the offline message is the retry; once it lands, both widgets get their task
        // list.
        view(first).performClick()
        // Android 8 and up deliver the retry to the manifest's receivers only when it names the app.
        assertEquals(context.packageName, shadowOf(context as Application).broadcastIntents.last().`package`)
        awaitTitle(first, "7 today")
        awaitTitle(second, "7 today")
    }

    @Test
    fun tickingATaskCompletesItAndRedraws() {
        signIn()
        val id = place()
        awaitTitle(id, "7 today")
        // Ticking row 0 completes task 101 as member 11, and the redraw starts at 102.
        list(id).tap(0, R.id.my_checkbox)
        awaitTitle(id, "6 today")
        assertEquals(11, server.task(1, 101).completerId)
        assertEquals("Task 102", list(id).getChildAt(0).text(R.id.taskNameTv))

        online(false)
        // The "more" label sends itemClicked −1, which the receiver drops before doing any work.
        list(id).tap(4, R.id.countMoreTv)
        var polls = 0
        // The lambda turns true on the tenth poll, so this is a fixed wait of ten loop passes.
        waitUntil { ++polls == 10 } // "more" starts nothing, not even the offline message
        assertEquals("6 today", view(id).text(R.id.titleTv))
        // Offline, the completion throws an IOException, which redraws the offline message and
        // leaves 102 open.
        list(id).tap(0, R.id.my_checkbox)
        awaitMessage(id, R.string.turn_on_internet)
        assertNull(server.task(1, 102).completerId)
    }

    @Test
    fun resizeRedrawsFromStoredListAndDeleteDropsWidgetEntries() {
        signIn()
        val id = place()
        awaitTitle(id, "7 today")
        // Overwrites this widget's stored list with a single task, so the title tells a stored
        // redraw apart from a fetch.
        prefs.saveTaskList(id, TaskListData(listOf(Task(9, "Stored", Zone("Hall"))), 1))
        widen(id)
        // "1 today" rather than "6 today" or "7 today" shows the resize drew from the stored list.
        awaitTitle(id, "1 today")
        assertEquals("Stored", list(id).getChildAt(0).text(R.id.taskNameTv))

        // A different house is stored for the widget just before the delete.
        prefs.saveWidgetData(WidgetData(2, "admin", 11, "Flat"), id)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setClass(context, BeldeTiaWidget::class.java).putExtra(EXTRA_APPWIDGET_ID, id))
        // The delete removes the widget's stored task list.
        waitUntil { prefs.getTaskList(id) == null }
        // After the delete, the Flat entry saved under id no longer comes back; the lookup yields
        // home.
        assertEquals(home, prefs.getWidgetData(id))
    }

    @Test
    fun belowApi31RowsComeFromServiceAndFactory() {
        signIn()
        prefs.saveSelectedWidgetData(home)
        val id = 7 // bound without its provider, so that no worker thread draws it meanwhile
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true)
        shadowOf(awm).bindAppWidgetId(id, ComponentName(context, BeldeTiaWidget::class.java))
        // Gives the bound widget a width of 300 dp, which the service intent carries as
        // isSmallWidth false.
        widen(id)
        val sdk = Build.VERSION.SDK_INT
        // Setting SDK_INT to 30 makes updateWidget take the legacy RemoteViewsService path. The
        // finally block restores the real value for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            // runBlocking finishes the draw before the assertions run.
            runBlocking { BeldeTiaWidget.updateWidget(context, awm, id) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("7 today", view(id).text(R.id.titleTv))
        val rows = list(id)
        // Reads the extras LegacyWidgetUpdater put on the service intent from the adapter the
        // drawn list got.
        val intent = (rows.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        assertEquals(false, intent.getBooleanExtra("isSmallWidth", true))
        assertEquals(id, intent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
        // The factory for that intent gets onCreate before count or rows are read.
        val factory = Robolectric.setupService(BeldeTiaWidgetService::class.java).onGetViewFactory(intent)
        factory.onCreate()
        rows.adapter = object : BaseAdapter() { // the host's part: rows as collection items
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = factory.getItemId(position)
            // The collection-child flag makes each row's fill-in intents combine with the list's
            // template when a row is clicked.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        val laidOut = list(id)
        assertEquals("Zone 101", laidOut.getChildAt(0).text(R.id.zoneNameTv))
        assertEquals("2 more", laidOut.getChildAt(4).text(R.id.countMoreTv))
        laidOut.tap(4, R.id.countMoreTv)
        laidOut.tap(0, R.id.my_checkbox)
        awaitTitle(id, "6 today")
        // The last two broadcasts are the "more" tap (−1) and the checkbox tap (101), and both
        // carry the widget's id.
        val sent = shadowOf(context as Application).broadcastIntents.takeLast(2)
        assertEquals(listOf(-1, 101), sent.map { it.getIntExtra("itemClicked", 0) })
        assertEquals(listOf(id, id), sent.map { it.getIntExtra(EXTRA_APPWIDGET_ID, 0) })
    }
}
