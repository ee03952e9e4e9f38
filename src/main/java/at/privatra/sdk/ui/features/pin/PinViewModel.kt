package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R

import b9.b_2
import b9.c

import gb.a_2

abstract class PinViewModel(
    val isTransparent: Boolean
) {

    /**
     * Released by dispose(), which PinView calls when it detaches.
     */
    internal val disposables = a_2()
    abstract val numberPadViewModel: NumberPadViewModel

    val buttonAction = c.Q<Unit>()
    val buttonShowPinInfoAction = c.Q<Unit>()

    val onSettingsButtonClicked = c.Q<Unit>()

    /**
     * These values are resource ids, not text or colors. PinView resolves them against its
     * context.
     */
    val title: b_2<Int> = b_2.R(
        R.string.bcui_pinview_setupPin
    )
    val titleColor: b_2<Int> = b_2.R(
        R.color.privatra_blue
    )
    val buttonText: b_2<Int> = b_2.R(
        R.string.bcui_numberpad_digits4
    )
    val buttonVisibility: b_2<Boolean> = b_2.R(true)
    val buttonTextButtonVisibility: b_2<Boolean> = b_2.R(false)
    val buttonShowPinInfoVisibility: b_2<Boolean> = b_2.R(true)

    val success = c.Q<ByteArray>()

    fun dispose() {
        disposables.dispose()
    }
}
