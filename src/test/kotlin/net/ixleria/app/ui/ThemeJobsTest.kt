package net.ixleria.app.ui

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        ui.type("ember", "")
        ui.click("tide")
        assertEquals("tide" to pack.bannerPath, ui.model.look.id to ui.model.look.bannerPath)
        assertEquals(VibeLooks.tide.accent, ui.model.look.accent)
    }

    @Test
    fun siteThemeIsAdoptedAndReadBack() {
        val ui = UiProbe()
        ui.newWallet()
        ui.waitFor("the page") { WebNav.view != null }
        val bridge = shadowOf(WebNav.view).getJavascriptInterface("vibeNative")
        fun call(id: String, method: String, params: String): String {
            bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
                .invoke(bridge, """{"v":1,"id":"$id","method":"$method","params":$params,"origin":"https://home-site.example"}""")
            ui.waitFor("the reply to $id") { shadowOf(WebNav.view).lastEvaluatedJavascript.orEmpty().startsWith("window.__vibeResolve(\"$id\"") }
            return JSONArray("[" + shadowOf(WebNav.view).lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")") + "]").getString(2)
        }
        call("t1", "setTheme", """{"id":"custom:site","colors":{"bg":"#101820","accent":"#ff7a3d"},""" +
            """"packImages":{"hero":"https://art.example/ember/hero.png"},"currency":"eur","hideBalances":true}""")
        ui.waitFor("the site's theme") { ui.model.look.id == "custom:site" }
        val back = JSONObject(call("t2", "getTheme", "{}"))
        assertEquals("custom:site" to "eur", back.getString("id") to back.getString("currency"))
        assertTrue(back.getBoolean("hero") && back.getBoolean("hideBalances"))
        assertEquals("#ff7a3d", back.getJSONObject("colors").getString("accent").lowercase())
    }
}
