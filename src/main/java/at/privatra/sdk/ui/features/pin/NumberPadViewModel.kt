/*
 * Keeps the digits typed on a number pad and publishes the PIN, whether it is complete and the dot
 * count through Rx relays that a view observes. Digit buttons append one byte and the clear button
 * removes the last one, both ending in updateState so pin and pinValid follow enteredDigits. A
 * value pushed into reset swaps the expected length, clears the entry and republishes state.
 * Subscriptions made in init live until dispose is called.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.LinkedList
import org.koin.core.component.inject

/**
 * pinLength is a var because every reset emission replaces it.
 */
class NumberPadViewModel(
    private var pinLength: PinLength = Pin4,
    biometricsEnabled: Boolean = false
) : KoinComponent {

    private val disposables = CompositeDisposable()
    private val notificationRepository = inject<NotificationRepository>()

    private val enteredDigits: LinkedList<Byte> = LinkedList()
    /**
     * Starts empty, so the init subscription hides the clear button until a digit arrives.
     */
    val pin: BehaviorRelay<ByteArray> = BehaviorRelay.createDefault("".toByteArray())
    val pinValid: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    /**
     * Starts at Pin4's length, not the constructor's pinLength; only a reset emission changes it.
     */
    val numberOfDots: BehaviorRelay<Int> = BehaviorRelay.createDefault(Pin4.length)
    val reset: PublishRelay<Int> = PublishRelay.create<Int>()
    val shake: PublishRelay<Unit> = PublishRelay.create<Unit>()
    private val color = R.color.privatra_blue

    val button0 = CircleButtonModel(title = "0", tint = color, action = { addDigit("0") })
    val button1 = CircleButtonModel(title = "1", tint = color, action = { addDigit("1") })
    val button2 = CircleButtonModel(title = "2", tint = color, action = { addDigit("2") })
    val button3 = CircleButtonModel(title = "3", tint = color, action = { addDigit("3") })
    val button4 = CircleButtonModel(title = "4", tint = color, action = { addDigit("4") })
    val button5 = CircleButtonModel(title = "5", tint = color, action = { addDigit("5") })
    val button6 = CircleButtonModel(title = "6", tint = color, action = { addDigit("6") })
    val button7 = CircleButtonModel(title = "7", tint = color, action = { addDigit("7") })
    val button8 = CircleButtonModel(title = "8", tint = color, action = { addDigit("8") })
    val button9 = CircleButtonModel(title = "9", tint = color, action = { addDigit("9") })
    val buttonClear =
        CircleButtonModel(
            tint = color, iconRes = R.drawable.bcui_ic_delete, action = { removeLastDigit() }
        )
    val buttonBiometrics =
        CircleButtonModel(
            tint = color, iconRes = R.drawable.bcui_ic_biometrics, action = { postBiometrics() }
        )

    init {
        buttonBiometrics.isHidden.accept(!biometricsEnabled)
        // The clear button is hidden while no digit has been entered
        disposables.add(
            pin.map { it.isEmpty() }
                .subscribeIO { buttonClear.isHidden.accept(it) }
        )
        disposables.add(
            reset.subscribeIO {
                // The emitted Int becomes both the new length and the dot count.
                pinLength = PinLength.initialize(it)
                numberOfDots.accept(it)
                // Clearing before updateState publishes an empty pin and pinValid false.
                enteredDigits.clear()
                updateState()
            }
        )
    }

    private fun addDigit(digit: String) {
        // Taps beyond the length are ignored: with length 4, a fifth digit leaves the state
        // unchanged.
        if (enteredDigits.size < pinLength.length) {
            // Stores the character's byte, so "7" is stored as 55, not 7.
            enteredDigits.addLast(digit.toByteArray().first())
            updateState()
        }
    }

    private fun removeLastDigit() {
        // On an empty entry nothing is emitted.
        if (enteredDigits.size > 0) {
            enteredDigits.removeLast()
            updateState()
        }
    }

    private fun updateState() {
        pin.accept(enteredDigits.toByteArray())
        // True only at exactly the expected length.
        pinValid.accept(enteredDigits.size == pinLength.length)
    }

    private fun postBiometrics() {
        notificationRepository.value.post(BCUiPinViewEventOnBiometrics)
    }

    fun dispose() {
        disposables.dispose()
    }

    /**
     * Read straight from the list, so changes are not pushed to observers.
     */
    val numberOfFilledDots: Int
        get() {
            return enteredDigits.size
        }
}
