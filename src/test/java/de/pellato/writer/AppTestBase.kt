package de.pellato.writer

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import de.pellato.writer.stubs.FolderDocumentsProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user starts it, over a copy of the sample notes (stubs/notes) that the stand-in
 * document provider serves from a temporary folder named "Notes", listed by title (the default
 * screen shows three of its four notes).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val temp = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    protected val context: Application get() = RuntimeEnvironment.getApplication()
    protected val settings get() = Settings(context)
    protected lateinit var folder: File
    protected lateinit var tree: Uri
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun copySamples() {
        folder = temp.newFolder("Notes")
        File("stubs/notes").copyRecursively(folder)
        tree = FolderDocumentsProvider.register(folder)
        settings.sortBy = SortBy.TITLE
        settings.sortOrder = SortOrder.ASCENDING
    }

    @After fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
    }

    protected fun launch(action: String? = null): Intent = Intent(context, MainActivity::class.java).setAction(action)

    /** Starts the app, with the folder already chosen unless [chosen] is false, and waits for its name. */
    protected fun start(intent: Intent = launch(), chosen: Boolean = true) {
        if (chosen) settings.folder = tree
        scenario = ActivityScenario.launch(intent)
        if (chosen) await("Notes")
    }

    protected fun file(name: String) = File(folder, name)
    /** The file's text; "" while a save has it renamed away. */
    protected fun text(name: String) = runCatching { file(name).readText() }.getOrDefault("")

    protected fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()

    protected fun await(text: String, gone: Boolean = false) = waitFor { shown(text, substring = true) != gone }

    /** Vault work runs off the main thread: its results are waited for. */
    protected fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000, condition)

    /** Clicks each label in turn: the topmost node on screen that carries it (a closed drawer's are off screen). */
    protected fun click(vararg labels: String) = labels.forEach { label ->
        val nodes = compose.onAllNodes((hasText(label) or hasContentDescription(label)) and hasClickAction())
        waitFor { nodes.fetchSemanticsNodes().any { it.positionInWindow.x >= 0 } }
        val node = nodes[nodes.fetchSemanticsNodes().indexOfLast { it.positionInWindow.x >= 0 }]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    protected fun longClick(label: String) {
        await(label)
        compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().apply { runCatching { performScrollTo() } }
            .performTouchInput { longClick() }
        compose.waitForIdle()
    }

    protected fun tab(name: String) =
        compose.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Types into the topmost text field, replacing what it holds. */
    protected fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)

    /** Answers the picker the app started last with [uri]. */
    protected fun answer(uri: Uri) = scenario.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The intent the app started to leave for another app. */
    protected fun startedIntent(): Intent {
        var started: Intent? = null
        waitFor { scenario.onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
        return started!!
    }
}
