package at.privatra.sdk.ui.features.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentTutorialBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.viewModel

class BCUiTutorialFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiTutorialViewModel by viewModel()
    private val disposables = CompositeDisposable()
    private var tutorial: BCTutorial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        viewModel.initialize(tutorial)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentTutorialBinding.inflate(inflater, container, false)
        binding.skipButton.setOnClickListener { viewModel.onSkip() }
        binding.button.setOnClickListener { viewModel.onNext() }
        disposables.add(viewModel.currentPage.subscribeMain {
            binding.title.text = it.title
            binding.text.text = it.text
            binding.button.setText(if (viewModel.isLastPage) R.string.bcui_button_close else R.string.bcui_button_forward)
        })
        return binding.root
    }

    /** Back ends the tutorial as its skip button does. */
    override fun onBackPressed(): Boolean {
        viewModel.onSkip()
        return true
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment = BCUiTutorialFragment().apply { this.tutorial = tutorial }
    }
}
