/*
 * Widget receiver that supplies the default state provider to the shared base receiver.
 */
package io.beldetia.android

import appwidget.BaseWidgetReceiver
import appwidget.WidgetStateProvider
import widget.DefaultWidgetStateProvider

class BeldeTiaWidgetReceiver: BaseWidgetReceiver() {
  override val stateProvider: WidgetStateProvider = DefaultWidgetStateProvider()
}
