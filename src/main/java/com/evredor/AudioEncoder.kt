package com.evredor

/**
 * Audio Encoder - Supports Opus encoding
 *
 * Encodes PCM audio data using the native encoder.
 *
 * @param sampleRate Sample rate in Hz (default: 48000)
 * @param channels Number of channels (default: 1)
 * @param bitDepth Bit depth (default: 16)
 * @param enableOpus Enable Opus encoding (default: true)
 * @param opusBitrate Opus bitrate in bps (default: 24000)
 * @param opusFrameSize Opus frame size in samples (default: 960)
 */
class AudioEncoder @JvmOverloads constructor(
    sampleRate: Int = 48000,
    channels: Int = 1,
    bitDepth: Int = 16,
    enableOpus: Boolean = true,
    opusBitrate: Int = 24000,
    opusFrameSize: Int = 960
) {
    /**
     * Zero after destroy. Encode then returns null instead of reaching native code.
     */
    private var nativeHandle: Long = 0

    init {
        // Nothing is validated here. With the defaults, 960 samples at 48000 Hz gives 20 ms
        // frames.
        nativeHandle = nativeCreate(sampleRate, channels, bitDepth, enableOpus, opusBitrate, opusFrameSize)
    }

    /**
     * Encode PCM audio data
     *
     * @param pcmData PCM audio data as ShortArray
     * @return Encoded audio data, or null if the encoder was destroyed
     */
    fun encode(pcmData: ShortArray): ByteArray? {
        if (nativeHandle == 0L) return null
        return nativeEncode(nativeHandle, pcmData)
    }

    /**
     * Reset encoder state
     */
    fun reset() {
        if (nativeHandle != 0L) {
            nativeReset(nativeHandle)
        }
    }

    /**
     * Destroy encoder and release resources
     */
    fun destroy() {
        // Clearing the handle turns a repeated destroy, including the one from finalize, into a
        // no-op.
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0
        }
    }

    protected fun finalize() {
        destroy()
    }

    // Native methods
    private external fun nativeCreate(sampleRate: Int, channels: Int, bitDepth: Int, enableOpus: Boolean, opusBitrate: Int, opusFrameSize: Int): Long
    private external fun nativeEncode(handle: Long, pcmData: ShortArray): ByteArray
    private external fun nativeReset(handle: Long)
    private external fun nativeDestroy(handle: Long)

    companion object {
        init {
            System.loadLibrary("evredor")
        }
    }
}
