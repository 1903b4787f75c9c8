/*
 * Creates two low-importance channels, then builds the notifications for the encode and seed
 * foreground services. Ongoing ones open MainActivity when tapped and carry an action button that
 * sends a plain action string back to their service. Completion gets a separate auto-cancel
 * notification under its own ID.
 */
package com.telvovel.ezshrink

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Notification helpers shared by the encode & seed foreground services. */
object Notify {
    const val CH_ENCODE = "encode"
    const val CH_SEED = "seed"
    /**
     * Separate IDs keep the done notice from replacing either foreground notification.
     */
    const val ID_ENCODE = 1
    const val ID_SEED = 2
    const val ID_DONE = 3

    /**
     * Call before posting; re-creating an existing channel does not reset its importance.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CH_ENCODE, "Shrinking", NotificationManager.IMPORTANCE_LOW))
        nm?.createNotificationChannel(NotificationChannel(CH_SEED, "Seeding", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one app-opening
     * PendingIntent.
     */
    fun openApp(ctx: Context): PendingIntent =
        PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Each action gets its own request code (1 for cancel, 2 for stop), so the two PendingIntents
     * stay distinct; the service branches on the action string.
     */
    fun action(ctx: Context, cls: Class<*>, action: String, code: Int): PendingIntent =
        PendingIntent.getService(ctx, code, Intent(ctx, cls).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Progress is a 0..1 fraction scaled to 0..1000, so 0.42 shows 420; null shows an
     * indeterminate bar.
     */
    fun encoding(ctx: Context, title: String, text: String, progress: Float?): Notification =
        NotificationCompat.Builder(ctx, CH_ENCODE)
            .setSmallIcon(R.drawable.ic_stat_shrink)
            .setContentTitle(title).setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(openApp(ctx))
            .setProgress(1000, ((progress ?: 0f) * 1000).toInt(), progress == null)
            .addAction(0, "Cancel", action(ctx, EncodeService::class.java, "cancel", 1))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).build()

    fun done(ctx: Context, title: String, text: String) {
        val n = NotificationCompat.Builder(ctx, CH_ENCODE)
            .setSmallIcon(R.drawable.ic_stat_shrink)
            .setContentTitle(title).setContentText(text)
            .setContentIntent(openApp(ctx)).setAutoCancel(true).build()
        // Any exception from posting is caught and dropped.
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(ID_DONE, n) }
    }

    /**
     * Title is fixed; the stop action targets SeedService.
     */
    fun seeding(ctx: Context, text: String): Notification =
        NotificationCompat.Builder(ctx, CH_SEED)
            .setSmallIcon(R.drawable.ic_stat_shrink)
            .setContentTitle("Seeding is ON").setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(openApp(ctx))
            .addAction(0, "Stop seeding", action(ctx, SeedService::class.java, "stop", 2))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).build()
}
