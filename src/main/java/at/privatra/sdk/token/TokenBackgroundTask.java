package at.privatra.sdk.token;

import android.text.TextUtils;

import at.privatra.sdk.core.BCBackgroundTask;

/**
 * Sends the order decision off the main thread. A non-empty jwt selects approveOrder, otherwise
 * submitOrderApproval; both use the stored auth code.
 */
final class TokenBackgroundTask extends BCBackgroundTask {
    final BCTokenManager.BCTokenResultCallback callback;
    final int tipAmount;
    final TokenManagerImpl manager;
    final int status;
    final String jwt;
    final TokenRequest request;

    TokenBackgroundTask(TokenManagerImpl tokenManagerImpl, String jwt, TokenRequest request, int tipAmount, int status, BCTokenManager.BCTokenResultCallback callback) {
        this.manager = tokenManagerImpl;
        this.jwt = jwt;
        this.request = request;
        this.tipAmount = tipAmount;
        this.status = status;
        this.callback = callback;
    }

    @Override
    protected final Object handleBackground(Object[] objects) throws Exception {
        // The two calls take tipAmount in different positions: before the request id in approveOrder,
        // last in submitOrderApproval.
        if (!TextUtils.isEmpty(this.jwt)) {
            TokenManagerImpl.getRestClient(this.manager).approveOrder(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), this.tipAmount, this.request.getRequestId(), this.jwt, ResultStatus.statusName(this.status));
        } else {
            TokenManagerImpl.getRestClient(this.manager).submitOrderApproval(TokenManagerImpl.getSdkStorage(this.manager).getAccessToken(), this.request.getRequestId(), ResultStatus.statusName(this.status), this.tipAmount);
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
