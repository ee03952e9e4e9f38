/*
 * Stand-in for the in-app review of Google Play (com.google.android.play:review), which this build does not use:
 * it does nothing visible, it only logs the request.
 */
package at.privatra.sdk.ui.presentation.viewservices.review

import at.privatra.sdk.ui.business.provider.ProviderRepository
import timber.log.Timber

class ReviewServiceImpl(private val providerRepository: ProviderRepository) : ReviewService {

    override fun requestReview() {
        Timber.d("In-app review requested for ${providerRepository.contextProvider?.activity}")
    }
}
