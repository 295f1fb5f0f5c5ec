package net.ixleria.app.ui

import androidx.compose.runtime.MutableState
import net.ixleria.app.wallet.SnsName

// Small state accessors that the send sheet uses to read and write its remembered values.

private fun getSendSheetTo(toDelegate: MutableState<String>): String {
    return toDelegate.value
}

/**
 * Writing value on a Compose MutableState notifies snapshot readers, so composables that read this
 * field recompose. The same holds for every setter in this file.
 */
private fun setSendSheetTo(toDelegate: MutableState<String>, s: String) {
    val state = toDelegate
    state.value = s
}

private fun getSendSheetAmount(amountDelegate: MutableState<String>): String {
    return amountDelegate.value
}

private fun setSendSheetAmount(amountDelegate: MutableState<String>, s: String) {
    val state = amountDelegate
    state.value = s
}

private fun getSendSheetWhich(whichDelegate: MutableState<Int>): Int {
    return whichDelegate.value
}

private fun setSendSheetWhich(whichDelegate: MutableState<Int>, i: Int) {
    val state = whichDelegate
    state.value = i
}

private fun getSendSheetContactName(contactNameDelegate: MutableState<String>): String {
    return contactNameDelegate.value
}

private fun setSendSheetContactName(contactNameDelegate: MutableState<String>, s: String) {
    val state = contactNameDelegate
    state.value = s
}

private fun getSendSheetUsd(usdDelegate: MutableState<Boolean>): Boolean {
    return usdDelegate.value
}

private fun setSendSheetUsd(usdDelegate: MutableState<Boolean>, z: Boolean) {
    val state = usdDelegate
    state.value = z
}

private fun getSendSheetReview(reviewDelegate: MutableState<Boolean>): Boolean {
    return reviewDelegate.value
}

/**
 * Internal rather than private, so code elsewhere in the module can set the review flag directly.
 */
internal fun setSendSheetReview(reviewDelegate: MutableState<Boolean>, z: Boolean) {
    val state = reviewDelegate
    state.value = z
}

private fun getSendSheetSolPrice(solPriceDelegate: MutableState<Double?>): Double? {
    return solPriceDelegate.value
}

/**
 * Null is stored as given, so readers of the price must handle an absent value.
 */
private fun setSendSheetSolPrice(solPriceDelegate: MutableState<Double?>, d: Double?) {
    val state = solPriceDelegate
    state.value = d
}

/**
 * Internal, like its setter below, so the resolved text can be read and written outside this file.
 */
internal fun getSendSheetResolved(resolvedDelegate: MutableState<String>): String {
    return resolvedDelegate.value
}

internal fun setSendSheetResolved(resolvedDelegate: MutableState<String>, s: String) {
    val state = resolvedDelegate
    state.value = s
}

private fun getSendSheetResolving(resolvingDelegate: MutableState<Boolean>): Boolean {
    return resolvingDelegate.value
}

private fun setSendSheetResolving(resolvingDelegate: MutableState<Boolean>, z: Boolean) {
    val state = resolvingDelegate
    state.value = z
}

private fun getSendSheetHit(hitDelegate: MutableState<SnsName.Hit?>): SnsName.Hit? {
    return hitDelegate.value
}

/**
 * Internal. Passing null clears the stored hit.
 */
internal fun setSendSheetHit(hitDelegate: MutableState<SnsName.Hit?>, hit: SnsName.Hit?) {
    val state = hitDelegate
    state.value = hit
}

private fun getSendSheetReveal(revealDelegate: MutableState<Boolean>): Boolean {
    return revealDelegate.value
}

private fun setSendSheetReveal(revealDelegate: MutableState<Boolean>, z: Boolean) {
    val state = revealDelegate
    state.value = z
}
