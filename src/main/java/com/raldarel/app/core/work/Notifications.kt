package com.raldarel.app.core.work

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.raldarel.app.MainActivity
import com.raldarel.app.R
import com.raldarel.app.core.push.PushLinks

/**
 * All notification plumbing in one place: channels (downloads, processing,
 * announcements/push, results) and the posting helpers.
 */
object Notifications {

    /**
     * Channel ids; on Android 8 and later a notification built for an id that was never created is
     * not shown.
     */
    const val CH_DOWNLOADS = "downloads"
    const val CH_PROCESSING = "processing"
    const val CH_PUSH = "announcements"
    const val CH_RESULTS = "results"

    /**
     * Re-creating an existing channel id only updates its name and never overrides importance the
     * user changed, so this can run on every start.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_PUSH, ctx.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Both progress channels are low importance so ongoing updates make no sound, while
        // announcements and results use default importance.
        nm.createNotificationChannel(
            NotificationChannel(CH_DOWNLOADS, ctx.getString(R.string.notif_channel_downloads), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_PROCESSING, ctx.getString(R.string.notif_channel_processing), NotificationManager.IMPORTANCE_LOW),
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_RESULTS, ctx.getString(R.string.notif_channel_results), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /**
     * Below Android 13 posting needs no runtime permission; from Android 13 on, POST_NOTIFICATIONS
     * must have been granted.
     */
    fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** A push/announcement notification whose tap opens the given action
     *  link when it is accepted, otherwise the app at [route]. */
    fun push(
        ctx: Context,
        id: Int,
        title: String,
        text: String,
        route: String,
        image: Bitmap? = null,
        actionUrl: String? = null,
        actionLabel: String? = null,
    ) {
        // Returns silently when the permission is missing, so the caller gets no signal that
        // nothing was shown.
        if (!canPost(ctx)) return
        // A non-null link makes the tap open it as a browsable VIEW intent; null falls back to the
        // app route.
        val link = PushLinks.action(actionUrl)
        val tap = if (link != null) {
            // The link's hash is the request code, so pushes with different links keep separate
            // PendingIntents instead of FLAG_UPDATE_CURRENT overwriting one with another; if
            // getActivity yields null the app route is used.
            PendingIntent.getActivity(
                ctx,
                link.hashCode(),
                Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ) ?: openApp(ctx, route)
        } else openApp(ctx, route)
        // With an image, setOnlyAlertOnce keeps repeated notify calls for the same id from
        // alerting again.
        val n = NotificationCompat.Builder(ctx, CH_PUSH)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(image != null)
            .setColor(0xFF594BEC.toInt())
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(tap)
        if (image != null) {
            // The large icon shows in the collapsed view, and bigLargeIcon(null) hides it when
            // expanded so the picture does not appear twice.
            n.setLargeIcon(image)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(title)
                        .setSummaryText(text),
                )
        } else {
            // Without an image the text can expand past one line.
            n.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        if (link != null) {
            // The button fires the same intent as a tap; icon 0 gives no icon, and a null label
            // falls back to the stock open-link string.
            n.addAction(0, actionLabel ?: ctx.getString(R.string.push_open_link), tap)
        }
        try {
            NotificationManagerCompat.from(ctx).notify(id, n.build())
        } catch (_: Throwable) {
            // Posting failures are ignored.
        }
    }

    /**
     * The request code is route.hashCode(), so different routes get distinct PendingIntents while
     * calls for the same route share one; SINGLE_TOP delivers to an existing top MainActivity
     * instead of stacking another.
     */
    fun openApp(ctx: Context, route: String): PendingIntent {
        val launch = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("raldarel://$route"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            ctx,
            route.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Ongoing, silent progress notification; indeterminate when [percent] is null. */
    fun progress(
        ctx: Context,
        channel: String,
        title: String,
        text: String?,
        percent: Int?,
        route: String,
    ): Notification =
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setProgress(100, percent ?: 0, percent == null)
            .setContentIntent(openApp(ctx, route))
            .build()

    /** Completion notification that deep-links to the given route. */
    fun result(ctx: Context, id: Int, title: String, text: String, route: String) {
        // Results clear when tapped; reusing an id replaces the earlier result notification.
        if (!canPost(ctx)) return
        val n = NotificationCompat.Builder(ctx, CH_RESULTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(openApp(ctx, route))
            .build()
        // Posting errors are ignored here as in push.
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: Throwable) { }
    }
}
