/*
 * Carries a message and optional cause for failures reported by the identity vault.
 */
package com.zenvaren.twog.account

class IdentityVaultException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
