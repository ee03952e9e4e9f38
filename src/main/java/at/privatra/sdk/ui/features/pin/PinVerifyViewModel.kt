/*
 * Runs PIN entry for unlocking, using the length and biometrics flag from PinViewConfig. Every
 * valid entry goes straight to success without any check here. The numberOfFailedUnlocks stream
 * from PinRepository then resets the pad and picks the shake, colour and title. The text button
 * posts the forgot-PIN event.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import org.koin.core.component.inject

class PinVerifyViewModel(private val config: PinViewConfig, transparent: Boolean) :
    PinViewModel(transparent), KoinComponent {

    override var numberPadViewModel = NumberPadViewModel(config.pinLength, config.useBiometrics)

    private val pinRepository: PinRepository by inject()
    private val notificationRepository: NotificationRepository by inject()

    init {
        buttonVisibility.accept(false)
        buttonTextButtonVisibility.accept(true)
        buttonShowPinInfoVisibility.accept(false)

        disposables.add(buttonAction.subscribeIO {
            notificationRepository.post(BCUiPinViewEventOnPinForgot)
        })

        buttonText.accept(R.string.bcui_numberpad_forgotPin)

        disposables.add(numberPadViewModel.pinValid.distinctUntilChanged().filter { it }
            .subscribeIO {
                val pin = numberPadViewModel.pin.value
                if (pin != null) {
                    success.accept(pin)
                }
            })

        // Each count that is emitted resets the pad. A count of zero also sets the plain verify
        // title and blue colour.
        disposables.add(pinRepository.numberOfFailedUnlocks.subscribeMain {
            showUnlockFailure(it)
        })
    }

    // region private

    private fun showUnlockFailure(failedUnlocks: Int) {
        numberPadViewModel.reset.accept(config.pinLength.length)
        if (failedUnlocks > 0) {
            numberPadViewModel.shake.accept(Unit)
        }
        titleColor.accept(if (failedUnlocks == 0) R.color.privatra_blue else R.color.privatra_light_red)
        title.accept(when {
            failedUnlocks == 0 -> R.string.bcui_pinview_verifyPin
            // The branches are checked in order. With numberOfMaxUnlockAttempts 5, four failures
            // give the last-try text, three give the second-last text, and one or two give the
            // generic wrong-PIN text. With a maximum of 1, zero failures still match the first
            // branch.
            failedUnlocks == config.numberOfMaxUnlockAttempts - 1 -> R.string.bcui_pinview_error_wrongPinLastTry
            failedUnlocks == config.numberOfMaxUnlockAttempts - 2 -> R.string.bcui_pinview_error_wrongPinSecondLastTry
            else -> R.string.bcui_pinview_error_wrongPin
        })
    }
}
