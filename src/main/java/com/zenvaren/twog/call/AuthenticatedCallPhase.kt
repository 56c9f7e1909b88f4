/*
 * Lists the phases of authenticated calling, from stopped through ringing and media to ended or
 * failed.
 */
package com.zenvaren.twog.call

enum class AuthenticatedCallPhase {
    STOPPED,
    CONNECTING,
    AVAILABLE,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    ESTABLISHING_MEDIA,
    ACTIVE,
    ENDED,
    FAILED,
}
