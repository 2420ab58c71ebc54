package de.pellato.writer.ui

import de.pellato.writer.R

/** Settings tabs with their title string resources. */
internal enum class SettingsTab(val title: Int) {
    /**
     * The declaration order defines the ordinal of each tab.
     */
    EDITOR(R.string.settings_tab_editor),
    SYSTEM(R.string.settings_tab_system),
    ABOUT(R.string.settings_tab_about),
}
