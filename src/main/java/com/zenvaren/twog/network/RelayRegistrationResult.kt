package com.zenvaren.twog.network

/** The identity epoch the relay acknowledged with REGISTERED. */
data class RelayRegistrationResult(val identityEpoch: Int)
