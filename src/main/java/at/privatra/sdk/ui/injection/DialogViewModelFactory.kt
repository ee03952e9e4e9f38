package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel

class DialogViewModelFactory : (ge.a_2, de.a_2) -> ViewModel {

    override fun invoke(scope: ge.a_2, parameters: de.a_2): ViewModel {
        // Needs only the Application; the cast throws if the scope returns anything else.
        return BCUiDialogViewModel(
            app = scope.f(Application::class, null, null) as Application,
        )
    }
}
