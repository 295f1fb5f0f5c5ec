/*
 * Checks work that reaches the user outside the open screen: price alerts set through the page
 * bridge and synced to a signed remote record, the background call sync with its notification and
 * widget snapshot, push messages, and the update offer. post and reply drive the vibeNative bridge
 * through UiProbe. notices grants the notification permission and reads the posted notifications,
 * and tap delivers a notification's intent as MainActivity would receive it. AlertBook is read in
 * blocking calls.
 */
package net.ixleria.app.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.messaging.RemoteMessage
import java.util.Base64
import kotlinx.coroutines.runBlocking
import net.ixleria.app.wallet.AlertBook
import net.ixleria.app.wallet.AlertSync
import net.ixleria.app.wallet.Base58
import net.ixleria.app.wallet.Screen
import net.ixleria.app.wallet.SignalSync
import net.ixleria.app.wallet.VibePush
import net.ixleria.app.wallet.airdropSignature
import net.ixleria.app.wallet.genesisHash
import net.ixleria.app.wallet.signAlertMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Watch alerts, the background sync and the widget snapshot it writes, push, and the update offer. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    /**
     * The mint used as the alert's coin in the alert tests.
     */
    private val usdc = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"

    /**
     * Returns the payload, which is the third argument of window.__vibeResolve, as a string.
     */
    private fun post(ui: UiProbe, id: String, method: String, params: String = "{}"): String =
        ui.reply(id, ui.post(id, method, params)).getString(2)

    /** Taps a notification: its intent reaches the running MainActivity as a new intent. */
    private fun tap(ui: UiProbe, note: Notification) {
        // onNewIntent is protected on Activity, so reflection calls it with the intent that the
        // PendingIntent wraps.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(ui.activity, shadowOf(note.contentIntent).savedIntent)
        ui.idle()
    }

    private fun notices(ui: UiProbe): List<Notification> {
        // Grants POST_NOTIFICATIONS so the app can post; each test makes its first call before
        // anything is notified.
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return shadowOf(ui.activity.getSystemService(NotificationManager::class.java)!!).allNotifications
    }

    private fun alerts(ui: UiProbe) = runBlocking { AlertBook(ui.activity).alerts() }

    @Test
    fun pageAlertListsInSettingsStopsAndKeepsQuietHours() {
        val ui = UiProbe()
        ui.newWallet()
        // An "above" target of 1.2 is what the alert list later shows as "target 1.2".
        post(ui, "a1", "alert", """{"mint":"$usdc","above":1.2}""")
        ui.waitFor("the exit target") { alerts(ui).any { it.target == 1.2 } }
        ui.model.openVaultSettings()
        ui.waitFor("the alert row") { ui.has("target 1.2") }
        // Stop removes the alert from the book, not just from the list.
        ui.click("Stop")
        ui.waitFor("the empty list") { ui.has("No alerts yet.") }
        assertTrue(alerts(ui).isEmpty())
        ui.click("Quiet 10pm to 7am")
        val book = AlertBook(ui.activity)
        // Quiet hours are stored as minutes after midnight: 22*60 = 1320 for 10pm and 7*60 = 420
        // for 7am.
        ui.waitFor("quiet hours") { runBlocking { book.quietStart() to book.quietEnd() } == (22 * 60 to 7 * 60) }
    }

    @Test
    fun alertSyncSwitchUploadsAlertsAnotherDeviceReads() {
        val ui = UiProbe()
        ui.newWallet()
        post(ui, "s1", "alert", """{"mint":"$usdc","above":1.2}""")
        val m = ui.model
        // alertUpdated is the local edit time, and it must be set before the sync compares the
        // local set with the remote record.
        ui.waitFor("the edit time") { m.settings.alertUpdated > 0 }
        // Turning the Settings switch on syncs: the empty record is read, and the newer local set is pushed.
        m.openVaultSettings()
        // The switch is the first clickable node at or after the label.
        ui.nodes().dropWhile { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Sync alerts across devices" } != true }
            .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        // Another device reads the record with a signed read of its own, once a second (the service allows 20 a minute).
        ui.waitFor("the synced record") {
            // Sleeping a second per try keeps the reads within the stated rate.
            Thread.sleep(1000)
            // Unix seconds, the form the signed read message takes.
            val ts = System.currentTimeMillis() / 1000
            // The read message is Base64-encoded, then signed through the session with the
            // cluster's genesis hash, and the signature is Base58-encoded for the pull.
            val b64 = Base64.getEncoder().encodeToString(AlertSync.readMessage(m.address, ts).toByteArray())
            val sig = Base58.encode(m.signatureOf(runBlocking { m.signAlertMessage(m.session!!, b64, m.genesisHash()) }))
            AlertSync.pull(m.address, ts, sig).remote?.alerts.orEmpty().any { it.mint == usdc && it.above == 1.2 }
        }
    }

    @Test
    fun backgroundSyncNotifiesNewCallsAndWritesTheWidgetSnapshot() {
        val ui = UiProbe()
        ui.newWallet()
        ui.model.airdropSignature()
        notices(ui)
        // DataStore outlives a test in this JVM: no quiet hours left by another test may hold the notice.
        runBlocking { AlertBook(ui.activity).setQuiet(-1, -1) }
        // Runs the background sync directly on the test thread instead of through a scheduled
        // worker.
        runBlocking { SignalSync.refresh(ui.activity.applicationContext, true) }
        val call = notices(ui).first { it.extras.getString(Notification.EXTRA_TITLE).orEmpty().startsWith("New VibeMan call: $") }
        val snap = runBlocking { AlertBook(ui.activity).widget() }
        // The airdropped 1 SOL is written with four decimals.
        assertEquals("1.0000 SOL", snap.balance)
        assertTrue(snap.mood, snap.mood.matches(Regex("Mood \\w+ · \\d+")))
        assertTrue(snap.signal, snap.signal.endsWith(" · tap opens the swap"))
        tap(ui, call)
        // Tapping the call must open the swap page with a to= parameter.
        ui.waitFor("the swap page") { ui.model.screen == Screen.Web && ui.model.webStartUrl.orEmpty().contains("/swap.html?to=") }
    }

    @Test
    fun pushMessageShowsANoticeWhoseTapOpensItsPage() {
        val ui = UiProbe()
        ui.newWallet()
        notices(ui)
        val page = "https://ixleria.example/news.html"
        // Robolectric builds the push service, which is then fed a message as FCM would deliver
        // it; the data keys give the notice's title and the page that its tap opens.
        Robolectric.buildService(VibePush::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").addData("type", "news").addData("title", "Vibe news")
                .addData("body", "Read it").addData("url", page).build(),
        )
        val note = notices(ui).single { it.extras.getString(Notification.EXTRA_TITLE) == "Vibe news" }
        tap(ui, note)
        ui.waitFor("the news page") { ui.model.screen == Screen.Web && ui.model.webStartUrl.orEmpty().startsWith(page) }
    }

    @Test
    fun homeChecksForAnUpdateThatSettingsOffers() {
        val ui = UiProbe()
        ui.newWallet()
        ui.model.screen = Screen.Home
        // Reaching Home starts the update check, which finishes in the background.
        ui.waitFor("the offer") { ui.model.updateOffer != null }
        val offer = ui.model.updateOffer!!
        assertTrue(offer, offer.startsWith("Version ") && offer.contains(" is available."))
        ui.model.openVaultSettings()
        assertTrue(ui.has(offer))
        // Dismissing clears the offer from the model.
        ui.click("Dismiss")
        assertNull(ui.model.updateOffer)
    }
}
