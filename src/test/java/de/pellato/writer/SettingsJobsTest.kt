/*
 * Checks that choices on the settings screen reach Settings at once, that the start and pin tags
 * shape the first list, that the support sheet opens and closes, and that a passing message goes
 * by itself.
 */
package de.pellato.writer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Jobs 23–26: settings, pin and start tag, support, messages. */
class SettingsJobsTest : AppTestBase() {
    @Test fun settingsApplyAtOnceAndAreKept() {
        start()
        click("Open menu", "Settings", "Literata", "Large", "Dark")
        assertEquals(listOf(ProseFont.LITERATA, ProseSize.LARGE, ThemeMode.DARK), settings.run { listOf(proseFont, proseSize, themeMode) })
        tab("About")
        await("Pocket Prose keeps your notes as plain Markdown files")
        click("Back")
        await("Garden")
    }

    /**
     * With travel as start tag only its notes are listed, so Garden is absent; the same tag as pin
     * tag marks them Pinned.
     */
    @Test fun theLibraryOpensOnTheStartTagWithPinnedNotesMarked() {
        settings.startTag = "travel"
        settings.pinTag = "travel"
        start()
        await("Trip to the coast")
        assertFalse(shown("Garden"))
        await("Pinned")
    }

    @Test fun supportOpensAndCloses() {
        start()
        click("Open menu", "Support")
        await("Like Pocket Prose?")
        click("Close")
        await("Like Pocket Prose?", gone = true)
    }

    /**
     * Declining the tag move shows a message that must vanish without any input; the wait of ten
     * seconds leaves room for it to time out.
     */
    @Test fun aMessageShowsOnceAndGoes() {
        start()
        click("Not now")
        await("You can move them later from the menu")
        compose.waitUntil(10_000) { !shown("You can move them later from the menu") }
    }
}
