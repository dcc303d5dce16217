/*
 * The single test has no assertions; it fails only if the launch, the walk over views or the
 * drawing throws. Output goes to standard output in three parts: a URL line, indented text lines
 * and the screenshot path.
 */
package com.garvevex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvevex.app.util.EXTRA_URL
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README: `mvn -B -q test -Pstart`): does the Android host's part. Robolectric builds
 * GarvevexApp and launches MainActivity with the launcher intent, or with the `url` extra when
 * -Dapp.url is given; then this prints the URL the WebView was told to load and the screen's text,
 * and writes target/screenshot.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.garvevex.app", MainActivity::class.java.name)
        System.getProperty("app.url")?.let { intent.putExtra(EXTRA_URL, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Settings load on DataStore's own thread: give it real time, and the UI its frames.
            repeat(150) {
                // 150 rounds of a 20 ms sleep and 20 ms of main-looper time give about 3 s of
                // each. The sleep lets other threads finish, and the idle runs what they posted
                // along with the UI frames.
                Thread.sleep(20)
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // This is the first WebView found in a depth-first walk; if there is none, a
                // placeholder is printed instead.
                val webView = views(root).filterIsInstance<WebView>().firstOrNull()
                println("WebView URL: ${webView?.let { shadowOf(it).lastLoadedUrl } ?: "(no WebView on this screen)"}")
                println("Screen text:")
                // Compose hosts implement ViewRootForTest, which exposes their semantics tree for
                // printing.
                views(root).filterIsInstance<ViewRootForTest>()
                    .forEach { printNode(it.semanticsOwner.rootSemanticsNode) }

                // The qualifiers give a 411×891 dp screen at xhdpi, twice mdpi density, so the
                // bitmap is about 822×1782 px.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/screenshot.png")
                // PNG is lossless, so the quality value 100 is ignored.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
    }

    /**
     * Builds a pre-order list of a view and all its descendants by recursing over child indices.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun printNode(node: SemanticsNode) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        // Nodes with neither text nor a description print nothing, but their children are still
        // visited. Descriptions appear in brackets.
        listOfNotNull(text, description?.let { "[$it]" }).forEach { println("  $it") }
        node.children.forEach { printNode(it) }
    }
}
