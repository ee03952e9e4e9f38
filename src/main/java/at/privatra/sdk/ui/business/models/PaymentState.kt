/*
 * The closed set of payment states a card can be in. Each state carries the model its overlay
 * shows: a PaymentModel for all states except PaymentStateMessage. Because the shared field is
 * typed as PaymentOverlayModel, readers must check which kind they have before using payment
 * fields.
 */
package at.privatra.sdk.ui.business.models

/**
 * State of a payment on a card, shown as an overlay on that card.
 * identifier: the token manager's request id; Long.MIN_VALUE marks a BlueBuy payment and
 * Long.MAX_VALUE an mCommerce barcode request.
 */
sealed class PaymentState(val paymentOverlayModel: PaymentOverlayModel)

class PaymentStateConfirm(paymentOverlayModel: PaymentModel, val identifier: Long) : PaymentState(paymentOverlayModel)

class PaymentStateMerchantTokenConfirm(paymentOverlayModel: PaymentModel, val identifier: Long, val message: String) :
    PaymentState(paymentOverlayModel)

/**
 * isMerchant stays false unless the creator sets it.
 */
class PaymentStateSuccess(paymentOverlayModel: PaymentModel, val isMerchant: Boolean = false) : PaymentState(paymentOverlayModel)

class PaymentStateError(paymentOverlayModel: PaymentModel, val isMerchant: Boolean = false) : PaymentState(paymentOverlayModel)

class PaymentStateCancelled(paymentOverlayModel: PaymentModel) : PaymentState(paymentOverlayModel)

class PaymentStateMerchantTokenCancelled(paymentOverlayModel: PaymentModel) : PaymentState(paymentOverlayModel)

class PaymentStateMerchantTokenRevoked(paymentOverlayModel: PaymentModel) : PaymentState(paymentOverlayModel)

class PaymentStateTokenBurned(paymentOverlayModel: PaymentModel) : PaymentState(paymentOverlayModel)

/**
 * The only state built from a PaymentMessageModel, which has header and footer text and no amount.
 */
class PaymentStateMessage(paymentOverlayModel: PaymentMessageModel) : PaymentState(paymentOverlayModel)
