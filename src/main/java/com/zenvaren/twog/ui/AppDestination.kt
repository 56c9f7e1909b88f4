package com.zenvaren.twog.ui

/**
 * The destinations the launcher activity shows.
 */
internal enum class AppDestination {
    MAIN,
    ADDRESS_BOOK,
    CONFIGURATION,
}
