/*
 * Runs the update flow for one activity. A background thread fetches the manifest, and
 * UpdatePolicy decides whether to offer the update. A dialog then lets the user install it, skip
 * that version or postpone. Installing first checks the unknown-sources permission, then downloads
 * the APK on another thread behind a progress dialog and hands the file to the system installer.
 * Worker threads report back through runOnUiThread, and each UI step first checks that the
 * activity is still alive. UpdatePrefs holds the last-check time and the skipped version code.
 */
package ru.obveno.crypto.update

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.obveno.crypto.BuildConfig
import ru.obveno.crypto.R

class UpdateCoordinator(
    private val activity: AppCompatActivity,
    private val manifestUrl: String = BuildConfig.UPDATE_MANIFEST_URL
) {
    private val prefs = UpdatePrefs(activity)

    fun checkAutomatically() {
        // Automatic checks run at most once per six hours. Every finished fetch records the time,
        // whether it succeeded or failed and whether it was manual, so any check restarts this
        // window.
        if (System.currentTimeMillis() - prefs.lastCheck() < AUTO_CHECK_INTERVAL_MS) return
        check(silent = true, respectSkipped = true)
    }

    fun checkManually() = check(silent = false, respectSkipped = false)

    /**
     * silent hides the spinner and both toasts; respectSkipped keeps versions the user skipped
     * hidden.
     */
    private fun check(silent: Boolean, respectSkipped: Boolean) {
        val progress = if (silent) {
            null
        } else {
            showIndeterminateProgress(activity.getString(R.string.checking_updates))
        }

        Thread {
            val result = runCatching { UpdateChecker.fetch(manifestUrl) }
            prefs.markChecked()

            activity.runOnUiThread {
                // The dismissal comes before the finishing check, so an activity that is finishing
                // but not yet destroyed still loses its spinner.
                if (!activity.isDestroyed) progress?.dismiss()
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                result.getOrNull()?.let { update ->
                    if (isNewer(update, respectSkipped)) {
                        showUpdateDialog(update)
                    } else if (!silent) {
                        toast(activity.getString(R.string.up_to_date, BuildConfig.VERSION_NAME))
                    }
                }
                // A failed fetch gives null above, so only this branch reports it, and only for
                // manual checks.
                if (result.isFailure && !silent) {
                    toast(activity.getString(R.string.update_check_failed))
                }
            }
        }.start()
    }

    private fun isNewer(update: UpdateInfo, respectSkipped: Boolean) = UpdatePolicy.isNewer(
        serverCode = update.versionCode,
        currentCode = BuildConfig.VERSION_CODE,
        ignoredCode = prefs.ignoredVersion(),
        respectSkipped = respectSkipped
    )

    private fun showUpdateDialog(update: UpdateInfo) {
        val message = buildString {
            append(activity.getString(R.string.update_available_message, update.versionName))
            if (!update.notes.isNullOrBlank()) {
                append("\n\n")
                append(activity.getString(R.string.update_notes, update.notes))
            }
        }

        // Skip stores the version code, so later automatic checks ignore that code and any lower
        // one, while manual checks still offer it. Later just closes the dialog.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(message)
            .setPositiveButton(R.string.update_now) { _, _ ->
                startUpdate(update)
            }
            .setNeutralButton(R.string.skip_version) { _, _ ->
                prefs.ignore(update.versionCode)
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    private fun startUpdate(update: UpdateInfo) {
        // Without permission to install packages, the download is not started, and nothing resumes
        // it after the user returns from settings.
        if (!UpdateInstaller.canInstall(activity)) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.install_permission_title)
                .setMessage(R.string.install_permission_message)
                .setPositiveButton(R.string.open_settings) { _, _ ->
                    UpdateInstaller.openInstallSettings(activity)
                }
                .setNegativeButton(R.string.later, null)
                .show()
            return
        }

        val progress = showProgress(activity.getString(R.string.downloading_update))
        Thread {
            val result = runCatching {
                // The callback runs on the download thread, so each percent value is posted to the
                // UI thread.
                UpdateInstaller.downloadApk(activity, update) { percent ->
                    activity.runOnUiThread { progress.bar.progress = percent }
                }
            }
            activity.runOnUiThread {
                if (!activity.isDestroyed) progress.dialog.dismiss()
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                // A failed download and a failed installer launch show different toasts; an
                // exception from starting the installer is caught here.
                result.getOrNull()?.let { apk ->
                    runCatching { UpdateInstaller.install(activity, apk) }
                        .onFailure { toast(activity.getString(R.string.install_error)) }
                }
                if (result.isFailure) toast(activity.getString(R.string.download_failed))
            }
        }.start()
    }

    /**
     * The bar's 0..100 range matches the percent values from downloadApk. The dialog cannot be
     * cancelled, so it closes only when the download thread finishes.
     */
    private fun showProgress(title: String): ProgressHolder {
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setView(bar.pad())
            .setCancelable(false)
            .show()
        return ProgressHolder(dialog, bar)
    }

    private fun showIndeterminateProgress(title: String) = MaterialAlertDialogBuilder(activity)
        .setTitle(title)
        .setView(ProgressBar(activity).pad())
        .setCancelable(false)
        .show()

    private fun View.pad(): View {
        // 24dp in pixels, for example 72 px at density 3.0. Half of that goes on top and none at
        // the bottom.
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        return FrameLayout(activity).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(this@pad, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private class ProgressHolder(val dialog: AlertDialog, val bar: ProgressBar)

    companion object {
        /**
         * Six hours in milliseconds, which is 21,600,000.
         */
        private const val AUTO_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000
    }
}
