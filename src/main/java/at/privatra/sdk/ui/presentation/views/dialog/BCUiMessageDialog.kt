/*
 * Builds a dialog's view from a BCUiDialogModel held in memory: an icon with an optional tint, an
 * optional title and message, and one MaterialButton per action, added in list order. The model is
 * set only by createInstance. A system re-creation therefore leaves it null, and onViewCreated
 * closes the dialog.
 */
package at.privatra.sdk.ui.presentation.views.dialog

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import com.google.android.material.button.MaterialButton

/**
 * A dialog built from a [BCUiDialogModel]: icon and tint, title, message and one button per action. A tap on a
 * button closes the dialog, then runs the button's action.
 */
class BCUiMessageDialog : DialogFragment() {

    /** Held by the instance only: the actions are lambdas, which a bundle cannot hold. */
    var model: BCUiDialogModel? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_dialog_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-created by the system without its model (e.g. after process death): nothing to show.
        val model = model ?: return dismissAllowingStateLoss()
        view.findViewById<ImageView>(R.id.dialogIcon).apply {
            setImageResource(model.icon)
            // iconTintColor is a color resource id, resolved against the current theme; without it
            // the icon keeps its own colors.
            model.iconTintColor?.let { setColorFilter(ContextCompat.getColor(context, it)) }
        }
        view.findViewById<TextView>(R.id.dialogTitle).apply {
            text = model.title
            // Null or empty text removes the view, so no blank row stays in the layout.
            setBooleanVisibility(!model.title.isNullOrEmpty())
        }
        view.findViewById<TextView>(R.id.dialogMessage).apply {
            text = model.message
            setBooleanVisibility(!model.message.isNullOrEmpty())
        }
        val buttons = view.findViewById<LinearLayout>(R.id.dialogButtons)
        // Buttons go into the layout in the order of model.buttons.
        model.buttons.forEach { actionModel -> buttons.addView(createButton(actionModel)) }
    }

    private fun createButton(actionModel: ActionModel) = MaterialButton(requireContext()).apply {
        text = actionModel.title
        // ERROR picks red; every other type picks blue.
        val color = ContextCompat.getColor(context, if (actionModel.type == ActionModel.Type.ERROR) R.color.privatra_red else R.color.privatra_blue)
        // Example: SECONDARY gets a white button with blue text; PRIMARY-style types get a blue
        // fill with white text; ERROR gets a red fill with white text.
        if (actionModel.type == ActionModel.Type.SECONDARY) {
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.privatra_white))
            setTextColor(color)
        } else {
            backgroundTintList = ColorStateList.valueOf(color)
            setTextColor(ContextCompat.getColor(context, R.color.privatra_white))
        }
        setOnClickListener {
            // The dialog is dismissed before the action runs, and a null action makes the tap only
            // close the dialog.
            dismissAllowingStateLoss()
            actionModel.action?.invoke()
        }
    }

    companion object {
        fun createInstance(model: BCUiDialogModel): BCUiMessageDialog = BCUiMessageDialog().apply { this.model = model }
    }
}
