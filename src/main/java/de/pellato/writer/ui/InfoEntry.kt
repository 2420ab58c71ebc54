/*
 * A label and value pair, optionally clickable with a named action.
 */
package de.pellato.writer.ui

internal data class InfoEntry(
    val label: String,
    val value: String,
    val onClick: (() -> Unit)? = null,
    val actionLabel: String? = null,
)
