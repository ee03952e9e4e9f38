package at.privatra.sdk.ui.business.models

/**
 * ISO currency code with the symbol the backend sent, if any.
 */
data class Currency(val currencyCode: String, val currencySymbol: String? = null)
