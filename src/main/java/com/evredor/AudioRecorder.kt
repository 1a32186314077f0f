/*
 * Captures microphone audio with AudioRecord, converts every read to 16-bit samples, reports an
 * RMS volume for each read, and passes the samples to an AudioEncoder whose output goes to the
 * audio-data callback. The callbacks should be set before init, because init reports failures only
 * through the error callback. init must succeed before start. start launches the recording thread.
 * The control methods and that thread share only the two atomic flags, which the thread polls.
 * stop clears them and waits for the thread to end, and destroy calls stop before releasing the
 * recorder and encoder.
 */
package com.evredor

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Audio recording engine using AudioRecord
 * Runs on a dedicated thread
 */
class AudioRecorder(private val context: ReactApplicationContext) {

    companion object {
        private const val TAG = "AudioRecorder"
    }

    /**
     * Created by init. It stays null until then and again after destroy, so start fails until init
     * is called again.
     */
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null

    // State tracking
    private val isRecording = AtomicBoolean(false)
    /**
     * While set, the loop sleeps instead of reading. The AudioRecord itself is not stopped.
     */
    private val isPaused = AtomicBoolean(false)

    // Configuration
    private var sampleRate = 48000
    private var channels = 1
    private var bitDepth = 16
    private var enableOpus = true
    private var opusBitrate = 24000
    /**
     * Also sets the samples per channel taken in each read of the loop: 960 at 48000 Hz is 20 ms
     * of audio.
     */
    private var opusFrameSize = 960

    // Encoder
    private var encoder: AudioEncoder? = null

    // Callbacks
    private var onAudioData: ((ByteArray, Boolean) -> Unit)? = null
    /**
     * init and start call these on the caller's thread; the recording loop calls them on its own
     * thread.
     */
    private var onError: ((String) -> Unit)? = null
    private var onStateChange: ((String) -> Unit)? = null
    private var onVolumeChange: ((Float) -> Unit)? = null

    /**
     * Initialize the audio recorder with configuration
     */
    fun init(
        sampleRate: Int = 48000,
        channels: Int = 1,
        bitDepth: Int = 16,
        enableOpus: Boolean = true,
        opusBitrate: Int = 24000,
        opusFrameSize: Int = 960
    ): Boolean {
        this.sampleRate = sampleRate
        this.channels = channels
        this.bitDepth = bitDepth
        this.enableOpus = enableOpus
        this.opusBitrate = opusBitrate
        this.opusFrameSize = opusFrameSize

        // Check permission
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The configuration fields are already stored at this point even though init fails.
            onError?.invoke("Missing RECORD_AUDIO permission")
            return false
        }

        // Initialize encoder
        encoder = AudioEncoder(
            sampleRate = sampleRate,
            channels = channels,
            bitDepth = bitDepth,
            enableOpus = enableOpus,
            opusBitrate = opusBitrate,
            opusFrameSize = opusFrameSize
        )

        // Calculate buffer size
        val channelConfig =
            if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        // Only 8 and 32 are mapped specially; any other depth, 24 included, records as 16-bit PCM.
        val audioFormat = when (bitDepth) {
            8 -> AudioFormat.ENCODING_PCM_8BIT
            32 -> AudioFormat.ENCODING_PCM_FLOAT
            else -> AudioFormat.ENCODING_PCM_16BIT
        }

        // The result is in bytes and depends on rate, channel mask and encoding together.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            onError?.invoke("Failed to get minimum buffer size")
            return false
        }

        try {
            // Twice the minimum gives the recorder room while the loop is busy; a minimum of 3840
            // bytes becomes 7680.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize * 2
            )

            // A constructor that does not throw can still leave the recorder unusable, so its
            // state is checked too.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                onError?.invoke("Failed to initialize AudioRecord")
                return false
            }
            Log.i(
                TAG,
                "AudioRecord initialized: requested=$sampleRate, actual=${audioRecord?.sampleRate ?: 0}, channels=$channels, bitDepth=$bitDepth, enableOpus=$enableOpus"
            )
        } catch (e: SecurityException) {
            onError?.invoke("Permission denied: ${e.message}")
            return false
        } catch (e: Exception) {
            onError?.invoke("Failed to create AudioRecord: ${e.message}")
            return false
        }

        updateState("idle")
        return true
    }

    /**
     * Start recording audio
     */
    fun start(): Boolean {
        if (audioRecord == null) {
            onError?.invoke("AudioRecord not initialized")
            return false
        }

        // A repeated call reports success without starting a second thread.
        if (isRecording.get()) {
            return true // Already recording
        }

        try {
            // Capture starts before the flag is set, so the loop's first read finds a running
            // recorder.
            audioRecord?.startRecording()
            isRecording.set(true)
            isPaused.set(false)

            // Start recording thread
            recordingThread = Thread {
                recordingLoop()
            }.apply {
                priority = Thread.MAX_PRIORITY
                start()
            }

            updateState("recording")
            return true
        } catch (e: Exception) {
            onError?.invoke("Failed to start recording: ${e.message}")
            return false
        }
    }

    /**
     * Stop recording audio
     */
    fun stop() {
        // Clearing the flag makes the loop exit at its next check. join waits at most one second
        // for the current read to finish.
        isRecording.set(false)
        isPaused.set(false)

        try {
            recordingThread?.join(1000)
        } catch (e: InterruptedException) {
            Log.w(TAG, "Recording thread interrupted")
        }

        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping AudioRecord: ${e.message}")
        }

        // Resetting the encoder means the next start begins with a fresh encoder state.
        encoder?.reset()
        updateState("idle")
    }

    /**
     * Pause recording
     */
    fun pause() {
        // Pausing is allowed only while recording and not already paused; otherwise nothing
        // changes and no state event fires.
        if (isRecording.get() && !isPaused.get()) {
            isPaused.set(true)
            updateState("paused")
        }
    }

    /**
     * Resume recording
     */
    fun resume() {
        if (isRecording.get() && isPaused.get()) {
            isPaused.set(false)
            updateState("recording")
        }
    }

    /**
     * Destroy and release resources
     */
    fun destroy() {
        // stop runs first so the recording thread has had its chance to finish before the recorder
        // is released.
        stop()
        audioRecord?.release()
        audioRecord = null
        encoder?.destroy()
        encoder = null
        onAudioData = null
        onError = null
        onStateChange = null
    }

    /**
     * Set audio data callback
     */
    fun setOnAudioData(callback: (ByteArray, Boolean) -> Unit) {
        onAudioData = callback
    }

    /**
     * Set error callback
     */
    fun setOnError(callback: (String) -> Unit) {
        onError = callback
    }

    /**
     * Set state change callback
     */
    fun setOnStateChange(callback: (String) -> Unit) {
        onStateChange = callback
    }

    /**
     * Set volume change callback
     */
    fun setOnVolumeChange(callback: (Float) -> Unit) {
        onVolumeChange = callback
    }

    /**
     * Main recording loop running on dedicated thread
     */
    private fun recordingLoop() {
        // Interleaved samples per read: 960 frames in stereo gives 1920 samples.
        val bufferSize = opusFrameSize * channels
        val audioBuffer = ShortArray(bufferSize)
        // 8-bit and float recordings are read into these, then converted to the 16-bit samples
        // that the volume and the encoder take.
        val byteBuffer = ByteArray(bufferSize)
        val floatBuffer = FloatArray(bufferSize)
        var frameCount = 0
        var totalSamples = 0L

        Log.i(TAG, "Recording loop started: frameSize=$bufferSize, enableOpus=$enableOpus")

        while (isRecording.get()) {
            // Handle pause
            if (isPaused.get()) {
                Thread.sleep(10)
                continue
            }

            // Read audio data
            val samplesRead = when (bitDepth) {
                // 8-bit PCM is unsigned and centred on 128. It is shifted to signed and scaled by
                // 256: 128 becomes 0, 255 becomes 32512, and 0 becomes -32768.
                8 -> (audioRecord?.read(byteBuffer, 0, bufferSize) ?: -1).also { n ->
                    for (i in 0 until n) audioBuffer[i] = (((byteBuffer[i].toInt() and 0xFF) - 128) shl 8).toShort()
                }
                // Float samples in -1..1 are scaled by 32768 and clamped: 1.0 gives 32768, which
                // is clamped to 32767.
                32 -> (audioRecord?.read(floatBuffer, 0, bufferSize, AudioRecord.READ_BLOCKING) ?: -1).also { n ->
                    for (i in 0 until n) audioBuffer[i] = (floatBuffer[i] * 32768).toInt().coerceIn(-32768, 32767).toShort()
                }
                else -> audioRecord?.read(audioBuffer, 0, bufferSize) ?: -1
            }

            // The read result counts samples, not bytes. Zero means nothing was read, so the loop
            // simply retries; only a negative value ends it.
            if (samplesRead > 0) {
                frameCount++
                totalSamples += samplesRead

                // Calculate RMS for volume level
                var sumSquares = 0.0
                // The products are summed as doubles, so large squared values do not overflow.
                for (i in 0 until samplesRead) {
                    sumSquares += audioBuffer[i] * audioBuffer[i].toDouble()
                }
                // The RMS is normalised to full scale, so samples that all sit at 16384 give about
                // 0.5.
                val rms = Math.sqrt(sumSquares / samplesRead) / Short.MAX_VALUE
                onVolumeChange?.invoke(rms.toFloat())

                // Statistics are logged for the first frame and every 50th, which at 20 ms frames
                // is about once a second.
                if (frameCount == 1 || frameCount % 50 == 0) {
                    val minSample = audioBuffer.take(samplesRead).minOrNull()?.toInt() ?: 0
                    val maxSample = audioBuffer.take(samplesRead).maxOrNull()?.toInt() ?: 0
                    val avgSample = audioBuffer.take(samplesRead).map { abs(it.toInt()) }.average().toInt()
                    Log.i(TAG, "Frame $frameCount: read=$samplesRead samples, range=[$minSample, $maxSample], avgAbs=$avgSample, volume=${String.format("%.3f", rms)}")
                }

                // A short read is trimmed so the encoder sees only fresh samples. A full read
                // passes the shared buffer, which the next read overwrites.
                val dataToEncode = if (samplesRead < bufferSize) {
                    audioBuffer.copyOf(samplesRead)
                } else {
                    audioBuffer
                }

                // A null or empty result delivers nothing for this frame.
                val encoded = encoder?.encode(dataToEncode)
                if (encoded != null && encoded.isNotEmpty()) {
                    if (frameCount == 1) {
                        Log.i(TAG, "First encoded frame: ${encoded.size} bytes, enableOpus=$enableOpus")
                    }

                    if (enableOpus) {
                        // Prefix each Opus packet with its 2-byte big-endian length
                        val lenPrefixed = ByteArray(2 + encoded.size)
                        // A 300-byte packet gets the prefix 0x01 0x2C. Two bytes can only express
                        // lengths up to 65535.
                        lenPrefixed[0] = ((encoded.size shr 8) and 0xFF).toByte()
                        lenPrefixed[1] = (encoded.size and 0xFF).toByte()
                        System.arraycopy(encoded, 0, lenPrefixed, 2, encoded.size)

                        // The Boolean argument tells the receiver whether the bytes are Opus
                        // (true) or PCM (false).
                        onAudioData?.invoke(lenPrefixed, true)
                    } else {
                        // PCM mode: just send raw data
                        onAudioData?.invoke(encoded, false)
                    }
                }
            } else if (samplesRead < 0) {
                // Error reading data
                Log.e(TAG, "AudioRecord read error: $samplesRead")
                // The error is reported on the recording thread before the state changes to idle.
                onError?.invoke("Recording read error: $samplesRead")
                // The recorder counts as stopped, so a later start begins a new loop.
                isRecording.set(false)
                updateState("idle")
                break
            }
        }

        // Logged on both a normal stop and a read-error exit.
        Log.i(TAG, "Recording loop ended: $frameCount frames, $totalSamples total samples")
    }

    /**
     * Every state change, including "idle", "recording" and "paused", goes through this one
     * callback.
     */
    private fun updateState(state: String) {
        onStateChange?.invoke(state)
    }
}
