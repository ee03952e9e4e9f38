/*
 * HTTP verbs; BCRestTemplate sends each name() as the request method.
 */
package at.privatra.sdk.core.network;

public enum BCRestRequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
