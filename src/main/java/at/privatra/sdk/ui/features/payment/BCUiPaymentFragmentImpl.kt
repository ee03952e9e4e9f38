/*
 * Hosts the payment screen. It embeds a card fragment, and optionally a VAS web view and custom
 * header and footer fragments supplied by ProviderRepository, and shows or hides their containers
 * from view model streams. onCreate connects the navigation and message services to the view model
 * and sets FLAG_SECURE outside test environments; onDestroy disposes those services and clears the
 * flag only if the config allows screenshots. Subscriptions made for the current view go into
 * viewDisposables, and fragment-lifetime ones go into disposables. Card and PIN events from
 * NotificationRepository drive the view model's mCommerce calls and reloads of the web view.
 */
package at.privatra.sdk.ui.features.payment

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentPaymentBinding
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationFinished
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationRequired
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardFragment
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnlineBarcodeSyncCompleted
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.booleanVisibility
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.booleanVisibility
import at.privatra.sdk.ui.presentation.extensions.resetBrightness
import at.privatra.sdk.ui.presentation.extensions.setBrightnessToMax
import at.privatra.sdk.ui.presentation.viewservices.locale.LocaleProvider
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BCUiNavigationHandler
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class BCUiPaymentFragmentImpl : BCUiPaymentFragment(), KoinComponent {

  companion object {
    /**
     * Returns a fresh instance whose mode starts as OVERLAY until a caller sets it.
     */
    fun createInstance(): BCUiPaymentFragment =
      BCUiPaymentFragmentImpl()
  }

  private val viewModel: BCUiPaymentViewModel by viewModel()
  /**
   * These four are resolved with this fragment as a Koin parameter; the repositories below are
   * resolved without one.
   */
  private val navigationService: NavigationService by inject { parametersOf(this) }
  private val messageService: MessageService by inject { parametersOf(this) }
  private val progressService: ProgressService by inject { parametersOf(this) }
  private val localeProvider: LocaleProvider by inject { parametersOf(this) }

  private val notificationRepository: NotificationRepository by inject()
  private val providerRepository: ProviderRepository by inject()
  private val settingsRepository: SettingsRepository by inject()

  /**
   * Created in onCreate and disposed in onDestroy; a disposed composite rejects additions, so a
   * new one is built on every onCreate.
   */
  private lateinit var disposables: CompositeDisposable
  // What observeViewModel subscribes for the current view; cleared when the view is destroyed.
  private val viewDisposables = CompositeDisposable()

  /**
   * cardFragment is set in setupCardFragment, while vasWebViewFragment is set only when
   * hasVasWebView is true, so loadVasWebViewUrl and every use of it must run after
   * setupVasWebView.
   */
  private lateinit var cardFragment: BCUiCardFragment
  private lateinit var vasWebViewFragment: BCUiVasWebViewFragment

  private var binding: BcuiFragmentPaymentBinding by viewLifecycleLazy {
    BcuiFragmentPaymentBinding.inflate(layoutInflater)
  }

  override var mode: BCUiNavigationHandler.Mode = BCUiNavigationHandler.Mode.OVERLAY

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The theme is applied to the host activity before any view is inflated, so the layout picks
    // up the BCUi styles.
    activity?.setTheme(R.style.BCUi_Theme)

    disposables = CompositeDisposable()

    // These are wired in onCreate rather than per view, so navigation and message requests keep
    // being handled across view recreation.
    navigationService.subscribeViewRequest(viewModel.navigationRequest)
    messageService.subscribeMessageRequests(viewModel.messageRequest)
    viewModel.progressService = progressService

    // navigationService and messageService live as long as the fragment and are disposed in
    // onDestroy.
    disposables.addAll(navigationService, messageService)

    // FLAG_SECURE is set on the whole activity window, which blocks screenshots and screen
    // recording while this fragment exists.
    if (!viewModel.isTestEnvironment()) {
      requireActivity().window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
      )
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    binding = BcuiFragmentPaymentBinding.inflate(inflater, container, false)

    return binding.root
  }

  override fun onDestroyView() {
    // clear rather than dispose keeps the composite usable for the next view created by this same
    // fragment instance.
    viewDisposables.clear()
    super.onDestroyView()
  }

  override fun onDestroy() {
    // The flag is removed only when the config allows screenshots; otherwise the host activity
    // keeps FLAG_SECURE after this fragment is gone.
    if (settingsRepository.config.appAllowsScreenshots && !viewModel.isTestEnvironment()) {
      requireActivity().window.clearFlags(
        WindowManager.LayoutParams.FLAG_SECURE
      )
    }

    disposables.dispose()

    super.onDestroy()
  }

  override fun onPause() {
    super.onPause()
    // Pairs with onResume: brightness is maxed only while the fragment is in the foreground and
    // restored whenever it pauses.
    activity?.window?.resetBrightness()
  }

  override fun onResume() {
    super.onResume()
    // The locale is applied on every resume, so a locale change made while paused shows up when
    // the user returns.
    localeProvider.setLocale()
    activity?.window?.setBrightnessToMax()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The view stays hidden with the progress bar shown, and the delayed block below reverses both
    // 250 ms later.
    booleanVisibility(view, false)
    progressService.progressVisible.accept(true)
    // Make sure we show the progress bar for at least 250ms
    Handler(Looper.getMainLooper()).postDelayed({
      booleanVisibility(view, true)
      progressService.progressVisible.accept(false)
    }, 250)

    observeViewModel()

    // Overrides the layout's background only when enabled; nothing resets it otherwise.
    if (settingsRepository.config.enableTransparentBackground) {
      binding.paymentRootContainer.setBackgroundColor(Color.TRANSPARENT)
    }
  }

  private fun observeViewModel() {
    // The card fragment is committed before the web view. setupVasWebView and observeCustomLayouts
    // both replace footerContainer, so whichever commit runs last decides what the footer shows.
    observeCardHeader()
    setupCardFragment()

    if (viewModel.hasVasWebView) {
      setupVasWebView()
    }

    // Each subscribeMain here updates views, so the handlers run on the main thread.
    viewDisposables.add(viewModel.showFooterContainer.subscribeMain { binding.footerContainer.booleanVisibility = it })

    observeCustomLayouts()
    observeCardEvents()
  }

  private fun observeCardHeader() {
    viewDisposables.add(viewModel.showCardHeader.subscribeMain { cardHeaderVisible ->
      binding.cardHeader.booleanVisibility = cardHeaderVisible
      if (cardHeaderVisible) {
        // The header view model is subscribed only once the header becomes visible; a false
        // emission hides the header but leaves that subscription in place until the view is
        // destroyed.
        viewDisposables.add(viewModel.cardHeaderViewModel.subscribe { binding.cardHeader.viewModel = it })
      }
    })
  }

  private fun setupCardFragment() {
    cardFragment = BCUiCardFragment.createInstance()
    childFragmentManager.beginTransaction()
      .replace(R.id.cardContainer, cardFragment)
      .commitAllowingStateLoss()

    viewDisposables.add(viewModel.showCardContainer.subscribeMain { binding.cardContainer.booleanVisibility = it })
  }

  private fun observeCustomLayouts() {
    viewDisposables.add(viewModel.showCustomHeader.subscribeMain { showCustomHeader ->
      binding.headerContainer.booleanVisibility = showCustomHeader
      if (showCustomHeader) {
        // With no provider or no custom header, nothing is committed and the container is made
        // visible but stays empty.
        providerRepository.customLayoutProvider?.customHeader?.let {
          childFragmentManager.beginTransaction()
            .replace(R.id.headerContainer, it)
            .commitAllowingStateLoss()
        }
      }
    })
    // When the custom header is not maximized, let it wrap its content.
    viewDisposables.add(viewModel.maximizeCustomHeader
      .filter { !it }
      .subscribeMain { binding.headerContainer.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })

    // Only true emissions commit the custom footer; a later false neither hides nor removes it.
    viewDisposables.add(viewModel.showCustomFooter.filter { it }.subscribeMain {
      providerRepository.customLayoutProvider?.customFooter?.let {
        childFragmentManager.beginTransaction()
          .replace(R.id.footerContainer, it)
          .commitAllowingStateLoss()
      }
    })
  }

  private fun observeCardEvents() {
    // requireActivity throws IllegalStateException if an event arrives while the fragment is
    // detached. Events not listed are ignored here and handled by the other subscriptions.
    viewDisposables.add(notificationRepository.cardViewEvent.subscribeIO {
      when (it) {
        is BCUICardViewEventOnMCommerceSuccess ->
          viewModel.onMCommerceSuccess(requireActivity(), it.token, it.barcode)

        is BCUICardViewEventOnMCommerceError ->
          viewModel.onMCommerceError(requireActivity(), it.error)

        is BCUICardViewEventOnMCommerceCancelled -> viewModel.cancelMCommerce(requireActivity())

        else -> {
          // Do nothing
        }
      }
    })

    // take(1) makes initMCommerce run only on the first completed online barcode sync for each
    // view; later syncs are ignored.
    viewDisposables.add(notificationRepository.cardViewEvent.filter {
      it is BCUiCardViewEventOnOnlineBarcodeSyncCompleted
    }.take(1).subscribeIO {
      viewModel.initMCommerce(requireActivity())
    })
  }

  private fun setupVasWebView() {
    vasWebViewFragment = BCUiVasWebViewFragment.createInstance(null, true)
    childFragmentManager.beginTransaction()
      .replace(R.id.footerContainer, vasWebViewFragment)
      .commitAllowingStateLoss()

    // distinctUntilChanged skips repeats of the same id, and null ids are not passed on, so the
    // web view keeps its last card id.
    viewDisposables.add(viewModel.currentCardId.distinctUntilChanged().subscribeMain { cardId ->
      cardId?.let { vasWebViewFragment.setCurrentCardId(it) }
    })

    // Fades the footer out while the user confirms and back in afterwards; animateFooterAlpha
    // decides whether the footer is animated at all.
    viewDisposables.add(notificationRepository.cardViewEvent.subscribeMain {
      when (it) {
        is BCUICardViewEventOnUserConfirmationRequired -> animateFooterAlpha(0f)
        is BCUICardViewEventOnUserConfirmationFinished -> animateFooterAlpha(1f)
      }
    })

    // The first load comes after the event subscriptions above, so result and error handling are
    // active from the start.
    loadVasWebViewUrl()

    viewDisposables.add(notificationRepository.cardViewEvent.subscribeMain {
      when (it) {
        is BCUICardViewEventOnVASMiniAppResult -> {
          // A mini-app result loads its result URL straight into the web view.
          vasWebViewFragment.load(it.resultUrl)
        }
      }
    })

    // true puts a no-connectivity dialog in the footer; false puts the web view fragment back.
    // loadVasWebViewUrl emits false first, so a reload also restores the web view.
    viewDisposables.add(viewModel.isVasWebViewError.subscribeMain { isError ->
      val fragmentToReplace =
        if (isError) {
          BCUiDialogFragment.createInstance(
            BCUiDialogModel(
              R.drawable.bcui_img_no_connection,
              null,
              false,
              requireContext().getString(R.string.bcui_error_noConnectivity_title),
              requireContext().getString(R.string.bcui_error_noConnectivity_message),
              emptyList(),
            )
          )
        } else {
          vasWebViewFragment
        }

      childFragmentManager.beginTransaction()
        .replace(R.id.footerContainer, fragmentToReplace)
        .commitAllowingStateLoss()
    })

    // A PIN verification, with or without biometrics, reloads the web view URL.
    viewDisposables.add(notificationRepository.pinViewEvent.subscribeIO {
      when (it) {
        is BCUiPinViewEventOnPinVerified -> {
          loadVasWebViewUrl()
        }
        is BCUiPinViewEventOnPinVerifiedWithBiometrics -> {
          loadVasWebViewUrl()
        }
      }
    })
  }

  private fun animateFooterAlpha(alpha: Float) {
    // The footer is animated only when it is shown and the custom footer is not, so only the web
    // view footer fades; a null value in either stream also skips the animation.
    if (viewModel.showFooterContainer.value == true && viewModel.showCustomFooter.value == false) {
      binding.footerContainer
        .animate()
        .alpha(alpha)
        .setDuration(250)
        .setInterpolator(AccelerateInterpolator())
        .start()
    }
  }

  private fun loadVasWebViewUrl() {
    // MainScope runs on the main dispatcher, so calls from the IO-scheduled PIN subscription still
    // touch the fragment on the main thread.
    MainScope().launch {
      // Reset error state.
      viewModel.isVasWebViewError.accept(false)
      // The URL comes from the view model at load time, so each reload asks for it again.
      vasWebViewFragment.load(viewModel.getVasWebViewUrl())
    }
  }
}
