/*
 * Exercises WalletModel as obtained through ViewModelProvider and AndroidViewModelFactory, with
 * Robolectric supplying the Application. One test checks that the backup checklist must be fully
 * ticked before acceptBackup moves on to Confirm. The other checks that a failed reclaim lookup
 * ends on the Reclaim screen with a retry note.
 */
package net.ixleria.app.wallet

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The joined WalletModel, obtained the way MainActivity obtains it. */
@RunWith(RobolectricTestRunner::class)
class WalletModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new test instance per test method, so each test gets its own ViewModelStore
     * and a fresh model.
     */
    private val model = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[WalletModel::class.java]

    @Test
    fun backupChecklistGatesConfirm() {
        model.screen = Screen.Backup
        // Toggling "cloud" twice unticks it again, so three of the four stay checked.
        listOf("paper", "photo", "cloud", "cloud", "alone").forEach(model::toggleCheck)
        // With one of the four items unticked, this call stays on Backup and sets the checklist
        // message.
        model.acceptBackup()
        assertEquals(Screen.Backup, model.screen)
        assertEquals("Confirm every item on the backup checklist.", model.message)
        // Ticking the last item makes all four checked, so the next acceptBackup reaches Confirm
        // and clears the message.
        model.toggleCheck("cloud")
        model.acceptBackup()
        assertEquals(Screen.Confirm, model.screen)
        assertNull(model.message)
    }

    @Test
    fun reclaimLookupFailureOffersRetry() {
        // Nothing listens on port 1 of this host, so the lookup fails without reaching the network.
        model.settings.setCustomRpc(model.cluster, "https://127.0.0.1:1")
        model.address = "9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM"
        model.openReclaimFromPage()
        // The note changes asynchronously. The loop sleeps, then idles the main looper so posted
        // updates apply, and gives up after 20 seconds instead of hanging.
        val until = System.currentTimeMillis() + 20_000
        while (model.reclaimNote == "Looking for empty accounts\u2026" && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(Screen.Reclaim, model.screen)
        // After the failure the model stays on Reclaim and swaps the progress note for the retry
        // text.
        assertEquals("Couldn't check empty accounts. Retry.", model.reclaimNote)
    }
}
