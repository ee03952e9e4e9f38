package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.provider.Settings
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.getApplicationName
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject

internal class BCUiLocationProviderImpl(
    private val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>,
) : BCUiLocationProvider, KoinComponent {

    private val settingsRepository: SettingsRepository by inject()
    private val locationService: LocationService by inject()

    /**
     * Cancel reports a permission error, while Continue asks for the permission again.
     */
    private fun showPermissionRationale(onGranted: () -> Unit, onError: (BCUiError) -> Unit) {
        val appName = context.getApplicationName()
        val model = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = context.getString(R.string.bcui_permission_location_title).format(appName),
            message = context.getString(R.string.bcui_permission_location_message).format(appName),
            buttons = listOf(
                context.getCancelButton(onTap = { onError(BCUiLocationPermissionError) }),
                context.getContinueButton(onTap = { requestPermission(false, onGranted, onError) }),
            ),
        )

        messageRequest.raise(DialogRequest(model))
    }

    private fun showLocationDisabledDialog() {
        val appName = context.getApplicationName()
        val model = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = context.getString(R.string.bcui_location_disabled_title),
            message = context.getString(R.string.bcui_location_disabled_message).format(appName),
            buttons = listOf(
                context.getCancelButton(),
                context.getSettingsButton(onTap = {
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(this)
                    }
                }),
            ),
        )

        messageRequest.raise(DialogRequest(model))
    }

    private fun showPermissionDeniedDialog(onError: (BCUiError) -> Unit) {
        val appName = context.getApplicationName()
        val model = BCUiDialogModel(
            icon = R.drawable.bcui_ic_error,
            iconTintColor = R.color.privatra_blue,
            title = context.getString(R.string.bcui_permission_location_denied_title),
            message = context.getString(R.string.bcui_permission_location_denied_message).format(appName),
            buttons = listOf(
                context.getCancelButton(onTap = { onError(BCUiLocationPermissionError) }),
                context.getSettingsButton(onTap = {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        addCategory(Intent.CATEGORY_DEFAULT)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // The package URI opens this app's own details page, where the user can
                        // grant the permission.
                        data = Uri.parse("package:${context.packageName}")

                        context.startActivity(this)
                    }
                }),
            ),
        )

        messageRequest.raise(DialogRequest(model))
    }

    private fun requestPermission(
        useRationale: Boolean,
        onGranted: () -> Unit,
        onError: (BCUiError) -> Unit,
    ) {
        // API level Q and above asks for fine location, together with coarse location: from API
        // level S the system ignores a request for fine location alone. Older levels ask for
        // coarse location.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        val request = PermissionRequest(permissions, useRationale) {
            when (it) {
                PermissionRequest.PermissionResult.GRANTED -> onGranted()
                PermissionRequest.PermissionResult.DENIED -> onError(BCUiLocationPermissionError)
                // Continue asks again with useRationale false, so this rationale dialog is shown
                // at most once per request chain and cannot loop.
                PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE -> showPermissionRationale(
                    onGranted,
                    onError,
                )
                // The error callback runs only if Cancel is tapped. Opening settings leaves the
                // request without a result.
                PermissionRequest.PermissionResult.PERMANENTLY_DENIED -> showPermissionDeniedDialog(onError)
                else -> {
                    // ignore
                }
            }
        }

        permissionRequest.raise(request)
    }

    private fun useDefaultLocation(onLocation: (Location) -> Unit, onError: (BCUiError) -> Unit) {
        // If no default is configured, this reports a permission error even when the failure was a
        // missing location.
        settingsRepository.config.defaultLocation?.let(onLocation)
            ?: onError(BCUiLocationPermissionError)
    }

    override fun getLocation(
        success: (Location) -> Unit,
        error: (BCUiError) -> Unit,
        enabled: Boolean,
    ) {
        // A forced default skips the permission request and the location service entirely.
        if (settingsRepository.config.forceDefaultLocation) {
            useDefaultLocation(success, error)
        } else if (!enabled) {
            // No permission is requested on this path. GlobalScope without a dispatcher runs on
            // Dispatchers.Default, so success and error are called off the main thread.
            GlobalScope.launch {
                locationService.getLocation()?.let(success) ?: useDefaultLocation(success, error)
            }
        } else {
            requestPermission(useRationale = true, onGranted = {
                if (locationService.isLocationServiceEnabled()) {
                    // The callbacks run on a background thread here as well.
                    GlobalScope.launch {
                        locationService.getLocation()?.let(success)
                            ?: useDefaultLocation(success, error)
                    }
                } else {
                    // Services are off: the dialog offers their settings, and the caller gets the
                    // default location or the error.
                    showLocationDisabledDialog()
                    useDefaultLocation(success, error)
                }
            }, onError = { useDefaultLocation(success, error) })
        }
    }

    override fun requestLocationPermission(success: () -> Unit, error: (BCUiError) -> Unit) {
        requestPermission(useRationale = true, onGranted = success, onError = error)
    }

    override fun requestLocationService(success: () -> Unit, error: (BCUiError) -> Unit) {
        // Whatever error the permission flow gives, the caller always receives
        // BCUiLocationPermissionError.
        requestPermission(useRationale = true, onGranted = {
            if (locationService.isLocationServiceEnabled()) {
                success()
            } else {
                // Services are off: the dialog offers their settings, and the caller gets the error.
                showLocationDisabledDialog()
                error(BCUiLocationPermissionError)
            }
        }, onError = { error(BCUiLocationPermissionError) })
    }
}
