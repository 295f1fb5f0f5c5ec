/*
 * Calls the native core's Kotlin bindings directly: phrase-to-address derivation, token addresses,
 * vault creation and editing, amount parsing and formatting, mnemonic checks, and a Session that
 * unlocks a vault to build, preview and sign. Refusals arrive as CoreException.Refused, which the
 * refused helper turns into its reason string for assertions. The signed transfer is verified
 * independently with the JDK's Ed25519 and a local Base58 decoder. Tests that sign unlock a
 * Session from a new vault and close it at the end.
 */
package net.ixleria.core

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import net.ixleria.app.wallet.UnlockErrors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native core through its Kotlin bindings, called as the app calls them. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    private val address = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"
    private val other = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"
    private val usdc = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

    /**
     * Runs block and returns the Refused reason. If block returns normally, fail throws, so the
     * empty string is never returned. Any other exception propagates.
     */
    private fun refused(block: () -> Any?): String =
        try {
            block()
            fail("not refused")
            ""
        } catch (e: CoreException.Refused) {
            e.reason
        }

    /**
     * Decodes Base58: the digits fold into one BigInteger, and each leading '1' becomes a zero
     * byte. dropWhile removes the zero sign byte toByteArray can add. For example, "11" gives n =
     * 0, whose [0] is dropped, leaving two zero bytes.
     */
    private fun b58(s: String): ByteArray {
        val digits = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        val n = s.fold(BigInteger.ZERO) { acc, c -> acc * BigInteger.valueOf(58) + BigInteger.valueOf(digits.indexOf(c).toLong()) }
        return ByteArray(s.takeWhile { it == '1' }.length) + n.toByteArray().dropWhile { it == 0.toByte() }
    }

    @Test
    fun phraseDerivesTheKnownAddressFromTheStandardWordList() {
        // The word list is joined one per line with a trailing newline and then hashed, which pins
        // both its contents and its order.
        val list = englishWords().joinToString("\n", postfix = "\n").toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(list).joinToString("") { "%02x".format(it) }
        assertEquals("2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda", sha)
        // Both addresses use an empty passphrase, and only the account index in the path differs
        // between them.
        assertEquals(address, previewAddress(phrase, "", "m/44'/501'/0'/0'"))
        assertEquals("Hh8QwFUA6MtVu1qAoq12ucvFHNwCcVTV7hpWjeY1Hztb", previewAddress(phrase, "", "m/44'/501'/1'/0'"))
    }

    @Test
    fun associatedTokenAddressIsTheOffCurvePda() {
        assertEquals("FGETo8T8wMcN2wCjav8VK6eh3dLk63evNDPxzLSJra8B", associatedTokenAddress(other, usdc, "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"))
        // Passing a program id that is not a token program is refused, with a reason naming the
        // token program.
        assertTrue(refused { associatedTokenAddress(other, usdc, other) }.contains("token program"))
    }

    @Test
    fun solTransferIsBuiltPreviewedAndSigned() {
        val session = Session.unlock(createVault(phrase, "correct horse"), "correct horse", "")
        // 1_000_000 lamports is 0.001 SOL, as the preview below shows. Comparing the exact base64
        // pins every serialized byte of the built transfer.
        val tx = session.buildSolTransfer(other, 1_000_000uL, devnetGenesis())
        assertEquals(
            "AQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABAAED8DYnYkanW53jNJ7UKxXi" +
                "MvZRj8IPX81PHWToH5vSWPd+jAiHYL/eHd3PMsF/IJuCQu5SqvEx+s2I0OosbQsG8gAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAzlnb" +
                "UID8LG07z3ypBxLTwuXmwo8n8N+7mVO9sIlMA6sBAgIAAQwCAAAAQEIPAAAAAAA=",
            tx,
        )
        val preview = previewTransaction(tx, session.address(), phase1MaxSol(), emptyList(), false)
        assertTrue(preview.canSign)
        assertEquals(listOf(SolTransfer(address, other, 1_000_000uL, "0.001")), preview.solTransfers)
        assertEquals(5000uL, preview.signatureFeeLamports)

        val signed = session.signTransaction(tx, emptyList(), devnetGenesis(), "devnet", false)
        // Byte 0 precedes a 64-byte signature at indexes 1 to 64, and the signed message starts at
        // index 65. The signature must equal the decoded signature string and verify over that
        // message.
        val bytes = Base64.getDecoder().decode(signed.signedTxB64)
        val sig = b58(signed.signature)
        assertTrue(sig.contentEquals(bytes.copyOfRange(1, 65)))
        // The hex prefix followed by the 32 decoded address bytes forms the X.509 encoding that
        // KeyFactory reads for the Ed25519 public key.
        val key = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(BigInteger("302a300506032b6570032100", 16).toByteArray() + b58(address)),
        )
        assertTrue(Signature.getInstance("Ed25519").run { initVerify(key); update(bytes.copyOfRange(65, bytes.size)); verify(sig) })
        session.close()
    }

    @Test
    fun wrongPasswordIsADecryptFailure() {
        val json = createVault(phrase, "correct horse")
        // Unlocking with the wrong password is refused. Its reason must classify as a decrypt
        // failure and format with the E-DECRYPT code.
        val reason = refused { Session.unlock(json, "wrong horse", address) }
        assertTrue(UnlockErrors.isDecryptFailure(reason))
        assertTrue(UnlockErrors.format(reason, 11).startsWith("E-DECRYPT"))
    }

    @Test
    fun vaultRoundTrip() {
        var json = createVault(phrase, "correct horse")
        // Adding an account leaves the first one active, derives the next path index, and keeps
        // the non-ASCII label intact.
        json = addNextAccount(json, "correct horse", "Savings é")
        assertEquals(
            listOf(
                AccountSummary("a1", "Account 1", address, "m/44'/501'/0'/0'", true),
                AccountSummary("a2", "Savings é", "Hh8QwFUA6MtVu1qAoq12ucvFHNwCcVTV7hpWjeY1Hztb", "m/44'/501'/1'/0'", false),
            ),
            listAccounts(json),
        )
        // The vault switches to a2 and is then re-encrypted. vaultInfo reports a2's address and
        // path, and only the new password exports the phrase.
        json = changePassword(setActiveAccount(json, "a2"), "correct horse", "battery staple")
        assertEquals(VaultInfo("Hh8QwFUA6MtVu1qAoq12ucvFHNwCcVTV7hpWjeY1Hztb", 10.0, "m/44'/501'/1'/0'"), vaultInfo(json))
        assertEquals(phrase, exportMnemonic(json, "battery staple"))
        assertEquals("wrong password", refused { exportMnemonic(json, "correct horse") })
        // Truncated JSON is refused with a reason that mentions json.
        assertTrue(refused { listAccounts("{\"v\":1") }.contains("json"))
    }

    @Test
    fun amountsParseAndFormatExactly() {
        assertEquals(1_500_000_000uL, parseSolAmount("1.5"))
        // Formatting then parsing ULong.MAX_VALUE round-trips exactly, so nothing is lost at the
        // top of the range.
        assertEquals(ULong.MAX_VALUE, parseSolAmount(formatSolAmount(ULong.MAX_VALUE)))
        // Each input must be refused: empty, negative, exponent, lone dot, two dots, ten decimals,
        // and one lamport past ULong.MAX_VALUE.
        for (bad in listOf("", "-1", "1e5", ".", "1.2.3", "1.0000000001", "18446744073.709551616")) refused { parseSolAmount(bad) }
        // Trailing zeros are dropped, so 6000 lamports prints as 0.000006 and 1_500_000_000 as
        // 1.5.
        assertEquals(listOf("0", "0.000006", "1.5", "18446744073.709551615"), listOf(0uL, 6000uL, 1_500_000_000uL, ULong.MAX_VALUE).map { formatSolAmount(it) })
    }

    @Test
    fun mnemonicsNeedKnownWordsAndAMatchingChecksum() {
        // Case and surrounding spaces do not affect validation.
        assertTrue(validateMnemonic("  ABANDON " + phrase.substringAfter(' ') + " "))
        // Swapping the last word for a known word breaks the checksum. An unknown word fails
        // outright, and eleven words are too few.
        assertFalse(validateMnemonic(phrase.replace("about", "abandon")))
        assertFalse(validateMnemonic(phrase.replace("about", "abouts")))
        assertFalse(validateMnemonic(phrase.substringAfter(' ')))
        val fresh = generateMnemonic(24u)
        assertEquals(24, fresh.split(" ").size)
        assertTrue(validateMnemonic(fresh))
        // 13 is not an accepted word count, so generation is refused.
        refused { generateMnemonic(13u) }
    }

    @Test
    fun signingIsRefusedOnTheWrongClusterAndOnceLocked() {
        val session = Session.unlock(createVault(phrase, "correct horse"), "correct horse", address)
        val message = Base64.getEncoder().encodeToString("Sign in to example".toByteArray())
        // Signing with the mainnet genesis under the devnet label is refused. With matching
        // labels, the signature decodes to 64 bytes.
        assertTrue(refused { session.signMessage(message, mainnetGenesis(), "devnet") }.contains("mainnet"))
        assertEquals(64, b58(session.signMessage(message, mainnetGenesis(), "mainnet")).size)
        session.lock()
        assertTrue(session.isLocked())
        // Once locked, both signing and building a transfer are refused with the same locked
        // reason.
        assertEquals("The wallet is locked.", refused { session.signMessage(message, mainnetGenesis(), "mainnet") })
        assertEquals("The wallet is locked.", refused { session.buildSolTransfer(other, 1uL, devnetGenesis()) })
        session.close()
    }

    @Test
    fun previewsFailClosed() {
        val session = Session.unlock(createVault(phrase, "correct horse"), "correct horse", "")
        val tx = session.buildSolTransfer(other, 2_000_000_000uL, devnetGenesis())
        // 2_000_000_000 lamports is 2 SOL, which is over the 1.0 cap passed here, so signing is
        // blocked and a finding says so.
        val capped = previewTransaction(tx, address, 1.0, emptyList(), false)
        assertFalse(capped.canSign)
        assertTrue(capped.findings.any { it.contains(" block") })
        // Previewed for an address that is not the signer, the same transaction cannot be signed
        // even under a 10.0 cap.
        assertFalse(previewTransaction(tx, other, 10.0, emptyList(), false).canSign)
        // Undecodable input is neither decoded nor signable, and it must carry a reason.
        val garbage = previewTransaction("AQID", address, 10.0, emptyList(), false)
        assertFalse(garbage.decoded || garbage.canSign)
        assertTrue(garbage.blockReason.isNotBlank())
        // A transaction passed as a message is blocked. Base64 of readable text is shown as text,
        // while other bytes are shown as hex.
        assertTrue(previewSignMessage(tx).blocked)
        assertEquals(MessageView(false, "", "hi", false, ""), previewSignMessage("aGk="))
        assertTrue(previewSignMessage("AAEC").showAsHex)
        session.close()
    }
}
