/*
 * Declares an empty open subclass of j_2 and a trim extension that scans inward from both ends,
 * dropping characters while a_2.a returns true for them.
 */
package kotlin.e

internal open class k_2 : j_2() {}

/**
 * Returns this sequence without the leading and trailing characters accepted by [a_2.a].
 */
public fun CharSequence.trim(): CharSequence {
    var startIndex = 0
    var endIndex = length - 1
    var startFound = false

    while (startIndex <= endIndex) {
        val index = if (!startFound) startIndex else endIndex
        val match = a_2.a(this[index])

        if (!startFound) {
            if (!match)
                startFound = true
            else
                startIndex++
        } else {
            if (!match) break
            endIndex--
        }
    }

    // If every character matches, startIndex passes endIndex and the result is an empty sequence.
    return subSequence(startIndex, endIndex + 1)
}
