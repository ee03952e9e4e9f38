/*
 * Shows the payment page of the payment overlay from a view model. Each page type emitted decides
 * which of these show: the amount, header message, icon, loading container, reload button and
 * confirm button. Other relays supply the message, icon and button text. All subscriptions go into
 * one CompositeDisposable that is cleared on detach. User taps are pushed back into the view
 * model's relays.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayPaymentBinding
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel.PageType.AMOUNT
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel.PageType.CONFIRM
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel.PageType.CONFIRMED
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel.PageType.RELOAD
import at.privatra.sdk.ui.libraries.com.ebanx.Lib__OnStateChangeListener
import at.privatra.sdk.ui.presentation.extensions.getFragmentManager
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable

class PaymentOverlayPaymentView : ConstraintLayout {
    /**
     * Assigning a model binds it at once. Binding also reruns on every attach, which is what
     * restores the subscriptions cleared on detach.
     */
    var viewModel: PaymentOverlayPaymentViewModel? = null
        set(value) {
            field = value
            bindData()
        }

    /**
     * Holds every subscription made in bindData. It is cleared rather than disposed on detach, so
     * it can accept new subscriptions after the view is attached again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * ConstraintLayout itself.
     */
    private val binding = BcuiViewPaymentOverlayPaymentBinding.inflate(LayoutInflater.from(context), this, true)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindData()
    }

    /**
     * Detaching ends the model's own work through dispose and drops every subscription here. A
     * later attach subscribes again through bindData.
     */
    override fun onDetachedFromWindow() {
        viewModel?.dispose()
        disposables.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing without a model. Because pageType is a BehaviorRelay that starts at AMOUNT, the
     * first subscriber gets a page at once, so the views are set before any user action.
     */
    private fun bindData() {
        viewModel?.let { viewModel ->
            viewModel.pageType
                .subscribeMain { pageType ->
                    // content
                    binding.amount.visibility = when (pageType) {
                        // With no formatted amount, the amount stays INVISIBLE and the header
                        // message is shown instead. For example, AMOUNT with a null amount shows
                        // the header, while AMOUNT with an amount hides it.
                        AMOUNT -> if (viewModel.amount != null) View.VISIBLE else View.INVISIBLE
                        CONFIRM -> View.VISIBLE
                        else -> View.GONE
                    }
                    binding.headerMessage.setBooleanVisibility(pageType == AMOUNT && viewModel.amount == null)
                    // INVISIBLE keeps the icon's layout space on CONFIRM, while RELOAD and
                    // CONFIRMED remove it with GONE.
                    binding.icon.visibility = when (pageType) {
                        CONFIRM -> View.INVISIBLE
                        AMOUNT -> View.VISIBLE
                        else -> View.GONE
                    }

                    // loading fragment
                    binding.loadingContainerOverlayPayment.setBooleanVisibility(pageType == CONFIRMED)

                    // The getter asks the provider on each read and throws when no loading view
                    // provider is set. So every page-type emission needs that provider, not only
                    // CONFIRMED.
                    val loadingFragment = viewModel.loadingFragment
                    if (!loadingFragment.isAdded) {
                        context.getFragmentManager()?.beginTransaction()?.apply {
                            replace(R.id.loadingContainerOverlayPayment, loadingFragment)
                            // Runs only if the fragment is not yet added and a fragment manager is
                            // found from the context. Allowing state loss keeps a commit made
                            // after the host saved its state from throwing.
                            commitAllowingStateLoss()
                        }
                    }

                    // buttons
                    binding.reloadButton.setBooleanVisibility(pageType == RELOAD)
                    binding.confirmButton.setBooleanVisibility(pageType == CONFIRM)

                    // payment info message
                    binding.message.setBooleanVisibility(!viewModel.message.value.isNullOrBlank())
                }
                .let(disposables::add)

            // These values do not change for a given model, so they are set once per bind instead
            // of through a relay.
            binding.root.setBackgroundColorRes(viewModel.backgroundColor)

            binding.amount.text = viewModel.amount
            binding.headerMessage.text = viewModel.headerMessage

            // Visibility is also set here because a new message alone does not re-run the pageType
            // subscriber above.
            viewModel.message
                .subscribeMain { message ->
                    binding.message.text = message
                    binding.message.setBooleanVisibility(!message.isNullOrBlank())
                }
                .let(disposables::add)

            viewModel.icon
                .subscribeMain { icon -> binding.icon.setImageResource(icon) }
                .let(disposables::add)

            // One text feeds both buttons, and the page type shows at most one of them at a time.
            viewModel.buttonText
                .subscribeMain { buttonText ->
                    binding.reloadButton.text = buttonText
                    binding.confirmButton.text = buttonText
                }
                .let(disposables::add)

            // click listener
            binding.root.setOnClickListener { viewModel.onNextClicked.accept(Unit) }
            binding.reloadButton.setOnClickListener { viewModel.onButtonClicked.accept(Unit) }
            // The confirm control reports state changes. Only a change to active counts as a
            // click, so deactivating it sends nothing.
            binding.confirmButton.setOnStateChangeListener(object : Lib__OnStateChangeListener {
                override fun onStateChange(active: Boolean) {
                    if (active) viewModel.onButtonClicked.accept(Unit)
                }
            })
        }
    }
}
