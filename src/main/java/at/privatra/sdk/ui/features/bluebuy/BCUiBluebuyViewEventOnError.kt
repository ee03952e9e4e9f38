/*
 * An error event that carries the BCUiError and, optionally, the payment data, and is raised with
 * event type ALL.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.business.models.BCUiBluebuyPaymentData
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class BCUiBluebuyViewEventOnError(val error: BCUiError, val paymentData: BCUiBluebuyPaymentData? = null) : BCUiBluebuyViewEvent(BCUiEventType.ALL)
