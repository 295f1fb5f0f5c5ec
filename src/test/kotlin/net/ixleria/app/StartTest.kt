/*
 * Drives the app's start through the WalletModel that UiProbe exposes and through the rendered
 * semantics tree: first-run routing, phrase creation and backup confirmation, the Lock screen's
 * password check, and the JSON bridge that a loaded page posts to. The helpers build a vault with
 * the model's own calls, type into Lock's field and post bridge messages; type and post end by
 * idling the UI, so assertions see the settled state. A vault created under one UiProbe is found
 * by the next one, so a second probe acts as an app restart.
 */
package net.ixleria.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import net.ixleria.app.ui.UiProbe
import net.ixleria.app.ui.WebNav
import net.ixleria.app.wallet.AlertBook
import net.ixleria.app.wallet.HomeLinks
import net.ixleria.app.wallet.PasswordPurpose
import net.ixleria.app.wallet.Screen
import net.ixleria.core.validateMnemonic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start as MainActivity runs it: boot routing, vault creation, Lock, and the web page bridge. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The site origin: posted messages carry it as origin, and the WebView is expected to load it
     * with ?app=1 appended.
     */
    private val home = "https://appsite.example"

    /** Create → Backup → Confirm → Password(Create) → the site, through the model's own calls. */
    private fun createVault(ui: UiProbe, password: String) {
        val model = ui.model
        model.startCreate(12)
        ui.waitFor("the new phrase") { model.screen == Screen.Backup }
        listOf("paper", "photo", "cloud", "alone").forEach(model::toggleCheck)
        model.acceptBackup()
        // confirmSlots holds indices into the phrase, so mapping them through the split words
        // gives the right answers; slot 3, for example, yields the fourth word.
        val words = model.draftPhrase!!.split(" ")
        assertTrue(model.confirmWords(model.confirmSlots.map { words[it] }))
        assertEquals(Screen.Password, model.screen)
        // The same string is given twice, as the new password and as its repeat.
        model.submitNewPassword(password, password)
        ui.waitFor("the site") { model.screen == Screen.Web && !model.busy }
    }

    /** Types into Lock's one field; its label "Vault password" is a text of its own, outside the field. */
    private fun type(ui: UiProbe, text: String) {
        // single() throws unless exactly one node offers SetText, so a second editable field on
        // Lock fails here; the action is invoked directly rather than through key events.
        ui.nodes().single { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        ui.idle()
    }

    /** Posts [json] the way an injected script does, through the registered `vibeNative` object. */
    private fun post(ui: UiProbe, json: String) {
        val bridge = shadowOf(WebNav.view).getJavascriptInterface("vibeNative")
        // postMessage is found by reflection on the registered object and made accessible, then
        // called with the raw JSON string, as a page script would call it.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        ui.idle()
    }

    @Test
    fun freshInstallShowsTourThenWelcome() {
        val ui = UiProbe()
        // A fresh probe with no stored vault opens on the tour.
        assertEquals(Screen.Tour, ui.model.screen)
        assertTrue(ui.has("Skip"))
        ui.model.finishTour()
        assertEquals(Screen.Welcome, ui.model.screen)
        assertTrue("Create a wallet" in ui.texts())
    }

    @Test
    fun createShowsAPhraseTheCoreAccepts() {
        val ui = UiProbe()
        ui.model.startCreate(12)
        ui.waitFor("the new phrase") { ui.model.screen == Screen.Backup }
        val phrase = ui.model.draftPhrase!!
        // The phrase the model drafted must pass the core's own validateMnemonic.
        assertTrue(validateMnemonic(phrase))
        val shown = ui.texts()
        // Each word is shown numbered from 1, followed by two spaces; the first word w appears as
        // "1.  w".
        phrase.split(" ").forEachIndexed { i, w -> assertTrue(shown.contains("${i + 1}.  $w")) }
    }

    @Test
    fun storedVaultOpensOnLockAndUnlocksOnlyWithItsPassword() {
        createVault(UiProbe(), "correct horse 42")
        val ui = UiProbe()
        val model = ui.model
        assertEquals(Screen.Lock, model.screen)
        // As Settings leaves it after a password change; Lock must still open the session.
        model.passwordPurpose = PasswordPurpose.Change
        type(ui, "wrong horse 42")
        ui.click("Unlock")
        ui.waitFor("the refusal") { !model.busy && model.message != null }
        assertEquals(Screen.Lock, model.screen)
        // The refusal starts with an error code and a count: 14 is the length of the typed "wrong
        // horse 42".
        assertTrue(model.message!!, model.message!!.startsWith("E-DECRYPT · 14 characters"))
        // The same message must also be shown on screen.
        assertTrue(model.message in ui.texts())
        type(ui, "correct horse 42")
        ui.click("Unlock")
        ui.waitFor("the site") { model.screen == Screen.Web }
        // Unlocking clears sessionLocked even though passwordPurpose was left at Change.
        assertEquals(false, model.sessionLocked)
    }

    @Test
    fun webPageBridgeReachesTheModelAndGetsReplies() {
        val ui = UiProbe()
        val model = ui.model
        createVault(ui, "correct horse 42")
        ui.waitFor("the WebView") { WebNav.view != null }
        val web = shadowOf(WebNav.view)
        // The first load is the home origin with ?app=1 appended.
        assertEquals("$home/?app=1", web.lastLoadedUrl)
        // Home is the site's front page, where back arms the exit.
        assertTrue(HomeLinks.homeRoot(model.webStartUrl))

        post(ui, """{"v":1,"id":"c1","method":"connect","params":{},"origin":"$home"}""")
        // connect is held as a pending request under its id until it is approved.
        assertEquals("c1", model.connectRequest)
        model.approveConnect()
        // Approval resolves the page's request by evaluating window.__vibeResolve with the id,
        // true and the wallet address, the strings JSON-quoted.
        assertEquals("window.__vibeResolve(\"c1\", true, \"${model.address}\")", web.lastEvaluatedJavascript)

        post(ui, """{"v":1,"id":"s1","method":"signMessage","params":{"encoding":"utf8","message":"hello","page":"$home/","caller":""},"origin":"$home"}""")
        // signMessage becomes an approval tied to the web request id s1.
        assertEquals("s1", model.approval!!.webRequestId)
        model.signAfterBiometric()
        ui.waitFor("the signature") { web.lastEvaluatedJavascript.startsWith("window.__vibeResolve(\"s1\"") }
        // The arguments of window.__vibeResolve(id, ok, payload), read back as JSON.
        val args = org.json.JSONArray("[" + web.lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")") + "]")
        assertEquals(true, args.getBoolean(1))
        // The payload decodes from base64 to a 64-byte signature.
        assertEquals(64, java.util.Base64.getDecoder().decode(args.getString(2)).size)

        val mint = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"
        // A watch request for the mint with percent 7; AlertBook is polled until the entry
        // appears, because it is not there right after the post.
        post(ui, """{"v":1,"id":"w1","method":"watch","params":{"mint":"$mint","percent":7,"target":0,"symbol":"USDC"},"origin":"$home"}""")
        val app = model.getApplication<android.app.Application>()
        ui.waitFor("the alert") { runBlocking { AlertBook(app).alerts() }.any { it.mint == mint } }
        // A delta of 0.0 means the stored percent must equal 7.0 exactly.
        assertEquals(7.0, runBlocking { AlertBook(app).alerts() }.single { it.mint == mint }.percent!!, 0.0)
    }
}
