package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel

class TutorialPageViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Takes nothing from the scope; each call returns a fresh instance.
        return TutorialPageViewModel()
    }
}
