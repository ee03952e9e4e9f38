/*
 * Declares one call, with no result, that asks for a store review.
 */
package at.privatra.sdk.ui.presentation.viewservices.review

/**
 * Asks the user to review the host app in the store.
 */
interface ReviewService {
    fun requestReview()
}
