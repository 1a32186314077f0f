/*
 * Robolectric tests that run RNEvreDorModule's recorder and player end to end, through the
 * JS-facing methods and the events the Host rule collects. Each test feeds the microphone a fixed
 * 440 Hz sine and gathers every byte the AudioTrack receives into played. That lets recorded
 * payloads be compared with the signal, and played bytes with what was written. The tests cover
 * Opus and raw PCM round trips, 8- and 32-bit formats, the permission flows, refusals before init,
 * malformed input, and the AudioBuffer ring on its own.
 */
package com.evredor

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioTrack
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.Result
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Robolectric's AudioTrack shadow hands only byte writes to its listeners; the player writes shorts. */
@Implements(AudioTrack::class)
class ShortWritingAudioTrack : ShadowAudioTrack() {
    /**
     * Each short becomes two little-endian bytes for the byte write, and the byte count is halved
     * on the way back. Writing 960 shorts passes 1920 bytes and returns 960 when all of them are
     * taken.
     */
    @Implementation fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int =
        native_write_byte(littleEndian(data.copyOfRange(off, off + size)), 0, 2 * size, format, blocking) / 2
    /**
     * Floats work the same way at four bytes each, so 960 floats pass 3840 bytes.
     */
    @Implementation fun native_write_float(data: FloatArray, off: Int, size: Int, format: Int, blocking: Boolean): Int =
        native_write_byte(littleEndian(data.copyOfRange(off, off + size)), 0, 4 * size, format, blocking) / 4
}

/**
 * Example: the short 0x0102 becomes the bytes 0x02 then 0x01, which is the byte order the
 * recorder's raw payloads are compared in.
 */
fun littleEndian(pcm: ShortArray): ByteArray =
    ByteBuffer.allocate(2 * pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm) }.array()
fun littleEndian(pcm: FloatArray): ByteArray =
    ByteBuffer.allocate(4 * pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(pcm) }.array()

class AwareActivity : AppCompatActivity(), PermissionAwareActivity {
    // Stores the listener instead of asking the user, so a test can answer the request itself by
    // calling onRequestPermissionsResult.
    var listener: PermissionListener? = null
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
        this.listener = listener
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShortWritingAudioTrack::class])
class RNEvreDorTest {
    @get:Rule val host = Host()
    /**
     * This is lazy because JUnit builds the test object before it applies the Host rule; the
     * module is looked up on first use inside a test.
     */
    private val evredor by lazy { host.module<RNEvreDorModule>("RNEvreDor") }
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val played = ByteArrayOutputStream()
    /** The microphone's signal: 440 Hz at half scale, ten 20 ms frames at 48 kHz. */
    private val signal = ShortArray(9600) { (16384 * sin(2 * PI * 440 * it / 48000)).toInt().toShort() }

    @Before fun microphoneAndSpeaker() {
        var pos = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    // Hands out the signal once, in order. When it runs out, reads return 0 after
                    // a 5 ms sleep, so the recording loop waits instead of spinning.
                    val n = minOf(size, signal.size - pos)
                    if (n <= 0) return 0.also { Thread.sleep(5) }
                    signal.copyInto(a, off, pos, pos + n)
                    return n.also { pos += n }
                }
                override fun readInFloatArray(a: FloatArray, off: Int, size: Int, blocking: Boolean) = ShortArray(size).let { s ->
                    readInShortArray(s, 0, size, blocking).also { n -> for (i in 0 until n) a[off + i] = s[i] / 32768f }
                }
            }
        }
        // AudioTrack writes come from the player's thread, so appending to played happens under
        // its lock, and so do reads.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }
    }

    private fun call(f: (Result) -> Unit) = Result().also(f)
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 5 ms and fails with the given message after five seconds.
        while (!done()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(5) }
    }
    private fun map(event: Any?) = (event as ReadableMap).toHashMap()
    private fun states(of: String) = host.eventsNamed("on${of}StateChange").map { map(it)["state"] }
    /** The recorder's payloads, each checked for its isOpus flag. */
    private fun payloads(opus: Boolean) = host.eventsNamed("onAudioData").map { map(it) }
        .map { assertEquals(opus, it["isOpus"]); Base64.decode(it["data"] as String, Base64.NO_WRAP) }
    private fun write(data: ByteArray, opus: Boolean) = evredor.playerWrite(Base64.encodeToString(data, Base64.NO_WRAP), opus)
    private fun playedBytes() = synchronized(played) { played.toByteArray() }
    private fun permission(status: String, granted: Boolean) = mapOf("status" to status, "granted" to granted)

    @Test fun packageRegistersModuleWithBothVersions() {
        assertEquals("1.0.0", evredor.constants["version"])
        assertTrue(evredor.constants["opusVersion"] as String, (evredor.constants["opusVersion"] as String).startsWith("libopus 1."))
    }

    @Test fun opusRoundTrip() {
        app.grantPermissions(RECORD_AUDIO)
        assertEquals(true, call { evredor.recorderInit(JavaOnlyMap(), it) }.value)
        assertEquals(true, call { evredor.recorderStart(it) }.value)
        await("ten packets") { payloads(true).size >= 10 }
        evredor.recorderStop(Result())
        assertEquals(listOf("idle", "recording", "idle"), states("Recorder"))
        val packets = payloads(true)
        assertEquals(10, packets.size)
        // Each packet starts with a two-byte big-endian length of the rest. For example, a 62-byte
        // packet opening with 0x00 0x3C holds 60 bytes of Opus data.
        for (p in packets) assertEquals(p.size - 2, (p[0].toInt() and 0xFF shl 8) or (p[1].toInt() and 0xFF))
        // 24 kbps is 60 bytes a 20 ms packet (Opus's own choice would be about twice that).
        assertEquals(60.0, packets.map { it.size - 2 }.average(), 20.0)
        // A half-scale sine's RMS is 0.5 / sqrt(2).
        assertEquals(0.3536, map(host.eventsNamed("onVolumeChange")[0])["volume"] as Double, 0.002)

        assertEquals(true, call { evredor.playerInit(JavaOnlyMap(), it) }.value)
        assertEquals(true, call { evredor.playerPlay(it) }.value)
        // All ten packets, length prefixes included, are joined into one write, and the player
        // must split them by those prefixes.
        write(packets.reduce(ByteArray::plus), true)
        await("playback end") { host.eventsNamed("onPlaybackEnd").isNotEmpty() }
        Thread.sleep(100)
        // The extra wait checks that the end of playback is reported once and not again.
        assertEquals(1, host.eventsNamed("onPlaybackEnd").size)
        // The status counts samples, not bytes: ten packets of 960 decoded samples give 9600.
        assertEquals(mapOf("buffered" to 9600.0, "played" to 9600.0), map(call { evredor.playerGetBufferStatus(it) }.value))
        // Reaching the end of playback emits no state change back to idle.
        assertEquals(listOf("idle", "playing"), states("Player"))
        val out = ByteBuffer.wrap(playedBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { b -> ShortArray(b.remaining()).also { b.get(it) } }
        assertEquals(signal.size, out.size)
        // Opus delays its output by a few ms: the decoded PCM, at its best lag, stays close to the signal.
        val energy = (0 until 8000).sumOf { signal[it].toDouble() * signal[it] }
        // Lags of up to 480 samples (10 ms) are tried over the first 8000 samples; 8000 + 480
        // still stays within the 9600 played. The best sum of squared differences must be under 1%
        // of the signal's energy.
        val error = (0..480).minOf { lag -> (0 until 8000).sumOf { (out[it + lag] - signal[it]).toDouble().let { d -> d * d } } } / energy
        assertTrue("relative error $error", error < 0.01)
    }

    @Test fun pcmModeCarriesTheRawSamplesBothWays() {
        app.grantPermissions(RECORD_AUDIO)
        // Setting enableOpus to false switches both directions to raw 16-bit little-endian PCM.
        val pcm = JavaOnlyMap.of("enableOpus", false)
        evredor.recorderInit(pcm, Result())
        evredor.recorderStart(Result())
        await("all samples") { payloads(false).sumOf { it.size } >= 2 * signal.size }
        evredor.recorderPause()
        evredor.recorderResume()
        evredor.recorderStop(Result())
        evredor.recorderDestroy()
        // destroy reports idle again, even though stop has already done so.
        assertEquals(listOf("idle", "recording", "paused", "recording", "idle", "idle"), states("Recorder"))
        val bytes = payloads(false).reduce(ByteArray::plus)
        // Raw mode must deliver the signal byte for byte and in order, with nothing dropped.
        assertArrayEquals(littleEndian(signal), bytes)

        evredor.playerInit(pcm, Result())
        evredor.playerPlay(Result())
        write(bytes, false)
        await("all played") { playedBytes().size >= bytes.size }
        assertArrayEquals(bytes, playedBytes())
        evredor.playerPause()
        evredor.playerResume()
        evredor.playerStop()
        assertEquals(listOf("idle", "playing", "paused", "playing", "idle"), states("Player"))
        // stop empties the buffer and resets both counters.
        assertEquals(mapOf("buffered" to 0.0, "played" to 0.0), map(call { evredor.playerGetBufferStatus(it) }.value))
        evredor.playerDestroy()
    }

    @Test fun floatRecordingAndEightBitOrFloatPlaybackCarryTheSixteenBitSamples() {
        app.grantPermissions(RECORD_AUDIO)
        // With bitDepth 32 the recorder reads floats, yet the payloads must still equal the 16-bit
        // signal, so the float readings convert back without loss.
        evredor.recorderInit(JavaOnlyMap.of("enableOpus", false, "bitDepth", 32), Result())
        evredor.recorderStart(Result())
        await("all samples") { payloads(false).sumOf { it.size } >= 2 * signal.size }
        evredor.recorderStop(Result())
        assertArrayEquals(littleEndian(signal), payloads(false).reduce(ByteArray::plus))

        for (depth in listOf(8, 32)) {
            // played is cleared for each depth, so every pass compares only its own output.
            synchronized(played) { played.reset() }
            evredor.playerInit(JavaOnlyMap.of("enableOpus", false, "bitDepth", depth), Result())
            evredor.playerPlay(Result())
            write(littleEndian(signal), false)
            // 8-bit output is unsigned, with 128 as silence: 16384 becomes 64 + 128 = 192, and
            // -16384 becomes 64. 32-bit output is s / 32768 as little-endian floats.
            val device = if (depth == 8) ByteArray(signal.size) { ((signal[it].toInt() shr 8) + 128).toByte() }
                else littleEndian(FloatArray(signal.size) { signal[it] / 32768f })
            await("all played at $depth bits") { playedBytes().size >= device.size }
            assertArrayEquals(device, playedBytes())
            evredor.playerDestroy()
        }
    }

    @Test fun permissionBranches() {
        // With no current activity, requestPermission rejects, while checkPermission still answers
        // "denied" because nothing is granted yet.
        assertEquals("NO_ACTIVITY: No current activity", call { evredor.requestPermission(it) }.rejection)
        assertEquals(permission("denied", false), map(call { evredor.checkPermission(it) }.value))

        val other = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.resume(other)
        // A plain activity gets the system request, and the promise resolves "undetermined" at
        // once, without waiting for the user's answer.
        assertEquals(permission("undetermined", false), map(call { evredor.requestPermission(it) }.value))
        assertArrayEquals(arrayOf(RECORD_AUDIO), shadowOf(other).lastRequestedPermission.requestedPermissions)

        val aware = Robolectric.buildActivity(AwareActivity::class.java).setup().get()
        host.resume(aware)
        for ((result, expected) in listOf(PERMISSION_GRANTED to permission("granted", true), PERMISSION_DENIED to permission("denied", false))) {
            val answer = call { evredor.requestPermission(it) }
            // A result for another request code is not handled and leaves the promise unsettled;
            // only code 1001 settles it.
            assertFalse(aware.listener!!.onRequestPermissionsResult(7, arrayOf(RECORD_AUDIO), intArrayOf(result)))
            assertEquals(0, answer.settled)
            assertTrue(aware.listener!!.onRequestPermissionsResult(1001, arrayOf(RECORD_AUDIO), intArrayOf(result)))
            assertEquals(expected, map(answer.value))
        }

        app.grantPermissions(RECORD_AUDIO)
        aware.listener = null
        assertEquals(permission("granted", true), map(call { evredor.checkPermission(it) }.value))
        // Once the permission is granted, requestPermission resolves without asking again, so no
        // listener is registered.
        assertEquals(permission("granted", true), map(call { evredor.requestPermission(it) }.value))
        assertEquals(null, aware.listener)
    }

    @Test fun recorderRefusesBeforeInitAndWithoutPermission() {
        // Before init, start rejects without emitting an error event; only the two later failures
        // below emit onRecorderError.
        assertEquals("START_ERROR: Failed to start recording", call { evredor.recorderStart(it) }.rejection)
        app.denyPermissions(RECORD_AUDIO)
        assertEquals("INIT_ERROR: Failed to initialize recorder", call { evredor.recorderInit(JavaOnlyMap(), it) }.rejection)
        assertEquals("START_ERROR: Failed to start recording", call { evredor.recorderStart(it) }.rejection)
        assertEquals(listOf("Missing RECORD_AUDIO permission", "AudioRecord not initialized"),
            host.eventsNamed("onRecorderError").map { map(it)["message"] })
        // A failed init or start emits no state changes.
        assertEquals(emptyList<Any>(), states("Recorder"))
        app.grantPermissions(RECORD_AUDIO)
        // Opus is on by default, so init rejects both a 44100 Hz rate and an opusFrameSize of
        // 1000.
        for (opus in listOf(JavaOnlyMap.of("sampleRate", 44100), JavaOnlyMap.of("opusFrameSize", 1000))) {
            assertEquals("INIT_ERROR: Unsupported Opus settings", call { evredor.recorderInit(opus, it) }.rejection)
        }
    }

    @Test fun playerRefusesBeforeInitAndReportsMalformedData() {
        assertEquals("PLAY_ERROR: Failed to start playback", call { evredor.playerPlay(it) }.rejection)
        assertEquals("INIT_ERROR: Unsupported Opus settings", call { evredor.playerInit(JavaOnlyMap.of("sampleRate", 44100), it) }.rejection)
        evredor.playerInit(JavaOnlyMap(), Result())
        evredor.playerPlay(Result())
        evredor.playerWrite("not base64!", true)
        // Player errors arrive under the key "error", while recorder errors use "message".
        assertEquals(listOf("Failed to write audio data: bad base-64"), host.eventsNamed("onPlayerError").map { map(it)["error"] })
    }

    @Test fun ringBufferWrapsAndKeepsWhatFits() {
        val buffer = AudioBuffer(8)
        assertEquals(6, buffer.write(byteArrayOf(1, 2, 3, 4, 5, 6)))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), buffer.read(4))
        // Only two bytes remain in use, so just six of the seven fit and 13 is dropped; the buffer
        // is now full and has wrapped round its end.
        assertEquals(6, buffer.write(byteArrayOf(7, 8, 9, 10, 11, 12, 13)))
        assertEquals(8, buffer.available())
        // read returns only what is there, 8 of the 10 asked for, in write order across the wrap.
        assertArrayEquals(byteArrayOf(5, 6, 7, 8, 9, 10, 11, 12), buffer.read(10))
        buffer.write(byteArrayOf(1, 2))
        buffer.clear()
        assertEquals(0, buffer.available())
        buffer.destroy()
    }
}
