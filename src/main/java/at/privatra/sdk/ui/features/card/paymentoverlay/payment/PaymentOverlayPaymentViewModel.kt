/*
 * Base model for the overlay's payment page. It formats the payment amount once and exposes
 * relays: some the view subscribes to, others the view pushes clicks into. It also builds the
 * loading fragment through the injected ProviderRepository and leaves the background color to
 * subclasses.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import com.jakewharton.rxrelay3.PublishRelay
import com.jakewharton.rxrelay3.BehaviorRelay
import org.koin.core.component.inject

abstract class PaymentOverlayPaymentViewModel(paymentModel: PaymentModel) : PaymentOverlayViewModel(), KoinComponent {
    val providerRepository: ProviderRepository
        by inject()

    /**
     * May be null. The view then hides the amount and shows the header message on the AMOUNT page.
     */
    val amount = paymentModel.currency.formatAmount(paymentModel.amount)
    val headerMessage = paymentModel.headerMessage
    val message = BehaviorRelay.create<String>()
    val icon = BehaviorRelay.create<Int>()
    val buttonText = BehaviorRelay.create<String>()
    /**
     * Starts at AMOUNT so new subscribers get a page immediately. The other BehaviorRelays have no
     * initial value and emit only after something accepts one.
     */
    val pageType = BehaviorRelay.createDefault(PageType.AMOUNT)

    /**
     * PublishRelays deliver taps only to subscribers present at that moment and do not replay
     * them.
     */
    val onNextClicked = PublishRelay.create<Unit>()
    val onButtonClicked = PublishRelay.create<Unit>()

    abstract val backgroundColor: Int

    enum class PageType {
        AMOUNT,
        RELOAD,
        CONFIRM,
        CONFIRMED
    }

    /**
     * Not cached: each read calls the provider with the LIGHT style, and a missing provider throws
     * instead of returning null.
     */
    val loadingFragment: Fragment
        get() = providerRepository.loadingViewProvider?.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
            ?: throw Exception("Loading view provider provider not set!")
}
