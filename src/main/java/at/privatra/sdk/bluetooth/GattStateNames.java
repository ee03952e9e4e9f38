/*
 * Maps the helper's state numbers 1 to 6 to names for log lines; any other value reaches throw
 * null, which throws a NullPointerException.
 */
package at.privatra.sdk.bluetooth;

public final class GattStateNames {
    public static String stateName(int state) {
        if (state == 1) {
            return "IDLE";
        } else if (state == 2) {
            return "CONNECT_GATT";
        } else if (state == 3) {
            return "DISCOVER_SERVICES";
        } else if (state == 4) {
            return "READ_CHARACTERISTIC";
        } else if (state == 5) {
            return "FAILED";
        } else if (state == 6) {
            return "SUCCEEDED";
        }

        throw null;
    }
}
