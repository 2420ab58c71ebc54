package de.pellato.writer.markdown

/** A rule placed at [offset]; [revealed] tells whether its raw text is shown. */
data class Rule(val offset: Int, val revealed: Boolean)
