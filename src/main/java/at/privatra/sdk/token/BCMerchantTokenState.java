/*
 * Four states a merchant token can take; each BCMerchantTokenMessage carries one.
 */
package at.privatra.sdk.token;

/**
 * State of a merchant token.
 */
public enum BCMerchantTokenState {
    ACTIVE,
    USER_CONFIRMED,
    USER_DECLINED,
    REVOKED;
}
