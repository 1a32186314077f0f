/*
 * Tests the storage-side native modules: the shared key-value module against the dev-tool
 * provider, 7z extraction by the Archive module from files and from assets, and how
 * AppDownloaderModule picks its channel and app store. Modules come from Host. They are called
 * either directly or by reflection, the way the bridge calls @ReactMethods. Asynchronous outcomes
 * are awaited on mocked Promises with Mockito's timeout verification, and synchronous ones are
 * read from Result. Archives are written with commons-compress, and a hand-built APK file carrying
 * a channel block is set as the app's APK path.
 */
package com.talsaza.mathufo

import androidx.appcompat.app.AppCompatActivity
import android.app.LoadedApk
import android.content.Intent
import android.content.pm.PackageInfo
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.talsaza.mathufo.customplugin.LzmaArchive.ArchiveModule
import com.talsaza.mathufo.customplugin.appdownloader.AppDownloaderModule
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboCursor
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class StorageModulesTest {
    @get:Rule val host = Host()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, but Host caches modules, so every use returns the same ArchiveModule.
     */
    private val archive get() = host.module<ArchiveModule>("Archive")

    /**
     * Creates and resumes an activity, then makes it current so modules that start screens or read
     * a resolver use it.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().also { host.resume(it) }

    /** Calls a @ReactMethod as the bridge does (it makes private ones accessible). */
    private fun call(module: NativeModule, name: String, vararg args: Any?) =
        module.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(module, *args)

    /**
     * Writes each (name, text) pair as one entry; a name such as "dir/b.txt" makes the extractor
     * create the folder. Returns the file so it can be passed straight to unzip.
     */
    private fun sevenZ(file: File, vararg entries: Pair<String, String>) = file.also {
        SevenZOutputFile(it).use { out ->
            for ((name, text) in entries) {
                out.putArchiveEntry(SevenZArchiveEntry().apply { this.name = name })
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
    }

    /** The rejection's message (Result records none: unzip rejects with a Throwable). */
    private fun rejection(p: Promise, wait: Long = 5000): String? =
        ArgumentCaptor.forClass(Throwable::class.java).also { verify(p, timeout(wait)).reject(it.capture()) }.value.message

    @Test fun shareKVReadsAndUpdatesTheDevToolProvider() {
        val kv = host.module<NativeModule>("ShareKVModule")
        fun get(key: String) = Result().also { call(kv, "getShareKV", key, it) }.value
        // A cursor with no rows: the module answers "{}" for it and must close it.
        val cursor = RoboCursor().apply { setColumnNames(listOf("{}")) }
        shadowOf(activity().contentResolver).setCursor(cursor)
        assertEquals("{}", get("flickering"))
        assertTrue(cursor.closeWasCalled)
        // Once the provider holds the key, the read returns its stored JSON unchanged.
        host.devTool("flickering", "{\"AppChannel\":\"x\"}")
        assertEquals("{\"AppChannel\":\"x\"}", get("flickering"))
        // The write settles its promise exactly once.
        assertEquals(1, Result().also { call(kv, "setShareKV", "lang", "zh", it) }.settled)
        assertEquals("zh", get("lang"))
        // After the host is destroyed, the key written above reads as "{}" again.
        host.context.onHostDestroy()
        assertEquals("{}", get("lang"))
    }

    @Test fun archiveExtractsA7zOnDiskOverwriting() {
        // a.txt already holds "old", so the read below shows the extracted entry replaced it.
        val dest = tmp.newFolder("out").also { File(it, "a.txt").writeText("old") }
        val p = mock(Promise::class.java)
        archive.unzip(sevenZ(tmp.newFile("pack.7z"), "a.txt" to "new", "dir/b.txt" to "b").path, dest.path, null, p)
        // unzip returns before extracting, so the test waits up to 5 s for resolve(true).
        verify(p, timeout(5000)).resolve(true)
        assertEquals("new", File(dest, "a.txt").readText())
        assertEquals("b", File(dest, "dir/b.txt").readText())
    }

    @Test fun archiveExtractsAllOrTheListedFilesOfAnAsset() {
        val pack = sevenZ(tmp.newFile("pack.7z"), "a.txt" to "a", "dir/b.txt" to "b")
        val apk = tmp.newFile("assets.zip")
        // Adding this zip as an asset path makes its "assets/lesson.7z" entry readable as the
        // asset "lesson.7z".
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/lesson.7z")); it.write(pack.readBytes()) }
        app.assets.addAssetPath(apk.path)
        val (all, some) = tmp.newFolder("all") to tmp.newFolder("some")
        val (p1, p2) = mock(Promise::class.java) to mock(Promise::class.java)
        archive.unzip("assets://lesson.7z", all.path, null, p1)
        archive.unzip("assets://lesson.7z", some.path, JavaOnlyArray.of("dir/b.txt"), p2)
        // p1 is then checked without waiting, so the test expects the first call to have resolved
        // once the second has.
        verify(p2, timeout(5000)).resolve(true)
        verify(p1).resolve(true)
        // The asset is copied to filesDir under its own name before extraction.
        assertTrue(File(app.filesDir, "lesson.7z").isFile)
        // Lists only regular files, as sorted relative paths, so the folders themselves do not
        // count.
        fun files(dir: File) = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.sorted().toList()
        assertEquals(listOf("a.txt", "dir/b.txt"), files(all))
        assertEquals(listOf("dir/b.txt"), files(some))
    }

    @Test fun archiveRefusesQuotesAndRejectsMissingOrBrokenArchives() {
        // The apostrophe in the archive's own name triggers the check.
        val pack = sevenZ(tmp.newFile("it's.7z"), "a.txt" to "a")
        val dest = tmp.newFolder("out")
        // The second case names an asset that was never added, so the quote check runs before any
        // archive is opened.
        for ((path, files) in listOf(pack.path to null, "assets://lesson.7z" to JavaOnlyArray.of("a'b.txt"))) {
            val p = mock(Promise::class.java)
            archive.unzip(path, dest.path, files, p)
            assertEquals("解压失败: 路径含有不支持的字符", rejection(p, 0))
        }
        val broken = tmp.newFile("broken.7z").apply { writeText("not 7z") }
        // A missing file and a file that is not 7z both reject with the same message.
        for (path in listOf(File(tmp.root, "missing.7z").path, broken.path)) {
            val p = mock(Promise::class.java)
            archive.unzip(path, dest.path, null, p)
            assertEquals("解压失败: 2", rejection(p))
        }
        // None of the failing calls leaves anything in the destination.
        assertEquals(0, dest.list()!!.size)
    }

    @Test fun appDownloaderUsesTheDevToolChannelsStore() {
        // Set before initialize(), because the module reads the channel there.
        host.devTool("flickering", "{\"AppChannel\":\"华为应用商店\"}")
        val dl = host.module<AppDownloaderModule>("AppDownloaderModule").apply { initialize() }
        // No activity is current yet.
        dl.openDownloader() // no activity: nothing opens
        val act = activity()
        // With checkActivities on, an intent that no activity resolves is not started; the null
        // below shows nothing was recorded.
        shadowOf(app).checkActivities(true)
        dl.openDownloader() // the store is not installed: nothing opens
        assertNull(shadowOf(act).nextStartedActivity)
        // Turned off so the market intent below is recorded even though no activity resolves it.
        shadowOf(app).checkActivities(false)
        assertEquals("华为应用商店", Result().also(dl::getDownloadChannel).value)
        assertEquals("com.huawei.appmarket", Result().also(dl::getStorePackageName).value)
        assertEquals(false, Result().also(dl::isStoreInstalled).value)
        // isStoreInstalled is asked again after the install and now answers true, so the answer is
        // not fixed at initialize().
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.appmarket" })
        assertEquals(true, Result().also(dl::isStoreInstalled).value)
        dl.openDownloader()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Opens the market details page of this app's package, with the intent restricted to the
        // store's package.
        assertEquals("market://details?id=com.talsaza.mathufo", intent.dataString)
        assertEquals("com.huawei.appmarket", intent.`package`)
    }

    /** An APK signing block holding Walle's channel, then an empty zip directory. */
    private fun walleApk(channel: String): String {
        // The channel as JSON, encoded in UTF-8.
        val value = "{\"channel\":\"$channel\"}".toByteArray()
        // The block size counts everything after the leading size field. That is 12 bytes for the
        // pair's length and ID, then the value, then 24 bytes for the repeated size and the
        // 16-byte magic. A 15-byte value gives 51.
        val size = 12L + value.size + 24
        // The leading 8-byte size, the block, and a 22-byte end-of-central-directory record, all
        // little-endian as zip requires. The 15-byte example takes 81 bytes.
        val b = ByteBuffer.allocate((8 + size + 22).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        // The pair length 4 + value size covers the ID and the value. The record after the magic
        // holds the zip signature, zero disk numbers and entry counts, a zero directory size, a
        // directory offset of 8 + size (directly after the signing block), and a zero comment
        // length.
        b.putLong(size).putLong(4L + value.size).putInt(0x71777777).put(value).putLong(size).put("APK Sig Block 42".toByteArray())
            .putInt(0x06054b50).putLong(0).putInt(0).putInt((8 + size).toInt()).putShort(0)
        // TemporaryFolder.newFile throws if app.apk already exists, so one test can build only one
        // such APK.
        return tmp.newFile("app.apk").apply { writeBytes(b.array()) }.path
    }

    @Test fun channelFallsBackToWalleThenTheDefault() {
        val dl = host.module<AppDownloaderModule>("AppDownloaderModule")
        // Runs initialize() again each time, so the channel is worked out anew after every
        // provider or APK change.
        fun channel() = dl.initialize().let { Result().also(dl::getDownloadChannel).value }
        // With no provider and the default APK, the module answers its default channel.
        assertEquals("应用宝", channel())
        // Points LoadedApk's mAppDir at the built file; the next assertion shows the channel is
        // then read from it.
        LoadedApk::class.java.getDeclaredField("mAppDir").apply { isAccessible = true }.set(app.mLoadedApk, walleApk("OPPO应用商店"))
        assertEquals("OPPO应用商店", channel())
        // An empty AppChannel and, below, malformed JSON both leave the APK's channel in place.
        host.devTool("flickering", "{\"AppChannel\":\"\"}")
        assertEquals("OPPO应用商店", channel())
        host.devTool("flickering", "{AppChannel:")
        assertEquals("OPPO应用商店", channel())
        assertEquals("com.oppo.market", Result().also(dl::getStorePackageName).value)
        // A non-empty provider channel wins over the APK's, and the store package follows it.
        host.devTool("flickering", "{\"AppChannel\":\"步步高\"}")
        assertEquals("步步高", channel())
        assertEquals("com.tencent.android.qqdownloader", Result().also(dl::getStorePackageName).value)
    }
}
