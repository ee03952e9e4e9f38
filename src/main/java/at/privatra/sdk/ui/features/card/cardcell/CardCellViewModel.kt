/*
 * Derives one card page's display from the repository's CardCellModel stream. initialize
 * subscribes for a card id. Each model first refreshes the payment overlay and then goes into a
 * relay, and all visibility and content streams map from that relay. The barcode, card info and
 * waiting views split the loading and barcode states between them. The overlay relay changes only
 * when the payment state object changes, so an overlay model is not rebuilt for every card update.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentState
import at.privatra.sdk.ui.business.models.PaymentStateCancelled
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenRevoked
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayErrorViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayMerchantTokenRevokedViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlaySuccessViewModel
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** What the barcode view shows: the current code of the card. */
data class BarcodeViewModel(val code: String)

/** What the card info view shows when no barcode can be shown: card name and a hint. */
data class CardInfoViewModel(val title: String?, val message: String?, val onReload: (() -> Unit)?)

/** What the card overlay view shows: the card's overlay text. */
data class CardOverlayViewModel(val text: String?)

/**
 * One card page: which of barcode, card info, card overlay, payment overlay and waiting view show,
 * from the card's model in the repository.
 */
internal class CardCellViewModel(
    private val application: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
) : ViewModel() {

    private val disposables = CompositeDisposable()
    /**
     * Has no initial value, so none of the streams below emit until initialize delivers a first
     * model.
     */
    private val model = BehaviorRelay.create<CardCellModel>()
    /**
     * The last payment state handled by updateOverlay, compared by identity.
     */
    private var overlayState: PaymentState? = null
    private val overlay = BehaviorRelay.create<Overlay>()

    /**
     * Wraps a nullable overlay model so that "no overlay" can still be emitted through the relay.
     */
    private class Overlay(val viewModel: PaymentOverlayViewModel?)

    fun initialize(cardId: String) {
        // Clearing first lets initialize run again for another card without the old subscription
        // still feeding the relays.
        disposables.clear()
        // The error handler is empty: after an error the stream ends and the page keeps its last
        // state.
        disposables.add(cardRepository.getCardCellModel(cardId).subscribe({
            // The overlay is updated before the model is pushed, so overlay subscribers already
            // have the new payment state when the model's other streams emit.
            updateOverlay(it.paymentState)
            model.accept(it)
        }, {}))
    }

    private fun hasBarcode(m: CardCellModel) = m.barcodeState is BarcodeStateLoaded

    /**
     * Hidden while loading, even if a barcode is already loaded.
     */
    val barcodeViewVisibility: Observable<Boolean> = model.map { hasBarcode(it) && !it.isLoading }.distinctUntilChanged()
    /**
     * The cast holds because the filter kept only loaded states. A barcode without an online long
     * code shows as an empty code.
     */
    val barcodeViewModel: Observable<BarcodeViewModel> = model.filter { hasBarcode(it) }
        .map { BarcodeViewModel((it.barcodeState as BarcodeStateLoaded).barcode.onlineLongCode ?: "") }
        .distinctUntilChanged()

    /**
     * For example, not loading with a card whose barcode is BarcodeStateExpired gives true, and
     * not loading with no card also gives true.
     */
    val cardInfoViewVisibility: Observable<Boolean> =
        model.map { !it.isLoading && (it.card == null || it.barcodeState == BarcodeStateError || it.barcodeState == BarcodeStateExpired) }
            .distinctUntilChanged()
    val cardInfoViewModel: Observable<CardInfoViewModel> = model.map {
        // The hint and the action appear only for an existing card whose barcode errored or
        // expired. With no card, both stay null and the title is null too.
        val reload = it.card != null && (it.barcodeState == BarcodeStateError || it.barcodeState == BarcodeStateExpired)
        CardInfoViewModel(
            it.card?.displayName,
            if (reload) application.getString(R.string.bcui_paymentoverlay_errorReload) else null,
            if (reload) ({ notificationRepository.post(BCUiCardViewEventOnReloadBarcode) }) else null,
        )
    }

    val cardOverlayViewVisibility: Observable<Boolean> = model.map { it.showCardOverlay }.distinctUntilChanged()
    val cardOverlayViewModel: Observable<CardOverlayViewModel> =
        model.filter { it.showCardOverlay }.map { CardOverlayViewModel(it.card?.overlay?.toString()) }

    val paymentOverlayViewVisibility: Observable<Boolean> = overlay.map { it.viewModel != null }.distinctUntilChanged()
    /**
     * The filter guarantees the !! finds a model.
     */
    val paymentOverlayViewModel: Observable<PaymentOverlayViewModel> = overlay.filter { it.viewModel != null }.map { it.viewModel!! }

    /**
     * For example, a loaded card whose barcode is neither loaded, errored nor expired gives true,
     * so the waiting view shows while the barcode is still missing.
     */
    val waitingViewVisibility: Observable<Boolean> = model.map {
        it.isLoading || (it.card != null && !hasBarcode(it) && it.barcodeState != BarcodeStateError && it.barcodeState != BarcodeStateExpired)
    }.distinctUntilChanged()

    /**
     * A new overlay view model only when the payment state changes; states without an overlay
     * (message, token burned, merchant token cancelled) hide it.
     */
    private fun updateOverlay(state: PaymentState?) {
        // Identity check: the same state object never rebuilds the overlay, while an equal but
        // distinct object does.
        if (state === overlayState) return
        overlayState = state
        // A state whose overlay model is not a PaymentModel gives no overlay, whatever its type.
        val payment = state?.paymentOverlayModel as? PaymentModel
        // Both confirm states share the confirm overlay, and a cancelled payment reuses the error
        // overlay with isCancelled set.
        val vm: PaymentOverlayViewModel? = if (payment == null) null else when (state) {
            is PaymentStateConfirm -> PaymentOverlayConfirmViewModel(application, payment)
            is PaymentStateMerchantTokenConfirm -> PaymentOverlayConfirmViewModel(application, payment)
            is PaymentStateSuccess -> PaymentOverlaySuccessViewModel(payment)
            is PaymentStateError -> PaymentOverlayErrorViewModel(application, payment, isMerchant = state.isMerchant)
            is PaymentStateCancelled -> PaymentOverlayErrorViewModel(application, payment, isCancelled = true)
            is PaymentStateMerchantTokenRevoked -> PaymentOverlayMerchantTokenRevokedViewModel(application, payment)
            else -> null
        }
        // An empty Overlay is emitted too when a state has no overlay; the visibility stream's
        // distinctUntilChanged drops repeated false values.
        overlay.accept(Overlay(vm))
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
