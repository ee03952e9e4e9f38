/*
 * Callback for a RegisterTokenTask that ignores both the result and the exception. Success and
 * failure alike call the task's manager with the task's stored resultCallback.
 */
package at.privatra.sdk.token;

final class ResultForwardingCallback implements BCTokenManager.BCTokenResultCallback {

    @Override
    public final void onResult(final Object result) {
        owner.manager.notifyResult(owner.resultCallback);
    }

    @Override
    public final void onError(final BCTokenException exception) {
        owner.manager.notifyResult(owner.resultCallback);
    }

    ResultForwardingCallback(final RegisterTokenTask registerTokenTask) {
        owner = registerTokenTask;
    }

    private final RegisterTokenTask owner;
}
