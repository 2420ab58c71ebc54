/*
 * Declares eight fixed mark kinds, each one an enum constant.
 */
package de.pellato.writer.markdown

enum class Mark { BOLD, ITALIC, BOLD_ITALIC, CODE, HEADING, RULE, QUOTE, SCRATCH }
