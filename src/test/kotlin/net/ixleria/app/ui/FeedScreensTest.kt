package net.ixleria.app.ui

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel
import net.ixleria.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data screens, opened the way the app leads to them and filled from the stand-in (stubs/data/market.json). */
@RunWith(RobolectricTestRunner::class)
class FeedScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val model = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[WalletModel::class.java]
    private val vibe = "FjFjqjPNKkJQw3HY4nWFEcJQjehVSu2eKYv6MvPpcoEt"
    private val root: ViewRootForTest by lazy {
        StandIn.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { VibeTheme { VibeAppPaddingContent(model, PaddingValues()) } }
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
    }

    private fun nodes(n: SemanticsNode = root.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun texts(under: SemanticsNode = nodes().first()) = nodes(under).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Runs the main looper until [done] or 20 s have passed. */
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until && !done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
    }

    /** Every text on screen, once texts containing each of [parts] show. */
    private fun waitFor(vararg parts: String): List<String> {
        settle { texts().let { texts -> parts.all { p -> texts.any { p in it } } } }
        return texts()
    }

    /** Taps the clickable holding the text [label] that comes last in tree order, so the innermost one. */
    private fun tap(label: String) {
        waitFor(label)
        nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && label in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lets loads still running land before Robolectric resets the main looper: a resumption dropped by the reset
     * leaves Compose's AndroidUiDispatcher waiting for it, which stalls every later composition in this JVM.
     */
    @After
    fun drain() {
        val end = System.currentTimeMillis() + 1000
        settle { System.currentTimeMillis() > end }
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
        settle { model.screen != Screen.Swap }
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
