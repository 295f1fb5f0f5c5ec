package net.ixleria.app.ui

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import net.ixleria.app.wallet.AppSettings
import net.ixleria.app.wallet.MotionPolicy

/**
 * Decides whether motion and haptics may run, based on system settings and
 * the app's own preferences.
 */
object VibeFeel {
    /** Reads the system animator duration scale (1 when unreadable) and asks
     *  [MotionPolicy] whether motion may run. */
    fun motionAllowed(context: Context, themeReduced: Boolean = false): Boolean {
        // If reading the setting throws, the default scale of 1 is used instead.
        val scale = runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f)
        return MotionPolicy.allowMotion(scale, themeReduced)
    }

    /**
     * Reads the system key by its raw name. A missing value or a read failure counts as on.
     */
    fun hapticsAllowed(context: Context): Boolean {
        val systemOn = runCatching {
            Settings.System.getInt(
                context.contentResolver,
                "haptic_feedback_enabled",
                1,
            ) == 1
        }.getOrDefault(true)
        return MotionPolicy.allowHaptics(systemOn, AppSettings(context).haptics)
    }

    fun play(view: View?, kind: String) {
        // A detached or absent view plays nothing.
        if (view == null) return
        val context = view.context
        if (!hapticsAllowed(context)) return
        // CONFIRM and REJECT exist only from Android 11 (API 30), so older versions use
        // LONG_PRESS. Any other kind gives a keyboard tap.
        val effect = when (kind) {
            "confirm" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.LONG_PRESS
            }
            "reject" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.REJECT
            } else {
                HapticFeedbackConstants.LONG_PRESS
            }
            else -> HapticFeedbackConstants.KEYBOARD_TAP
        }
        view.performHapticFeedback(effect)
    }

    /** Sets the page's motion flag and re-applies motion if the page supports it. */
    fun script(motion: Boolean): String =
        "window.__VIBE_MOTION__=${if (motion) "true" else "false"}" +
            ";try{window.__vibeApplyMotion&&window.__vibeApplyMotion();}catch(e){}"
}
