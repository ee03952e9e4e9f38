/*
 * Renders a BCUiDialogModel as a centred vertical column built in code, and sends button taps to
 * the view model. The model travels through pendingModel: createInstance sets it, onCreate copies
 * it into the view model, and onCreateView reads it from there. After re-creation pendingModel is
 * null again, but the view model's retained copy still draws the dialog.
 */
package at.privatra.sdk.ui.features.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.injection.KoinComponent
import com.google.android.material.button.MaterialButton
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A dialog's content (icon, title, message, one button per action) shown inline, e.g. in a bottom
 * sheet or in place of the VAS page when there is no connection.
 */
class BCUiDialogFragment : Fragment(), KoinComponent {

    private val viewModel: BCUiDialogViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // With no model, because neither createInstance nor a retained view model supplied one, an
        // empty placeholder view is returned instead of a dialog.
        val model = viewModel.model ?: return View(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            val padding = resources.getDimensionPixelSize(at.privatra.sdk.ui.R.dimen.bcui_margin)
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply {
                setImageResource(model.icon)
                // The tint is a colour resource id, resolved here to a colour; without a tint the
                // icon keeps its own colours.
                model.iconTintColor?.let { setColorFilter(ContextCompat.getColor(context, it)) }
            })
            model.title?.let { addView(TextView(context).apply { text = it; textSize = 18f; gravity = Gravity.CENTER }) }
            model.message?.let { addView(TextView(context).apply { text = it; gravity = Gravity.CENTER }) }
            model.buttons.forEach { button ->
                addView(MaterialButton(context).apply {
                    text = button.title
                    // The click goes through the view model, which runs the button's action; a
                    // null action makes the button do nothing.
                    setOnClickListener { viewModel.onButtonClicked(button) }
                })
            }
        }
    }

    companion object {
        fun createInstance(model: BCUiDialogModel): Fragment = BCUiDialogFragment().apply { pendingModel = model }
    }

    /**
     * The model cannot go into the arguments (its actions are lambdas): it is handed to the view
     * model when the fragment is created.
     */
    private var pendingModel: BCUiDialogModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an instance made by createInstance has pendingModel; a re-created instance leaves
        // the view model's earlier model in place.
        pendingModel?.let { viewModel.model = it }
    }
}
