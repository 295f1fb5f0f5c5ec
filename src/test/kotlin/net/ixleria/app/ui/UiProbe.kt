package net.ixleria.app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.sun.jna.Native
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import net.ixleria.app.MainActivity
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.WalletModel
import net.ixleria.stubs.AndroidKeyStore
import net.ixleria.stubs.StandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView
import org.json.JSONArray

/** The app as MainActivity starts it, with the stand-in servers and keystore, read and driven through the Compose semantics tree. */
class UiProbe(intent: Intent? = null) {
    init {
        AndroidKeyStore.install()
        StandIn.start()
        // MainActivity schedules its workers at start; the test process has no WorkManager until one is made.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        // MainActivity sets jna.nounpack for Android; on this host JNA must load (unpack) before that.
        check(Native.POINTER_SIZE > 0)
        resetStatics()
        // Frames come only as the test clock moves, so an endless animation (a spinner, the backdrop) cannot hold the looper.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val model: WalletModel = ViewModelProvider(activity)[WalletModel::class.java]

    /** Runs the main looper (coroutines, frames) for a little while. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Nothing draws the window here, and Compose lays out on draw; lazy lists only fill when laid out.
        root()?.measureAndLayoutForTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun root() = rootOf(activity.window.decorView)

    /** Idles until [done], for at most 20 s of real time (network work runs on IO threads). */
    fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; message ${model.message}; texts: ${texts()}" }
            Thread.sleep(20); idle()
        }
    }

    /** A wallet made the way onboarding makes it: a new phrase, then the password that creates the vault. */
    fun newWallet(password: String = "vibe-test-pass-1") {
        model.startCreate(12)
        waitFor("the new phrase") { model.screen == Screen.Backup }
        model.submitNewPassword(password, password)
        waitFor("the vault") { model.address.isNotBlank() && !model.busy }
    }

    fun nodes(): List<SemanticsNode> {
        idle()
        val root = root() ?: error("no Compose root")
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun rootOf(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rootOf(g.getChildAt(it)) } }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.EditableText)?.text
            + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filterNotNull()

    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun has(text: String) = texts().any { text in it }

    fun click(label: String) {
        // The last match is the one drawn on top (sheets and menus come after the page).
        val node = nodes().lastOrNull { n -> n.words().any { it == label } && SemanticsActions.OnClick in n.config }
            ?: error("nothing clickable reads \"$label\"; texts: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, value: String) {
        val node = nodes().lastOrNull { n -> label in n.words() && SemanticsActions.SetText in n.config }
            ?: error("no field \"$label\"; texts: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Posts a message to the page bridge `vibeNative` as the injected script does; returns the page that was asked. */
    fun post(id: String, method: String, params: String = "{}", origin: String = "https://appsite.example"): ShadowWebView {
        waitFor("the page") { WebNav.view != null }
        val view = shadowOf(WebNav.view)
        val bridge = view.getJavascriptInterface("vibeNative")
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"v":1,"id":"$id","method":"$method","params":$params,"origin":"$origin"}""")
        idle()
        return view
    }

    /** The arguments of window.__vibeResolve(id, ok, payload) once [view] gets the answer to [id]. */
    fun reply(id: String, view: ShadowWebView = shadowOf(WebNav.view)): JSONArray {
        waitFor("the reply to $id") { view.lastEvaluatedJavascript.orEmpty().startsWith("window.__vibeResolve(\"$id\"") }
        return JSONArray("[" + view.lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")") + "]")
    }

    private companion object {
        /**
         * Statics that outlive a test in its Robolectric sandbox: the view-model factory keeps the first Application it
         * saw, and Compose's main dispatcher stays marked as scheduled when a frame was pending as a test ended, so it
         * never runs again (nothing recomposes); WebNav keeps the WebView of a page an earlier test left open.
         */
        fun resetStatics() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
            }
            WebNav.view = null
        }
    }
}
