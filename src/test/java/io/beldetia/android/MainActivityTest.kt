/*
 * Drives MainActivity through its Flutter channels, with the test playing the Dart side. Each test
 * builds the activity, calls methods on named channels or listens to the events channel, and
 * checks the answers, what the app sent to Dart, and what ended up in SharedPreferencesHelper or
 * on placed widgets. A link in the launch intent is answered through initialLink, while links in
 * later intents are pushed as events.
 */
package io.beldetia.android

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.widget.TextView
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

/**
 * Widget house records in the JSON shape the userDefaultsWithSuiteName channel parses; HOME must
 * come back as WidgetData(1, "owner", 11, "Home").
 */
private const val HOME = """{"house_id":1,"role":"owner","house_user_id":11,"house_name":"Home"}"""
private const val FLAT = """{"house_id":2,"role":"member","house_user_id":12,"house_name":"Flat"}"""

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ApiTest() {
    private fun launch(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun dart(intent: Intent = Intent()) = launch(intent).get().flutterEngine.dartExecutor

    private fun link(path: String, action: String = Intent.ACTION_VIEW) =
        Intent(action, Uri.parse("https://ht.beldetia.io/$path"))

    @Test
    fun coldStartLinkIsAnsweredToInitialLink() {
        // A link in the launch intent is kept and handed back whole; without one the call is still
        // answered, with null, and answered is what tells that apart from no answer.
        assertEquals("https://ht.beldetia.io/house/7", dart(link("house/7")).call("ht.beldetia.io/channel", "initialLink").value)
        val noLink = dart().call("ht.beldetia.io/channel", "initialLink")
        assertTrue(noLink.answered)
        assertNull(noLink.value)
    }

    @Test
    fun warmStartLinksAreSentWhileDartListens() {
        val controller = launch()
        val dart = controller.get().flutterEngine.dartExecutor
        val events = dart.listen("ht.beldetia.io/events")
        controller.newIntent(link("house/8"))
        // A VIEW intent with no URI reaches Dart as an UNAVAILABLE error, and a MAIN intent sends
        // nothing even with a link. After cancel nothing more is sent, so exactly two events
        // arrive.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        controller.newIntent(link("house/9", Intent.ACTION_MAIN))
        dart.cancel("ht.beldetia.io/events")
        controller.newIntent(link("house/10"))
        assertEquals(listOf("https://ht.beldetia.io/house/8", "error:UNAVAILABLE"), events.received)
    }

    @Test
    fun widgetTapsAreReportedToDart() {
        val tap = Intent().putExtra("widget_tap", "open_app").putExtra("house_id", 3)
        val controller = launch(tap)
        // Each tap, at launch or later, invokes onTap with widget_tap and house_id joined by an
        // underscore, so open_app and 5 give open_app_5; the link intent adds nothing to
        // sentToDart.
        controller.newIntent(Intent(tap).putExtra("house_id", 5))
        controller.newIntent(link("house/8"))
        val sent = controller.get().flutterEngine.dartExecutor.sentToDart
        assertEquals(
            listOf("widgetController onTap open_app_3", "widgetController onTap open_app_5"),
            sent.map { (channel, call) -> "$channel ${call.method} ${call.arguments}" }
        )
    }

    @Test
    fun refreshWidgetRedrawsEveryPlacedWidgetFromTheServer() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val ids = List(2) { widgets.createWidget(BeldeTiaWidget::class.java, R.layout.home_tasker_widget_message) }
        fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)?.text?.toString()
        val message = context.getString(R.string.open_widget_to_refresh)
        // Before sign-in or any selection, each widget shows the refresh prompt; redraws are
        // waited for rather than asserted at once.
        waitUntil { ids.all { text(it, R.id.messageTv) == message } }
        signIn()
        val dart = dart()
        dart.call("userDefaultsWithSuiteName", "setSelectedWidgetData", HOME)
        dart.call("widgetController", "refreshWidget")
        // Every placed widget is redrawn for the selected house 1, and the title carries the open
        // task count the server reports for it.
        waitUntil { ids.all { text(it, R.id.titleTv) == "7 today" } }
        ids.forEach { assertEquals("Home", text(it, R.id.houseNameTv)) }
    }

    @Test
    fun changeAppIconSwitchesTheSelectedAlias() {
        val dart = dart()
        fun selected() = dart.call("appIconController", "getSelectedAlias").value
        fun change(vararg args: Pair<String, String>) = dart.call("appIconController", "changeAppIcon", mapOf(*args))
        change("enabled" to "MainAlias2", "disabled" to "MainActivity")
        assertEquals("MainAlias2", selected())
        change("enabled" to "MainAlias3", "disabled" to "MainAlias2")
        assertEquals("MainAlias3", selected())
        // A call naming only one of enabled and disabled must leave the selection as it was, so
        // MainAlias3 stays selected.
        change("enabled" to "MainAlias1")
        change("disabled" to "MainAlias3")
        assertEquals("MainAlias3", selected())
    }

    @Test
    fun userDefaultsStoreTheHousesTheWidgetOffers() {
        val dart = dart()
        val prefs = SharedPreferencesHelper(context)
        val home = WidgetData(1, "owner", 11, "Home")
        fun call(method: String, args: Any? = null) = dart.call("userDefaultsWithSuiteName", method, args)
        assertEquals("success", call("setWidgetData", "[$HOME,$FLAT]").value)
        assertEquals(listOf(home, WidgetData(2, "member", 12, "Flat")), prefs.getWidgetDataList())
        call("setSelectedWidgetData", HOME)
        // The second selection gets a non-null answer, yet the first selected house stays stored,
        // as the next assertion checks.
        assertTrue(call("setSelectedWidgetData", FLAT).value != null)
        assertEquals(home, prefs.getSelectedWidgetData())
        call("clearWidgetData")
        assertEquals(emptyList<WidgetData>(), prefs.getWidgetDataList())
        assertNull(prefs.getSelectedWidgetData())
    }

    @Test
    fun userDefaultsAnswerBadCallsWithErrors() {
        val dart = dart()
        fun call(method: String, args: Any? = null) = dart.call("userDefaultsWithSuiteName", method, args)
        // Missing arguments and unparsable JSON answer distinct error codes, and an unknown method
        // answers notImplemented; none of these calls stores a selection.
        assertEquals("INVALID_ARGUMENTS", call("setWidgetData").errorCode)
        assertEquals("INVALID_ARGUMENTS", call("setSelectedWidgetData").errorCode)
        assertEquals("JSON_PARSING_ERROR", call("setSelectedWidgetData", "{").errorCode)
        assertTrue(call("saveWidget", HOME).notImplemented)
        assertNull(SharedPreferencesHelper(context).getSelectedWidgetData())
    }
}
