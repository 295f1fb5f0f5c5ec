/*
 * Normalizes word-list input: it splits raw text into lowercase words, offers prefix completions
 * from a word list, flags fields not in the list, and rejoins fields with single spaces.
 */
package net.ixleria.app.wallet

object PhraseInput {
    fun split(raw: String): List<String> =
        raw.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

    fun suggestions(prefix: String, words: List<String>, limit: Int = 4): List<String> {
        val stem = prefix.trim().lowercase()
        if (stem.isEmpty()) return emptyList()
        // Suggestions keep the word list's order. For example, stem "ab" with limit 4 returns the
        // first four matching words.
        return words.filter { it.startsWith(stem) }.take(limit)
    }

    fun invalidIndexes(fields: List<String>, words: Set<String>): Set<Int> =
        fields.mapIndexedNotNull { index, word ->
            val clean = word.trim().lowercase()
            if (clean.isNotEmpty() && clean !in words) index else null
        }.toSet()

    fun joined(fields: List<String>): String =
        fields.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.joinToString(" ")
}
