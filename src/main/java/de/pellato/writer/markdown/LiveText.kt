/*
 * Holds the hidden parts, the styled spans and the rules, where rules default to an empty list.
 */
package de.pellato.writer.markdown

data class LiveText(
    val hide: List<Hidden>,
    val styles: List<Styled>,
    val rules: List<Rule> = emptyList(),
)
