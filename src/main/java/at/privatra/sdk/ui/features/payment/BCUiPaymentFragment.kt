/*
 * Abstract payment screen; its subclasses expose a navigation-handler mode that callers can read
 * and set.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler

abstract class BCUiPaymentFragment : BCUiBaseFragment() {
    abstract var mode: BCUiNavigationHandler.Mode
}
