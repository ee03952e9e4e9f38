package at.privatra.sdk.ui.injection

import android.app.Application

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel

class DialogViewModelFactory : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        // Needs only the Application; the lookup throws if the scope returns anything else.
        return BCUiDialogViewModel(
            app = scope.get(Application::class, null, null),
        )
    }
}
