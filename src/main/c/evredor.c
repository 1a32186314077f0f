/*
 * libevredor - native side of com.evredor: a byte ring buffer and an
 * Opus (or raw PCM) encoder/decoder, exposed through JNI.
 *
 * Handles passed to Kotlin are plain pointers cast to jlong; zero means
 * "no object" and the Kotlin wrappers never call in with a zero handle.
 */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define EVREDOR_VERSION "1.0.0"

/* Largest Opus frame: 120 ms at 48 kHz, per channel. */
#define MAX_FRAME_SAMPLES 5760
/* Recommended upper bound for one encoded packet. */
#define MAX_PACKET_BYTES 4000

/* ------------------------------------------------------------------ */
/* Ring buffer                                                         */
/* ------------------------------------------------------------------ */

typedef struct {
    uint8_t *data;
    int capacity;
    int head;   /* next byte to read */
    int count;  /* bytes stored */
    pthread_mutex_t lock;  /* writer and reader may be on different threads */
} RingBuffer;

JNIEXPORT jlong JNICALL
Java_com_evredor_AudioBuffer_nativeCreate(JNIEnv *env, jobject thiz, jint capacity)
{
    (void)env; (void)thiz;
    if (capacity <= 0)
        return 0;
    RingBuffer *rb = calloc(1, sizeof(*rb));
    if (!rb)
        return 0;
    rb->data = malloc((size_t)capacity);
    if (!rb->data) {
        free(rb);
        return 0;
    }
    rb->capacity = capacity;
    pthread_mutex_init(&rb->lock, NULL);
    return (jlong)(intptr_t)rb;
}

JNIEXPORT jint JNICALL
Java_com_evredor_AudioBuffer_nativeWrite(JNIEnv *env, jobject thiz, jlong handle,
                                         jbyteArray data, jint size)
{
    (void)thiz;
    RingBuffer *rb = (RingBuffer *)(intptr_t)handle;
    if (!rb || !data || size <= 0)
        return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    if (size > len)
        size = len;

    pthread_mutex_lock(&rb->lock);
    int n = rb->capacity - rb->count;  /* keep only what fits */
    if (n > size)
        n = size;
    int tail = (rb->head + rb->count) % rb->capacity;
    int first = rb->capacity - tail;   /* room before the wrap */
    if (first > n)
        first = n;
    (*env)->GetByteArrayRegion(env, data, 0, first, (jbyte *)rb->data + tail);
    if (n > first)
        (*env)->GetByteArrayRegion(env, data, first, n - first, (jbyte *)rb->data);
    rb->count += n;
    pthread_mutex_unlock(&rb->lock);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_evredor_AudioBuffer_nativeRead(JNIEnv *env, jobject thiz, jlong handle,
                                        jbyteArray data, jint size)
{
    (void)thiz;
    RingBuffer *rb = (RingBuffer *)(intptr_t)handle;
    if (!rb || !data || size <= 0)
        return 0;
    jsize len = (*env)->GetArrayLength(env, data);
    if (size > len)
        size = len;

    pthread_mutex_lock(&rb->lock);
    int n = rb->count < size ? rb->count : size;
    int first = rb->capacity - rb->head;
    if (first > n)
        first = n;
    (*env)->SetByteArrayRegion(env, data, 0, first, (const jbyte *)rb->data + rb->head);
    if (n > first)
        (*env)->SetByteArrayRegion(env, data, first, n - first, (const jbyte *)rb->data);
    rb->head = (rb->head + n) % rb->capacity;
    rb->count -= n;
    pthread_mutex_unlock(&rb->lock);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_evredor_AudioBuffer_nativeAvailable(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    RingBuffer *rb = (RingBuffer *)(intptr_t)handle;
    if (!rb)
        return 0;
    pthread_mutex_lock(&rb->lock);
    int n = rb->count;
    pthread_mutex_unlock(&rb->lock);
    return n;
}

JNIEXPORT void JNICALL
Java_com_evredor_AudioBuffer_nativeClear(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    RingBuffer *rb = (RingBuffer *)(intptr_t)handle;
    if (!rb)
        return;
    pthread_mutex_lock(&rb->lock);
    rb->head = 0;
    rb->count = 0;
    pthread_mutex_unlock(&rb->lock);
}

JNIEXPORT void JNICALL
Java_com_evredor_AudioBuffer_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    RingBuffer *rb = (RingBuffer *)(intptr_t)handle;
    if (!rb)
        return;
    pthread_mutex_destroy(&rb->lock);
    free(rb->data);
    free(rb);
}

/* ------------------------------------------------------------------ */
/* Encoder                                                             */
/* ------------------------------------------------------------------ */

/* Settings Opus refuses fail the constructor, so init reports them instead of recording nothing. */
static jlong unsupported(JNIEnv *env)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                     "Unsupported Opus settings");
    return 0;
}

typedef struct {
    OpusEncoder *opus;  /* NULL in PCM mode */
    int channels;
    int frame_size;     /* samples per channel in one Opus frame */
    opus_int16 *frame;  /* one frame of interleaved PCM, zero padded */
} Encoder;

static void encoder_free(Encoder *enc)
{
    if (enc->opus)
        opus_encoder_destroy(enc->opus);
    free(enc->frame);
    free(enc);
}

JNIEXPORT jlong JNICALL
Java_com_evredor_AudioEncoder_nativeCreate(JNIEnv *env, jobject thiz, jint sampleRate,
                                           jint channels, jint bitDepth, jboolean enableOpus,
                                           jint opusBitrate, jint opusFrameSize)
{
    (void)thiz;
    (void)bitDepth;  /* input is always 16-bit (ShortArray) */
    Encoder *enc = calloc(1, sizeof(*enc));
    if (!enc)
        return 0;
    enc->channels = channels;
    if (!enableOpus)
        return (jlong)(intptr_t)enc;

    if (opusFrameSize <= 0 || opusFrameSize > MAX_FRAME_SAMPLES ||
        channels < 1 || channels > 2) {
        free(enc);
        return unsupported(env);
    }
    int err;
    enc->opus = opus_encoder_create(sampleRate, channels, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK || !enc->opus) {
        enc->opus = NULL;
        encoder_free(enc);
        return unsupported(env);
    }
    if (opusBitrate > 0)
        opus_encoder_ctl(enc->opus, OPUS_SET_BITRATE(opusBitrate));
    enc->frame_size = opusFrameSize;
    enc->frame = calloc((size_t)opusFrameSize * (size_t)channels, sizeof(opus_int16));
    if (!enc->frame) {
        encoder_free(enc);
        return 0;
    }
    /* Opus takes only frames of 2.5 to 120 ms: one silent frame tells. */
    unsigned char packet[MAX_PACKET_BYTES];
    if (opus_encode(enc->opus, enc->frame, opusFrameSize, packet, MAX_PACKET_BYTES) < 0) {
        encoder_free(enc);
        return unsupported(env);
    }
    opus_encoder_ctl(enc->opus, OPUS_RESET_STATE);
    return (jlong)(intptr_t)enc;
}

/*
 * Opus mode: encodes one frame (the recorder passes at most one) into one
 * packet; a short frame is padded with silence, samples past one frame are
 * ignored. PCM mode: the samples as little-endian bytes.
 * Errors give an empty array, which the recorder drops.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_evredor_AudioEncoder_nativeEncode(JNIEnv *env, jobject thiz, jlong handle,
                                           jshortArray pcmData)
{
    (void)thiz;
    Encoder *enc = (Encoder *)(intptr_t)handle;
    jsize n = pcmData ? (*env)->GetArrayLength(env, pcmData) : 0;
    if (!enc || n == 0)
        return (*env)->NewByteArray(env, 0);

    if (!enc->opus) {
        if (n > INT32_MAX / 2)
            return (*env)->NewByteArray(env, 0);
        jbyteArray out = NULL;
        jshort *pcm = malloc(sizeof(jshort) * (size_t)n);
        uint8_t *bytes = malloc(2 * (size_t)n);
        if (pcm && bytes) {
            (*env)->GetShortArrayRegion(env, pcmData, 0, n, pcm);
            for (jsize i = 0; i < n; i++) {
                uint16_t s = (uint16_t)pcm[i];
                bytes[2 * i] = (uint8_t)(s & 0xFF);
                bytes[2 * i + 1] = (uint8_t)(s >> 8);
            }
            out = (*env)->NewByteArray(env, 2 * n);
            if (out)
                (*env)->SetByteArrayRegion(env, out, 0, 2 * n, (const jbyte *)bytes);
        } else {
            out = (*env)->NewByteArray(env, 0);
        }
        free(pcm);
        free(bytes);
        return out;
    }

    jsize frame_len = enc->frame_size * enc->channels;
    jsize take = n < frame_len ? n : frame_len;
    (*env)->GetShortArrayRegion(env, pcmData, 0, take, enc->frame);
    if (take < frame_len)
        memset(enc->frame + take, 0, sizeof(opus_int16) * (size_t)(frame_len - take));

    unsigned char packet[MAX_PACKET_BYTES];
    opus_int32 len = opus_encode(enc->opus, enc->frame, enc->frame_size,
                                 packet, MAX_PACKET_BYTES);
    if (len < 0)
        len = 0;
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)packet);
    return out;
}

JNIEXPORT void JNICALL
Java_com_evredor_AudioEncoder_nativeReset(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    Encoder *enc = (Encoder *)(intptr_t)handle;
    if (enc && enc->opus)
        opus_encoder_ctl(enc->opus, OPUS_RESET_STATE);
}

JNIEXPORT void JNICALL
Java_com_evredor_AudioEncoder_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    Encoder *enc = (Encoder *)(intptr_t)handle;
    if (enc)
        encoder_free(enc);
}

/* ------------------------------------------------------------------ */
/* Decoder                                                             */
/* ------------------------------------------------------------------ */

typedef struct {
    OpusDecoder *opus;  /* NULL in PCM mode */
    int channels;
} Decoder;

JNIEXPORT jlong JNICALL
Java_com_evredor_AudioDecoder_nativeCreate(JNIEnv *env, jobject thiz, jint sampleRate,
                                           jint channels, jint bitDepth, jboolean enableOpus)
{
    (void)thiz;
    (void)bitDepth;  /* output is always 16-bit (ShortArray) */
    Decoder *dec = calloc(1, sizeof(*dec));
    if (!dec)
        return 0;
    dec->channels = channels;
    if (!enableOpus)
        return (jlong)(intptr_t)dec;

    int err;
    dec->opus = opus_decoder_create(sampleRate, channels, &err);
    if (err != OPUS_OK || !dec->opus) {
        free(dec);
        return unsupported(env);
    }
    return (jlong)(intptr_t)dec;
}

/*
 * Opus mode: data is a run of packets, each behind a 2-byte big-endian
 * length (as AudioRecorder writes them). All decoded PCM is returned as one
 * array; a packet that fails to decode is skipped, a length running past the
 * end stops parsing. PCM mode: little-endian bytes to shorts.
 */
JNIEXPORT jshortArray JNICALL
Java_com_evredor_AudioDecoder_nativeDecode(JNIEnv *env, jobject thiz, jlong handle,
                                           jbyteArray opusData)
{
    (void)thiz;
    Decoder *dec = (Decoder *)(intptr_t)handle;
    jsize n = opusData ? (*env)->GetArrayLength(env, opusData) : 0;
    if (!dec || n == 0)
        return (*env)->NewShortArray(env, 0);

    uint8_t *in = malloc((size_t)n);
    if (!in)
        return (*env)->NewShortArray(env, 0);
    (*env)->GetByteArrayRegion(env, opusData, 0, n, (jbyte *)in);

    jshortArray out = NULL;
    if (!dec->opus) {
        jsize count = n / 2;  /* a trailing odd byte is dropped */
        jshort *pcm = malloc(sizeof(jshort) * (size_t)(count > 0 ? count : 1));
        if (pcm) {
            for (jsize i = 0; i < count; i++)
                pcm[i] = (jshort)(uint16_t)(in[2 * i] | (in[2 * i + 1] << 8));
            out = (*env)->NewShortArray(env, count);
            if (out)
                (*env)->SetShortArrayRegion(env, out, 0, count, pcm);
            free(pcm);
        } else {
            out = (*env)->NewShortArray(env, 0);
        }
        free(in);
        return out;
    }

    size_t frame_max = (size_t)MAX_FRAME_SAMPLES * (size_t)dec->channels;
    opus_int16 *frame = malloc(sizeof(opus_int16) * frame_max);
    opus_int16 *pcm = NULL;
    size_t total = 0, cap = 0;
    jsize pos = 0;

    while (frame && pos + 2 <= n) {
        int len = (in[pos] << 8) | in[pos + 1];
        pos += 2;
        if (len > n - pos)
            break;  /* truncated packet: framing is lost */
        if (len == 0)
            continue;
        int got = opus_decode(dec->opus, in + pos, len, frame, MAX_FRAME_SAMPLES, 0);
        pos += len;
        if (got <= 0)
            continue;
        size_t add = (size_t)got * (size_t)dec->channels;
        if (total + add > cap) {
            size_t ncap = cap ? cap * 2 : frame_max;
            while (ncap < total + add)
                ncap *= 2;
            opus_int16 *p = realloc(pcm, sizeof(opus_int16) * ncap);
            if (!p)
                break;
            pcm = p;
            cap = ncap;
        }
        memcpy(pcm + total, frame, sizeof(opus_int16) * add);
        total += add;
    }

    out = (*env)->NewShortArray(env, (jsize)total);
    if (out && total > 0)
        (*env)->SetShortArrayRegion(env, out, 0, (jsize)total, pcm);
    free(pcm);
    free(frame);
    free(in);
    return out;
}

JNIEXPORT void JNICALL
Java_com_evredor_AudioDecoder_nativeReset(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    Decoder *dec = (Decoder *)(intptr_t)handle;
    if (dec && dec->opus)
        opus_decoder_ctl(dec->opus, OPUS_RESET_STATE);
}

JNIEXPORT void JNICALL
Java_com_evredor_AudioDecoder_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env; (void)thiz;
    Decoder *dec = (Decoder *)(intptr_t)handle;
    if (!dec)
        return;
    if (dec->opus)
        opus_decoder_destroy(dec->opus);
    free(dec);
}

/* ------------------------------------------------------------------ */
/* Version info (@JvmStatic in the Kotlin object, so static methods)   */
/* ------------------------------------------------------------------ */

JNIEXPORT jstring JNICALL
Java_com_evredor_EvreDorNative_getVersion(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    return (*env)->NewStringUTF(env, EVREDOR_VERSION);
}

JNIEXPORT jstring JNICALL
Java_com_evredor_EvreDorNative_getOpusVersion(JNIEnv *env, jclass clazz)
{
    (void)clazz;
    return (*env)->NewStringUTF(env, opus_get_version_string());
}
