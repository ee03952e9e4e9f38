/*
 * Routes each NavigationRequest to a screen change or a bottom-sheet change. The screen manager,
 * container id and sheet manager are looked up from host on every call, so only host and the
 * subscriptions are held. Screen changes go through show, toPayment, replaceAll, toRoot or back.
 * Sheet changes push, pop, rename or open BCUiBottomSheetFragment instances. Each of these helpers
 * does nothing when its fragment manager cannot be found.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragmentImpl
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.legal.BCUiLegalFragmentImpl
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.views.bottomsheet.BCUiBottomSheetFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

/**
 * Shows the SDK's screens in the container of the SDK's root fragment ([BCUiPrivatraFragment], found by walking up
 * from [host]); without one, in the container that holds [host]. The first screen is the root; every other screen
 * is put on the back stack. Bottom sheets are dialogs of the root fragment, with a stack of pages each.
 */
class NavigationServiceImpl(
    private val host: Fragment,
    private val providerRepository: ProviderRepository
) : NavigationService {

    /**
     * One entry per subscribeViewRequest call; dispose ends them all.
     */
    private val disposables = CompositeDisposable()

    override fun subscribeViewRequest(viewRequest: ViewRequest<NavigationRequest>) {
        disposables.add(
            viewRequest.notifications
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ executeNavigationRequest(it) }, { Timber.e(it) })
        )
    }

    override fun executeNavigationRequest(request: NavigationRequest) {
        Timber.d("Navigation request $request")
        when (request) {
            is BackNavigationRequest -> back(request.force)
            is RootNavigationRequest -> toRoot()
            PaymentNavigationRequest -> toPayment()
            WelcomePageNavigationRequest -> show(BCUiWelcomeFragment.createInstance())
            LegalPageNavigationRequest -> show(BCUiLegalFragmentImpl.createInstance())
            is PinNavigationRequest ->
                show(BCUiPinFragment.createInstance(request.canGoBack, request.canSkipPin), canGoBack = request.canGoBack)
            is TutorialNavigationRequest -> replaceAll(BCUiTutorialFragment.createInstance(request.tutorial))
            is BluebuyNavigationRequest -> show(BCUiBluebuyFragmentImpl.createInstance(request.deviceName))
            ScanNavigationRequest -> show(BCUiScanFragment.createInstance())
            // The settings are the first page of a sheet: the pages they open, and the reset dialog, stack on it.
            SettingsNavigationRequest ->
                openBottomSheet(null, null, host.context?.getString(R.string.bcui_button_settings), BCUiSettingsFragment.createInstance())
            is ExternalBrowserRequest -> try {
                host.activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url)))
            } catch (e: ActivityNotFoundException) {
                Timber.w(e, "No browser for ${request.url}")
            }
            is BottomSheetNavigationRequest ->
                openBottomSheet(request.model.tag, request.model.maximumHeightPercent, request.model.title, request.model.content ?: return)
            is BottomSheetWebViewNavigationRequest -> {
                val sheet = topBottomSheet()
                // Root and payment view models both open a settings page: the page already on top is not pushed again.
                if (request.url != null && (sheet?.currentContent as? BCUiWebViewFragmentImpl)?.url == request.url) return
                // A page that may pay (a mini app) gets the VAS page's JavaScript bridge, through which it pays.
                val page = (if (request.canPay) BCUiVasWebViewFragment.createInstance(null, true) else BCUiWebViewFragment.createInstance())
                    .apply { request.url?.let { load(it) } }
                when {
                    sheet == null -> openBottomSheet(null, null, request.title, page)
                    // The current page takes the request's title and the new page gets none.
                    request.changePreviousTitle -> sheet.apply { setTopTitle(request.title) }.push(null, page)
                    else -> sheet.push(request.title, page)
                }
            }
            is BottomSheetDialogNavigationRequest -> {
                val page = BCUiDialogFragment.createInstance(request.model)
                // Without a sheet, shouldPop and the rename are skipped and the dialog is the
                // first page of a new sheet.
                val sheet = topBottomSheet() ?: return openBottomSheet(null, null, request.previousTitle, page)
                // The pop comes before the rename so the new title lands on the page that will sit
                // below the dialog. Example: pages [A, B], shouldPop and title T give [A titled T,
                // dialog].
                if (request.shouldPop) sheet.pop()
                request.previousTitle?.let { sheet.setTopTitle(it) }
                sheet.push(null, page)
            }
            // With a single page, pop fails and the sheet closes.
            BackBottomSheetNavigationRequest -> topBottomSheet()?.let { if (!it.pop()) it.dismissAllowingStateLoss() }
            DismissBottomSheets -> bottomSheets().forEach { it.dismissAllowingStateLoss() }
        }
    }

    // ----- screens -----

    /** The fragment whose child fragment manager holds the SDK's screens and bottom sheets. */
    private fun rootFragment(): Fragment? {
        var fragment: Fragment? = host
        while (fragment != null) {
            if (fragment is BCUiPrivatraFragment) return fragment
            fragment = fragment.parentFragment
        }
        // Null when host is not nested inside a BCUiPrivatraFragment.
        return null
    }

    /**
     * When the root is missing or not added, this falls back to host's parent manager; null when
     * neither is added, and callers then do nothing.
     */
    private fun screenManager(): FragmentManager? =
        rootFragment()?.let { if (it.isAdded) it.childFragmentManager else null }
            ?: if (host.isAdded) host.parentFragmentManager else null

    private fun containerId(): Int =
        if (rootFragment() != null) R.id.fragmentContainer else (host.view?.parent as? View)?.id ?: View.NO_ID

    private fun currentScreen(manager: FragmentManager): Fragment? = manager.findFragmentById(containerId())

    /** A new screen, on which no sheet stays open. */
    private fun show(fragment: Fragment, canGoBack: Boolean = true) {
        val manager = screenManager() ?: return
        // Sheets are dismissed first, so the new screen never opens under a sheet.
        bottomSheets().forEach { it.dismissAllowingStateLoss() }
        // Running pending transactions first lets currentScreen see a replace committed just
        // before.
        if (!manager.isStateSaved) manager.executePendingTransactions()
        val transaction = manager.beginTransaction().replace(containerId(), fragment)
        // Example: an empty container takes the fragment as its root with no back-stack entry, so
        // back from it does nothing.
        if (currentScreen(manager) != null) transaction.addToBackStack(if (canGoBack) null else NO_BACK)
        transaction.commitAllowingStateLoss()
    }

    /** The payment screen is the root: back to it when it is there, else it replaces every screen. */
    private fun toPayment() {
        val manager = screenManager() ?: return
        popAll(manager)
        // After popAll the container holds the first screen; payment is kept if it is already
        // there, otherwise it is put in without a back-stack entry.
        if (currentScreen(manager) !is BCUiPaymentFragment) {
            manager.beginTransaction().replace(containerId(), BCUiPaymentFragmentImpl.createInstance()).commitAllowingStateLoss()
        }
    }

    /** The end of onboarding: [fragment] replaces every screen, so back cannot return to one. */
    private fun replaceAll(fragment: Fragment) {
        val manager = screenManager() ?: return
        popAll(manager)
        manager.beginTransaction().replace(containerId(), fragment).commitAllowingStateLoss()
    }

    private fun toRoot() {
        val manager = screenManager() ?: return
        bottomSheets().forEach { it.dismissAllowingStateLoss() }
        popAll(manager)
    }

    private fun popAll(manager: FragmentManager) {
        // Popping after state is saved would throw, so nothing is popped then.
        if (manager.isStateSaved) return
        manager.executePendingTransactions()
        if (manager.backStackEntryCount > 0) {
            // Example: entries [W, S, P] are popped up to and including the first, leaving a count
            // of 0 and the screen that was shown before W.
            manager.popBackStackImmediate(manager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun back(force: Boolean) {
        // An open sheet takes back first, and screens stay untouched.
        topBottomSheet()?.let { sheet ->
            if (!sheet.pop()) sheet.dismissAllowingStateLoss()
            return
        }
        val manager = screenManager() ?: return
        val screen = currentScreen(manager)
        // A screen that handles back itself ends the request, unless force is set.
        if (!force && (screen as? BCUiBaseFragment)?.onBackPressed() == true) return
        val count = manager.backStackEntryCount
        if (count == 0 || manager.isStateSaved) return
        // An entry named NO_BACK holds the screen for plain back; force pops it anyway.
        if (!force && manager.getBackStackEntryAt(count - 1).name == NO_BACK) return
        manager.popBackStack()
    }

    // ----- bottom sheets -----

    private fun sheetManager(): FragmentManager? =
        (rootFragment() ?: host).let { if (it.isAdded) it.childFragmentManager else null }

    private fun bottomSheets(): List<BCUiBottomSheetFragment> =
        sheetManager()?.fragments?.filterIsInstance<BCUiBottomSheetFragment>()?.filter { !it.isClosed }.orEmpty()

    private fun topBottomSheet(): BCUiBottomSheetFragment? = bottomSheets().lastOrNull()

    /** A new sheet, on top of any open one, showing [content] as its first page. */
    private fun openBottomSheet(tag: String?, maximumHeightPercent: Int?, title: String?, content: Fragment) {
        val sheet = BCUiBottomSheetFragment.createInstance(tag, maximumHeightPercent ?: DEFAULT_SHEET_HEIGHT_PERCENT)
        // Pushed before the sheet has a view; onViewCreated then shows the page.
        sheet.push(title, content)
        // Committing now puts the sheet in the fragment list at once, so the next request finds it
        // as the top sheet. With no sheet manager, the sheet is never shown.
        sheetManager()?.beginTransaction()?.add(sheet, BOTTOM_SHEET_TAG)?.commitNowAllowingStateLoss()
    }

    // ----- Disposable -----

    override fun dispose() = disposables.dispose()

    override fun isDisposed(): Boolean = disposables.isDisposed

    private companion object {
        /** Back-stack name of a screen that plain back must not leave (a PIN screen that cannot go back). */
        const val NO_BACK = "bcui_no_back"
        /**
         * Shared by every sheet; sheets are found by type, not by this tag.
         */
        const val BOTTOM_SHEET_TAG = "bcui_bottom_sheet"
        /**
         * Percent of the display height used as the sheet's maximum height.
         */
        const val DEFAULT_SHEET_HEIGHT_PERCENT = 95
    }
}
