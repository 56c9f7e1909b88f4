package com.zenvaren.twog.network

import com.zenvaren.twog.core.CallMediaConfig

/**
 * Signalling lines, one ASCII line per datagram.
 *
 * Sent to the relay: `CALL <caller> <callee> <callerKey> <offer>`, `ACCEPT <callId> <calleeKey> <offer>`,
 * `DECLINE <callId>`, `HANGUP <callId>`, `CALL_STATUS <userCode> <callId>`.
 *
 * Received from the relay: `INCOMING_CALL <callId> <caller> <callerKey> <offer>`, `RINGING <callId>`,
 * `ACCEPTED <callId> <sessionCode> <calleeKey> <offer>` (to the caller),
 * `CALL_ACCEPTED <callId> <sessionCode> <offer>` (to the callee), `DECLINED <callId>`,
 * `NO_ANSWER <callId>`, `HANGUP <callId>`, `OFFLINE <userCode>`, `ERROR <reason>`,
 * `CALL_STATE <callId> active|ended`.
 *
 * Call ids and session codes are 16 lowercase hex characters, keys 64, offers [CallMediaConfig.encode].
 */
object RelaySignalCodec {
    private val USER_CODE = Regex("^H2G-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}$")
    private val CALL_ID = Regex("^[0-9a-f]{16}$")
    private val PUBLIC_KEY = Regex("^[0-9a-f]{64}$")
    private val REASON = Regex("^[a-z0-9_]{1,64}$")

    fun encodeCall(
        callerUserCode: String,
        calleeUserCode: String,
        callerEphemeralPublicKeyHex: String,
        offer: CallMediaConfig,
    ): String {
        require(USER_CODE.matches(callerUserCode) && USER_CODE.matches(calleeUserCode)) { "Invalid user code" }
        require(PUBLIC_KEY.matches(callerEphemeralPublicKeyHex)) { "Invalid call key" }
        return "CALL $callerUserCode $calleeUserCode $callerEphemeralPublicKeyHex ${offer.encode()}"
    }

    fun encodeAccept(callId: String, calleeEphemeralPublicKeyHex: String, exactOfferWire: String): String {
        require(CALL_ID.matches(callId) && PUBLIC_KEY.matches(calleeEphemeralPublicKeyHex)) { "Invalid accept" }
        CallMediaConfig.decode(exactOfferWire)
        return "ACCEPT $callId $calleeEphemeralPublicKeyHex $exactOfferWire"
    }

    fun encodeDecline(callId: String): String = "DECLINE ${requireCallId(callId)}"

    fun encodeHangup(callId: String): String = "HANGUP ${requireCallId(callId)}"

    fun encodeCallStatus(userCode: String, callId: String): String {
        require(USER_CODE.matches(userCode)) { "Invalid user code" }
        return "CALL_STATUS $userCode ${requireCallId(callId)}"
    }

    /** Returns null for any line that is not a well-formed signal. */
    fun decode(line: String): RelaySignalEvent? = runCatching {
        val fields = line.split(' ')
        val arguments = fields.drop(1)
        fun callId(index: Int) = arguments[index].takeIf(CALL_ID::matches)!!
        fun key(index: Int) = arguments[index].takeIf(PUBLIC_KEY::matches)!!
        fun offer(index: Int) = arguments[index] to CallMediaConfig.decode(arguments[index])
        when (fields[0] to arguments.size) {
            "INCOMING_CALL" to 4 -> offer(3).let { (wire, config) ->
                RelaySignalEvent.IncomingCall(callId(0), arguments[1].takeIf(USER_CODE::matches)!!, key(2), config, wire)
            }
            "ACCEPTED" to 4 -> offer(3).let { (wire, config) ->
                RelaySignalEvent.Accepted(callId(0), callId(1), key(2), config, wire)
            }
            "CALL_ACCEPTED" to 3 -> offer(2).let { (wire, config) ->
                RelaySignalEvent.CallAccepted(callId(0), callId(1), config, wire)
            }
            "RINGING" to 1 -> RelaySignalEvent.Ringing(callId(0))
            "DECLINED" to 1 -> RelaySignalEvent.Declined(callId(0))
            "NO_ANSWER" to 1 -> RelaySignalEvent.NoAnswer(callId(0))
            "HANGUP" to 1 -> RelaySignalEvent.Hangup(callId(0))
            "OFFLINE" to 1 -> RelaySignalEvent.Offline(arguments[0].takeIf(USER_CODE::matches)!!)
            "ERROR" to 1 -> RelaySignalEvent.Error(arguments[0].takeIf(REASON::matches)!!)
            "CALL_STATE" to 2 -> RelaySignalEvent.CallStatus(
                callId(0),
                when (arguments[1]) {
                    "active" -> true
                    "ended" -> false
                    else -> return null
                },
            )
            else -> null
        }
    }.getOrNull()

    private fun requireCallId(callId: String): String {
        require(CALL_ID.matches(callId)) { "Invalid call id" }
        return callId
    }
}
