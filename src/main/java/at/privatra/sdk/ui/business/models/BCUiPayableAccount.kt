package at.privatra.sdk.ui.business.models

/**
 * A card the user can pay with.
 */
data class BCUiPayableAccount(val cardId: String, val title: String?, val imageUrl: String?)
