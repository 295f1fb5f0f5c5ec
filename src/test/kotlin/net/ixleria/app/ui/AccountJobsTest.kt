/*
 * Exercises the vault settings flows through UiProbe, clicking and typing by visible labels and
 * reading state back from the model: devnet and a custom RPC, the activity log, adding and
 * switching accounts, importing and renaming wallets, and the address book. Most tests start from
 * ui.newWallet(pw), and two fund that wallet with airdropSignature before sending; the
 * address-book test needs no wallet. The waits poll model flags such as busy, approval and
 * message, because these actions finish after the click returns.
 */
package net.ixleria.app.ui

import kotlin.random.Random
import net.ixleria.app.wallet.Base58
import net.ixleria.app.wallet.ClusterPolicy
import net.ixleria.app.wallet.Recents
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SolanaRpc
import net.ixleria.app.wallet.TxLog
import net.ixleria.app.wallet.airdropSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network and RPC choice, the activity log, accounts, wallets and contacts. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A fixed recovery phrase; importing it is expected to add the account at address imported.
     */
    private val phrase = "abandon ".repeat(11) + "about"
    private val imported = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"
    private val pw = "vibe-test-pass-1"
    private val vibe = "FjFjqjPNKkJQw3HY4nWFEcJQjehVSu2eKYv6MvPpcoEt"

    /**
     * Base58 of 32 random bytes, a fresh recipient on each call.
     */
    private fun someone() = Base58.encode(Random.nextBytes(32))

    @Test
    fun devnetAndACustomRpcCarryTheCallsAndAMismatchBlocksSigning() {
        val ui = UiProbe()
        val m = ui.model
        ui.newWallet(pw)
        m.openVaultSettings()
        ui.click("Switch to devnet")
        ui.click("Yes, devnet")
        assertEquals("devnet", m.settings.cluster)
        m.airdropSignature()
        // After the airdrop the devnet RPC reports 1_000_000_000 for the address while mainnet
        // reports 0, so the airdrop went to devnet.
        assertEquals(1_000_000_000L, SolanaRpc { ClusterPolicy.DEVNET_RPC }.getBalance(m.address))
        assertEquals(0L, SolanaRpc { ClusterPolicy.MAINNET_RPC }.getBalance(m.address))

        ui.type("Custom Solana RPC URL for this device", "http://dapp.example/rpc")
        ui.click("Save custom RPC")
        assertTrue(ui.has("RPC URL must start with https://"))
        // The stand-in answers dapp.example as a mainnet node, so the devnet wallet sees a mismatch.
        ui.type("Custom Solana RPC URL for this device", "https://dapp.example/rpc")
        ui.click("Save custom RPC")
        // The custom URL is stored for the devnet cluster.
        assertEquals("https://dapp.example/rpc", m.settings.rpcUrl("devnet"))
        ui.waitFor("the mismatch") { m.clusterMismatch && !m.refreshing }
        // With the mismatch flagged, reviewing a send opens no approval and leaves a refusal
        // message.
        m.reviewSend(someone(), "0.1", null)
        ui.waitFor("the refusal") { !m.busy }
        assertNull(m.approval)
        assertTrue(m.message!!, m.message!!.startsWith("Refusing to continue"))
    }

    @Test
    fun aSendIsLoggedInActivityAndOpensInTheExplorer() {
        val ui = UiProbe()
        val m = ui.model
        ui.newWallet(pw)
        m.airdropSignature()
        m.reviewSend(someone(), "0.25", null)
        ui.waitFor("the approval") { m.approval != null }
        m.signAfterBiometric()
        ui.waitFor("the send") { m.message == "Sent." }
        // The first send's signature, compared later with the explorer URL.
        val sig = m.txTrack!!.signature
        // A rejected send keeps its Pending row, whatever is sent after it.
        m.reviewSend(someone(), "0.1", null)
        ui.waitFor("the second approval") { m.approval != null }
        m.rejectApproval()
        m.openBuy(vibe, "VIBE")
        m.reviewBuy()
        ui.waitFor("the swap approval") { m.approval != null }
        m.signAfterBiometric()
        ui.waitFor("the buy") { m.approval == null && !m.busy }
        m.openVaultSettings()
        ui.click("Activity")
        assertEquals(Screen.Activity, m.screen)
        // Rows show the amount, two spaces and the status: the signed 0.25 as Sent and the
        // rejected 0.1 as Pending.
        assertTrue(ui.has("0.25  Sent"))
        assertTrue(ui.has("0.1  Pending"))
        ui.click("Send  SOL")
        assertEquals(Screen.Web, m.screen)
        // Clicking the send row opens the explorer page for the first signature in the web screen.
        assertEquals(TxLog.explorer(sig), m.webStartUrl)
    }

    @Test
    fun anAddedAccountIsSwitchedToBehindTheLock() {
        val ui = UiProbe()
        val m = ui.model
        ui.newWallet(pw)
        m.openVaultSettings()
        ui.type("New account name", "Savings")
        ui.type("Vault password", pw)
        ui.click("Create account")
        // Creating an account takes the vault password, and the new account is added inactive.
        ui.waitFor("the new account") { m.accounts.size == 2 && !m.busy }
        val savings = m.accounts.single { it.name == "Savings" }
        assertFalse(savings.active)
        m.screen = Screen.Home
        // The active account's name opens the picker; the Savings row is labelled with the name,
        // two spaces and the short address.
        ui.click(m.accounts.single { it.active }.name)
        ui.click("Savings  " + SolanaRpc.short(savings.address))
        ui.waitFor("the switch") { m.screen == Screen.Lock }
        assertTrue(m.sessionLocked)
        // Switching locks the session and makes the new account's address current.
        assertEquals(savings.address, m.address)
    }

    @Test
    fun walletsScreenImportsRenamesAndSwitches() {
        val ui = UiProbe()
        val m = ui.model
        ui.newWallet(pw)
        val first = m.address
        m.openVaultSettings()
        ui.click("Multiple wallets")
        ui.type("Name", "Cold")
        ui.type("Recovery phrase", phrase)
        ui.type("Vault password", pw)
        ui.click("Import wallet")
        ui.waitFor("the import") { m.accounts.size == 2 && !m.busy }
        assertEquals("Cold", m.accounts.single { it.address == imported }.name)
        // Importing leaves the first wallet active.
        assertEquals(first, m.address)
        // The name field is found by the text Cold, left there from the import; the rename applies
        // Daily to the active first wallet, and the imported one keeps Cold.
        ui.type("Cold", "Daily")
        ui.click("Rename active wallet")
        ui.waitFor("the rename") { m.accounts.single { it.active }.name == "Daily" }
        // The row shortens the address to its first four characters, an ellipsis and its last
        // four: HAgk…Kpqk.
        ui.click("Cold  HAgk…Kpqk")
        ui.waitFor("the switch") { m.address == imported }
        assertTrue(m.sessionLocked)
    }

    @Test
    fun contactsAreSavedSentToRecalledAndDeleted() {
        val ui = UiProbe()
        val ana = someone()
        ui.model.openVaultSettings()
        ui.click("Address book")
        ui.type("Name", "Ana")
        // The address is typed with surrounding spaces; the recipients list later holds it without
        // them.
        ui.type("Address", " $ana ")
        ui.type("X handle, optional", "@ana")
        ui.click("Save contact")
        assertTrue(ui.has("@ana"))
        // The saved contact is the only recent recipient, tagged with the source book.
        assertEquals(listOf(Recents.Person("Ana", ana, "book")), ui.model.recentRecipients())
        ui.click("Send")
        assertTrue(ui.model.sendOpen)
        // The send sheet is prefilled with the contact: the text after the RECIPIENT label is the
        // address.
        assertEquals(ana, ui.texts().let { it[it.indexOf("RECIPIENT") + 1] })

        // The book is listed again after the app restarts.
        val again = UiProbe()
        again.model.openVaultSettings()
        again.click("Address book")
        assertTrue(again.has(ana))
        again.click("Delete")
        assertFalse(again.has(ana))
        // Deleting the contact also empties the recent recipients.
        assertTrue(again.model.recentRecipients().isEmpty())
    }
}
