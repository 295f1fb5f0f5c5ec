package net.ixleria.app.wallet

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import net.ixleria.app.ui.VibeLook
import net.ixleria.app.ui.VibeLooks
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Keeps the wallet's look (palette, art paths and display settings) in shared preferences,
 * with the theme art itself stored as files.
 */
class ThemeStore(context: Context) {
    private val app: Context = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("vibe_theme", Context.MODE_PRIVATE)
    // Theme art (hero / strip / page / thumb) lives in files, not prefs.
    private val dir = File(app.filesDir, "theme-art").apply { mkdirs() }

    /**
     * Defaults to true when the flag has never been written.
     */
    fun followSystem(): Boolean = prefs.getBoolean(KEY_FOLLOW, true) // ON by default

    fun setFollowSystem(on: Boolean) {
        prefs.edit().putBoolean(KEY_FOLLOW, on).apply()
    }

    fun read(): VibeLook {
        // A missing or blank stored id both resolve to "purple".
        val id = prefs.getString(KEY_ID, "purple").orEmpty().ifBlank { "purple" }
        val colors = prefs.getString(KEY_COLORS, null)
        // Trust stored colors first; fall back to the named preset when nothing was stored
        // or the stored palette cannot be parsed.
        val base = if (colors.isNullOrBlank()) {
            VibeLooks.byId(id)
        } else {
            // A stored palette that fails to parse falls back to the preset rather than failing
            // the read.
            runCatching { VibeLooks.fromColors(id, JSONObject(colors)) }
                .getOrElse { VibeLooks.byId(id) }
        }
        return base.copy(
            heroPath = prefs.getString(KEY_HERO, "").orEmpty(),
            bannerPath = prefs.getString(KEY_BANNER, "").orEmpty(),
            cardPath = prefs.getString(KEY_CARD, "").orEmpty(),
            stripPath = prefs.getString(KEY_STRIP, "").orEmpty(),
            pagePath = prefs.getString(KEY_PAGE, "").orEmpty(),
            thumbPath = prefs.getString(KEY_THUMB, "").orEmpty(),
            reducedMotion = prefs.getBoolean(KEY_MOTION, false),
            currency = prefs.getString(KEY_CURRENCY, "usd").orEmpty().ifBlank { "usd" },
            language = prefs.getString(KEY_LANG, "en").orEmpty().ifBlank { "en" },
            sounds = prefs.getBoolean(KEY_SOUND, false),
            hideBalances = prefs.getBoolean(KEY_HIDE, false)
        )
    }

    /** Builds, persists and returns the look described by `params`. */
    fun apply(params: JSONObject): VibeLook {
        // A missing or blank "id" becomes "purple", as in read().
        val id = params.optString("id").ifBlank { "purple" }
        val colors = params.optJSONObject("colors")
        // A named palette is only trusted when the id matches a known preset exactly and is
        // not a pack or custom id; otherwise fall back to the dark palette.
        val named = VibeLooks.byId(id.substringAfter(':'))
        // Only the part after ':' is looked up, and a match needs byId to return that exact
        // lowercased id. Pack and custom ids never count as clean, even when their suffix names a
        // preset.
        val clean = named.id == id.substringAfter(':').lowercase() &&
            !id.startsWith("pack:") && !id.startsWith("custom:")
        // Non-empty site colours win over both the named preset and the dark fallback.
        val copiedFromSite = colors != null && colors.length() > 0
        val base = when {
            // copiedFromSite is only true when colors is non-null.
            copiedFromSite -> VibeLooks.fromColors(id, colors!!)
            clean -> named.copy(id = id)
            else -> VibeLooks.byId("dark").copy(id = id) // unknown id → dark palette
        }
        // Start from the stored art so that slots missing from packImages keep their previous
        // files. Banner and card are never replaced here and are only written back unchanged.
        var hero = prefs.getString(KEY_HERO, "").orEmpty()
        var banner = prefs.getString(KEY_BANNER, "").orEmpty()
        var card = prefs.getString(KEY_CARD, "").orEmpty()
        var strip = prefs.getString(KEY_STRIP, "").orEmpty()
        var page = prefs.getString(KEY_PAGE, "").orEmpty()
        var thumb = prefs.getString(KEY_THUMB, "").orEmpty()

        // Pack art arrives as inline data URLs or allow-listed HTTPS URLs. Art that cannot be
        // read or is out of bounds is skipped, never fatal.
        if (params.has("packImages")) {
            // An empty packImages object leaves every slot as it was.
            params.optJSONObject("packImages")?.takeIf { it.length() > 0 }?.let { images ->
                // null means "no change" (see saveSlot) — each fallback preserves the prior art.
                hero = saveSlot(images, "hero") ?: hero
                strip = saveSlot(images, "strip") ?: strip
                page = saveSlot(images, "page") ?: page
                thumb = saveSlot(images, "thumb") ?: thumb
            }
        }
        // Unlike the art, these settings are not carried over. A missing key resets to false,
        // "usd" or "en".
        val reduced = params.optBoolean("reducedMotion")
        val cur = params.optString("currency").ifBlank { "usd" }.lowercase()
        val lang = params.optString("language").ifBlank { "en" }.lowercase()
        val look = base.copy(
            heroPath = hero, bannerPath = banner, cardPath = card, stripPath = strip,
            pagePath = page, thumbPath = thumb,
            reducedMotion = reduced, currency = cur, language = lang,
            sounds = params.optBoolean("sounds"),
            hideBalances = params.optBoolean("hideBalances")
        )
        // A missing dustUsd is stored as 0. showPnl stays true unless the params name it
        // explicitly.
        prefs.edit()
            .putString(KEY_ID, look.id)
            // Without colours, null is stored so `read()` falls back to the named preset.
            .putString(KEY_COLORS, if (copiedFromSite) colors!!.toString() else null)
            .putString(KEY_HERO, look.heroPath)
            .putString(KEY_BANNER, look.bannerPath)
            .putString(KEY_CARD, look.cardPath)
            .putString(KEY_STRIP, look.stripPath)
            .putString(KEY_PAGE, look.pagePath)
            .putString(KEY_THUMB, look.thumbPath)
            .putBoolean(KEY_MOTION, look.reducedMotion)
            .putString(KEY_CURRENCY, look.currency)
            .putString(KEY_LANG, look.language)
            .putBoolean(KEY_SOUND, look.sounds)
            .putBoolean(KEY_HIDE, look.hideBalances)
            .putInt(KEY_DUST, params.optInt("dustUsd"))
            .putBoolean(KEY_PNL, if (params.has("showPnl")) params.optBoolean("showPnl") else true)
            .apply()
        return look
    }

    /** Remember the look locally (e.g. you picked a preset on the phone) so it survives relaunch. */
    fun remember(look: VibeLook) {
        // Stores the palette even for presets, so read() rebuilds from colours and not from the
        // id. Dust and PnL settings are left as they are.
        prefs.edit()
            .putString(KEY_ID, look.id)
            .putString(KEY_COLORS, look.colorsJson().toString()) // keep the true palette for custom themes
            .putString(KEY_HERO, look.heroPath)
            .putString(KEY_BANNER, look.bannerPath)
            .putString(KEY_CARD, look.cardPath)
            .putString(KEY_STRIP, look.stripPath)
            .putString(KEY_PAGE, look.pagePath)
            .putString(KEY_THUMB, look.thumbPath)
            .putBoolean(KEY_MOTION, look.reducedMotion)
            .putString(KEY_CURRENCY, look.currency)
            .putString(KEY_LANG, look.language)
            .putBoolean(KEY_SOUND, look.sounds)
            .putBoolean(KEY_HIDE, look.hideBalances)
            .apply()
    }

    fun dustUsd(): Int = prefs.getInt(KEY_DUST, 0)

    fun showPnl(): Boolean = prefs.getBoolean(KEY_PNL, true)

    /** JSON snapshot of the look and the display settings. */
    fun payload(look: VibeLook = read()): String =
        JSONObject()
            .put("id", look.id)
            .put("colors", look.colorsJson())
            .put("hero", look.heroPath.isNotBlank())
            .put("strip", look.stripPath.isNotBlank())
            .put("page", look.pagePath.isNotBlank())
            .put("thumb", look.thumbPath.isNotBlank())
            .put("reducedMotion", look.reducedMotion)
            .put("currency", look.currency)
            .put("language", look.language)
            .put("sounds", look.sounds)
            .put("hideBalances", look.hideBalances)
            .put("dustUsd", dustUsd())
            .put("showPnl", showPnl())
            .put("followSystem", followSystem())
            .put("appearance", if (look.light) "light" else "dark")
            .toString()

    // Saves one slot of a pack's art. Art comes two ways, both bounded identically:
    //   an inline data URL, which is decoded;
    //   an HTTPS URL on the allow-listed host, which is downloaded.
    // Anything else is ignored. The result must be between 32 bytes and 2 MB.
    private fun saveSlot(images: JSONObject, slot: String): String? {
        // A missing key yields "", which is treated as "no change".
        val url = images.optString(slot)
        if (url.isBlank()) return null
        // null (not "") signals "art unavailable, keep what we have".
        val bytes = when {
            url.startsWith("data:") -> decodeData(url)
            // The trailing slash means the host must end exactly there. A longer host name that
            // starts the same way does not match.
            url.startsWith("https://art.example/") || url.startsWith("https://www.art.example/") -> download(url)
            else -> null
        } ?: return null
        // Bounds are inclusive. For example, 31 bytes or 2,000,001 bytes are both rejected.
        if (bytes.size !in 32..2_000_000) return null
        val ext = when {
            // The extension comes from the URL text: the MIME type in a data URL, or the suffix of
            // a download. Anything else is saved as png.
            url.contains("image/jpeg") || url.endsWith(".jpg") || url.endsWith(".jpeg") -> "jpg"
            url.contains("image/webp") || url.endsWith(".webp") -> "webp"
            else -> "png"
        }
        // One file per slot and extension, so a new image with the same extension overwrites the
        // old one.
        val out = File(dir, "$slot.$ext")
        out.writeBytes(bytes)
        return out.absolutePath
    }

    // `data:image/png;base64,....` → raw bytes, or null if there is no comma or the base64 is invalid.
    private fun decodeData(url: String): ByteArray? {
        val comma = url.indexOf(',')
        if (comma < 0) return null
        // Malformed base64 throws inside Base64.decode and comes back as null.
        return runCatching { Base64.decode(url.substring(comma + 1), Base64.DEFAULT) }.getOrNull()
    }

    private fun download(url: String): ByteArray? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Each timeout is 8 s, so a slow host cannot hold up apply() for long.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // A redirect is not followed, so bytes can only come from the allow-listed URL itself.
        // Any non-2xx status, a redirect included, becomes null.
        conn.instanceFollowRedirects = false
        if (conn.responseCode !in 200..299) return@runCatching null
        conn.inputStream.use { it.readBytes() }
    }.getOrNull()

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_COLORS = "colors"
        private const val KEY_HERO = "hero"
        private const val KEY_BANNER = "banner"
        private const val KEY_CARD = "card"
        private const val KEY_STRIP = "strip"
        private const val KEY_PAGE = "page"
        private const val KEY_THUMB = "thumb"
        private const val KEY_FOLLOW = "follow_system"
        private const val KEY_MOTION = "motion"
        private const val KEY_CURRENCY = "currency"
        private const val KEY_LANG = "language"
        private const val KEY_SOUND = "sounds"
        private const val KEY_HIDE = "hide"
        private const val KEY_DUST = "dust"
        private const val KEY_PNL = "pnl"
    }
}
