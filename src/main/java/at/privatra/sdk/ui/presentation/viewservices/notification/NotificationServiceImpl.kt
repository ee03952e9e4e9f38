/*
 * Builds and posts the payment-success notification through the AndroidX notification compat
 * classes. createNotificationChannel registers the channel that every post names by CHANNEL_ID. On
 * API 26 and up it must run before schedulePaymentSuccess, because the system does not show posts
 * to a channel it does not know. Posting does nothing at all when the runtime notification
 * permission is missing.
 */
package at.privatra.sdk.ui.presentation.viewservices.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import at.privatra.sdk.ui.R

/**
 * Posts "payment successful" with merchant and amount on the SDK's notification channel; nothing when the app may
 * not post notifications.
 */
class NotificationServiceImpl : NotificationService {

    override fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26 (O), so older systems need no channel here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID, context.getString(R.string.bcui_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT
        )
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun schedulePaymentSuccess(context: Context, merchant: String, amount: String) {
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission; without it the
        // call returns and nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // Blank parts are dropped before joining: merchant "Shop" with an empty amount gives
        // "Shop", and both together give "Shop · 2,20 €".
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.bcui_ic_notification)
            .setContentTitle(context.getString(R.string.bcui_notification_paymentSuccess_title))
            .setContentText(listOf(merchant, amount).filter { it.isNotBlank() }.joinToString(" · "))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private companion object {
        const val CHANNEL_ID = "bcui_payments"
        /**
         * One fixed id, so a newer payment notification replaces the previous one instead of
         * stacking.
         */
        const val NOTIFICATION_ID = 4711
    }
}
