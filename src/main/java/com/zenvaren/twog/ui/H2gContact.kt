/*
 * Pairs a display name with a user code for one contact.
 */
package com.zenvaren.twog.ui

data class H2gContact(
    val name: String,
    val userCode: String,
)
