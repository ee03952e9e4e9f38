package at.privatra.sdk.ui.business.models

import at.privatra.sdk.token.BCCard

/**
 * Snapshot of a card for its cell; equal snapshots are not shown again.
 */
data class CardCellModel(
    val card: BCCard?,
    val barcodeState: BarcodeState,
    val paymentState: PaymentState?,
    val showCardOverlay: Boolean,
    val cardCount: Int,
    val isLoading: Boolean,
)
