/*
 * Single helper that creates a StringBuilder already holding the given text, used here when
 * building log lines and aliases.
 */
package at.privatra.sdk.token;

public final class StringUtils {

    // Creates a StringBuilder that already contains the given string.
    public static StringBuilder newStringBuilder(String firstString) {
        // A null argument is appended as the text "null" rather than throwing.
        return new StringBuilder().append(firstString);
    }
}
