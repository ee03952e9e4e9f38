/*
 * Binds a CardHeaderViewModel to the card-header layout: it sets the card name and maps each
 * IconState to a button's visibility and enabled state. Every assignment to viewModel rebinds all
 * three buttons, and a null model hides them all.
 */
package at.privatra.sdk.ui.presentation.views.cardheader

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.CardHeaderModel.IconState

/**
 * Shows a [CardHeaderViewModel]: the card's name and its buttons (ENABLED: shown and tappable, DISABLED: shown
 * greyed out, HIDDEN: gone).
 */
class CardHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val cardName: TextView
    private val scanButton: View
    private val warningButton: View
    private val settingsButton: View

    init {
        LayoutInflater.from(context).inflate(R.layout.bcui_view_card_header, this, true)
        cardName = findViewById(R.id.cardName)
        scanButton = findViewById(R.id.scanButton)
        warningButton = findViewById(R.id.warningButton)
        settingsButton = findViewById(R.id.settingsButton)
    }

    var viewModel: CardHeaderViewModel? = null
        set(value) {
            field = value
            cardName.text = value?.cardName
            // Each lambda captures the model just assigned, so clicks after a rebind reach the new
            // model.
            bind(scanButton, value?.showScanButton) { value?.onScanClicked() }
            bind(warningButton, value?.showWarningButton) { value?.onWarningClicked() }
            bind(settingsButton, value?.showSettingsButton) { value?.onSettingsClicked() }
        }

    private fun bind(button: View, state: IconState?, onClick: () -> Unit) {
        // Example: null or HIDDEN gives GONE; DISABLED stays VISIBLE but is not enabled.
        button.visibility = if (state == null || state == IconState.HIDDEN) View.GONE else View.VISIBLE
        button.isEnabled = state == IconState.ENABLED
        // The listener is set even when the button is disabled; a disabled view delivers no click.
        button.setOnClickListener { onClick() }
    }
}
