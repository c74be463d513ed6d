/*
 * End-to-end tests of the update flow against a local HTTP server that serves a manifest and an
 * APK; serve swaps the manifest body for each test. Each test starts the app and waits for its own
 * automatic check. It then resets the last-check time with markChecked(0) and builds a separate
 * UpdateCoordinator aimed at the local server. gate lets a test hold every request open, so it can
 * act while a worker is still waiting on the network. The tests find dialogs through ShadowDialog,
 * and after clicking a button they idle the main looper so the button's handler runs.
 */
package ru.obveno.crypto.update

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.obveno.crypto.MainActivity
import ru.obveno.crypto.R
import ru.obveno.crypto.startApp
import ru.obveno.crypto.waitFor

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Port 0 binds a free port, and base reads that port back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Counts hits on the manifest, so a test can prove whether a check went to the network at all.
     */
    private val manifestRequests = AtomicInteger()
    /**
     * Each byte is its index wrapped by toByte, so 256 becomes 0. A download that is truncated or
     * out of order then fails the byte comparison.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * These fields are volatile because server threads read them while the test thread writes
     * them.
     */
    @Volatile private var manifest = ""
    /**
     * A latch with count 0 lets await return at once. A test swaps in a latch with count 1 to hold
     * every handler until countDown.
     */
    @Volatile private var gate = CountDownLatch(0)

    private val activity = startApp()
    /**
     * markChecked(0) clears the timestamp left by the startup check, so the next automatic check
     * is allowed to reach the server.
     */
    private val prefs = UpdatePrefs(activity).apply { markChecked(0) }
    private val updates = UpdateCoordinator(activity, "$base/update.json")

    init {
        server.createContext("/update.json") {
            manifestRequests.incrementAndGet()
            // The handler waits on gate before it replies, so a held request keeps the client's
            // worker thread blocked.
            gate.await()
            it.reply(manifest.toByteArray())
        }
        server.createContext("/app.apk") { gate.await(); it.reply(apk) }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun manualCheckOffersANewerVersionOrSaysUpToDateOrFails() {
        val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar)
        // The manifest is still empty at this point, so the check is expected to fail with a
        // toast, and the checking dialog is expected to close.
        toolbar.menu.performIdentifierAction(R.id.action_updates, 0)
        val checking = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.checking_updates), checking.title())
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.update_check_failed) }
        assertFalse(checking.isShowing)
        // The server has no context for this path, so it answers 404, and fetch is expected to
        // throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { UpdateChecker.fetch("$base/missing.json") }

        serve(2)
        val message = updateDialog { updates.checkManually() }.text(android.R.id.message)
        assertTrue(message, "v2" in message && "Faster charts" in message)

        serve(1)
        updates.checkManually()
        // When the server offers code 1, the result is the up-to-date toast with the served
        // version name instead of a dialog.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.up_to_date, "v1") }
    }

    @Test
    fun automaticCheckAsksOnceInSixHoursAndSkipsTheSkippedVersion() {
        serve(2)
        updateDialog { updates.checkAutomatically() }.dismiss()
        val asked = manifestRequests.get()
        // Right after a check, a second automatic check sends no request, so the count stays the
        // same.
        updates.checkAutomatically()
        assertEquals(asked, manifestRequests.get())

        prefs.ignore(2)
        prefs.markChecked(0)
        // Version 2 is now skipped, so this check shows no dialog. The last-check time turning
        // non-zero is the only sign that it has finished.
        updates.checkAutomatically()
        waitFor { prefs.lastCheck() > 0 }
        serve(3)
        prefs.markChecked(0)
        val message = updateDialog { updates.checkAutomatically() }.text(android.R.id.message)
        assertTrue(message, "v3" in message)
        // There are two more hits: the silent check that skipped version 2, and the check that
        // offered version 3.
        assertEquals(asked + 2, manifestRequests.get())
    }

    @Test
    fun laterClosesTheDialogAndSkipRemembersTheVersion() {
        serve(2)
        val first = updateDialog { updates.checkManually() }
        first.click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(first.isShowing)
        // Later closes the dialog without recording a skip, so ignoredVersion stays 0.
        assertEquals(0, prefs.ignoredVersion())

        // The neutral button is Skip, and it stores the offered code, 2.
        updateDialog { updates.checkManually() }.click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(2, prefs.ignoredVersion())
    }

    @Test
    fun updateNowWithoutInstallPermissionOpensTheUnknownSourcesSettings() {
        // With the install permission denied, Update now asks for permission first instead of
        // downloading.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        serve(2)
        updateDialog { updates.checkManually() }.click(DialogInterface.BUTTON_POSITIVE)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.install_permission_title), ask.title())

        ask.click(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:ru.obveno.crypto", intent.dataString)
    }

    @Test
    fun updateNowDownloadsTheApkAndOpensTheInstallerOrReportsAFailedDownload() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        serve(2)
        updateDialog { updates.checkManually() }.click(DialogInterface.BUTTON_POSITIVE)
        val download = ShadowDialog.getLatestDialog()
        waitFor { !download.isShowing }
        assertEquals(100, download.window!!.decorView.progressBar()!!.progress)
        // The APK is saved under cacheDir/updates with the version code in its name. The install
        // intent points to it through a content URI from the app's FileProvider authority.
        assertArrayEquals(apk, File(activity.cacheDir, "updates/crypto-2.apk").readBytes())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.dataString!!.startsWith("content://ru.obveno.crypto.fileprovider/"))

        // The server answers 404 for missing.apk, so this download is expected to end with the
        // download-failed toast.
        serve(3, "$base/missing.apk")
        updateDialog { updates.checkManually() }.click(DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.download_failed) }
    }

    @Test
    fun closingTheAppDuringACheckOrADownloadDoesNotCrashIt() {
        // A fresh timestamp makes the second activity's own startup check send no request.
        prefs.markChecked()
        val closing = Robolectric.buildActivity(MainActivity::class.java).setup()
        val updater = UpdateCoordinator(closing.get(), "$base/update.json")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        serve(2)
        val update = updateDialog { updater.checkManually() }
        // From here on, every request blocks on the gate, so the download and the second check
        // both stay in flight.
        gate = CountDownLatch(1)
        val before = Thread.getAllStackTraces().keys
        update.click(DialogInterface.BUTTON_POSITIVE)
        updater.checkManually()
        // Threads that appeared since the snapshot count as the workers started by the two calls
        // above.
        val workers = Thread.getAllStackTraces().keys - before

        // The activity is destroyed while both workers are blocked. After countDown, their results
        // arrive with the activity gone. The test passes if every worker ends within 10 seconds
        // and idling the looper throws nothing.
        closing.pause().stop().destroy()
        // The platform closes the windows that a destroyed activity's dialogs leaked.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.window!!.run { windowManager.removeViewImmediate(decorView) } }
        gate.countDown()
        workers.forEach { it.join(10_000); assertFalse(it.isAlive) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun serve(versionCode: Int, apkUrl: String = "$base/app.apk") {
        manifest = """{"versionCode":$versionCode,"versionName":"v$versionCode","apkUrl":"$apkUrl","notes":"Faster charts"}"""
    }

    /**
     * The previous latest dialog is recorded first, so an older update dialog that is still
     * showing is not taken for the new one.
     */
    private fun updateDialog(start: () -> Unit): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        start()
        val title = activity.getString(R.string.update_available_title)
        // Matching the title rules out the checking and download dialogs, which also become the
        // latest dialog along the way.
        waitFor { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing && it.title() == title } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun HttpExchange.reply(body: ByteArray) {
        sendResponseHeaders(200, body.size.toLong())
        // The exact body length goes out in the headers, so the client reads a fixed-length
        // response that ends when the stream closes.
        responseBody.use { it.write(body) }
    }

    /**
     * If no such view exists, the result is the string "null", because toString runs on the null
     * text.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id)?.text.toString()

    private fun Dialog.title() = text(androidx.appcompat.R.id.alertTitle)

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A depth-first search of the view tree for the first ProgressBar; the test uses it to read
     * the download dialog's progress.
     */
    private fun View.progressBar(): ProgressBar? = this as? ProgressBar
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).progressBar() } }
}
