/*
 * Copies a gallery load into the model, ends loading, and notes an empty result.
 */
package net.ixleria.app.wallet

internal fun applyGallery(model: WalletModel, loaded: GalleryLoad) {
    model.gallery = loaded.packs
    model.themeOffline = loaded.offline
    model.themeLoading = false
    if (loaded.packs.isEmpty()) model.themeNote = "Couldn't load the gallery."
}
