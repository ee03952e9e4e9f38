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
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class BCUiSettingsFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiSettingsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentSettingsBinding.inflate(inflater, container, false)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loadItems().forEach { item ->
                val action = item.action
                binding.items.addView(if (action == null) TextView(inflater.context).apply { text = item.title } else
                    MaterialButton(inflater.context, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
                        text = item.title
                        setOnClickListener { action() }
                    })
            }
        }
        return binding.root
    }

    companion object {
        fun createInstance(): BCUiSettingsFragment = BCUiSettingsFragment()
    }
}
