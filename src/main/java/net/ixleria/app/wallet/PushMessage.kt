/*
 * Decides which push message types and links the app will act on, and builds the JSON body used
 * for push registration. page returns null unless the trimmed link parses as an https URI on one
 * of the two listed hosts and carries no user info; only then is the original string passed to
 * HomeLinks.rewrite.
 */
package net.ixleria.app.wallet

import java.net.URI
import java.util.Locale

object PushMessage {
  const val CHANNEL_ID = "vibe_wallet"
  const val CHANNEL_NAME = "Vibe Wallet"

  val kinds = setOf("release", "alert", "news")

  fun accepts(type: String?) = kinds.contains(type)

  fun page(raw: String?): String? {
    val value = raw?.trim().orEmpty()

    if (value.isEmpty()) {
      return null
    }

    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT)

    if (scheme != "https") {
      return null
    }

    // Trailing dots are trimmed, so a host written as ixleria.example. still matches.
    val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return null

    if (host != "ixleria.example" && host != "www.ixleria.example") {
      return null
    }

    // Links carrying user info are rejected
    if (!uri.userInfo.isNullOrEmpty()) {
      return null
    }

    return HomeLinks.rewrite(value)
  }

  fun registrationJson(token: String, versionCode: Int, enabled: Boolean): String {
    val active = if (enabled) "true" else "false"

    return "{\"token\":" +
      q(token) +
      ",\"platform\":\"android\",\"versionCode\":" +
      versionCode +
      ",\"topics\":[\"release\",\"alerts\",\"news\"],\"enabled\":" +
      active +
      "}"
  }

  private fun q(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
