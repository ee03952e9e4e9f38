/*
 * Obtains the CAMERA runtime permission for the SDK UI. requestCameraPermission starts a request
 * with askPermissionRationale true, and the PermissionRequest callback maps each result to
 * success, to error with BCUiCameraPermissionError, to a rationale dialog, or to a dialog leading
 * to the app's settings page. Dialogs are BCUiDialogModel values raised through messageRequest.
 * Their button lambdas run later, so requestPermission can be entered again from the rationale
 * dialog's Continue button.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiCameraPermissionError
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.presentation.extensions.getApplicationName
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

internal class BCUiCameraProviderImpl(
    private val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>,
) : BCUiCameraProvider {

    /**
     * Continue re-raises the request with askPermissionRationale false and the caller's original
     * callbacks, so a grant after the rationale still reaches success.
     */
    private fun showRationaleDialog(success: () -> Unit, error: (BCUiError) -> Unit) {
        // The app name fills the format argument of the title resource.
        val title = String.format(
            context.getString(R.string.bcui_permission_camera_title),
            context.getApplicationName()
        )

        val message = context.getString(R.string.bcui_permission_camera_message)
        val buttons = listOf(
            context.getCancelButton(),
            context.getContinueButton {
                requestPermission(
                    askPermissionRationale = false,
                    success = success,
                    error = error
                )
            }
        )

        val dialog = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = title,
            message = message,
            buttons = buttons,
        )
        messageRequest.raise(DialogRequest(dialog))
    }

    /**
     * Shown for PERMANENTLY_DENIED; the Settings button opens this app's details screen in system
     * settings.
     */
    private fun showPermanentlyDeniedDialog() {
        val title = context.getString(R.string.bcui_permission_camera_denied_title)
        val message = String.format(
            context.getString(R.string.bcui_permission_camera_denied_message),
            context.getApplicationName()
        )
        val buttons = listOf(
            context.getCancelButton(),
            context.getSettingsButton {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            // NEW_TASK allows starting an activity from a Context that is not an
                            // Activity, and the package: URI selects this app's details page.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            data = Uri.parse("package:${context.packageName}")
                        }
                )
            }
        )
        val dialog = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = title,
            message = message,
            buttons = buttons,
        )
        messageRequest.raise(DialogRequest(dialog))
    }

    private fun requestPermission(
        askPermissionRationale: Boolean,
        success: () -> Unit,
        error: (BCUiError) -> Unit
    ) {
        permissionRequest.raise(
            PermissionRequest(
                arrayOf(
                    Manifest.permission.CAMERA
                ),
                askPermissionRationale
            ) { permissionResult ->
                when (permissionResult) {
                    PermissionRequest.PermissionResult.GRANTED -> success.invoke()
                    PermissionRequest.PermissionResult.DENIED -> error.invoke(BCUiCameraPermissionError)
                    PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE -> showRationaleDialog(
                        success,
                        error
                    )

                    // No callback fires for PERMANENTLY_DENIED or for results that fall into else,
                    // so the caller hears nothing on those paths.
                    PermissionRequest.PermissionResult.PERMANENTLY_DENIED -> showPermanentlyDeniedDialog()
                    else -> {}
                }
            }
        )
    }

    /**
     * Entry point: passes askPermissionRationale true, which the rationale dialog's retry switches
     * to false.
     */
    override fun requestCameraPermission(success: () -> Unit, error: (BCUiError) -> Unit) {
        requestPermission(
            askPermissionRationale = true,
            success = success,
            error = error
        )
    }

}
