/*
 * Keeps the preview FrameLayout and the bluetooth and close buttons of bcui_fragment_scan, each
 * found by id under the root once, at construction. inflate builds the tree, adds it to parent on
 * request, and calls bind. bind accepts any View as the root.
 */
package at.privatra.sdk.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import at.privatra.sdk.ui.R
import com.google.android.material.button.MaterialButton

/**
 * View binding of res/layout/bcui_fragment_scan.xml, written by hand.
 */
class BcuiFragmentScanBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * These lookups happen in property initialisers, so they run when bind creates the object.
     */
    val preview: FrameLayout = rootView.findViewById(R.id.preview)
    val bluetoothButton: MaterialButton = rootView.findViewById(R.id.bluetoothButton)
    val closeButton: MaterialButton = rootView.findViewById(R.id.closeButton)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * A null parent skips the add even when attachToParent is true, and the detached tree is
         * still bound.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BcuiFragmentScanBinding =
            bind(inflater.inflate(R.layout.bcui_fragment_scan, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(view: View) = BcuiFragmentScanBinding(view)
    }
}
