/*
 * Checks where Home leads under Robolectric: History after an airdrop, the avatar menu's Settings
 * and Lock now, search through to a token page, an article's coin link, and the Vibe Check page
 * reached from settings. Each test makes its own UiProbe, sets model.screen or calls an open
 * method, taps by label, and asserts on the model's screen and selected fields.
 */
package net.ixleria.app.ui

import net.ixleria.app.data.VibeNet
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.airdropSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home and what it leads to: History, the avatar menu, search; the article and Vibe Check pages. */
@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    /**
     * Mint that both search and Vibe Check are expected to lead to.
     */
    private val vibe = "FjFjqjPNKkJQw3HY4nWFEcJQjehVSu2eKYv6MvPpcoEt"

    @Test
    fun historyOpensFromHomeWithTheChainActivity() {
        val ui = UiProbe()
        ui.newWallet()
        ui.model.airdropSignature()
        ui.model.screen = Screen.Home
        // Waits until the activity list is filled and the refresh has ended, so History can show
        // the airdrop's shortened signature.
        ui.waitFor("the airdrop in the activity") { ui.model.activity.isNotEmpty() && !ui.model.refreshing }
        ui.click("History")
        assertEquals(Screen.History, ui.model.screen)
        assertTrue(ui.has(SolanaRpc.short(ui.model.activity.first().signature)))
        // The airdrop has no memo.
        assertEquals("Transaction", ui.model.activity.first().summary)
    }

    @Test
    fun avatarMenuOpensSettingsAndLocks() {
        val ui = UiProbe()
        ui.newWallet()
        // The avatar is found by the active account's name.
        val name = ui.model.accounts.first { it.active }.name
        ui.model.screen = Screen.Home
        ui.click(name)
        assertTrue(ui.has("Accounts"))
        ui.click("Settings")
        assertEquals(Screen.Settings, ui.model.screen)
        // Picking a menu entry also closes the menu.
        assertFalse(ui.model.menuOpen)
        ui.model.screen = Screen.Home
        ui.click(name)
        ui.click("Lock now")
        assertEquals(Screen.Lock, ui.model.screen)
        // Lock now both locks the session and switches to the Lock screen.
        assertTrue(ui.model.sessionLocked)
    }

    @Test
    fun searchFindsACoinAndOpensItsPage() {
        // No wallet is created here; search runs without one.
        val ui = UiProbe()
        ui.model.screen = Screen.Home
        ui.click("Search")
        ui.type("Coin name, symbol or mint", "vibe")
        ui.click("Search")
        ui.waitFor("the results") { ui.has("VIBE") }
        ui.click("VIBE")
        assertEquals(Screen.Token, ui.model.screen)
        assertEquals(vibe, ui.model.selectedMint)
        // The query is saved to recent searches once, as typed.
        assertEquals(listOf("vibe"), ui.model.settings.recentSearches())
    }

    @Test
    fun articleShowsTheNewsAndOpensItsCoin() {
        val ui = UiProbe()
        // Takes the first news item with a mint, so "Open the coin" has a target.
        val item = VibeNet.news().first { it.mint.isNotBlank() }
        ui.model.openArticle(item)
        assertTrue(ui.texts().containsAll(listOf(item.title, item.body)))
        ui.click("Open the coin")
        assertEquals(Screen.Token, ui.model.screen)
        assertEquals(item.mint, ui.model.selectedMint)
        // Back returns to Article, so opening the coin kept the article on the back stack.
        ui.model.back()
        assertEquals(Screen.Article, ui.model.screen)
    }

    @Test
    fun vibeCheckOpensFromSettingsAndChecksACoin() {
        val ui = UiProbe()
        ui.model.openVaultSettings()
        ui.click("Vibe Check, paste a coin get checks")
        assertEquals(Screen.Check, ui.model.screen)
        ui.type("Name, symbol, or address", vibe)
        ui.click("Search safely")
        // The check is done once checkTitle is filled, and that title must be shown.
        ui.waitFor("the check") { ui.model.checkTitle.isNotBlank() }
        assertTrue(ui.has(ui.model.checkTitle))
    }
}
