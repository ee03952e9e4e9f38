/*
 * Drives the payment screen by turning events from the card, scan, settings, bottom-sheet,
 * web-view, VAS and Bluebuy screens into navigation and dialog requests. These events arrive
 * through the notification repository, and the requests go out on two ViewRequest channels that
 * the view observes. Scanned, pending and m-commerce codes all pass through handleCode, which
 * either starts a Bluetooth connection for connect URLs or sends the code to
 * cardRepository.processQrCode and dispatches the response by its action. Layout flags are
 * BehaviorRelays set once in init, and the long-lived subscriptions share one CompositeDisposable
 * that onCleared releases. An m-commerce flow starts with initMCommerce and ends through
 * cancelMCommerce, onMCommerceError or onMCommerceSuccess, each of which calls clearMCommerce.
 */
package at.privatra.sdk.ui.features.payment

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCLog
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteAccount
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadDeepLink
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadExternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadInternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnSettingsClicked
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnTokenBurned
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnBluetoothButton
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnClose
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnError
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnScan
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnOnboardingClicked
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnClose
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnError
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnLoad
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOverlayWebView
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnPayment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnScanner
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnClose
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnError
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getCloseButton
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.DismissRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BluebuyNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ScanNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.SettingsNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Creating an instance has side effects: init posts the onboarding-ready event and runs
 * handlePendingUrlScheme. The settings repository must already hold any pending promo code, lookup
 * data or VAS m-commerce code when the instance is built, because that code is checked nowhere
 * else.
 */
internal class BCUiPaymentViewModel(
    private val context: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val providerRepository: ProviderRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    private val onboardingService: OnboardingService
) : ViewModel() {

    /**
     * The mutable ViewRequestImpl instances stay private, so only this class raises requests. The
     * view reads them through the narrower ViewRequest type, and the message channel below follows
     * the same pattern.
     */
    private val navigationViewRequest = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationViewRequest
    private val messageViewRequest = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageViewRequest

    private val disposables = CompositeDisposable()
    /**
     * Replaced on every initMCommerce call after the old timer is disposed. It is also disposed in
     * clearMCommerce and onCleared.
     */
    private var mCommerceTimerDisposable: Disposable? = null
    /**
     * Replaced each time openCardChooser runs. Apart from that it is disposed only in onCleared,
     * so the selection listener stays subscribed after the chooser sheet closes until the next
     * chooser opens or the view model is cleared.
     */
    private var cardChooserDisposable: Disposable? = null

    /**
     * These relays get their values once in init. Because BehaviorRelay replays its latest value,
     * a view that subscribes after construction still receives the flags.
     */
    val showCardHeader = BehaviorRelay.create<Boolean>()
    val showCardContainer = BehaviorRelay.create<Boolean>()
    val showFooterContainer = BehaviorRelay.create<Boolean>()
    /**
     * A plain value read once at construction, not a relay, so it does not follow later changes in
     * the card repository.
     */
    val hasVasWebView = cardRepository.showVasWebView()
    val showCustomHeader = BehaviorRelay.create<Boolean>()
    val maximizeCustomHeader = BehaviorRelay.create<Boolean>()
    val showCustomFooter = BehaviorRelay.create<Boolean>()
    val cardHeaderViewModel = BehaviorRelay.create<CardHeaderViewModel>()

    /**
     * Reset to false by initMCommerce and set to true when the chooser reports a selection.
     * subscribeBottomSheetEvents reads it when the chooser sheet closes to decide whether the
     * m-commerce request was cancelled.
     */
    private var cardChosen: Boolean = false
    var progressService: ProgressService? = null

    /**
     * Updated from card-changed events and from selectPayableAccount, so it holds the card id most
     * recently chosen on either path.
     */
    val currentCardId = BehaviorRelay.create<String>()
    /**
     * Created with a default, so subscribers receive false until the first VAS web-view error
     * event sets it to true.
     */
    val isVasWebViewError = BehaviorRelay.createDefault(false)

    init {
        // Each header the card repository emits is wrapped in a CardHeaderViewModel and pushed
        // into the relay. No scheduler is given, so this runs on the thread the repository emits
        // on.
        disposables.add(
            cardRepository.currentCardHeader
                .map { CardHeaderViewModel(it.value) }
                .subscribe(cardHeaderViewModel)
        )

        // Both container flags come from equality checks on the app type, so at most one of them
        // is true. For any app type other than USER_SCAN or MERCHANT_SCAN, both are false.
        showCardHeader.accept(cardRepository.getAppType() == BCUiSdkConfig.AppType.USER_SCAN)

        showCardContainer.accept(cardRepository.getAppType() == BCUiSdkConfig.AppType.MERCHANT_SCAN)
        // The footer container is needed when either the VAS web view or a custom footer has to be
        // shown. Example: no VAS web view but a custom footer gives true, and neither gives false.
        showFooterContainer.accept(
            cardRepository.showVasWebView() || (providerRepository.customLayoutProvider?.customFooter != null)
        )
        showCustomHeader.accept(providerRepository.customLayoutProvider?.customHeader != null)
        // The header is maximized only when it is the only custom element. Example: custom header
        // set, custom footer null and showVasWebView false gives true. Adding a footer or enabling
        // the VAS web view gives false.
        maximizeCustomHeader.accept(
            providerRepository.customLayoutProvider?.customHeader != null
                    && providerRepository.customLayoutProvider?.customFooter == null
                    && !cardRepository.showVasWebView()
        )
        // The VAS web view takes the footer slot first. A custom footer is shown only while
        // showVasWebView is false, even though showFooterContainer is true in both cases.
        showCustomFooter.accept(
            providerRepository.customLayoutProvider?.customFooter != null
                    && !cardRepository.showVasWebView()
        )

        // Each subscribe method adds its listener to disposables, so all of them end together in
        // onCleared.
        subscribeCardEvents()
        subscribeScanEvents()
        subscribeSettingsEvents()
        subscribeBottomSheetEvents()
        subscribeWebViewEvents()
        subscribeVasWebViewEvents()
        subscribeBluebuyEvents()

        // Forwards navigation events aimed at the payment view, which other screens post through
        // the repository, onto this view model's navigation channel.
        disposables.add(
            notificationRepository.navigationEvent
                .filter { it is NavigationEventForPaymentView }
                .subscribeIO {
                    // The type check repeats the filter because the filter lambda does not
                    // smart-cast the item; without it navigationRequest would not compile.
                    if (it is NavigationEventForPaymentView)
                        navigationViewRequest.raise(it.navigationRequest)
                }
        )

        // A burned token closes any open dialog and bottom sheets and reloads the cards through
        // dismissAll.
        disposables.add(
            notificationRepository.cardViewEvent
                .filter { it is BCUICardViewEventOnTokenBurned }
                .subscribeIO { dismissAll() }
        )

        // Posted only after every subscription above exists, so the events it triggers find
        // listeners in place.
        notificationRepository.post(BCUiPaymentViewEventPaymentOnboardingReady)

        handlePendingUrlScheme()
    }

    /**
     * Chains three prompts: first enabling Bluetooth, then the Bluetooth permission on Android 12
     * and later or location services below that. BluebuyNavigationRequest is raised only after
     * both prompts succeed. All denial callbacks are empty, so a refusal at any step simply ends
     * the flow.
     */
    private fun connectBluetooth(deviceName: String?) {
        if (!settingsRepository.config.enableBlueBuy) {
            // BlueBuy is disabled in the config.
            return
        }
        // This throws a plain Exception when no Bluetooth provider is registered. The check
        // happens only after the enableBlueBuy flag, so a disabled config returns before it.
        val bluetoothProvider = providerRepository.bluetoothProvider ?: throw Exception("Bluetooth provider not set!")
        bluetoothProvider.requestBluetooth(
            {
                // From Android 12 (API level S), Bluetooth access needs its own runtime
                // permission. On older versions, Bluetooth scanning depends on location, which is
                // why the else branch asks the location provider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The provider is read again inside the callback instead of reusing the outer
                    // value, so it is checked at the time the user answers.
                    val provider = providerRepository.bluetoothProvider ?: throw Exception("Bluetooth provider not set!")
                    provider.requestBluetoothPermission(
                        { navigationViewRequest.raise(BluebuyNavigationRequest(deviceName)) },
                        {}
                    )
                } else {
                    val provider = providerRepository.locationProvider ?: throw Exception("Location provider not set!")
                    provider.requestLocationService(
                        { navigationViewRequest.raise(BluebuyNavigationRequest(deviceName)) },
                        {}
                    )
                }
            },
            {}
        )
    }

    /**
     * Arguments are positional in the order title, url, canPay, keepMiniAppOpen, testMode. Most
     * callers pass false for all three flags, while the internal web-view QR action passes canPay
     * as true.
     */
    private fun openBottomSheetWebView(
        title: String?,
        url: String,
        canPay: Boolean,
        keepMiniAppOpen: Boolean,
        testMode: Boolean
    ) = navigationViewRequest.raise(
        BottomSheetWebViewNavigationRequest(
            title,
            url,
            canPay,
            keepMiniAppOpen,
            testMode
        )
    )

    /**
     * Each call replaces the selection subscription of the chooser opened before, so the chosen
     * index picks from the accounts list given here.
     */
    private fun openCardChooser(accounts: List<BCUiPayableAccount>) {
        cardChooserDisposable?.dispose()
        // The chooser reports only an index, which is looked up in the accounts list captured
        // here. cardChosen is set before selectPayableAccount raises DismissBottomSheets, so the
        // chooser's close event sees true and no cancellation is posted.
        cardChooserDisposable = notificationRepository.genericChooserViewEvent.subscribeIO { viewEvent ->
            if (viewEvent is GenericChooserViewEventOnSelected) {
                cardChosen = true
                selectPayableAccount(accounts[viewEvent.index])
            }
        }

        // viewModelScope runs on the main dispatcher, so the fragment is created and the request
        // raised on the main thread even when initMCommerce is called elsewhere.
        viewModelScope.launch {
            val fragment = GenericChooserFragment.createInstance(
                context.getString(at.privatra.sdk.ui.R.string.bcui_blueBuy_accountchooserview_headline),
                accounts.map { it.toGenericChooserModel() }
            )
            // The tag is what subscribeBottomSheetEvents compares against to tell this sheet's
            // close event from the close of any other sheet.
            navigationViewRequest.raise(
                BottomSheetNavigationRequest(
                    BottomSheetModel(
                        title = context.getString(at.privatra.sdk.ui.R.string.bcui_general_accountchooserview_title),
                        tag = TAG_MCOMMERCE_CARD_CHOOSER
                    ).apply { content = fragment }
                )
            )
        }
    }

    /**
     * Builds a two-button dialog: the standard cancel button and an error-styled confirm button
     * whose action calls removeCard. It is shared by account deletion and onboarding cancellation,
     * which differ only in their texts.
     */
    private fun showRemoveCardDialog(cardId: String, title: String, message: String, buttonTitle: String) {
        messageViewRequest.raise(
            DialogRequest(
                BCUiDialogModel(
                    at.privatra.sdk.ui.R.drawable.bcui_ic_error,
                    at.privatra.sdk.ui.R.color.privatra_blue,
                    buttons = listOf(context.getCancelButton(), ActionModel(
                        buttonTitle,
                        ActionModel.Type.ERROR
                    ).apply { action = { removeCard(cardId) } }),
                    title = title,
                    message = message
                )
            )
        )
    }

    /**
     * The error dialog's action runs dismissAll. shouldPop is forwarded unchanged: web-view errors
     * pass true and scan errors pass false.
     */
    private fun showBottomSheetError(previousTitle: String?, error: BCUiError, shouldPop: Boolean) {
        navigationViewRequest.raise(
            BottomSheetDialogNavigationRequest(
                previousTitle,
                error.toDialogModel(context) { dismissAll() },
                shouldPop
            )
        )
    }

    /**
     * A null title becomes an empty string, and the sheet height defaults to 95 percent. The
     * fragment gets the options and true, and load(url) is called on it before the sheet is shown.
     */
    private fun openVasWebSheet(
        url: String,
        title: String? = null,
        heightInPercent: Int = 95,
        options: String? = null
    ) = navigationViewRequest.raise(
        BottomSheetNavigationRequest(BottomSheetModel(
            maximumHeightPercent = heightInPercent,
            title = title ?: ""
        ).apply {
            content = BCUiVasWebViewFragment.createInstance(
                options,
                true
            ).apply { load(url) }
        })
    )

    /**
     * Both the icon and the button style follow isFatalError: an error icon with an ERROR button,
     * or a success icon with a PRIMARY button. The continue button always runs dismissAll.
     */
    private fun showResultDialog(title: String, message: String?, isFatalError: Boolean) = messageViewRequest.raise(
        DialogRequest(
            BCUiDialogModel(
                icon = if (isFatalError) at.privatra.sdk.ui.R.drawable.bcui_ic_error else at.privatra.sdk.ui.R.drawable.bcui_ic_success,
                buttons = listOf(ActionModel(
                    context.getString(at.privatra.sdk.ui.R.string.bcui_button_continue),
                    if (isFatalError) ActionModel.Type.ERROR else ActionModel.Type.PRIMARY
                ).apply { action = { dismissAll() } }),
                title = title,
                message = message
            )
        )
    )

    /**
     * Only the ssid query parameter is read. Example: a code containing "/connect?ssid=MANUAL"
     * matches "manual" ignoring case and passes null. A code with no ssid also passes null,
     * because null.equals returns false and the null ssid itself is passed on.
     */
    private fun handleConnectUrl(code: String) {
        if (code.contains(BACKEND_CONNECT_URL))
        {
            val ssid = Uri.parse(code).getQueryParameter("ssid")
            connectBluetooth(if (ssid.equals("manual", true)) null else ssid)
        }
    }

    /**
     * Reached from VAS payment events, where keepAppOpen comes from isOverlayWebView. Without a
     * card that can pay, no code is processed. Instead a dialog offers onboarding, and its button
     * posts both the onboarding event and the tracking event.
     */
    private fun startMiniApp(
        paymentParams: String,
        keepAppOpen: Boolean
    ) {
        // This throws when no card provider is registered, before canPay is consulted.
        val provider = providerRepository.cardProvider ?: throw Exception("Card provider not set!")
        if (provider.canPay) {
            val miniAppData = MiniAppData(
                code = paymentParams,
                keepMiniAppOpen = keepAppOpen
            )
            // The mini-app data is stored in the settings repository before the code is handled.
            // The mini-app id passed to handleCode comes from the settings repository, not from
            // this call.
            settingsRepository.miniAppData = miniAppData
            handleCode(miniAppData.code, miniAppData.keepMiniAppOpen, settingsRepository.getMiniAppId())
        } else {
            messageViewRequest.raise(DialogRequest(
                BCUiDialogModel(
                    at.privatra.sdk.ui.R.drawable.bcui_ic_error,
                    at.privatra.sdk.ui.R.color.privatra_blue,
                    buttons = listOf(context.getCancelButton(), ActionModel(
                        context.getCustomString(at.privatra.sdk.ui.R.string.bcui_miniapp_onboardingError_button),
                        ActionModel.Type.PRIMARY
                    ).apply { action = {
                        notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
                        notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
                    }}),
                    title = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_miniapp_onboardingError_title),
                    message = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_miniapp_onboardingError_message)
                )))
        }
    }

    private fun handleCode(
        code: String,
        keepMiniAppOpen: Boolean,
        miniAppId: String?
    ) {
        // Connect URLs never reach the backend. Every other code is sent to processQrCode for the
        // current card id.
        if (code.contains(BACKEND_CONNECT_URL)) {
            handleConnectUrl(code)
        } else {
            // take(1) reads the current card id once, so the code is processed for the card
            // selected at that moment and the subscription completes. processQrCode is a suspend
            // call, so it runs in viewModelScope.
            disposables.add(
                cardRepository.currentCardIdRx.take(1L)
                    .subscribeIO { cardId ->
                        viewModelScope.launch {
                            // The try covers both processQrCode and handleQrCodeResponse, which
                            // declares BCTokenException. Any exception from either shows the same
                            // invalid-QR dialog.
                            try {
                                handleQrCodeResponse(
                                    cardRepository.processQrCode(cardId, code, miniAppId)
                                )
                            } catch (e: Exception) {
                                showInvalidQrCodeDialog()
                            }
                        }
                    }
            )
        }
    }

    /**
     * Success, error and payment-request events all close the sheets and return to the root with
     * true. Any other Bluebuy event is ignored.
     */
    private fun subscribeBluebuyEvents() {
        disposables.add(notificationRepository.bluebuyViewEvent.subscribeIO {
            if (it is BCUiBluebuyViewEventOnSuccess
                || it is BCUiBluebuyViewEventOnError
                || it is BCUiBluebuyViewEventOnRequestPayment) {
                navigationViewRequest.raise(DismissBottomSheets)
                navigationViewRequest.raise(RootNavigationRequest(true))
            }
        })
    }

    /**
     * When the m-commerce chooser closes, only its cancellation matters. When any other sheet
     * closes, cards are reloaded only if updateLockState returns false.
     */
    private fun subscribeBottomSheetEvents() {
        disposables.add(notificationRepository.bottomSheetViewEvent.subscribeIO {
            if (it is BottomSheetViewEventOnClose) {
                if (it.tag == TAG_MCOMMERCE_CARD_CHOOSER) {
                    if (!cardChosen) {
                        // Chooser was closed without selecting an account.
                        notificationRepository.post(BCUICardViewEventOnMCommerceCancelled)
                    }
                } else {
                    if (!pinRepository.updateLockState()) {
                        cardRepository.reloadCards()
                    }
                }
            }
        })
    }

    /**
     * The deep-link and warning events are matched to Unit, so they are accepted as no-ops. Every
     * other case maps to one navigation, dialog or relay action.
     */
    private fun subscribeCardEvents() {
        disposables.add(notificationRepository.cardViewEvent.subscribeIO {
            when (it) {
                is BCUiCardViewEventOnLoadInternal -> openBottomSheetWebView(it.title, it.url, false, false, false)
                is BCUiCardViewEventOnLoadExternal -> openExternalBrowser(it.url)
                is BCUiCardViewEventOnLoadDeepLink -> Unit
                // Each reload request posts a new OnOpenPinView instance instead of reloading the
                // barcode directly.
                BCUiCardViewEventOnReloadBarcode -> notificationRepository.post(
                    BCUiPaymentViewEventOnOpenPinView()
                )
                // createCameraAction only returns a lambda, so it is invoked at once here.
                BCUiCardViewEventOnScanClicked -> createCameraAction().invoke()
                // The settings navigation is raised through viewModelScope, which moves it onto
                // the main dispatcher.
                BCUiCardViewEventOnSettingsClicked -> viewModelScope.launch {
                    navigationViewRequest.raise(SettingsNavigationRequest)
                }
                is BCUiCardViewEventOnWarningClicked -> Unit
                is BCUiCardViewEventOnDeleteAccount -> showRemoveCardDialog(
                    cardId = it.cardId,
                    title = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_account_delete_title),
                    message = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_account_delete_message),
                    buttonTitle = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_account_delete_button_confirm)
                )
                is BCUiCardViewEventOnCancelOnboarding -> showRemoveCardDialog(
                    cardId = it.cardId,
                    title = context.getString(at.privatra.sdk.ui.R.string.bcui_onboarding_cancel_title),
                    message = context.getString(at.privatra.sdk.ui.R.string.bcui_onboarding_cancel_message),
                    buttonTitle = context.getString(at.privatra.sdk.ui.R.string.bcui_onboarding_cancel_button_confirm)
                )
                is BCUiCardViewEventOnCardChanged -> currentCardId.accept(it.cardId)
                is BCUICardViewEventOnOverlayMiniAppResult ->
                    openVasWebSheet(it.resultUrl)
            }
        })
    }

    /**
     * A scan result goes to handleCode and then back navigation is raised. The backend call runs
     * asynchronously, so the screen goes back before any response dialog appears.
     */
    private fun subscribeScanEvents() {
        disposables.add(notificationRepository.scanViewEvent.subscribeIO {
            when (it) {
                BCUiScanViewEventOnClose -> {
                    dismissAll()
                    navigationViewRequest.raise(BackNavigationRequest())
                }
                is BCUiScanViewEventOnScan -> {
                    handleCode(it.code, false, null)
                    navigationViewRequest.raise(BackNavigationRequest())
                }
                // The scan screen's Bluetooth button gives no device name, so null is passed to
                // connectBluetooth.
                BCUiScanViewEventOnBluetoothButton -> connectBluetooth(null)
                is BCUiScanViewEventOnError -> showBottomSheetError(null, it.errorType, false)
            }
        })
    }

    /**
     * Loading in settings opens the same bottom-sheet web view as the card screen, with all flags
     * false.
     */
    private fun subscribeSettingsEvents() {
        disposables.add(notificationRepository.settingsViewEvent.subscribeIO {
            when (it) {
                is BCUiSettingsViewEventOnLoad -> openBottomSheetWebView(it.title, it.url, false, false, false)
                is BCUiSettingsViewEventOnOnboardingClicked -> {
                    // Start onboarding once the open bottom sheet has been closed.
                    disposables.add(
                        notificationRepository.bottomSheetViewEvent
                            .filter { event -> event is BottomSheetViewEventOnClose }
                            .take(1L)
                            .subscribeIO { notificationRepository.post(BCUiVasWebViewEventOnOnboarding) }
                    )
                    // The one-shot listener is registered before DismissBottomSheets is raised, so
                    // the close event caused by this request is not missed. If no sheet is open,
                    // the listener waits for the next close of any sheet.
                    navigationViewRequest.raise(DismissBottomSheets)
                }
            }
        })
    }

    /**
     * The three sources are checked independently, so more than one can be handled in a single
     * call. Each handled source is followed by clearUrlScheme.
     */
    private fun handlePendingUrlScheme() {
        settingsRepository.getPromoCode()?.let {
            handleCode(it, false, null)
            settingsRepository.clearUrlScheme()
        }
        settingsRepository.getLookupData()?.let {
            handleCode(it, false, null)
            settingsRepository.clearUrlScheme()
        }
        // Only a VAS request with a non-null code is handled here. Other m-commerce request types
        // stay stored for initMCommerce.
        settingsRepository.mCommerceData?.let {
            if (it.requestType == MCommerceData.RequestType.VAS_REQUEST) {
                it.code?.let { code ->
                    handleCode(code, false, null)
                    settingsRepository.clearUrlScheme()
                }
            }
        }
    }

    /**
     * Maps VAS web-view events to closing everything, starting a mini app, loading a page, opening
     * an overlay sheet, opening the scanner or flagging an error.
     */
    private fun subscribeVasWebViewEvents() {
        disposables.add(notificationRepository.vasWebViewEvent.subscribeIO {
            when (it) {
                BCUiVasWebViewEventOnClose -> dismissAll()
                is BCUiVasWebViewEventOnPayment -> startMiniApp(
                    it.paymentParams, it.isOverlayWebView
                )
                is BCUiVasWebViewEventOnLoad -> if (it.loadExternal) {
                    openExternalBrowser(it.url)
                } else {
                    openBottomSheetWebView(null, it.url, false, false, false)
                }
                is BCUiVasWebViewEventOnOverlayWebView -> openVasWebSheet(
                    url = it.url,
                    title = it.title,
                    heightInPercent = it.heightInPercent,
                    options = it.options
                )
                BCUiVasWebViewEventOnScanner -> createCameraAction().invoke()
                is BCUiVasWebViewEventOnError -> isVasWebViewError.accept(true)
            }
        })
    }

    /**
     * Web-view errors pop the current sheet by passing shouldPop as true, unlike scan errors. A
     * close event runs dismissAll.
     */
    private fun subscribeWebViewEvents() {
        disposables.add(notificationRepository.webViewEvent.subscribeIO {
            when (it) {
                is BCUiWebViewEventOnError -> showBottomSheetError(null, it.errorType, true)
                BCUiWebViewEventOnClose -> dismissAll()
            }
        })
    }

    /**
     * The sheets are dismissed even when no m-commerce data exists. Only with stored data is the
     * chosen card announced and recorded, followed by a barcode request, a payment code, or
     * nothing for other request types.
     */
    private fun selectPayableAccount(account: BCUiPayableAccount) {
        navigationViewRequest.raise(DismissBottomSheets)
        settingsRepository.mCommerceData?.let { mCommerceData ->
            notificationRepository.post(BCUiCardViewEventOnCardChanged(account.cardId))
            currentCardId.accept(account.cardId)
            when (mCommerceData.requestType) {
                MCommerceData.RequestType.BARCODE_REQUEST -> {
                    // The price must be a whole-number string. Example: "1250" gives 1250, while
                    // null gives 0 and "12.50" throws NumberFormatException, which also gives 0.
                    val price = try {
                        mCommerceData.price?.toInt() ?: 0
                    } catch (e: NumberFormatException) {
                        0
                    }
                    // A missing currency code defaults to "EUR" and a missing merchant defaults to
                    // an empty string.
                    val currency = Currency(mCommerceData.currencyCode ?: "EUR")
                    val merchant = mCommerceData.merchant ?: ""
                    cardRepository.onMCommerceBarcodeRequest(
                        PaymentModel(
                            price,
                            currency,
                            merchant
                        )
                    )
                }
                MCommerceData.RequestType.PAYMENT_REQUEST -> {
                    // A payment request goes through the same handleCode path as a scanned code,
                    // with no mini-app id.
                    mCommerceData.code?.let { handleCode(it, false, null) }
                }
                else -> Unit
            }
        }
    }

    /**
     * Clears the stored URL-scheme data and stops the 15-minute expiry timer that initMCommerce
     * started.
     */
    private fun clearMCommerce() {
        settingsRepository.clearUrlScheme()
        mCommerceTimerDisposable?.dispose()
    }

    /**
     * Closes any open dialog and all bottom sheets, then reloads the cards. Most close and error
     * actions in this class end here.
     */
    private fun dismissAll() {
        messageViewRequest.raise(DismissRequest)
        navigationViewRequest.raise(DismissBottomSheets)
        cardRepository.reloadCards()
    }

    @Throws(BCTokenException::class)
    private fun handleQrCodeResponse(response: BCTokenQRCodeResponse) {
        // WEBVIEW opens the system browser. WEBVIEW_INTERNAL opens the in-app sheet. SUCCESS and
        // ERROR show result dialogs, except that an error during m-commerce is posted as a card
        // event instead.
        when (response.getAction()) {
            BCTokenQRCodeResponse.QRCodeAction.WEBVIEW -> {
                openExternalBrowser(response.getWebViewUrl())
            }
            BCTokenQRCodeResponse.QRCodeAction.WEBVIEW_INTERNAL -> {
                // The mini-app id is stored before the card check, so it is saved even when no
                // sheet opens.
                settingsRepository.setMiniAppId(response.getMiniAppId())
                if (response.getActiveCardRequired()) {
                    // Without a card provider, the method returns without any sheet or dialog.
                    val provider = providerRepository.cardProvider ?: return
                    if (provider.canPay) {
                        openBottomSheetWebView(
                            null,
                            response.getWebViewUrl(),
                            true,
                            false,
                            false
                        )
                    } else {
                        // This dialog matches noCardsDialog in its texts, but its cancel button
                        // has no action attached here.
                        messageViewRequest.raise(
                            DialogRequest(
                                BCUiDialogModel(
                                    at.privatra.sdk.ui.R.drawable.bcui_ic_error,
                                    at.privatra.sdk.ui.R.color.privatra_blue,
                                    buttons = listOf(
                                        context.getCancelButton(),
                                        ActionModel(
                                            context.getString(at.privatra.sdk.ui.R.string.bcui_urlScheme_button_startOnboarding_title),
                                            ActionModel.Type.PRIMARY
                                        ).apply { action = { notificationRepository.post(BCUiVasWebViewEventOnOnboarding) } }
                                    ),
                                    title = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_urlScheme_noCards_title),
                                    message = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_urlScheme_noCards_message)
                                )
                            )
                        )
                    }
                } else {
                    openBottomSheetWebView(
                        null,
                        response.getWebViewUrl(),
                        true,
                        false,
                        false
                    )
                }
            }
            BCTokenQRCodeResponse.QRCodeAction.SUCCESS -> {
                showResultDialog(
                    title = response.getTitle(),
                    message = response.getMessage(),
                    isFatalError = false
                )
            }
            // While m-commerce data is stored, the error goes to the card screen as a
            // BCUiGenericError carrying the response message, and no dialog is shown.
            BCTokenQRCodeResponse.QRCodeAction.ERROR -> {
                if (settingsRepository.mCommerceData != null) {
                    notificationRepository.post(
                        BCUICardViewEventOnMCommerceError(
                            BCUiGenericError(response.getMessage())
                        )
                    )
                } else {
                    showResultDialog(
                        title = response.getTitle(),
                        message = response.getMessage(),
                        isFatalError = true
                    )
                }
            }
        }
    }

    /**
     * The only button is the standard close button, which runs dismissAll.
     */
    private fun showInvalidQrCodeDialog() = messageViewRequest.raise(
        DialogRequest(
            BCUiDialogModel(
                at.privatra.sdk.ui.R.drawable.bcui_ic_error,
                at.privatra.sdk.ui.R.color.privatra_blue,
                buttons = listOf(
                    context.getCloseButton { dismissAll() }
                ),
                title = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_error_qrCodeInvalid_title),
                message = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_error_qrCodeInvalid_message)
            )
        )
    )

    /**
     * With no stored m-commerce data, nothing is finished, but clearMCommerce still runs.
     */
    fun cancelMCommerce(activity: Activity) {
        settingsRepository.mCommerceData?.finishWithCancel(activity)
        clearMCommerce()
    }

    /**
     * Appends a fragment carrying the retailer. Example: a base of ".../vas" and a retailer of
     * "shop1" give ".../vas#?retailer=shop1". The escaped dollar keeps Kotlin from reading %1$s as
     * a string template.
     */
    suspend fun getVasWebViewUrl() = String.format(
        cardRepository.getVasWebViewUrl() + "#?retailer=%1\$s",
        settingsRepository.retailer
    )

    /**
     * VAS requests return early. For other stored requests, a 15-minute timer is started that
     * clears the URL scheme, and then the path is chosen by account count. No accounts runs the
     * onboarding check, one account is selected directly, and two or more open the chooser.
     */
    fun initMCommerce(activity: Activity) {
        // VAS requests are handled by handlePendingUrlScheme.
        if (settingsRepository.mCommerceData?.requestType == MCommerceData.RequestType.VAS_REQUEST) {
            return
        }
        cardChosen = false
        settingsRepository.mCommerceData?.let { mCommerceData ->
            mCommerceTimerDisposable?.dispose()
            // Observable.timer emits on RxJava's computation scheduler by default. The timer is
            // not in disposables, so it is stopped only through clearMCommerce, the next
            // initMCommerce or onCleared.
            mCommerceTimerDisposable = Observable.timer(15L, TimeUnit.MINUTES)
                .subscribe { settingsRepository.clearUrlScheme() }
            // This throws when no card provider is registered, after the expiry timer has already
            // started.
            val accounts = providerRepository.cardProvider?.payableAccounts
                ?: throw Exception("Card provider not set!")
            when {
                // startAutoOnboardingCheck suspends, so it is launched in viewModelScope.
                accounts.isEmpty() -> viewModelScope.launch { startAutoOnboardingCheck(mCommerceData, activity) }
                accounts.size == 1 -> {
                    // Clearing the URL scheme on background is enabled only when at least one
                    // payable account exists.
                    settingsRepository.setClearUrlSchemeOnBackground(true)
                    selectPayableAccount(accounts.first())
                }
                else -> {
                    settingsRepository.setClearUrlSchemeOnBackground(true)
                    openCardChooser(accounts)
                }
            }
        }
    }

    /**
     * The expiry timer and the card chooser's subscription are held outside the shared container,
     * so they are disposed separately.
     */
    override fun onCleared() {
        disposables.dispose()
        mCommerceTimerDisposable?.dispose()
        cardChooserDisposable?.dispose()
        super.onCleared()
    }

    /**
     * Finishes the stored request with a BCTokenException built from the error's message, then
     * clears it through clearMCommerce.
     */
    fun onMCommerceError(activity: Activity, error: BCUiError) {
        settingsRepository.mCommerceData?.finishWithError(activity, BCTokenException(error.message))
        clearMCommerce()
    }

    /**
     * Returns the token and barcode through the stored m-commerce data, then clears the request.
     */
    fun onMCommerceSuccess(activity: Activity, token: String, barcode: String) {
        settingsRepository.mCommerceData?.finishWithSuccess(activity, token, barcode)
        clearMCommerce()
    }

    private fun openExternalBrowser(url: String) {
        navigationViewRequest.raise(ExternalBrowserRequest(url))
    }

    private fun removeCard(cardId: String) {
        // removeCard is a suspend call, so it runs in viewModelScope and is cancelled if the view
        // model is cleared first.
        viewModelScope.launch {
            try {
                cardRepository.removeCard(cardId)
            } catch (e: Exception) {
                // Cards are reloaded below either way.
            }
            cardRepository.reloadCards()
        }
    }

    /**
     * When auto-start is enabled, onboarding is posted on the first payableAccounts emission,
     * whatever it contains. Otherwise a dialog is shown whose content depends on whether any cards
     * exist at all.
     */
    private suspend fun startAutoOnboardingCheck(
        mCommerceData: MCommerceData,
        activity: Activity
    ) {
        if (cardRepository.shouldAutoStartOnboarding()) {
            BCLog.d("MCOMMERCE", "Payableaccounts subscribe")
            disposables.add(cardRepository.payableAccounts.take(1L).subscribe {
                notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
            })
        } else {
            messageViewRequest.raise(
                DialogRequest(
                    if (BCTokenManager.Instance.get().getCards(null).isNotEmpty()) {
                        noPayableCardsDialog(mCommerceData, activity)
                    } else {
                        noCardsDialog(mCommerceData, activity)
                    }
                )
            )
        }
    }

    /**
     * Its single close button finishes the stored request with a cancel on the given activity.
     */
    private fun noPayableCardsDialog(
        mCommerceData: MCommerceData,
        activity: Activity
    ) = BCUiDialogModel(
        at.privatra.sdk.ui.R.drawable.bcui_ic_error,
        at.privatra.sdk.ui.R.color.privatra_blue,
        buttons = listOf(
            ActionModel(
                context.getString(at.privatra.sdk.ui.R.string.bcui_button_close),
                ActionModel.Type.PRIMARY
            ).apply { action = { mCommerceData.finishWithCancel(activity) } }
        ),
        title = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_error_urlScheme_noPayableCards_title),
        message = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_error_urlScheme_noPayableCards_message)
    )

    /**
     * Offers two buttons: cancel, which finishes the m-commerce request with a cancel, and a
     * primary button that posts the onboarding event.
     */
    private fun noCardsDialog(
        mCommerceData: MCommerceData,
        activity: Activity
    ) = BCUiDialogModel(
        at.privatra.sdk.ui.R.drawable.bcui_ic_error,
        at.privatra.sdk.ui.R.color.privatra_blue,
        buttons = listOf(context.getCancelButton { mCommerceData.finishWithCancel(activity) }, ActionModel(
            context.getString(at.privatra.sdk.ui.R.string.bcui_urlScheme_button_startOnboarding_title),
            ActionModel.Type.PRIMARY
        ).apply { action = { notificationRepository.post(BCUiVasWebViewEventOnOnboarding) } }),
        title = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_urlScheme_noCards_title),
        message = context.getCustomString(at.privatra.sdk.ui.R.string.bcui_urlScheme_noCards_message)
    )

    /**
     * The camera provider is read when the returned lambda runs, not when it is created. A granted
     * permission raises ScanNavigationRequest, and a denial does nothing.
     */
    private fun createCameraAction() : () -> Unit = {
        val provider = providerRepository.cameraProvider ?: throw Exception("Camera provider not set!")
        provider.requestCameraPermission(
            { navigationViewRequest.raise(ScanNavigationRequest) },
            {}
        )
    }

    fun isTestEnvironment() = settingsRepository.isTestEnvironment()

    companion object {
        // Matched as a substring anywhere in a code, so any code containing "/connect?" takes the
        // Bluetooth path and never reaches processQrCode.
        private const val BACKEND_CONNECT_URL = "/connect?"
        // Shared by openCardChooser and subscribeBottomSheetEvents to identify the m-commerce
        // chooser sheet.
        private const val TAG_MCOMMERCE_CARD_CHOOSER = "TAG_MCOMMERCE_CARD_CHOOSER"
    }
}
