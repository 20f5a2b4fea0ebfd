/*
 * Hosts a remote H5 chat page in a full-screen WebView and connects it to Android notifications
 * and background inbox sync. On start, a worker thread fetches the remote bundle version, and the
 * UI thread then clears the WebView cache if that version changed and loads the chat URL. Page
 * script reaches native code through AndroidBridge to store or clear the auth token, post
 * notifications and start syncs. A notification tap arrives as an intent whose inbox and session
 * ids wait in fields until the page has finished loading. They are then passed to the page's
 * handleNotificationOpen function exactly once.
 */
package vip.asviochat.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Inbox id from the last notification intent; -1 (or any value <= 0) means nothing is waiting
     * for the page.
     */
    private var pendingInboxId: Long = -1L
    private var pendingSessionId: String? = null

    /**
     * Registered as a field initializer so it exists before the activity starts; the grant result
     * is ignored either way.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before the WebView exists so a cold start from a notification is remembered until
        // onPageFinished.
        captureNotificationIntent(intent)

        webView = WebView(this)
        setContentView(webView)
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = true

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = false
            textZoom = 100
            // Appends a fixed marker to the WebView's default user agent rather than replacing it.
            userAgentString = "$userAgentString AstrBotChat/1.0"
        }

        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        NotificationHelper.ensureChannel(this)
        requestNotificationPermissionIfNeeded()

        webView.webViewClient = object : WebViewClient() {
            // Every request is consumed here: URLs matching ALLOWED_HOST load in this WebView, and
            // any other URL is not loaded at all.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.matches(ALLOWED_HOST)) {
                    view.loadUrl(url)
                    return true
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                deliverPendingNotificationToJs()
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Let the page close its chat drawer first; otherwise navigate back or leave
                webView.evaluateJavascript(
                    "(function(){if(window.isChatDrawerOpen&&window.isChatDrawerOpen()){window.closeChatDrawer();return 'drawer';}return ''})()"
                ) { result ->
                    if (result == "\"drawer\"" || result?.contains("drawer") == true) return@evaluateJavascript
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Disabling this callback before re-dispatching lets the default back
                        // behavior run instead of looping back here.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        })

        // Ask for the H5 version off the main thread, then load the page with it
        Thread({
            val remoteH5Version = fetchRemoteH5VersionBlocking()
            runOnUiThread {
                // Drop the WebView cache whenever the remote H5 bundle version changes
                val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
                val cached = prefs.getString(KEY_H5_VERSION, "").orEmpty()
                // Cache is kept when the fetch failed or the version matches; e.g. stored "4" and
                // remote "5" clears the cache and stores "5", and a first run with nothing stored
                // also clears.
                if (remoteH5Version.isNullOrBlank() || remoteH5Version == cached) {
                    if (!remoteH5Version.isNullOrBlank() && cached.isBlank()) {
                        prefs.edit().putString(KEY_H5_VERSION, remoteH5Version).apply()
                    }
                } else {
                    webView.clearCache(true)
                    prefs.edit().putString(KEY_H5_VERSION, remoteH5Version).apply()
                }
                webView.loadUrl(buildChatUrl(remoteH5Version))
            }
        }, "H5Version").start()
    }

    /**
     * Runs the request on a one-shot executor and waits at most VERSION_FETCH_TIMEOUT_SEC; a
     * non-200 status, bad JSON, a blank version, an exception or a timeout all yield null.
     */
    private fun fetchRemoteH5VersionBlocking(): String? {
        val executor = Executors.newSingleThreadExecutor()
        return try {
            executor.submit<String?> {
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 8_000
                        readTimeout = 8_000
                        useCaches = false
                        setRequestProperty("Cache-Control", "no-cache")
                    }
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) return@submit null
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val version = JSONObject(body).optString("version").trim()
                    version.takeIf { it.isNotBlank() }
                } catch (_: Exception) {
                    null
                } finally {
                    conn?.disconnect()
                }
            }.get(VERSION_FETCH_TIMEOUT_SEC, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            null
        } catch (_: Exception) {
            null
        } finally {
            // shutdownNow interrupts a request still running after the timeout so the executor
            // thread does not linger.
            executor.shutdownNow()
        }
    }

    /**
     * With no version the plain CHAT_URL is used; otherwise the version text is appended directly,
     * e.g. "7" gives CHAT_URL followed by "7".
     */
    private fun buildChatUrl(remoteVersion: String?): String {
        if (remoteVersion.isNullOrBlank()) return CHAT_URL
        val base = CHAT_URL.trimEnd(*charArrayOf())
        return base + "" + remoteVersion
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the notification that reopened
        // the activity.
        setIntent(intent)
        captureNotificationIntent(intent)
        deliverPendingNotificationToJs()
    }

    private fun captureNotificationIntent(intent: Intent) {
        // Overwrites any earlier pending values; a missing inbox extra becomes -1 and a missing
        // session becomes null.
        pendingInboxId = intent.getLongExtra(EXTRA_INBOX_ID, -1L)
        pendingSessionId = intent.getStringExtra(EXTRA_SESSION_ID)
    }

    /**
     * Called both after page loads and on new intents; clearing the fields first makes each
     * notification open reach the page once.
     */
    private fun deliverPendingNotificationToJs() {
        if (pendingInboxId <= 0) return
        val inboxId = pendingInboxId
        // Backslashes are escaped before quotes so the quote escapes are not doubled, keeping the
        // id inside the single-quoted JS string.
        val sessionId = pendingSessionId?.replace("\\", "\\\\")?.replace("'", "\\'") ?: ""
        pendingInboxId = -1L
        pendingSessionId = null
        webView.evaluateJavascript(
            "window.handleNotificationOpen && window.handleNotificationOpen($inboxId,'$sessionId')",
            null
        )
    }

    /**
     * The runtime notification permission only exists from Android 13 (TIRAMISU), so older
     * versions and already-granted cases return early.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Methods here are called by page script on a WebView background thread, not the UI thread.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun setAuthToken(token: String, apiBase: String) {
            val cleanToken = token.trim()
            val cleanBase = apiBase.trim().trimEnd(*charArrayOf())
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_AUTH_TOKEN, cleanToken)
                .putString(KEY_API_BASE, cleanBase)
                .apply()
            // A blank token is still saved, but sync is scheduled only when a real token is
            // present.
            if (cleanToken.isNotEmpty()) {
                InboxSyncScheduler.schedule(this@MainActivity)
            }
        }

        @JavascriptInterface
        fun clearAuth() {
            // Only the token is removed; the stored API base stays for the next login.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(KEY_AUTH_TOKEN)
                .apply()
            InboxSyncScheduler.cancel(this@MainActivity)
        }

        @JavascriptInterface
        fun showNotification(title: String, body: String, inboxId: Long, sessionId: String?) {
            // Posted to the UI thread because the bridge call arrives on a background thread.
            runOnUiThread {
                NotificationHelper.showReminder(
                    this@MainActivity,
                    notificationId = inboxId.toInt(),
                    title = title,
                    body = body,
                    inboxId = inboxId,
                    sessionId = sessionId
                )
            }
        }

        @JavascriptInterface
        fun syncInboxNow() {
            InboxSyncScheduler.runOnce(this@MainActivity)
        }
    }

    companion object {
        const val CHAT_URL = "https://web.sample-host.example/h5/"
        private const val VERSION_URL = "https://web.sample-host.example/h5/version.json"
        private const val KEY_H5_VERSION = "h5_version"
        private const val VERSION_FETCH_TIMEOUT_SEC = 8L
        /**
         * Accepts only https on this exact host, optionally followed by a path; e.g. a URL with a
         * port or a longer host name fails because the host must be followed by "/" or the end.
         */
        private val ALLOWED_HOST = Regex("^https://web\\.sample-host\\.example(/.*)?$")
        const val PREFS = "asvio_chat"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_API_BASE = "api_base"
        const val EXTRA_INBOX_ID = "inbox_id"
        const val EXTRA_SESSION_ID = "session_id"
    }
}
