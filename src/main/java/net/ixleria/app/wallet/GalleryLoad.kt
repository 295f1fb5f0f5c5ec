package net.ixleria.app.wallet

/**
 * One gallery fetch: the loaded packs, and whether they were loaded offline.
 */
data class GalleryLoad(
    val packs: List<GalleryPack>,
    val offline: Boolean,
)
