/*
 * Formats amounts for a Currency.
 */
package at.privatra.sdk.ui.presentation.extensions

import at.privatra.sdk.ui.business.models.Currency
import java.util.Locale

/**
 * The amount, given in minor units (cents), with two decimals and the currency symbol, e.g. "12.50 €"; null for the
 * "no amount" marker Int.MIN_VALUE.
 */
fun Currency.formatAmount(amount: Int): String? {
    if (amount == Int.MIN_VALUE) return null
    // The symbol falls back to the default locale's symbol for currencyCode, then to the code
    // itself. The decimal mark also follows the default locale, and -5 gives -0.05.
    val symbol = currencySymbol
        ?: runCatching { java.util.Currency.getInstance(currencyCode).getSymbol(Locale.getDefault()) }.getOrNull()
        ?: currencyCode
    return String.format(Locale.getDefault(), "%.2f %s", amount / 100.0, symbol)
}
