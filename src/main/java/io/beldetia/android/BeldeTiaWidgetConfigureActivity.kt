/*
 * Configuration screen for a home-screen widget. It reads the widget id from the launching intent,
 * lists the stored houses in a popup menu, and keeps the user's pick in selectedWidget. Save
 * persists that pick for this widget id, clears the widget's stored value, and redraws the widget
 * on an IO coroutine. Both buttons return RESULT_OK with the original id. Leaving any other way
 * keeps the RESULT_CANCELED set at start, which tells the launcher to drop the widget.
 */
package io.beldetia.android

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import databinding.WidgetConfigureBinding
import io.beldetia.android.storage.SharedPreferencesHelper
import io.beldetia.android.models.WidgetData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BeldeTiaWidgetConfigureActivity : Activity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var binding: WidgetConfigureBinding
    private var selectedWidget: WidgetData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        actionBar?.hide()
        // This stays the result until Done or Save replaces it, so backing out or an invalid id
        // cancels placement.
        setResult(RESULT_CANCELED)

        binding = WidgetConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        intent.extras?.let {
            appWidgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        val prefHelper = SharedPreferencesHelper(this)
        val houses = prefHelper.getWidgetDataList()
        // The label shows the house already saved for this widget, or stays empty when none is
        // stored.
        val widgetData = prefHelper.getWidgetData(appWidgetId)
        binding.houseNameText.text = widgetData?.houseName

        // With no stored houses the selector gets no listener, so selectedWidget stays null and
        // Save only redraws the widget.
        if (houses.isNotEmpty()) {
            binding.houseSelector.setOnClickListener {
                showHouseMenu(houses, widgetData, it)
            }
        }

        binding.doneButton.setOnClickListener {
            onDoneClicked(it)
        }

        binding.saveButton.setOnClickListener {
            onSaveClicked(prefHelper, it)
        }

        // A launch without a valid widget id ends the activity with the cancelled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }
    }

    private fun showHouseMenu(
        houses: List<WidgetData>,
        selectedWidget: WidgetData?,
        v: View
    ) {
        // The arrow points up while the menu is open, and onMenuDismissed turns it back.
        binding.arrowIcon.rotation = 180f

        val popupMenu =
            PopupMenu(this, binding.houseNameText)
        for ((i, house) in houses.withIndex()) {
            // Each house's id becomes the menu item id, which onHouseSelected uses to find the
            // house again. The order argument keeps the list order.
            popupMenu.menu.add(Menu.NONE, house.houseId, i, house.houseName)
            // The parameter shadows the field, so the checkmark follows the house saved for this
            // widget, not a pick made earlier in this session.
            if (selectedWidget != null && selectedWidget.houseId == house.houseId) {
                popupMenu.menu.getItem(i).isChecked = true
            }
        }

        popupMenu.gravity = Gravity.END
        popupMenu.setOnMenuItemClickListener { onHouseSelected(houses, it) }
        popupMenu.setOnDismissListener { onMenuDismissed(it) }
        popupMenu.show()
    }

    private fun onHouseSelected(houses: List<WidgetData>, item: MenuItem): Boolean {
        binding.houseNameText.text = item.title
        // This is null when no house has the item id, and then Save persists nothing.
        selectedWidget = houses.firstOrNull { it.houseId == item.itemId }
        return true
    }

    private fun onMenuDismissed(v: PopupMenu) {
        binding.arrowIcon.rotation = 0f
    }

    /**
     * Accepts the widget without saving or redrawing it.
     */
    private fun onDoneClicked(v: View) {
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    private fun onSaveClicked(sharedPreferencesHelper: SharedPreferencesHelper, v: View) {
        selectedWidget?.let {
            sharedPreferencesHelper.saveWidgetData(it, appWidgetId)
            // Resets the widget's stored value to null whenever a new house is saved for it.
            sharedPreferencesHelper.setWidgetValue(appWidgetId, null)
        }

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(this@BeldeTiaWidgetConfigureActivity)
        // The redraw runs off the main thread and can continue after finish(), because GlobalScope
        // is not tied to this activity's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            BeldeTiaWidget.updateWidget(
                this@BeldeTiaWidgetConfigureActivity,
                appWidgetManager,
                appWidgetId
            )
        }

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }
}
