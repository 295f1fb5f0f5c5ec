package net.ixleria.app.ui

import net.ixleria.app.wallet.CopyRuntime
import net.ixleria.app.wallet.Screen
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
        assertTrue(ui.has("VIBE  0.1 SOL"))
        ui.click("Buy now")
        ui.waitFor("the scheduled buy") { ui.model.approval != null }
        assertEquals("Scheduled buy", ui.model.approval!!.origin)
    }

    @Test
    fun copyTradingArmsWithTheVaultPasswordAndShowsItsLedger() {
        val ui = UiProbe()
        ui.newWallet("copy-pass-123")
        ui.model.openVaultSettings()
        ui.click("Copy trading from public reads")
        assertEquals(Screen.Copy, ui.model.screen)
        ui.click("I understand the vault signs these buys without asking me.")
        ui.type("Vault password", "wrong-pass-123")
        ui.click("Arm for 7 days")
        ui.waitFor("the refusal") { ui.model.message != null }
        assertFalse(CopyRuntime.armed(ui.activity))
        ui.type("Vault password", "copy-pass-123")
        ui.click("Arm for 7 days")
        ui.waitFor("the armed state") { ui.has("Armed · expires in 7d") }
        assertTrue(CopyRuntime.armed(ui.activity))
        ui.click("Copy ledger")
        assertEquals(Screen.CopyLog, ui.model.screen)
        assertTrue(ui.has("Nothing copied yet."))
    }
}
