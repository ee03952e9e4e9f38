/*
 * Fields are final and set once in the constructor, then read through package-private getters. A
 * request travels from the push callback to whatever code later acts on the user's decision.
 */
package at.privatra.sdk.token;

/**
 * A payment or merchant-token request pushed by the server, kept until the user decides.
 */
final class TokenRequest {
    private final String requestId;
    private final int amount;
    private final String currency;
    private final String currencySymbol;
    private final String merchantName;
    private final boolean tipsAllowed;
    /**
     * The array passed in is stored and returned as the same instance, so changes made through any
     * reference are seen by every holder.
     */
    private final int[] tipHints;

    TokenRequest(String requestId, int amount, String currency, String currencySymbol, String merchantName, boolean tipsAllowed, int[] tipHints) {
        this.requestId = requestId;
        this.amount = amount;
        this.currency = currency;
        this.currencySymbol = currencySymbol;
        this.merchantName = merchantName;
        this.tipsAllowed = tipsAllowed;
        this.tipHints = tipHints;
    }

    String getRequestId() {
        return requestId;
    }

    int getAmount() {
        return amount;
    }

    String getCurrency() {
        return currency;
    }

    String getCurrencySymbol() {
        return currencySymbol;
    }

    String getMerchantName() {
        return merchantName;
    }

    boolean isTipsAllowed() {
        return tipsAllowed;
    }

    int[] getTipHints() {
        return tipHints;
    }
}
