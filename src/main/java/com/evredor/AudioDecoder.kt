package com.evredor

/**
 * Audio Decoder - Supports Opus decoding
 *
 * Decodes audio data to PCM using the native decoder.
 *
 * @param sampleRate Sample rate in Hz (default: 48000)
 * @param channels Number of channels (default: 1)
 * @param bitDepth Bit depth (default: 16)
 * @param enableOpus Enable Opus decoding (default: true)
 */
class AudioDecoder @JvmOverloads constructor(
    sampleRate: Int = 48000,
    channels: Int = 1,
    bitDepth: Int = 16,
    enableOpus: Boolean = true
) {
    /**
     * Zero after destroy. Decode then returns null instead of calling native code with the
     * released handle.
     */
    private var nativeHandle: Long = 0

    init {
        // Arguments pass straight to native code with no checks on this side.
        nativeHandle = nativeCreate(sampleRate, channels, bitDepth, enableOpus)
    }

    /**
     * Decode audio data
     *
     * @param data Encoded or raw audio data
     * @return Decoded PCM data as ShortArray, or null if the decoder was destroyed
     */
    fun decode(data: ByteArray): ShortArray? {
        if (nativeHandle == 0L) return null
        return nativeDecode(nativeHandle, data)
    }

    /**
     * Reset decoder state
     */
    fun reset() {
        if (nativeHandle != 0L) {
            nativeReset(nativeHandle)
        }
    }

    /**
     * Destroy decoder and release resources
     */
    fun destroy() {
        // Clearing the handle turns a second destroy, including the one from finalize, into a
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
    private external fun nativeCreate(sampleRate: Int, channels: Int, bitDepth: Int, enableOpus: Boolean): Long
    private external fun nativeDecode(handle: Long, opusData: ByteArray): ShortArray
    private external fun nativeReset(handle: Long)
    private external fun nativeDestroy(handle: Long)

    companion object {
        init {
            System.loadLibrary("evredor")
        }
    }
}
