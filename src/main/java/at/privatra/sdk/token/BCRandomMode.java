/*
 * Two choices, passed to the Instance.init overload of BCTokenManager that takes a random mode.
 */
package at.privatra.sdk.token;

/**
 * Source of the random bytes for salts and keys.
 */
public enum BCRandomMode {
    URANDOM,
    SECURE_RANDOM;
}
