/*
 * Drives BeldeTiaWidgetConfigureActivity, where the user picks from the saved house list the house
 * a widget shows. launch saves Home and Flat as that list, and the house selector opens a popup
 * menu of them. Save and Done both finish with RESULT_OK and the widget id, while a launch with no
 * id finishes cancelled.
 */
package io.beldetia.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import io.beldetia.android.models.TaskListData
import io.beldetia.android.models.WidgetData
import io.beldetia.android.storage.SharedPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class WidgetConfigureActivityTest : ApiTest() {
    /**
     * Both houses share role and house user id, so only their id and name tell them apart.
     */
    private val home = WidgetData(1, "admin", 11, "Home")
    private val flat = WidgetData(2, "admin", 11, "Flat")
    private val prefs get() = SharedPreferencesHelper(context)

    private fun launch(widgetId: Int?): Activity {
        prefs.saveWidgetDataList(listOf(home, flat))
        val intent = Intent(context, BeldeTiaWidgetConfigureActivity::class.java)
        widgetId?.let { intent.putExtra(EXTRA_APPWIDGET_ID, it) }
        return Robolectric.buildActivity(BeldeTiaWidgetConfigureActivity::class.java, intent).setup().get()
    }

    private fun Activity.click(viewId: Int) = findViewById<View>(viewId).performClick()

    private fun Activity.houseName() = findViewById<TextView>(R.id.houseNameText).text.toString()

    /**
     * getIntExtra falls back to 0, so a result without the id passes only when widgetId is 0.
     */
    private fun assertOk(activity: Activity, widgetId: Int) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun saveStoresPickedHouseClearsListAndRedrawsWidget() {
        signIn()
        shadowOf(context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo)
            .setConnectionStatus(NetworkInfo.State.DISCONNECTED) // the redraw after Save keeps the list cleared
        val awm = AppWidgetManager.getInstance(context)
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true)
        val id = shadowOf(awm).createWidget(BeldeTiaWidget::class.java, R.layout.home_tasker_widget_message)
        val message = { shadowOf(awm).getViewFor(id).findViewById<TextView>(R.id.messageTv)?.text?.toString() }
        // A freshly placed widget shows the refresh prompt before anything is saved for it.
        waitUntil { message() == context.getString(R.string.open_widget_to_refresh) }
        prefs.saveWidgetData(flat, id)
        // A saved house and task list for this id, so the activity preselects Flat and Save has a
        // cached list to drop.
        prefs.saveTaskList(id, TaskListData(emptyList(), 0))

        val activity = launch(id)
        assertEquals("Flat", activity.houseName())
        activity.click(R.id.houseSelector)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("Home", "Flat"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Menu items follow the saved list order, and the widget's current house is the checked
        // one; item id 1 picks Home and 2 picks Flat.
        assertEquals(listOf(false, true), (0 until menu.size()).map { menu.getItem(it).isChecked })
        menu.performIdentifierAction(1, 0)
        assertEquals("Home", activity.houseName())
        activity.click(R.id.saveButton)

        assertOk(activity, id)
        assertEquals(home, prefs.getWidgetData(id))
        // Save stores Home for this widget, drops its cached task list and redraws it; while
        // offline, the redraw shows the internet prompt.
        waitUntil { message() == context.getString(R.string.turn_on_internet) }
        assertNull(prefs.getTaskList(id))
    }

    @Test
    fun doneReturnsOkWithoutSavingAndInvalidIdCancels() {
        val activity = launch(5)
        activity.click(R.id.houseSelector)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(2, 0)
        assertEquals("Flat", activity.houseName())
        // Done finishes with RESULT_OK but does not store the house picked in the menu.
        activity.click(R.id.doneButton)
        assertOk(activity, 5)
        assertNull(prefs.getWidgetData(5))

        // With no widget id in the intent, the activity finishes at once with RESULT_CANCELED.
        val invalid = launch(null)
        assertTrue(invalid.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invalid).resultCode)
    }
}
