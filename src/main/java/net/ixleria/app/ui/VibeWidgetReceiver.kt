/*
 * Lets the launcher host VibeWidget by exposing one instance as this receiver's Glance widget.
 */
package net.ixleria.app.ui

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Glance receiver hosting [VibeWidget]. */
class VibeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = VibeWidget()
}
