/*
 * Builds a PIN entry screen from an inflated binding and drives it from a PinViewModel. The
 * model's relays feed the title, button texts and visibilities into the views, and click listeners
 * push Unit into the model's action relays. Construction checks the number pad height once and
 * tightens margins when the pad is too short. Assigning viewModel binds through bindViewModel, and
 * onDetachedFromWindow clears those subscriptions without touching the model.
 */
package at.privatra.sdk.ui.features.pin

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPinBinding
import at.privatra.sdk.ui.presentation.binding.booleanVisibilityInvisible
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.setVerticalMargins
import at.privatra.sdk.ui.presentation.extensions.setVerticalMarginsPx
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

public class PinView : ConstraintLayout {

    public constructor(context: Context) : this(context, null)

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // attachToRoot is true, so the layout's views become children of this ConstraintLayout.
        // binding must be set here, before the height check below reads binding.numberPad.
        binding = BcuiViewPinBinding.inflate(LayoutInflater.from(context), this, true)

        // The pad's height in pixels is compared with MIN_NUMBER_PAD_HEIGHT after dpToPx converts
        // it.
        val isBelowMinHeight = { numberPadHeight: Int -> numberPadHeight < context.dpToPx(MIN_NUMBER_PAD_HEIGHT) }

        when {
            // numberPad.height is final only when a layout has finished and none is pending, so
            // the check can run at once. Otherwise it waits for the next layout pass.
            ViewCompat.isLaidOut(this) && !isLayoutRequested -> {
                if (isBelowMinHeight.invoke(binding.numberPad.height)) {
                    binding.title.setVerticalMarginsPx(0)
                    binding.numberPad.setVerticalMargins(R.dimen.bcui_margin_small)

                    // The inner container is looked up by id and may be absent, so the safe call
                    // skips it without failing.
                    binding.numberPad.findViewById<ConstraintLayout>(R.id.numberPadView)?.setVerticalMargins(R.dimen.bcui_margin_small)
                    binding.buttonShowPinInfo.setVerticalMargins(R.dimen.bcui_margin_small)

                    binding.button.setVerticalMarginsPx(bottom = 0)
                    binding.buttonTextButton.setVerticalMarginsPx(bottom = 0)
                }
            }
            else -> {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself first, so the compaction runs after the
                        // first layout only and later layout changes never run the check again.
                        view.removeOnLayoutChangeListener(this)

                        if (isBelowMinHeight.invoke(binding.numberPad.height)) {
                            binding.title.setVerticalMarginsPx(0)
                            binding.numberPad.setVerticalMargins(R.dimen.bcui_margin_small)

                            binding.numberPad.findViewById<ConstraintLayout>(R.id.numberPadView)?.setVerticalMargins(R.dimen.bcui_margin_small)
                            binding.buttonShowPinInfo.setVerticalMargins(R.dimen.bcui_margin_small)

                            binding.button.setVerticalMarginsPx(bottom = 0)
                            binding.buttonTextButton.setVerticalMarginsPx(bottom = 0)
                        }
                    }
                })
            }
        }
    }

    private val binding: BcuiViewPinBinding
    private val disposables = CompositeDisposable()

    /**
     * Each assignment binds again, in place of the earlier model's subscriptions. Null binds
     * nothing and leaves the listeners and subscriptions already set.
     */
    public var viewModel: PinViewModel? = null
        set(viewModel) {
            field = viewModel
            bindViewModel()
        }

    private fun bindViewModel() {
        viewModel?.let { vm ->
            disposables.clear()
            binding.numberPad.viewModel = vm.numberPadViewModel
            // Both buttons emit into the same buttonAction relay, so the model cannot tell which
            // one was pressed.
            binding.button.setOnClickListener { vm.buttonAction.accept(Unit) }
            binding.buttonTextButton.setOnClickListener { vm.buttonAction.accept(Unit) }
            binding.buttonShowPinInfo.setOnClickListener { vm.buttonShowPinInfoAction.accept(Unit) }

            // These relays are BehaviorRelays, so each subscription gets the current value at
            // once. The views therefore show the model's state as soon as it binds.
            disposables.add(vm.buttonVisibility.subscribeMain { binding.button.booleanVisibilityInvisible(it) })
            disposables.add(vm.buttonTextButtonVisibility.subscribeMain { binding.buttonTextButton.booleanVisibilityInvisible(it) })
            disposables.add(vm.buttonShowPinInfoVisibility.subscribeMain { binding.buttonShowPinInfo.booleanVisibilityInvisible(it) })
            disposables.add(vm.buttonText.subscribeMain {
                binding.button.text = context.getString(it)
                binding.buttonTextButton.text = context.getString(it)
            })
            disposables.add(vm.title.subscribeMain {
                // title holds a string resource id. The resolved placeholder string is passed to
                // getCustomString as its second argument.
                binding.title.text = context.getCustomString(it, context.getCustomString(R.string.bcui_pinview_pin_placeholder))
            })
            disposables.add(vm.titleColor.subscribeMain { binding.title.setTextColor(ContextCompat.getColor(context, it)) })

            binding.settingsButton.setOnClickListener { vm.onSettingsButtonClicked.accept(Unit) }

            // This is applied only when true. Rebinding to a model whose isTransparent is false
            // does not restore the earlier background.
            if (vm.isTransparent) {
                binding.pinRootContainer.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Ends this view's subscriptions. The view model lives on with its owner, which disposes it,
     * so a view made again (e.g. after the device turns) binds the same model.
     */
    override fun onDetachedFromWindow() {
        // clear() rather than dispose() keeps the container reusable. Subscriptions return only
        // when viewModel is assigned again.
        disposables.clear()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * This value is in dp and is converted by dpToPx before the comparison.
         */
        private const val MIN_NUMBER_PAD_HEIGHT = 250
    }
}
