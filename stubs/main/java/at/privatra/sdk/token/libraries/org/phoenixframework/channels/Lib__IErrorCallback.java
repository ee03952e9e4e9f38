/*
 * Stand-in for the Phoenix channels client (org.phoenixframework.channels, org.json variant) that the token SDK
 * ships repackaged under at.privatra.sdk.token.libraries; no registry serves it. Only the members the SDK calls.
 */
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

/** Called when the socket fails. */
public interface Lib__IErrorCallback {
    void onError(String reason);
}
