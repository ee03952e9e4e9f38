/*
 * An internal event that carries the index of the chosen chooser entry.
 */
package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.notification.BCUiEventType

internal class GenericChooserViewEventOnSelected(val index: Int) : GenericChooserViewEvent(BCUiEventType.INTERNAL)
