package net.ixleria.app.ui

import net.ixleria.app.wallet.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data screens, opened the way the app leads to them and filled from the stand-in (stubs/data/market.json). */
@RunWith(RobolectricTestRunner::class)
class FeedScreensTest {
    private val ui = UiProbe()
    private val model = ui.model
    private val vibe = "FjFjqjPNKkJQw3HY4nWFEcJQjehVSu2eKYv6MvPpcoEt"

    /** Every text on screen, once texts containing each of [parts] show. */
    private fun waitFor(vararg parts: String): List<String> {
        ui.waitFor(parts.joinToString()) { ui.texts().let { texts -> parts.all { p -> texts.any { p in it } } } }
        return ui.texts()
    }

    private fun tap(label: String) {
        waitFor(label)
        ui.click(label)
    }

    @Test
    fun aFeedScreenShowsTheStandInsData() {
        model.screen = Screen.Signal
        val texts = waitFor("Vibe Check", "VIBE  Open", "Mcap at call")
        // Vibe Man's open VIBE call on the follow board, his calls in the feed with their notes, the listings with ratings.
        assertTrue(texts.toString(), "VIBE  Open" in texts)
        assertTrue(texts.toString(), "Watch the RUGZ pool depth before adding." in texts)
        assertTrue(texts.toString(), "New listings" in texts && "The community token of the Vibe app." in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("Mcap at call $") })
    }

    @Test
    fun tokenProfileBuysThroughTheSwapPage() {
        model.address = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"
        model.openToken(vibe, Screen.Signal)
        val texts = waitFor("Vibe (VIBE)")
        assertTrue(texts.toString(), "Vibe (VIBE)" in texts && "The community token of the Vibe app." in texts)
        tap("Buy")
        assertEquals(Screen.Swap, model.screen)
        assertTrue("Buy VIBE with SOL" in waitFor("Vibe Check A"))
        // The Jupiter quote and swap come back from the stand-in; the review then waits on the unlock.
        tap("Review the swap")
        ui.waitFor("the review") { model.screen != Screen.Swap }
        assertNull(model.message)
        assertEquals(Screen.Password, model.screen)
    }

    @Test
    fun insightsShowMoodAndOpenAnArticle() {
        model.screen = Screen.Insights
        val texts = waitFor("Vibe Man called VIBE", "Market mood: ")
        assertTrue(texts.toString(), texts.any { it.startsWith("Market mood: ") })
        tap("Vibe Man called VIBE")
        assertEquals(Screen.Article, model.screen)
        assertEquals("Watch the VIBE pool depth before adding." to vibe, model.articleBody to model.articleMint)
    }

    @Test
    fun explorerSearchOpensTheToken() {
        model.screen = Screen.Explorer
        model.explorerQuery = "vib"
        tap("Search")
        assertTrue("VIBE" in waitFor(vibe))
        tap(vibe)
        assertEquals(Screen.Token to vibe, model.screen to model.selectedMint)
    }
}
