/*
 * Runs the example app as a Robolectric test. A subclass of the application starts the local
 * backends and publishes their addresses as system properties before the normal setup runs. The
 * test then starts the activity, lets queued main-thread work run for about five seconds, prints
 * the texts on screen and renders the window into a PNG.
 */
package at.privatra.sdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import at.privatra.sdk.bluetooth.stub.VendingBackend
import at.privatra.sdk.token.stub.AndroidKeyStoreStandIn
import at.privatra.sdk.token.stub.TokenBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the example host app under Robolectric (the Android host here): `mvn -B test -Pexample`.
 * The backends are the stand-ins of stubs/ on 127.0.0.1; the launcher prints the visible texts of
 * the screen the SDK shows and saves it as target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleLauncher.ThisMachine::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleLauncher {

    /** The example app on this machine: the stand-ins start first and their addresses become its settings. */
    class ThisMachine : ExampleApplication() {
        override fun onCreate() {
            applicationInfo.nonLocalizedLabel = "Privatra Example" // the label a host's manifest gives its app
            // Installed before super.onCreate, so the token SDK already finds it during its init.
            AndroidKeyStoreStandIn.install()
            System.setProperty("example.tokenDomain", TokenBackend.start().domain())
            System.setProperty("example.vendingUrl", VendingBackend().baseUrl())
            // Called last, because ExampleApplication.onCreate reads both properties.
            super.onCreate()
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // 50 rounds of running the main looper's queued work, each followed by a 100 ms sleep,
        // give about 5 s for background tasks and backend answers to post their results.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        println("Visible texts:")
        visibleTexts(root).forEach { println("  $it") }
        // The bitmap takes the decor view's laid-out size, so the PNG shows the whole window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/example.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as ${png.absolutePath}")
    }

    /**
     * Walks the tree depth-first in child order. A hidden view drops its whole subtree, and blank
     * texts are skipped: a shown layout with one labelled TextView and one empty TextView yields a
     * single entry.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
