/*
 * Holds the title, message and button of bcui_fragment_welcome, each looked up by id once, when
 * the binding is constructed. The companion's inflate builds the tree unattached, adds it to
 * parent when asked, and passes it to bind, which wraps any View.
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
 * View binding of res/layout/bcui_fragment_welcome.xml, written by hand.
 */
class BcuiFragmentWelcomeBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * These run as property initialisers during construction.
     */
    val title: TextView = rootView.findViewById(R.id.title)
    val message: TextView = rootView.findViewById(R.id.message)
    val button: MaterialButton = rootView.findViewById(R.id.button)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * parent only lends layout params to the inflater. The view is added afterwards, and only
         * when attachToParent is true and parent is not null.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BcuiFragmentWelcomeBinding =
            bind(inflater.inflate(R.layout.bcui_fragment_welcome, parent, false).also { if (attachToParent) parent?.addView(it) })

        @JvmStatic
        fun bind(view: View) = BcuiFragmentWelcomeBinding(view)
    }
}
