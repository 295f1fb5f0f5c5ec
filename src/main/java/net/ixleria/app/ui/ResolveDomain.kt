package net.ixleria.app.ui

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import net.ixleria.app.wallet.SendMath
import net.ixleria.app.wallet.SnsName
import org.json.JSONObject

/**
 * Resolves a .sol name through appsite.example (blocking; call it off the main thread). Only a
 * found name with a valid address is Verified; any network or parse failure is Failed.
 */
fun resolveDomain(name: String): SnsName.Hit = runCatching {
    val conn = URL("https://appsite.example/api/sns.php?name=" + URLEncoder.encode(name, "UTF-8"))
        .openConnection() as HttpURLConnection
    conn.connectTimeout = 8_000
    conn.readTimeout = 8_000
    conn.instanceFollowRedirects = false
    conn.setRequestProperty("Accept", "application/json")
    if (conn.responseCode !in 200..299) return@runCatching SnsName.Hit(SnsName.Kind.Failed, null)
    val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    val address = o.optString("address").trim()
    when {
        !o.optBoolean("found") -> SnsName.Hit(SnsName.Kind.Unregistered, null)
        SendMath.validAddress(address) -> SnsName.Hit(SnsName.Kind.Verified, address)
        else -> SnsName.Hit(SnsName.Kind.Failed, null)
    }
}.getOrElse { SnsName.Hit(SnsName.Kind.Failed, null) }
