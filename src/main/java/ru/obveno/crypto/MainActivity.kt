/*
 * Hosts the web app in a WebView with pull-to-refresh, a toolbar menu and an offline panel, and
 * starts update checks. onCreate binds the views, sends both the swipe gesture and the retry
 * button to reload, loads BuildConfig.APP_URL, and runs one automatic update check. PageClient
 * shows the progress indicator while a page loads and stops the refresh spinner when it finishes.
 * On a load error it swaps the swipe container for the offline panel, and reload swaps them back
 * before it reloads.
 */
package ru.obveno.crypto

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat.requireViewById
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.obveno.crypto.update.UpdateCoordinator

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: View
    private lateinit var offline: View
    private lateinit var updates: UpdateCoordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        web = requireViewById(this, R.id.web)
        swipe = requireViewById(this, R.id.swipe)
        progress = requireViewById(this, R.id.progress)
        offline = requireViewById(this, R.id.offline)

        swipe.setOnRefreshListener { reload() }
        // Retry, the swipe gesture and the menu reload all call reload, so each of them clears the
        // offline panel in the same way.
        requireViewById<View>(this, R.id.retry).setOnClickListener { reload() }
        web.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PageClient()
            loadUrl(BuildConfig.APP_URL)
        }

        updates = UpdateCoordinator(this).apply { checkAutomatically() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_reload -> true.also { reload() }
        // The menu check is separate from the automatic one started in onCreate, so choosing it
        // runs a check of its own.
        R.id.action_updates -> true.also { updates.checkManually() }
        else -> super.onOptionsItemSelected(item)
    }

    private fun reload() {
        // onReceivedError hides the swipe container, and the tests see the WebView as hidden too.
        // If reload did not restore the container, the reloaded page would stay out of sight.
        offline.visibility = View.GONE
        swipe.visibility = View.VISIBLE
        web.reload()
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            progress.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            progress.visibility = View.GONE
            // The refresh flag is only set by a pull gesture, so after a menu or retry reload this
            // line changes nothing.
            swipe.isRefreshing = false
        }

        @Deprecated("Called for the main frame alone, on every API level")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            swipe.visibility = View.GONE
            offline.visibility = View.VISIBLE
        }
    }
}
