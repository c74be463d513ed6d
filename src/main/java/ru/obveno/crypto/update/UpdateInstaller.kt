/*
 * Handles the install side of an update: it checks and requests permission to install packages on
 * Android 8.0 and later, streams the APK into a cache subfolder with percent callbacks, and opens
 * it in the system installer through a FileProvider content URI. downloadApk does blocking network
 * I/O and must run off the main thread, and install takes the file it returns.
 */
package ru.obveno.crypto.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object UpdateInstaller {
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun openInstallSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:" + context.packageName))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun downloadApk(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File {
        val directory = File(context.cacheDir, "updates").apply {
            mkdirs()
            // Earlier downloads are deleted first, so the folder keeps only the file about to be
            // written.
            listFiles()?.forEach { it.delete() }
        }
        val apk = File(directory, "crypto-${info.versionCode}.apk")
        val connection = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/vnd.android.package-archive")
            setRequestProperty("User-Agent", "CryptoPulse-Android-Updater")
        }

        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("HTTP $status")
            // This is -1 when the server sends no length, and then no progress is reported.
            val size = connection.contentLengthLong
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    var copied = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        copied += read
                        if (size > 0) {
                            // Long arithmetic avoids overflow on large files; for example,
                            // 5,242,880 of 10,485,760 bytes gives 50. The callback fires only when
                            // the whole percent changes, not once per buffer.
                            val percent = (copied * 100 / size).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        return apk
    }

    fun install(context: Context, apk: File) {
        // The authority must match a FileProvider registered under this name whose paths cover the
        // cache folder, otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
