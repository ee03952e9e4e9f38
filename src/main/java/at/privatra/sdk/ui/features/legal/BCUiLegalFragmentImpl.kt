/*
 * Shows a legal text screen and forwards the view model's navigation requests, such as going to
 * the PIN screen. onCreate creates the disposables and subscribes the navigation service before
 * any view exists. onCreateView inflates the layout and picks a background from the settings
 * config. onViewCreated then fills the title, text and button, and tints them with the page
 * colors. The disposables are released only in onDestroy.
 */
package at.privatra.sdk.ui.features.legal

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentLegalBinding
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.booleanVisibility
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class BCUiLegalFragmentImpl : BCUiLegalFragment(), KoinComponent {

    /**
     * onCreateView replaces this value by inflating against the real container, so the root gets
     * that container's layout params.
     */
    private var binding by viewLifecycleLazy { BcuiFragmentLegalBinding.inflate(layoutInflater, null, false) }
    private val legalViewModel by viewModel<BCUiLegalViewModel>()
    /**
     * parametersOf(this) hands this fragment to the NavigationService definition.
     */
    private val navigationService by inject<NavigationService> { parametersOf(this) }
    private val settingsRepository by inject<SettingsRepository>()
    /**
     * Spans the fragment's whole lifetime, not just its view, because it is created in onCreate
     * and disposed in onDestroy.
     */
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()

        navigationService.subscribeViewRequest(legalViewModel.navigationRequest)
        // The navigation service is itself a Disposable, so disposing the set in onDestroy ends
        // its subscription.
        disposables.add(navigationService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentLegalBinding.inflate(inflater, container, false)

        // A transparent root lets whatever hosts the fragment show through.
        val color = if (settingsRepository.config.enableTransparentBackground) {
            android.R.color.transparent
        } else {
            R.color.privatra_white
        }
        binding.legalRootContainer.setBackgroundColorRes(color)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindContent()
    }

    private fun bindContent() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and the
        // content and button stay hidden while legal is null.
        legalViewModel.legal.observe(viewLifecycleOwner) { legal ->
            booleanVisibility(binding.scrollViewContainer, legal != null)
            booleanVisibility(binding.button, legal != null)
        }
        binding.title.text = legalViewModel.getTitle()
        binding.text.movementMethod = LinkMovementMethod.getInstance()
        // A SPANNABLE buffer together with LinkMovementMethod makes links in the text tappable.
        binding.text.setText(legalViewModel.getText(), TextView.BufferType.SPANNABLE)
        binding.button.text = legalViewModel.getButtonText()

        // When no primary color is given, the title and button keep their layout defaults.
        legalViewModel.getPagePrimaryColor()?.toInt()?.let { color ->
            val shape = GradientDrawable()
            shape.setColor(color)

            val radiusPx = getDpToPx(12)
            shape.cornerRadius = radiusPx.toFloat()

            binding.title.setTextColor(color)
            binding.button.backgroundTintList = ColorStateList.valueOf(color)
        }

        legalViewModel.getPageSecondaryColor()?.toInt()?.let { color ->
            binding.button.setTextColor(color)
        }

        binding.button.setOnClickListener { onPinButtonClicked(it) }
    }

    private fun onPinButtonClicked(view: View?) {
        legalViewModel.toPinView()
    }

    /**
     * Uses the system display density and truncates the result, so 12 dp gives 33 px at density
     * 2.75 and 18 px at density 1.5.
     */
    fun getDpToPx(value: Int): Int {
        return (value * Resources.getSystem().displayMetrics.density).toInt()
    }

    companion object {

        /**
         * The factory returns the base type, so callers never depend on this implementation.
         */
        fun createInstance(): BCUiLegalFragment {
            return BCUiLegalFragmentImpl()
        }
    }
}
