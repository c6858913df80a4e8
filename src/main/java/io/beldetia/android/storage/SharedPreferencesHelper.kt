/*
 * Persists widget settings and task lists as Gson JSON strings in one private preferences file.
 * Per-widget entries use keys prefixed with the widget id, while unprefixed keys hold a global
 * selected setting and the list of available settings. Reads return null or an empty list when
 * nothing is stored. Writes use apply, so they reach disk asynchronously.
 */
package io.beldetia.android.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.beldetia.android.models.TaskListData
import io.beldetia.android.models.WidgetData

class SharedPreferencesHelper(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
  private val gson: Gson = Gson()

  private val widgetDataListKey = "key.widgetDatas"
  private val selectedWidgetDataKey = "key.selectedWidgetData"
  private val tasksKey = "key.tasks"

  /**
   * Removes every key in the file, including all per-widget entries and the global selection.
   */
  fun clearAll() {
    val editor = prefs.edit()
    editor.clear()
    editor.apply()
  }

  fun getSelectedWidgetData(): WidgetData? {
    val json = prefs.getString(selectedWidgetDataKey, null)
    return if (json != null) {
      gson.fromJson(json, WidgetData::class.java)
    } else {
      null
    }
  }

  /**
   * Falls back to the global selection when this widget has no entry of its own; for example,
   * widget 7 reads "7_key.selectedWidgetData" first, then "key.selectedWidgetData".
   */
  fun getWidgetData(widgetId: Int): WidgetData? {
    val json = prefs.getString("${widgetId}_$selectedWidgetDataKey", null)
    return if (json != null) {
      gson.fromJson(json, WidgetData::class.java)
    } else {
      getSelectedWidgetData()
    }
  }

  fun getTaskList(widgetId: Int): TaskListData? {
    val json = prefs.getString("${widgetId}_$tasksKey", null)
    return if (json != null) {
      gson.fromJson(json, TaskListData::class.java)
    } else {
      null
    }
  }

  fun getWidgetDataList(): List<WidgetData> {
    val json = prefs.getString(widgetDataListKey, null)
    return if (json != null) {
      // The TypeToken keeps the generic element type, so Gson builds WidgetData objects rather
      // than maps.
      val type = object : TypeToken<List<WidgetData>>() {}.type
      gson.fromJson<List<WidgetData>>(json, type)!!
    } else {
      emptyList()
    }
  }

  /**
   * Replaces the whole stored list in one write; there is no per-item update.
   */
  fun saveWidgetDataList(widgetDataList: List<WidgetData>) {
    val json = gson.toJson(widgetDataList)
    val editor = prefs.edit()
    editor.putString(widgetDataListKey, json)
    editor.apply()
  }

  fun saveSelectedWidgetData(widgetData: WidgetData) {
    val json = gson.toJson(widgetData)

    val editor = prefs.edit()
    editor.putString(selectedWidgetDataKey, json)
    editor.apply()
  }

  fun saveWidgetData(widgetData: WidgetData, widgetId: Int) {
    val json = gson.toJson(widgetData)

    val editor = prefs.edit()
    editor.putString("${widgetId}_$selectedWidgetDataKey", json)
    editor.apply()
  }

  /**
   * Sets the task list stored for this widget; null removes it.
   */
  fun setWidgetValue(widgetId: Int, taskListData: TaskListData?) {
    if (taskListData != null) {
      return saveTaskList(widgetId, taskListData)
    }
    val editor = prefs.edit()
    editor.remove("${widgetId}_$tasksKey")
    editor.apply()
  }

  /**
   * Removes the entries of these widgets only; the global selection and the list stay.
   */
  fun deleteWidgets(widgetIds: IntArray) {
    val editor = prefs.edit()
    for (widgetId in widgetIds) {
      editor.remove("${widgetId}_$selectedWidgetDataKey")
      editor.remove("${widgetId}_$tasksKey")
    }
    editor.apply()
  }

  fun saveTaskList(widgetId: Int, taskListData: TaskListData) {
    val json = gson.toJson(taskListData)

    val editor = prefs.edit()
    editor.putString("${widgetId}_$tasksKey", json)
    editor.apply()
  }
}
