/*
 * Holds the title, text, main button and skip button of bcui_fragment_tutorial, each found by id
 * under the root once, at construction. inflate builds the tree, attaches it when asked, and calls
 * bind. bind wraps any View as the root without checking its type.
 */
package at.privatra.sdk.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import at.privatra.sdk.ui.R
import com.google.android.material.button.MaterialButton

/**
 * View binding of res/layout/bcui_fragment_tutorial.xml, written by hand.
 */
class BcuiFragmentTutorialBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * title and text are both TextViews, and button and skipButton are both MaterialButtons, so
     * only the ids here tie each view to its property.
     */
    val title: TextView = rootView.findViewById(R.id.title)
    val text: TextView = rootView.findViewById(R.id.text)
    val button: MaterialButton = rootView.findViewById(R.id.button)
    val skipButton: MaterialButton = rootView.findViewById(R.id.skipButton)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * A null parent skips the add even when attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BcuiFragmentTutorialBinding =
            bind(inflater.inflate(R.layout.bcui_fragment_tutorial, parent, false).also { if (attachToParent) parent?.addView(it) })

        /**
         * Each call builds a new binding, so the lookups run again on the given view.
         */
        @JvmStatic
        fun bind(view: View) = BcuiFragmentTutorialBinding(view)
    }
}
