/*
 * Checks pay links, the scanner's paste box, Receive with a requested amount, and the Request
 * screen under Robolectric. Tests start either from a solana: view intent or from a fresh UiProbe,
 * type into labelled fields, tap by label, and assert on model flags and on-screen texts. The
 * Receive test draws the window in native graphics mode and reads the QR back from the pixels with
 * readQr, comparing it with PayLinks.solanaUri for the same fields.
 */
package net.ixleria.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import net.ixleria.app.wallet.PayLinks
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SolanaRpc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Pay links, the scanner, Receive and Request as the app reaches them. */
@RunWith(RobolectricTestRunner::class)
class PayScreensTest {
    private val to = "9W959DqEETiGZocYWCQPaJ6sBmUzgfxXfqGeTEdp3aQP"
    private val usdc = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

    @Test
    fun payLinkOpensPayAndReviewPresentsTheSend() {
        // Launching with the link opens Pay with the recipient, amount and message from its query.
        val ui = UiProbe(Intent(Intent.ACTION_VIEW, Uri.parse("solana:$to?amount=0.25&message=Lunch")))
        assertEquals(Screen.Pay, ui.model.screen)
        assertTrue(ui.texts().containsAll(listOf(to, "0.25", "Lunch")))
        // The edited amount, 0.3, replaces the link's 0.25 on the send sheet.
        ui.type("Amount", "0.3")
        ui.click("Review")
        // The send sheet opens over Pay, its fields taken from the link and the edit.
        assertTrue(ui.model.sendOpen)
        assertTrue(ui.texts().containsAll(listOf("Send", "RECIPIENT", to, "0.3")))
    }

    @Test
    fun scanPasteFillsTheSendSheet() {
        val ui = UiProbe()
        ui.model.presentSend()
        ui.click("Scan QR")
        assertEquals(Screen.Scan, ui.model.screen)
        // The message ends in a bare %, which is not a valid escape, yet the recipient and amount
        // still fill.
        ui.type("Or paste an address or pay link", "solana:$to?amount=0.5&message=Half%")
        ui.click("Use")
        assertTrue(ui.model.sendOpen)
        assertTrue(ui.texts().containsAll(listOf("RECIPIENT", to, "0.5")))
        // A token pay link fills the sheet with that held token.
        ui.model.tokens = listOf(SolanaRpc.TokenRow(to, usdc, "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA", 5_000_000, 6, "5", "USDC"))
        ui.model.presentSend()
        ui.click("Scan QR")
        ui.type("Or paste an address or pay link", "solana:$to?amount=2&spl-token=$usdc")
        ui.click("Use")
        assertTrue(ui.has("AMOUNT IN USDC"))
    }

    /**
     * Native graphics mode makes view.draw produce real pixels for readQr to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiveDrawsThePayUriAsQrAndSharesTheAddress() {
        val ui = UiProbe()
        ui.model.address = to
        ui.model.screen = Screen.Home
        ui.click("Receive")
        ui.click("Request an amount")
        ui.type("Requested amount", "1.5")
        // The expected QR content is the pay URI for this address, 1.5 SOL and no message.
        val uri = PayLinks.solanaUri(to, "1.5", "SOL", "")
        val view = ui.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        assertEquals(uri, readQr(shot))

        ui.click("Share")
        val chooser = shadowOf(ui.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is the address and an https link built with no amount, so the requested
        // 1.5 is not part of it.
        assertEquals("$to\n" + PayLinks.httpsLink(to, null, null, null), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun requestOpensFromSettingsWithItsAmountPanel() {
        val ui = UiProbe()
        ui.model.address = to
        ui.model.openVaultSettings()
        // Request is reached through this settings entry, not from Receive.
        ui.click("Under the Sea, LP, orders, and pool launcher")
        assertEquals(Screen.Request, ui.model.screen)
        assertTrue(ui.texts().containsAll(listOf("Requested amount", "Hide request amount")))
    }
}
