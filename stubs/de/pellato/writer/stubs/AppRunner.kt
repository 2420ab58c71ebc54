// The host's part of starting the app: not a test (verify skips it), but run through Surefire so
// that Robolectric stands in for the phone. See the README for the command and its properties.
package de.pellato.writer.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.pellato.writer.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts MainActivity over a copy of the folder `app.folder` (default stubs/notes), launched with
 * the optional `app.action`, `app.text` and `app.subject`; answers the folder picker with that
 * folder, clicks the texts listed in `app.click` (comma separated) in turn, and prints the texts on
 * screen. `app.screenshot` names a PNG file for a picture of the last screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val source = File(System.getProperty("app.folder") ?: "stubs/notes")
        // A copy, so that a run leaves the sample folder as it was.
        val folder = Files.createTempDirectory("app").toFile().resolve(source.name)
        source.copyRecursively(folder)
        val tree = FolderDocumentsProvider.register(folder)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("app.action")?.let { intent.action = it }
        System.getProperty("app.text")?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        System.getProperty("app.subject")?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            if (compose.onAllNodes(hasText("Choose folder")).fetchSemanticsNodes().isNotEmpty()) {
                click("Choose folder")
                scenario.onActivity {
                    val shadow = shadowOf(it)
                    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
                }
                settle()
            }
            System.getProperty("app.click")?.split(',')?.filter { it.isNotBlank() }?.forEach { click(it.trim()) }
            for (root in compose.onAllNodes(isRoot()).fetchSemanticsNodes()) print(root, 0)
            System.getProperty("app.screenshot")?.let { path ->
                val image = compose.onAllNodes(isRoot()).onLast().captureToImage().asAndroidBitmap()
                File(path).outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $path")
            }
        }
    }

    private fun click(label: String) {
        compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()
        settle()
    }

    /** Lets the vault's reads and writes, which run off the main thread, come back. */
    private fun settle() = repeat(10) {
        compose.waitForIdle()
        Thread.sleep(100)
    }

    private fun print(node: SemanticsNode, depth: Int) {
        // A closed drawer stays composed, off the left edge.
        if (node.positionInWindow.x < 0) return
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }
            ?: config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        val said = texts + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        if (said.isNotEmpty()) println("  ".repeat(depth) + said.joinToString(" "))
        node.children.forEach { print(it, if (said.isEmpty()) depth else depth + 1) }
    }
}
