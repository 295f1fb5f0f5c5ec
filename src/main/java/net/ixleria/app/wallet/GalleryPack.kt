package net.ixleria.app.wallet

/**
 * A Theme Gallery pack to browse and import.
 */
data class GalleryPack(
    val id: String,
    val name: String,
    val slug: String,
    val description: String,
    val creator: String,
    val thumbPath: String,
    val zipPath: String,
    val bytes: Long,
) {
    /** The theme id for this pack: "pack:" followed by the pack id. */
    val themeId: String get() = "pack:$id"

    /**
     * Resolved through ThemeCatalog.absolute on every read; neither URL is stored in the pack.
     */
    val thumbUrl: String get() = ThemeCatalog.absolute(thumbPath)
    val zipUrl: String get() = ThemeCatalog.absolute(zipPath)
}
