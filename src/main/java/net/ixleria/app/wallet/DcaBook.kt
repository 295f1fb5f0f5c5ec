package net.ixleria.app.wallet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved DCA plans, a JSON array in device-local shared preferences. */
class DcaBook(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("vibe_dca", Context.MODE_PRIVATE)

    /** Plans without an id or a mint, or with no positive amount, are skipped; unreadable JSON gives none. */
    fun list(): List<DcaPlan> {
        val arr = array() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val plan = DcaPlan(o.optString("id"), o.optString("mint"), o.optString("symbol"), o.optDouble("sol", 0.0))
            plan.takeIf { it.id.isNotBlank() && it.mint.isNotBlank() && it.sol > 0 }
        }
    }

    /** Appends [plan] to the saved plans. */
    fun add(plan: DcaPlan) {
        val arr = array() ?: JSONArray()
        arr.put(JSONObject().put("id", plan.id).put("mint", plan.mint).put("symbol", plan.symbol).put("sol", plan.sol))
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private fun array(): JSONArray? = runCatching { JSONArray(prefs.getString(KEY, "[]") ?: "[]") }.getOrNull()

    companion object { private const val KEY = "plans" }
}
