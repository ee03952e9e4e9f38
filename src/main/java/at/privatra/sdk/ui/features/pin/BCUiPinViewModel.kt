/*
 * Runs the PIN flow as a chain of steps. show publishes a verify or setup PinViewModel in the
 * relay and subscribes to its success stream, and each success callback chooses the next step.
 * When the PIN is being changed, the accepted old PIN is kept in oldPin so that setup can call
 * changePin. Outside a change, setup runs only on a new SDK.
 */
package at.privatra.sdk.ui.features.pin

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch

/**
 * The PIN screen: sets up a PIN on a new SDK, else verifies it. To change the PIN ([initialize]
 * with canGoBack) the old PIN is verified first, then the new one is set up. Posts
 * OnPinCreated / OnPinVerified / OnPinVerifiedWithBiometrics / OnPinChanged.
 */
internal class BCUiPinViewModel(
    private val app: Application,
    private val pinRepository: PinRepository,
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * Holds the step on screen, which the fragment observes; a non-null value also marks the flow
     * as initialized.
     */
    val pinViewModel = BehaviorRelay.create<PinViewModel>()
    private val disposables = CompositeDisposable()
    private var changePin = false
    /**
     * Set only after a successful verify in change mode; when it is present, setup calls changePin
     * instead of setupPin.
     */
    private var oldPin: ByteArray? = null
    var startWithBiometrics = false
        private set

    private val transparent get() = settingsRepository.config.enableTransparentBackground

    fun initialize(canGoBack: Boolean, canSkipPin: Boolean) {
        // A second call, for example from a re-created fragment, keeps the running flow and its
        // flags.
        if (pinViewModel.value != null) return
        changePin = canGoBack
        // Biometrics start only outside a PIN change and when the repository has them enabled. For
        // example, canSkipPin true, canGoBack false and useBiometrics true give true.
        startWithBiometrics = canSkipPin && !canGoBack && pinRepository.useBiometrics
        if (pinRepository.sdkState == BCSdkState.SDK_NEW) showSetup() else showVerify()
    }

    private fun show(viewModel: PinViewModel, onPin: (ByteArray) -> Unit) {
        // The previous step is disposed and its success subscription dropped before the new step
        // is published, so only the step on screen can advance the flow.
        pinViewModel.value?.dispose()
        disposables.clear()
        disposables.add(viewModel.success.subscribeIO { onPin(it) })
        pinViewModel.accept(viewModel)
    }

    private fun showSetup(): Unit = show(PinSetupViewModel(allowPinInfo = true, transparent = transparent)) { pin ->
        viewModelScope.launch {
            val previous = oldPin
            val done = try {
                if (previous != null) pinRepository.changePin(previous, pin) else pinRepository.setupPin(pin, false)
            } catch (e: Exception) {
                false
            }
            when {
                !done -> showSetup()
                previous != null -> notificationRepository.post(BCUiPinViewEventOnPinChanged)
                else -> notificationRepository.post(BCUiPinViewEventOnPinCreated)
            }
        }
    }

    private fun showVerify() {
        val config = PinViewConfig(
            PinLength.initialize(pinRepository.pinLength),
            !changePin && pinRepository.useBiometrics,
            pinRepository.numberOfMaxUnlockAttempts,
        )
        show(PinVerifyViewModel(config, transparent)) { pin ->
            viewModelScope.launch {
                // A false unlock posts nothing and leaves the current verify view in place.
                if (pinRepository.unlock(pin, changePin, false)) {
                    if (changePin) {
                        oldPin = pin
                        showSetup()
                    } else {
                        notificationRepository.post(BCUiPinViewEventOnPinVerified)
                    }
                }
            }
        }
    }

    fun unlockWithBiometrics(activity: FragmentActivity) {
        viewModelScope.launch {
            val unlocked = try {
                pinRepository.unlockWithBiometrics(activity)
            } catch (e: Exception) {
                false
            }
            if (unlocked) notificationRepository.post(BCUiPinViewEventOnPinVerifiedWithBiometrics)
        }
    }

    override fun onCleared() {
        // Disposes the step on screen as well as the success subscriptions.
        pinViewModel.value?.dispose()
        disposables.dispose()
        super.onCleared()
    }
}
