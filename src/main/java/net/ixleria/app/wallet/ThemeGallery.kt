package net.ixleria.app.wallet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import net.ixleria.app.ui.VibeLook
import net.ixleria.app.ui.VibeLooks
import org.json.JSONException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class ThemeGallery(context: Context) {

    private val app = context.applicationContext
    private val dir = File(app.filesDir, "theme-gallery").apply { mkdirs() }
    private val index = File(dir, "index.json")
    private val thumbs = File(dir, "thumbs").apply { mkdirs() }

    /** Fresh from the network, else the cached copy, else the copy shipped in the APK. */
    fun load(): GalleryLoad {
        // A successful download replaces the cached index once it parses. The flag is false only
        // on this path.
        fetch(CATALOG_URL)?.let { raw ->
            return GalleryLoad(ThemeCatalog.parse(raw).also { index.writeText(raw) }, false)
        }
        // A blank cache is skipped, so the bundled asset is tried next.
        index.takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }?.let {
            return GalleryLoad(ThemeCatalog.parse(it), true)
        }
        runCatching { app.assets.open("themes.json").bufferedReader().readText() }
            .onSuccess { if (it.isNotBlank()) return GalleryLoad(ThemeCatalog.parse(it), true) }
        return GalleryLoad(emptyList(), true)
    }

    /**
     * Only letters, digits and '-' are kept, so an id cannot add path separators or dots. For
     * example, "a/../b" becomes "ab.img" inside thumbs.
     */
    fun thumbFile(id: String): File =
        File(thumbs, id.filter { it.isLetterOrDigit() || it == '-' } + ".img")

    fun rememberForTest(raw: String) {
        index.writeText(raw)
    }

    fun cachedForTest(): List<GalleryPack> =
        index.takeIf { it.isFile }?.readText()?.let { ThemeCatalog.parse(it) } ?: emptyList()

    /**
     * Download just the library's small preview. Cached: an existing preview
     * on disk is reused instead of fetched again.
     */
    fun ensureThumb(pack: GalleryPack): File? {
        val file = thumbFile(pack.id)
        // A file of 32 bytes or less is treated as absent and fetched again.
        if (file.isFile && file.length() > 32) return file
        val bytes = fetchBytes(pack.thumbUrl, THUMB_LIMIT) ?: return null
        file.writeBytes(bytes)
        return file
    }

    /**
     * Download, validate, and install one pack. Returns the look to select and
     * the JS to hand the webview, or null if the pack was rejected.
     */
    @Throws(IOException::class, JSONException::class)
    fun install(pack: GalleryPack, keepMotion: Boolean): Pair<VibeLook, String>? {
        val bytes = fetchBytes(pack.zipUrl, ZIP_LIMIT) ?: return null
        return installBytes(pack.id, pack.name, bytes, keepMotion)
    }

    /**
     * The install path, minus the network. Everything a pack can affect
     * funnels through here.
     */
    @Throws(IOException::class, JSONException::class)
    fun installBytes(id: String, fallbackName: String, zip: ByteArray, keepMotion: Boolean): Pair<VibeLook, String>? {
        // Too small to be a zip, or too large to be held in memory.
        if (zip.size < 32 || zip.size > 40_000_000) return null

        val pack = ThemeZip.read(zip)
        val pick = ThemeArtPick.choose(pack.images)

        // The art, written under per-kind names.
        val art = File(app.filesDir, "theme-art").apply { mkdirs() }
        // Files use fixed per-kind names, so each install overwrites the previous pack's art. A
        // missing or tiny image yields "" (no image) instead of a path.
        fun write(kind: String, image: PackImage?): String {
            val b = image?.bytes ?: return ""
            if (b.size < 32) return ""
            return File(art, "$kind.bin").also { it.writeBytes(b) }.absolutePath
        }

        val slots = pack.slots
        // Carry over what is the user's, not the pack's: their currency,
        // language, sounds, and whether their balances are visible.
        val previous = ThemeStore(app).read()
        val look = VibeLooks.fromColors("pack:$id", slots).copy(
            // Lock-screen art only when it fills the screen.
            heroPath = if (ThemeArtPick.fillsScreen(pick.lock)) write("lock", pick.lock) else "",
            bannerPath = write("banner", pick.banner),
            cardPath = write("card", pick.card),
            stripPath = write("widget", pick.widget),
            pagePath = write("page", pack.images.firstOrNull { it.role == "page" }),
            thumbPath = write("thumb", pack.images.firstOrNull { it.role == "thumb" }),
            reducedMotion = keepMotion,
            currency = previous.currency,
            language = previous.language,
            sounds = previous.sounds,
            hideBalances = previous.hideBalances,
        )
        // The look is stored before the web pictures are built. A picture that fails to encode is
        // simply left out and does not undo this.
        ThemeStore(app).remember(look)

        // The web wears it too: the colours, and whatever the pack drew, sized
        // to the screen it will actually fill.
        val pictures = linkedMapOf<String, String>()
        val dm = app.resources.displayMetrics
        val screenW = dm.widthPixels.coerceAtLeast(1)
        val screenH = dm.heightPixels.coerceAtLeast(1)
        // Cover art is sized to the whole screen, strips to a third of its width.
        fun data(image: PackImage?, key: String, cover: Boolean) {
            // On a 1080-pixel-wide screen, a strip targets 1080x360. The floor of 1 keeps the
            // target non-zero for sample sizing.
            val encoded = webPicture(image, screenW, if (cover) screenH else (screenW / 3).coerceAtLeast(1))
            if (encoded != null) pictures[key] = encoded
        }
        data(
            pack.images.firstOrNull { it.role == "bar" } ?: pack.images.firstOrNull { it.role == "strip" },
            "bar",
            false,
        )
        // Swap prefers hero then page, while page below prefers page then hero. Each key falls
        // back to the other's art.
        data(
            pack.images.firstOrNull { it.role == "hero" } ?: pack.images.firstOrNull { it.role == "page" },
            "swap",
            true,
        )
        data(
            pack.images.firstOrNull { it.role == "page" } ?: pack.images.firstOrNull { it.role == "hero" },
            "page",
            true,
        )
        pack.images.firstOrNull { it.role == "thumb" }?.let {
            // The thumb is passed through without re-encoding, and only between 32 bytes and 200
            // KB.
            if (it.bytes.size in 32..200_000) {
                pictures["thumb"] = "data:image/png;base64," +
                    Base64.encodeToString(it.bytes, Base64.NO_WRAP)
            }
        }

        val js = ThemeSync.script("pack:$id", id, pack.name.ifBlank { fallbackName }, slots, pictures)
        return look to js
    }

    // Decodes at a sample size that still covers the target, re-encoded as JPEG for the web.
    private fun webPicture(image: PackImage?, dstW: Int, dstH: Int): String? {
        // Thumbs are never re-encoded here; they go to the web as raw bytes.
        if (image == null || image.role == "thumb" || image.bytes.size < 32) return null
        // Unknown dimensions decode at full size.
        val sample = if (image.width > 0 && image.height > 0) {
            ArtScale.sampleForCover(image.width, image.height, dstW, dstH)
        } else {
            1
        }
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        val decoded = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, opts) ?: return null
        val out = ByteArrayOutputStream()
        val ok = decoded.compress(Bitmap.CompressFormat.JPEG, 82, out)
        // The bitmap is freed whether or not compression succeeded.
        decoded.recycle()
        if (!ok) return null
        val jpeg = out.toByteArray()
        // The cap bounds the size of the data URI handed to the webview.
        if (jpeg.size !in 32..1_400_000) return null
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
    }

    private fun fetch(url: String): String? = fetchBytes(url, CATALOG_LIMIT)?.toString(Charsets.UTF_8)

    /**
     * Bounded reads only. A hard HTTPS allowlist plus a byte cap guard the
     * download, and redirects are not followed so the allowlist cannot be
     * walked around.
     */
    private fun fetchBytes(url: String, limit: Int): ByteArray? {
        // The host must be followed by "/", so a longer hostname that merely starts with the same
        // text does not match.
        if (!(url.startsWith("https://$HOST/") || url.startsWith("https://www.$HOST/"))) return null
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 12_000
            conn.instanceFollowRedirects = false
            // This return leaves fetchBytes itself, not just the lambda. Since redirects are off,
            // a 3xx response lands here and yields null.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { input ->
                val buf = ByteArray(limit + 1)
                var n = 0
                while (n < buf.size) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                // An empty body counts as a failed download, the same as one over the limit.
                if (n == 0 || n > limit) null else buf.copyOf(n)
            }
        }.getOrNull()
    }

    private companion object {
        const val HOST = "gallery.example"
        const val CATALOG_URL = "https://$HOST/themes.json"
        const val CATALOG_LIMIT = 1_000_000
        const val THUMB_LIMIT = 2_000_000
        const val ZIP_LIMIT = 12_000_000
    }
}
