/*
 * Base for chooser events. Its action name is the simple name of this base class, not of a
 * subclass, and the companion exposes it without an instance.
 */
package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

internal sealed class GenericChooserViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    companion object {
        val actionName: String = GenericChooserViewEvent::class.java.simpleName
    }

    override val actionName = Companion.actionName
}
