/*
 * Checks under Robolectric that compiled resource ids resolve to their expected values, and that
 * the merged manifest sends each entry intent to exactly one activity.
 */
package net.ixleria.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The linked resources and merged manifest as the app sees them at run time. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun committedIdsResolveInTheResourceApk() {
        assertEquals("Vibe", context.getString(R.string.app_name))
        // getColor returns a packed ARGB Int; the hex literal is a Long, so toInt() keeps its low
        // 32 bits for the comparison.
        assertEquals(0xFF120814.toInt(), context.getColor(R.color.vibe_bg))
        assertNotNull(ResourcesCompat.getFont(context, R.font.space_grotesk_bold))
        val eye = context.getDrawable(R.drawable.ic_gate_eye) as BitmapDrawable
        val eyeOff = context.getDrawable(R.drawable.ic_gate_eye_off) as BitmapDrawable
        // Samples the pixel at 24,24 in both icons, so each bitmap must be at least 25 pixels wide
        // and high, or getPixel throws.
        assertTrue(eye.bitmap.getPixel(24, 24) != eyeOff.bitmap.getPixel(24, 24))
    }

    @Test
    fun launcherSharedTextAndDeepLinksReachMainActivity() {
        val pm = context.packageManager
        // setPackage limits each query to this app, so handlers in other installed apps never
        // count.
        val intents = listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName),
            Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(context.packageName),
            Intent(Intent.ACTION_VIEW, Uri.parse("ixleria://app/install")).setPackage(context.packageName),
            Intent(Intent.ACTION_VIEW, Uri.parse("solana:9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM?amount=1")).setPackage(context.packageName),
        )
        for (intent in intents) {
            val found = pm.queryIntentActivities(intent, 0).map { it.activityInfo.name }
            // Comparing whole lists means a second activity accepting the same intent fails the
            // test; the intent's toString becomes the failure message.
            assertEquals(intent.toString(), listOf("net.ixleria.app.MainActivity"), found)
        }
    }
}
