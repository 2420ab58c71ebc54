/*
 * Pairs a display label with a language tag that may be null.
 */
package de.pellato.writer.ui

internal data class LanguageChoice(val tag: String?, val label: String)
