/*
 * Registers each feature screen's ViewModel class in a Koin module, so Koin's ViewModel lookup can
 * build them with their dependencies. Because the object is a (Module) -> Unit, it can be passed
 * wherever a module configuration function is expected.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraViewModel
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewModel
import at.privatra.sdk.ui.features.card.BCUiCardViewModel
import at.privatra.sdk.ui.features.card.cardcell.CardCellViewModel
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerViewModel
import at.privatra.sdk.ui.features.dialog.BCUiDialogViewModel
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewModel
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import at.privatra.sdk.ui.features.scan.BCUiScanViewModel
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewModel
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageViewModel
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewViewModel
import at.privatra.sdk.ui.features.webview.BCUiWebViewViewModel
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeViewModel
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.module.Module

/**
 * Module definition for UI related View Model dependencies.
 */
object ViewModelModuleDefinition : (Module) -> Unit {
    /**
     * Applying this object to a module adds all ViewModel definitions to that module in a single
     * call.
     */
    override fun invoke(module: Module) {
        module.registerViewModels()
    }

    /**
     * Each viewModelOf call takes a constructor reference. Koin resolves every constructor
     * parameter from the Koin graph only when that ViewModel is first requested. A dependency with
     * no definition therefore fails at that request, not during registration.
     */
    private fun Module.registerViewModels() {
        viewModelOf(::BCUiPrivatraViewModel)
        viewModelOf(::BCUiWebViewViewModel)
        viewModelOf(::BCUiVasWebViewViewModel)

        // A new screen's ViewModel must be added to this list for Koin lookup to find it. The
        // position in the list has no effect on resolution.
        viewModelOf(::BCUiDialogViewModel)
        viewModelOf(::BCUiScanViewModel)
        viewModelOf(::BCUiSettingsViewModel)
        viewModelOf(::BCUiTutorialViewModel)
        viewModelOf(::TutorialPageViewModel)
        viewModelOf(::BCUiPinViewModel)
        viewModelOf(::ChooseProductViewModel)
        viewModelOf(::GenericChooserViewModel)
        viewModelOf(::BottomSheetViewModel)
        viewModelOf(::CardCellViewModel)
        viewModelOf(::CardContainerViewModel)
        viewModelOf(::BCUiCardViewModel)
        viewModelOf(::BCUiPaymentViewModel)
        viewModelOf(::BCUiBluebuyViewModel)
        viewModelOf(::BCUiWelcomeViewModel)
        viewModelOf(::BCUiLegalViewModel)
    }
}
