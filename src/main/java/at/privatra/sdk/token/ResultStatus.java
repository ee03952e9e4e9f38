/*
 * Maps result status value 1 to "APPROVED" and 2 to "CANCELLED".
 */
package at.privatra.sdk.token;

public final class ResultStatus {

    // Maps the status value to its name; any other value fails.
    public static String statusName(int value) {
        switch (value) {
            case 1:
                return "APPROVED";
            case 2:
                return "CANCELLED";
            default:
                // throw null raises a NullPointerException, so values such as 0 or 3 fail with
                // that exception.
                throw null;
        }
    }
}
