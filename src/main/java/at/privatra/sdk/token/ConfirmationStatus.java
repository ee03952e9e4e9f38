/*
 * Maps a status code to its name: 1 gives CONFIRMED, 2 gives DECLINED, and anything else throws.
 */
package at.privatra.sdk.token;

public final class ConfirmationStatus {
    public static String statusName(int status) {
        if (status == 1) {
            return "CONFIRMED";
        }
        if (status == 2) {
            return "DECLINED";
        }
        throw null;
    }
}
