/*
 * Holds the tutorial's pages and the index of the page shown. currentPage is a BehaviorRelay, so
 * it replays the current page to every new subscriber and a recreated view shows the same page.
 * Navigation only moves forward, and every way out becomes a notification event.
 */
package at.privatra.sdk.ui.features.tutorial

import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import com.jakewharton.rxrelay3.BehaviorRelay

/**
 * Pages through the tutorial shown after the PIN was created; the last page's button (or skip)
 * ends it with BCUiTutorialEventOnSkip.
 */
internal class BCUiTutorialViewModel(
    private val notificationRepository: NotificationRepository,
    private val cardRepository: CardRepository,
) : ViewModel() {

    private var pages: List<TutorialPageViewModel> = emptyList()
    val currentPage = BehaviorRelay.create<TutorialPageViewModel>()
    private var index = 0

    fun initialize(tutorial: BCTutorial?) {
        // Only the first non-null tutorial is used; later calls leave pages and index as they are.
        if (pages.isNotEmpty() || tutorial == null) return
        pages = tutorial.pages.orEmpty().map { TutorialPageViewModel().apply { initialize(it) } }
        pages.firstOrNull()?.let { currentPage.accept(it) }
    }

    /**
     * With three pages, index 2 is the last. With no pages, size - 1 is -1, so index 0 already
     * counts as last and onNext only posts the skip event.
     */
    val isLastPage get() = index >= pages.size - 1

    fun onNext() {
        if (isLastPage) onSkip() else currentPage.accept(pages[++index])
    }

    fun onSkip() = notificationRepository.post(BCUiTutorialEventOnSkip)

    fun onLink(title: String?, url: String, external: Boolean) = notificationRepository.post(
        if (external) BCUiTutorialEventOnExternalBrowser(url) else BCUiTutorialEventOnInternalBrowser(title, url)
    )
}
