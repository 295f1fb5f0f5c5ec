package net.ixleria.app.wallet

/** Pick the artwork the picker shows; pure. lock = full-screen
 * portrait fill-crop; banner = fill-crop used when there is no lock art;
 * card = landscape or square art preview; widget = a small element for a strip. */
object ThemeArtPick {

    /** A tall image this long or more fills a phone screen; a shorter one is a
     * square icon that a fill-crop would zoom. */
    const val FULL_MIN_HEIGHT = 400

    /**
     * Each field is null when no image qualifies for it.
     */
    data class Choice(
        val lock: PackImage?,
        val banner: PackImage?,
        val card: PackImage?,
        val widget: PackImage?,
    )

    fun choose(images: List<PackImage>): Choice {
        /**
         * Images with no known size, and thumbnails, are dropped here, so every pick below ignores
         * them. An empty list gives a Choice with every field null.
         */
        val real = images.filter { it.width > 0 && it.height > 0 && it.role != "thumb" }

        // Portrait images tall enough to fill the screen (height > width, not a
        // square icon): the largest is the wallpaper.
        val portraits = real.filter { it.height >= FULL_MIN_HEIGHT && it.height > it.width }
        // No tall portrait? Fall back to the largest image that is tall enough.
        val lock = portraits.maxByOrNull { it.area }
            ?: real.filter { it.height >= FULL_MIN_HEIGHT }.maxByOrNull { it.area }

        /**
         * The banner is only looked for when there is no lock art. Otherwise it stays null.
         */
        val banner = if (lock == null) bestBanner(real) else null
        /**
         * Square art counts as card art, so a 400x400 image qualifies. The fallback is the banner,
         * which is null whenever a lock was found.
         */
        val card = real.filter { it.role != "strip" && it.width >= it.height }
            .maxByOrNull { it.area }
            ?: banner
        // The small element for a surface strip: prefer the dedicated strip
        // image, fall back to a bar, then to the card art.
        val widget = real.firstOrNull { it.role == "strip" }
            ?: real.firstOrNull { it.role == "bar" }
            ?: card
        return Choice(lock = lock, banner = banner, card = card, widget = widget)
    }

    /** True when the wallpaper is tall enough to fill a phone screen, not a small icon
     * that the fill-crop would blow up. */
    fun fillsScreen(image: PackImage?): Boolean = image != null && image.height >= FULL_MIN_HEIGHT

    private fun bestBanner(images: List<PackImage>): PackImage? {
        // Strip images are used only when nothing else is left.
        val candidates = images.filter { it.role != "strip" && it.role != "thumb" }
            .ifEmpty { images.filter { it.role != "thumb" } }
        return candidates.maxByOrNull { it.area }
    }
}
