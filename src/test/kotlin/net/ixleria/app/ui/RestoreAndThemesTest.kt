package net.ixleria.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import net.ixleria.app.wallet.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The restore flow from the avatar menu; theme zips and gallery thumbnails on the Themes screen. */
@RunWith(RobolectricTestRunner::class)
class RestoreAndThemesTest {
    @Test
    fun restoreFromTheAvatarMenuRebuildsTheWallet() {
        val ui = UiProbe()
        ui.newWallet()
        // The address of the wallet just created, kept to prove that the restore replaces it
        // rather than reopening it.
        val old = ui.model.address
        ui.model.screen = Screen.Home
        // The avatar menu opens by clicking the active account's name.
        ui.click(ui.model.accounts.first { it.active }.name)
        ui.click("Restore from recovery phrase")
        ui.click("Next")
        // "act" begins "action", so typing on in Word 1 keeps focus there until the word is whole.
        fun field(label: String) = ui.nodes().let { all -> all.drop(all.indexOfFirst { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }).first { SemanticsActions.SetText in it.config } }
        // After "act" the focus must stay on Word 1, so Word 2 is unfocused; after "action" Word 2
        // must have focus, which is why the expected value is typed == "action".
        for (typed in listOf("act", "action")) {
            field("Word 1").config[SemanticsActions.SetText].action!!(AnnotatedString(typed))
            assertEquals(typed == "action", field("Word 2").config.getOrElse(SemanticsProperties.Focused) { false })
        }
        // Eleven "abandon" then "about" is the well-known valid 12-word test phrase; pasting it
        // fills every word field at once.
        ui.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("phrase", "abandon ".repeat(11) + "about"))
        ui.click("Paste")
        ui.waitFor("the checksum") { ui.has("Checksum matches.") }
        ui.click("Next")
        ui.click("Next")
        // The preview address is derived on a background thread, so the test polls until it is
        // filled.
        ui.waitFor("the preview") { ui.model.restoreAddress.isNotBlank() }
        val restored = ui.model.restoreAddress
        ui.click("This is my wallet")
        ui.type("At least 8 characters", "restored-pass-1")
        // The strength hint on screen must equal what passwordStrength returns for the same text.
        assertTrue(ui.has(passwordStrength("restored-pass-1")))
        ui.type("Type it again", "restored-pass-1")
        ui.click("Restore wallet")
        ui.waitFor("the restore") { ui.has("Wallet restored") }
        ui.click("Continue")
        // Continue must close the menu, land on the site page and make the restored address the
        // active one.
        assertFalse(ui.model.menuOpen)
        assertEquals(Screen.Web, ui.model.screen)
        assertEquals(restored, ui.model.address)
        assertNotEquals(old, restored)
    }

    @Test
    fun themesImportAZipAndCacheGalleryThumbnails() {
        val ui = UiProbe()
        ui.model.openVaultSettings()
        ui.click("Themes and fx")
        assertEquals(Screen.Themes, ui.model.screen)
        val thumbs = File(ui.activity.filesDir, "theme-gallery/thumbs")
        // Thumbnails are written to files/theme-gallery/thumbs asynchronously, so any file there
        // shows that the cache works.
        ui.waitFor("a gallery thumbnail") { thumbs.list().orEmpty().isNotEmpty() }

        ui.click("Import a theme (.zip)")
        // The import button starts a picker for a result, and the shadow returns that request so a
        // result can be delivered back to it.
        val pick = shadowOf(ui.activity).nextStartedActivityForResult
        // The zip is found as a sibling path of the file named by the jdk.net.hosts.file system
        // property.
        val zip = File(System.getProperty("jdk.net.hosts.file")).resolveSibling("data/themes/aurora.zip")
        shadowOf(ui.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        ui.waitFor("the imported theme") { ui.model.themeNote == "aurora is on, here and on the site." }
        // The look id of an imported zip is its file name prefixed with pack:zip-.
        assertEquals("pack:zip-aurora", ui.model.look.id)
    }
}
