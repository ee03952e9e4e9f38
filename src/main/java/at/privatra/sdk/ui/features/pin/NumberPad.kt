/*
 * Draws a PIN keypad with twelve round buttons and a row of dot bubbles, all driven by a
 * NumberPadViewModel. Assigning the view model binds each CircleButtonModel to its button and then
 * subscribes to the dot count, pin and shake streams. The dot count rebuilds the bubbles, each pin
 * emission repaints them as filled or empty, and shake animates the bubble row. All subscriptions
 * share one CompositeDisposable, which is cleared on rebind and on detach. The settings config
 * picks transparent styling for the buttons and the empty dots.
 */
package at.privatra.sdk.ui.features.pin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiViewNumberPadBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.invertedBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTintRes
import at.privatra.sdk.ui.utils.rx.subscribeMain

import com.google.android.material.button.MaterialButton

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.core.component.inject

class NumberPad @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    private val binding: BcuiViewNumberPadBinding
    /**
     * Holds every relay subscription of the current binding and is only ever cleared as a whole.
     */
    private val disposables = CompositeDisposable()

    private val settingsRepository: SettingsRepository by inject()

    /**
     * Assigning a model binds every button and stream at once, in place of the earlier model's;
     * assigning null leaves existing bindings in place.
     */
    var viewModel: NumberPadViewModel? = null
        set(value) {
            field = value
            bindViewModel()
        }

    init {
        val inflater = LayoutInflater.from(context)
        binding = BcuiViewNumberPadBinding.inflate(inflater, this, true)
    }

    /**
     * Returns the empty-dot drawable. The config is read on every call, so each bubble creation or
     * repaint uses the current setting.
     */
    private fun getShapeRoundForBubbleView() =
            if (settingsRepository.config.enableTransparentBackground)
                R.drawable.bcui_shape_round_transparent
            else
                R.drawable.bcui_shape_round

    /**
     * Text and icon are set only when present, so a null leaves whatever the layout or an earlier
     * model put there.
     */
    private fun bindButton(button: MaterialButton, model: CircleButtonModel) {
        model.title?.let { button.setText(it) }
        model.iconRes?.let { button.setIconResource(it) }
        button.setOnClickListener { onButtonClick(model, it) }
        disposables.add(
                model.isHidden.subscribeMain { invertedBooleanVisibility(button, it ?: false) }
        )
        // A tint is set here only for the transparent case. Otherwise the layout's own tint stays.
        if (settingsRepository.config.enableTransparentBackground) {
            button.setBackgroundTintRes(R.color.bcui_color_selector_button_inverse_transparent)
        }
    }

    private fun bindViewModel() {
        val viewModel = viewModel ?: return
        // Dropping the previous subscriptions first stops old relays from toggling buttons or
        // repainting dots.
        disposables.clear()
        bindButton(binding.button0, viewModel.button0)
        bindButton(binding.button1, viewModel.button1)
        bindButton(binding.button2, viewModel.button2)
        bindButton(binding.button3, viewModel.button3)
        bindButton(binding.button4, viewModel.button4)
        bindButton(binding.button5, viewModel.button5)
        bindButton(binding.button6, viewModel.button6)
        bindButton(binding.button7, viewModel.button7)
        bindButton(binding.button8, viewModel.button8)
        bindButton(binding.button9, viewModel.button9)
        bindButton(binding.buttonClear, viewModel.buttonClear)
        bindButton(binding.buttonBiometrics, viewModel.buttonBiometrics)

        disposables.add(
                viewModel.numberOfDots.subscribeMain {
                    // Each dot-count value rebuilds the row from scratch with empty bubbles, which
                    // stay empty until pin emits again.
                    binding.bubblesView.removeAllViews()
                    repeat(it) { binding.bubblesView.addView(createBubble()) }
                }
        )
        disposables.add(
                viewModel.pin.subscribeMain {
                    // The filled count comes from the view model and is not derived from the
                    // emitted pin. With 6 bubbles and 2 filled, indices 0 and 1 get the filled
                    // shape and 2 to 5 the empty one.
                    val filled = viewModel.numberOfFilledDots
                    for (i in 0 until binding.bubblesView.childCount) {
                        (binding.bubblesView.getChildAt(i) as? ImageView)?.setImageDrawable(
                                ContextCompat.getDrawable(
                                        context,
                                        if (i < filled)
                                            R.drawable.bcui_shape_round_filled
                                        else
                                            getShapeRoundForBubbleView()
                                ))
                    }
                }
        )
        disposables.add(
                viewModel.shake.subscribeMain {
                    binding.bubblesView.startAnimation(
                            AnimationUtils.loadAnimation(context, R.anim.bcui_anim_shake)
                    )
                }
        )
    }

    private fun createBubble(): ImageView {
        return ImageView(context).also {
            // A 16dp bubble with 8dp on each side takes 32dp of row width, so four bubbles need
            // 128dp.
            val size = it.context.dpToPx(16)
            val margin = it.context.dpToPx(8)
            val params = LinearLayout.LayoutParams(size, size)
            params.setMargins(margin, 0, margin, 0)
            it.layoutParams = params
            it.setImageDrawable(ContextCompat.getDrawable(it.context, getShapeRoundForBubbleView()))
        }
    }

    override fun onDetachedFromWindow() {
        // The view model is disposed with the PinViewModel that holds it, not here.
        disposables.clear()

        super.onDetachedFromWindow()
    }

    /**
     * A click on a model without an action does nothing.
     */
    private fun onButtonClick(button: CircleButtonModel, view: View) {
        button.action?.invoke()
    }
}
