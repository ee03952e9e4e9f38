/*
 * Declares PIN and lock handling. isLocked, didReset and numberOfFailedUnlocks are observed as
 * streams; the other members are read or called directly, and the suspend calls return a Boolean.
 */
package at.privatra.sdk.ui.business.pin

import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.token.BCSdkState
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable

/**
 * PIN set-up, unlock, change, lock and reset of the token SDK.
 */
internal interface PinRepository {
    val isLocked: Observable<Boolean>
    val didReset: Observable<Unit>
    /**
     * Declared as var, so the relay itself can be swapped; subscribers of a replaced relay get
     * nothing that is posted to the new one.
     */
    var resetToken: PublishRelay<Unit>
    val numberOfFailedUnlocks: Observable<Int>
    val numberOfMaxUnlockAttempts: Int
    val pinLength: Int
    val sdkState: BCSdkState
    val useBiometrics: Boolean

    fun lock()
    suspend fun setupPin(pin: ByteArray, useBiometrics: Boolean): Boolean
    suspend fun stopUnlockWithBiometrics()
    suspend fun unlock(pin: ByteArray, skipLockUpdate: Boolean, useBiometrics: Boolean): Boolean
    suspend fun unlockWithBiometrics(activity: FragmentActivity): Boolean

    /**
     * Publishes the token's lock state; true means locked.
     */
    fun updateLockState(): Boolean
    fun isBiometricsAvailable(): Boolean
    suspend fun changePin(oldPin: ByteArray, newPin: ByteArray): Boolean
    fun reset()
}
