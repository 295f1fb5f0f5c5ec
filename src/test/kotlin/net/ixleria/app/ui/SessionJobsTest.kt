/*
 * Covers the vault session lifecycle through UiProbe: creating a vault from an imported phrase,
 * auto-lock on backgrounding and on a timer, revealing the phrase under FLAG_SECURE, changing the
 * password, and the backup nudge and warning. The private extensions typeUnder, unlock and nudged
 * build on UiProbe. They let the tests reach fields whose label is a separate node, and reach the
 * funded state in which the nudge appears. The tests share one phrase and one password, and each
 * runs on a fresh UiProbe.
 */
package net.ixleria.app.ui

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.airdropSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Onboarding import, locking, the phrase reveal, the password change and the backup reminders. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * The standard 12-word test phrase; the import test expects the address derived from it.
     */
    private val phrase = "abandon ".repeat(11) + "about"
    /**
     * The default password for vaults made here; the password-change test replaces it.
     */
    private val pw = "vibe-test-pass-1"

    /** Types into the field drawn under [label] (InkField keeps its label apart from the field). */
    private fun UiProbe.typeUnder(label: String, value: String) {
        val all = nodes()
        // Finds the first node whose text equals the label exactly; the field is then the first
        // text-settable node after it in tree order.
        val at = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // Without this check an index of -1 would drop nothing, and the text would go into the
        // first field on screen.
        check(at >= 0) { "no label \"$label\"; texts: ${texts()}" }
        all.drop(at + 1).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        // Lets the model and Compose take in the new text before the caller acts on it.
        idle()
    }

    private fun UiProbe.unlock(password: String) {
        typeUnder("Vault password", password)
        click("Unlock")
        // Unlocking runs off the main thread. busy turning false only means it finished, whether
        // or not it succeeded, and the password-change test relies on that.
        waitFor("the unlock") { !model.busy }
    }

    /** A new wallet past the fingerprint offer, then funded and refreshed, which worth $150 nudges. */
    private fun UiProbe.nudged() {
        newWallet(pw)
        click("Not now")
        // The airdrop adds funds, and the next refresh re-reads the balance, which raises the
        // worth enough for the nudge.
        waitFor("the first refresh") { !model.refreshing }
        model.airdropSignature()
        model.refresh()
        waitFor("the nudge") { has("Check my backup") }
    }

    @Test
    fun importDuringOnboardingCreatesTheVaultOfThatPhrase() {
        val ui = UiProbe()
        ui.model.finishTour()
        ui.click("Import a wallet")
        // Two words fail validation, so the error shows and the flow stays on this step.
        ui.type("Recovery phrase", "abandon abandon")
        ui.click("Add this wallet")
        assertTrue(ui.has("Enter a valid 12 or 24 word recovery phrase."))
        // Leading spaces and gaps padded with newlines must be normalised for the same phrase to
        // be accepted.
        ui.type("Recovery phrase", "  " + phrase.replace(" ", " \n "))
        ui.click("Add this wallet")
        assertTrue(ui.has("Set the vault password"))
        ui.typeUnder("New password", pw)
        ui.typeUnder("Confirm password", pw)
        ui.click("Create the vault")
        ui.waitFor("the vault") { ui.model.screen == Screen.Web && !ui.model.busy }
        // The address this phrase yields; a different derivation or normalisation would change it.
        assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", ui.model.address)
        // A phrase brought in by import counts as already backed up.
        assertTrue(ui.model.settings.backupConfirmed)
    }

    @Test
    fun backgroundAndTimerLockFollowTheAutoLockChoice() {
        val ui = UiProbe()
        ui.newWallet(pw)
        ui.model.openVaultSettings()
        // The ○ and ● prefixes are the radio state drawn in the label, and clicking the empty one
        // selects it.
        ui.click("○ Immediately")
        // With Immediately chosen, going to the background alone must lock the session.
        ui.model.onBackground()
        assertEquals(Screen.Lock, ui.model.screen)
        assertTrue(ui.model.sessionLocked)
        ui.unlock(pw)
        assertFalse(ui.model.sessionLocked)
        ui.model.openVaultSettings()
        ui.click("○ 1 min")
        assertTrue(ui.has("● 1 min"))
        // A minute on the test clock, drawn at one frame a second.
        ShadowChoreographer.setFrameDelay(Duration.ofSeconds(1))
        // 61 s on the test clock puts the timer just past the one-minute lock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Restores the 16 ms frame delay that UiProbe sets, so later waits draw as usual.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        assertEquals(Screen.Lock, ui.model.screen)
        assertTrue(ui.model.sessionLocked)
    }

    @Test
    fun revealShowsThePhraseOnASecureScreenUntilDone() {
        val ui = UiProbe()
        // Importing through the model skips onboarding screens this test does not need.
        ui.model.beginImport(phrase)
        ui.model.submitNewPassword(pw, pw)
        ui.waitFor("the vault") { ui.model.address.isNotBlank() && !ui.model.busy }
        ui.model.openVaultSettings()
        ui.click("Reveal recovery phrase")
        assertTrue(ui.has("Show the recovery phrase"))
        ui.typeUnder("Vault password", pw)
        ui.click("Show the words")
        ui.waitFor("the phrase") { ui.model.screen == Screen.Reveal }
        // Kept as a lambda so the flag is read live, both before and after Done.
        val flags = { ui.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertTrue(ui.has(phrase))
        assertTrue(flags() != 0)
        ui.click("Done")
        assertEquals(Screen.Settings, ui.model.screen)
        // Done must also clear the phrase from the model, not only leave the screen.
        assertNull(ui.model.revealedPhrase)
        assertFalse(ui.has(phrase))
        assertEquals(0, flags())
    }

    @Test
    fun changedPasswordOpensTheVaultAndTheOldOneNoLonger() {
        val ui = UiProbe()
        ui.newWallet(pw)
        ui.model.openVaultSettings()
        ui.click("Change vault password")
        ui.typeUnder("Current password", pw)
        ui.typeUnder("New password", "vibe-new-pass-2")
        ui.typeUnder("Confirm password", "vibe-new-pass-2")
        ui.click("Change password")
        // The change completes asynchronously, and its success shows as a message starting with
        // "Password changed".
        ui.waitFor("the change") { ui.model.message?.startsWith("Password changed") == true }
        assertEquals(Screen.Settings, ui.model.screen)
        ui.model.lock()
        ui.unlock(pw)
        // A wrong password leaves the lock screen up and reports an E-DECRYPT error.
        assertEquals(Screen.Lock, ui.model.screen)
        assertTrue(ui.model.message!!, ui.model.message!!.startsWith("E-DECRYPT"))
        ui.unlock("vibe-new-pass-2")
        assertEquals(Screen.Web, ui.model.screen)
        assertFalse(ui.model.sessionLocked)
    }

    @Test
    fun backupNudgeChecksThreeWordsOfThePhrase() {
        val ui = UiProbe()
        ui.nudged()
        ui.click("Check my backup")
        ui.typeUnder("Vault password", pw)
        ui.click("Continue")
        ui.waitFor("the words to check") { ui.model.screen == Screen.Confirm }
        // draftPhrase holds the decrypted words while the Confirm screen is shown. confirmSlots
        // are zero-based indices, hence the +1 in the field labels.
        val words = ui.model.draftPhrase!!.split(" ")
        ui.model.confirmSlots.forEach { ui.type("Word #${it + 1}", words[it]) }
        ui.click("Open the wallet")
        assertEquals(Screen.Web, ui.model.screen)
        assertTrue(ui.has("Backup checked. Those three words matched."))
        assertTrue(ui.model.settings.backupConfirmed)
        // Once the backup is checked, the nudge no longer shows.
        assertFalse(ui.has("Check my backup"))
    }

    @Test
    fun backupWarningSkipAndNudgeNotNowAreKept() {
        val ui = UiProbe()
        ui.nudged()
        // Opening receive while the backup is unconfirmed brings up the backup warning.
        ui.model.openReceiveFromPage()
        ui.click("Skip for now (not safer)")
        assertTrue(ui.model.settings.backupSkipped)
        assertTrue(ui.has("You skipped the backup warning. The recovery phrase is the only way back in."))
        assertFalse(ui.has("Skip for now (not safer)"))
        // Not now on the nudge is kept as well, as backupNudgeDismissed.
        ui.click("Not now")
        assertFalse(ui.has("Check my backup"))
        assertTrue(ui.model.settings.backupNudgeDismissed)
    }
}
