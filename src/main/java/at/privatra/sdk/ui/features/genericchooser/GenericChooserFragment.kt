/*
 * Public entry point to the chooser: createInstance hands the title and list to
 * GenericChooserFragmentImpl, and update replaces the shown entries.
 */
package at.privatra.sdk.ui.features.genericchooser

import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * A titled list to pick one entry from; the choice is posted as GenericChooserViewEventOnSelected.
 */
abstract class GenericChooserFragment : BCUiBaseFragment() {
    abstract fun update(list: List<GenericChooserModel>?)

    companion object {
        // Callers get only the abstract type, and the concrete class stays behind this factory.
        fun createInstance(title: String, list: List<GenericChooserModel>?): GenericChooserFragment =
            GenericChooserFragmentImpl.createInstance(title, list)
    }
}
