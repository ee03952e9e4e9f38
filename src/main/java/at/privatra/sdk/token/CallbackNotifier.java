/*
 * Always reports a fresh BCTokenInternalException, whatever the real failure was; the callback
 * must not be null.
 */
package at.privatra.sdk.token;

/**
 * Reports the generic error to a result callback.
 */
final class CallbackNotifier {

    private CallbackNotifier() {
    }

    static void notifyError(BCTokenManager.BCTokenResultCallback<?> callback) {
        callback.onError(new BCTokenInternalException());
    }
}
