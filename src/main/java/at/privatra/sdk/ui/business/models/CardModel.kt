/*
 * Wraps a wallet card with mutable barcode, payment and overlay state, and turns it into immutable
 * CardCellModel snapshots. Merging in a new card or barcode returns a new CardModel that carries
 * the old state over, so a merge never changes the receiver.
 */
package at.privatra.sdk.ui.business.models

import android.content.Context
import at.privatra.sdk.core.BCDateTimeUtil
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import java.util.Date

/**
 * A card of the wallet with its barcode and payment state. A null card is the placeholder shown
 * when there are no cards.
 */
class CardModel(val card: BCCard?) {
    var barcodeState: BarcodeState = BarcodeStateNotLoaded
    var paymentState: PaymentState? = null
    private var overlayHidden = false

    /**
     * Only active cards can pay.
     */
    fun canPay(): Boolean = card?.isActive == true

    /**
     * showCardOverlay is true only when the overlay is not hidden and the card has one, so the
     * null placeholder card never shows it.
     */
    fun getCardCellModel(context: Context, cardCount: Int, isLoading: Boolean): CardCellModel =
        CardCellModel(card, barcodeState, paymentState, !overlayHidden && card?.overlay != null, cardCount, isLoading)

    /**
     * A loaded barcode whose validity (yyyy-MM-dd'T'HH:mm:ss'Z', UTC) has passed becomes expired.
     */
    fun updateExpiryState() {
        val state = barcodeState as? BarcodeStateLoaded ?: return
        val validUntil = BCDateTimeUtil.dateFromString(state.barcode.validity, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC) ?: return
        // The barcode expires when its validity is now or earlier, because "not after" counts; a
        // null parsed date leaves the state as loaded.
        if (!validUntil.after(Date())) {
            barcodeState = BarcodeStateExpired
        }
    }

    /**
     * Forgets barcode and payment, so the next sync loads the barcode again.
     */
    fun reset() {
        barcodeState = BarcodeStateNotLoaded
        paymentState = null
    }

    fun toggleOverlay(forceHide: Boolean) {
        // forceHide always hides; otherwise the state flips, e.g. shown, toggle gives hidden,
        // toggle again gives shown.
        overlayHidden = forceHide || !overlayHidden
    }

    fun mergeWithBarcode(barcode: BCBarcode?): CardModel = copy(card).also {
        it.barcodeState = if (barcode == null) BarcodeStateError else BarcodeStateLoaded(barcode)
    }

    fun mergeWithCard(card: BCCard?): CardModel = copy(card)

    private fun copy(card: BCCard?) = CardModel(card).also {
        it.barcodeState = barcodeState
        it.paymentState = paymentState
        it.overlayHidden = overlayHidden
    }
}

fun BCCard.toPayableAccount(): BCUiPayableAccount = BCUiPayableAccount(id, displayName, logoUrl)
