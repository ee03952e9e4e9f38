/*
 * Hands the dependency setup the BCBluetoothManager instance held by its singleton, whatever
 * context is passed.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
import at.privatra.sdk.bluetooth.BCBluetoothManager

/**
 * The bluetooth manager the host app initialised.
 */
internal object BluetoothManagerProvider : (Context) -> BCBluetoothManager {
    override fun invoke(context: Context): BCBluetoothManager = BCBluetoothManager.Instance.get()
}
