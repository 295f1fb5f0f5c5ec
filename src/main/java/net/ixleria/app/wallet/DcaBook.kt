package net.ixleria.app.wallet

import android.content.Context
import org.json.JSONArray

/** Saved DCA plans, a JSON array in device-local shared preferences. */
class DcaBook(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("vibe_dca", Context.MODE_PRIVATE)

    /** Plans without an id or a mint, or with no positive amount, are skipped; unreadable JSON gives none. */
    fun list(): List<DcaPlan> {
        val arr = runCatching { JSONArray(prefs.getString(KEY, "[]") ?: "[]") }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val plan = DcaPlan(o.optString("id"), o.optString("mint"), o.optString("symbol"), o.optDouble("sol", 0.0))
            plan.takeIf { it.id.isNotBlank() && it.mint.isNotBlank() && it.sol > 0 }
        }
    }

    companion object { private const val KEY = "plans" }
}
