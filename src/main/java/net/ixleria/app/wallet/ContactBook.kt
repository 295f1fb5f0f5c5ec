/*
 * Persists contacts as one JSON array under a single preferences key, treating the address as the
 * unique key. Each write reloads the whole list through all(), applies the change and rewrites the
 * full array, so nothing is cached between calls.
 */
package net.ixleria.app.wallet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Contacts stored as a JSON array in device-local shared preferences. */
class ContactBook(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("vibe_contacts", Context.MODE_PRIVATE)

    fun all(): List<Contact> {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        // Unparseable stored JSON yields an empty list instead of an exception, and the next save
        // overwrites it.
        val arr = try { JSONArray(raw) } catch (e: Throwable) { return emptyList() }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries without an address are skipped, and a blank name falls back to the first
            // four characters of the address.
            val addr = o.optString("address"); if (addr.isBlank()) return@mapNotNull null
            Contact(o.optString("name").ifBlank { addr.take(4) }, addr, o.optString("handle"))
        }
    }

    /** Adds the contact, replacing any entry with the same address. */
    fun save(contact: Contact) {
        // A replaced contact moves to the end of the list.
        val next = (all().filterNot { it.address == contact.address } + contact)
        val arr = JSONArray(); next.forEach { arr.put(JSONObject().put("name", it.name).put("address", it.address).put("handle", it.handle)) }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun remove(address: String) {
        val arr = JSONArray(); all().filterNot { it.address == address }
            .forEach { arr.put(JSONObject().put("name", it.name).put("address", it.address).put("handle", it.handle)) }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun nameFor(address: String): String? = all().firstOrNull { it.address == address }?.name

    companion object { private const val KEY = "book" }
}
