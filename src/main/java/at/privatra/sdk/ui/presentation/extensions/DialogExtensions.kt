/*
 * Builds dialog buttons from SDK strings, and an error dialog model that uses them. Each button
 * factory fixes a title and a primary or secondary type. The tap action is optional and is stored
 * as the model's action.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import androidx.annotation.StringRes
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.business.models.BCUiError

/**
 * Cancel is the only SECONDARY button here.
 */
fun Context.getCancelButton(onTap: (() -> Unit)? = null): ActionModel =
    button(R.string.bcui_button_cancel, ActionModel.Type.SECONDARY, onTap)

fun Context.getCloseButton(onTap: (() -> Unit)? = null): ActionModel =
    button(R.string.bcui_button_close, ActionModel.Type.PRIMARY, onTap)

fun Context.getContinueButton(onTap: (() -> Unit)? = null): ActionModel =
    button(R.string.bcui_button_continue, ActionModel.Type.PRIMARY, onTap)

fun Context.getSettingsButton(onTap: (() -> Unit)? = null): ActionModel =
    button(R.string.bcui_button_settings, ActionModel.Type.PRIMARY, onTap)

private fun Context.button(@StringRes title: Int, type: ActionModel.Type, onTap: (() -> Unit)?) =
    ActionModel(getString(title), type).apply { action = onTap }

/** An error dialog showing the error's message, closed by one button that runs [onClose]. */
fun BCUiError.toDialogModel(context: Context, onClose: () -> Unit): BCUiDialogModel = BCUiDialogModel(
    icon = R.drawable.bcui_ic_error,
    iconTintColor = R.color.privatra_blue,
    title = context.getString(R.string.bcui_error_title),
    message = message ?: context.getString(R.string.bcui_paymentoverlay_error),
    buttons = listOf(context.getCloseButton(onClose))
)
