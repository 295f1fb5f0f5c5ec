package net.ixleria.app.wallet

/** Saved recipient. */
data class Contact(val name: String, val address: String, val handle: String = "")
