/*
 * Holds the dialog model that BCUiDialogFragment stores in onCreate and reads in onCreateView.
 */
package at.privatra.sdk.ui.features.dialog

import android.app.Application
import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel

/**
 * Keeps the dialog's model across view re-creation and runs a button's action.
 */
internal class BCUiDialogViewModel(private val app: Application) : ViewModel() {
    var model: BCUiDialogModel? = null

    fun onButtonClicked(button: BCUiDialogModel.ActionModel) {
        // A button without an action does nothing when clicked.
        button.action?.invoke()
    }
}
