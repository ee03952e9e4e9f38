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
            TokenManagerImpl tokenManager = this.manager;
            TokenManagerImpl.getRestClient(tokenManager).approveOrder(TokenManagerImpl.getSdkStorage(tokenManager).getAccessToken(), this.count, this.request.getRequestId(), this.pin, ResultStatus.statusName(this.mode));
        } else {
            TokenManagerImpl tokenManager = this.manager;
            TokenManagerImpl.getRestClient(tokenManager).submitOrderApproval(TokenManagerImpl.getSdkStorage(tokenManager).getAccessToken(), this.request.getRequestId(), ResultStatus.statusName(this.mode), this.count);
        }
        return Boolean.TRUE;
    }

    @Override
    protected final void handleError(Exception exception) {
        BCLog.e("BCTokenManager", exception.getMessage());
        BCTokenManager.BCTokenResultCallback resultCallback = this.callback;
        if (resultCallback != null) {
            CallbackNotifier.notifyError(resultCallback);
        }
    }

    @Override
    protected final void handleResult(Object obj) {
        Boolean result = (Boolean) obj;
        BCTokenManager.BCTokenResultCallback resultCallback = this.callback;
        if (resultCallback != null) {
            resultCallback.onResult(result);
        }
    }
}
