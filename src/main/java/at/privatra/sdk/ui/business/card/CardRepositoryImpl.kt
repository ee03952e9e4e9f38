/*
 * Keeps the wallet's card list, barcodes, selection, header state and payment overlays in Rx
 * relays that the UI observes, and updates them from token-manager callbacks and UI events. A sync
 * loads offline cards and then online cards into the cardModels map; updateCards merges each list
 * into that map and then fetches barcodes card by card. Models are changed in place and are only
 * re-emitted through publishCardModels while the token manager is unlocked. syncState records how
 * far a sync has got, and both the onboarding check and the moment payment states land on a model
 * wait on it. Payment callbacks go through updatePayment, which selects the card, locks the wallet
 * and raises confirmation events, while the header combines selection, models and wallet lock. A
 * 10-second interval re-checks barcode expiry, and merchant-token requests run under a 20-second
 * timeout.
 */
package at.privatra.sdk.ui.business.card

import android.content.Context
import android.os.CountDownTimer
import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCCardMenuSection
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.token.BCLog
import at.privatra.sdk.token.BCMerchantTokenMessage
import at.privatra.sdk.token.BCMerchantTokenState
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCTransactionType
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.BarcodeStateLoading
import at.privatra.sdk.ui.business.models.BarcodeStateNotLoaded
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentState
import at.privatra.sdk.ui.business.models.PaymentStateCancelled
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenCancelled
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenRevoked
import at.privatra.sdk.ui.business.models.PaymentStateMessage
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.PaymentStateTokenBurned
import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.business.models.toPayableAccount
import at.privatra.sdk.ui.business.models.toPaymentModel
import at.privatra.sdk.ui.business.models.withError
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnConfirmPayment
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnLastCardDeleted
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnMerchantTokenStateUpdated
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingCompleted
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentFailed
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnPaymentSuccessful
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnTokenBurned
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationFinished
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationRequired
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnBarcodeSyncCompleted
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnlineBarcodeSyncCompleted
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import at.privatra.sdk.ui.presentation.viewservices.device.DeviceService
import at.privatra.sdk.ui.presentation.viewservices.notification.NotificationService
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.rx.Nullable
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Repository which is responsible for managing and loading card data
 */
class CardRepositoryImpl(
    internal val context: Context,
    internal val tokenManager: BCTokenManager,
    internal val notificationRepository: NotificationRepository,
    private val settingsRepository: SettingsRepository,
    private val notificationService: NotificationService,
    private val providerRepository: ProviderRepository,
    private val deviceService: DeviceService,
) : CardRepository {
    /**
     * True while a card sync is running; getCardCellModel only passes it on when the default card
     * is not available. syncCards sets it at the start and clears it on failure or on any
     * successful sync that is not the initial one.
     */
    private val cardsLoading = BehaviorRelay.createDefault(false)
    /**
     * Map from card id, or DEFAULT_CARD for a null card, to its model, in the order the cards were
     * passed to updateCards. Models are changed in place and the same map is re-emitted through
     * publishCardModels; only updateCards swaps in a new map.
     */
    internal val cardModels = BehaviorRelay.createDefault<MutableMap<String, CardModel>>(mutableMapOf())
    /**
     * Ids in map order. A null card maps to DEFAULT_CARD, so with no cards this emits a
     * one-element list. selectCard and resetCurrentCardIndex read positions from here.
     */
    override val cardIds: Observable<List<String>> = cardModels.map { models -> models.values.map { it.card?.id ?: DEFAULT_CARD } }
    /**
     * Has no initial value, so currentCardId is null and subscribers receive nothing until the
     * first selectCard.
     */
    private val currentCardIdSubject = BehaviorRelay.create<String>()
    override val currentCardIdRx: Observable<String> = currentCardIdSubject
    /**
     * Starts at the stored index. selectCard pushes the position of each newly selected id, which
     * is -1 if the id is not in cardIds.
     */
    override val currentCardIndex: BehaviorRelay<Int> = BehaviorRelay.createDefault(tokenManager.lastCardIndex)
    /**
     * Lists only cards whose model allows paying and that have a card object. Empty lists are
     * filtered out, so subscribers keep the last non-empty list.
     */
    override val payableAccounts: Observable<List<BCUiPayableAccount>> = cardModels.map { models -> models.values.filter { it.canPay() }.mapNotNull { it.card?.toPayableAccount() } }.filter { it.isNotEmpty() }
    /**
     * Starts unlocked. Expired barcodes and every updatePayment call lock it, and only
     * resetCardState, run after a PIN check, unlocks it again.
     */
    private val walletStateSubject = BehaviorRelay.createDefault<WalletState>(WalletStateUnlocked)
    override val walletState: Observable<WalletState> = walletStateSubject
    /**
     * Holds the last header built by observeCardHeader. Its value is null when headers are off or
     * the selected id has no model.
     */
    private val currentHeaderSubject = BehaviorRelay.createDefault(Nullable<CardHeaderModel>(null))
    override val currentCardHeader: Observable<Nullable<CardHeaderModel>> = currentHeaderSubject
    /**
     * reloadCards pushes here; observeCardReloads merges it with pinConfirmed and debounces both.
     */
    private val forceReloadCards = PublishRelay.create<Unit>()
    /**
     * Pushed when a PIN is verified or created. It triggers a reload and re-arms initialLoad.
     */
    private val pinConfirmed = PublishRelay.create<Unit>()
    /**
     * True until the first successful online sync after start or after a PIN event. That sync
     * leaves cardsLoading unchanged, and later ones set it to false.
     */
    private val initialLoad = AtomicBoolean(true)
    /**
     * Progress of the current sync. It goes from NOT_STARTED to OFFLINE_CARD after the first
     * barcode pass, then to ONLINE_CARDS or ONLINE_CARDS_FAILED. resetCardState puts it back to
     * NOT_STARTED.
     */
    private var syncState = MutableStateFlow(SyncState.NOT_STARTED)
    /**
     * Card whose merchant-token approve or cancel request is in flight. The timeout reads it, and
     * only the timeout clears it.
     */
    private var pendingMerchantCardId: String? = null
    /**
     * 20-second timeout for merchant-token approve and cancel requests, ticking every second with
     * no work on tick. Both callers start it, and they cancel it only when the backend call
     * returns without an exception, so a failed call still ends in the timeout overlay.
     */
    private val merchantTokenTimer = object : CountDownTimer(20000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            // Nothing happens if no request is pending.
            pendingMerchantCardId?.let {
                // The timeout header text goes in the merchant slot and the footer in details,
                // with Int.MIN_VALUE as the amount, as in the other text-only overlays here.
                val paymentOverlayModel = createPaymentModel(
                    Int.MIN_VALUE,
                    null,
                    null,
                    context.getString(R.string.bcui_merchantTokenRequest_timeout_header),
                    context.getString(R.string.bcui_merchantTokenRequest_timeout_footer),
                )
                updatePayment(it, PaymentStateError(paymentOverlayModel, true))
                // Cleared so that a later onFinish with no new request does nothing.
                pendingMerchantCardId = null
                // Tracks the failure with the selected card's contract id and plays the failure
                // sound and vibration.
                onPaymentFailed()
            }
        }
    }

    /**
     * Wires callbacks and subscriptions once per instance. Every field they use is declared above
     * this block, so each one is initialized first. No cards are loaded here: a sync starts only
     * when reloadCards or a PIN event reaches observeCardReloads.
     */
    init {
        registerPaymentCallback()
        observeCardHeader()
        observeCardReloads()
        startExpiryChecks()
        observeCardEvents()
        observeBluebuy()
        initNotificationChannel()
    }

    /**
     * Suspends until the token manager answers, and any failure yields an empty string instead of
     * an exception.
     */
    override suspend fun getVasWebViewUrl(): String = try {
        awaitCallback<String> { tokenManager.getBottomSheetWebViewUrl(it) }
    } catch (ex: Exception) {
        ""
    }

    override suspend fun getCardMenu(): BCCardMenu {
        // A failed request falls back to a menu with neither section.
        val menu = try {
            awaitCallback<BCCardMenu> { tokenManager.requestCardMenus(it) }
        } catch (ex: Exception) {
            BCCardMenu(null, null)
        }
        // The card section is copied into a new list, while the wallet section object is passed on
        // as it is; createSettings later appends to that section's items.
        return BCCardMenu(menu.walletSection, menu.cardSection?.toList())
    }

    /**
     * Appends the provider's custom settings to the wallet section's items in place, so calling it
     * twice with the same menu adds them twice. Without custom settings the menu is returned
     * unchanged, and a null menu becomes an empty one.
     */
    override fun createSettings(menu: BCCardMenu?): BCCardMenu {
        var cardMenu = menu ?: BCCardMenu(null, null)
        val customSettings = providerRepository.settingsProvider?.customSettings
        // Custom settings need a wallet section to be added to
        if (customSettings != null && cardMenu.walletSection == null) {
            // A wallet section built with "-" and an empty item list is created only so that the
            // custom items have a section to join.
            cardMenu = BCCardMenu(BCCardMenuSection("-", null, null, LinkedList<BCCardMenuSectionItem>()), cardMenu.cardSection)
        }
        if (customSettings != null) {
            // If the wallet section has a null items list, nothing is added.
            cardMenu.walletSection?.items?.addAll(customSettings)
        }
        return cardMenu
    }

    /**
     * Returns null if fetching the base URL fails.
     */
    override suspend fun getOnboardingUrl(): String? = try {
        // The parameter is appended as it is, with no separator, so any separator must be part of
        // it. With no provider it is empty and the base URL is returned unchanged.
        val parameter = providerRepository.customOnboardingProvider?.customOnboardingUrlParam ?: ""
        val baseUrl = awaitCallback<String> { tokenManager.getNewCardUrl(it) }
        "$baseUrl$parameter"
    } catch (ex: Exception) {
        null
    }

    /**
     * Cell model for one card, rebuilt on every cardModels emission from the card's model and the
     * total card count. An id with no model makes the map throw, which ends the stream with an
     * error.
     */
    override fun getCardCellModel(cardId: String): Observable<CardCellModel> =
        cardModels.map { models ->
            val cardModel = models.values.firstOrNull { (it.card?.id ?: DEFAULT_CARD) == cardId }
            // The loading flag is only forwarded when the default card is hidden.
            // distinctUntilChanged below drops equal cells, so the 10-second expiry publish does
            // not re-emit an unchanged cell, as far as CardCellModel equality allows.
            cardModel?.getCardCellModel(
                context,
                models.size,
                if (!isDefaultCardAvailable()) cardsLoading.value ?: false else false,
            ) ?: throw Exception("Card model for card with id $cardId not found!")
        }.distinctUntilChanged()

    /**
     * Null unless the selected card's barcode is in the loaded state.
     */
    override fun getCurrentBarcode(): String? = cardModels.value?.get(currentCardId)?.let {
        (it.barcodeState as? BarcodeStateLoaded)?.barcode?.onlineLongCode
    }

    override fun getCurrentContractId(): String? = cardModels.value?.get(currentCardId)?.card?.contractId

    /**
     * Same filter as payableAccounts, but read once, and an empty list is returned instead of
     * being filtered out.
     */
    override fun getPayableAccounts(): List<BCUiPayableAccount> =
        cardModels.value?.values?.filter { it.canPay() }?.mapNotNull { it.card }?.map { it.toPayableAccount() } ?: emptyList()

    /**
     * Shows a confirmation overlay for the selected card. Accepting it runs
     * confirmMCommerceRequest and tracks the confirmation. Throws when no card is selected.
     */
    override fun onMCommerceBarcodeRequest(paymentModel: PaymentModel) {
        val cardId = currentCardId ?: throw Exception("No card selected!")
        val overlay = createPaymentModel(
            paymentModel.amount,
            paymentModel.currency.currencyCode,
            paymentModel.currency.currencySymbol,
            paymentModel.merchant,
            accept = {
                confirmMCommerceRequest(cardId)
                trackPaymentConfirmed()
            },
        )
        // Long.MAX_VALUE is passed as the identifier. cancelConfirmedPayment only treats
        // Long.MIN_VALUE specially, so cancelling this overlay takes the backend cancel path.
        updatePayment(cardId, PaymentStateConfirm(overlay, Long.MAX_VALUE))
    }

    /**
     * Sends the QR code together with the card's loaded barcode. If the card or a loaded barcode
     * is missing, an empty barcode string is sent, and a null response becomes an exception.
     */
    override suspend fun processQrCode(cardId: String?, qrCode: String?, miniAppId: String?): BCTokenQRCodeResponse {
        val barcode = (cardModels.value?.get(cardId)?.barcodeState as? BarcodeStateLoaded)?.barcode?.onlineLongCode
        val response = awaitCallback<BCTokenQRCodeResponse?> {
            tokenManager.postQRCode(qrCode, barcode ?: "", miniAppId, it)
        }
        return response
            ?: throw Exception("INVALID DATA: No card found with given cardId or no valid barcode found or the barcode is expired.")
    }

    /**
     * Does nothing for unknown ids. The Boolean result is not used and the card list is not
     * reloaded here.
     */
    override suspend fun removeCard(cardId: String?) {
        cardModels.value?.get(cardId)?.let { cardModel ->
            awaitCallback<Boolean> { tokenManager.removeCard(cardModel.card?.reference, it) }
        }
    }

    /**
     * Suspends until a sync reaches an online outcome, success or failure, then reports whether
     * only the DEFAULT_CARD model for an empty list is present. syncState is a StateFlow, so this
     * returns at once if that state is already reached; after resetCardState it waits for the next
     * sync.
     */
    override suspend fun shouldAutoStartOnboarding(): Boolean =
        syncState
            .filter { it == SyncState.ONLINE_CARDS || it == SyncState.ONLINE_CARDS_FAILED }
            .map { cardModels.value?.containsKey(DEFAULT_CARD) == true }
            .first()

    /**
     * Null until the first selectCard.
     */
    override val currentCardId: String?
        get() = currentCardIdSubject.value

    @Throws(BCTokenException::class)
    override fun getCurrentPayableAccount(): BCUiPayableAccount? = if (canPay()) {
        cardModels.value?.get(
                currentCardId
                    ?: ""
            )?.card?.toPayableAccount()
    } else {
        null
    }

    /**
     * Reads the stored index, not currentCardIndex. selectCard never stores the DEFAULT_CARD
     * position.
     */
    override fun getCurrentCardIndex(): Int = tokenManager.lastCardIndex

    override fun getAppType(): BCUiSdkConfig.AppType = BCUiSdkConfig.AppType.MERCHANT_SCAN

    override fun isDefaultCardAvailable(): Boolean = tokenManager.isShowDefaultCard

    /**
     * Defaults to true when no UI config is available.
     */
    override fun showVasWebView(): Boolean = tokenManager.getUiSdkConfig()?.isVasView ?: true

    /**
     * Goes through the debounced stream, so several calls within 250 ms give one sync.
     */
    override fun reloadCards() {
        forceReloadCards.accept(Unit)
    }

    @Throws(BCTokenException::class)
    override fun canPay(): Boolean {
        if (tokenManager.getUiSdkConfig()?.isCardHeaderCameraButton == true) {
            return cardModels.value?.get(currentCardId ?: "")?.canPay() == true
        }
        return false
    }

    /**
     * blockingFirst returns at once because cardModels always holds a value. Stored indexes out of
     * range are ignored; for example, a stored index 3 with two cards keeps the current selection.
     */
    override fun resetCurrentCardIndex() {
        val ids = cardIds.blockingFirst()
        if (ids.isNotEmpty()) {
            val lastIndex = tokenManager.lastCardIndex
            if (lastIndex >= 0 && lastIndex < ids.size) {
                selectCard(ids[lastIndex])
            }
        }
    }

    /**
     * Only the two confirmation states can be cancelled; other states and unknown ids are left
     * alone.
     */
    override fun cancelPayment(cardId: String) {
        cardModels.value?.get(cardId)?.let {
            when (val paymentState = it.paymentState) {
                is PaymentStateConfirm -> cancelConfirmedPayment(cardId, paymentState, it)
                is PaymentStateMerchantTokenConfirm -> cancelMerchantTokenPayment(cardId, paymentState)
                else -> {}
            }
        }
    }

    /**
     * Posts the result to the overlay listener or the VAS listener, depending on the mini app
     * data. It then clears that data and the URL scheme, so a later payment event finds no mini
     * app and posts nothing.
     */
    private fun postMiniAppResult(result: String) {
        val miniAppData = settingsRepository.miniAppData
        notificationRepository.post(if (miniAppData?.isOverlayWebView == true) BCUICardViewEventOnOverlayMiniAppResult(result) else BCUICardViewEventOnVASMiniAppResult(result))
        settingsRepository.miniAppData = null
        settingsRepository.clearUrlScheme()
    }

    /**
     * Setting syncState back to NOT_STARTED makes updatePayment calls made after this wait for the
     * next barcode pass before the state lands on a model. It also unlocks the wallet and resets
     * every model.
     */
    private fun resetCardState() {
        syncState.value = SyncState.NOT_STARTED
        walletStateSubject.accept(WalletStateUnlocked)
        cardModels.value?.values?.forEach { it.reset() }
    }

    private fun trackMerchantTokenUpdate() {
        // Tracking events carry the selected card's contract id; the payment paths call
        // updatePayment first, which selects the affected card.
        notificationRepository.post(BCUiTrackingEventOnMerchantTokenStateUpdated(getCurrentContractId()))
    }

    internal fun trackPaymentConfirmed() {
        notificationRepository.post(BCUiTrackingEventOnConfirmPayment(getCurrentContractId()))
    }

    /**
     * Tracks the failure, then gives sound and vibration feedback; onPaymentSucceeded mirrors this
     * with the "YES" sound.
     */
    private fun onPaymentFailed() {
        notificationRepository.post(BCUiTrackingEventOnPaymentFailed(getCurrentContractId()))
        deviceService.playSound("NO")
        deviceService.vibrate()
    }

    private fun onPaymentSucceeded() {
        notificationRepository.post(BCUiTrackingEventOnPaymentSuccessful(getCurrentContractId()))
        deviceService.playSound("YES")
        deviceService.vibrate()
    }

    private fun sendPaymentNotification(model: PaymentModel) {
        // Runs only when the config asks for it. A null formatted amount is shown as an empty
        // string.
        if (settingsRepository.config.sendNotificationOnPaymentSuccess) {
            val amount = model.currency.formatAmount(model.amount)
            notificationService.schedulePaymentSuccess(context, model.merchant, amount ?: "")
        }
    }

    /**
     * Sets the selection, then pushes the id's position in cardIds, which is -1 for an id not in
     * the list. Only real cards are stored as the last index, so selecting DEFAULT_CARD never
     * overwrites the saved position.
     */
    private fun selectCard(cardId: String) {
        currentCardIdSubject.accept(cardId)
        val currentIndex = cardIds.blockingFirst().indexOf(cardId)
        currentCardIndex.accept(currentIndex)
        if (cardId != DEFAULT_CARD) {
            tokenManager.setCardIndex(currentIndex)
        }
    }

    private fun startExpiryChecks() {
        // Ticks every 10 seconds on the IO scheduler, starting at once. withLatestFrom pairs each
        // tick with the current map, which always has a value.
        Observable.interval(0, 10000, TimeUnit.MILLISECONDS, Schedulers.io())
            .withLatestFrom(cardModels) { _: Long, models: MutableMap<String, CardModel> -> models.values }
            .subscribeIO {
                it.forEach { cardModel ->
                    // Lock the wallet as soon as a barcode has expired
                    cardModel.updateExpiryState()
                    // Any single expired barcode locks the whole wallet; this loop never unlocks
                    // it.
                    if (cardModel.barcodeState == BarcodeStateExpired) {
                        walletStateSubject.accept(WalletStateLocked())
                    }
                }
                // Publishes on every tick, so while unlocked, subscribers receive the map every 10
                // seconds even when nothing changed.
                publishCardModels()
            }
    }

    private fun observeCardHeader() {
        // Builds the header in two stages: first from the selected id and its model, then adjusted
        // for the wallet lock. A missing UI config counts as enabled for every header flag checked
        // here.
        val cardHeader = Observable.combineLatest(currentCardIdSubject.distinctUntilChanged(), cardModels) { cardId: String, models: MutableMap<String, CardModel> ->
            var header: CardHeaderModel? = null
            // With the header switched off, or no model for the id, the header stays null.
            if (tokenManager.getUiSdkConfig()?.isCardHeader != false) {
                models[cardId]?.let { model ->
                    val cardName = if (tokenManager.getUiSdkConfig()?.isCardHeaderLogo != false) model.card?.displayName else null
                    // The warning icon is shown only for a WARNING overlay.
                    val warningButton = when (model.card?.overlay?.type) {
                        BCOverlayType.WARNING -> CardHeaderModel.IconState.ENABLED
                        else -> CardHeaderModel.IconState.HIDDEN
                    }
                    // Scan is hidden when the camera button is off or the card is onboarding or
                    // suspended. Otherwise it is enabled only with no payment in progress and a
                    // barcode that is neither expired nor in error, and disabled in every other
                    // case.
                    val scanButton = if (tokenManager.getUiSdkConfig()?.isCardHeaderCameraButton != false) {
                        if (model.card?.state != BCCardState.ONBOARDING && model.card?.state != BCCardState.SUSPENDED) {
                            if (model.paymentState == null && model.barcodeState != BarcodeStateExpired && model.barcodeState != BarcodeStateError) {
                                CardHeaderModel.IconState.ENABLED
                            } else {
                                CardHeaderModel.IconState.DISABLED
                            }
                        } else {
                            CardHeaderModel.IconState.HIDDEN
                        }
                    } else {
                        CardHeaderModel.IconState.HIDDEN
                    }
                    // Settings follow the same payment and barcode rule as scan, but only the
                    // card-settings flag hides them.
                    val settingsButton = if (!tokenManager.isShowCardSettings) {
                        CardHeaderModel.IconState.HIDDEN
                    } else if (model.paymentState == null && model.barcodeState != BarcodeStateExpired && model.barcodeState != BarcodeStateError) {
                        CardHeaderModel.IconState.ENABLED
                    } else {
                        CardHeaderModel.IconState.DISABLED
                    }
                    header = CardHeaderModel(cardName, scanButton, warningButton, settingsButton)
                }
            }
            Nullable<CardHeaderModel>(header)
        }
        // A locked wallet turns enabled scan and settings icons into disabled ones; the warning
        // icon and the name are left as they are.
        Observable.combineLatest(walletState.distinctUntilChanged(), cardHeader) { walletState: WalletState, currentHeader: Nullable<CardHeaderModel> ->
            Nullable<CardHeaderModel>(
                currentHeader.value?.let {
                    CardHeaderModel(
                        it.cardName,
                        applyWalletState(it.showScanButton, walletState),
                        it.showWarningButton,
                        applyWalletState(it.showSettingsButton, walletState),
                    )
                },
            )
        }.subscribeMain { currentHeaderSubject.accept(it) }
    }

    /**
     * Only ENABLED is downgraded; HIDDEN and DISABLED pass through whatever the wallet state is.
     */
    private fun applyWalletState(iconState: CardHeaderModel.IconState, walletState: WalletState): CardHeaderModel.IconState =
        if (iconState == CardHeaderModel.IconState.ENABLED) {
            when (walletState) {
                WalletStateUnlocked -> CardHeaderModel.IconState.ENABLED
                is WalletStateLocked -> CardHeaderModel.IconState.DISABLED
            }
        } else {
            iconState
        }

    private fun observeCardReloads() {
        // PIN events re-arm initialLoad, so the next successful sync keeps cardsLoading as it is.
        pinConfirmed.subscribeIO {
            initialLoad.set(true)
        }
        // Both triggers share one 250 ms debounce, so a PIN event followed by reloadCards within
        // that window starts a single sync. Each sync is launched in GlobalScope, which no
        // lifecycle cancels.
        Observable.merge(forceReloadCards, pinConfirmed)
            .debounce(250, TimeUnit.MILLISECONDS)
            .subscribeIO { GlobalScope.launch { syncCards() } }
    }

    private fun observeCardEvents() {
        notificationRepository.pinViewEvent.subscribeIO {
            when (it) {
                is BCUiPinViewEventOnPinVerified, is BCUiPinViewEventOnPinVerifiedWithBiometrics -> {
                    // The reload is debounced, so resetCardState below runs before the sync
                    // starts.
                    pinConfirmed.accept(Unit)
                    resetCardState()
                }
                is BCUiPinViewEventOnPinCreated -> pinConfirmed.accept(Unit)
                else -> { /* no-op */ }
            }
        }
        // A card change selects that card. A warning click toggles the selected card's overlay
        // with the event's forceHide flag and re-publishes the models.
        notificationRepository.cardViewEvent.subscribeIO { event ->
            when (event) {
                is BCUiCardViewEventOnCardChanged -> selectCard(event.cardId)
                is BCUiCardViewEventOnWarningClicked -> currentCardId?.let { currentCardId ->
                    cardModels.value?.get(currentCardId)?.toggleOverlay(event.forceHide)
                    publishCardModels()
                }

                else -> { /* no-op */ }
            }
        }
    }

    private fun observeBluebuy() {
        // Bluebuy payments are shown on the selected card, and every handled branch throws when no
        // card is selected.
        notificationRepository.bluebuyViewEvent.subscribeIO { event ->
            when (event) {
                is BCUiBluebuyViewEventOnRequestPayment -> {
                    val cardId = currentCardId ?: throw Exception("No card selected!")
                    // Long.MIN_VALUE marks this confirmation, so cancelConfirmedPayment hands
                    // cancellation to the model's own cancelledAction instead of the backend.
                    updatePayment(cardId, PaymentStateConfirm(event.paymentData.toPaymentModel(), Long.MIN_VALUE))
                }
                BCUiBluebuyViewEventOnSuccess -> {
                    val cardId = currentCardId ?: throw Exception("No card selected!")
                    // Success is only shown if the card still has a payment overlay holding a
                    // PaymentModel.
                    findPaymentModel(cardId)?.let {
                        updatePayment(cardId, PaymentStateSuccess(it))
                        sendPaymentNotification(it)
                        onPaymentSucceeded()
                    }
                }
                is BCUiBluebuyViewEventOnError -> {
                    val cardId = currentCardId ?: throw Exception("No card selected!")
                    // The error model is built from the event's error and payment data.
                    updatePayment(cardId, PaymentStateError(PaymentModel.withError(event.error, event.paymentData)))
                    onPaymentFailed()
                }
                else -> { /* no-op */ }
            }
        }
    }

    private suspend fun syncBarcodes() {
        // Fetches barcodes one card at a time, for active cards whose barcode is not loaded or in
        // error. Inactive cards and cards in other barcode states are skipped.
        cardModels.value?.values?.forEach {
            if (it.barcodeState == BarcodeStateNotLoaded || it.barcodeState == BarcodeStateError) {
                if (it.card != null && it.card?.isActive == true) {
                    // A barcode in error stays in error while it is retried; only a never-loaded
                    // one switches to loading.
                    if (it.barcodeState == BarcodeStateNotLoaded) {
                        it.barcodeState = BarcodeStateLoading
                    }
                    try {
                        val cardId = it.card!!.id
                        val barcode = awaitCallback<BCBarcode> { callback -> tokenManager.requestBarcodeForCard(it.card!!.reference, callback) }
                        // applyBarcode only replaces the value of an existing key, which is not a
                        // structural change to the map, so the loop over its values can continue.
                        applyBarcode(cardId, barcode)
                    } catch (ex: Exception) {
                        // Any failure applies a null barcode, and mergeWithBarcode decides the
                        // resulting state.
                        applyBarcode(it.card!!.id, null)
                    }
                }
            }
        }
        // Only the first barcode pass after a reset moves the state on and posts the completed
        // event; later passes skip this.
        if (syncState.value == SyncState.NOT_STARTED) {
            syncState.value = SyncState.OFFLINE_CARD
            notificationRepository.post(BCUiCardViewEventOnBarcodeSyncCompleted)
        }
        // State of wallet changed, publish changes
        publishCardModels()
    }

    /**
     * Runs in two phases: offline cards are shown first, then replaced by the online list. A
     * failure while reading offline cards is logged and the online phase still runs.
     */
    internal suspend fun syncCards() {
        cardsLoading.accept(true)
        var offlineCards: List<BCCard> = emptyList()
        try {
            // If reading offline cards fails, offlineCards keeps its empty default, and the online
            // phase treats the sync as a first load.
            offlineCards = tokenManager.offlineCards.toList()
            updateCards(offlineCards)
            syncState.value = SyncState.OFFLINE_CARD
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        try {
            val onlineCards = awaitCallback<List<BCCard>> { tokenManager.getCards(it) }.toList()
            // With offline cards known, or for an inactive card that is not suspended, onboarding
            // completion is tracked only when a card already in the map turns from inactive to
            // active. Otherwise it is tracked straight away, for example on a first load with no
            // offline cards and one active card.
            onlineCards.forEach { onlineCard ->
                if (offlineCards.isNotEmpty() || (!onlineCard.isActive && onlineCard.state != BCCardState.SUSPENDED)) {
                    cardModels.value?.values?.map { it.card }?.find { card -> card?.id == onlineCard.id }?.let { card ->
                        if (!card.isActive && onlineCard.isActive) {
                            notificationRepository.post(BCUiTrackingEventOnOnboardingCompleted(onlineCard.contractId))
                        }
                    }
                } else {
                    notificationRepository.post(BCUiTrackingEventOnOnboardingCompleted(onlineCard.contractId))
                }
            }

            // An empty online list after offline cards existed counts as the last card being
            // deleted.
            if (onlineCards.isEmpty() && offlineCards.isNotEmpty()) {
                notificationRepository.post(BCUiTrackingEventOnLastCardDeleted)
            }

            var selectedId: String? = null
            // First online card not yet in the map, which at this point holds the offline models.
            // With no offline cards the map holds only DEFAULT_CARD, so the first online card
            // counts as added and becomes the selection.
            val addedCardId = onlineCards.firstOrNull { cardModels.value?.containsKey(it.id) == false }?.id
            if (onlineCards.isEmpty()) {
                selectedId = DEFAULT_CARD
            } else if (currentCardId != null && currentCardId != DEFAULT_CARD) {
                val selectedCard = onlineCards.firstOrNull { it.id == currentCardId }
                if (selectedCard == null) {
                    val ids = cardIds.blockingFirst()
                    // If the selected card is gone, the online card one place before its old index
                    // is chosen, clamped to the online list. For example, with old ids [A, B, C], C
                    // selected, and online [A, B], index 2 - 1 = 1 picks B; with online [A] it picks
                    // A. An unknown id gives -1 - 1, which is clamped to 0.
                    selectedId =
                        onlineCards[(ids.indexOf(currentCardId) - 1).coerceIn(
                            0, onlineCards.lastIndex
                        )].id
                }
            }
            // getAndSet clears the flag, so only this first sync skips resetting cardsLoading.
            if (!initialLoad.getAndSet(false)) {
                cardsLoading.accept(false)
            }
            // A newly added card takes priority over the fallback selection. With neither,
            // updateCards keeps the selection, or restores the stored index if nothing is
            // selected.
            updateCards(onlineCards, addedCardId ?: selectedId)
            syncState.value = SyncState.ONLINE_CARDS
            notificationRepository.post(BCUiCardViewEventOnOnlineBarcodeSyncCompleted)
        } catch (ex: Exception) {
            Timber.e(ex)
            // Only when no offline cards were shown is the map replaced by the DEFAULT_CARD model.
            cardsLoading.accept(false)
            if (offlineCards.isEmpty()) {
                updateCards(emptyList())
            }
            syncState.value = SyncState.ONLINE_CARDS_FAILED
        }
    }

    /**
     * Replaces the card's model with one merged with the barcode, ignoring ids not in the map. It
     * does not publish; syncBarcodes publishes once after all cards.
     */
    internal fun applyBarcode(cardId: String, barcode: BCBarcode?) {
        cardModels.value?.get(cardId)?.let {
            cardModels.value?.set(cardId, it.mergeWithBarcode(barcode))
        }
    }

    /**
     * Re-emits the same mutated map instance so that observers read it again. While the token
     * manager is locked nothing is emitted, and in-place changes stay unseen until a later publish
     * or updateCards.
     */
    internal fun publishCardModels() {
        // Emit model only once user is logged in.
        if (tokenManager.isUnlocked) {
            cardModels.value?.let { cardModels.accept(it) }
        }
    }

    /**
     * An empty list becomes a single null entry, which is stored as the DEFAULT_CARD placeholder.
     * Existing models are merged by id so their barcode and payment state survive. Cards missing
     * from the new list are dropped. Selection happens before the barcode sync, so the sync runs
     * on the new map. With no card selected yet (a new start), the stored index is applied.
     */
    private suspend fun updateCards(cards: List<BCCard?>, selectedId: String? = null) {
        // Emit default card
        val newCards = cards.ifEmpty {
            // Only reached for an empty list, giving [null], which the mapping below turns into
            // DEFAULT_CARD.
            cards.toMutableList().apply {
                add(null)
            }
        }
        val mappedCards = newCards.map {
            val cardId = it?.id ?: DEFAULT_CARD
            // Merges the new card into the existing model for the same id; an id not seen before
            // gets a fresh model.
            cardId to (cardModels.value?.get(cardId)?.mergeWithCard(it) ?: CardModel(it))
        }.toMap().toMutableMap()
        // Emitted even while the token manager is locked, unlike publishCardModels.
        cardModels.accept(mappedCards)
        selectedId?.let { selectCard(it) }
        if (currentCardId == null) resetCurrentCardIndex()
        syncBarcodes()
    }

    /**
     * Selects the card and locks the wallet straight away, recording whether the user still has to
     * confirm. The payment state itself is set on the model later, from a coroutine.
     */
    private fun updatePayment(cardId: String, paymentState: PaymentState) {
        selectCard(cardId)
        val awaitingConfirmation = paymentState is PaymentStateConfirm || paymentState is PaymentStateMerchantTokenConfirm
        walletStateSubject.accept(WalletStateLocked(cardId, awaitingConfirmation))
        if (awaitingConfirmation || paymentState is PaymentStateMerchantTokenConfirm) {
            notificationRepository.post(BCUICardViewEventOnUserConfirmationRequired)
        } else {
            notificationRepository.post(BCUICardViewEventOnUserConfirmationFinished)
        }
        // Apply the payment state once the first card sync has started
        GlobalScope.launch {
            // StateFlow replays its current value, so if a sync has already started this runs at
            // once. Otherwise, for example right after resetCardState, it waits for the first
            // barcode pass. A model missing at that time gets no state.
            syncState.filter { it != SyncState.NOT_STARTED }.take(1).collect {
                cardModels.value?.get(cardId)?.paymentState = paymentState
                publishCardModels()
            }
        }
    }

    /**
     * Approves an mCommerce barcode request and does nothing unless both token and barcode are
     * present. An error callback with a null exception posts nothing.
     */
    private fun approvePayment(token: String?, barcode: String?) {
        if (token != null && barcode != null) {
            tokenManager.approvePayment(barcode, token, object : BCTokenManager.BCTokenApproveResultCallback {
                override fun onError(exception: BCTokenException?) {
                    if (exception != null) {
                        notificationRepository.post(BCUICardViewEventOnMCommerceError(BCUiMCommerceError))
                    }
                }

                override fun onResult(barcode: String, code: String) {
                    notificationRepository.post(BCUICardViewEventOnMCommerceSuccess(code, barcode))
                }
            })
        }
    }

    /**
     * Only acts on a card showing a merchant-token confirmation. The wallet stays locked, but no
     * longer awaits confirmation, while the backend call and the 20-second timeout run.
     */
    internal fun approveMerchantTokenPayment(cardId: String) {
        val cardModel = cardModels.value?.get(cardId) ?: return
        val identifier = (cardModel.paymentState as? PaymentStateMerchantTokenConfirm)?.identifier ?: return
        walletStateSubject.accept(WalletStateLocked(cardId, false))
        pendingMerchantCardId = cardId
        merchantTokenTimer.start()
        GlobalScope.launch {
            try {
                // A thrown exception returns early without cancelling the timer, so onFinish shows
                // the timeout error.
                awaitCallback<Boolean> { tokenManager.approveMerchantTokenRequest(identifier, it) }
            } catch (ignored: Exception) {
                return@launch
            }
            try {
                merchantTokenTimer.cancel()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * A pending mCommerce barcode request is approved with its token. Otherwise the backend
     * payment is approved with the confirmation identifier and the loaded barcode, and with
     * neither, nothing is sent.
     */
    internal fun confirmMCommerceRequest(cardId: String) {
        val cardModel = cardModels.value?.get(cardId) ?: return
        val identifier = (cardModel.paymentState as? PaymentStateConfirm)?.identifier
        val barcode = (cardModel.barcodeState as? BarcodeStateLoaded)?.barcode?.onlineLongCode
        val purchaseData = settingsRepository.mCommerceData
        when {
            purchaseData != null && purchaseData.requestType == MCommerceData.RequestType.BARCODE_REQUEST -> approvePayment(purchaseData.token, barcode)
            identifier != null && barcode != null -> GlobalScope.launch {
                try {
                    // Failures are only logged here.
                    awaitCallback<Boolean> { tokenManager.approvePayment(identifier, barcode, 0, it) }
                } catch (ex: Exception) {
                    Timber.e(ex)
                }
            }
        }
    }

    /**
     * Runs the selected payment model's cancelledAction, if it has one; createPaymentModel leaves
     * it null unless a returnAction is given. Throws when no card is selected.
     */
    private fun cancelCurrentPayment() {
        val currentCardId = currentCardId ?: throw Exception("No card selected!")
        val paymentModel = findPaymentModel(currentCardId)
        paymentModel?.cancelledAction?.invoke()
    }

    /**
     * Shows the cancelled overlay, then asks the backend to cancel under the same 20-second
     * timeout that approval uses.
     */
    private fun cancelMerchantTokenPayment(cardId: String, paymentState: PaymentStateMerchantTokenConfirm) {
        (paymentState.paymentOverlayModel as? PaymentModel)?.let {
            updatePayment(cardId, PaymentStateMerchantTokenCancelled(it))
        }
        pendingMerchantCardId = cardId
        merchantTokenTimer.start()
        GlobalScope.launch {
            try {
                awaitCallback<Boolean> { tokenManager.cancelMerchantTokenRequest(paymentState.identifier, it) }
            } catch (ignored: Exception) {
                return@launch
            }
            try {
                merchantTokenTimer.cancel()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * The cancelled state wraps the same PaymentModel as the confirmation, so cancelCurrentPayment
     * finds it whether or not the state update has landed, and updatePayment has already made this
     * card the selected one.
     */
    private fun cancelConfirmedPayment(cardId: String, paymentState: PaymentStateConfirm, cardModel: CardModel) {
        (paymentState.paymentOverlayModel as? PaymentModel)?.let {
            updatePayment(cardId, PaymentStateCancelled(it))
        }
        // Long.MIN_VALUE is the identifier that observeBluebuy gives Bluebuy confirmations.
        if (paymentState.identifier == Long.MIN_VALUE) {
            cancelCurrentPayment()
        } else {
            val barcode = (cardModel.barcodeState as? BarcodeStateLoaded)?.barcode?.onlineLongCode
            // Without a loaded barcode no backend cancel is sent, and failures of the cancel call
            // are ignored.
            barcode?.let { onlineLongCode ->
                GlobalScope.launch {
                    try {
                        awaitCallback<Boolean> { tokenManager.cancelPayment(paymentState.identifier, onlineLongCode, it) }
                    } catch (ignored: Exception) {
                    }
                }
            }
            // mCommerce and mini app callers are told about the cancel as well.
            if (settingsRepository.mCommerceData != null) {
                notificationRepository.post(BCUICardViewEventOnMCommerceCancelled)
            }
            settingsRepository.miniAppData?.run {
                postMiniAppResult(this.xCancel)
            }
        }
    }

    private fun registerPaymentCallback() {
        // Each backend payment event becomes a payment state through updatePayment, followed as
        // needed by tracking, sound and an mCommerce or mini app result.
        tokenManager.setPaymentCallback(object : BCTokenManager.BCTokenPaymentCallback {
            override fun onReceiveNotification(cardId: String, identifier: Long, body: String?, title: String?, notificationType: BCNotificationType) =
                TODO("Backend notification -> Not yet implemented")

            override fun onRequestMerchantTokenConfirmation(cardId: String, identifier: Long, message: String, amount: Int, currencyCode: String?, currencySymbol: String?, merchant: String) {
                // Accepting this overlay starts approveMerchantTokenPayment for the card.
                val paymentOverlayModel = createPaymentModel(amount, currencyCode, currencySymbol, merchant, accept = {
                    approveMerchantTokenPayment(cardId = cardId)
                })
                updatePayment(cardId, PaymentStateMerchantTokenConfirm(paymentOverlayModel, identifier, message))
            }

            override fun onMerchantTokenUpdate(merchantTokenMessage: BCMerchantTokenMessage) {
                // Messages without a card id are ignored. Confirmed, declined and revoked tokens
                // get their own overlays and return early; a null or ACTIVE state falls through to
                // a plain message overlay with tracking, and any other state is dropped.
                val targetCardId = merchantTokenMessage.cardId ?: return
                when (merchantTokenMessage.state) {
                    null, BCMerchantTokenState.ACTIVE -> {}
                    BCMerchantTokenState.USER_CONFIRMED -> {
                        // The footer text goes in the merchant slot and the header text in
                        // details; the same order is used for the declined and revoked overlays
                        // below.
                        val paymentOverlayModel = createPaymentModel(Int.MIN_VALUE, null, null,
                            merchantTokenMessage.footerMessage ?: "",
                            merchantTokenMessage.headerMessage ?: "")
                        updatePayment(targetCardId, PaymentStateSuccess(paymentOverlayModel, true))
                        onPaymentSucceeded()
                        return
                    }
                    BCMerchantTokenState.USER_DECLINED -> {
                        val paymentOverlayModel = createPaymentModel(Int.MIN_VALUE, null, null,
                            merchantTokenMessage.footerMessage ?: "",
                            merchantTokenMessage.headerMessage ?: "")
                        updatePayment(targetCardId, PaymentStateError(paymentOverlayModel, true))
                        onPaymentFailed()
                        return
                    }
                    BCMerchantTokenState.REVOKED -> {
                        val paymentOverlayModel = createPaymentModel(Int.MIN_VALUE, null, null,
                            merchantTokenMessage.footerMessage ?: "",
                            merchantTokenMessage.headerMessage ?: "")
                        updatePayment(targetCardId, PaymentStateMerchantTokenRevoked(paymentOverlayModel))
                        onPaymentFailed()
                        return
                    }
                    else -> return
                }
                updatePayment(targetCardId, PaymentStateMessage(PaymentMessageModel(merchantTokenMessage.headerMessage ?: "", merchantTokenMessage.footerMessage ?: "", merchantTokenMessage.state == BCMerchantTokenState.REVOKED)))
                trackMerchantTokenUpdate()
            }

            override fun onRequestPaymentConfirmation(cardId: String, identifier: Long, isOffline: Boolean, amount: Int, currencyCode: String?, currencySymbol: String?, merchant: String, tipsAllowed: Boolean, tipHints: IntArray?, transactionType: BCTransactionType) {
                // The backend identifier is kept in the state, so cancelConfirmedPayment can
                // cancel this request by it.
                val paymentOverlayModel = createPaymentModel(amount, currencyCode, currencySymbol, merchant, accept = {
                    confirmMCommerceRequest(cardId)
                    trackPaymentConfirmed()
                })
                updatePayment(cardId, PaymentStateConfirm(paymentOverlayModel, identifier))
            }

            override fun onTokenBurned(token: String, burned: Boolean) {
                BCLog.d("CardRepositoryImpl", "Token burned $token -> $burned")
                // The token is matched against each card's loaded online barcode, and a token with
                // no match is ignored.
                val cardId = cardModels.value?.values?.toList()?.find {
                    val barcodeState = it.barcodeState
                    barcodeState is BarcodeStateLoaded && barcodeState.barcode.onlineLongCode == token
                }?.card?.id ?: return
                notificationRepository.post(BCUICardViewEventOnTokenBurned)
                val paymentOverlayModel = createPaymentModel(Int.MIN_VALUE, null, null,
                    "",
                    context.getString(R.string.bcui_paymentoverlay_tokenBurnedHeader))
                updatePayment(cardId, PaymentStateTokenBurned(paymentOverlayModel))
            }

            override fun onPaymentDidSucceed(cardId: String, amount: Int, currencyCode: String?, currencySymbol: String?, merchant: String) {
                // The success overlay keeps the amount and merchant, and sendPaymentNotification
                // may schedule a system notification from them.
                val paymentOverlayModel = createPaymentModel(amount, currencyCode, currencySymbol, merchant)
                updatePayment(cardId, PaymentStateSuccess(paymentOverlayModel))
                sendPaymentNotification(paymentOverlayModel)
                onPaymentSucceeded()
                // The mCommerce success event needs a loaded barcode on the selected card; without
                // one, nothing is posted.
                if (settingsRepository.mCommerceData != null) {
                    (getCurrentBarcode()?.let { BCUICardViewEventOnMCommerceSuccess(barcode = it) })?.let {
                        notificationRepository.post(it)
                    }
                }
                settingsRepository.miniAppData?.run {
                    postMiniAppResult(this.xSuccess)
                }
            }

            override fun onPaymentDidFail(cardId: String, amount: Int, currencyCode: String?, currencySymbol: String?, merchant: String) {
                // Mirrors the success path: error overlay, failure feedback, then a generic
                // mCommerce error and the mini app error result where these apply.
                val paymentOverlayModel = createPaymentModel(amount, currencyCode, currencySymbol, merchant)
                updatePayment(cardId, PaymentStateError(paymentOverlayModel))
                onPaymentFailed()
                if (settingsRepository.mCommerceData != null) {
                    notificationRepository.post(BCUICardViewEventOnMCommerceError(BCUiGenericError(context.getString(R.string.bcui_paymentoverlay_error))))
                }
                settingsRepository.miniAppData?.run {
                    postMiniAppResult(this.xError)
                }
            }
        })
    }

    /**
     * A null currency code falls back to "EUR". accept is wrapped, so acceptedAction is never
     * null, while returnAction is passed on as cancelledAction and may be null.
     */
    private fun createPaymentModel(
        amount: Int,
        currencyCode: String?,
        currencySymbol: String?,
        merchant: String,
        details: String? = null,
        accept: (() -> Unit)? = null,
        returnAction: (() -> Unit)? = null
    ) = PaymentModel(
            amount,
            Currency(currencyCode ?: "EUR", currencySymbol),
            merchant,
            details = details,
            acceptedAction = { accept?.invoke() },
            cancelledAction = returnAction
        )

    /**
     * Null when there is no map, no model for the id, no payment state, or an overlay that is not
     * a PaymentModel.
     */
    private fun findPaymentModel(cardId: String): PaymentModel? {
        val models = cardModels.value
        return if (models != null) {
            val cardModel = models[cardId]
            if (cardModel != null) {
                (cardModel.paymentState?.paymentOverlayModel as? PaymentModel)
            } else {
                null
            }
        } else {
            null
        }
    }

    private fun initNotificationChannel() {
        // Creates the channel used by schedulePaymentSuccess.
        notificationService.createNotificationChannel(context)
    }

    /**
     * Ordered steps of one sync, read through syncState by shouldAutoStartOnboarding and
     * updatePayment.
     */
    internal enum class SyncState {
        NOT_STARTED,
        OFFLINE_CARD,
        ONLINE_CARDS,
        ONLINE_CARDS_FAILED
    }

    companion object {
        /**
         * Key and card id of the model built from a null card, used whenever the card list is
         * empty.
         */
        private const val DEFAULT_CARD = "DEFAULT_CARD"
    }
}
