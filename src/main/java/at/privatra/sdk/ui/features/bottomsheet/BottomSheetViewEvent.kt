/*
 * Defines bottom sheet events for the notification repository. All of them share one action name
 * taken from the sealed class, and the close event carries the sheet's tag.
 */
package at.privatra.sdk.ui.features.bottomsheet

import at.privatra.sdk.ui.business.notification.BCUiEvent
import at.privatra.sdk.ui.business.notification.BCUiEventType

/**
 * Every subclass reports this sealed class's simple name as its action name.
 */
sealed class BottomSheetViewEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String get() = className

    companion object {
        /**
         * Computed once, so every subclass returns "BottomSheetViewEvent" and not its own simple
         * name.
         */
        private val className: String = BottomSheetViewEvent::class.java.simpleName
    }
}

/**
 * A bottom sheet was closed; [tag] is the closed sheet's BottomSheetModel tag.
 */
class BottomSheetViewEventOnClose(val tag: String?) : BottomSheetViewEvent(BCUiEventType.INTERNAL)
