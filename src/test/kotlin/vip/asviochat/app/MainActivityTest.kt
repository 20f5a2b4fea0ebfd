/*
 * Robolectric tests that drive MainActivity through its WebView, bridge, intents and back button,
 * checking what the shadows record: loaded URLs, evaluated JavaScript, notifications, pending jobs
 * and saved preferences. Background work is awaited with join, which waits on live threads by name
 * ("H5Version" for the page-version check, "InboxSync" for inbox sync) and then drains the main
 * looper so their posted results land before asserting. The last two tests run against ChatServer,
 * which answers the version and inbox requests and checks the bearer token.
 */
package vip.asviochat.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import vip.asviochat.app.MainActivity.Companion.CHAT_URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file that MainActivity and InboxSyncScheduler read, so tests can check
     * stored token, API base and page version directly.
     */
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val jobs = app.getSystemService(JobScheduler::class.java)!!

    /**
     * start builds the activity without waiting; launch also waits for the version-check thread,
     * so the chat page URL has been chosen by the time it returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun launch(intent: Intent? = null) = start(intent).also { join("H5Version") }
    private fun join(name: String) {
        // Threads that are not alive are not listed, so a name with no running thread returns at
        // once; the looper is idled either way.
        Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Assumes the WebView is the first child of the content view.
     */
    private fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Each call launches a fresh activity and takes the bridge object registered under the name
     * "AndroidBridge".
     */
    private fun bridge() = shadowOf(launch().get().webView()).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    /**
     * Each notification as "title: text", so tests can compare plain strings.
     */
    private fun shown() = shadowOf(notifications).allNotifications.map {
        "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    /**
     * A minimal top-frame GET request with a user gesture, enough to feed
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsChatPageWithBridge() {
        val web = launch().get().webView()
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" AstrBotChat/1.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidBridge") is MainActivity.AndroidBridge)
        assertEquals(CHAT_URL, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linksOpenOnlyOnAllowedHost() {
        val web = launch().get().webView()
        val client = shadowOf(web).webViewClient
        // A host that only starts with the allowed host is consumed but not loaded, so the last
        // URL stays CHAT_URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://web.sample-host.example.evil.example/h5/")))
        assertEquals(CHAT_URL, shadowOf(web).lastLoadedUrl)
        // An allowed URL is also consumed, and the activity loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, request(CHAT_URL + "chat")))
        assertEquals(CHAT_URL + "chat", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backClosesDrawerThenGoesBackThenFinishes() {
        val activity = launch().get()
        val web = shadowOf(activity.webView())
        web.pushEntryToHistory(CHAT_URL)
        web.pushEntryToHistory(CHAT_URL + "chat")
        fun back(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            // Each press asks the page via evaluateJavascript; the test answers as a JSON string,
            // so "\"drawer\"" means the page handled it and "\"\"" means it did not.
            web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        back("\"drawer\"")
        // The page closed its drawer, so the WebView history is untouched.
        assertEquals(0, web.goBackInvocations)
        back("\"\"")
        assertEquals(1, web.goBackInvocations)
        // With two history entries the first unhandled press goes back one page instead of
        // finishing.
        assertFalse(activity.isFinishing)
        back("\"\"")
        // The next unhandled press finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationTapReachesPageAfterLoad() {
        val tap = Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_INBOX_ID, 5L).putExtra(MainActivity.EXTRA_SESSION_ID, "a'b")
        val controller = launch(tap)
        val webView = controller.get().webView()
        val web = shadowOf(webView)
        // The tap is held until the page has finished loading.
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(webView, CHAT_URL)
        // The session id is quoted with single quotes, so its own quote is escaped: a'b becomes
        // 'a\'b'.
        val call = "window.handleNotificationOpen && window.handleNotificationOpen(5,'a\\'b')"
        assertEquals(call, web.lastEvaluatedJavascript)

        controller.newIntent(Intent(tap).putExtra(MainActivity.EXTRA_SESSION_ID, "s"))
        val newIntentCall = call.replace("'a\\'b'", "'s'")
        // Once the page is loaded, a new tap is delivered at once.
        assertEquals(newIntentCall, web.lastEvaluatedJavascript)
        controller.newIntent(Intent(app, MainActivity::class.java))
        web.webViewClient.onPageFinished(webView, CHAT_URL)
        // An intent without tap extras delivers nothing, and a later page finish does not replay
        // the earlier tap.
        assertEquals(newIntentCall, web.lastEvaluatedJavascript)
    }

    @Test
    fun notificationPermissionAskedOnlyWithoutGrant() {
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(launch().get()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Once granted, a fresh activity makes no request.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun bridgeShowsNotificationThatOpensTheEntry() {
        bridge().showNotification("Title", "Body", 9L, "s1")
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_ID, notification.channelId)
        assertEquals(listOf("Title: Body"), shown())
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(9L, open.getLongExtra(MainActivity.EXTRA_INBOX_ID, -1))
        assertEquals("s1", open.getStringExtra(MainActivity.EXTRA_SESSION_ID))
    }

    @Test
    fun bridgeAuthSchedulesAndCancelsSync() {
        val bridge = bridge()
        bridge.setAuthToken(" ", "https://web.sample-host.example/api")
        // A blank token stores nothing that schedules a job.
        assertTrue(jobs.allPendingJobs.isEmpty())
        bridge.setAuthToken("t", "https://web.sample-host.example/api")
        assertEquals("t", prefs.getString(MainActivity.KEY_AUTH_TOKEN, null))
        assertEquals("https://web.sample-host.example/api", prefs.getString(MainActivity.KEY_API_BASE, null))
        val job = jobs.allPendingJobs.single()
        assertEquals(InboxSyncScheduler::class.java.name, job.service.className)
        // The job runs every 15 minutes, matching InboxSyncScheduler.schedule.
        assertEquals(15 * 60_000L, job.intervalMillis)
        bridge.clearAuth()
        assertNull(prefs.getString(MainActivity.KEY_AUTH_TOKEN, null))
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun newH5VersionLoadsItAndClearsCache() = ChatServer("t").use { server ->
        server.version = "7"
        val web = shadowOf(launch().get().webView())
        assertEquals(CHAT_URL + "7", web.lastLoadedUrl)
        // A version differing from the saved one loads CHAT_URL plus the version and clears the
        // WebView cache.
        assertTrue(web.wasClearCacheCalled())
        assertEquals("7", prefs.getString("h5_version", null))
        // The same version on a later launch leaves the cache alone.
        assertFalse(shadowOf(launch().get().webView()).wasClearCacheCalled())
        server.version = "8"
        server.hold = CountDownLatch(1)
        val slow = shadowOf(start().get().webView())
        // While the server holds the version reply, nothing is loaded, so the page waits for the
        // check.
        assertNull(slow.lastLoadedUrl)
        server.hold!!.countDown()
        join("H5Version")
        assertEquals(CHAT_URL + "8", slow.lastLoadedUrl)
        assertTrue(slow.wasClearCacheCalled())
    }

    @Test
    fun inboxSyncShowsOnlyNewItems() = ChatServer("secret").use { server ->
        server.addItem("One", "first", "s1")
        server.addItem("Two", "second", "s2")
        val bridge = bridge()
        fun sync(): List<String> {
            // Clearing first makes shown() list only this round; sorting removes dependence on
            // posting order.
            notifications.cancelAll()
            bridge.syncInboxNow()
            join("InboxSync")
            return shown().sorted()
        }
        bridge.setAuthToken("wrong", "https://web.sample-host.example/api")
        // The server rejects the wrong token with 401, so nothing is shown and the saved id stays
        // 0.
        assertEquals(emptyList<String>(), sync())
        bridge.setAuthToken("secret", "https://web.sample-host.example/api")
        assertEquals(listOf("One: first", "Two: second"), sync())
        // The saved highest id (2) means the server returns nothing new.
        assertEquals(emptyList<String>(), sync())
        server.addItem("Three", "third", "s3")
        // Only the item with id 3 is newer than the saved id.
        assertEquals(listOf("Three: third"), sync())
    }
}
