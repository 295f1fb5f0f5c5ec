package net.ixleria.app.ui

import android.content.Intent
import android.net.Uri
import net.ixleria.app.wallet.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayFlowTest {
    private val to = "9W959DqEETiGZocYWCQPaJ6sBmUzgfxXfqGeTEdp3aQP"

    @Test
    fun payLinkOpensPayAndReviewPresentsTheSend() {
        val ui = UiProbe(Intent(Intent.ACTION_VIEW, Uri.parse("solana:$to?amount=0.25&message=Lunch")))
        assertEquals(Screen.Pay, ui.model.screen)
        assertTrue(ui.has(to))
        ui.type("Amount", "0.3")
        ui.click("Review")
        // The send sheet opens over Pay, its fields taken from the link and the edit.
        assertTrue(ui.model.sendOpen)
        println("TEXTS " + ui.texts())
        assertTrue(ui.texts().containsAll(listOf("Send", to, "0.3")))
    }
}
