/*
 * Holds the kicker, title and body text of one tour page.
 */
package net.ixleria.app.ui

internal data class TourPage(val kicker: String, val title: String, val body: String)
