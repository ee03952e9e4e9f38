/*
 * Shows BCUiSettingsViewModel's items in the layout's items container, as plain text headings and
 * borderless buttons. Each emission of the distinct card-id list reloads the items in the view's
 * lifecycle scope. The subscription is disposed together with the view.
 */
package at.privatra.sdk.ui.features.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentSettingsBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.button.MaterialButton
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class BCUiSettingsFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiSettingsViewModel by viewModel()
    private var cardIdsSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentSettingsBinding.inflate(inflater, container, false)
        // Built again whenever the card list changes, so a removed card leaves the open settings.
        var loading: Job? = null
        cardIdsSubscription = viewModel.cardIds.subscribeMain {
            loading?.cancel()
            // Launching in viewLifecycleOwner's scope also cancels the load when the view is
            // destroyed.
            loading = viewLifecycleOwner.lifecycleScope.launch {
                val items = viewModel.loadItems()
                // The container is emptied only after loading finishes, so the old items stay
                // visible until then.
                binding.items.removeAllViews()
                items.forEach { item ->
                    val action = item.action
                    // An item with a null action is shown as a text heading; any other item
                    // becomes a button that runs its action.
                    binding.items.addView(if (action == null) TextView(inflater.context).apply { text = item.title } else
                        MaterialButton(inflater.context, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
                            text = item.title
                            setOnClickListener { action() }
                        })
                }
            }
        }
        return binding.root
    }

    override fun onDestroyView() {
        cardIdsSubscription?.dispose()
        super.onDestroyView()
    }

    companion object {
        fun createInstance(): BCUiSettingsFragment = BCUiSettingsFragment()
    }
}
