/*
 * Launches MainActivity under Robolectric with native graphics on a 411×891 dp xxhdpi screen and
 * waits for Compose to go idle. start() lists every text value found in the unmerged semantics
 * tree. saveScreen then composites all shown windows into a single bitmap and writes it as a PNG.
 */
package tw.galrolin.navigator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.inspector.WindowInspector
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not part of the test run: launches MainActivity under Robolectric,
 * prints the texts on the screen and saves a picture of it to target/screenshots/main-activity.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    /**
     * An empty rule gives Compose test access without setting any content, since the activity
     * launched by ActivityScenario composes its own UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("== 座標導航助手: the texts on the screen")
            // The unmerged tree also reports the texts of child nodes that would otherwise merge
            // into a parent; a node holding several text values prints each on its own line.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
            println("== picture of the screen: ${saveScreen("main-activity").absolutePath}")
        }
    }

    // Compose's captureToImage() waits for a frame that never comes under Robolectric, so every
    // shown window is drawn instead.
    private fun saveScreen(name: String): File {
        // Only windows that are shown and have a width count; the first of them is the base, and
        // its size sets the picture size. first() throws if no window qualifies.
        val roots: List<View> = WindowInspector.getGlobalWindowViews().filter { it.isShown && it.width > 0 }
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEachIndexed { i, view ->
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            // Each window after the base first darkens everything drawn so far with translucent
            // black. A window reporting 0,0 is centred on the base: a 300 px wide window on the
            // 1233 px base goes to x 466.
            if (i > 0) {
                canvas.drawColor(Color.argb(0x66, 0, 0, 0))
                if (location[0] == 0 && location[1] == 0) {
                    location[0] = (base.width - view.width) / 2
                    location[1] = (base.height - view.height) / 2
                }
            }
            // save and restore limit the translation to this window, so the next window starts
            // from the origin.
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screenshots/$name.png")
        // mkdirs creates target/screenshots relative to the working directory. The quality of 100
        // has no effect on lossless PNG output.
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
