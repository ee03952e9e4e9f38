/*
 * Describes what a dialog or an inline message shows, with one ActionModel per button.
 */
package at.privatra.sdk.ui.business.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * Content of a dialog: icon with its tint, title, message and one button per action.
 * isDialog is false when the content is shown inline rather than as a dialog.
 */
class BCUiDialogModel(
    @DrawableRes val icon: Int,
    @ColorRes val iconTintColor: Int? = null,
    val isDialog: Boolean = true,
    val title: String?,
    val message: String?,
    val buttons: List<ActionModel> = emptyList(),
) {
    class ActionModel(val title: String, val type: Type) {
        /**
         * The action is mutable and set after construction, so a button can be created first and
         * given its handler later; null means no handler is attached.
         */
        var action: (() -> Unit)? = null

        enum class Type {
            PRIMARY,
            SECONDARY,
            ERROR,
        }
    }
}
