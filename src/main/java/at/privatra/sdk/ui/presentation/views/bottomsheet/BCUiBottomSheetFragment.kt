/*
 * A bottom-sheet dialog that holds a stack of pages, each a title and a content fragment, and
 * shows only the top one. Callers push pages, pop them, rename the top page or hide the navigation
 * bar. showTop puts the top page's title and content fragment into the sheet's view. Pages pushed
 * before the view exists are shown by onViewCreated. Closing sets isClosed and posts the close
 * event once. NavigationServiceImpl reads isClosed to skip sheets whose removal is still pending.
 */
package at.privatra.sdk.ui.presentation.views.bottomsheet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.booleanVisibilityInvisible
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.core.component.inject

/**
 * A bottom sheet with a stack of pages (a title and a content fragment each): its back button goes one page back,
 * its close button closes the sheet. Closing posts [BottomSheetViewEventOnClose] with the sheet's tag.
 */
class BCUiBottomSheetFragment : BottomSheetDialogFragment(), KoinComponent {

    /**
     * title is mutable so that setTopTitle can rename a page that is already on the stack.
     */
    private class Page(var title: String?, val content: Fragment)

    private val notificationRepository: NotificationRepository by inject()
    /**
     * The pages live only in this instance and are not saved to a bundle, so a sheet that the
     * system re-creates starts with none.
     */
    private val pages = mutableListOf<Page>()
    /** True once the sheet is closing; its removal from the fragment manager may still be pending. */
    var isClosed = false
        private set

    /**
     * Null when the sheet has no arguments; createInstance always sets them.
     */
    val sheetTag: String? get() = arguments?.getString(EXTRA_TAG)

    /** The content fragment of the page shown. */
    val currentContent: Fragment? get() = pages.lastOrNull()?.content

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back on the first page finds nothing to pop, so it closes the sheet instead.
        view.findViewById<View>(R.id.bottomSheetBack).setOnClickListener { if (!pop()) dismissAllowingStateLoss() }
        view.findViewById<View>(R.id.bottomSheetClose).setOnClickListener { dismissAllowingStateLoss() }
        // An empty stack means a re-created sheet with nothing to show, so it closes at once.
        if (pages.isEmpty()) dismissAllowingStateLoss() else showTop()
    }

    override fun onStart() {
        super.onStart()
        // Example: a 2000 px tall display and 95 gives 2000 * 95 / 100 = 1900 px; the
        // multiplication comes first, so the integer division loses nothing.
        val percent = arguments?.getInt(EXTRA_HEIGHT_PERCENT) ?: return
        (dialog as? BottomSheetDialog)?.behavior?.maxHeight = resources.displayMetrics.heightPixels * percent / 100
    }

    fun push(title: String?, content: Fragment) {
        pages.add(Page(title, content))
        // Before onViewCreated, showTop returns at once and the page is shown later from
        // onViewCreated.
        showTop()
    }

    /** One page back; false when there is no page below. */
    fun pop(): Boolean {
        // The last page is never removed, so a sheet never shows an empty stack; a single page
        // returns false and the caller decides whether to close.
        if (pages.size <= 1) return false
        pages.removeAt(pages.lastIndex)
        showTop()
        return true
    }

    /** Renames the page shown. */
    fun setTopTitle(title: String?) {
        // Stored in the page as well, so a later pop back to this page shows the new title.
        pages.lastOrNull()?.title = title
        view?.findViewById<TextView>(R.id.bottomSheetTitle)?.text = title
    }

    /** Shows or hides the sheet's title bar with its back and close buttons (a VAS page may hide them). */
    fun setNavigationVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.bottomSheetNavigation)?.setBooleanVisibility(visible)
    }

    private fun showTop() {
        val view = view ?: return
        val page = pages.lastOrNull() ?: return
        view.findViewById<TextView>(R.id.bottomSheetTitle).text = page.title
        // Example: one page hides the back button; two pages show it.
        view.findViewById<View>(R.id.bottomSheetBack).booleanVisibilityInvisible(pages.size > 1)
        // Once state is saved a transaction would fail, so only the title changes and the content
        // fragment stays until the next call.
        if (!childFragmentManager.isStateSaved) {
            childFragmentManager.beginTransaction().replace(R.id.bottomSheetContent, page.content).commitNow()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // onDismiss can be reached more than once, and the flag keeps the close event to a single
        // post.
        if (!isClosed) {
            isClosed = true
            notificationRepository.post(BottomSheetViewEventOnClose(sheetTag))
        }
    }

    companion object {
        private const val EXTRA_TAG = "EXTRA_TAG"
        private const val EXTRA_HEIGHT_PERCENT = "EXTRA_HEIGHT_PERCENT"

        fun createInstance(tag: String?, maximumHeightPercent: Int): BCUiBottomSheetFragment =
            BCUiBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_TAG, tag)
                    putInt(EXTRA_HEIGHT_PERCENT, maximumHeightPercent)
                }
            }
    }
}
