package net.ixleria.app.wallet

/** Buy amount choices and the Vibe Check line shown in the buy flow. */
object BuyFlow {
    val choices = listOf("0.1", "0.5", "1")
    const val DEFAULT_SOL = "0.1"

    fun amount(saved: String?): String {
        val x = saved?.trim().orEmpty()
        val n = x.toDoubleOrNull()
        // Returns the trimmed text, so " 0.5 " gives "0.5". Zero, negative, blank or non-numeric
        // input gives 0.1.
        return if (n != null && n > 0) x else DEFAULT_SOL
    }

    fun scoreLine(grade: String?, score: String?): String {
        val s = score?.trim().orEmpty()
        if (s.isBlank()) return "Vibe Check: not on file"
        val g = grade?.trim().orEmpty()
        // Grade A with score 87 gives "Vibe Check A 87/100".
        return if (g.isBlank()) "Vibe Check $s/100" else "Vibe Check $g $s/100"
    }
}
