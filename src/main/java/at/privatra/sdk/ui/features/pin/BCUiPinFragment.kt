/*
 * Binds the PIN screen. onCreate passes the two argument flags to the view model. onCreateView
 * puts the current PinViewModel into the layout's pinView and listens for biometrics requests, and
 * onViewCreated may start a biometric prompt. Subscriptions last only as long as the view and are
 * cleared in onDestroyView.
 */
package at.privatra.sdk.ui.features.pin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentPinBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Hosts the PinView with the PIN set-up or verification of [BCUiPinViewModel].
 */
class BCUiPinFragment : BCUiBaseFragment(), KoinComponent {

    private val viewModel: BCUiPinViewModel by viewModel()
    private val notificationRepository: NotificationRepository by inject()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // Runs on every creation, but the view model ignores the call once a PIN step exists, so a
        // re-created fragment keeps the current step.
        viewModel.initialize(
            arguments?.getBoolean(EXTRA_CAN_GO_BACK) ?: false,
            arguments?.getBoolean(EXTRA_CAN_SKIP_PIN) ?: false,
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentPinBinding.inflate(inflater, container, false)
        // The relay replays its latest PinViewModel, so a new view shows the current step. Later
        // steps, such as setup after verify, replace it in the same pinView.
        disposables.add(viewModel.pinViewModel.subscribeMain { binding.pinView.viewModel = it })
        disposables.add(notificationRepository.pinViewEvent.filter { it is BCUiPinViewEventOnBiometrics }.subscribeMain {
            // The request is ignored while the fragment has no activity.
            activity?.let { viewModel.unlockWithBiometrics(it) }
        })
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Happens only on first creation and not after a restore, so a rotation does not prompt a
        // second time.
        if (savedInstanceState == null && viewModel.startWithBiometrics) viewModel.unlockWithBiometrics(requireActivity())
    }

    override fun onDestroyView() {
        // Uses clear rather than dispose, so the same container can hold the next view's
        // subscriptions.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val EXTRA_CAN_GO_BACK = "EXTRA_CAN_GO_BACK"
        private const val EXTRA_CAN_SKIP_PIN = "EXTRA_CAN_SKIP_PIN"

        /**
         * [canGoBack]: the PIN is being changed (old PIN, then the new one); [canSkipPin]:
         * biometrics may unlock in place of the PIN.
         */
        fun createInstance(canGoBack: Boolean = false, canSkipPin: Boolean = false): BCUiPinFragment =
            BCUiPinFragment().apply {
                arguments = Bundle(2).apply {
                    putBoolean(EXTRA_CAN_GO_BACK, canGoBack)
                    putBoolean(EXTRA_CAN_SKIP_PIN, canSkipPin)
                }
            }
    }
}
