package at.privatra.sdk.ui.presentation.viewservices.location

import android.location.Location

/**
 * The device's location.
 */
interface LocationService {
    /** The current location; null without a fix or without the permission. */
    suspend fun getLocation(): Location?
    fun isLocationServiceEnabled(): Boolean
}
