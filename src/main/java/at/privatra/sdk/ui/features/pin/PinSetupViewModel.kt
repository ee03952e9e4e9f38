/*
 * Runs the two-step PIN creation flow: the user enters a PIN, enters it again, and the PIN is
 * published through success only when both entries hold the same bytes. The mode relay (SETUP,
 * CONFIRM, ERROR) sets the title and which buttons show. The pinLength relay switches between Pin4
 * and Pin6 and resets the number pad to the new length. Each valid PIN from the pad moves the mode
 * forward. A mismatch clears the stored first PIN, shakes the pad and starts a timer that returns
 * to SETUP.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.Pin6
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import org.koin.core.component.inject
import java.util.Timer
import java.util.TimerTask

class PinSetupViewModel(private val allowPinInfo: Boolean, transparent: Boolean) :
    PinViewModel(transparent), KoinComponent {
    enum class Mode {
        SETUP,
        CONFIRM,
        ERROR
    }

    /**
     * Starts in SETUP, and distinctUntilChanged below means accepting the current mode again does
     * not update the title or buttons.
     */
    private val mode = BehaviorRelay.createDefault(Mode.SETUP)
    private val pinLength = BehaviorRelay.createDefault<PinLength>(Pin4)
    /**
     * Starts at Pin4 to match the default of pinLength, so the pad and the length toggle agree
     * before any button press.
     */
    override val numberPadViewModel = NumberPadViewModel(Pin4)

    // The pin entered in SETUP or ERROR mode, compared against the pin entered in CONFIRM mode.
    private var firstPin: ByteArray? = null

    private val notificationRepository: NotificationRepository by inject()

    init {
        buttonTextButtonVisibility.accept(false)

        disposables.add(mode.distinctUntilChanged().subscribeIO {
            title.accept(when (it) {
                // $COVERAGE-OFF$
                Mode.SETUP -> R.string.bcui_pinview_setupPin
                Mode.CONFIRM -> R.string.bcui_pinview_confirmPin
                Mode.ERROR -> R.string.bcui_pinview_error_pinDoesNotMatch
                // $COVERAGE-ON$
            })
            // Both buttons are hidden in CONFIRM, so the length can only be switched before or
            // after a confirmation attempt, not during it.
            buttonVisibility.accept(it != Mode.CONFIRM)
            buttonShowPinInfoVisibility.accept(it != Mode.CONFIRM && allowPinInfo)
        })

        // The label offers the other length: at Pin4 it shows the six-digit text, at Pin6 the
        // four-digit text.
        disposables.add(pinLength.distinctUntilChanged().subscribeIO {
            buttonText.accept(
                if (it == Pin4) R.string.bcui_numberpad_digits6
                else R.string.bcui_numberpad_digits4
            )
        })

        disposables.add(buttonAction.subscribeIO {
            // The mode stays the same and only the pad is reset, so switching length in ERROR
            // keeps the error title until the timer or a new entry changes it.
            pinLength.accept(if (pinLength.value == Pin4) Pin6 else Pin4)
            numberPadViewModel.reset.accept(currentPinLength())
        })

        disposables.add(buttonShowPinInfoAction.subscribeIO {
            notificationRepository.post(BCUiPinViewEventOnShowPinInfo)
        })

        // distinctUntilChanged plus filter means this runs only when pinValid turns true after a
        // different value, not on repeated true emissions.
        disposables.add(numberPadViewModel.pinValid.distinctUntilChanged().filter { it }
            .subscribeIO {
                val pin = numberPadViewModel.pin.value
                when (mode.value) {
                    Mode.SETUP, Mode.ERROR -> {
                        firstPin = pin
                        mode.accept(Mode.CONFIRM)
                        numberPadViewModel.reset.accept(currentPinLength())
                        titleColor.accept(R.color.privatra_blue)
                    }
                    Mode.CONFIRM -> {
                        // contentEquals compares the bytes rather than the array references; a
                        // null firstPin never matches a non-null pin.
                        if (pin != null && firstPin.contentEquals(pin)) {
                            success.accept(pin)
                        } else {
                            firstPin = null
                            mode.accept(Mode.ERROR)
                            numberPadViewModel.reset.accept(currentPinLength())
                            numberPadViewModel.shake.accept(Unit)
                            titleColor.accept(R.color.privatra_light_red)

                            // Return to setup mode after two seconds, unless the mode changed meanwhile.
                            val timer = Timer()
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    if (mode.value == Mode.ERROR) {
                                        mode.accept(Mode.SETUP)
                                        titleColor.accept(R.color.privatra_blue)
                                    }
                                    // The task runs once: its thread ends with it.
                                    timer.cancel()
                                }
                            }, 2000)
                        }
                    }
                    // $COVERAGE-OFF$
                    else -> Unit
                    // $COVERAGE-ON$
                }
            })
    }

    /**
     * pinLength is created with a default, so the Pin4 fallback only applies if the relay holds no
     * value.
     */
    private fun currentPinLength() = (pinLength.value ?: Pin4).length
}
