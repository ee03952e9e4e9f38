package at.privatra.sdk.bluetooth;

// receiver of BluetoothHelper events; the helper casts it to BCBluetoothManagerImpl
interface HelperListener {
}
