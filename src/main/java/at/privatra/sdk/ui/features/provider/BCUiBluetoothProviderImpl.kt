/*
 * Guards Bluetooth use for the SDK UI: requestBluetooth checks Bluetooth LE support and the
 * adapter state, and requestBluetoothPermission asks for the Bluetooth connect and scan runtime
 * permissions. Both report through success and error callbacks. Where the user must act, they
 * raise a BCUiDialogModel through messageRequest instead. Permission results come back in the
 * PermissionRequest callback, which may lead to a rationale dialog whose Continue button calls
 * requestPermission again, or to a dialog pointing at the app's settings page.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiBluetoothNotAvailableError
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

internal class BCUiBluetoothProviderImpl(
    private val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>,
) : BCUiBluetoothProvider {

    private fun showBluetoothSettingsDialog() {
        // Raised when the adapter is off; the Settings button opens the system Bluetooth settings
        // and does not change the adapter state itself.
        val dialog = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = context.getString(R.string.bcui_permission_bluetooth_disabled_title),
            message = context.getString(R.string.bcui_permission_bluetooth_disabled_message),
            buttons = listOf(
                context.getCancelButton(),
                context.getSettingsButton {
                    context.startActivity(
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                            .apply {
                                addCategory(Intent.CATEGORY_DEFAULT)
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context
                                // that is not an Activity.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                    )
                }
            )
        )
        messageRequest.raise(DialogRequest(dialog))
    }

    /**
     * Needs API 31 because it calls requestPermission. The Continue button retries with
     * askPermissionRationale false, where requestBluetoothPermission passes true. It forwards the
     * same callbacks, so a grant after the rationale still reaches the caller's success.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun showRationaleDialog(success: () -> Unit, error: (BCUiError) -> Unit) {
        // The app name fills the format argument of the title resource.
        val title = String.format(
            context.getString(R.string.bcui_blueBuy_bluetoothDialog_title),
            context.getApplicationName()
        )

        val message = context.getString(R.string.bcui_blueBuy_bluetoothDialog_message)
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
     * Used for PERMANENTLY_DENIED; the Settings button opens this app's details page in system
     * settings.
     */
    private fun showPermanentlyDeniedDialog() {
        val title = context.getString(R.string.bcui_permission_bluetooth_denied_title)
        val message = String.format(
            context.getString(R.string.bcui_permission_bluetooth_denied_message),
            context.getApplicationName()
        )
        val buttons = listOf(
            context.getCancelButton(),
            context.getSettingsButton {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // The package: URI selects which app the details screen shows.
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

    /**
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31, hence the annotation. Both are
     * asked for in one request, and a single combined result chooses the outcome.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun requestPermission(
        askPermissionRationale: Boolean,
        success: () -> Unit,
        error: (BCUiError) -> Unit
    ) {
        permissionRequest.raise(
            PermissionRequest(
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                ),
                askPermissionRationale
            ) { permissionResult ->
                when (permissionResult) {
                    PermissionRequest.PermissionResult.GRANTED -> success.invoke()
                    PermissionRequest.PermissionResult.DENIED -> error.invoke(BCUiBluetoothNotAvailableError)
                    PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE -> showRationaleDialog(
                        success,
                        error
                    )

                    // Neither success nor error is called here, nor for any result that falls into
                    // else.
                    PermissionRequest.PermissionResult.PERMANENTLY_DENIED -> showPermanentlyDeniedDialog()
                    else -> {}
                }
            }
        )
    }

    /**
     * The checks run in order. No LE support ends in error. A disabled adapter raises the settings
     * dialog and returns without calling either callback. Success runs only when both checks pass,
     * and permissions are not checked here.
     */
    override fun requestBluetooth(
        success: () -> Unit,
        error: (error: BCUiError) -> Unit
    ) {
        if (!isBluetoothLeSupported()) {
            error(BCUiBluetoothNotAvailableError)
            return
        }

        if (!isBluetoothEnabled()) {
            showBluetoothSettingsDialog()
            return
        }

        success()
    }

    private fun isBluetoothLeSupported(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /**
     * The safe cast gives null if the service is missing or of another type, and adapter may be
     * null. Comparing with true maps either null to false, so such devices count as disabled.
     */
    private fun isBluetoothEnabled(): Boolean {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter

        return adapter?.isEnabled == true
    }

    /**
     * Starts the permission flow with askPermissionRationale true; requestPermission maps each
     * result.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    override fun requestBluetoothPermission(
        success: () -> Unit,
        error: (error: BCUiError) -> Unit
    ) {
        requestPermission(
            askPermissionRationale = true,
            success = success,
            error = error
        )
    }
}
