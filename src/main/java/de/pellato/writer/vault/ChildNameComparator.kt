package de.pellato.writer.vault

/** Compares name/payload pairs by their name only. */
class ChildNameComparator<T>(private val comparator: Comparator<String>) :
    Comparator<Pair<String, T>> {
    /**
     * Only the names are compared, so pairs with equal names count as equal whatever their
     * payloads hold.
     */
    override fun compare(left: Pair<String, T>, right: Pair<String, T>): Int =
        comparator.compare(left.first, right.first)
}
