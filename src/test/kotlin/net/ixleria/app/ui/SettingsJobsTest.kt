/*
 * Tests settings that change behaviour elsewhere: practice mode with a hidden balance, the help
 * screen, the coach card on the site page, and opt-in crash reports in the copied diagnostics.
 * flip finds a switch from the label node before it. Each test starts a fresh UiProbe, and the
 * crash test makes a second one because the setting only takes effect on the next start.
 */
package net.ixleria.app.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlin.random.Random
import net.ixleria.app.wallet.Base58
import net.ixleria.app.wallet.ClusterPolicy
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SecureLog
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.airdropSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings switches that a rule reads, help, the coach card, and crash reports in the diagnostics. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /** Flips the switch in the row labelled [label] (the label and the switch are separate nodes). */
    private fun UiProbe.flip(label: String) {
        val all = nodes()
        // The switch is the first node after the label that carries a toggleable state, and it is
        // toggled through its click action.
        val at = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // An index of -1 would otherwise search from the first node and flip the wrong switch.
        check(at >= 0) { "no label \"$label\"; texts: ${texts()}" }
        all.drop(at + 1).first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    @Test
    fun practiceModeNeverSignsAndAHiddenBalanceStaysHidden() {
        val ui = UiProbe()
        val m = ui.model
        ui.newWallet()
        // The airdrop funds the wallet with 1 SOL, which the refresh then shows.
        m.airdropSignature()
        m.screen = Screen.Home
        m.refresh()
        ui.waitFor("the balance") { ui.has("1 SOL") }
        m.openVaultSettings()
        ui.flip("Hide balance on the home widget")
        // Flipping Go live from its default turns practice on, which the banner confirms.
        ui.flip("Go live")
        assertTrue(ui.has("Practice is on"))
        m.screen = Screen.Home
        assertTrue(ui.has("Balance hidden"))
        assertFalse(ui.has("1 SOL"))

        // A random 32-byte key serves as a recipient that has no balance yet.
        val to = Base58.encode(Random.nextBytes(32))
        m.reviewSend(to, "0.5", null)
        ui.waitFor("the approval") { m.approval != null }
        // Signing is called directly in place of the biometric prompt.
        m.signAfterBiometric()
        ui.waitFor("the practice run") { !m.busy && m.approval == null }
        assertEquals("Practice. Not financial advice. No real signing.", m.message)
        // Reading the chain afterwards shows nothing was sent: the recipient still has 0, and the
        // sender keeps all 1,000,000,000 lamports, which is 1 SOL.
        val rpc = SolanaRpc { ClusterPolicy.MAINNET_RPC }
        assertEquals(0L, rpc.getBalance(to))
        assertEquals(1_000_000_000L, rpc.getBalance(m.address))
    }

    @Test
    fun helpSearchesAnswersContactsSupportAndBringsTipsBack() {
        val ui = UiProbe()
        // Marks a tip as seen so the later reset has something to clear.
        ui.model.dismissTip("https://appsite.example/wallet.html")
        ui.model.openVaultSettings()
        ui.click("Help and guide")
        // The lower-case query finds the mixed-case title, so the search ignores case.
        ui.type("Search help", "vibe man")
        assertTrue(ui.has("Who is Vibe Man?"))
        assertFalse(ui.has("Where do my keys live?"))
        ui.click("Who is Vibe Man?")
        assertTrue(ui.has("Vibe Man scans new Solana coins"))
        // The search field is now found by the text it holds, since that text is among its words.
        ui.type("vibe man", "zzzz")
        assertTrue(ui.has("No answers match that."))
        ui.click("Contact support")
        // Contact support must open the help page's contact anchor with a view intent.
        val open = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://wallet-help.example/help.html#contact", open.dataString)
        ui.click("Show quick tips again")
        assertTrue(ui.has("Tips will show again."))
        assertTrue(ui.model.settings.tipsSeen.isEmpty())
        ui.click("Back")
        assertEquals(Screen.Settings, ui.model.screen)
    }

    @Test
    fun coachCardShowsOnTheFirstVisitOnlyUntilReplayed() {
        val ui = UiProbe()
        val first = "Vibeman's calls live on this tab. A new call can also notify your phone."
        ui.model.resumeSite()
        assertTrue(ui.has(first))
        // Three Nexts reach the last step of the card.
        repeat(3) { ui.click("Next") }
        assertTrue(ui.has("Balances, receive, and send. The keys stay in the vault."))
        ui.click("Done")
        assertFalse(ui.has("Balances, receive, and send. The keys stay in the vault."))
        assertTrue(ui.model.settings.coachSeen)
        // A second visit must not show the card again once it is marked seen.
        ui.model.resumeSite()
        assertFalse(ui.has(first))
        ui.model.openVaultSettings()
        ui.click("Replay the walkthrough")
        assertEquals(Screen.Web, ui.model.screen)
        assertTrue(ui.has(first))
        // Off the page the card is not drawn, so back leaves Settings and the card waits on its first step.
        ui.model.openVaultSettings()
        ui.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.Web, ui.model.screen)
        assertTrue(ui.has(first))
    }

    @Test
    fun anOptedInCrashIsInTheCopiedDiagnostics() {
        val ui = UiProbe()
        ui.model.openVaultSettings()
        ui.flip("Send crash reports")
        assertTrue(ui.has("Crash reports turn on the next time the app starts."))
        // The next start installs the crash handler.
        val again = UiProbe()
        // An uncaught exception on another thread goes to the installed handler, and join waits
        // until it is recorded.
        Thread { error("boom") }.apply { start(); join() }
        // Logs the test phrase so the assertion can check that it is kept out of the copied text.
        SecureLog.log("restore", "abandon ".repeat(11) + "about")
        again.model.openVaultSettings()
        again.click("Copy diagnostics")
        val chooser = shadowOf(again.activity).nextStartedActivity
        // Copy diagnostics opens a chooser, and the chooser's wrapped intent carries the text.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "crash: java.lang.IllegalStateException: boom" in text && "abandon" !in text)
        // The crash is also kept in diagnostics.log in the app's files.
        assertTrue("boom" in File(again.activity.filesDir, "diagnostics.log").readText())
    }
}
