/*
 * Turns callback-style token SDK calls and progress-dialog work into suspending functions.
 */
package at.privatra.sdk.ui.utils.coroutines

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs a call of the token SDK that answers through a [BCTokenManager.BCTokenResultCallback] and suspends until it
 * answers: its result is returned, its error thrown.
 */
suspend fun <T> awaitCallback(block: (BCTokenManager.BCTokenResultCallback<T>) -> Unit): T =
    suspendCancellableCoroutine { continuation ->
        block(object : BCTokenManager.BCTokenResultCallback<T> {
            override fun onResult(result: T) {
                // The isActive check drops an answer that comes after cancellation, and any second
                // answer; resuming twice would throw. Cancelling does not stop the SDK call
                // itself.
                if (continuation.isActive) continuation.resume(result)
            }

            override fun onError(exception: BCTokenException) {
                if (continuation.isActive) continuation.resumeWithException(exception)
            }
        })
    }

/**
 * Runs [block] with the progress dialog forced on, and throws when it takes longer than [timeoutMillis].
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> runWithProgress(
    scope: CoroutineScope,
    progressService: ProgressService?,
    timeoutMillis: Long,
    block: suspend () -> T
): T {
    progressService?.forceProgress(true)
    try {
        // withTimeout cancels block and throws TimeoutCancellationException once timeoutMillis has
        // passed.
        return withTimeout(timeoutMillis) { block() }
    } finally {
        // This is in finally so that every true is matched by a false on success, timeout, error
        // or cancellation. Two overlapping calls count 1, 2, 1, 0, and the dialog hides only at 0.
        progressService?.forceProgress(false)
    }
}
