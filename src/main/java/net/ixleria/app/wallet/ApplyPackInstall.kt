/*
 * Applies a theme-pack install result to the wallet model; a null result leaves the look unchanged
 * and only sets a note.
 */
package net.ixleria.app.wallet

import net.ixleria.app.ui.VibeLook

fun applyPackInstall(model: WalletModel, installed: Pair<VibeLook, String>?, pack: GalleryPack) {
    model.themeBusy = false
    if (installed == null) {
        model.themeNote = "Could not download ${pack.name}. The current theme is unchanged."
        return
    }
    // The store and the model both stop following the system theme.
    ThemeStore(model.getApplication()).setFollowSystem(false)
    model.followSystem = false
    model.look = installed.first
    model.themePush = installed.second
    model.themeNote = "${pack.name} is on, here and on the site."
}
