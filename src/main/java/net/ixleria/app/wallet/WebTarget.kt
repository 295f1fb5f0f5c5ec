package net.ixleria.app.wallet

/** Which page is being loaded. */
enum class WebTarget { Wallet, Swap }
