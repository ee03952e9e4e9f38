/*
 * Renders the BlueBuy step as a column of buttons rebuilt from the parent screen's model. While
 * nothing is connected there is one button per found machine, and a click connects to it. Once a
 * machine is connected there is one button per product, and a click selects it. The BlueBuy model
 * is shared with the parent fragment, while the product model belongs to this fragment and is
 * refilled on every update. Subscriptions live from onCreateView until onDestroyView.
 */
package at.privatra.sdk.ui.features.bluebuy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.bluetooth.BCVendingMachine
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentBluebuyStepBinding
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.button.MaterialButton
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The BlueBuy steps inside the BlueBuy screen: the vending machines found, then the connected
 * machine's products. Choosing a product makes the machine ask for the payment.
 */
internal class BluebuyStepFragment : androidx.fragment.app.Fragment(), KoinComponent {

    /**
     * Scoped to the parent fragment so this step and its host share one BCUiBluebuyViewModel.
     * requireParentFragment throws if this fragment has no parent fragment.
     */
    private val viewModel: BCUiBluebuyViewModel by viewModel(ownerProducer = { requireParentFragment() })
    private val productViewModel: ChooseProductViewModel by viewModel()
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentBluebuyStepBinding.inflate(inflater, container, false)
        binding.closeButton.setOnClickListener { viewModel.onClose() }
        // Waits until both the connection and the machine list have emitted, then redraws on every
        // change of either.
        disposables.add(Observable.combineLatest(viewModel.connectedMachine, viewModel.machines) { connected: BCUiBluebuyViewModel.Connection, machines: List<BCVendingMachine> ->
            connected to machines
        }.subscribeMain { (connected, machines) ->
            val machine = connected.machine
            // Every update rebuilds the buttons from scratch, so no stale machine or product
            // button remains.
            binding.items.removeAllViews()
            if (machine == null) {
                binding.title.setText(R.string.bcui_bluebuy_chooseMachine)
                // A machine without a name gets an empty label.
                machines.forEach { m -> addItem(binding, m.name ?: "") { viewModel.connect(m) } }
            } else {
                binding.title.setText(R.string.bcui_bluebuy_chooseProduct)
                // The products are stored before titles are read. Each click looks up productId by
                // the button's index in this stored list, so index i of the titles matches product
                // i.
                productViewModel.products = machine.products.orEmpty()
                productViewModel.titles().forEachIndexed { index, title ->
                    addItem(binding, title) { viewModel.selectProduct(productViewModel.productId(index)) }
                }
            }
        })
        return binding.root
    }

    /**
     * Buttons are created in code with the root's context and appended in list order.
     */
    private fun addItem(binding: BcuiFragmentBluebuyStepBinding, title: String, action: () -> Unit) {
        binding.items.addView(MaterialButton(binding.root.context).apply {
            text = title
            setOnClickListener { action() }
        })
    }

    override fun onDestroyView() {
        // clear rather than dispose, so the same container can take the subscriptions of a view
        // created again later.
        disposables.clear()
        super.onDestroyView()
    }
}
