package net.ixleria.app.wallet

import net.ixleria.core.addNextAccount

/** Derive the next account from [json]/[password] and label it, falling back to "Account" for a blank name. */
fun addNamedAccount(json: String, password: String, name: String): String =
    addNextAccount(json, password, name.ifBlank { "Account" })
