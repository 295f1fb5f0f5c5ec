/*
 * Drives one money flow end to end through UiProbe and the model. A new wallet on Home is
 * airdropped funds, and the balance appears. A 0.25 SOL send is then reviewed and approved after
 * the biometric step. The result is checked on chain through a separate SolanaRpc client and again
 * on Home.
 */
package net.ixleria.app.ui

import kotlin.random.Random
import net.ixleria.app.wallet.Base58
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.airdropSignature
import net.ixleria.core.formatSolAmount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The money path against the stand-in cluster: a new wallet is funded, Home shows it, and a SOL send moves it. */
@RunWith(RobolectricTestRunner::class)
class WalletMoneyTest {
    @Test
    fun fundedWalletShowsItsBalanceOnHomeAndSendsSol() {
        val ui = UiProbe()
        val m = ui.model
        ui.newWallet()
        m.screen = Screen.Home
        m.airdropSignature()
        m.refresh()
        // The check polls rather than asserting once, because the funded balance reaches Home
        // asynchronously.
        ui.waitFor("the funded balance on Home") { ui.has("1 SOL") }

        // This client reads the RPC URL the model uses for its cluster, so balances are checked on
        // chain rather than from the UI.
        val rpc = SolanaRpc { m.settings.rpcUrl(m.cluster) }
        // A random 32-byte key gives a fresh recipient, so the exact 250_000_000 lamports asserted
        // below is all it holds.
        val to = Base58.encode(Random.nextBytes(32))
        m.reviewSend(to, "0.25", null)
        ui.waitFor("the approval") { m.approval != null }
        assertTrue(ui.has("0.25 SOL"))
        m.signAfterBiometric()
        ui.waitFor("the send") { m.message == "Sent." }
        assertEquals(250_000_000L, rpc.getBalance(to))
        val left = rpc.getBalance(m.address)
        // Home showed 1 SOL, which is 1_000_000_000 lamports. Sending 0.25 SOL leaves 750_000_000,
        // and the fee takes the balance strictly below that, so the range is [749_000_000,
        // 750_000_000).
        assertTrue(left in 749_000_000L until 750_000_000L)
        // The expected text is formatted from the measured lamports, so it matches whatever the
        // fee was.
        ui.waitFor("the new balance on Home") { ui.has(formatSolAmount(left.toULong()) + " SOL") }
    }
}
