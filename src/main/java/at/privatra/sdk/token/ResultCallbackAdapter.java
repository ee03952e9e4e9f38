package at.privatra.sdk.token;

/**
 * Wraps a result callback. The incoming result is replaced by the bottom sheet web view URL
 * currently held in session state, and errors pass through unchanged.
 */
final class ResultCallbackAdapter implements BCTokenManager.BCTokenResultCallback {
    final BCTokenManager.BCTokenResultCallback callback;
    final TokenManagerImpl manager;

    ResultCallbackAdapter(TokenManagerImpl tokenManagerImpl, BCTokenManager.BCTokenResultCallback callback) {
        this.manager = tokenManagerImpl;
        this.callback = callback;
    }

    @Override // at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback
    public final void onError(BCTokenException exception) {
        this.callback.onError(exception);
    }

    @Override // at.privatra.sdk.token.BCTokenManager.BCTokenResultCallback
    public final void onResult(Object cards) {
        this.callback.onResult(TokenManagerImpl.getSdkStorage(this.manager).getBottomSheetWebViewUrl());
    }
}
