/*
 * Pins the update rules that need no network: which server version code counts as newer, and how
 * the manifest JSON is parsed into UpdateInfo.
 */
package ru.obveno.crypto.update

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @Test
    fun onlyAHigherVersionIsNewerAndASkippedOneOnlyWhenSkipsAreRespected() {
        assertFalse(UpdatePolicy.isNewer(serverCode = 1, currentCode = 1, ignoredCode = 0, respectSkipped = false))
        // A skipped code only matters when skips are respected. With respectSkipped false, code 2
        // is newer than 1 even though 2 was skipped.
        assertTrue(UpdatePolicy.isNewer(serverCode = 2, currentCode = 1, ignoredCode = 2, respectSkipped = false))
        assertFalse(UpdatePolicy.isNewer(serverCode = 2, currentCode = 1, ignoredCode = 2, respectSkipped = true))
        // A skip applies to one exact code: ignoring 2 does not hide 3.
        assertTrue(UpdatePolicy.isNewer(serverCode = 3, currentCode = 1, ignoredCode = 2, respectSkipped = true))
    }

    @Test
    fun manifestFallsBackToTheCodeAsNameLeavesBlankFieldsNullAndNeedsTheApkUrl() {
        // The blank notes and the empty zipUrl both come back null. The missing versionName falls
        // back to the code, "5".
        val info = UpdateInfo.fromJson("""{"versionCode":5,"apkUrl":"https://x/app.apk","notes":" ","zipUrl":""}""")
        assertEquals("5", info.versionName)
        assertNull(info.notes)
        assertNull(info.zipUrl)
        assertNull(info.publishedAt)
        // A manifest without apkUrl is rejected with a JSONException.
        assertThrows(JSONException::class.java) { UpdateInfo.fromJson("""{"versionCode":5}""") }
    }
}
