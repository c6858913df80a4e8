/*
 * View binding of res/layout/widget_configure.xml: the views BeldeTiaWidgetConfigureActivity uses.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import io.beldetia.android.R

/**
 * Only inflate can build it. Each view is looked up once here, and because the properties are
 * non-null, a layout lacking any of these ids fails at construction.
 */
class WidgetConfigureBinding private constructor(val root: View) {
    val houseSelector: View = root.findViewById(R.id.houseSelector)
    val houseNameText: TextView = root.findViewById(R.id.houseNameText)
    val arrowIcon: ImageView = root.findViewById(R.id.arrowIcon)
    val doneButton: Button = root.findViewById(R.id.doneButton)
    val saveButton: Button = root.findViewById(R.id.saveButton)

    companion object {
        // The layout is inflated without a parent, so the root is not attached and the caller must
        // set binding.root as its content.
        fun inflate(inflater: LayoutInflater): WidgetConfigureBinding =
            WidgetConfigureBinding(inflater.inflate(R.layout.widget_configure, null, false))
    }
}
