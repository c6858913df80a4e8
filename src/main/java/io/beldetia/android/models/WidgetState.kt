/*
 * Closed set of states a widget can show: five fixed error or setup states, or task content with
 * its widget settings.
 */
package io.beldetia.android.models

sealed class WidgetState {
  object NoConnection: WidgetState()
  object UnAuthorized: WidgetState()
  object WidgetDataNotSet: WidgetState()
  object TokenExpired: WidgetState()
  object UnknownError: WidgetState()

  class ContentAvailable(
    val taskListData: TaskListData,
    val widgetData: WidgetData,
  ): WidgetState()
}
