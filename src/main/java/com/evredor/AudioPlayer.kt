package com.evredor

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Audio Player for Android using AudioTrack
 *
 * Features:
 * - Plays PCM audio using AudioTrack
 * - Supports Opus decoding for compressed audio
 * - State management (idle, playing, paused)
 */
class AudioPlayer {
    companion object {
        private const val TAG = "AudioPlayer"
    }

    private var audioTrack: AudioTrack? = null
    private var decoder: AudioDecoder? = null
    private var playbackThread: Thread? = null
    /**
     * These flags are atomic because callers set them and the playback thread reads them.
     */
    private val isPlaying = AtomicBoolean(false)
    private val isPaused = AtomicBoolean(false)
    /**
     * The queue is unbounded, so offer never rejects and write never blocks.
     */
    private val audioQueue = LinkedBlockingQueue<ShortArray>()

    // Audio parameters
    private var sampleRate = 48000
    private var channels = 1
    private var bitDepth = 16
    private var enableOpus = true

    // Buffer status
    @Volatile private var bufferedSamples: Long = 0
    /**
     * bufferedSamples grows in write on the caller's thread. playedSamples grows in the playback
     * thread. Each is volatile, so the other thread sees its latest value.
     */
    @Volatile private var playedSamples: Long = 0
    // bufferedSamples when the end was last reported, so each end is reported once.
    private var endedAt: Long = 0

    // Callbacks
    private var onStateChange: ((String) -> Unit)? = null
    /**
     * onPlaybackEnd, and onError raised inside the loop, run on the playback thread, not the
     * caller's.
     */
    private var onPlaybackEnd: (() -> Unit)? = null
    private var onError: ((String) -> Unit)? = null

    /**
     * Initialize the audio player
     */
    fun init(
        sampleRate: Int = 48000,
        channels: Int = 1,
        bitDepth: Int = 16,
        enableOpus: Boolean = true
    ): Boolean {
        this.sampleRate = sampleRate
        this.channels = channels
        this.bitDepth = bitDepth
        this.enableOpus = enableOpus

        // Create decoder for Opus
        decoder = AudioDecoder(sampleRate, channels, bitDepth, enableOpus)

        // Determine audio format for AudioTrack
        val channelConfig = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // 32 selects float encoding and 8 selects 8-bit; any other depth is 16-bit. The playback
        // loop converts the 16-bit samples to the track's encoding.
        val audioFormat = when (bitDepth) {
            8 -> AudioFormat.ENCODING_PCM_8BIT
            16 -> AudioFormat.ENCODING_PCM_16BIT
            32 -> AudioFormat.ENCODING_PCM_FLOAT
            else -> AudioFormat.ENCODING_PCM_16BIT
        }

        // Calculate buffer size
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // getMinBufferSize reports bad parameters through these codes instead of throwing.
        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            onError?.invoke("Failed to get minimum buffer size")
            return false
        }

        // Create AudioTrack
        try {
            // The buffer is twice the minimum for headroom. A minimum of 3840 bytes gives 7680.
            audioTrack = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .setEncoding(audioFormat)
                    .build(),
                bufferSize * 2,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )

            // The constructor can yield an unusable track without throwing, so its state is
            // checked.
            if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                onError?.invoke("Failed to initialize AudioTrack")
                return false
            }
        } catch (e: Exception) {
            onError?.invoke("Failed to create AudioTrack: ${e.message}")
            return false
        }

        updateState("idle")
        return true
    }

    /**
     * Start playback
     */
    fun play(): Boolean {
        if (audioTrack == null) {
            onError?.invoke("AudioTrack not initialized")
            return false
        }

        // A repeated play never starts a second thread. It only resumes if paused.
        if (isPlaying.get()) {
            // Already playing, just resume if paused
            if (isPaused.get()) {
                resume()
            }
            return true
        }

        try {
            audioTrack?.play()
            // The flag must be true before the thread starts, or the loop would see false and exit
            // at once.
            isPlaying.set(true)
            isPaused.set(false)

            // Start playback thread
            playbackThread = Thread(::playbackLoop).apply {
                priority = Thread.MAX_PRIORITY
                start()
            }

            updateState("playing")
            return true
        } catch (e: Exception) {
            onError?.invoke("Failed to start playback: ${e.message}")
            return false
        }
    }

    /**
     * Pause playback
     */
    fun pause() {
        if (!isPlaying.get() || isPaused.get()) return

        try {
            audioTrack?.pause()
            isPaused.set(true)
            updateState("paused")
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing AudioTrack: ${e.message}")
        }
    }

    /**
     * Resume playback
     */
    fun resume() {
        if (!isPlaying.get() || !isPaused.get()) return

        try {
            audioTrack?.play()
            isPaused.set(false)
            updateState("playing")
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming AudioTrack: ${e.message}")
        }
    }

    /**
     * Stop playback
     */
    fun stop() {
        // Clearing isPlaying makes the loop exit. The join waits at most one second, then stop
        // continues regardless.
        isPlaying.set(false)
        isPaused.set(false)

        // Wait for playback thread to finish
        try {
            playbackThread?.join(1000)
        } catch (e: InterruptedException) {
            Log.w(TAG, "Playback thread interrupted")
        }

        try {
            audioTrack?.stop()
            audioTrack?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping AudioTrack: ${e.message}")
        }

        // Counters and decoder state are reset so the next session starts from zero.
        audioQueue.clear()
        bufferedSamples = 0
        playedSamples = 0
        endedAt = 0
        decoder?.reset()

        updateState("idle")
    }

    /**
     * Write audio data to the player
     */
    fun write(data: ByteArray, isOpus: Boolean) {
        // Data written while stopped is dropped, not queued.
        if (!isPlaying.get()) return

        try {
            val pcmData = if (isOpus) {
                decoder?.decode(data)
            } else {
                // Convert bytes to shorts if not Opus
                val samples = data.size / 2
                ShortArray(samples) { i ->
                    ((data[i * 2 + 1].toInt() shl 8) or (data[i * 2].toInt() and 0xFF)).toShort()
                }
            }

            if (pcmData != null && pcmData.isNotEmpty()) {
                audioQueue.offer(pcmData)
                // This counts shorts, not bytes. With stereo, both channels count.
                bufferedSamples += pcmData.size
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error writing audio data: ${e.message}")
            onError?.invoke("Write error: ${e.message}")
        }
    }

    /**
     * Get buffer status
     */
    fun getBufferStatus(): Pair<Long, Long> {
        return Pair(bufferedSamples, playedSamples)
    }

    /**
     * Release resources
     */
    fun destroy() {
        // stop runs first so the loop has been told to exit before the track and decoder are
        // released.
        stop()
        audioTrack?.release()
        audioTrack = null
        decoder?.destroy()
        decoder = null
        onStateChange = null
        onError = null
        onPlaybackEnd = null
    }

    /**
     * Set callback for state changes
     */
    fun setOnStateChange(callback: (String) -> Unit) {
        onStateChange = callback
    }

    /**
     * Set callback for errors
     */
    fun setOnError(callback: (String) -> Unit) {
        onError = callback
    }

    /**
     * Set callback for playback end
     */
    fun setOnPlaybackEnd(callback: () -> Unit) {
        onPlaybackEnd = callback
    }

    /**
     * Main playback loop running in separate thread
     */
    private fun playbackLoop() {
        while (isPlaying.get()) {
            // While paused, the loop wakes every 10 ms instead of blocking.
            if (isPaused.get()) {
                Thread.sleep(10)
                continue
            }

            try {
                // Get audio data from queue
                val data = audioQueue.poll()

                if (data != null) {
                    // A pause cuts a blocking write short; the rest of the chunk follows it.
                    val bytes = if (bitDepth == 8) ByteArray(data.size) { ((data[it].toInt() shr 8) + 128).toByte() } else null
                    val floats = if (bitDepth == 32) FloatArray(data.size) { data[it] / 32768f } else null
                    var offset = 0
                    while (offset < data.size && isPlaying.get()) {
                        // Returns the number of samples written, or a negative error code.
                        val written = when {
                            bytes != null -> audioTrack?.write(bytes, offset, data.size - offset)
                            floats != null -> audioTrack?.write(floats, offset, data.size - offset, AudioTrack.WRITE_BLOCKING)
                            else -> audioTrack?.write(data, offset, data.size - offset)
                        } ?: 0
                        if (written > 0) {
                            playedSamples += written
                            offset += written
                        } else {
                            if (written < 0) Log.e(TAG, "AudioTrack write error: $written")
                            break
                        }
                    }
                } else {
                    // No data available yet, wait a bit before trying again
                    Thread.sleep(5)

                    // Check if we've played everything
                    if (audioQueue.isEmpty() && bufferedSamples > 0 && playedSamples >= bufferedSamples && endedAt != bufferedSamples) {
                        // Playback finished
                        endedAt = bufferedSamples
                        onPlaybackEnd?.invoke()
                    }
                }
            } catch (e: InterruptedException) {
                // Interruption ends the loop without reporting an error.
                break
            } catch (e: Exception) {
                Log.e(TAG, "Playback loop error: ${e.message}")
                onError?.invoke("Playback error: ${e.message}")
                // Any other exception is reported, then ends the playback thread.
                break
            }
        }
    }

    /**
     * Update player state
     */
    private fun updateState(state: String) {
        onStateChange?.invoke(state)
    }
}
