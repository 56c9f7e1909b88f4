/*
 * Pairs each account flow with the lowercase apiSegment string it carries.
 */
package com.zenvaren.twog.account

enum class AccountMode(val apiSegment: String) {
    REGISTER("register"),
    RECOVER("recover"),
}
