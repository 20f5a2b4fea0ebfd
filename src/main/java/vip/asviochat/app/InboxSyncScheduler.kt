/*
 * Polls the chat server's inbox in the background and posts one notification per new item,
 * remembering the highest id seen so each item is shown once. schedule registers a 15-minute
 * periodic job that needs a network, cancel removes it by the same JOB_ID, and runOnce runs the
 * same work at once on a thread named "InboxSync". Both paths go through sync, which reads the
 * token, API base and last id from MainActivity's preferences and writes the new last id back
 * there.
 */
package vip.asviochat.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Periodic job that shows the inbox items newer than the last one shown as notifications. */
class InboxSyncScheduler : JobService() {

    /**
     * Returning true tells JobScheduler the work continues on the new thread; jobFinished with
     * false then ends the run without a retry, even if sync returned early.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            sync(applicationContext)
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 1001
        private const val KEY_LAST_INBOX_ID = "last_inbox_id"

        fun schedule(context: Context) {
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, InboxSyncScheduler::class.java))
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }

        fun cancel(context: Context) {
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)
        }

        fun runOnce(context: Context) {
            val appContext = context.applicationContext
            Thread({ sync(appContext) }, "InboxSync").start()
        }

        private fun sync(context: Context) {
            val prefs = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
            val token = prefs.getString(MainActivity.KEY_AUTH_TOKEN, null)
            // Without a stored token nothing is fetched and the saved id is left alone.
            if (token.isNullOrEmpty()) return
            val after = prefs.getLong(KEY_LAST_INBOX_ID, 0L)
            var conn: HttpURLConnection? = null
            try {
                val url = URL("${prefs.getString(MainActivity.KEY_API_BASE, "")}/inbox?after=$after")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    setRequestProperty("Authorization", "Bearer $token")
                }
                // A non-200 reply, such as 401 for a wrong token, ends the run with no
                // notifications and no saved id.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val array = JSONObject(body).getJSONArray("items")
                val items = (0 until array.length()).map { array.getJSONObject(it) }
                val ids = items.map { it.getLong("id") }
                // The inbox id doubles as the notification id, so the same id posted again
                // replaces the earlier notification.
                items.zip(ids).forEach { (item, id) ->
                    NotificationHelper.showReminder(
                        context,
                        notificationId = id.toInt(),
                        title = item.optString("title"),
                        body = item.optString("body"),
                        inboxId = id,
                        sessionId = item.optString("session_id")
                    )
                }
                // The marker becomes the largest of the old value and all fetched ids: after 2
                // with ids 3, 5, 4 gives 5, and an empty list keeps 2.
                prefs.edit().putLong(KEY_LAST_INBOX_ID, ids.fold(after, ::maxOf)).apply()
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
    }
}
