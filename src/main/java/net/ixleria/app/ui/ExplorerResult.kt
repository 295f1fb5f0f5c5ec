package net.ixleria.app.ui

/**
 * As a data class, two results with equal title, lines and mint compare equal. mint may be null.
 */
private data class ExplorerResult(val title: String, val lines: List<String>, val mint: String?)
