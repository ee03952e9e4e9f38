/*
 * Holds the pinView of the bcui_fragment_pin layout, found by id under the root when the binding
 * is built. The companion's inflate creates the tree, optionally adds it to a parent, and passes
 * it to bind, which wraps any View.
 */
package at.privatra.sdk.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.pin.PinView

/**
 * View binding of res/layout/bcui_fragment_pin.xml, written by hand.
 */
class BcuiFragmentPinBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The lookup runs once, at construction.
     */
    val pinView: PinView = rootView.findViewById(R.id.pinView)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * The inflater uses parent only for layout params. The view is added afterwards only when
         * attachToParent is true and parent is not null.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BcuiFragmentPinBinding =
            bind(inflater.inflate(R.layout.bcui_fragment_pin, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(view: View) = BcuiFragmentPinBinding(view)
    }
}
