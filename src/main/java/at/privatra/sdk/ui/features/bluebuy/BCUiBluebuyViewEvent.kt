/*
 * Base of the Bluebuy view events: every subclass reports this base class's simple name as
 * actionName, which the companion also exposes without an instance.
 */
package at.privatra.sdk.ui.features.bluebuy

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class BCUiBluebuyViewEvent(type: BCUiEventType) : BCUiEvent(type) {
	override val actionName: String
		get() = className
	companion object {
		private val className = BCUiBluebuyViewEvent::class.java.simpleName
		val actionName: String
			get() = className
	}
}
