/*
 * Downloads the update manifest over HTTP with ten-second connect and read timeouts and parses it
 * into UpdateInfo; non-2xx statuses and JSON errors reach the caller as exceptions, and the
 * finally block disconnects in every case.
 */
package ru.obveno.crypto.update

import java.net.HttpURLConnection
import java.net.URL

object UpdateChecker {
    private const val TIMEOUT_MS = 10000

    fun fetch(manifestUrl: String): UpdateInfo {
        val connection = (URL(manifestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "CryptoPulse-Android-Updater")
        }
        try {
            val status = connection.responseCode
            // Only 2xx passes, so a 304 or 404 throws here.
            if (status !in 200..299) {
                throw IllegalStateException("HTTP $status")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return UpdateInfo.fromJson(body)
        } finally {
            connection.disconnect()
        }
    }
}
