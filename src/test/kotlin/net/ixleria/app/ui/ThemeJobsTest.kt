/*
 * Tests two ways a look is chosen. In the first, a gallery pack is installed by search and the
 * wallet then switches to a built-in colour, which keeps the pack's banner art. In the second, the
 * site sets a theme through the page bridge and reads it back with getTheme. Both compare the
 * resulting WalletModel.look with what was asked for.
 */
package net.ixleria.app.ui

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Theme packs from the gallery and the built-in colours; the site's theme sync through the page bridge. */
@RunWith(RobolectricTestRunner::class)
class ThemeJobsTest {
    @Test
    fun galleryPackInstallsAndABuiltInColourKeepsItsArt() {
        val ui = UiProbe()
        ui.model.openVaultSettings()
        ui.click("Themes and fx")
        ui.type("Search themes", "ember")
        ui.waitFor("the Ember pack") { ui.has("Ember") }
        ui.click("Ember")
        ui.waitFor("the installed pack") { ui.model.themeNote == "Ember is on, here and on the site." }
        val pack = ui.model.look
        assertEquals("pack:ember", pack.id)
        assertTrue(File(pack.bannerPath).isFile)
        // Clears the search field, now found by the text it holds, so the built-in colours are
        // back in the list.
        ui.type("ember", "")
        ui.click("tide")
        // The built-in colour changes the id and the accent but must keep the banner file the pack
        // installed.
        assertEquals("tide" to pack.bannerPath, ui.model.look.id to ui.model.look.bannerPath)
        assertEquals(VibeLooks.tide.accent, ui.model.look.accent)
    }

    @Test
    fun siteThemeIsAdoptedAndReadBack() {
        val ui = UiProbe()
        ui.newWallet()
        // Posts a bridge call and returns the payload, the third argument of window.__vibeResolve.
        fun call(id: String, method: String, params: String): String = ui.reply(id, ui.post(id, method, params)).getString(2)
        call("t1", "setTheme", """{"id":"custom:site","colors":{"bg":"#101820","accent":"#ff7a3d"},""" +
            """"packImages":{"hero":"https://art.example/ember/hero.png"},"currency":"eur","hideBalances":true}""")
        ui.waitFor("the site's theme") { ui.model.look.id == "custom:site" }
        val back = JSONObject(call("t2", "getTheme", "{}"))
        assertEquals("custom:site" to "eur", back.getString("id") to back.getString("currency"))
        // hero reads back as a boolean, true here because packImages named a hero image.
        assertTrue(back.getBoolean("hero") && back.getBoolean("hideBalances"))
        // Lowercased so the colour matches whatever case it is written back in.
        assertEquals("#ff7a3d", back.getJSONObject("colors").getString("accent").lowercase())
    }
}
