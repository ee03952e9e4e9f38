/*
 * Interfaces the host app implements to give the SDK permissions, wallet data, the activity,
 * loading views, layout fragments, images and texts. Bluetooth and camera requests answer through
 * success and error callbacks. The image and text lookups return null by default.
 */
package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount

/**
 * Checks Bluetooth LE support and state, and asks for the Bluetooth runtime permissions.
 */
interface BCUiBluetoothProvider {
    /**
     * Both requests report through callbacks instead of a return value, so a result can arrive
     * later, after a system prompt.
     */
    fun requestBluetooth(success: () -> Unit, error: (error: BCUiError) -> Unit)
    fun requestBluetoothPermission(success: () -> Unit, error: (error: BCUiError) -> Unit)
}

/**
 * Asks for the camera permission before the scanner opens.
 */
interface BCUiCameraProvider {
    fun requestCameraPermission(success: () -> Unit, error: (BCUiError) -> Unit)
}

/**
 * Read access to the wallet for the host app.
 */
interface BCUiCardProvider {
    val canPay: Boolean
    val currentBarcode: String?
    val currentContractId: String?
    val currentPayableAccount: BCUiPayableAccount?
    val payableAccounts: List<BCUiPayableAccount>
}

/**
 * The activity the SDK screens run in.
 */
interface BCUiContextProvider {
    val activity: FragmentActivity
}

/**
 * LIGHT is the indicator for dark backgrounds, DARK the one for light backgrounds.
 */
enum class BCUiLoadingIndicatorStyle {
    LIGHT,
    DARK,
}

/**
 * Supplies the fragment shown while something loads; each call may return a new fragment.
 */
interface BCUiLoadingViewProvider {
    fun getLoadingView(style: BCUiLoadingIndicatorStyle): Fragment
}

/**
 * Host fragments shown above (header) and below (footer) the cards on the payment screen.
 */
interface BCUiCustomLayoutProvider {
    val customHeader: Fragment?
    val customFooter: Fragment?
}

/**
 * Host images in place of the SDK's drawables; null keeps the SDK's image.
 */
interface BCUiCustomImageProvider {
    /**
     * By default this returns null for every name, so an implementer overrides it only for the
     * images it replaces.
     */
    fun getCustomImage(name: String): Int? = null
}

/**
 * Host texts in place of the SDK's strings, looked up by the string resource's name; null keeps
 * the SDK's text.
 */
interface BCUiCustomTextProvider {
    /**
     * Like the image lookup, this returns null for every name unless it is overridden.
     */
    fun getCustomText(name: String): String? = null
}

/**
 * Like [BCUiCustomTextProvider], with the format arguments of the text.
 */
interface BCUiExtendedCustomTextProvider {
    /**
     * args are the values to format into the text; the default returns null whatever they are.
     */
    fun getCustomText(name: String, vararg args: Any): String? = null
}
