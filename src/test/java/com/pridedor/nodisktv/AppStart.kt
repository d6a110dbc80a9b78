package com.pridedor.nodisktv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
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
import org.robolectric.annotation.GraphicsMode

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

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun screen(name: String) {
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().forEachIndexed { i, root ->
            val file = File("target/screens/$name${if (i == 0) "" else "-$i"}.png").apply { parentFile.mkdirs() }
            file.outputStream().use { roots[i].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $file\n" + texts(root).joinToString("\n"))
        }
    }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun run(device: String, channel: String) {
        launchFromSplash()
        waitFor("SSC Sport 1")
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
    fun phone() = run("phone", "Spacetoon")

    @Test
    fun tv() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        run("tv", "SSC Sport 1")
    }
}
