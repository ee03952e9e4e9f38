/*
 * Holds the items LinearLayout of bcui_fragment_settings, looked up by id when the binding is
 * created. inflate builds the tree without attaching it, adds it to parent when asked, and hands
 * it to bind, which wraps any View.
 */
package at.privatra.sdk.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import at.privatra.sdk.ui.R

/**
 * View binding of res/layout/bcui_fragment_settings.xml, written by hand.
 */
class BcuiFragmentSettingsBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * The lookup happens once, at construction, so the field reflects the tree at bind time.
     */
    val items: LinearLayout = rootView.findViewById(R.id.items)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * parent supplies layout params to the inflater. The later addView is the only place the
         * view is attached.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BcuiFragmentSettingsBinding =
            bind(inflater.inflate(R.layout.bcui_fragment_settings, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(view: View) = BcuiFragmentSettingsBinding(view)
    }
}
