/*
 * Connects the SDK's providers to the UI and turns events posted on the notification repository's
 * streams into navigation, dialog and permission requests that views observe. In init it registers
 * the card, location, camera, settings and Bluetooth providers with BCUiSdk, then subscribes to
 * PIN, tutorial, payment, web view and settings events, plus the PIN-lock, reset and
 * app-foreground streams. All of these subscriptions go into one CompositeDisposable, which
 * onCleared releases after locking the PIN. The host sets progressService, may call initialize
 * with extra menu items, and calls onPause so that the PIN locks whenever the screen pauses.
 */
package at.privatra.sdk.ui.features.privatra

import android.app.Application
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnBiometrics
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinChanged
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinForgot
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnShowPinInfo
import at.privatra.sdk.ui.features.provider.BCUiBluetoothProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiCardProvider
import at.privatra.sdk.ui.features.provider.BCUiLocationProviderImpl
import at.privatra.sdk.ui.features.provider.BCUiSettingsProvider
import at.privatra.sdk.ui.features.provider.BCUiSettingsProviderImpl
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnExternalBrowser
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnInternalBrowser
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialEventOnSkip
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnError
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getCloseButton
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackBottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PaymentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.TutorialNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import at.privatra.sdk.ui.utils.rx.subscribeIO

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * cardProvider is not kept as a field: it is only handed to BCUiSdk in init, while the other
 * dependencies stay in use for the life of the view model.
 */
internal class BCUiPrivatraViewModel(
    private val application: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
    private val settingsProvider: BCUiSettingsProvider,
    cardProvider: BCUiCardProvider,
    private val onboardingService: OnboardingService,
    private val pinService: PinService,
    private val lifecycleObserver: LifecycleObserver,
) : ViewModel() {

    /**
     * The host assigns this from outside, and every use goes through safe calls, so show and hide
     * requests made before it is set have no effect.
     */
    var progressService: ProgressService? = null

    private val disposables = CompositeDisposable()
    /**
     * Each channel is raised through its private ViewRequestImpl and exposed only as the read-only
     * ViewRequest type, so views can observe requests but only this class and the providers built
     * in init can raise them.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl
    private val messageRequestImpl = ViewRequestImpl<MessageRequest>()
    val messageRequest: ViewRequest<MessageRequest> = messageRequestImpl
    private val permissionRequestImpl = ViewRequestImpl<PermissionRequest>()
    val permissionRequest: ViewRequest<PermissionRequest> = permissionRequestImpl

    /**
     * The location, camera and Bluetooth providers get this view model's permission and message
     * channels, so their permission prompts and messages reach views through permissionRequest and
     * messageRequest.
     */
    init {
        BCUiSdk.setCardProvider(cardProvider)
        BCUiSdk.setLocationProvider(BCUiLocationProviderImpl(application, permissionRequestImpl, messageRequestImpl))
        BCUiSdk.setCameraProvider(BCUiCameraProviderImpl(application, permissionRequestImpl, messageRequestImpl))
        BCUiSdk.setSettingsProvider(settingsProvider)
        BCUiSdk.setBluetoothProvider(BCUiBluetoothProviderImpl(application, permissionRequestImpl, messageRequestImpl))
        subscribePinEvents()
        subscribeTutorialEvents()
        subscribePaymentEvents()
        subscribeWebViewEvents()
        subscribeSettingsEvents()

        // Reacts only to true values, so every time the PIN becomes locked the UI is sent back to
        // the root, wherever it currently is. Raised on the locking thread, so a PIN view asked for
        // right after locking comes after the root.
        disposables.add(pinRepository.isLocked.filter { it }.subscribe {
            navigationRequestImpl.raise(RootNavigationRequest())
        })

        // Hides the progress that the reset button in showResetAppDialog turned on, then shows the
        // success dialog; this stream is the only place that progress is hidden again.
        disposables.add(pinRepository.didReset.subscribeIO {
            progressService?.progressVisible?.accept(false)
            showResetSuccessDialog()
        })

        // Back to the first view when the app returns to the foreground while the PIN is locked
        disposables.add(
            lifecycleObserver.isForeground().distinctUntilChanged().withLatestFrom(pinRepository.isLocked) { isForeground, isLocked ->
                isForeground to isLocked
            }.filter { (isForeground, isLocked) ->
                isForeground && isLocked
            }.subscribeIO {
                // distinctUntilChanged drops repeated foreground values, and withLatestFrom pairs
                // each change with the last lock state without reacting to lock changes itself.
                // For example, foreground going from false to true while isLocked last emitted
                // true calls toFirstView, while a second true, or a lock with no foreground
                // change, does nothing.
                toFirstView()
            },
        )
    }

    private fun subscribeSettingsEvents() {
        // Only the load event is handled: it opens its title and URL in a bottom-sheet web view.
        // Any other settings event is ignored.
        disposables.add(notificationRepository.settingsViewEvent.subscribeIO { event ->
            if(event is BCUiSettingsViewEventOnLoad) {
                openWebView(event.title, event.url, false)
            }
        })
    }

    private fun subscribeTutorialEvents() {
        // External links leave the app through ExternalBrowserRequest, internal links open in the
        // bottom-sheet web view, and skipping the tutorial goes straight to the payment view.
        disposables.add(notificationRepository.tutorialEvent.subscribeIO { event ->
            when (event) {
                is BCUiTutorialEventOnExternalBrowser -> navigationRequestImpl.raise(ExternalBrowserRequest(event.url))
                is BCUiTutorialEventOnInternalBrowser -> openWebView(event.title, event.url, false)
                BCUiTutorialEventOnSkip -> toPaymentView()
            }
        })
    }

    private fun subscribeWebViewEvents() {
        disposables.add(notificationRepository.webViewEvent.subscribeIO { event ->
            if (event is BCUiWebViewEventOnError) {
                // Passing true makes the dialog request pop the failing web view sheet while the
                // error is shown.
                showErrorDialog(event.errorType, true)
            }
        })
    }

    /**
     * Every caller in this class passes false for changePreviousTitle.
     */
    private fun openWebView(title: String?, url: String?, changePreviousTitle: Boolean) {
        navigationRequestImpl.raise(
            BottomSheetWebViewNavigationRequest(
                title = title,
                url = url,
                changePreviousTitle = changePreviousTitle
            )
        )
    }

    private fun showErrorDialog(error: BCUiError, closePreviousView: Boolean) {
        // The lambda given to toDialogModel raises DismissBottomSheets whenever it is invoked.
        val model = error.toDialogModel(application) {
            navigationRequestImpl.raise(DismissBottomSheets)
        }

        navigationRequestImpl.raise(
            BottomSheetDialogNavigationRequest(
                previousTitle = null,
                model = model,
                shouldPop = closePreviousView
            )
        )
    }

    private fun showResetAppDialog() {
        // This resource is used twice: as the label of the reset button and as the previousTitle
        // of the sheet.
        val resetButtonTitleRes = R.string.bcui_settings_resetApp
        val resetActionModel = BCUiDialogModel.ActionModel(
            application.getCustomString(resetButtonTitleRes),
            BCUiDialogModel.ActionModel.Type.ERROR
        )
        // The action is set after construction. It shows progress and starts the reset; the
        // didReset subscription in init hides the progress and shows the success dialog.
        resetActionModel.action = {
            progressService?.progressVisible?.accept(true)
            pinRepository.reset()
        }
        val resetDialogModel = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = application.getCustomString(R.string.bcui_settings_resetAppDialog_title),
            message = application.getCustomString(R.string.bcui_settings_resetAppDialog_message),
            buttons = listOf(
                application.getCancelButton {
                    // Cancel pops only the confirmation sheet and leaves the screen beneath it
                    // unchanged.
                    navigationRequestImpl.raise(BackBottomSheetNavigationRequest)
                },
                resetActionModel
            )
        )
        navigationRequestImpl.raise(
            BottomSheetDialogNavigationRequest(
                previousTitle = application.getCustomString(resetButtonTitleRes),
                model = resetDialogModel,
                disableButtons = true
            )
        )
    }

    private fun showResetSuccessDialog() {
        // Open sheets, including the confirmation, are closed before the success dialog is raised
        // on the message channel instead of the navigation channel.
        navigationRequestImpl.raise(DismissBottomSheets)
        val resetSuccessDialogModel = BCUiDialogModel(
            icon = R.drawable.bcui_ic_success,
            iconTintColor = R.color.privatra_blue,
            title = application.getCustomString(R.string.bcui_settings_resetAppDialog_success_title),
            message = application.getCustomString(R.string.bcui_settings_resetAppDialog_success_message),
            buttons = listOf(
                application.getCloseButton {
                // Navigation returns to the root before the reset notification is posted for other
                // listeners, and the first view is requested only after that.
                navigationRequestImpl.raise(RootNavigationRequest())
                notificationRepository.post(BCUiPrivatraViewEventOnSdkReset)
                toFirstView()
                }
            )
        )
        messageRequestImpl.raise(DialogRequest(resetSuccessDialogModel))
    }

    private fun subscribePaymentEvents() {
        disposables.add(notificationRepository.paymentViewEvent.subscribeIO { event ->
            when (event) {
                is BCUiPaymentViewEventOnOpenPinView -> {
                    // Opening the PIN view to change the PIN or to use biometrics keeps the PIN
                    // unlocked. A plain open locks it first; if that makes isLocked emit true, the
                    // init subscription raises a root request before the first view is requested.
                    // For example, changePin=false and useBiometrics=false leads to lock, then
                    // toFirstViewWithPinOptions(false, false).
                    if(event.changePin || event.useBiometrics) {
                        // no lock here
                    } else {
                        pinRepository.lock()
                    }
                    toFirstViewWithPinOptions(event.changePin, event.useBiometrics)
                }
                // Reset only shows the confirmation dialog here; the actual reset waits for its
                // button.
                BCUiPaymentViewEventOnSdkResetClicked -> showResetAppDialog()
            }
        })
    }
    private fun subscribePinEvents() {
        disposables.add(notificationRepository.pinViewEvent.subscribeIO { event ->
            when (event) {
                // The forgot-PIN page gets a title, while the PIN info page below opens with a
                // null title.
                BCUiPinViewEventOnPinForgot -> openWebView(application.getString(R.string.bcui_pinview_forgotPin_title), application.getCustomString(R.string.bcui_pinview_forgotPin_url), false)
                BCUiPinViewEventOnShowPinInfo -> openWebView(null, application.getCustomString(R.string.bcui_numberpad_whypin_url), false)
                // A new PIN leads to the tutorial, a changed PIN goes back one step, either kind
                // of verification opens payment, and the biometrics event causes no action here.
                BCUiPinViewEventOnPinCreated -> toTutorialView()
                BCUiPinViewEventOnPinChanged -> navigationRequestImpl.raise(BackNavigationRequest(true))
                BCUiPinViewEventOnPinVerified -> toPaymentView()
                BCUiPinViewEventOnPinVerifiedWithBiometrics -> toPaymentView()
                BCUiPinViewEventOnBiometrics -> {}
            }
        })
    }

    /**
     * The menu items are applied only when the settings provider is BCUiSettingsProviderImpl; any
     * other provider ignores them. That implementation is then added to disposables, so onCleared
     * disposes it.
     */
    fun initialize(menuItems: List<BCCardMenuSectionItem>? = null) {
        (settingsProvider as? BCUiSettingsProviderImpl)?.let { settingsProvider ->
            settingsProvider.setAdditionalSettingItems(menuItems)
            disposables.add(settingsProvider)
        }
    }

    override fun onCleared() {
        // The PIN is locked while the subscriptions are still active; only then are all of them,
        // and any provider added in initialize, disposed.
        pinRepository.lock()
        disposables.dispose()
        super.onCleared()
    }

    private fun toPaymentView() {
        navigationRequestImpl.raise(PaymentNavigationRequest)
    }

    private fun toFirstViewWithPinOptions(accessedToChangePin: Boolean, accessedToUseBiometrics: Boolean) {
        // Passes the navigation channel and both flags to pinService, which decides which first
        // view to raise.
        pinService.toFirstView(navigationRequestImpl, accessedToChangePin, accessedToUseBiometrics)
    }

    private fun toTutorialView() {
        // Progress is shown, then the tutorial is requested inside runWithProgress. The inner
        // catch turns a failed request into null, the outer catch swallows anything
        // runWithProgress throws, and finally always hides progress, so every failure ends on the
        // payment path below.
        viewModelScope.launch {
            var tutorial: BCTutorial? = null
            try {
                progressService?.progressVisible?.accept(true)
                tutorial = runWithProgress(this, null, 3000L) {
                    try {
                        settingsRepository.requestTutorial()
                    } catch (ex: Exception) {
                        null
                    }
                }
            } catch (e: Exception) {
            } finally {
                progressService?.progressVisible?.accept(false)
            }
            // A tutorial is shown only when it has at least one page. For example, a tutorial
            // whose pages are null or empty takes the else branch to payment, just like a null
            // tutorial.
            if (tutorial != null && !tutorial.pages.isNullOrEmpty()) {
                navigationRequestImpl.raise(TutorialNavigationRequest(tutorial))
            } else {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33,
                // TIRAMISU) onward, so older devices go to payment without a prompt. The result is
                // only logged and does not change the navigation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionRequestImpl.raise(
                        PermissionRequest(
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS)
                        ) {
                            Timber.d("Notification permission request result: ${it.name}")
                        }
                    )
                }
                toPaymentView()
            }
        }
    }

    fun toFirstView() {
        // This public version uses pinService's default options, without the change-PIN or
        // biometrics flags.
        pinService.toFirstView(navigationRequestImpl)
    }

    fun onPause() {
        // Pausing locks the PIN, so the lock-driven navigation subscriptions in init take the UI
        // back to the first view when the app returns.
        pinRepository.lock()
    }
}
