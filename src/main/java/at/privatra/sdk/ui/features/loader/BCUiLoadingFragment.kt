/*
 * Builds an indeterminate ProgressBar in code and centres it in a FrameLayout. createInstance
 * stores the style's enum name in the arguments, and onCreateView parses it back, so the style
 * survives re-creation.
 */
package at.privatra.sdk.ui.features.loader

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle

/**
 * A centred progress indicator: white for the LIGHT style (dark backgrounds), dark grey for DARK.
 */
class BCUiLoadingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If the argument is missing, the style is null and the indicator is dark grey, as for
        // DARK. valueOf throws on a name that is not one of the enum's constants.
        val style = arguments?.getString(EXTRA_STYLE)?.let { BCUiLoadingIndicatorStyle.valueOf(it) }
        val progress = ProgressBar(inflater.context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(
                if (style == BCUiLoadingIndicatorStyle.LIGHT) Color.WHITE else Color.DKGRAY
            )
        }
        return FrameLayout(inflater.context).apply {
            addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    companion object {
        private const val EXTRA_STYLE = "EXTRA_STYLE"

        fun createInstance(style: BCUiLoadingIndicatorStyle): Fragment = BCUiLoadingFragment().apply {
            // The style is stored by its name so that onCreateView can rebuild it with valueOf;
            // the bundle is sized for this single entry.
            arguments = Bundle(1).apply { putString(EXTRA_STYLE, style.name) }
        }
    }
}
