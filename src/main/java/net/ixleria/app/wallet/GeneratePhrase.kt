package net.ixleria.app.wallet

import net.ixleria.core.generateMnemonic

/** Generates a recovery phrase with the given number of words. */
internal suspend fun generatePhrase(words: Int): String = generateMnemonic(words.toUShort())
