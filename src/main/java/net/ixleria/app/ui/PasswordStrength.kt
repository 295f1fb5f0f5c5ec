package net.ixleria.app.ui

/** A short hint on how hard [password] is to guess: length first, then the mix of characters. */
fun passwordStrength(password: String): String {
    val kinds = listOf(password.any(Char::isLowerCase), password.any(Char::isUpperCase), password.any(Char::isDigit),
        password.any { !it.isLetterOrDigit() }).count { it }
    return when {
        password.length < 8 -> "Too short. Use at least 8 characters."
        password.length >= 12 && kinds >= 3 -> "Strong password."
        kinds >= 2 -> "Fair password. Longer is stronger."
        else -> "Weak password. Mix letters, digits and symbols."
    }
}
