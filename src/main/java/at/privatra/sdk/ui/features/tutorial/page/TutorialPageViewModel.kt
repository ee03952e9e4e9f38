/*
 * Holds one page's title and text, copied from a BCTutorialPage by initialize; nothing outside
 * this class can change them.
 */
package at.privatra.sdk.ui.features.tutorial.page

import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCTutorialPage

/**
 * One tutorial page: its title and text.
 */
internal class TutorialPageViewModel : ViewModel() {
    var title: String? = null
        private set
    var text: String? = null
        private set

    fun initialize(page: BCTutorialPage) {
        title = page.title
        text = page.text
    }
}
