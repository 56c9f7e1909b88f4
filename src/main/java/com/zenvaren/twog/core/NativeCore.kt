/*
 * Declares the JNI entry points into one native library, which is loaded when the object is first
 * used. Encoders and decoders follow a create, use and destroy pattern over a Long handle, and the
 * wrappers treat 0 as a failed create and destroy each handle once.
 */
package com.zenvaren.twog.core

object NativeCore {
    /**
     * Loading in init means a missing library throws UnsatisfiedLinkError on first access to any
     * member, not at app start.
     */
    init {
        System.loadLibrary("holographic2g_core")
    }

    external fun nativeDeriveX25519CallKey(
        privateKey: ByteArray,
        peerPublicKey: ByteArray,
        callerPublicKey: ByteArray,
        calleePublicKey: ByteArray,
    ): ByteArray
    external fun nativeX25519PublicKey(privateKey: ByteArray): ByteArray
    external fun nativeRelayRegistrationProof(
        privateKey: ByteArray,
        userCode: String,
        identityEpoch: Int,
        clientNonce: ByteArray,
        serverNonce: ByteArray?,
        challengeId: ByteArray?,
        relayEphemeralPublicKey: ByteArray?,
    ): ByteArray
    external fun nativeCreateOpusEncoder(
        sampleRate: Int,
        bitrate: Int,
        application: Int,
        complexity: Int,
        constrainedVbr: Boolean,
    ): Long
    external fun nativeOpusEncode(handle: Long, pcm16le: ByteArray): ByteArray
    external fun nativeDestroyOpusEncoder(handle: Long)
    external fun nativeCreateOpusDecoder(sampleRate: Int): Long
    external fun nativeOpusDecode(handle: Long, packet: ByteArray): ByteArray
    external fun nativeDestroyOpusDecoder(handle: Long)
    external fun nativeCreateHvdfEncoder(): Long
    external fun nativeHvdfEncode(
        handle: Long,
        width: Int,
        height: Int,
        y: ByteArray,
        cr: ByteArray,
        cb: ByteArray,
        profile: Int,
        audio: ByteArray?,
        audioType: Int,
        intraMseThreshold: Double,
        unchangedMseThreshold: Double,
        resetReference: Boolean,
        keyframeRelative: Boolean,
    ): ByteArray
    external fun nativeDestroyHvdfEncoder(handle: Long)
    external fun nativeCreateHvdfDecoder(): Long
    external fun nativeHvdfDecode(
        handle: Long,
        encoded: ByteArray,
        resetReference: Boolean,
        keyframeRelative: Boolean,
    ): ByteArray
    external fun nativeDestroyHvdfDecoder(handle: Long)
    external fun nativeDesktopE1Wrap(
        sharedSecret: String,
        sessionId: ByteArray,
        counter: Long,
        plaintext: ByteArray,
    ): ByteArray
    external fun nativeDesktopE1Unwrap(
        sharedSecret: String,
        wrapped: ByteArray,
    ): ByteArray
    external fun nativeRunSelfTests(): String
    external fun nativeVersion(): String
}
