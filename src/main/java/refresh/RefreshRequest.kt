/*
 * Asks WidgetRefresher to redraw every placed widget of the app.
 */
package refresh

class RefreshRequest
