/*
 * The README's example (mvn -B test -Pexample): the API stand-in with two houses, MainActivity
 * driven from the Dart side, and one placed BeldeTiaWidget, printed before and after its first
 * task is ticked. It plays the Dart side and the widget host only.
 */
package io.beldetia.android

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ListView
import android.widget.TextView
import apiserver.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetExample {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    @Test
    fun run() {
        val server = ApiServer()
        try {
            server.addHouse(1, "Home")
            server.addHouse(2, "Flat")
            server.addMember(1, "ana", 11)
            server.addMember(2, "ana", 21)
            listOf("Dishes" to "Kitchen", "Vacuum" to "Living room", "Laundry" to "Bathroom",
                "Bins" to "Kitchen", "Windows" to "Bedroom", "Plants" to "Balcony", "Mop" to "Hall")
                .forEachIndexed { i, (name, zone) -> server.addTask(1, ApiServer.Task(101 + i, name, zone)) }
            server.addTask(2, ApiServer.Task(201, "Fridge", "Kitchen"))

            val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
            // Dart keeps the signed-in user's tokens in Flutter's shared preferences.
            val (token, refreshToken) = server.signIn("ana")
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.token", token).putString("flutter.refresh_token", refreshToken).commit()
            val home = """{"house_id":1,"role":"owner","house_user_id":11,"house_name":"Home"}"""
            val flat = """{"house_id":2,"role":"member","house_user_id":21,"house_name":"Flat"}"""
            println("setWidgetData: " + dart.call("userDefaultsWithSuiteName", "setWidgetData", "[$home,$flat]").value)
            println("setSelectedWidgetData: " + dart.call("userDefaultsWithSuiteName", "setSelectedWidgetData", home).value)

            widgets.setAlwaysRecreateViewsDuringUpdate(true)
            val id = widgets.createWidget(BeldeTiaWidget::class.java, R.layout.home_tasker_widget_message)
            dart.call("widgetController", "refreshWidget")
            waitUntil { text(drawn(id), R.id.titleTv) != null }
            show("after refreshWidget", id)

            // The host taps the first row's checkbox; its fill-in intent goes to the widget.
            drawn(id).findViewById<ListView>(R.id.list_view).getChildAt(0)
                .findViewById<View>(R.id.my_checkbox).performClick()
            waitUntil { text(drawn(id), R.id.titleTv) == "6 today" }
            show("after ticking the first task", id)
        } finally {
            server.stop()
        }
    }

    /** The widget's current view, laid out as a host would, so the list has its rows. */
    private fun drawn(id: Int): View = widgets.getViewFor(id).apply {
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1200, MeasureSpec.EXACTLY))
        layout(0, 0, 400, 1200)
    }

    private fun text(view: View, id: Int) =
        view.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun show(label: String, id: Int) {
        val view = drawn(id)
        println("\n--- widget $id, $label ---\n${text(view, R.id.houseNameTv)}: ${text(view, R.id.titleTv)}")
        val list = view.findViewById<ListView>(R.id.list_view)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val more = text(row, R.id.countMoreTv)?.let { "   ($it)" } ?: ""
            println("  [ ] ${text(row, R.id.taskNameTv)} - ${text(row, R.id.zoneNameTv)}$more")
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        error("the widget was not redrawn in 10 s")
    }
}
