/*
 * Drives the app through three screens, home, the channel's dialog and the player, once in a phone
 * and once in a TV configuration. At each step it saves every visible window as a PNG and prints
 * the texts of every Compose root. run waits for the second-server cache before the first snapshot
 * and for a known text before each later one.
 */
package com.pridedor.nodisktv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The start, not a test of the default run: `mvn -B -ntp test -Dtest=AppStart`. Runs the app as
 * Android would, with the stand-in server up, as a phone and as a TV; each screen it reaches is
 * written to target/screens/ and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Depth first: a node's own texts, then each child's in order; nodes without text add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun screen(name: String) {
        compose.waitForIdle()
        // The window manager's private list of root views, read by reflection, holds one view per
        // window, so dialogs in their own window are captured too.
        val windows: List<View> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")
        windows.filter { it.isShown && it.width > 0 }.forEachIndexed { i, window ->
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            // The first window keeps the plain name and later ones get a suffix, e.g.
            // tv-2-community.png and tv-2-community-1.png.
            val file = File("target/screens/$name${if (i == 0) "" else "-$i"}.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $file")
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(texts(it).joinToString("\n")) }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun run(device: String, channel: String) {
        launchFromSplash()
        // The TV run opens SSC Sport 1, a second-server channel, so the cache must be filled
        // before its row can be clicked.
        idleUntil { DxssSecondServerCatalog.readCached(app).isNotEmpty() }
        screen("$device-1-home")
        compose.onAllNodesWithText(channel)[0].performClick()
        waitFor("متابعة المشاهدة")
        screen("$device-2-community")
        compose.onAllNodesWithText("متابعة المشاهدة")[0].performClick()
        waitFor("المصدر التالي")
        Thread.sleep(1500)
        screen("$device-3-player")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phone() = run("phone", "beIN Sports 2 HD")

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tv() {
        // Set before launch so the app starts in its TV home.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        run("tv", "SSC Sport 1")
    }
}
