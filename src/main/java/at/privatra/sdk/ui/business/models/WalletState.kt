/*
 * The wallet's lock state: either the unlocked singleton, or a data-class lock whose equality
 * compares the card id and the confirmation flag.
 */
package at.privatra.sdk.ui.business.models

/**
 * The wallet is locked while a payment is shown on a card or a barcode has expired.
 */
sealed class WalletState

object WalletStateUnlocked : WalletState()

/**
 * awaitingConfirmation is true while a confirm state waits for the user's decision.
 */
data class WalletStateLocked(val cardId: String? = null, val awaitingConfirmation: Boolean = false) : WalletState()
