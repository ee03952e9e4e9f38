/*
 * Declares two BlueBuy events: a success typed ALL and a payment request typed INTERNAL that
 * carries the machine's payment data.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.business.models.BCUiBluebuyPaymentData
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * A single shared object, since success carries no data.
 */
internal object BCUiBluebuyViewEventOnSuccess : BCUiBluebuyViewEvent(BCUiEventType.ALL)

/**
 * The vending machine asks for a payment; the card screen shows it as a confirmation overlay.
 */
internal class BCUiBluebuyViewEventOnRequestPayment(val paymentData: BCUiBluebuyPaymentData) :
    BCUiBluebuyViewEvent(BCUiEventType.INTERNAL)
