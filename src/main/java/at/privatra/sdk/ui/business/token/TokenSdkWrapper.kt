/*
 * Suspending access to the wallet's cards as a list of BCCard.
 */
package at.privatra.sdk.ui.business.token

import at.privatra.sdk.token.BCCard

internal interface TokenSdkWrapper {
    suspend fun getCards(): List<BCCard>
}
