/*
 * Checks AppSettings' auto-lock values and ThemeZip's text parsing, with settings built on a
 * Robolectric application context.
 */
package net.ixleria.app.wallet

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletSettingsTest {
    private val settings = AppSettings(ApplicationProvider.getApplicationContext())

    @Test
    fun neverAutoLockNeverLocks() {
        settings.setLockAfterMinutes(-1)
        assertEquals(-1, settings.lockAfterMinutes)
        // -1 is stored as given. With it, locksOnBackground returns false even when its other two
        // arguments are 86_400_000 ms, a day, apart.
        assertFalse(AutoLock.locksOnBackground(settings.autoLockMs, 0L, 86_400_000L))
        settings.setLockAfterMinutes(15)
        // 15 minutes × 60_000 ms = 900_000 ms.
        assertEquals(900_000L, settings.autoLockMs)
    }

    @Test
    fun themeZipKeepsItsBackgroundAndName() {
        // A leading byte-order mark is skipped and the tab in the name becomes a space. The
        // background and panels colours land under the keys bg and surface.
        val (name, colors) = ThemeZip.parseTxt("\uFEFFname: Night\tOwl\nbackground: #101820\npanels: #202830\n")
        assertEquals("Night Owl", name)
        assertEquals("#101820", colors.getString("bg"))
        assertEquals("#202830", colors.getString("surface"))
    }
}
