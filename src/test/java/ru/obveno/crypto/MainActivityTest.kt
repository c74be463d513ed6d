/*
 * Robolectric tests of what the activity shows: startup, the loading indicator, the offline panel
 * and both ways to reload. Each test gets a freshly started app from startApp. Instead of loading
 * real pages, the tests call the captured WebViewClient's callbacks directly.
 */
package ru.obveno.crypto

import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.obveno.crypto.update.UpdatePrefs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = startApp()
    private val web = activity.requireViewById<WebView>(R.id.web)
    /**
     * The client is read back from the shadow, so the tests call the same PageClient instance that
     * the activity installed.
     */
    private val client = shadowOf(web).webViewClient
    private val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar)

    @Test
    fun startShowsTheToolbarLoadsTheAppAndChecksForUpdates() {
        assertEquals(activity.getString(R.string.app_name), toolbar.title)
        assertEquals(BuildConfig.APP_URL, shadowOf(web).lastLoadedUrl)
        // startApp already waited for the automatic check, so a non-zero last-check time shows
        // that the check ran during startup.
        assertTrue(UpdatePrefs(activity).lastCheck() > 0)

        val progress = activity.requireViewById<View>(R.id.progress)
        client.onPageStarted(web, BuildConfig.APP_URL, null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(web, BuildConfig.APP_URL)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    @Suppress("DEPRECATION")
    fun mainFrameErrorShowsTheOfflinePanelAndRetryLoadsAgain() {
        val offline = activity.requireViewById<View>(R.id.offline)
        // The deprecated overload is the one the activity overrides, so it is the one called here.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", BuildConfig.APP_URL)
        assertTrue(offline.isShown)
        assertFalse(web.isShown)

        activity.requireViewById<View>(R.id.retry).performClick()
        assertFalse(offline.isShown)
        assertTrue(web.isShown)
        // reloadInvocations counts calls to web.reload(), so 1 shows that the retry button reached
        // reload exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun menuReloadAndPullToRefreshReloadUntilThePageIsDone() {
        assertTrue(toolbar.menu.performIdentifierAction(R.id.action_reload, 0))
        assertEquals(1, shadowOf(web).reloadInvocations)

        val swipe = activity.requireViewById<SwipeRefreshLayout>(R.id.swipe)
        // SwipeRefreshLayout has no public way to fire its refresh listener, so the test reads the
        // private mListener field by reflection. If the library renames that field, this line
        // fails.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // The flag is set first so the test can see the later onPageFinished clear it.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The count adds up across the test: the menu reload gave 1, and the swipe adds a second.
        assertEquals(2, shadowOf(web).reloadInvocations)
        client.onPageFinished(web, BuildConfig.APP_URL)
        assertFalse(swipe.isRefreshing)
    }
}
