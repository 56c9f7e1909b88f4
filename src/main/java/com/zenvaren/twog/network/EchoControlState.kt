/*
 * Records which echo controls applied. For example, aecEnabled and agcDisabled both true give the
 * label "aec+agc-off", and UNAVAILABLE gives "no-aec".
 */
package com.zenvaren.twog.network

data class EchoControlState(val aecEnabled: Boolean, val agcDisabled: Boolean) {
    val label: String get() = "${if (aecEnabled) "aec" else "no-aec"}${if (agcDisabled) "+agc-off" else ""}"

    companion object { val UNAVAILABLE = EchoControlState(false, false) }
}
