package net.ixleria.app.wallet

/** Why the password screen is shown. */
enum class PasswordPurpose { Create, Unlock, Reveal, Change }
