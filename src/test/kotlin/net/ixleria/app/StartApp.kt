package net.ixleria.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host's part of starting the app (README "Start the app"), not a test: Robolectric stands in for the
 * device. It starts the stand-in server and the device keystore of stubs/, opens MainActivity as a user
 * would (no intent, a deep link in -Dstart.uri, shared text in -Dstart.text, or string extras in
 * -Dstart.extras=key=value,key=value), lets it settle, prints the text on the screen and saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        net.ixleria.stubs.StandIn.start()
        net.ixleria.stubs.AndroidKeyStore.install()
        // The device runs the manifest's androidx.startup provider at process start; Robolectric leaves it to the host.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "net.ixleria.app.androidx-startup")
        // An APK carries JNA's dispatch library; on this host JNA unpacks it, before MainActivity turns unpacking off.
        check(com.sun.jna.Native.POINTER_SIZE > 0)
        // Frames follow the clock below, so endless animations (spinners, the backdrop) leave the looper idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("start.uri")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("start.text")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }

        val root = activity.window.decorView
        println("---- on screen ----")
        composeRoots(root).forEach { printText(it.semanticsOwner.unmergedRootSemanticsNode) }
        // Where the intent went: the model's screen, and the watches that shared text adds.
        val model = androidx.lifecycle.ViewModelProvider(activity)[net.ixleria.app.wallet.WalletModel::class.java]
        val watched = kotlinx.coroutines.runBlocking { net.ixleria.app.wallet.AlertBook(activity).alerts() }.map { it.mint }
        println("---- screen: ${model.screen} ${net.ixleria.app.ui.WebNav.view?.url.orEmpty()}; watched mints: $watched")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/start/screen.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $png")
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printText(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printText(it) }
    }
}
