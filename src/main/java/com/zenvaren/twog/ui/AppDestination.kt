package com.zenvaren.twog.ui

/**
 * Top-level private, so these destinations are visible only within this file.
 */
private enum class AppDestination {
    MAIN,
    ADDRESS_BOOK,
    CONFIGURATION,
}
