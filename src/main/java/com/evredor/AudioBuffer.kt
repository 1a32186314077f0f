package com.evredor

/**
 * Buffer for audio data
 *
 * This class wraps a native buffer implementation for
 * audio data streaming and buffering.
 */
class AudioBuffer @JvmOverloads constructor(capacity: Int = 65536) {
    /**
     * Zero means no native buffer exists. Every method checks it and returns an empty result
     * rather than pass a dead handle to native code.
     */
    private var nativeHandle: Long = 0

    init {
        nativeHandle = nativeCreate(capacity)
    }

    /**
     * Write data to buffer
     *
     * @param data Byte array to write
     * @return Number of bytes written
     */
    fun write(data: ByteArray): Int {
        if (nativeHandle == 0L) return 0
        return nativeWrite(nativeHandle, data, data.size)
    }

    /**
     * Write specified size of data to buffer
     *
     * @param data Byte array to write
     * @param size Number of bytes to write
     * @return Number of bytes written
     */
    fun write(data: ByteArray, size: Int): Int {
        if (nativeHandle == 0L) return 0
        // Clamping to the array length keeps native code inside the array. For example, size 100
        // with a 64-byte array writes at most 64 bytes.
        return nativeWrite(nativeHandle, data, minOf(size, data.size))
    }

    /**
     * Read data from buffer
     *
     * @param size Number of bytes to read
     * @return Byte array read from buffer (may be smaller than requested)
     */
    fun read(size: Int): ByteArray {
        if (nativeHandle == 0L) return ByteArray(0)

        val buffer = ByteArray(size)
        val bytesRead = nativeRead(nativeHandle, buffer, size)

        // A full read returns the array as is. A short read returns a trimmed copy, so the result
        // length always equals the bytes read.
        return if (bytesRead == size) {
            buffer
        } else {
            buffer.copyOf(bytesRead)
        }
    }

    /**
     * Read data from buffer into existing array
     *
     * @param buffer Buffer to read into
     * @param size Number of bytes to read
     * @return Number of bytes read
     */
    fun read(buffer: ByteArray, size: Int): Int {
        if (nativeHandle == 0L) return 0
        return nativeRead(nativeHandle, buffer, minOf(size, buffer.size))
    }

    /**
     * Get number of available bytes in buffer
     *
     * @return Number of bytes available for reading
     */
    fun available(): Int {
        if (nativeHandle == 0L) return 0
        return nativeAvailable(nativeHandle)
    }

    /**
     * Clear all data from buffer
     */
    fun clear() {
        if (nativeHandle != 0L) {
            nativeClear(nativeHandle)
        }
    }

    /**
     * Destroy buffer and release resources
     */
    fun destroy() {
        // Zeroing the handle makes destroy idempotent, so finalize after an explicit destroy does
        // not free twice.
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0
        }
    }

    protected fun finalize() {
        destroy()
    }

    // Native methods
    private external fun nativeCreate(capacity: Int): Long
    private external fun nativeWrite(handle: Long, data: ByteArray, size: Int): Int
    private external fun nativeRead(handle: Long, data: ByteArray, size: Int): Int
    private external fun nativeAvailable(handle: Long): Int
    private external fun nativeClear(handle: Long)
    private external fun nativeDestroy(handle: Long)

    /**
     * The library loads on first use of the class, before any native method can run.
     */
    companion object {
        init {
            System.loadLibrary("evredor")
        }
    }
}
