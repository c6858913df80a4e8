/*
 * Connects the Flutter side of the app to Android-only features through several method channels
 * and one event channel. These features are deep links, home-screen widget refresh and data
 * storage, and switching the launcher icon between activity aliases. configureFlutterEngine
 * creates the channels and stores the widget channel, the icon channel and the event receiver in
 * fields that onCreate and onNewIntent read later. A cold-start link is cached in initialLink and
 * pulled by Dart. Warm-start links are pushed through the receiver that exists only while Dart
 * listens on the event stream.
 */
package io.beldetia.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.beldetia.android.models.WidgetData
import io.beldetia.android.storage.SharedPreferencesHelper
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {

    /**
     * Set by the event channel's onListen and cleared by onCancel. While it is null, onNewIntent
     * drops warm-start links.
     */
    private var eventReceiver: BroadcastReceiver? = null

    /**
     * URI string of the launching intent, captured in onCreate and returned to Dart when it calls
     * initialLink.
     */
    private var initialLink: String? = null

    /**
     * Assigned in configureFlutterEngine. handleIntentTap reports taps through it, and the safe
     * call skips the report while it is still null.
     */
    private var widgetControllerChannel: MethodChannel? = null
    private var appIconControllerChannel: MethodChannel? = null

    private val channelName = "ht.beldetia.io/channel"
    private val eventsChannelName = "ht.beldetia.io/events"
    private val userDefaultsChannelName = "userDefaultsWithSuiteName"
    private val widgetControllerChannelName = "widgetController"
    private val appIconControllerChannelName = "appIconController"

    /**
     * Returns the first name whose component, resolved as the package name plus "." plus the name,
     * is explicitly enabled. A component left in its default state reports
     * COMPONENT_ENABLED_STATE_DEFAULT, not ENABLED, so it never matches. Null means none of the
     * names was explicitly enabled.
     */
    private fun findEnabledAlias(names: List<String>): String? {
        for (name in names) {
            val componentName = ComponentName(this, "$packageName.$name")
            val currentState = packageManager.getComponentEnabledSetting(componentName)

            if (currentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return name
            }
        }
        return null
    }

    /**
     * Sends "onTap" to Dart with the widget value and house id joined by an underscore: widget
     * "tasks" with house_id 7 becomes "tasks_7". A missing house_id extra gives 0. An intent
     * without a widget_tap extra sends nothing.
     */
    private fun handleIntentTap(intent: Intent?) {
        val tappedWidget = intent?.getStringExtra("widget_tap")
        val houseId = intent?.getIntExtra("house_id", 0)
        if (tappedWidget != null) {
            widgetControllerChannel?.invokeMethod("onTap", "${tappedWidget}_${houseId}")
        }
    }

    /**
     * Enables one alias and disables the other, and DONT_KILL_APP keeps the running process alive
     * through the change. Both names resolve against the package name the same way
     * findEnabledAlias resolves them, so that lookup finds names set here.
     */
    fun Activity.setAppIconAlias(enabled: String, disabled: String) {
        val componentEnableName = ComponentName(this, "$packageName.$enabled")
        packageManager.setComponentEnabledSetting(
            componentEnableName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        val componentDisableName = ComponentName(this, "$packageName.$disabled")
        packageManager.setComponentEnabledSetting(
            componentDisableName,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * The returned receiver is never registered with the system, and onNewIntent calls its
     * onReceive directly. An intent's data string becomes a stream event, and an intent without
     * data becomes an UNAVAILABLE error event.
     */
    fun createEventReceiver(events: EventChannel.EventSink): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val dataString = intent.dataString ?: run {
                    events.error(
                        "UNAVAILABLE",
                        "Link unavailable",
                        null
                    )
                    return
                }
                events.success(dataString)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handle deep link for cold start
        // Widget taps and deep links are both read from the launching intent, so one intent can
        // carry both.
        handleIntentTap(intent)
        initialLink = intent.data?.toString()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Handle widget tap
        handleIntentTap(intent)

        // Handle deep link for warm start
        if (intent.action == Intent.ACTION_VIEW) {
            // Only ACTION_VIEW intents are treated as links. Tap intents with any other action
            // stop after handleIntentTap.
            eventReceiver?.onReceive(applicationContext, intent)
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Answers initialLink with the link cached in onCreate.
        MethodChannel(flutterEngine.dartExecutor, channelName)
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                /* Handle initial deep link */
                if (call.method == "initialLink") {
                    // Null when the app was not started from a link.
                    result.success(initialLink)
                }
            }

        widgetControllerChannel = MethodChannel(
            flutterEngine.dartExecutor,
            widgetControllerChannelName
        )
        appIconControllerChannel = MethodChannel(
            flutterEngine.dartExecutor,
            appIconControllerChannelName
        )

        // refreshWidget collects the ids of every placed instance of the widget provider. It then
        // updates each instance in turn inside a task launched on the activity's lifecycleScope,
        // and answers Dart when all are done.
        widgetControllerChannel!!.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "refreshWidget") {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, BeldeTiaWidget::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

                lifecycleScope.launch {
                    for (widgetId in appWidgetIds) {
                        BeldeTiaWidget.updateWidget(context, appWidgetManager, widgetId)
                    }
                    result.success(null)
                }
            }
        }

        appIconControllerChannel!!.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "changeAppIcon") {
                // Both alias names are required, and if either argument is missing the call
                // changes nothing and is answered with INVALID_ARGUMENTS.
                val enabled = call.argument<String>("enabled")
                val disabled = call.argument<String>("disabled")

                if (enabled != null && disabled != null) {
                    setAppIconAlias(enabled, disabled)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENTS", "Invalid arguments", null)
                }
            }

            if (call.method == "getSelectedAlias") {
                // Only these four names are checked. getSelectedAlias therefore returns the first
                // of them that is explicitly enabled, or null if none is.
                val enabledAlias = findEnabledAlias(
                    listOf(
                        "MainActivity",
                        "MainAlias1",
                        "MainAlias2",
                        "MainAlias3",
                    )
                )
                result.success(enabledAlias)
            }
        }

        MethodChannel(flutterEngine.dartExecutor, userDefaultsChannelName)
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method == "setWidgetData") {
                    val json = call.arguments as String?
                    if (json != null) {
                        // TypeToken captures the generic List<WidgetData> type so the converter
                        // can build elements of the right class.
                        val listType = object : TypeToken<List<WidgetData>>() {}.type
                        val widgetDataList = Gson().fromJson<List<WidgetData>>(json, listType)
                        val sharedPrefsHelper =
                            SharedPreferencesHelper(context)
                        sharedPrefsHelper.saveWidgetDataList(widgetDataList)
                        result.success("success")
                    } else {
                        result.error(
                            "INVALID_ARGUMENTS",
                            "Invalid arguments",
                            null
                        )
                    }
                } else if (call.method == "setSelectedWidgetData") {
                    val json = call.arguments as String?
                    if (json != null) {
                        try {
                            val gson = Gson()
                            val sharedPrefsHelper =
                                SharedPreferencesHelper(context)
                            // A selection is written only when none is stored yet, so later calls
                            // keep the first selection but still answer success. A parse failure
                            // while writing lands in the catch and is answered with
                            // JSON_PARSING_ERROR.
                            if (sharedPrefsHelper.getSelectedWidgetData() == null) {
                                val selectedWidgetData =
                                    gson.fromJson(json, WidgetData::class.java)!!
                                sharedPrefsHelper.saveSelectedWidgetData(selectedWidgetData)
                            }
                            result.success("Selected WidgetData set successfully")
                        } catch (e: Exception) {
                            result.error(
                                "JSON_PARSING_ERROR",
                                "Error parsing JSON",
                                null
                            )
                        }
                    } else {
                        result.error(
                            "INVALID_ARGUMENTS",
                            "Invalid arguments",
                            null
                        )
                    }
                } else if (call.method == "clearWidgetData") {
                    val sharedPrefsHelper =
                        SharedPreferencesHelper(context)
                    sharedPrefsHelper.clearAll()
                    result.success("success")
                } else {
                    // Any other method name on this channel is answered as not implemented.
                    result.notImplemented()
                }
            }

        /* Handle deep link */
        EventChannel(flutterEngine.dartExecutor, eventsChannelName).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Each new listener replaces the receiver, so only the latest sink receives
                    // warm-start links.
                    eventReceiver = createEventReceiver(events)
                }

                override fun onCancel(arguments: Any?) {
                    eventReceiver = null
                }
            }
        )
    }
}
