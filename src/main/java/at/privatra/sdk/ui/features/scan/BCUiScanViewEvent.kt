/*
 * Scan-screen events. Close, a scanned code and the BlueBuy button are INTERNAL; errors carry a
 * BCUiError and have type ALL.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType
import at.privatra.sdk.ui.business.models.BCUiError

/**
 * Every subclass reports this sealed class's simple name as its action name.
 */
sealed class BCUiScanViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        /**
         * Computed once and shared, so all scan events report the same action name.
         */
        private val className: String = BCUiScanViewEvent::class.java.simpleName
    }
}

object BCUiScanViewEventOnClose : BCUiScanViewEvent(BCUiEventType.INTERNAL)

/**
 * Carries the decoded text exactly as the decoder passed it.
 */
class BCUiScanViewEventOnScan(val code: String) : BCUiScanViewEvent(BCUiEventType.INTERNAL)

object BCUiScanViewEventOnBluetoothButton : BCUiScanViewEvent(BCUiEventType.INTERNAL)

class BCUiScanViewEventOnError(val errorType: BCUiError) : BCUiScanViewEvent(BCUiEventType.ALL)
