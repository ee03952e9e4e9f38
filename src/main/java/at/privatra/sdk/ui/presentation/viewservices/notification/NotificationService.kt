/*
 * Declares the two steps of the payment-success notification: preparing its channel, and posting
 * the merchant with the formatted amount.
 */
package at.privatra.sdk.ui.presentation.viewservices.notification

import android.content.Context

/**
 * The local "payment successful" notification.
 */
interface NotificationService {
    fun createNotificationChannel(context: Context)

    /** [amount] is the formatted amount, or empty when there is none. */
    fun schedulePaymentSuccess(context: Context, merchant: String, amount: String)
}
