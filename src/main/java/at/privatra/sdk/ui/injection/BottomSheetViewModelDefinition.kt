/*
 * Creates the bottom sheet view model from the scope's application and notification repository.
 * The object matches Koin's definition signature, so it can be passed directly as a factory.
 */
package at.privatra.sdk.ui.injection

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BottomSheetViewModelDefinition : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel {
        return BottomSheetViewModel(
            application = scope.get(),
            notificationRepository = scope.get()
        )
    }
}
