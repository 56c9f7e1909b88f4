/*
 * Sorts contacts by name, comparing lowercased copies so letter case is ignored.
 */
package com.zenvaren.twog.ui

class ContactByNameComparator : Comparator<H2gContact> {
    override fun compare(
        first: H2gContact,
        second: H2gContact,
    ): Int = compareValues(first.name.lowercase(), second.name.lowercase())
}
