/*
 * Three plain views built in code for a card page. Each one is filled by setViewModel from the
 * matching model of CardCellViewModel, and a null model blanks its texts.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton

/**
 * Shows the card's current barcode as its code text.
 */
class BarcodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val code = TextView(context).apply { gravity = Gravity.CENTER; textSize = 20f }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(code)
    }

    fun setViewModel(viewModel: BarcodeViewModel?) {
        code.text = viewModel?.code
    }
}

/**
 * Card name and a hint (with a reload button) when no barcode can be shown.
 */
class CardInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val title = TextView(context).apply { gravity = Gravity.CENTER; textSize = 18f }
    val message = TextView(context).apply { gravity = Gravity.CENTER }
    val reloadButton = MaterialButton(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(title)
        addView(message)
        addView(reloadButton)
    }

    fun setViewModel(viewModel: CardInfoViewModel?) {
        title.text = viewModel?.title
        message.text = viewModel?.message
        // The label comes from the SDK's string resources and is set again on every bind.
        reloadButton.text = context.getString(at.privatra.sdk.ui.R.string.bcui_paymentoverlay_errorReloadButton)
        // The button shows only when the model carries a reload action, such as for a card with an
        // expired barcode.
        reloadButton.visibility = if (viewModel?.onReload != null) VISIBLE else GONE
        // The listener reads the model of this bind, so every later bind replaces the action.
        reloadButton.setOnClickListener { viewModel?.onReload?.invoke() }
    }
}

/**
 * The card's overlay (e.g. a warning) above the card.
 */
class CardOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val text = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        // Orientation stays at LinearLayout's default, horizontal, with the single text child
        // centred.
        gravity = Gravity.CENTER
        addView(text)
    }

    fun setViewModel(viewModel: CardOverlayViewModel?) {
        text.text = viewModel?.text
    }
}
