/*
 * Holds one keypad button's optional label, tint, icon and click action.
 */
package at.privatra.sdk.ui.features.pin

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.jakewharton.rxrelay3.BehaviorRelay

data class CircleButtonModel(
        val title: String? = null,
        @ColorRes val tint: Int?,
        @DrawableRes val iconRes: Int? = null,
        val action: (() -> Unit)? = null
) {
    /**
     * Starts visible. Because it is declared outside the constructor, equals ignores it and each
     * copy gets a new relay.
     */
    val isHidden: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
}
