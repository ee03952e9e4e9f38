/*
 * Gets a location in two steps. getLocation first takes the newest last known fix among the
 * enabled providers. When there is none, it asks the first enabled provider for one current fix,
 * bounded by a timeout. A SecurityException, thrown when location permission is missing, makes it
 * return null.
 */
package at.privatra.sdk.ui.presentation.viewservices.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The newest last known location of the device's providers, else one current fix (waiting at most 10 s).
 */
class LocationServiceImpl(private val context: Context) : LocationService {

    /**
     * Looked up again on every access, so no manager reference is held.
     */
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    override suspend fun getLocation(): Location? = try {
        val manager = locationManager
        // Example: a GPS fix with time 1000 and a network fix with time 2000 give the network fix.
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: withTimeoutOrNull(FIX_TIMEOUT_MILLIS) { currentLocation(manager) }
    } catch (e: SecurityException) {
        null
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(manager: LocationManager): Location? {
        // With no enabled provider it returns null without waiting.
        val provider = manager.getProviders(true).firstOrNull() ?: return null
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // A timeout or other cancellation cancels the signal, which stops the platform
            // request.
            continuation.invokeOnCancellation { signal.cancel() }
            // The callback runs on the main thread and resumes the coroutine with the delivered
            // result.
            LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) {
                continuation.resume(it)
            }
        }
    }

    override fun isLocationServiceEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(locationManager)

    private companion object {
        const val FIX_TIMEOUT_MILLIS = 10_000L
    }
}
