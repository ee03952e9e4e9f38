/*
 * Joins two strings; a null argument appears as the text "null".
 */
package at.privatra.sdk.token;

public final class TokenStrings {
    public static String concat(String id1, String id2) {
        return id1 + id2;
    }
}
