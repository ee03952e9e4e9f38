/*
 * Holds a PIN screen's state and events as RxRelay relays. BehaviorRelays carry the resource ids
 * and flags that a view renders, and PublishRelays carry clicks in and the entered result out.
 * Subclasses supply the number pad model.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay

import io.reactivex.rxjava3.disposables.CompositeDisposable

abstract class PinViewModel(
    val isTransparent: Boolean
) {

    /**
     * Released by dispose(), which the owner (BCUiPinViewModel) calls when it replaces or drops
     * this model.
     */
    internal val disposables = CompositeDisposable()
    abstract val numberPadViewModel: NumberPadViewModel

    val buttonAction = PublishRelay.create<Unit>()
    val buttonShowPinInfoAction = PublishRelay.create<Unit>()

    val onSettingsButtonClicked = PublishRelay.create<Unit>()

    /**
     * Each relay keeps its default until a subclass accepts another value, and BehaviorRelay
     * replays the latest value to every new subscriber.
     */
    val title: BehaviorRelay<Int> = BehaviorRelay.createDefault(
        R.string.bcui_pinview_setupPin
    )
    val titleColor: BehaviorRelay<Int> = BehaviorRelay.createDefault(
        R.color.privatra_blue
    )
    val buttonText: BehaviorRelay<Int> = BehaviorRelay.createDefault(
        R.string.bcui_numberpad_digits4
    )
    val buttonVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)
    val buttonTextButtonVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    val buttonShowPinInfoVisibility: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(true)

    val success = PublishRelay.create<ByteArray>()

    fun dispose() {
        // dispose() leaves the container unusable, and anything added to it later is disposed at
        // once.
        disposables.dispose()
        numberPadViewModel.dispose()
    }
}
