/*
 * Posts inbox reminders through one shared channel, creating that channel on Android 8+ the first
 * time it is needed. Each notification carries a PendingIntent that reopens MainActivity with the
 * inbox id and optional session id as extras, which MainActivity then passes to its page.
 */
package vip.asviochat.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {

    const val CHANNEL_ID = "schedule_reminders"
    private const val CHANNEL_NAME = ""

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early once the channel exists, so calling this before every notification costs
        // only a lookup and never changes existing channel settings.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = ""
        }
        manager.createNotificationChannel(channel)
    }

    fun showReminder(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        inboxId: Long,
        sessionId: String?
    ) {
        ensureChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity and delivers the
            // extras through onNewIntent instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_INBOX_ID, inboxId)
            if (!sessionId.isNullOrBlank()) {
                putExtra(MainActivity.EXTRA_SESSION_ID, sessionId)
            }
        }
        // The notification id doubles as the request code, so each inbox gets its own
        // PendingIntent, and UPDATE_CURRENT refreshes the extras when the same id is reused.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(context, notificationId, openIntent, pendingFlags)

        // The expanded text shows at most 500 characters; the collapsed line is the first line,
        // capped at 120, e.g. "Meeting\nRoom 4" collapses to "Meeting".
        val preview = body.take(500)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title.ifBlank { "" })
            .setContentText(preview.lines().firstOrNull()?.take(120) ?: preview.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
