/*
 * A closed set of navigation requests. A sealed class lets NavigationServiceImpl match every case
 * in one when. Objects carry no data, and classes carry what the target screen or sheet needs.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BottomSheetModel

/**
 * A screen change that a view model raises and the [NavigationService] carries out.
 */
sealed class NavigationRequest

/** One screen back; [force] goes back even from a screen that blocks it (a PIN screen that cannot go back). */
class BackNavigationRequest(val force: Boolean = false) : NavigationRequest()

/** Back to the first screen, closing every screen opened on top of it; [afterResult] when a flow has ended. */
class RootNavigationRequest(val afterResult: Boolean = false) : NavigationRequest()

/**
 * Shows a BCUiBluebuyFragmentImpl for deviceName as a new screen on the back stack.
 */
class BluebuyNavigationRequest(val deviceName: String?) : NavigationRequest()

/** A bottom sheet with the model's title and content fragment. */
class BottomSheetNavigationRequest(val model: BottomSheetModel) : NavigationRequest()

/** A web page in a bottom sheet; [changePreviousTitle] gives the title to the sheet page below instead. */
class BottomSheetWebViewNavigationRequest(
    val title: String?,
    val url: String?,
    val canPay: Boolean = false,
    val keepMiniAppOpen: Boolean = false,
    val testMode: Boolean = false,
    val changePreviousTitle: Boolean = false
) : NavigationRequest()

/** A dialog shown as a bottom-sheet page; [shouldPop] replaces the current page, [previousTitle] renames the page below. */
class BottomSheetDialogNavigationRequest(
    val previousTitle: String?,
    val model: BCUiDialogModel,
    val shouldPop: Boolean = false,
    val disableButtons: Boolean = false
) : NavigationRequest()

/** One page back inside the top bottom sheet; the sheet closes when it had one page. */
object BackBottomSheetNavigationRequest : NavigationRequest()

/** Closes every bottom sheet. */
object DismissBottomSheets : NavigationRequest()

/**
 * Opens url in whatever app handles ACTION_VIEW; if no app does, the request is only logged.
 */
class ExternalBrowserRequest(val url: String) : NavigationRequest()

/**
 * Shows the scan screen on the back stack.
 */
object ScanNavigationRequest : NavigationRequest()

/**
 * Opens a new bottom sheet whose first page is the settings screen.
 */
object SettingsNavigationRequest : NavigationRequest()

/**
 * Returns to the payment screen, or makes it the only screen.
 */
object PaymentNavigationRequest : NavigationRequest()

/**
 * Replaces every screen with the tutorial, so back cannot leave it.
 */
class TutorialNavigationRequest(val tutorial: BCTutorial) : NavigationRequest()

/**
 * Shows the welcome screen on the back stack.
 */
object WelcomePageNavigationRequest : NavigationRequest()

/**
 * Shows the legal screen on the back stack.
 */
object LegalPageNavigationRequest : NavigationRequest()

/**
 * canGoBack false also marks the back-stack entry so that only a forced back leaves the screen.
 */
class PinNavigationRequest(val canGoBack: Boolean, val canSkipPin: Boolean) : NavigationRequest()
