/*
 * Size classes of a placed widget, from its minimum width and height in dp: narrower than four
 * launcher cells gets the small rows.
 */
package utils

object WidgetSizes {
    fun isSmallWidth(dp: Int): Boolean = dp < 250

    fun isSmallHeight(dp: Int): Boolean = dp < 180
}
