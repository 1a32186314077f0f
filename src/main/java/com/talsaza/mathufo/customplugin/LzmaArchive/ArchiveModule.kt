package com.talsaza.mathufo.customplugin.LzmaArchive

import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.hzy.libp7zip.P7ZipApi

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ArchiveModule(private val mContext: ReactApplicationContext) : ReactContextBaseJavaModule(mContext) {
    /**
     * Because there is one worker thread, unzip requests run one at a time, in the order they were
     * submitted.
     */
    private val mExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    override fun getName(): String {
        return "Archive"
    }

    @ReactMethod
    fun unzip(filePath: String, destPath: String?, needExtraFilesPath: ReadableArray?, promise: Promise) {
        Log.d("unzip p7zip version", P7ZipApi.get7zVersionInfo())
        Log.d("unzip filePath", filePath)
        // Each path is placed inside single quotes in the command string, so a quote in any path
        // or extra entry would end the quoting early. Such requests are rejected before anything
        // is queued.
        if (hasQuote(filePath) || hasQuote(destPath) ||
            (needExtraFilesPath != null && needExtraFilesPath.toArrayList().any { hasQuote(it?.toString()) })
        ) {
            promise.reject(Exception("解压失败: 路径含有不支持的字符"))
            return
        }
        mExecutor.submit {
            // The "-aoa" switch makes 7z overwrite existing files without asking.
            var sCmd = String.format("7z x '%s' '-o%s' -aoa", filePath, destPath)

            // 7z cannot read packaged assets directly, so the asset is copied to a real file
            // first.
            if (filePath.contains("assets://")) {
                // eg: assets://chemistry_chemistry.7z -> chemistry_chemistry.7z
                val sourceFilePath = filePath.split("://".toRegex()).toTypedArray()[1]
                val tempFileStr = copyAssetFile2TempFile(sourceFilePath)
                Log.d("unzip asset file ", sourceFilePath)
                var sExtraFiles = ""
                if (needExtraFilesPath != null && needExtraFilesPath.size() > 0) {
                    val needExtraFiles = needExtraFilesPath.toArrayList()
                    for (filename in needExtraFiles) {
                        // Each name gets a leading "/" and its own quotes. For example, ["a.png",
                        // "b/c.json"] becomes "'/a.png' '/b/c.json' ".
                        sExtraFiles += "'/$filename' "
                    }
                    Log.d("unzip needExtraFiles ", sExtraFiles)
                } else {
                    Log.d("unzip needExtraFiles ", sExtraFiles)
                }
                // If the copy failed, the command keeps the default form built from the original
                // filePath.
                if (tempFileStr != null) {
                    if (sExtraFiles == "") {
                        sCmd = String.format("7z x '%s' '-o%s'  -aoa", tempFileStr, destPath)
                    } else {
                        sCmd = String.format("7z x '%s' '-o%s' %s -aoa", tempFileStr, destPath, sExtraFiles)
                    }
                }
            }
            // executeCommand blocks this worker thread until extraction ends, and the promise is
            // settled from that same thread.
            val ret = P7ZipApi.executeCommand(sCmd)
            if (ret == 0) {
                promise.resolve(true)
            } else {
                promise.reject(Exception("解压失败: $ret"))
            }
        }
    }

    private fun hasQuote(s: String?): Boolean {
        return s != null && s.contains('\'')
    }

    /**
     * Makes sure the parent directory exists and creates an empty file. An existing file or a
     * directory-style path is only logged, and creation still goes ahead. The caller ignores the
     * returned value.
     */
    private fun createFile(filePath: String): Boolean {
        val file = File(filePath)
        if (file.exists()) {
            Log.e("unzip createfile", "The file [ $filePath ] has already exists")
        }
        /* 判断文件路径是否为文件夹 */
        if (filePath.endsWith(File.separator)) {
            Log.e("unzip createfile", "The file [ $filePath ] can not be a directory")
        }
        /*判断文件所在目录是否存在 */if (!file.parentFile
                .exists()
        ) {
            /*如果文件所在的目录不存在， 创建目录 */
            Log.d("unzip createfile", "creating parent directory...")
            if (!file.parentFile.mkdirs()) {/* 创建目录 */Log.e("unzip createfile", "created parent directory failed.")
            }
        }

        /*创建文件*/
        try {
            if (file.createNewFile()) {
                Log.i("unzip createfile", "create file [ $filePath ] success")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Copies the asset into filesDir under the same relative name in 1024-byte chunks. It returns
     * that path, or null if an IOException occurs.
     */
    private fun copyAssetFile2TempFile(fileName: String): String? {
        // TODO 存储空间合理性检查
        val patchPath = mContext.filesDir.absolutePath + "/" + fileName
        // This runs first so that parent directories exist for nested asset names before
        // FileOutputStream opens the target.
        createFile(patchPath)
        try {
            val inputStream = mContext.assets.open(fileName)
            val outputStream: OutputStream = FileOutputStream(patchPath)
            val buffer = ByteArray(1024)
            var length: Int
            while (inputStream.read(buffer).also { length = it } > 0) {
                outputStream.write(buffer, 0, length)
            }
            outputStream.flush()
            outputStream.close()
            inputStream.close()
            return patchPath
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
}
