/*
 * Exposes a NoteDocument's toggleTag as a function value that takes a tag.
 */
package de.pellato.writer.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleTagReference(document: NoteDocument) :
    FunctionReferenceImpl(1, document, NoteDocument::class.java, "toggleTag", "toggleTag(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    /**
     * The receiver is the document passed at construction.
     */
    override fun invoke(tag: String) = (receiver as NoteDocument).toggleTag(tag)
}
