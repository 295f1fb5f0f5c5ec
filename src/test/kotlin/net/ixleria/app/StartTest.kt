package net.ixleria.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.ixleria.app.ui.WebNav
import net.ixleria.app.wallet.AlertBook
import net.ixleria.app.wallet.PasswordPurpose
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel
import net.ixleria.core.validateMnemonic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The app's start as MainActivity runs it: boot routing, vault creation, Lock, and the web page bridge. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val home = "https://home-site.example"

    @Before
    fun standIns() {
        net.ixleria.stubs.AndroidKeyStore.install()
        net.ixleria.stubs.StandIn.start()
        // MainActivity turns off JNA's unpacking (an APK carries the dispatch library), so on this host the core loads first.
        System.clearProperty("jna.nounpack"); validateMnemonic("")
        WebNav.view = null
        // Frames come only as the test clock moves, so the backdrop's endless animation cannot hold the looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The build's manifest carries no androidx.startup provider, so WorkManager (SignalSync at launch) starts here.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        androidx.work.WorkManager.initialize(ApplicationProvider.getApplicationContext(), androidx.work.Configuration.Builder().build())
    }

    private fun launch(): Pair<Activity, WalletModel> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to ViewModelProvider(activity)[WalletModel::class.java]
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!until() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /** The Compose tree of [activity], each clickable merged with its labels. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        repeat(4) { idle() }
        fun root(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts(activity: Activity) = nodes(activity).flatMap { it.texts() }

    private fun tap(activity: Activity, label: String) =
        nodes(activity).first { label in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()

    private fun type(activity: Activity, text: String) =
        nodes(activity).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    /** Create → Backup → Confirm → Password(Create) → the site, through the model's own calls. */
    private fun createVault(model: WalletModel, password: String) {
        model.startCreate(12)
        settle { model.screen == Screen.Backup }
        listOf("paper", "photo", "cloud", "alone").forEach(model::toggleCheck)
        model.acceptBackup()
        val words = model.draftPhrase!!.split(" ")
        assertTrue(model.confirmWords(model.confirmSlots.map { words[it] }))
        assertEquals(Screen.Password, model.screen)
        model.submitNewPassword(password, password)
        settle { model.screen == Screen.Web && !model.busy }
    }

    /** Posts [json] the way an injected script does, through the registered `vibeNative` object. */
    private fun post(json: String) {
        val bridge = shadowOf(WebNav.view).getJavascriptInterface("vibeNative")
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        idle()
    }

    @Test
    fun freshInstallShowsTourThenWelcome() {
        val (activity, model) = launch()
        assertEquals(Screen.Tour, model.screen)
        assertTrue(texts(activity).any { it.contains("Skip") })
        model.finishTour()
        assertEquals(Screen.Welcome, model.screen)
        assertTrue(texts(activity).contains("Create a wallet"))
    }

    @Test
    fun createShowsAPhraseTheCoreAccepts() {
        val (activity, model) = launch()
        model.startCreate(12)
        settle { model.screen == Screen.Backup }
        val phrase = model.draftPhrase!!
        assertTrue(validateMnemonic(phrase))
        val shown = texts(activity)
        phrase.split(" ").forEachIndexed { i, w -> assertTrue(shown.contains("${i + 1}.  $w")) }
    }

    @Test
    fun storedVaultOpensOnLockAndUnlocksOnlyWithItsPassword() {
        createVault(launch().second, "correct horse 42")
        val (activity, model) = launch()
        assertEquals(Screen.Lock, model.screen)
        // As Settings leaves it after a password change; Lock must still open the session.
        model.passwordPurpose = PasswordPurpose.Change
        type(activity, "wrong horse 42")
        tap(activity, "Unlock")
        settle { !model.busy && model.message != null }
        assertEquals(Screen.Lock, model.screen)
        assertTrue(model.message!!, model.message!!.startsWith("E-DECRYPT · 14 characters"))
        assertTrue(texts(activity).contains(model.message))
        type(activity, "correct horse 42")
        tap(activity, "Unlock")
        settle { model.screen == Screen.Web }
        assertEquals(false, model.sessionLocked)
    }

    @Test
    fun webPageBridgeReachesTheModelAndGetsReplies() {
        val (_, model) = launch()
        createVault(model, "correct horse 42")
        settle { WebNav.view != null }
        val web = shadowOf(WebNav.view)
        assertEquals("$home/?app=1", web.lastLoadedUrl)

        post("""{"v":1,"id":"c1","method":"connect","params":{},"origin":"$home"}""")
        assertEquals("c1", model.connectRequest)
        model.approveConnect()
        assertEquals("window.__vibeResolve(\"c1\", true, \"${model.address}\")", web.lastEvaluatedJavascript)

        post("""{"v":1,"id":"s1","method":"signMessage","params":{"encoding":"utf8","message":"hello","page":"$home/","caller":""},"origin":"$home"}""")
        assertEquals("s1", model.approval!!.webRequestId)
        model.signAfterBiometric()
        settle { web.lastEvaluatedJavascript.startsWith("window.__vibeResolve(\"s1\"") }
        // The arguments of window.__vibeResolve(id, ok, payload), read back as JSON.
        val args = org.json.JSONArray("[" + web.lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")") + "]")
        assertEquals(true, args.getBoolean(1))
        assertEquals(64, java.util.Base64.getDecoder().decode(args.getString(2)).size)

        val mint = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
        post("""{"v":1,"id":"w1","method":"watch","params":{"mint":"$mint","percent":7,"target":0,"symbol":"USDC"},"origin":"$home"}""")
        val app = model.getApplication<android.app.Application>()
        settle { runBlocking { AlertBook(app).alerts() }.any { it.mint == mint } }
        assertEquals(7.0, runBlocking { AlertBook(app).alerts() }.single { it.mint == mint }.percent!!, 0.0)
    }
}
