/*
 * Parses the update manifest JSON. versionCode and apkUrl are required and throw when absent, a
 * blank versionName falls back to the version code as text, and blank optional strings become
 * null.
 */
package ru.obveno.crypto.update

import org.json.JSONObject

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val zipUrl: String?,
    val notes: String?,
    val publishedAt: String?
) {
    companion object {
        fun fromJson(json: String): UpdateInfo {
            val root = JSONObject(json)
            return UpdateInfo(
                versionCode = root.getInt("versionCode"),
                versionName = root.optString("versionName").ifBlank { root.getInt("versionCode").toString() },
                apkUrl = root.getString("apkUrl"),
                zipUrl = root.optString("zipUrl").takeIf { it.isNotBlank() },
                notes = root.optString("notes").takeIf { it.isNotBlank() },
                publishedAt = root.optString("publishedAt").takeIf { it.isNotBlank() }
            )
        }
    }
}
