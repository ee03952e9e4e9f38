package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Sends the order decision off the main thread. A non-empty pin selects approveOrder, otherwise
 * submitOrderApproval; both use the stored auth code.
 */
final class TokenBackgroundTask extends BCBackgroundTask {
    final BCTokenManager.BCTokenResultCallback callback;
    final int count;
    final TokenManagerImpl manager;
    final int mode;
    final String pin;
    final TokenRequest request;

    TokenBackgroundTask(TokenManagerImpl tokenManagerImpl, String pin, TokenRequest request, int count, int mode, BCTokenManager.BCTokenResultCallback callback) {
        this.manager = tokenManagerImpl;
        this.pin = pin;
        this.request = request;
        this.count = count;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    protected final Object handleBackground(Object[] objects) throws Exception {
        // The two calls take count in different positions: before the request id in approveOrder,
        // last in submitOrderApproval.
        if (!TextUtils.isEmpty(this.pin)) {
            TokenManagerImpl.getRestClient(this.manager).approveOrder(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), this.count, this.request.getRequestId(), this.pin, ResultStatus.statusName(this.mode));
        } else {
            TokenManagerImpl.getRestClient(this.manager).submitOrderApproval(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), this.request.getRequestId(), ResultStatus.statusName(this.mode), this.count);
        }
        return Boolean.TRUE;
    }

    @Override
    protected final void handleError(Exception exception) {
        BCLog.e("BCTokenManager", exception.getMessage());
        if (this.callback != null) {
            CallbackNotifier.notifyError(this.callback);
        }
    }

    @Override
    protected final void handleResult(Object result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
