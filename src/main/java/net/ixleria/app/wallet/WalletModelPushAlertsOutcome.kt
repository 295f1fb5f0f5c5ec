/*
 * Builds and pushes an alert sync body, returning null on any failure.
 */
package net.ixleria.app.wallet

fun pushAlertsOutcome(
    wallet: String,
    ts: Long,
    sig: String,
    rows: List<WatchAlert>,
): AlertSync.Outcome? =
    runCatching { AlertSync.push(AlertSync.body(wallet, ts, sig, rows)) }.getOrNull()
