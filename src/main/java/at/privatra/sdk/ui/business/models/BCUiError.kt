/*
 * A closed set of UI errors; only BCUiGenericError carries a message, and the object errors leave
 * message null.
 */
package at.privatra.sdk.ui.business.models

/**
 * Errors the UI SDK reports to its screens and the host app.
 */
sealed class BCUiError(open val message: String? = null)

class BCUiGenericError(override val message: String?) : BCUiError(message)

object BCUiMCommerceError : BCUiError()

object BCUiBluetoothNotAvailableError : BCUiError()

object BCUiCameraPermissionError : BCUiError()

object BCUiLocationPermissionError : BCUiError()
