/*
 * Defines the events caused by the VAS web page, which BCUiVasWebViewViewModel posts through the
 * notification repository for the payment screen: close, payment, loading a URL, opening an
 * overlay, scanner, error and onboarding.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Every subclass reports this sealed class's simple name as its action name.
 */
sealed class BCUiVasWebViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        private val className: String = BCUiVasWebViewEvent::class.java.simpleName
    }
}

object BCUiVasWebViewEventOnClose : BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

/**
 * isOverlayWebView tells whether the payment came from an overlay sheet rather than from the
 * payment screen's own page.
 */
class BCUiVasWebViewEventOnPayment(val paymentParams: String, val isOverlayWebView: Boolean) :
    BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

class BCUiVasWebViewEventOnLoad(val url: String, val loadExternal: Boolean) : BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

class BCUiVasWebViewEventOnOverlayWebView(
    val url: String,
    val title: String?,
    val heightInPercent: Int,
    val options: String?,
    val miniAppId: String? = null,
) : BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

object BCUiVasWebViewEventOnScanner : BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

object BCUiVasWebViewEventOnError : BCUiVasWebViewEvent(BCUiEventType.INTERNAL)

/**
 * The only event here of type ALL rather than INTERNAL.
 */
object BCUiVasWebViewEventOnOnboarding : BCUiVasWebViewEvent(BCUiEventType.ALL)
