/*
 * Applies the result of a zip theme import to the model and clears the busy flag in every case. A
 * null result only sets a note. A pair supplies the look and the push value and turns off
 * follow-system.
 */
package net.ixleria.app.wallet

import android.app.Application
import android.content.Context
import net.ixleria.app.ui.VibeLook

/** A chosen zip becomes the theme (null = unreadable archive). */
internal class WalletModelImportZip(
    private val model: WalletModel,
    private val installed: Pair<VibeLook, String>?,
    private val label: String,
) {
    suspend operator fun invoke() {
        model.themeBusy = false
        if (installed == null) {
            model.themeNote = "Could not read that zip. The current theme is unchanged."
        } else {
            val (look, push) = installed
            val app: Context = model.getApplication<Application>()
            // Follow-system is switched off both in ThemeStore and in the model's own field, which
            // keeps the two in step.
            ThemeStore(app).setFollowSystem(false)
            model.followSystem = false
            model.look = look
            model.themePush = push
            model.themeNote = "$label is on, here and on the site."
        }
    }
}
