/*
 * Shows the tutorial one page at a time. The tutorial is handed in through createInstance and
 * passed to the view model in onCreate. Each page the view model's currentPage relay emits is
 * bound to the title, the text and the button. The buttons, back and tapped links go back into the
 * view model, which turns them into notification events. The page subscription lives as long as
 * the view and is cleared in onDestroyView.
 */
package at.privatra.sdk.ui.features.tutorial

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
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
    /**
     * Set only by createInstance and not saved in arguments, so a recreated fragment passes null
     * and the view model keeps the pages it already has.
     */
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
        // Without this movement method, taps on the link spans built by withLinks would never
        // reach their onClick.
        binding.text.movementMethod = LinkMovementMethod.getInstance()
        disposables.add(viewModel.currentPage.subscribeMain {
            binding.title.text = it.title
            binding.text.text = withLinks(it.text)
            // Read when the page is emitted; the view model moves index before it accepts the next
            // page, so this matches the page shown.
            binding.button.setText(if (viewModel.isLastPage) R.string.bcui_button_close else R.string.bcui_button_forward)
        })
        return binding.root
    }

    /** Back ends the tutorial as its skip button does. */
    override fun onBackPressed(): Boolean {
        viewModel.onSkip()
        return true
    }

    /**
     * The page text is HTML; a tapped link goes to [BCUiTutorialViewModel.onLink] with its text as title: web links
     * open in the SDK's web view, any other (mail, phone, app) outside.
     */
    private fun withLinks(html: String?) = SpannableString(HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)).apply {
        // Each original link is swapped for one over the same range; start and end are read before
        // removeSpan, which drops the span's position.
        getSpans(0, length, URLSpan::class.java).forEach { link ->
            val start = getSpanStart(link)
            val end = getSpanEnd(link)
            removeSpan(link)
            setSpan(object : URLSpan(link.url) {
                override fun onClick(widget: View) = viewModel.onLink(substring(start, end), url, !url.startsWith("http"))
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment = BCUiTutorialFragment().apply { this.tutorial = tutorial }
    }
}
