package net.ixleria.app.wallet

import org.json.JSONObject

/** The decoded view of a theme pack: its name, its role slots plus its images, each tagged
 *  by a role name. */
data class UnpackedTheme(val name: String, val slots: JSONObject, val images: List<PackImage>) {
    /**
     * The first image with a matching role wins; null when the pack has none.
     */
    fun getHero(): ByteArray? = images.firstOrNull { it.role == "hero" }?.bytes
    fun getStrip(): ByteArray? = images.firstOrNull { it.role == "strip" }?.bytes
    fun getPage(): ByteArray? = images.firstOrNull { it.role == "page" }?.bytes
    fun getThumb(): ByteArray? = images.firstOrNull { it.role == "thumb" }?.bytes
}
