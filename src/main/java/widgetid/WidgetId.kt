/*
 * Identifies one placed state widget by its app widget id.
 */
package widgetid

data class WidgetId(val appWidgetId: Int)
