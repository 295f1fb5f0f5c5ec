/*
 * Motion needs a positive animator scale and no reduced theme; haptics need both switches on.
 */
package net.ixleria.app.wallet

object MotionPolicy {
    fun allowMotion(animatorScale: Float, themeReduced: Boolean): Boolean =
        animatorScale > 0f && !themeReduced

    fun allowHaptics(systemEnabled: Boolean, inAppEnabled: Boolean): Boolean =
        systemEnabled && inAppEnabled
}
