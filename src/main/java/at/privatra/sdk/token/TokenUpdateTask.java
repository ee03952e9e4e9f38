/*
 * Confirms a merchant token request on a background task by sending the stored access token, the
 * request id and the status name to the REST client. handleResult passes the result to the
 * callback, and handleError logs the message and notifies the callback of an error. A null
 * callback is skipped in both handlers.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.BCBackgroundTask;

final class TokenUpdateTask extends BCBackgroundTask {

    final TokenManagerImpl manager;
    final TokenRequest request;
    final int status;
    final BCTokenManager.BCTokenResultCallback callback;

    TokenUpdateTask(TokenManagerImpl manager, TokenRequest request, int status, BCTokenManager.BCTokenResultCallback callback) {
        this.manager = manager;
        this.request = request;
        this.status = status;
        this.callback = callback;
    }

    @Override()
    protected final Object handleBackground(Object[] params) throws Exception {
        TokenManagerImpl.getRestClient(
                this.manager)
                .confirmMerchantToken(TokenManagerImpl.getSdkStorage(
                        this.manager).getAccessToken(),
                        this.request.getRequestId(), ConfirmationStatus.statusName(
                        this.status));
        return true;
    }

    // Logs the error and notifies the callback.
    @Override()
    protected final void handleError(Exception error) {
        BCLog.e("BCTokenManager", error.getMessage());
        if (this.callback != null) {
            CallbackNotifier.notifyError(this.callback);
        }
    }

    // Passes the result to the callback.
    @Override()
    protected final void handleResult(Object resultObject) {
        // The cast holds because handleBackground only ever returns true.
        final Boolean result = (Boolean) resultObject;
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
