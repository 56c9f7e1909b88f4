/*
 * JNI core of the app: X25519 key agreement, call keys and relay registration proofs, Opus
 * encoding and decoding, the HVDF frame codec and Desktop E1 envelopes.
 *
 * Every native method belongs to the Kotlin object com.zenvaren.twog.core.NativeCore. On failure a
 * method throws IllegalArgumentException (bad input) or IllegalStateException (bad state or a
 * library failure) and returns NULL or 0.
 */
#include <jni.h>
#include <opus.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <zlib.h>

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ARGUMENT_ERROR "java/lang/IllegalArgumentException"
#define STATE_ERROR "java/lang/IllegalStateException"

#define KEY_BYTES 32

#define CALL_KEY_LABEL "h2g-call-key-v1"
#define RELAY_PROOF_LABEL "h2g-relay-registration-v1"
#define E1_KEY_LABEL "h2g-desktop-e1-v1"

/* ---- errors ---------------------------------------------------------------------------------- */

/* A failure names the Java exception class to throw; exception is NULL on success. */
typedef struct {
    const char *exception;
    const char *message;
} failure;

static const failure SUCCESS = { NULL, NULL };

static failure fail(const char *exception, const char *message)
{
    failure result = { exception, message };
    return result;
}

static void throw_new(JNIEnv *env, const char *exception, const char *message)
{
    jclass cls = (*env)->FindClass(env, exception);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* Throws the failure, if any; returns 1 when it threw. */
static int thrown(JNIEnv *env, failure result)
{
    if (result.exception == NULL) {
        return 0;
    }
    throw_new(env, result.exception, result.message);
    return 1;
}

/* ---- byte helpers ---------------------------------------------------------------------------- */

static void put_u16(uint8_t *p, uint32_t value)
{
    p[0] = (uint8_t)(value >> 8);
    p[1] = (uint8_t)value;
}

static void put_u32(uint8_t *p, uint32_t value)
{
    p[0] = (uint8_t)(value >> 24);
    p[1] = (uint8_t)(value >> 16);
    p[2] = (uint8_t)(value >> 8);
    p[3] = (uint8_t)value;
}

static void put_u64(uint8_t *p, uint64_t value)
{
    put_u32(p, (uint32_t)(value >> 32));
    put_u32(p + 4, (uint32_t)value);
}

static uint32_t get_u16(const uint8_t *p)
{
    return ((uint32_t)p[0] << 8) | p[1];
}

static uint32_t get_u32(const uint8_t *p)
{
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

static uint64_t get_u64(const uint8_t *p)
{
    return ((uint64_t)get_u32(p) << 32) | get_u32(p + 4);
}

/* ---- hashing and X25519 ---------------------------------------------------------------------- */

/* SHA-256 over the concatenation of count parts. */
static int sha256_parts(uint8_t out[32], int count, const uint8_t *const *parts, const size_t *lengths)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sha256(), NULL) == 1;
    for (int i = 0; ok && i < count; i++) {
        ok = EVP_DigestUpdate(ctx, parts[i], lengths[i]) == 1;
    }
    ok = ok && EVP_DigestFinal_ex(ctx, out, NULL) == 1;
    EVP_MD_CTX_free(ctx);
    return ok;
}

static failure x25519_public(const uint8_t private_key[KEY_BYTES], uint8_t public_key[KEY_BYTES])
{
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, private_key, KEY_BYTES);
    size_t length = KEY_BYTES;
    int ok = key != NULL && EVP_PKEY_get_raw_public_key(key, public_key, &length) == 1
        && length == KEY_BYTES;
    EVP_PKEY_free(key);
    return ok ? SUCCESS : fail(STATE_ERROR, "X25519 public key derivation failed");
}

/* X25519(private_key, peer_public_key); an all-zero result is refused. */
static failure x25519_shared(const uint8_t private_key[KEY_BYTES], const uint8_t peer_public_key[KEY_BYTES],
    uint8_t shared[KEY_BYTES])
{
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, private_key, KEY_BYTES);
    EVP_PKEY *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer_public_key, KEY_BYTES);
    EVP_PKEY_CTX *ctx = key != NULL ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t length = KEY_BYTES;
    int ok = ctx != NULL && peer != NULL
        && EVP_PKEY_derive_init(ctx) == 1
        && EVP_PKEY_derive_set_peer(ctx, peer) == 1
        && EVP_PKEY_derive(ctx, shared, &length) == 1
        && length == KEY_BYTES;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(key);
    if (!ok) {
        OPENSSL_cleanse(shared, KEY_BYTES);
        return fail(ARGUMENT_ERROR, "X25519 key agreement failed");
    }
    uint8_t any = 0;
    for (int i = 0; i < KEY_BYTES; i++) {
        any |= shared[i];
    }
    return any != 0 ? SUCCESS : fail(ARGUMENT_ERROR, "X25519 shared secret is all zero");
}

/*
 * Call key = SHA-256("h2g-call-key-v1" || X25519(private_key, peer_public_key) || caller public key
 * || callee public key). Both peers pass the caller's key first, so they get the same key.
 */
static failure derive_call_key(const uint8_t private_key[KEY_BYTES], const uint8_t peer_public_key[KEY_BYTES],
    const uint8_t caller_public_key[KEY_BYTES], const uint8_t callee_public_key[KEY_BYTES],
    uint8_t call_key[KEY_BYTES])
{
    uint8_t shared[KEY_BYTES];
    failure result = x25519_shared(private_key, peer_public_key, shared);
    if (result.exception != NULL) {
        return result;
    }
    const uint8_t *parts[] = { (const uint8_t *)CALL_KEY_LABEL, shared, caller_public_key, callee_public_key };
    const size_t lengths[] = { strlen(CALL_KEY_LABEL), KEY_BYTES, KEY_BYTES, KEY_BYTES };
    int ok = sha256_parts(call_key, 4, parts, lengths);
    OPENSSL_cleanse(shared, sizeof shared);
    return ok ? SUCCESS : fail(STATE_ERROR, "SHA-256 failed");
}

/*
 * Relay registration proof. A relay recomputes it from the client's identity public key and its own
 * ephemeral private key (X25519 is symmetric); all integers are unsigned big-endian:
 *
 *   shared  = X25519(identity private key, relay ephemeral public key)          (32 bytes)
 *   key     = SHA-256("h2g-relay-registration-v1" || shared)                    (ASCII label, no NUL)
 *   message = u32(len(userCode)) || userCode as UTF-8
 *          || u32(identityEpoch)                                                (4 bytes, two's complement)
 *          || u32(len(clientNonce)) || clientNonce
 *          || u32(len(serverNonce)) || serverNonce
 *          || u32(len(challengeId)) || challengeId
 *          || u32(32) || relayEphemeralPublicKey
 *   proof   = HMAC-SHA256(key, message)                                          (32 bytes)
 */
static failure relay_proof(const uint8_t private_key[KEY_BYTES], const uint8_t *user_code, size_t user_code_length,
    int32_t identity_epoch, const uint8_t *client_nonce, size_t client_nonce_length,
    const uint8_t *server_nonce, size_t server_nonce_length, const uint8_t *challenge_id,
    size_t challenge_id_length, const uint8_t relay_public_key[KEY_BYTES], uint8_t proof[KEY_BYTES])
{
    uint8_t shared[KEY_BYTES];
    uint8_t key[KEY_BYTES];
    failure result = x25519_shared(private_key, relay_public_key, shared);
    if (result.exception != NULL) {
        return result;
    }
    const uint8_t *key_parts[] = { (const uint8_t *)RELAY_PROOF_LABEL, shared };
    const size_t key_lengths[] = { strlen(RELAY_PROOF_LABEL), KEY_BYTES };
    int ok = sha256_parts(key, 2, key_parts, key_lengths);
    OPENSSL_cleanse(shared, sizeof shared);

    const uint8_t *fields[] = { user_code, client_nonce, server_nonce, challenge_id, relay_public_key };
    const size_t field_lengths[] = {
        user_code_length, client_nonce_length, server_nonce_length, challenge_id_length, KEY_BYTES
    };
    size_t message_length = 4;
    for (int i = 0; i < 5; i++) {
        message_length += 4 + field_lengths[i];
    }
    uint8_t *message = malloc(message_length);
    if (message == NULL) {
        OPENSSL_cleanse(key, sizeof key);
        return fail(STATE_ERROR, "Out of memory");
    }
    size_t at = 0;
    for (int i = 0; i < 5; i++) {
        put_u32(message + at, (uint32_t)field_lengths[i]);
        memcpy(message + at + 4, fields[i], field_lengths[i]);
        at += 4 + field_lengths[i];
        if (i == 0) {
            put_u32(message + at, (uint32_t)identity_epoch);
            at += 4;
        }
    }
    unsigned int proof_length = 0;
    ok = ok && HMAC(EVP_sha256(), key, KEY_BYTES, message, message_length, proof, &proof_length) != NULL
        && proof_length == KEY_BYTES;
    free(message);
    OPENSSL_cleanse(key, sizeof key);
    return ok ? SUCCESS : fail(STATE_ERROR, "HMAC-SHA256 failed");
}

/* ---- Opus ------------------------------------------------------------------------------------ */

#define OPUS_MAX_PACKET 1275

typedef struct {
    OpusEncoder *encoder;
    int sample_rate;
} opus_encoder_state;

typedef struct {
    OpusDecoder *decoder;
    int sample_rate;
} opus_decoder_state;

/* One 20 ms mono frame. */
static int frame_samples(int sample_rate)
{
    return sample_rate / 50;
}

static failure opus_encoder_open(int sample_rate, int bitrate, int application, int complexity,
    int constrained_vbr, opus_encoder_state **out)
{
    int error = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(sample_rate, 1, application, &error);
    if (encoder == NULL || error != OPUS_OK) {
        return fail(ARGUMENT_ERROR, "Opus encoder creation failed");
    }
    if (opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate)) != OPUS_OK
        || opus_encoder_ctl(encoder, OPUS_SET_COMPLEXITY(complexity)) != OPUS_OK
        || opus_encoder_ctl(encoder, OPUS_SET_VBR_CONSTRAINT(constrained_vbr ? 1 : 0)) != OPUS_OK) {
        opus_encoder_destroy(encoder);
        return fail(ARGUMENT_ERROR, "Invalid Opus encoder setting");
    }
    opus_encoder_state *state = malloc(sizeof *state);
    if (state == NULL) {
        opus_encoder_destroy(encoder);
        return fail(STATE_ERROR, "Out of memory");
    }
    state->encoder = encoder;
    state->sample_rate = sample_rate;
    *out = state;
    return SUCCESS;
}

static void opus_encoder_close(opus_encoder_state *state)
{
    if (state != NULL) {
        opus_encoder_destroy(state->encoder);
        free(state);
    }
}

/* Encodes one frame of little-endian PCM16 into packet (OPUS_MAX_PACKET bytes). */
static failure opus_encode_frame(opus_encoder_state *state, const uint8_t *pcm16le, size_t length,
    uint8_t *packet, int *packet_length)
{
    int samples = frame_samples(state->sample_rate);
    if (length != (size_t)samples * 2) {
        return fail(ARGUMENT_ERROR, "Opus input must be one 20 ms mono PCM16LE frame");
    }
    opus_int16 *pcm = malloc((size_t)samples * sizeof *pcm);
    if (pcm == NULL) {
        return fail(STATE_ERROR, "Out of memory");
    }
    for (int i = 0; i < samples; i++) {
        pcm[i] = (opus_int16)(uint16_t)(pcm16le[2 * i] | (pcm16le[2 * i + 1] << 8));
    }
    int result = opus_encode(state->encoder, pcm, samples, packet, OPUS_MAX_PACKET);
    free(pcm);
    if (result <= 0) {
        return fail(STATE_ERROR, "Opus encoding failed");
    }
    *packet_length = result;
    return SUCCESS;
}

static failure opus_decoder_open(int sample_rate, opus_decoder_state **out)
{
    int error = OPUS_OK;
    OpusDecoder *decoder = opus_decoder_create(sample_rate, 1, &error);
    if (decoder == NULL || error != OPUS_OK) {
        return fail(ARGUMENT_ERROR, "Opus decoder creation failed");
    }
    opus_decoder_state *state = malloc(sizeof *state);
    if (state == NULL) {
        opus_decoder_destroy(decoder);
        return fail(STATE_ERROR, "Out of memory");
    }
    state->decoder = decoder;
    state->sample_rate = sample_rate;
    *out = state;
    return SUCCESS;
}

static void opus_decoder_close(opus_decoder_state *state)
{
    if (state != NULL) {
        opus_decoder_destroy(state->decoder);
        free(state);
    }
}

/*
 * Decodes one packet into one frame of little-endian PCM16 (frame_samples * 2 bytes); an empty
 * packet conceals one lost frame.
 */
static failure opus_decode_frame(opus_decoder_state *state, const uint8_t *packet, size_t length, uint8_t *pcm16le)
{
    int samples = frame_samples(state->sample_rate);
    if (length > OPUS_MAX_PACKET) {
        return fail(ARGUMENT_ERROR, "Invalid Opus packet length");
    }
    opus_int16 *pcm = malloc((size_t)samples * sizeof *pcm);
    if (pcm == NULL) {
        return fail(STATE_ERROR, "Out of memory");
    }
    int result = opus_decode(state->decoder, length > 0 ? packet : NULL, (opus_int32)length, pcm, samples, 0);
    if (result != samples) {
        free(pcm);
        return fail(ARGUMENT_ERROR, "Opus packet is not one decodable 20 ms frame");
    }
    for (int i = 0; i < samples; i++) {
        uint16_t sample = (uint16_t)pcm[i];
        pcm16le[2 * i] = (uint8_t)sample;
        pcm16le[2 * i + 1] = (uint8_t)(sample >> 8);
    }
    free(pcm);
    return SUCCESS;
}

/* ---- HVDF ------------------------------------------------------------------------------------ */

/*
 * Encoded frame, big-endian:
 *   u32 magic "H2VF" | u8 version 1 | u8 mode (INTRA 0, DELTA 1, SKIP 2) | u8 profile wire id
 *   | u8 audio type | u16 width | u16 height | u32 audio length | u32 payload length
 *   | payload | audio
 * The picture is carried as Y, Cb and Cr planes reduced by the profile's factors (box average) and
 * quantised to levels = sample / step. The payload is the zlib stream of one byte per reduced
 * sample: for INTRA the level minus its left neighbour's (0 at a row start), for DELTA the level
 * minus the reference level, both modulo the number of levels. SKIP has no payload. Encoder and
 * decoder keep the same reference levels, so nothing drifts.
 */
#define HVDF_MAGIC 0x48325646u
#define HVDF_HEADER_BYTES 20
#define HVDF_RESULT_MAGIC 0x48324A44u
#define HVDF_RESULT_HEADER_BYTES 20
#define HVDF_VERSION 1
#define HVDF_INTRA 0
#define HVDF_DELTA 1
#define HVDF_SKIP 2
#define HVDF_MAX_DIMENSION 4096
#define HVDF_MAX_PIXELS 8847360L
#define HVDF_MAX_AUDIO 1048576

typedef struct {
    int luma_factor;
    int chroma_factor;
    int step;
} hvdf_profile;

/* By wire id: EXTRA 0, LOW 1, MEDIUM 2, EXTRA_2G 3. Steps are powers of two. */
static const hvdf_profile HVDF_PROFILES[] = {
    { 4, 8, 32 },
    { 2, 4, 32 },
    { 2, 4, 16 },
    { 8, 16, 32 },
};

#define HVDF_PROFILE_COUNT ((int)(sizeof HVDF_PROFILES / sizeof HVDF_PROFILES[0]))

/* Reduced sizes of the Y, Cb and Cr planes, stored one after another. */
typedef struct {
    int width[3];
    int height[3];
    int factor[3];
    size_t offset[3];
    size_t count;
} hvdf_layout;

typedef struct {
    int has_reference;
    int width;
    int height;
    int profile;
    uint8_t *levels;   /* reference levels, layout.count bytes */
    uint8_t *samples;  /* encoder only: the reference's reduced samples before quantising */
} hvdf_state;

static void hvdf_layout_of(int width, int height, int profile, hvdf_layout *layout)
{
    layout->count = 0;
    for (int plane = 0; plane < 3; plane++) {
        int factor = plane == 0 ? HVDF_PROFILES[profile].luma_factor : HVDF_PROFILES[profile].chroma_factor;
        layout->factor[plane] = factor;
        layout->width[plane] = (width + factor - 1) / factor;
        layout->height[plane] = (height + factor - 1) / factor;
        layout->offset[plane] = layout->count;
        layout->count += (size_t)layout->width[plane] * (size_t)layout->height[plane];
    }
}

static failure hvdf_check_frame(int width, int height, int profile)
{
    if (width < 1 || width > HVDF_MAX_DIMENSION || height < 1 || height > HVDF_MAX_DIMENSION
        || (long)width * height > HVDF_MAX_PIXELS) {
        return fail(ARGUMENT_ERROR, "Invalid HVDF frame dimensions");
    }
    if (profile < 0 || profile >= HVDF_PROFILE_COUNT) {
        return fail(ARGUMENT_ERROR, "Unknown HVDF profile");
    }
    return SUCCESS;
}

/* Box-averages a width x height plane into blocks of factor x factor. */
static void reduce_plane(const uint8_t *source, int width, int height, int factor, uint8_t *reduced)
{
    int reduced_width = (width + factor - 1) / factor;
    int reduced_height = (height + factor - 1) / factor;
    for (int ry = 0; ry < reduced_height; ry++) {
        for (int rx = 0; rx < reduced_width; rx++) {
            unsigned int sum = 0;
            unsigned int count = 0;
            for (int y = ry * factor; y < (ry + 1) * factor && y < height; y++) {
                for (int x = rx * factor; x < (rx + 1) * factor && x < width; x++) {
                    sum += source[(size_t)y * width + x];
                    count++;
                }
            }
            reduced[(size_t)ry * reduced_width + rx] = (uint8_t)((sum + count / 2) / count);
        }
    }
}

/* Expands reduced levels back to a full width x height plane (nearest neighbour). */
static void expand_plane(const uint8_t *levels, int reduced_width, int factor, int step, int width, int height,
    uint8_t *plane)
{
    for (int y = 0; y < height; y++) {
        const uint8_t *row = levels + (size_t)(y / factor) * reduced_width;
        for (int x = 0; x < width; x++) {
            plane[(size_t)y * width + x] = (uint8_t)(row[x / factor] * step + step / 2);
        }
    }
}

static void hvdf_state_clear(hvdf_state *state)
{
    free(state->levels);
    free(state->samples);
    state->levels = NULL;
    state->samples = NULL;
    state->has_reference = 0;
}

static failure hvdf_encode(hvdf_state *state, int width, int height, const uint8_t *y, const uint8_t *cb,
    const uint8_t *cr, int profile, const uint8_t *audio, size_t audio_length, int audio_type,
    double intra_mse_threshold, double unchanged_mse_threshold, int reset_reference, int keyframe_relative,
    uint8_t **out, size_t *out_length)
{
    failure result = hvdf_check_frame(width, height, profile);
    if (result.exception != NULL) {
        return result;
    }
    if (audio_length > HVDF_MAX_AUDIO || audio_type < 0 || audio_type > 0xFF) {
        return fail(ARGUMENT_ERROR, "Invalid HVDF audio");
    }
    hvdf_layout layout;
    hvdf_layout_of(width, height, profile, &layout);
    int step = HVDF_PROFILES[profile].step;
    int mask = 256 / step - 1;

    uint8_t *samples = malloc(layout.count);
    uint8_t *levels = malloc(layout.count);
    uint8_t *symbols = malloc(layout.count);
    uLong bound = compressBound((uLong)layout.count);
    uint8_t *encoded = malloc(HVDF_HEADER_BYTES + bound + audio_length);
    if (samples == NULL || levels == NULL || symbols == NULL || encoded == NULL) {
        free(samples);
        free(levels);
        free(symbols);
        free(encoded);
        return fail(STATE_ERROR, "Out of memory");
    }
    const uint8_t *planes[3] = { y, cb, cr };
    for (int plane = 0; plane < 3; plane++) {
        reduce_plane(planes[plane], width, height, layout.factor[plane], samples + layout.offset[plane]);
    }
    for (size_t i = 0; i < layout.count; i++) {
        levels[i] = (uint8_t)(samples[i] / step);
    }

    int mode = HVDF_INTRA;
    if (!reset_reference && state->has_reference && state->width == width && state->height == height
        && state->profile == profile) {
        double sum = 0;
        for (size_t i = 0; i < layout.count; i++) {
            double difference = (double)samples[i] - state->samples[i];
            sum += difference * difference;
        }
        double mse = sum / (double)layout.count;
        if (intra_mse_threshold >= 0 && mse > intra_mse_threshold) {
            mode = HVDF_INTRA;
        } else if (unchanged_mse_threshold >= 0 && mse < unchanged_mse_threshold) {
            mode = HVDF_SKIP;
        } else {
            mode = HVDF_DELTA;
        }
    }

    uLong payload_length = 0;
    if (mode != HVDF_SKIP) {
        for (int plane = 0; plane < 3; plane++) {
            for (int row = 0; row < layout.height[plane]; row++) {
                size_t start = layout.offset[plane] + (size_t)row * layout.width[plane];
                for (int column = 0; column < layout.width[plane]; column++) {
                    size_t i = start + column;
                    int predicted = mode == HVDF_DELTA ? state->levels[i] : (column > 0 ? levels[i - 1] : 0);
                    symbols[i] = (uint8_t)((levels[i] - predicted) & mask);
                }
            }
        }
        payload_length = bound;
        if (compress2(encoded + HVDF_HEADER_BYTES, &payload_length, symbols, (uLong)layout.count, 9) != Z_OK) {
            free(samples);
            free(levels);
            free(symbols);
            free(encoded);
            return fail(STATE_ERROR, "HVDF compression failed");
        }
    }
    free(symbols);

    put_u32(encoded, HVDF_MAGIC);
    encoded[4] = HVDF_VERSION;
    encoded[5] = (uint8_t)mode;
    encoded[6] = (uint8_t)profile;
    encoded[7] = (uint8_t)audio_type;
    put_u16(encoded + 8, (uint32_t)width);
    put_u16(encoded + 10, (uint32_t)height);
    put_u32(encoded + 12, (uint32_t)audio_length);
    put_u32(encoded + 16, (uint32_t)payload_length);
    if (audio_length > 0) {
        memcpy(encoded + HVDF_HEADER_BYTES + payload_length, audio, audio_length);
    }

    if (mode == HVDF_INTRA || (mode == HVDF_DELTA && !keyframe_relative)) {
        hvdf_state_clear(state);
        state->has_reference = 1;
        state->width = width;
        state->height = height;
        state->profile = profile;
        state->levels = levels;
        state->samples = samples;
    } else {
        free(levels);
        free(samples);
    }
    *out = encoded;
    *out_length = HVDF_HEADER_BYTES + payload_length + audio_length;
    return SUCCESS;
}

/* Decodes one encoded frame into the layout NativeCore's Kotlin caller reads (see HvdfCodec.kt). */
static failure hvdf_decode(hvdf_state *state, const uint8_t *encoded, size_t length, int reset_reference,
    int keyframe_relative, uint8_t **out, size_t *out_length)
{
    if (reset_reference) {
        hvdf_state_clear(state);
    }
    if (length < HVDF_HEADER_BYTES || get_u32(encoded) != HVDF_MAGIC || encoded[4] != HVDF_VERSION) {
        return fail(ARGUMENT_ERROR, "Malformed HVDF frame");
    }
    int mode = encoded[5];
    int profile = encoded[6];
    int audio_type = encoded[7];
    int width = (int)get_u16(encoded + 8);
    int height = (int)get_u16(encoded + 10);
    size_t audio_length = get_u32(encoded + 12);
    size_t payload_length = get_u32(encoded + 16);
    failure result = hvdf_check_frame(width, height, profile);
    if (result.exception != NULL) {
        return result;
    }
    if (mode > HVDF_SKIP || audio_length > HVDF_MAX_AUDIO
        || payload_length > length - HVDF_HEADER_BYTES
        || HVDF_HEADER_BYTES + payload_length + audio_length != length
        || (mode == HVDF_SKIP && payload_length != 0)) {
        return fail(ARGUMENT_ERROR, "Malformed HVDF frame");
    }
    if (mode != HVDF_INTRA && (!state->has_reference || state->width != width || state->height != height
        || state->profile != profile)) {
        return fail(STATE_ERROR, "HVDF frame needs a reference the decoder does not have");
    }
    hvdf_layout layout;
    hvdf_layout_of(width, height, profile, &layout);
    int step = HVDF_PROFILES[profile].step;
    int mask = 256 / step - 1;
    size_t pixels = (size_t)width * height;
    uint8_t *levels = malloc(layout.count);
    uint8_t *output = malloc(HVDF_RESULT_HEADER_BYTES + 3 * pixels + audio_length);
    if (levels == NULL || output == NULL) {
        free(levels);
        free(output);
        return fail(STATE_ERROR, "Out of memory");
    }
    if (mode == HVDF_SKIP) {
        memcpy(levels, state->levels, layout.count);
    } else {
        uLongf symbols_length = (uLongf)layout.count;
        if (uncompress(levels, &symbols_length, encoded + HVDF_HEADER_BYTES, (uLong)payload_length) != Z_OK
            || symbols_length != layout.count) {
            free(levels);
            free(output);
            return fail(ARGUMENT_ERROR, "Malformed HVDF payload");
        }
        for (int plane = 0; plane < 3; plane++) {
            for (int row = 0; row < layout.height[plane]; row++) {
                size_t start = layout.offset[plane] + (size_t)row * layout.width[plane];
                for (int column = 0; column < layout.width[plane]; column++) {
                    size_t i = start + column;
                    int predicted = mode == HVDF_DELTA ? state->levels[i] : (column > 0 ? levels[i - 1] : 0);
                    levels[i] = (uint8_t)((levels[i] + predicted) & mask);
                }
            }
        }
    }

    put_u32(output, HVDF_RESULT_MAGIC);
    output[4] = HVDF_VERSION;
    output[5] = (uint8_t)mode;
    output[6] = (uint8_t)audio_type;
    output[7] = 0;
    put_u32(output + 8, (uint32_t)width);
    put_u32(output + 12, (uint32_t)height);
    put_u32(output + 16, (uint32_t)audio_length);
    for (int plane = 0; plane < 3; plane++) {
        expand_plane(levels + layout.offset[plane], layout.width[plane], layout.factor[plane], step, width, height,
            output + HVDF_RESULT_HEADER_BYTES + plane * pixels);
    }
    if (audio_length > 0) {
        memcpy(output + HVDF_RESULT_HEADER_BYTES + 3 * pixels, encoded + HVDF_HEADER_BYTES + payload_length,
            audio_length);
    }

    if (mode == HVDF_INTRA || (mode == HVDF_DELTA && !keyframe_relative)) {
        hvdf_state_clear(state);
        state->has_reference = 1;
        state->width = width;
        state->height = height;
        state->profile = profile;
        state->levels = levels;
    } else {
        free(levels);
    }
    *out = output;
    *out_length = HVDF_RESULT_HEADER_BYTES + 3 * pixels + audio_length;
    return SUCCESS;
}

/* ---- Desktop E1 ------------------------------------------------------------------------------ */

/*
 * Envelope: "E1" (0x45 0x31) | version 0x01 | session id (8) | counter (u64 big-endian)
 *   | AES-256-GCM ciphertext | tag (16).
 * Key = SHA-256("h2g-desktop-e1-v1" || shared secret as UTF-8); IV (16 bytes) = session id ||
 * counter; the 19 header bytes are the additional authenticated data.
 */
#define E1_HEADER_BYTES 19
#define E1_TAG_BYTES 16
#define E1_IV_BYTES 16
#define E1_VERSION 1

static int e1_key(const uint8_t *secret, size_t secret_length, uint8_t key[KEY_BYTES])
{
    const uint8_t *parts[] = { (const uint8_t *)E1_KEY_LABEL, secret };
    const size_t lengths[] = { strlen(E1_KEY_LABEL), secret_length };
    return sha256_parts(key, 2, parts, lengths);
}

/* AES-256-GCM over the envelope; reads the tag when decrypting and writes it when encrypting. */
static int e1_crypt(int encrypt, const uint8_t *secret, size_t secret_length, const uint8_t *header,
    const uint8_t *input, size_t length, uint8_t *output, uint8_t *tag)
{
    uint8_t key[KEY_BYTES];
    int written = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx != NULL && e1_key(secret, secret_length, key)
        && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL, encrypt) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, E1_IV_BYTES, NULL) == 1
        && EVP_CipherInit_ex(ctx, NULL, NULL, key, header + 3, encrypt) == 1
        && (encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, E1_TAG_BYTES, tag) == 1)
        && EVP_CipherUpdate(ctx, NULL, &written, header, E1_HEADER_BYTES) == 1
        && (length == 0 || EVP_CipherUpdate(ctx, output, &written, input, (int)length) == 1)
        && EVP_CipherFinal_ex(ctx, output + (length > 0 ? written : 0), &written) == 1
        && (!encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, E1_TAG_BYTES, tag) == 1);
    EVP_CIPHER_CTX_free(ctx);
    OPENSSL_cleanse(key, sizeof key);
    return ok;
}

static failure e1_wrap(const uint8_t *secret, size_t secret_length, const uint8_t session_id[8], int64_t counter,
    const uint8_t *plaintext, size_t length, uint8_t **out, size_t *out_length)
{
    if (secret_length == 0 || counter < 0 || length > INT32_MAX - E1_HEADER_BYTES - E1_TAG_BYTES) {
        return fail(ARGUMENT_ERROR, "Invalid Desktop E1 input");
    }
    uint8_t *envelope = malloc(E1_HEADER_BYTES + length + E1_TAG_BYTES);
    if (envelope == NULL) {
        return fail(STATE_ERROR, "Out of memory");
    }
    envelope[0] = 'E';
    envelope[1] = '1';
    envelope[2] = E1_VERSION;
    memcpy(envelope + 3, session_id, 8);
    put_u64(envelope + 11, (uint64_t)counter);
    if (!e1_crypt(1, secret, secret_length, envelope, plaintext, length, envelope + E1_HEADER_BYTES,
            envelope + E1_HEADER_BYTES + length)) {
        free(envelope);
        return fail(STATE_ERROR, "Desktop E1 encryption failed");
    }
    *out = envelope;
    *out_length = E1_HEADER_BYTES + length + E1_TAG_BYTES;
    return SUCCESS;
}

static failure e1_unwrap(const uint8_t *secret, size_t secret_length, const uint8_t *envelope, size_t length,
    uint8_t **out, size_t *out_length)
{
    if (secret_length == 0 || length < E1_HEADER_BYTES + E1_TAG_BYTES || envelope[0] != 'E' || envelope[1] != '1'
        || envelope[2] != E1_VERSION || get_u64(envelope + 11) > INT64_MAX) {
        return fail(ARGUMENT_ERROR, "Malformed Desktop E1 envelope");
    }
    size_t plaintext_length = length - E1_HEADER_BYTES - E1_TAG_BYTES;
    uint8_t *plaintext = malloc(plaintext_length > 0 ? plaintext_length : 1);
    uint8_t tag[E1_TAG_BYTES];
    if (plaintext == NULL) {
        return fail(STATE_ERROR, "Out of memory");
    }
    memcpy(tag, envelope + length - E1_TAG_BYTES, E1_TAG_BYTES);
    if (!e1_crypt(0, secret, secret_length, envelope, envelope + E1_HEADER_BYTES, plaintext_length, plaintext, tag)) {
        free(plaintext);
        return fail(ARGUMENT_ERROR, "Desktop E1 envelope failed authentication");
    }
    *out = plaintext;
    *out_length = plaintext_length;
    return SUCCESS;
}

/* ---- self-tests ------------------------------------------------------------------------------ */

static void from_hex(const char *hex, uint8_t *out, size_t length)
{
    for (size_t i = 0; i < length; i++) {
        unsigned int byte = 0;
        sscanf(hex + 2 * i, "%2x", &byte);
        out[i] = (uint8_t)byte;
    }
}

static int self_test_x25519(void)
{
    uint8_t alice[KEY_BYTES], bob[KEY_BYTES], expected[KEY_BYTES], actual[KEY_BYTES];
    from_hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a", alice, KEY_BYTES);
    from_hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb", bob, KEY_BYTES);
    from_hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", expected, KEY_BYTES);
    if (x25519_public(alice, actual).exception != NULL || memcmp(actual, expected, KEY_BYTES) != 0) {
        return 0;
    }
    uint8_t alice_public[KEY_BYTES];
    memcpy(alice_public, actual, KEY_BYTES);
    from_hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", expected, KEY_BYTES);
    if (x25519_public(bob, actual).exception != NULL || memcmp(actual, expected, KEY_BYTES) != 0) {
        return 0;
    }
    uint8_t bob_public[KEY_BYTES];
    memcpy(bob_public, actual, KEY_BYTES);
    from_hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742", expected, KEY_BYTES);
    if (x25519_shared(alice, bob_public, actual).exception != NULL || memcmp(actual, expected, KEY_BYTES) != 0) {
        return 0;
    }
    return x25519_shared(bob, alice_public, actual).exception == NULL && memcmp(actual, expected, KEY_BYTES) == 0;
}

/* Alice calls Bob (RFC 7748 section 6.1 keys); both agree, and a third key gets another call key. */
static int self_test_call_key(void)
{
    uint8_t alice[KEY_BYTES], bob[KEY_BYTES], carol[KEY_BYTES];
    uint8_t alice_public[KEY_BYTES], bob_public[KEY_BYTES], carol_public[KEY_BYTES];
    uint8_t caller_key[KEY_BYTES], callee_key[KEY_BYTES], other_key[KEY_BYTES];
    from_hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a", alice, KEY_BYTES);
    from_hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb", bob, KEY_BYTES);
    memset(carol, 7, KEY_BYTES);
    return x25519_public(alice, alice_public).exception == NULL
        && x25519_public(bob, bob_public).exception == NULL
        && x25519_public(carol, carol_public).exception == NULL
        && derive_call_key(alice, bob_public, alice_public, bob_public, caller_key).exception == NULL
        && derive_call_key(bob, alice_public, alice_public, bob_public, callee_key).exception == NULL
        && derive_call_key(carol, bob_public, carol_public, bob_public, other_key).exception == NULL
        && memcmp(caller_key, callee_key, KEY_BYTES) == 0
        && memcmp(caller_key, other_key, KEY_BYTES) != 0;
}

/* Known answer computed independently with the JDK (XDH, SHA-256, HmacSHA256). */
static int self_test_relay_proof(void)
{
    uint8_t alice[KEY_BYTES], bob_public[KEY_BYTES], expected[KEY_BYTES], proof[KEY_BYTES];
    uint8_t client_nonce[16], server_nonce[16], challenge_id[16];
    from_hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a", alice, KEY_BYTES);
    from_hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f", bob_public, KEY_BYTES);
    memset(client_nonce, 1, sizeof client_nonce);
    memset(server_nonce, 2, sizeof server_nonce);
    memset(challenge_id, 3, sizeof challenge_id);
    from_hex("50b4a95b90f81de79489905662e2ff2497b920824e58d19cab69db9c59116947", expected, KEY_BYTES);
    return relay_proof(alice, (const uint8_t *)"H2G-ABCD-2345", 13, 7, client_nonce, sizeof client_nonce,
               server_nonce, sizeof server_nonce, challenge_id, sizeof challenge_id, bob_public, proof).exception == NULL
        && memcmp(proof, expected, KEY_BYTES) == 0;
}

/* Five frames of a 1 kHz sine through encoder and decoder, then one concealed frame. */
static int self_test_opus_rate(int sample_rate, double twice_cosine)
{
    opus_encoder_state *encoder = NULL;
    opus_decoder_state *decoder = NULL;
    int samples = frame_samples(sample_rate);
    uint8_t *pcm = malloc((size_t)samples * 2);
    uint8_t packet[OPUS_MAX_PACKET];
    int ok = pcm != NULL
        && opus_encoder_open(sample_rate, 16000, OPUS_APPLICATION_VOIP, 5, 1, &encoder).exception == NULL
        && opus_decoder_open(sample_rate, &decoder).exception == NULL;
    double previous = 0, current = 8000 * 0.2;
    for (int frame = 0; ok && frame < 5; frame++) {
        int packet_length = 0;
        for (int i = 0; i < samples; i++) {
            double next = twice_cosine * current - previous;
            previous = current;
            current = next;
            uint16_t sample = (uint16_t)(int16_t)previous;
            pcm[2 * i] = (uint8_t)sample;
            pcm[2 * i + 1] = (uint8_t)(sample >> 8);
        }
        ok = opus_encode_frame(encoder, pcm, (size_t)samples * 2, packet, &packet_length).exception == NULL
            && packet_length > 0
            && opus_decode_frame(decoder, packet, (size_t)packet_length, pcm).exception == NULL;
    }
    ok = ok && opus_decode_frame(decoder, NULL, 0, pcm).exception == NULL;
    opus_encoder_close(encoder);
    opus_decoder_close(decoder);
    free(pcm);
    return ok;
}

static int self_test_opus(void)
{
    return self_test_opus_rate(16000, 1.8477590650225735) && self_test_opus_rate(48000, 1.9828897227476208);
}

/* Mean absolute difference between a source plane and a decoded plane. */
static double mean_abs_error(const uint8_t *a, const uint8_t *b, size_t count)
{
    double sum = 0;
    for (size_t i = 0; i < count; i++) {
        sum += a[i] > b[i] ? a[i] - b[i] : b[i] - a[i];
    }
    return sum / (double)count;
}

static int self_test_hvdf_frame(hvdf_state *encoder, hvdf_state *decoder, const uint8_t *y, const uint8_t *cb,
    const uint8_t *cr, int width, int height, double unchanged, int expected_mode)
{
    uint8_t *encoded = NULL, *decoded = NULL;
    size_t encoded_length = 0, decoded_length = 0;
    size_t pixels = (size_t)width * height;
    const uint8_t audio[] = { 1, 2, 3 };
    int ok = hvdf_encode(encoder, width, height, y, cb, cr, 2, audio, sizeof audio, 5, -1, unchanged, 0, 0,
                 &encoded, &encoded_length).exception == NULL
        && encoded[5] == expected_mode
        && hvdf_decode(decoder, encoded, encoded_length, 0, 0, &decoded, &decoded_length).exception == NULL
        && decoded_length == HVDF_RESULT_HEADER_BYTES + 3 * pixels + sizeof audio
        && get_u32(decoded) == HVDF_RESULT_MAGIC && decoded[5] == expected_mode && decoded[6] == 5
        && mean_abs_error(y, decoded + HVDF_RESULT_HEADER_BYTES, pixels) < 10
        && mean_abs_error(cb, decoded + HVDF_RESULT_HEADER_BYTES + pixels, pixels) < 10
        && mean_abs_error(cr, decoded + HVDF_RESULT_HEADER_BYTES + 2 * pixels, pixels) < 10
        && memcmp(decoded + decoded_length - sizeof audio, audio, sizeof audio) == 0;
    free(encoded);
    free(decoded);
    return ok;
}

/* A gradient picture as INTRA, the same picture as SKIP, then a shifted picture as DELTA. */
static int self_test_hvdf(void)
{
    enum { WIDTH = 64, HEIGHT = 48 };
    static uint8_t y[WIDTH * HEIGHT], cb[WIDTH * HEIGHT], cr[WIDTH * HEIGHT];
    hvdf_state encoder = { 0 }, decoder = { 0 };
    for (int row = 0; row < HEIGHT; row++) {
        for (int column = 0; column < WIDTH; column++) {
            y[row * WIDTH + column] = (uint8_t)(column * 3 + row);
            cb[row * WIDTH + column] = (uint8_t)(100 + row);
            cr[row * WIDTH + column] = (uint8_t)(160 - column / 2);
        }
    }
    int ok = self_test_hvdf_frame(&encoder, &decoder, y, cb, cr, WIDTH, HEIGHT, 1.0, HVDF_INTRA)
        && self_test_hvdf_frame(&encoder, &decoder, y, cb, cr, WIDTH, HEIGHT, 1.0, HVDF_SKIP);
    for (int i = 0; i < WIDTH * HEIGHT; i++) {
        y[i] = (uint8_t)(y[i] + 40);
    }
    ok = ok && self_test_hvdf_frame(&encoder, &decoder, y, cb, cr, WIDTH, HEIGHT, 1.0, HVDF_DELTA);
    hvdf_state_clear(&encoder);
    hvdf_state_clear(&decoder);
    return ok;
}

static int self_test_e1(void)
{
    const uint8_t session_id[8] = { 1, 2, 3, 4, 5, 6, 7, 8 };
    const uint8_t message[] = "desktop frame";
    uint8_t *wrapped = NULL, *plain = NULL;
    size_t wrapped_length = 0, plain_length = 0;
    int ok = e1_wrap((const uint8_t *)"secret", 6, session_id, 42, message, sizeof message, &wrapped,
                 &wrapped_length).exception == NULL
        && e1_unwrap((const uint8_t *)"secret", 6, wrapped, wrapped_length, &plain, &plain_length).exception == NULL
        && plain_length == sizeof message && memcmp(plain, message, sizeof message) == 0;
    free(plain);
    plain = NULL;
    ok = ok && e1_unwrap((const uint8_t *)"another", 7, wrapped, wrapped_length, &plain, &plain_length).exception != NULL;
    for (size_t i = 0; ok && i < wrapped_length; i++) {
        wrapped[i] ^= 0x01;
        ok = e1_unwrap((const uint8_t *)"secret", 6, wrapped, wrapped_length, &plain, &plain_length).exception != NULL;
        wrapped[i] ^= 0x01;
    }
    free(wrapped);
    return ok;
}

/* ---- JNI helpers ----------------------------------------------------------------------------- */

/* Copies an array of exactly size bytes into out; throws IllegalArgumentException otherwise. */
static int read_fixed(JNIEnv *env, jbyteArray array, uint8_t *out, jsize size, const char *message)
{
    if (array == NULL || (*env)->GetArrayLength(env, array) != size) {
        throw_new(env, ARGUMENT_ERROR, message);
        return 0;
    }
    (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *)out);
    return 1;
}

/* Copies an array (NULL counts as empty) into a new buffer the caller frees; NULL if out of memory. */
static uint8_t *read_all(JNIEnv *env, jbyteArray array, size_t *length)
{
    jsize size = array != NULL ? (*env)->GetArrayLength(env, array) : 0;
    uint8_t *copy = malloc(size > 0 ? (size_t)size : 1);
    if (copy == NULL) {
        throw_new(env, STATE_ERROR, "Out of memory");
        return NULL;
    }
    if (size > 0) {
        (*env)->GetByteArrayRegion(env, array, 0, size, (jbyte *)copy);
    }
    *length = (size_t)size;
    return copy;
}

/* The string's bytes as String.getBytes("UTF-8") gives them, in a buffer the caller frees. */
static uint8_t *read_utf8(JNIEnv *env, jstring string, size_t *length)
{
    if (string == NULL) {
        throw_new(env, ARGUMENT_ERROR, "String must not be null");
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, string);
    jmethodID get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = get_bytes != NULL ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    if (charset == NULL) {
        return NULL;
    }
    jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, string, get_bytes, charset);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    uint8_t *copy = read_all(env, bytes, length);
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    return copy;
}

static jbyteArray new_bytes(JNIEnv *env, const uint8_t *data, size_t length)
{
    jbyteArray array = (*env)->NewByteArray(env, (jsize)length);
    if (array != NULL && length > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, (jsize)length, (const jbyte *)data);
    }
    return array;
}

/* The native object behind a handle, or NULL (and a thrown IllegalStateException) for 0. */
static void *from_handle(JNIEnv *env, jlong handle)
{
    if (handle == 0) {
        throw_new(env, STATE_ERROR, "Native handle is closed");
        return NULL;
    }
    return (void *)(intptr_t)handle;
}

/* ---- JNI: keys ------------------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeVersion(JNIEnv *env, jobject thiz)
{
    char text[160];
    snprintf(text, sizeof text, "holographic2g_core 1.0 (%s)", opus_get_version_string());
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeX25519PublicKey(JNIEnv *env,
    jobject thiz, jbyteArray private_key_array)
{
    uint8_t private_key[KEY_BYTES], public_key[KEY_BYTES];
    if (!read_fixed(env, private_key_array, private_key, KEY_BYTES, "X25519 private key must be 32 bytes")) {
        return NULL;
    }
    failure result = x25519_public(private_key, public_key);
    OPENSSL_cleanse(private_key, sizeof private_key);
    return thrown(env, result) ? NULL : new_bytes(env, public_key, KEY_BYTES);
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDeriveX25519CallKey(JNIEnv *env,
    jobject thiz, jbyteArray private_key_array, jbyteArray peer_public_key_array, jbyteArray caller_public_key_array,
    jbyteArray callee_public_key_array)
{
    uint8_t private_key[KEY_BYTES], peer[KEY_BYTES], caller[KEY_BYTES], callee[KEY_BYTES], call_key[KEY_BYTES];
    if (!read_fixed(env, private_key_array, private_key, KEY_BYTES, "X25519 private key must be 32 bytes")
        || !read_fixed(env, peer_public_key_array, peer, KEY_BYTES, "Peer public key must be 32 bytes")
        || !read_fixed(env, caller_public_key_array, caller, KEY_BYTES, "Caller public key must be 32 bytes")
        || !read_fixed(env, callee_public_key_array, callee, KEY_BYTES, "Callee public key must be 32 bytes")) {
        OPENSSL_cleanse(private_key, sizeof private_key);
        return NULL;
    }
    failure result = derive_call_key(private_key, peer, caller, callee, call_key);
    OPENSSL_cleanse(private_key, sizeof private_key);
    jbyteArray output = thrown(env, result) ? NULL : new_bytes(env, call_key, KEY_BYTES);
    OPENSSL_cleanse(call_key, sizeof call_key);
    return output;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeRelayRegistrationProof(JNIEnv *env,
    jobject thiz, jbyteArray private_key_array, jstring user_code_string, jint identity_epoch,
    jbyteArray client_nonce_array, jbyteArray server_nonce_array, jbyteArray challenge_id_array,
    jbyteArray relay_public_key_array)
{
    if (client_nonce_array == NULL || server_nonce_array == NULL || challenge_id_array == NULL
        || relay_public_key_array == NULL) {
        throw_new(env, ARGUMENT_ERROR, "Relay registration challenge is incomplete");
        return NULL;
    }
    uint8_t private_key[KEY_BYTES], relay_public_key[KEY_BYTES], proof[KEY_BYTES];
    if (!read_fixed(env, private_key_array, private_key, KEY_BYTES, "X25519 private key must be 32 bytes")
        || !read_fixed(env, relay_public_key_array, relay_public_key, KEY_BYTES,
            "Relay ephemeral public key must be 32 bytes")) {
        OPENSSL_cleanse(private_key, sizeof private_key);
        return NULL;
    }
    size_t user_code_length = 0, client_nonce_length = 0, server_nonce_length = 0, challenge_id_length = 0;
    uint8_t *user_code = read_utf8(env, user_code_string, &user_code_length);
    uint8_t *client_nonce = user_code != NULL ? read_all(env, client_nonce_array, &client_nonce_length) : NULL;
    uint8_t *server_nonce = client_nonce != NULL ? read_all(env, server_nonce_array, &server_nonce_length) : NULL;
    uint8_t *challenge_id = server_nonce != NULL ? read_all(env, challenge_id_array, &challenge_id_length) : NULL;
    jbyteArray output = NULL;
    if (challenge_id != NULL) {
        failure result = relay_proof(private_key, user_code, user_code_length, identity_epoch, client_nonce,
            client_nonce_length, server_nonce, server_nonce_length, challenge_id, challenge_id_length,
            relay_public_key, proof);
        output = thrown(env, result) ? NULL : new_bytes(env, proof, KEY_BYTES);
        OPENSSL_cleanse(proof, sizeof proof);
    }
    OPENSSL_cleanse(private_key, sizeof private_key);
    free(user_code);
    free(client_nonce);
    free(server_nonce);
    free(challenge_id);
    return output;
}

/* ---- JNI: Opus ------------------------------------------------------------------------------- */

JNIEXPORT jlong JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeCreateOpusEncoder(JNIEnv *env, jobject thiz,
    jint sample_rate, jint bitrate, jint application, jint complexity, jboolean constrained_vbr)
{
    opus_encoder_state *state = NULL;
    if (thrown(env, opus_encoder_open(sample_rate, bitrate, application, complexity, constrained_vbr, &state))) {
        return 0;
    }
    return (jlong)(intptr_t)state;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeOpusEncode(JNIEnv *env, jobject thiz,
    jlong handle, jbyteArray pcm_array)
{
    opus_encoder_state *state = from_handle(env, handle);
    size_t length = 0;
    uint8_t *pcm = state != NULL ? read_all(env, pcm_array, &length) : NULL;
    if (pcm == NULL) {
        return NULL;
    }
    uint8_t packet[OPUS_MAX_PACKET];
    int packet_length = 0;
    failure result = opus_encode_frame(state, pcm, length, packet, &packet_length);
    free(pcm);
    return thrown(env, result) ? NULL : new_bytes(env, packet, (size_t)packet_length);
}

JNIEXPORT void JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDestroyOpusEncoder(JNIEnv *env, jobject thiz,
    jlong handle)
{
    opus_encoder_close((opus_encoder_state *)(intptr_t)handle);
}

JNIEXPORT jlong JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeCreateOpusDecoder(JNIEnv *env, jobject thiz,
    jint sample_rate)
{
    opus_decoder_state *state = NULL;
    if (thrown(env, opus_decoder_open(sample_rate, &state))) {
        return 0;
    }
    return (jlong)(intptr_t)state;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeOpusDecode(JNIEnv *env, jobject thiz,
    jlong handle, jbyteArray packet_array)
{
    opus_decoder_state *state = from_handle(env, handle);
    size_t length = 0;
    uint8_t *packet = state != NULL ? read_all(env, packet_array, &length) : NULL;
    if (packet == NULL) {
        return NULL;
    }
    size_t pcm_length = (size_t)frame_samples(state->sample_rate) * 2;
    uint8_t *pcm = malloc(pcm_length);
    if (pcm == NULL) {
        free(packet);
        throw_new(env, STATE_ERROR, "Out of memory");
        return NULL;
    }
    failure result = opus_decode_frame(state, packet, length, pcm);
    jbyteArray output = thrown(env, result) ? NULL : new_bytes(env, pcm, pcm_length);
    free(packet);
    free(pcm);
    return output;
}

JNIEXPORT void JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDestroyOpusDecoder(JNIEnv *env, jobject thiz,
    jlong handle)
{
    opus_decoder_close((opus_decoder_state *)(intptr_t)handle);
}

/* ---- JNI: HVDF ------------------------------------------------------------------------------- */

static jlong create_hvdf_state(JNIEnv *env)
{
    hvdf_state *state = calloc(1, sizeof *state);
    if (state == NULL) {
        throw_new(env, STATE_ERROR, "Out of memory");
    }
    return (jlong)(intptr_t)state;
}

static void destroy_hvdf_state(jlong handle)
{
    hvdf_state *state = (hvdf_state *)(intptr_t)handle;
    if (state != NULL) {
        hvdf_state_clear(state);
        free(state);
    }
}

JNIEXPORT jlong JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeCreateHvdfEncoder(JNIEnv *env, jobject thiz)
{
    return create_hvdf_state(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeHvdfEncode(JNIEnv *env, jobject thiz,
    jlong handle, jint width, jint height, jbyteArray y_array, jbyteArray cr_array, jbyteArray cb_array,
    jint profile, jbyteArray audio_array, jint audio_type, jdouble intra_mse_threshold,
    jdouble unchanged_mse_threshold, jboolean reset_reference, jboolean keyframe_relative)
{
    hvdf_state *state = from_handle(env, handle);
    if (state == NULL || thrown(env, hvdf_check_frame(width, height, profile))) {
        return NULL;
    }
    size_t y_length = 0, cr_length = 0, cb_length = 0, audio_length = 0;
    uint8_t *y = read_all(env, y_array, &y_length);
    uint8_t *cr = y != NULL ? read_all(env, cr_array, &cr_length) : NULL;
    uint8_t *cb = cr != NULL ? read_all(env, cb_array, &cb_length) : NULL;
    uint8_t *audio = cb != NULL ? read_all(env, audio_array, &audio_length) : NULL;
    jbyteArray output = NULL;
    if (audio != NULL) {
        size_t pixels = (size_t)width * height;
        if (y_length != pixels || cr_length != pixels || cb_length != pixels) {
            throw_new(env, ARGUMENT_ERROR, "HVDF planes must contain exactly width x height bytes");
        } else {
            uint8_t *encoded = NULL;
            size_t encoded_length = 0;
            failure result = hvdf_encode(state, width, height, y, cb, cr, profile, audio, audio_length, audio_type,
                intra_mse_threshold, unchanged_mse_threshold, reset_reference, keyframe_relative, &encoded,
                &encoded_length);
            output = thrown(env, result) ? NULL : new_bytes(env, encoded, encoded_length);
            free(encoded);
        }
    }
    free(y);
    free(cr);
    free(cb);
    free(audio);
    return output;
}

JNIEXPORT void JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDestroyHvdfEncoder(JNIEnv *env, jobject thiz,
    jlong handle)
{
    destroy_hvdf_state(handle);
}

JNIEXPORT jlong JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeCreateHvdfDecoder(JNIEnv *env, jobject thiz)
{
    return create_hvdf_state(env);
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeHvdfDecode(JNIEnv *env, jobject thiz,
    jlong handle, jbyteArray encoded_array, jboolean reset_reference, jboolean keyframe_relative)
{
    hvdf_state *state = from_handle(env, handle);
    size_t length = 0;
    uint8_t *encoded = state != NULL ? read_all(env, encoded_array, &length) : NULL;
    if (encoded == NULL) {
        return NULL;
    }
    uint8_t *decoded = NULL;
    size_t decoded_length = 0;
    failure result = hvdf_decode(state, encoded, length, reset_reference, keyframe_relative, &decoded,
        &decoded_length);
    jbyteArray output = thrown(env, result) ? NULL : new_bytes(env, decoded, decoded_length);
    free(encoded);
    free(decoded);
    return output;
}

JNIEXPORT void JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDestroyHvdfDecoder(JNIEnv *env, jobject thiz,
    jlong handle)
{
    destroy_hvdf_state(handle);
}

/* ---- JNI: Desktop E1 ------------------------------------------------------------------------- */

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDesktopE1Wrap(JNIEnv *env, jobject thiz,
    jstring secret_string, jbyteArray session_id_array, jlong counter, jbyteArray plaintext_array)
{
    uint8_t session_id[8];
    if (!read_fixed(env, session_id_array, session_id, 8, "Desktop E1 session id must be 8 bytes")) {
        return NULL;
    }
    size_t secret_length = 0, length = 0;
    uint8_t *secret = read_utf8(env, secret_string, &secret_length);
    uint8_t *plaintext = secret != NULL ? read_all(env, plaintext_array, &length) : NULL;
    jbyteArray output = NULL;
    if (plaintext != NULL) {
        uint8_t *wrapped = NULL;
        size_t wrapped_length = 0;
        failure result = e1_wrap(secret, secret_length, session_id, counter, plaintext, length, &wrapped,
            &wrapped_length);
        output = thrown(env, result) ? NULL : new_bytes(env, wrapped, wrapped_length);
        free(wrapped);
    }
    if (secret != NULL) {
        OPENSSL_cleanse(secret, secret_length);
    }
    free(secret);
    free(plaintext);
    return output;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeDesktopE1Unwrap(JNIEnv *env,
    jobject thiz, jstring secret_string, jbyteArray wrapped_array)
{
    size_t secret_length = 0, length = 0;
    uint8_t *secret = read_utf8(env, secret_string, &secret_length);
    uint8_t *wrapped = secret != NULL ? read_all(env, wrapped_array, &length) : NULL;
    jbyteArray output = NULL;
    if (wrapped != NULL) {
        uint8_t *plaintext = NULL;
        size_t plaintext_length = 0;
        failure result = e1_unwrap(secret, secret_length, wrapped, length, &plaintext, &plaintext_length);
        output = thrown(env, result) ? NULL : new_bytes(env, plaintext, plaintext_length);
        free(plaintext);
    }
    if (secret != NULL) {
        OPENSSL_cleanse(secret, secret_length);
    }
    free(secret);
    free(wrapped);
    return output;
}

/* ---- JNI: self-tests ------------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_zenvaren_twog_core_NativeCore_nativeRunSelfTests(JNIEnv *env, jobject thiz)
{
    static const struct {
        const char *name;
        int (*run)(void);
    } tests[] = {
        { "x25519", self_test_x25519 },
        { "call-key", self_test_call_key },
        { "relay-proof", self_test_relay_proof },
        { "opus", self_test_opus },
        { "hvdf", self_test_hvdf },
        { "e1", self_test_e1 },
    };
    char text[160] = "PASS:";
    for (size_t i = 0; i < sizeof tests / sizeof tests[0]; i++) {
        if (!tests[i].run()) {
            snprintf(text, sizeof text, "FAIL: %s", tests[i].name);
            return (*env)->NewStringUTF(env, text);
        }
        strncat(text, i == 0 ? " " : ", ", sizeof text - strlen(text) - 1);
        strncat(text, tests[i].name, sizeof text - strlen(text) - 1);
    }
    return (*env)->NewStringUTF(env, text);
}
