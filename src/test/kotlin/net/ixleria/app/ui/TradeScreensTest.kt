/*
 * Drives the two automated-trading screens reached from Settings. A DCA plan produces a
 * scheduled-buy approval. Copy trading must refuse a wrong vault password, arm for 7 days with the
 * right one, and record a buy in its ledger after one runner tick. Both tests fund the wallet with
 * an airdrop first so the buys have SOL to spend.
 */
package net.ixleria.app.ui

import net.ixleria.app.wallet.CopyBook
import net.ixleria.app.wallet.CopyRunner
import net.ixleria.app.wallet.CopyRuntime
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SignalSync
import net.ixleria.app.wallet.airdropSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DCA plans and copy trading, opened from their Settings rows. */
@RunWith(RobolectricTestRunner::class)
class TradeScreensTest {
    /**
     * The mint the DCA plan buys, typed into the Coin mint field.
     */
    private val vibe = "FjFjqjPNKkJQw3HY4nWFEcJQjehVSu2eKYv6MvPpcoEt"

    @Test
    fun savedDcaPlanOpensItsScheduledBuy() {
        val ui = UiProbe()
        ui.newWallet()
        ui.model.airdropSignature()
        ui.model.openVaultSettings()
        ui.click("DCA, recurring buys")
        assertEquals(Screen.Dca, ui.model.screen)
        ui.type("Coin mint", vibe)
        ui.type("Symbol", "VIBE")
        ui.click("Save plan")
        // A saved plan lists its symbol with a default amount of 0.1 SOL.
        assertTrue(ui.has("VIBE  0.1 SOL"))
        ui.click("Buy now")
        ui.waitFor("the scheduled buy") { ui.model.approval != null }
        // The approval's origin marks it as coming from the plan.
        assertEquals("Scheduled buy", ui.model.approval!!.origin)
    }

    @Test
    fun copyTradingArmsWithTheVaultPasswordAndShowsItsLedger() {
        val ui = UiProbe()
        ui.newWallet("copy-pass-123")
        ui.model.airdropSignature()
        // The page's copy button does what "Buy the same" does: it opens the swap for the call.
        val call = SignalSync.loadCalls().first()
        // Index 1 of the reply is the ok flag of window.__vibeResolve.
        assertTrue(ui.reply("cc", ui.post("cc", "copyCall", "{\"callId\":\"${call.id}\"}")).getBoolean(1))
        assertEquals(Screen.Swap, ui.model.screen)
        assertEquals(call.mint, ui.model.swapOutputMint)
        ui.model.openVaultSettings()
        ui.click("Copy trading from public reads")
        assertEquals(Screen.Copy, ui.model.screen)
        ui.click("I understand the vault signs these buys without asking me.")
        ui.type("Vault password", "wrong-pass-123")
        ui.click("Arm for 7 days")
        ui.waitFor("the refusal") { ui.model.message != null }
        // A wrong password must leave copy trading unarmed.
        assertFalse(CopyRuntime.armed(ui.activity))
        ui.type("Vault password", "copy-pass-123")
        ui.click("Arm for 7 days")
        ui.waitFor("the armed state") { ui.has("Armed · expires in 7d") }
        assertTrue(CopyRuntime.armed(ui.activity))
        ui.click("Copy ledger")
        assertEquals(Screen.CopyLog, ui.model.screen)
        assertTrue(ui.has("Nothing copied yet."))
        // An armed book buys a passing call, its swap reaching the mint through a lookup table.
        CopyRunner.tick(ui.activity)
        val book = CopyBook(ui.activity).read()
        assertTrue(book.events.toString(), book.positions.isNotEmpty())
        ui.model.openCopyTrading()
        ui.click("Copy ledger")
        // The ledger row shows the bought position with a stake of 0.05 SOL.
        assertTrue(ui.has("${book.positions.first().symbol}  0.05 SOL in"))
    }
}
