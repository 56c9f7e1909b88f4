package com.zenvaren.twog.core

const val OPUS_SAMPLE_RATE = 16_000
/**
 * 320 samples make 20 ms at 16 kHz, which is 640 PCM16 bytes.
 */
const val OPUS_SAMPLES_PER_FRAME = 320
/**
 * Caps encoder output, decoder input and every packet the muxer accepts.
 */
const val MAX_PACKET_BYTES = 1_275
const val PCM_BYTES_PER_FRAME = OPUS_SAMPLES_PER_FRAME * 2

// 48 kHz variant of the 20 ms frame cadence.
const val WINDOWS_OPUS_SAMPLE_RATE = 48_000
/**
 * 960 samples make 20 ms at 48 kHz. The muxer's granule step uses it for every profile.
 */
const val WINDOWS_OPUS_SAMPLES_PER_FRAME = 960
const val WINDOWS_PCM_BYTES_PER_FRAME = WINDOWS_OPUS_SAMPLES_PER_FRAME * 2

// Lower-bitrate 16 kHz profile; the default for the encoder and decoder.
val LOW_BANDWIDTH_OPUS_PROFILE = OpusProfile(
    sampleRate = OPUS_SAMPLE_RATE,
    bitrate = 12_000,
    application = 2048, // OPUS_APPLICATION_VOIP
    complexity = 5,
    constrainedVbr = true
)

// 48 kHz profile at a higher bitrate than the low-bandwidth one.
val STANDARD_2G_OPUS_PROFILE = OpusProfile(
    sampleRate = WINDOWS_OPUS_SAMPLE_RATE,
    bitrate = 16_000,
    application = 2048, // OPUS_APPLICATION_VOIP
    complexity = 5,
    constrainedVbr = true
)

val WINDOWS_OPUS_PROFILE = OpusProfile(
    sampleRate = WINDOWS_OPUS_SAMPLE_RATE,
    bitrate = 32_000,
    application = 2049, // OPUS_APPLICATION_AUDIO
    complexity = 10,
    constrainedVbr = false
)
