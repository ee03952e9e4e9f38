/*
 * Holds the title, items container and close button of the bcui_fragment_bluebuy_step layout. Each
 * is looked up by id under the root once, when the binding is constructed. The companion's inflate
 * builds the tree and passes it to bind, and bind wraps any View with no check on the root's type.
 */
package at.privatra.sdk.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import at.privatra.sdk.ui.R
import com.google.android.material.button.MaterialButton

/**
 * View binding of res/layout/bcui_fragment_bluebuy_step.xml, written by hand.
 */
class BcuiFragmentBluebuyStepBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * These lookups run in property initialisers, so they reflect the tree at bind time and are
     * never refreshed.
     */
    val title: TextView = rootView.findViewById(R.id.title)
    val items: LinearLayout = rootView.findViewById(R.id.items)
    val closeButton: MaterialButton = rootView.findViewById(R.id.closeButton)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The inflater gets parent only for layout params. The view is added afterwards when
         * attachToParent is true, and a null parent skips the add.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BcuiFragmentBluebuyStepBinding =
            bind(inflater.inflate(R.layout.bcui_fragment_bluebuy_step, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(view: View) = BcuiFragmentBluebuyStepBinding(view)
    }
}
