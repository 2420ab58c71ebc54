/*
 * A key function that ignores its argument and always returns null.
 */
package de.pellato.writer.ui

object NoItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
