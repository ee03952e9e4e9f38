/*
 * Declares a serializable contract for getting a Location and for requesting location permission
 * or service, each result going to success or error callbacks.
 */
package at.privatra.sdk.ui.features.provider

import android.location.Location
import at.privatra.sdk.ui.business.models.BCUiError
import java.io.Serializable

interface BCUiLocationProvider : Serializable {
    fun getLocation(success: (Location) -> Unit, error: (BCUiError) -> Unit, enabled: Boolean = true)
    fun requestLocationPermission(success: () -> Unit, error: (BCUiError) -> Unit)
    fun requestLocationService(success: () -> Unit, error: (BCUiError) -> Unit)
}
