/*
 * Checks revoke, reclaim, the risky-token warning, P/L and the page's portfolio calls against a
 * funded wallet that holder builds. holder airdrops, then signs and sends a market order for RUGZ
 * fetched over HTTP, then assembles a second transaction from raw bytes and sends it. send fetches
 * the lookup tables a transaction uses, signs it with the model's session and submits it through
 * the model's RPC, so the chain state every test reads comes from those two sends. Each test
 * starts from its own holder.
 */
package net.ixleria.app.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import net.ixleria.app.wallet.Base58
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.airdropSignature
import net.ixleria.core.associatedTokenAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Revoke, reclaim, the risk warning, P/L and the page's portfolio, against a wallet holding coins at the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoneySafetyJobsTest {
    /**
     * RUGZ is the coin holder buys and delegates; it holds a balance, unlike the USDC account.
     */
    private val rugz = "65VA89RL7KMhHQ6zUcFj9z3TtscJBaSd8KTYPy3633nj"
    private val usdc = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
    private val pups = "EPwBXoqGFJ8nhBfrK8CMBCAGGyMKh85b9iWtkwmi3U8y"
    /**
     * Program id passed to associatedTokenAddress and listed among the second transaction's
     * accounts.
     */
    private val token = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"

    /**
     * A new wallet that bought RUGZ at the stand-in's market, opened an empty USDC account and let a random delegate
     * spend its RUGZ; both transactions are signed by the wallet's own session.
     */
    private fun holder(): UiProbe {
        val ui = UiProbe()
        ui.newWallet()
        val m = ui.model
        // The airdrop comes first so the order's taker can pay for the buy.
        m.airdropSignature()
        // The order asks to swap amount 10000000 of the input mint into RUGZ for this wallet; its
        // transaction field is the base64 transaction send signs.
        val order = JSONObject(URL("https://lite-api.jup.ag/ultra/v1/order?inputMint=So11111111111111111111111111111111111111112" +
            "&outputMint=$rugz&amount=10000000&taker=${m.address}").readText())
        send(ui, order.getString("transaction"))
        // The order of this list matters: the bytes of the message below refer to these accounts
        // by position.
        val keys = listOf(m.address, associatedTokenAddress(m.address, usdc, token), associatedTokenAddress(m.address, rugz, token),
            Base58.encode(Random.nextBytes(32)), usdc, "11111111111111111111111111111111", token, "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL")
        // Nine little-endian bytes: a leading 4 followed by the 64-bit amount 1000.
        val approve = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(4).putLong(1000).array()
        val msg = byteArrayOf(1, 0, 5, 8) + keys.flatMap { Base58.decode(it).toList() } + Base58.decode(m.rpc.getLatestBlockhash()) +
            byteArrayOf(2, 7, 6, 0, 1, 0, 4, 5, 6, 1, 1) + byteArrayOf(6, 3, 2, 3, 0, 9) + approve
        send(ui, Base64.getEncoder().encodeToString(byteArrayOf(1) + ByteArray(64) + msg))
        return ui
    }

    private fun send(ui: UiProbe, tx: String) {
        // fetchAlts is a suspend function, so it is run blocking on the test thread.
        val alts = runBlocking { ui.model.fetchAlts(tx) }
        val signed = ui.model.session!!.signTransaction(tx, alts, "5eykt4UsFv8P8NJdTREpY1vzqKqZKvdpKuc147dw2N9d", "mainnet", false)
        ui.model.rpc.sendTransaction(signed.signedTxB64)
    }

    /** Posts a page call through the registered `vibeNative` object and returns the payload of its reply. */
    // The reply goes to the page that was asked, even when the call leaves it.
    private fun post(ui: UiProbe, id: String, method: String, params: String = "{}"): String =
        ui.reply(id, ui.post(id, method, params)).getString(2)

    @Test
    fun delegateNoticeOpensARevokeThatClearsIt() {
        val ui = holder()
        val m = ui.model
        // The permission is granted first so the notice can be posted.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notes = ui.activity.getSystemService(NotificationManager::class.java)!!
        // The refresh finds the delegate and posts the notice; the wait ends once any notification
        // exists.
        m.refresh()
        ui.waitFor("the approval notice") { shadowOf(notes).allNotifications.isNotEmpty() }
        // single fails if the refresh posted more than one notice.
        val notice = shadowOf(notes).allNotifications.single()
        assertNotNull("the notice's channel exists", notes.getNotificationChannel(notice.channelId))
        // The tap reaches the running MainActivity as a new intent.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(ui.activity, shadowOf(notice.contentIntent).savedIntent)
        // Delivering the notice's intent leads to a pending approval whose origin names the
        // revoke.
        ui.waitFor("the revoke approval") { m.approval != null }
        assertEquals("Revoke approval", m.approval!!.origin)
        m.signAfterBiometric()
        ui.waitFor("the revoke") { m.message == "Sent." }
        // Once the revoke is sent, the wallet must have no delegates left.
        assertTrue(m.rpc.delegates(m.address).isEmpty())
    }

    @Test
    fun reclaimListsOnlyTheEmptyTokenAccount() {
        val ui = holder()
        // The page call alone switches the app to the Reclaim screen.
        post(ui, "r1", "openReclaim")
        assertEquals(Screen.Reclaim, ui.model.screen)
        // Only the USDC account, left empty by holder, is listed; the RUGZ account holds coins, so
        // it is not.
        ui.waitFor("the empty account") { ui.has(usdc) }
        assertTrue(ui.has("Empty account"))
        assertFalse(ui.has(rugz))
    }

    @Test
    fun sendingARiskyTokenWarnsOnTheApproval() {
        val ui = holder()
        val m = ui.model
        // Token rows are only known after a refresh.
        m.refresh()
        ui.waitFor("the RUGZ row") { m.tokens.any { it.mint == rugz } }
        // Sends 1 RUGZ to a random key, so the approval opens for that token.
        m.reviewSend(Base58.encode(Random.nextBytes(32)), "1", m.tokens.first { it.mint == rugz })
        ui.waitFor("the approval") { m.approval != null }
        // Both warnings about the RUGZ mint show on the approval.
        ui.waitFor("the risk warning") { ui.has("This token can freeze accounts.") }
        assertTrue(ui.has("The mint authority is still on."))
    }

    @Test
    fun pnlPricesHeldTokensAndTakesAManualCost() {
        val ui = holder()
        val m = ui.model
        // A second coin is bought in the app, so P/L has an in-app basis to compare with RUGZ.
        m.openBuy(pups, "PUPS")
        m.reviewBuy()
        ui.waitFor("the swap approval") { m.approval != null }
        m.signAfterBiometric()
        ui.waitFor("the buy") { m.message == "Sent." }
        m.refresh()
        ui.waitFor("the RUGZ and PUPS rows") { m.tokens.any { it.mint == rugz } && m.tokens.any { it.mint == pups } }
        m.openVaultSettings()
        ui.click("Portfolio and P/L")
        assertEquals(Screen.Pnl, m.screen)
        ui.click("Refresh prices")
        // Prices load only after Refresh prices, and the wait needs a positive RUGZ price.
        ui.waitFor("the priced RUGZ row") { m.pnlRows.any { it.mint == rugz && it.price > 0 } }
        // The held amount is shown after the symbol and two spaces.
        assertTrue(ui.has("RUGZ  " + m.pnlRows.single { it.mint == rugz }.held))
        // The in-app buy is the 5-decimal PUPS bag's basis; the RUGZ bought elsewhere has none.
        assertEquals("From your buys", m.pnlRows.single { it.mint == pups }.label)
        assertTrue(ui.has("Unrealized"))
        ui.click("Set the real cost")
        ui.waitFor("the manual cost") { ui.has("Manual cost") }
        // Setting the real cost switches the RUGZ basis from none to a manual one.
        assertEquals("Manual cost", m.pnlRows.single { it.mint == rugz }.label)
    }

    @Test
    fun pageGetsThePortfolioAndItsSnapshot() {
        val ui = holder()
        // RUGZ is expected as the first row, with a positive amount and USD value.
        val rows = JSONArray(post(ui, "p1", "portfolio"))
        val row = rows.getJSONObject(0)
        assertEquals(rugz, row.getString("mint"))
        assertTrue(row.getDouble("amount") > 0 && row.getDouble("valueUsd") > 0)
        // The snapshot returns the very same JSON text as the portfolio call.
        assertEquals(rows.toString(), post(ui, "p2", "portfolioSnapshot"))
    }
}
