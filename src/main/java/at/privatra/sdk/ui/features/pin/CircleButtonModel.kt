package at.privatra.sdk.ui.features.pin

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import b9.BehaviorSubject

data class CircleButtonModel(
        val title: String? = null,
        @ColorRes val tint: Int?,
        @DrawableRes val iconRes: Int? = null,
        val action: (() -> Unit)? = null
) {
    /**
     * Starts false; as a body property it is left out of equals, hashCode and copy.
     */
    val isHidden: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
}
