/*
 * Wraps the token manager so PIN setup, unlock, PIN change and lock state are available as Rx
 * streams and suspend functions. The lock flag and the failed-unlock count live in behavior
 * relays. They are republished after most token calls, on every foreground or background
 * transition, and from the reset callback. Web view and bottom sheet events set a flag that stops
 * the foreground handler from republishing the lock state. Going to background, getting locked or
 * a scan click clears the stored mini app id.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity

import at.privatra.sdk.token.BCBiometricPromptInfo
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenFingerprintException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnAllowResume
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.utils.coroutines.awaitCallback
import at.privatra.sdk.ui.utils.rx.subscribeIO

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay

import io.reactivex.rxjava3.core.Observable

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import timber.log.Timber

internal class PinRepositoryImpl(
    private val tokenManager: BCTokenManager,
    private val settingsRepository: SettingsRepository,
    private val userRepository: UserRepository,
    lifecycleObserver: LifecycleObserver,
    notificationRepository: NotificationRepository,
) : PinRepository, KoinComponent {

    /**
     * Seeded with 0 so numberOfFailedUnlocks emits at once, and new subscribers get the latest
     * count.
     */
    private val failedUnlocksSubject = BehaviorRelay.createDefault(0)
    override val isLocked: Observable<Boolean>
    override val didReset = PublishRelay.create<Unit>()
    override var resetToken = PublishRelay.create<Unit>()

    /**
     * Holds "locked", so it is the negation of isUnlocked, seeded from the token manager when the
     * object is built.
     */
    private val lockStateSubject = BehaviorRelay.createDefault(!tokenManager.isUnlocked)

    override val numberOfFailedUnlocks: Observable<Int> =
        failedUnlocksSubject.distinctUntilChanged()

    /**
     * Written by the web view and bottom sheet subscriptions and read by the foreground
     * subscription.
     */
    private var resumeAllowed = false

    init {
        // This works because failedUnlocksSubject is declared above init, and property
        // initializers and init blocks run in source order.
        refreshFailedUnlocks()
        // Assigned here, before the merge below reads isLocked. Because it is backed by a
        // BehaviorRelay, each subscriber first gets the current lock flag.
        isLocked =
            lockStateSubject
        // With distinctUntilChanged but no filter, the handler runs on each change in either
        // direction.
        lifecycleObserver.isForeground()
            .distinctUntilChanged()
            .subscribeIO {
                refreshFailedUnlocks()
                // While resume is allowed, the lock flag is not republished, so subscribers keep
                // the last published value.
                if (!resumeAllowed) {
                    updateLockState()
                }
            }

        registerResetCallback()

        notificationRepository.webViewEvent.subscribeIO {
            when (it) {
                is BCUiWebViewEventOnAllowResume -> {
                    // The web view decides whether a return to the foreground may skip the lock
                    // refresh.
                    resumeAllowed = it.isResumeAllowed()
                }
            }
        }

        notificationRepository.bottomSheetViewEvent.subscribeIO {
            when (it) {
                is BottomSheetViewEventOnClose -> {
                    // Closing a bottom sheet revokes any resume permission the web view granted.
                    resumeAllowed = false
                }
            }
        }

        // Going to background, getting locked or starting a scan clears the mini app id
        val miniAppIdClearEvents: Observable<Unit> = Observable.merge(
            lifecycleObserver.isForeground().distinctUntilChanged().filter { !it }.map { },
            isLocked.filter { it }.map { },
            notificationRepository.cardViewEvent.filter { it is BCUiCardViewEventOnScanClicked }.map { },
        )

        // Each of the three merged sources leads to the same reset of the mini app id to null.
        miniAppIdClearEvents.subscribeIO {
            settingsRepository.setMiniAppId(null)
        }
    }

    private fun refreshFailedUnlocks() {
        // A token count is only read when the SDK is registered; in any other state the published
        // count is 0.
        if (sdkState == BCSdkState.SDK_REGISTERED) {
            failedUnlocksSubject.accept(tokenManager.numOfFailedUnlocks)
        } else {
            failedUnlocksSubject.accept(0)
        }
    }

    private fun registerResetCallback() {
        tokenManager.setResetCallback(object : BCTokenManager.BCTokenResetCallback {
            override fun onReset() {
                // Subscribers to didReset are notified before the lock flag and count are
                // refreshed.
                didReset.accept(Unit)
                updateLockState()
                refreshFailedUnlocks()
            }

            override fun onResetInvalidKeystore() {
                // Not needed
            }

            override fun onError(ex: BCTokenException?) {
                // Not needed
            }
        })
    }

    /**
     * The lock flag is republished, but the failed-unlock count is not touched.
     */
    override fun lock() {
        tokenManager.lock()
        updateLockState()
    }

    override suspend fun setupPin(pin: ByteArray, useBiometrics: Boolean): Boolean {
        // Throws IllegalStateException before any state changes if sdkHost is not configured.
        val sdkHost = settingsRepository.config.sdkHost
            ?: error("Missing Acme UI SDK config parameter 'sdkHost'. Please set config in BCUiSDK.initialize().")
        // Stored before setup runs, so the preference stays changed even if setup fails or throws.
        userRepository.useBiometrics = useBiometrics
        return awaitCallback<Boolean> {
            tokenManager.setupPin(
                pin,
                sdkHost,
                settingsRepository.config.hostAppUserId,
                useBiometrics,
                it
            )
        }.also {
            // Runs only when awaitCallback returns normally; if it throws, the also block is
            // skipped.
            refreshFailedUnlocks()
            updateLockState()
        }
    }

    override suspend fun stopUnlockWithBiometrics() {
        try {
            // Any BCTokenException is swallowed, so callers never see a failure to stop.
            tokenManager.stopUnlockWithBiometric()
        } catch (e: BCTokenException) {
        }
    }

    override suspend fun unlock(
        pin: ByteArray, skipLockUpdate: Boolean, useBiometrics: Boolean
    ): Boolean {
        // Locking first means a failed attempt cannot leave an earlier unlocked session active.
        tokenManager.lock()
        val result = try {
            awaitCallback<Boolean> {
                // Biometrics are requested if either the caller asks for them or the stored user
                // preference is on.
                tokenManager.unlockWithPin(
                    pin,
                    useBiometrics || userRepository.useBiometrics,
                    it
                )
            }
        } catch (e: Exception) {
            Timber.e(e)
            // Any exception is logged and turned into false, so the count refresh below still
            // runs.
            false
        }
        refreshFailedUnlocks()
        // The failed-unlock count is always refreshed, but callers can defer the lock-flag update.
        if (!skipLockUpdate) {
            updateLockState()
        }
        return result
    }

    override suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean {
        // Bridges the biometric callback API into a cancellable coroutine; the lock state is only
        // refreshed on onUnlockResult.
        return suspendCancellableCoroutine { continuation ->
            val fingerprintPromptInfo = BCBiometricPromptInfo(
                /* title =                 */ activity.getString(R.string.bcui_pinview_dialog_biometrics_prompt_title),
                /* subtitle =              */ "",
                /* description =           */ activity.getString(R.string.bcui_pinview_dialog_biometrics_prompt_message),
                /* cancelButtonText =      */ activity.getString(R.string.bcui_button_cancel),
            )

            tokenManager.unlockWithBiometric(
                activity,
                fingerprintPromptInfo,
                object : BCTokenManager.BCTokenFingerprintCallback {
                    override fun onAuthenticationError(error: BCTokenFingerprintException) {
                        // isActive checks stop a resume after cancellation or after another
                        // callback already resumed.
                        if (continuation.isActive) {
                            continuation.resumeWithException(error)
                        }
                    }

                    override fun onAuthenticationFailed(error: BCTokenFingerprintException) {
                        // Not needed to handle this case here.
                    }

                    override fun onAuthenticationSucceeded() {
                        // Not needed to handle this case here.
                    }

                    // Both true and false results resume normally, after the count and lock flag
                    // are republished.
                    override fun onUnlockResult(result: Boolean) {
                        if (continuation.isActive) {
                            refreshFailedUnlocks()
                            updateLockState()
                            continuation.resume(value = result)
                        }
                    }

                    override fun onUnlockError(error: BCTokenException) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(error)
                        }
                    }
                })
        }
    }

    /**
     * Publishes and returns the same value, so callers can act on it without subscribing.
     */
    override fun updateLockState(): Boolean {
        val isLocked = !tokenManager.isUnlocked
        lockStateSubject.accept(isLocked)
        return isLocked
    }

    override val numberOfMaxUnlockAttempts: Int
        get() = tokenManager.numOfMaxUnlockAttempts

    override val pinLength: Int
        get() = tokenManager.pinLength

    override val sdkState: BCSdkState
        get() = tokenManager.state

    /**
     * True only when the user opted in and the token manager reports fingerprint as both active
     * and available.
     */
    override val useBiometrics: Boolean
        get() = userRepository.useBiometrics && tokenManager.isFingerprintActive && tokenManager.isFingerprintAvailable

    override fun isBiometricsAvailable(): Boolean = tokenManager.isFingerprintAvailable

    /**
     * Neither the failed-unlock count nor the lock flag is republished after a PIN change.
     */
    override suspend fun changePin(oldPin: ByteArray, newPin: ByteArray): Boolean {
        return awaitCallback {
            tokenManager.changePin(
                oldPin,
                newPin,
                userRepository.useBiometrics,
                it
            )
        }
    }

    override fun reset() {
        // Follow-up state updates arrive through the reset callback registered in init, not from
        // here.
        tokenManager.reset()
    }
}
